package com.example.android.trivialdrivesample.util;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stand-in for the in-app billing helper's purchase: it reads the SKU and the developer payload
 * from the purchase's JSON.
 */
public class Purchase {
  private final String original_json;
  private final String signature;
  private final String sku;
  private final String developer_payload;

  public Purchase(String item_type, String json_purchase_info, String signature) throws JSONException {
    JSONObject json = new JSONObject(json_purchase_info);
    this.original_json = json_purchase_info;
    this.signature = signature;
    this.sku = json.getString("productId");
    this.developer_payload = json.optString("developerPayload");
  }

  public String getOriginalJson() {
    return original_json;
  }

  public String getSignature() {
    return signature;
  }

  public String getSku() {
    return sku;
  }

  public String getDeveloperPayload() {
    return developer_payload;
  }
}
