/*
 * Hosts PopupEditorFragment through hostFragment with the saved state. The activity itself reads
 * no extras.
 */
package com.pelvofen.mailapplib.activity;

import android.os.Bundle;

import core.mail.app.activity.BaseActivity;

import com.pelvofen.mailapplib.fragment.PopupEditorFragment;

/**
 * Hosts PopupEditorFragment, the editor of the popup format whose _id is in AppConstants.EXTRA_ID.
 */
public class PopupEditorActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        hostFragment(savedInstanceState, new PopupEditorFragment());
    }
}
