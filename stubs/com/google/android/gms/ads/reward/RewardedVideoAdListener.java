/*
 * The stub ad only ever calls u0.
 */
package com.google.android.gms.ads.reward;

/**
 * Stand-in for the ads SDK's rewarded video listener, under the names the app calls it by: C0
 * closed, F0 left the app, G0 opened, H started, K completed, P0 loaded, Q0 rewarded, u0 failed
 * to load.
 */
public interface RewardedVideoAdListener {
    void C0();

    void F0();

    void G0();

    void H();

    void K();

    void P0();

    void Q0(RewardItem rewardItem);

    void u0(int errorCode);
}
