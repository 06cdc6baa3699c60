/*
 * Hosts EmailComposerFragment through hostFragment with the saved state. The extras stay on this
 * activity's intent, and the activity itself reads none of them.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import core.mail.app.activity.BaseActivity;

import com.pelvofen.mailapplib.fragment.EmailComposerFragment;

/**
 * Hosts EmailComposerFragment; the extras say what to write: "cmd" (0 reply, 1 reply all,
 * 2 forward), "notification_info_id", "accountId", "to" and "cc".
 */
public class EmailComposeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new EmailComposerFragment());
    }
}
