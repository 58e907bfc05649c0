package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

/**
 * Stand-in for the ad service's interstitial. It serves a blank ad: a load succeeds, or fails
 * with ERROR_CODE_INVALID_REQUEST when no ad unit id was given; a shown ad opens, then closes by
 * itself. The listener hears of each event later, from the main looper.
 */
public class InterstitialAd {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private String ad_unit_id;
  private AdListener listener;
  private boolean loaded = false;

  public InterstitialAd(Context context) {
  }

  public void setAdUnitId(String ad_unit_id) {
    this.ad_unit_id = ad_unit_id;
  }

  public void setAdListener(AdListener listener) {
    this.listener = listener;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void loadAd(AdRequest request) {
    final boolean valid = ad_unit_id != null;
    handler.post(new Runnable() {
      public void run() {
        loaded = valid;
        if (listener != null) {
          listener.onLoadAnswered(valid);
        }
      }
    });
  }

  public void show() {
    if (!loaded) {
      return;
    }
    loaded = false;
    handler.post(new Runnable() {
      public void run() {
        if (listener != null) {
          listener.onAdOpened();
        }
      }
    });
    handler.post(new Runnable() {
      public void run() {
        if (listener != null) {
          listener.onAdClosed();
        }
      }
    });
  }
}
