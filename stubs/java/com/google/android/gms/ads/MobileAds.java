package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Stand-in for the ad service's entry point. The blank ads need no set-up; the rewarded-video ad
 * is one instance per process.
 */
public class MobileAds {
  private static RewardedVideoAd rewarded_video_ad;

  public static void initialize(Context context, String application_id) {
  }

  public static synchronized RewardedVideoAd getRewardedVideoAdInstance(Context context) {
    if (rewarded_video_ad == null) {
      rewarded_video_ad = new RewardedVideoAd();
    }
    return rewarded_video_ad;
  }
}
