package com.google.android.gms.ads.reward;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the ad service's rewarded video. It serves a blank video: a load succeeds, or fails
 * with ERROR_CODE_INVALID_REQUEST when no ad unit id was given; a shown video opens, starts,
 * completes, rewards and closes. The listener hears of each event later, from the main looper.
 */
public class RewardedVideoAd {
  private final Handler handler = new Handler(Looper.getMainLooper());
  private RewardedVideoAdListener listener;
  private boolean loaded = false;

  public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
    this.listener = listener;
  }

  public boolean isLoaded() {
    return loaded;
  }

  public void loadAd(String ad_unit_id, AdRequest request) {
    final boolean valid = ad_unit_id != null;
    handler.post(new Runnable() {
      public void run() {
        loaded = valid;
        if (listener == null) {
          return;
        }
        if (valid) {
          listener.onRewardedVideoAdLoaded();
        } else {
          listener.onRewardedVideoAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
        }
      }
    });
  }

  public void show() {
    if (!loaded) {
      return;
    }
    loaded = false;
    for (int step = 0; step < 5; step++) {
      final int event = step;
      handler.post(new Runnable() {
        public void run() {
          if (listener == null) {
            return;
          }
          switch (event) {
            case 0: listener.onRewardedVideoAdOpened(); break;
            case 1: listener.onRewardedVideoStarted(); break;
            case 2: listener.onRewardedVideoCompleted(); break;
            case 3: listener.onRewarded(new RewardItem() { }); break;
            default: listener.onRewardedVideoAdClosed(); break;
          }
        }
      });
    }
  }

  /** A blank video has nothing to pause, resume or release. */
  public void pause(Context context) {
  }

  public void resume(Context context) {
  }

  public void destroy(Context context) {
  }
}
