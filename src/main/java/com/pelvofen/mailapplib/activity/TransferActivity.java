/*
 * Hosts a transfer screen: a TransferFragment is placed in the frame container and receives the
 * launching intent's extras as its arguments, with Up shown in the action bar.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.activity.BaseActivity;

import com.pelvofen.mailapplib.fragment.TransferFragment;

public class TransferActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_frame);

        final Bundle extras = getIntent().getExtras();

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);

        // Only on first creation; after recreation the fragment manager restores the existing
        // fragment, and adding another would stack a duplicate.
        if (savedInstanceState == null)
        {
            final Fragment transferFragment = new TransferFragment();
            transferFragment.setArguments(extras);

            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            // The "transferFragment" tag lets the restored fragment be found later with
            // findFragmentByTag.
            ft.add(Ids.frg_container, transferFragment, "transferFragment");
            ft.commit();
        }

    }
}
