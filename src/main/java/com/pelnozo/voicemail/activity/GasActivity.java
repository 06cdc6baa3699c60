/*
 * Shows GasFragment as the whole screen through BaseActivity.hostFragment and passes along the
 * saved state; the activity adds nothing else.
 */
package com.pelnozo.voicemail.activity;

import android.os.Bundle;

import core.mail.app.activity.BaseActivity;

import com.pelnozo.voicemail.gas.GasFragment;

/**
 * Hosts GasFragment: the gas tank, its top-ups and the aliases.
 */
public class GasActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new GasFragment());
    }
}
