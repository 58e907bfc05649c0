package com.google.android.gms.ads.reward;

/**
 * Stand-in for the ad service's reward: the code only learns that a reward was given.
 */
public interface RewardItem {
}
