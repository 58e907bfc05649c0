package com.example.android.trivialdrivesample.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Stand-in for the in-app billing helper and the store's billing service behind it. It answers
 * unpaid: its catalogue and owned purchases start empty, and only a test's own call fills them or
 * approves a payment. Every listener is called later from the main looper.
 */
public class IabHelper {
  public static final int RESPONSE_OK = 0;
  public static final int RESPONSE_USER_CANCELED = 1;
  public static final int RESPONSE_BILLING_UNAVAILABLE = 3;
  public static final int RESPONSE_ITEM_ALREADY_OWNED = 7;
  public static final int RESPONSE_ITEM_NOT_OWNED = 8;

  static final String BILLING_BIND_ACTION = "com.android.vending.billing.InAppBillingService.BIND";

  public interface OnIabSetupFinishedListener {
    void onIabSetupFinished(IabResult result);
  }

  public interface QueryInventoryFinishedListener {
    void onQueryInventoryFinished(IabResult result, Inventory inventory);
  }

  public interface OnIabPurchaseFinishedListener {
    void onIabPurchaseFinished(IabResult result, Purchase purchase);
  }

  public interface OnConsumeFinishedListener {
    void onConsumeFinished(Purchase purchase, IabResult result);
  }

  private final Context context;
  private final Handler handler = new Handler(Looper.getMainLooper());
  private boolean setup_done = false;

  private final Map<String, SkuDetails> catalogue = new HashMap<String, SkuDetails>();
  private final Map<String, Purchase> owned = new HashMap<String, Purchase>();
  private boolean payment_approved = false;

  public IabHelper(Context context, String base64_public_key) {
    this.context = context;
  }

  /** A test's own call: the store lists this product. */
  public void storeAddProduct(String sku, String title, String description, String price) {
    catalogue.put(sku, new SkuDetails(title, description, price));
  }

  /** A test's own call: the user owns this product already. */
  public void storeAddOwned(String sku) {
    owned.put(sku, newPurchase(sku, ""));
  }

  /** A test's own call: the user pays for the next purchase. */
  public void storeApprovePayment() {
    payment_approved = true;
  }

  public void startSetup(final OnIabSetupFinishedListener listener) {
    // Setup succeeds only where a service on the device answers the store's billing bind intent.
    Intent intent = new Intent(BILLING_BIND_ACTION).setPackage("com.android.vending");
    setup_done = !context.getPackageManager().queryIntentServices(intent, 0).isEmpty();
    final IabResult result = new IabResult(setup_done ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE);
    handler.post(new Runnable() {
      public void run() {
        listener.onIabSetupFinished(result);
      }
    });
  }

  public void queryInventoryAsync(boolean query_sku_details, List<String> more_skus, final QueryInventoryFinishedListener listener) {
    final Inventory inventory = new Inventory();
    for (String sku : more_skus) {
      if (query_sku_details && catalogue.containsKey(sku)) {
        inventory.sku_details.put(sku, catalogue.get(sku));
      }
      if (owned.containsKey(sku)) {
        inventory.purchases.put(sku, owned.get(sku));
      }
    }
    final IabResult result = new IabResult(setup_done ? RESPONSE_OK : RESPONSE_BILLING_UNAVAILABLE);
    handler.post(new Runnable() {
      public void run() {
        listener.onQueryInventoryFinished(result, inventory);
      }
    });
  }

  public void launchPurchaseFlow(Activity activity, String sku, int request_code, final OnIabPurchaseFinishedListener listener, String extra_data) {
    int response = RESPONSE_OK;
    Purchase purchase = null;
    if (!setup_done) {
      response = RESPONSE_BILLING_UNAVAILABLE;
    } else if (owned.containsKey(sku)) {
      response = RESPONSE_ITEM_ALREADY_OWNED;
    } else if (!payment_approved) {
      response = RESPONSE_USER_CANCELED;
    } else {
      payment_approved = false;
      purchase = newPurchase(sku, extra_data);
      owned.put(sku, purchase);
    }
    final IabResult result = new IabResult(response);
    final Purchase bought = purchase;
    handler.post(new Runnable() {
      public void run() {
        listener.onIabPurchaseFinished(result, bought);
      }
    });
  }

  public void consumeAsync(final Purchase purchase, final OnConsumeFinishedListener listener) {
    boolean was_owned = setup_done && owned.remove(purchase.getSku()) != null;
    final IabResult result = new IabResult(was_owned ? RESPONSE_OK : RESPONSE_ITEM_NOT_OWNED);
    handler.post(new Runnable() {
      public void run() {
        listener.onConsumeFinished(purchase, result);
      }
    });
  }

  /** No store activity is started, so there is no result to take. */
  public boolean handleActivityResult(int request_code, int result_code, Intent data) {
    return false;
  }

  /** No service is bound, so there is nothing to release. */
  public void dispose() {
  }

  private static Purchase newPurchase(String sku, String developer_payload) {
    try {
      JSONObject json = new JSONObject().put("productId", sku).put("developerPayload", developer_payload);
      return new Purchase("inapp", json.toString(), "");
    } catch (JSONException e) {
      throw new IllegalArgumentException(e);
    }
  }
}
