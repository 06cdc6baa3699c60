/*
 * Shows SettingsFragment as the root screen, so the up arrow is turned off. It then initializes
 * PebbleActions and sends INTENT_START explicitly to MailAppServiceStarter. Both steps run on
 * every onCreate, recreation included.
 */
package com.pelvofen.mailapplib.activity;

import android.content.Intent;
import android.os.Bundle;

import com.pelnozo.voicemail.gas.SettingsFragment;
import com.pelvofen.mailapplib.service.MailAppServiceStarter;

import core.mail.app.AppConstants;
import core.mail.app.PebbleActions;
import core.mail.app.activity.BaseActivity;

/**
 * The start screen: the settings. Opening it sets up the data once and starts the mail service.
 */
public class MainActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new SettingsFragment());
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        PebbleActions.initialize(this);
        sendBroadcast(new Intent(AppConstants.INTENT_START).setClass(this, MailAppServiceStarter.class));
    }
}
