/*
 * Shows BatteryAlertsFragment as the screen's content through hostFragment and hands it the saved
 * state; the activity adds nothing else.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import core.mail.app.activity.BaseActivity;

import com.pelvofen.mailapplib.fragment.BatteryAlertsFragment;

/**
 * Hosts BatteryAlertsFragment, the list of battery alerts.
 */
public class BatteryActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new BatteryAlertsFragment());
    }
}
