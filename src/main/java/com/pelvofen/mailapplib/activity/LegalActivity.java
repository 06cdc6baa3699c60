/*
 * Shows LegalFragment as the screen's content through hostFragment and hands it the saved state;
 * the activity adds nothing else.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import core.mail.app.activity.BaseActivity;

import com.pelvofen.mailapplib.fragment.LegalFragment;

/**
 * Hosts LegalFragment, the list of legal pages.
 */
public class LegalActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new LegalFragment());
    }
}
