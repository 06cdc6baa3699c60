/*
 * Hosts AlertOrderFragment through hostFragment with the saved state. The extras stay on this
 * activity's intent, and the activity itself reads none of them.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import core.mail.app.activity.BaseActivity;

import com.pelvofen.mailapplib.fragment.AlertOrderFragment;

/**
 * Hosts AlertOrderFragment; its extras "profile_id" and "message_type" name the alerts to order.
 */
public class AlertOrderActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new AlertOrderFragment());
    }
}
