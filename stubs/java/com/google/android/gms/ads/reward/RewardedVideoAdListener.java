package com.google.android.gms.ads.reward;

/**
 * Stand-in for the ad service's listener of rewarded-video events.
 */
public interface RewardedVideoAdListener {
  void onRewardedVideoAdLoaded();

  void onRewardedVideoAdFailedToLoad(int error_code);

  void onRewardedVideoAdOpened();

  void onRewardedVideoStarted();

  void onRewardedVideoCompleted();

  void onRewarded(RewardItem reward);

  void onRewardedVideoAdClosed();

  void onRewardedVideoAdLeftApplication();
}
