package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import lib.mail.core.Layouts;
import lib.mail.core.activity.BaseActivity;

/**
 * Shows the activity_video layout. It reads no intent extras.
 */
public class VideoActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_video);

        final ActionBar actionbar = G();
        actionbar.v(true);
    }
}
