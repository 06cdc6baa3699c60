package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import core.mail.app.Layouts;
import core.mail.app.activity.BaseActivity;

/**
 * Hosts LegalFragment, the list of legal pages.
 */
public class LegalActivity extends BaseActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_legal);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    }
}
