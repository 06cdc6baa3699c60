/*
 * Shows a single upgrade screen with an up arrow. Its button builds a market: link from
 * AppConstants.PAID_PACKAGE_NAME and hands it to UiUtils.openUrl, which does the opening. No other
 * state is kept.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import core.common.util.UiUtils;
import core.mail.app.AppConstants;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Strings;
import core.mail.app.activity.BaseActivity;

/**
 * The upgrade screen: its button opens the paid edition's page in the app store.
 */
public class ApActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_ap);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Strings.upgrade_title);
        findViewById(Ids.btn_upgrade).setOnClickListener(v ->
                UiUtils.openUrl(this, "market://details?id=" + AppConstants.PAID_PACKAGE_NAME));
    }
}
