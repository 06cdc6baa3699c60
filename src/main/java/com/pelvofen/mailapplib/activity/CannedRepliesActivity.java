/*
 * Hosts CannedRepliesFragment and, on first creation only, marks it as visible to the user with
 * setUserVisibleHint(true). After recreation the hint is not set again here.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import core.mail.app.activity.BaseActivity;

import com.pelvofen.mailapplib.fragment.CannedRepliesFragment;

/**
 * Hosts CannedRepliesFragment, the list of preset replies, and shows the list's hint when it opens.
 */
public class CannedRepliesActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CannedRepliesFragment fragment = new CannedRepliesFragment();
        hostFragment(savedInstanceState, fragment);
        if (savedInstanceState == null) {
            fragment.setUserVisibleHint(true);
        }
    }
}
