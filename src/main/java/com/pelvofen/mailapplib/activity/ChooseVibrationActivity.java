/*
 * Shows VibrationPickerFragment as the screen's content through hostFragment with the saved state.
 * The activity itself reads no extras.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import core.mail.app.activity.BaseActivity;

import com.pelvofen.mailapplib.fragment.VibrationPickerFragment;

/**
 * Hosts VibrationPickerFragment, which picks the vibration of the settings row in the extras.
 */
public class ChooseVibrationActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new VibrationPickerFragment());
    }
}
