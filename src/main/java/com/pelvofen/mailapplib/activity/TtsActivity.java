/*
 * Hosts a text-to-speech screen: a TtsFragment built from the intent's extras fills the frame
 * container under a fixed title, and a back press is handed to the fragment before the default
 * handling closes the activity.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;
import androidx.fragment.app.FragmentTransaction;

import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Strings;
import core.mail.app.activity.BaseActivity;

import com.pelvofen.mailapplib.fragment.TtsFragment;

public class TtsActivity extends BaseActivity
{
    /**
     * Assigned only when onCreate adds the fragment; after recreation from saved state it stays
     * null, so onBackPressed then skips the fragment's hook.
     */
    private TtsFragment ttsFragment;

    @Override
    public void onBackPressed()
    {
        if (ttsFragment != null)
        {
            // Called before super, so the fragment acts while the activity is still open.
            ttsFragment.handleBackPressed();
        }

        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_frame);

        final ActionBar actionBar = getSupportActionBar();
        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setTitle(Strings.text_to_speech);

        // Skipped on recreation because the fragment manager restores the fragment itself.
        if (savedInstanceState == null)
        {
            final Bundle extras = getIntent().getExtras();

            ttsFragment = new TtsFragment();
            ttsFragment.setArguments(extras);
            FragmentTransaction ft = getSupportFragmentManager().beginTransaction();
            ft.add(Ids.frg_container, ttsFragment);
            ft.commit();
        }
    }
}
