/*
 * Exercises the activity's in-app store, licence check, AdMob banner and fullscreen ads, and
 * Firebase Analytics calls on an activity launched through Start.launch. IabHelper answers store
 * calls by posting listener calls on the main looper, so tests idle the shadowed main looper to
 * deliver them. runOneTask is used where the ad state is checked after each single event. Store
 * statuses are compared with NativeSubclass's STATE_ constants, and AdMob_GetState is read as a
 * bit set in which each ad kind owns its own bits. Fields such as mHelper and admob_consent are
 * static and outlive one test, so tests set them up again.
 */
package ylib.NativeSubclass;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static ylib.NativeSubclass.NativeCall.call;
import static ylib.NativeSubclass.NativeCall.callFromNativeThread;

import android.app.Activity;
import android.os.Looper;
import android.util.Base64;

import com.google.ads.mediation.admob.AdMobAdapter;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.samples.ads.ToastAdListener;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import ylib.host.Start;

@RunWith(RobolectricTestRunner.class)
public class StoreAndAdsTest {
  private ActivityController<? extends Activity> controller;
  private NativeSubclass activity;
  /**
   * idle runs every posted task, while runOneTask runs only the next one, which lets a test stop
   * between ad events.
   */
  private final ShadowLooper main = shadowOf(Looper.getMainLooper());

  @Before
  public void launch() throws Exception {
    controller = Start.launch();
    activity = (NativeSubclass) controller.get();
  }

  /**
   * IAP_IsInitializing stays true until main.idle delivers the helper's setup result.
   * IAP_IsRunning must then equal the flag, because IabHelper setup succeeds only when a service
   * answers its billing bind intent.
   */
  private void startStore(boolean billing_service) throws Exception {
    if (billing_service) {
      DeviceAndMediaTest.addBillingService(activity);
    }
    call(activity, "IAP_Start", "public key");
    assertTrue((Boolean) call(activity, "IAP_IsInitializing"));
    main.idle();
    assertFalse((Boolean) call(activity, "IAP_IsInitializing"));
    assertEquals(billing_service, call(activity, "IAP_IsRunning"));
    // Clears the product list first, so the three SKUs below are the only ones registered.
    call(activity, "IAP_ProductRemoveAll");
    call(activity, "IAP_ProductAdd", "gold");
    call(activity, "IAP_ProductAdd", "gems");
    call(activity, "IAP_ProductAdd", "unknown");
  }

  @Test
  public void productUpdateFillsDetailsAndOwnedItems() throws Exception {
    startStore(false);
    // Without a billing service the helper's inventory query fails, and the update ends CANCELED.
    callFromNativeThread(activity, "IAP_ProductUpdate");
    assertEquals(NativeSubclass.STATE_CANCELED, call(activity, "IAP_ProductUpdateStatus"));

    startStore(true);
    // Before any update, a registered SKU reports the placeholder title "title".
    assertEquals("title", call(activity, "IAP_ProductGetTitle", "gold"));
    // The catalogue belongs to the helper created by the latest IAP_Start, so products are added
    // only after startStore(true).
    NativeSubclass.mHelper.storeAddProduct("gold", "Gold", "A bag of gold", "$1");
    NativeSubclass.mHelper.storeAddProduct("gems", "Gems", "Ten gems", "$2");
    NativeSubclass.mHelper.storeAddOwned("gems");

    callFromNativeThread(activity, "IAP_ProductUpdate");
    assertEquals(NativeSubclass.STATE_SUCCEEDED, call(activity, "IAP_ProductUpdateStatus"));
    assertEquals("Gold", call(activity, "IAP_ProductGetTitle", "gold"));
    assertEquals("A bag of gold", call(activity, "IAP_ProductGetDescription", "gold"));
    assertEquals("$2", call(activity, "IAP_ProductGetPrice", "gems"));
    // "unknown" was registered, but the store holds no details for it, so it keeps the
    // placeholders. A SKU never registered gives null.
    assertEquals("title", call(activity, "IAP_ProductGetTitle", "unknown"));
    assertEquals("price", call(activity, "IAP_ProductGetPrice", "unknown"));
    assertNull(call(activity, "IAP_ProductGetTitle", "not added"));
    // gems came back as an owned purchase in the inventory; gold was only listed in the catalogue.
    assertTrue((Boolean) call(activity, "IAP_ProductWasBought", "gems"));
    assertFalse((Boolean) call(activity, "IAP_ProductWasBought", "gold"));
  }

  /**
   * The status is PENDING right after the request and becomes final only once main.idle delivers
   * the helper's purchase result.
   */
  private int purchase(String sku) throws Exception {
    call(activity, "IAP_PurchaseRequest", sku);
    assertEquals(NativeSubclass.STATE_PENDING, call(activity, "IAP_PurchaseGetStatus"));
    main.idle();
    return (Integer) call(activity, "IAP_PurchaseGetStatus");
  }

  private int consume(String sku) throws Exception {
    callFromNativeThread(activity, "IAP_ConsumeRequest", sku);
    return (Integer) call(activity, "IAP_ConsumeGetStatus");
  }

  @Test
  public void purchaseAndConsume() throws Exception {
    startStore(false);
    assertEquals(NativeSubclass.STATE_CANCELED, purchase("gold"));
    assertEquals(NativeSubclass.STATE_CANCELED, consume("gold"));

    startStore(true);
    // With payment not approved, the helper answers user-canceled, which is reported as CANCELED.
    assertEquals("not paid", NativeSubclass.STATE_CANCELED, purchase("gold"));
    NativeSubclass.mHelper.storeApprovePayment();
    // This purchase uses up the approval and makes gold owned.
    assertEquals(NativeSubclass.STATE_SUCCEEDED, purchase("gold"));
    // No approval is left, but the helper checks ownership first and answers item-already-owned,
    // which the activity reports as SUCCEEDED.
    assertEquals("already owned", NativeSubclass.STATE_SUCCEEDED, purchase("gold"));

    NativeSubclass.mHelper.storeApprovePayment();
    String payload = Base64.encodeToString("p1goldy".getBytes(), Base64.DEFAULT);
    // Called on the helper directly after a new approval: the helper succeeds and gems becomes
    // owned, but the payload names another SKU, so the activity's listener reports CANCELED.
    NativeSubclass.mHelper.launchPurchaseFlow(activity, "gems", NativeSubclass.REQUEST_BLIP, activity.mPurchaseFinishedListener, payload);
    main.idle();
    assertEquals("payload of another SKU", NativeSubclass.STATE_CANCELED, call(activity, "IAP_PurchaseGetStatus"));

    // gold is owned from the purchase above, so the helper removes it and answers OK. The next
    // consume finds it gone and gets item-not-owned.
    assertEquals(NativeSubclass.STATE_SUCCEEDED, consume("gold"));
    assertEquals("no longer owned", NativeSubclass.STATE_CANCELED, consume("gold"));
    assertEquals("an empty SKU changes nothing", NativeSubclass.STATE_CANCELED, consume(""));
  }

  @Test
  public void licenceServerRefuses() throws Exception {
    call(activity, "License_Start", "public key");
    // The check starts PENDING and, once the main looper runs, ends at status 3 with no URL and no
    // file.
    assertEquals(NativeSubclass.STATE_PENDING, call(activity, "License_GetStatus"));
    main.idle();
    assertEquals(3, call(activity, "License_GetStatus"));
    assertNull(call(activity, "License_GetURL"));
    assertNull(call(activity, "License_GetFile"));
  }

  /** The banner's state bits are the lowest four; the others belong to the fullscreen ads. */
  private void assertBannerAt(int y) {
    // The expected height comes from the ad size in pixels at this activity's density.
    int ad_height = activity.admob_banner_adview.getAdSize().getHeightInPixels(activity);
    assertEquals(0, activity.AdMob_Banner_GetRectX());
    assertEquals(y, activity.AdMob_Banner_GetRectY());
    assertEquals(activity.getResources().getDisplayMetrics().widthPixels, activity.AdMob_Banner_GetRectW());
    // The banner's layout has a padding of -5 on each side.
    assertEquals(ad_height - 10, activity.AdMob_Banner_GetRectH());
    // All four banner bits set means the banner is shown. Hiding clears only the 8 bit, as the
    // test below shows.
    assertEquals(1 + 2 + 4 + 8, activity.AdMob_GetState() & 15);
  }

  @Test
  public void bannerShowsHidesAndComesBackAfterStop() throws Exception {
    callFromNativeThread(activity, "AdMob_Init", "app id");
    callFromNativeThread(activity, "AdMob_Banner_Show", "banner id", 0);
    assertBannerAt(0);

    callFromNativeThread(activity, "AdMob_Banner_Hide");
    assertEquals(1 + 2 + 4, activity.AdMob_GetState() & 15);
    // A hidden banner reports a height of 0.
    assertEquals(0, activity.AdMob_Banner_GetRectH());

    // Position 1 puts the banner at the bottom, so its y is the window height minus the full ad
    // height.
    int bottom = activity.getWindow().getDecorView().getHeight() - activity.admob_banner_adview.getAdSize().getHeightInPixels(activity);
    callFromNativeThread(activity, "AdMob_Banner_Show", "banner id", 1);
    assertBannerAt(bottom);
    // Switching back to position 0 moves the same banner to the top.
    callFromNativeThread(activity, "AdMob_Banner_Show", "banner id", 0);
    assertBannerAt(0);

    // Stopping the activity clears the visible bit. Restart and resume bring the banner back at
    // its last position, 0, once the looper runs.
    controller.pause().stop();
    assertEquals(1 + 2 + 4, activity.AdMob_GetState() & 15);
    controller.restart().resume();
    main.idle();
    assertBannerAt(0);

    // Removing the banner leaves bits 1, 2 and 4 set, the same as a hidden banner.
    callFromNativeThread(activity, "AdMob_Remove");
    assertEquals(1 + 2 + 4, activity.AdMob_GetState() & 15);
  }

  @Test
  public void consentAndChildTagTheRequest() throws Exception {
    // Both fields are static, so they are reset to -1 here. With -1 the request carries no npa
    // extra and no child-directed tag.
    NativeSubclass.admob_consent = -1;
    NativeSubclass.admob_child = -1;
    callFromNativeThread(activity, "AdMob_Banner_Cache", "banner id");
    AdRequest request = activity.admob_banner_adview.getLastRequest();
    assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));
    assertNull(request.getChildDirectedTreatment());

    // Non-personalized consent adds the AdMob adapter extra npa=1, and a child setting of true
    // tags the request as child-directed.
    callFromNativeThread(activity, "AdMob_Consent_SetPersonalized", false);
    callFromNativeThread(activity, "AdMob_SetChild", true);
    callFromNativeThread(activity, "AdMob_Banner_Cache", "banner id");
    request = activity.admob_banner_adview.getLastRequest();
    assertEquals("1", request.getNetworkExtrasBundle(AdMobAdapter.class).getString("npa"));
    assertEquals(Boolean.TRUE, request.getChildDirectedTreatment());

    // Personalized consent drops the extras bundle entirely, while a child setting of false is
    // still sent as FALSE rather than left unset.
    callFromNativeThread(activity, "AdMob_Consent_SetPersonalized", true);
    callFromNativeThread(activity, "AdMob_SetChild", false);
    callFromNativeThread(activity, "AdMob_Banner_Cache", "banner id");
    request = activity.admob_banner_adview.getLastRequest();
    assertNull(request.getNetworkExtrasBundle(AdMobAdapter.class));
    assertEquals(Boolean.FALSE, request.getChildDirectedTreatment());
    controller.pause().stop().destroy();
  }

  @Test
  public void interstitialAndRewardedVideoLoadPlayAndReload() throws Exception {
    // Bit values the interstitial uses in AdMob_GetState. others keeps every bit outside them, so
    // the sums compare only these.
    final int interstitial = 64, interstitial_cached = 128, interstitial_playing = 256, interstitial_closed = 512;
    int others = activity.AdMob_GetState();
    // Showing sets the requested bit at once. The first looper task then loads the ad, which
    // starts playing straight away.
    activity.AdMob_Fullscreen_Show("interstitial id");
    assertEquals(others + interstitial, activity.AdMob_GetState());
    main.runOneTask();
    assertEquals(others + interstitial + interstitial_cached + interstitial_playing, activity.AdMob_GetState());
    // Two more events bring it to closed, clearing both cached and playing.
    main.runOneTask();
    main.runOneTask();
    assertEquals(others + interstitial + interstitial_closed, activity.AdMob_GetState());
    // Idling lets the close start a fresh load, which sets cached again.
    main.idle();
    assertEquals("a close reloads", others + interstitial + interstitial_cached + interstitial_closed, activity.AdMob_GetState());

    final int video = 1024, video_cached = 2048, video_playing = 4096, video_closed = 8192, video_rewarded = 16384;
    others = activity.AdMob_GetState();
    activity.AdMob_Video_Show("video id");
    assertEquals(others + video, activity.AdMob_GetState());
    main.runOneTask();
    assertEquals(others + video + video_cached + video_playing, activity.AdMob_GetState());
    // Four further events clear cached and add rewarded while playing stays set.
    for (int event = 0; event < 4; event++) {
      main.runOneTask();
    }
    assertEquals(others + video + video_playing + video_rewarded, activity.AdMob_GetState());
    // The next event closes the video: closed replaces playing, and the reward stays.
    main.runOneTask();
    assertEquals(others + video + video_closed + video_rewarded, activity.AdMob_GetState());
    main.idle();
    assertEquals(others + video + video_cached + video_closed + video_rewarded, activity.AdMob_GetState());
    // Starting playback from the reloaded cache sets playing and clears both closed and rewarded.
    activity.AdMob_Video_StartPlayback();
    assertEquals("the reward is cleared for each playback", others + video + video_cached + video_playing, activity.AdMob_GetState());
    // Drains the remaining ad events before the test ends.
    main.idle();
  }

  @Test
  public void toastAdListenerShowsEachEvent() throws Exception {
    // An AdView without an ad unit id fails to load with the reason Invalid request. Once an id is
    // set, the load succeeds.
    AdView ad = new AdView(activity);
    ad.setAdListener(new ToastAdListener(activity));
    ad.loadAd(new AdRequest.Builder().build());
    main.idle();
    assertEquals("onAdFailedToLoad(Invalid request)", ShadowToast.getTextOfLatestToast());
    ad.setAdUnitId("banner id");
    ad.loadAd(new AdRequest.Builder().build());
    main.idle();
    assertEquals("onAdLoaded()", ShadowToast.getTextOfLatestToast());

    ToastAdListener listener = new ToastAdListener(activity);
    // An unknown code such as 99 maps to an empty reason.
    int[] codes = {AdRequest.ERROR_CODE_INTERNAL_ERROR, AdRequest.ERROR_CODE_NETWORK_ERROR, AdRequest.ERROR_CODE_NO_FILL, 99};
    String[] reasons = {"Internal error", "Network Error", "No fill", ""};
    for (int i = 0; i < codes.length; i++) {
      listener.onAdFailedToLoad(codes[i]);
      assertEquals("onAdFailedToLoad(" + reasons[i] + ")", ShadowToast.getTextOfLatestToast());
    }
    listener.onAdOpened();
    assertEquals("onAdOpened()", ShadowToast.getTextOfLatestToast());
    listener.onAdClosed();
    assertEquals("onAdClosed()", ShadowToast.getTextOfLatestToast());
    listener.onAdLeftApplication();
    assertEquals("onAdLeftApplication()", ShadowToast.getTextOfLatestToast());
  }

  /**
   * Collects every message logged under the FirebaseAnalytics tag, oldest first.
   */
  private List<String> analyticsLog() {
    List<String> lines = new ArrayList<String>();
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("FirebaseAnalytics")) {
      lines.add(item.msg);
    }
    return lines;
  }

  @Test
  public void analyticsEventsAndScreensAfterInit() throws Exception {
    int before = analyticsLog().size();
    // Before FirebaseAnalytics_Init, events and screens log nothing.
    activity.FirebaseAnalytics_Event("dropped", null, null, null, null);
    activity.FirebaseAnalytics_Screen("dropped", null);
    assertEquals(before, analyticsLog().size());

    // Init itself logs a screen named FirebaseInit whose class is the package name.
    callFromNativeThread(activity, "FirebaseAnalytics_Init");
    callFromNativeThread(activity, "FirebaseAnalytics_Event", "buy", "item", "gold", "count", "2");
    // Parameters come in key/value pairs, and a null key drops its pair. When the first key is
    // null, the second pair is dropped too, even though its key is set.
    callFromNativeThread(activity, "FirebaseAnalytics_Event", "open", null, null, "ignored", "x");
    callFromNativeThread(activity, "FirebaseAnalytics_Event", "close", "k1", "v1", null, "x");
    callFromNativeThread(activity, "FirebaseAnalytics_Screen", "Menu", null);
    // Only lines logged since the count taken above are compared.
    List<String> log = analyticsLog().subList(before, analyticsLog().size());
    String package_name = activity.getPackageName();
    assertEquals("screen FirebaseInit class " + package_name, log.get(0));
    // The order of the buy parameters is not relied on, so each one is checked with contains.
    assertTrue(log.get(1).startsWith("event buy ") && log.get(1).contains("item=gold") && log.get(1).contains("count=2"));
    assertEquals("event open", log.get(2));
    assertEquals("event close k1=v1", log.get(3));
    assertEquals("screen Menu class " + package_name, log.get(4));
  }
}
