package com.google.android.gms.ads.reward;

/**
 * Stand-in for the ads SDK's reward, which a watched ad grants. No ad is watched here.
 */
public interface RewardItem {
}
