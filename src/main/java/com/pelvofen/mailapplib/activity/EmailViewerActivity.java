/*
 * Hosts EmailViewerFragment through hostFragment with the saved state. The activity itself reads
 * neither of the extras.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import core.mail.app.activity.BaseActivity;

import com.pelvofen.mailapplib.fragment.EmailViewerFragment;

/**
 * Hosts EmailViewerFragment; the extras "notification_info_id" and "account_id" name the mail.
 */
public class EmailViewerActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new EmailViewerFragment());
    }
}
