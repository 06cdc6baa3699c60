/*
 * Shows the video layout with the action bar's Up arrow enabled; all other behaviour comes from
 * the layout and the base class.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

import core.mail.app.Layouts;
import core.mail.app.activity.BaseActivity;

public class VideoActivity extends BaseActivity
{
    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        setContentView(Layouts.activity_video);

        final ActionBar actionbar = getSupportActionBar();
        actionbar.setDisplayHomeAsUpEnabled(true);
    }
}
