/*
 * Each call returns a new RewardedVideoAd and ignores the context, unlike the SDK, which hands out
 * one shared instance.
 */
package com.google.android.gms.ads;

import android.content.Context;

import com.google.android.gms.ads.reward.RewardedVideoAd;

/**
 * Stand-in for the ads SDK's entry point. There is no ad network here: its rewarded video ad
 * never loads.
 */
public class MobileAds {

    public static RewardedVideoAd getRewardedVideoAdInstance(Context context) {
        return new RewardedVideoAd();
    }
}
