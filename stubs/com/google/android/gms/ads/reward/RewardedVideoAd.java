/*
 * loadAd ignores its arguments and fails inside the call, so a listener set later never hears of
 * that load.
 */
package com.google.android.gms.ads.reward;

import android.content.Context;

import com.google.android.gms.ads.AdRequest;

/**
 * Stand-in for the ads SDK's rewarded video ad, under the names the app calls it by. There is no
 * ad network here: every load fails through the listener's u0, and no ad is ever loaded (w) to
 * show (m). y, B and z are the resume, pause and destroy of the screen showing it.
 */
public class RewardedVideoAd {
    /** The SDK's "network error" code. */
    private static final int ERROR_CODE_NETWORK_ERROR = 2;

    private RewardedVideoAdListener listener;

    public void setRewardedVideoAdListener(RewardedVideoAdListener listener) {
        this.listener = listener;
    }

    public void loadAd(String adUnitId, AdRequest request) {
        if (listener != null) {
            listener.u0(ERROR_CODE_NETWORK_ERROR);
        }
    }

    public boolean w() {
        return false;
    }

    public void m() {
    }

    public void y(Context context) {
    }

    public void B(Context context) {
    }

    public void z(Context context) {
    }
}
