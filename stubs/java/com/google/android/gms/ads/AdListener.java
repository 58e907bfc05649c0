package com.google.android.gms.ads;

/**
 * Stand-in for the ad service's listener of banner and interstitial events; each does nothing
 * until overridden.
 */
public abstract class AdListener {
  public void onAdLoaded() {
  }

  public void onAdFailedToLoad(int error_code) {
  }

  public void onAdOpened() {
  }

  public void onAdClosed() {
  }

  public void onAdLeftApplication() {
  }

  /** The blank ad service's answer to a load: the ad, or an invalid request without an ad unit id. */
  void onLoadAnswered(boolean valid) {
    if (valid) {
      onAdLoaded();
    } else {
      onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
    }
  }
}
