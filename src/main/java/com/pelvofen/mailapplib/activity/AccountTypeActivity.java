/*
 * Shows AccountTypeFragment as the screen's content through hostFragment and hands it the saved
 * state; the activity adds nothing else.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import core.mail.app.activity.BaseActivity;

import com.pelvofen.mailapplib.fragment.AccountTypeFragment;

/**
 * Hosts AccountTypeFragment, the list of account types to add.
 */
public class AccountTypeActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new AccountTypeFragment());
    }
}
