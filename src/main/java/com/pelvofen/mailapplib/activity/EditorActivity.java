/*
 * Shows one text field, filled from the text extra on first creation, and returns its content to
 * the caller through setResult. The id extra is copied back unchanged, so the caller can tell
 * which item was edited. Leaving without Save returns no text.
 */
package com.pelvofen.mailapplib.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.EditText;

import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Strings;
import core.mail.app.activity.BaseActivity;

/**
 * Edits one text given by the extra "text". Save returns the text and the extra "id" it was
 * given (a string) in its result.
 */
public class EditorActivity extends BaseActivity {
    private EditText textView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_editor);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Strings.preset_reply);
        textView = findViewById(Ids.edt);
        if (savedInstanceState == null) {
            textView.setText(getIntent().getStringExtra("text"));
        }
        findViewById(Ids.btn_save).setOnClickListener(v -> save());
    }

    private void save() {
        Intent result = new Intent();
        result.putExtra("text", textView.getText().toString());
        // The id is copied only when it was given, so a new text comes back without one.
        if (getIntent().hasExtra("id")) {
            result.putExtra("id", getIntent().getStringExtra("id"));
        }
        setResult(Activity.RESULT_OK, result);
        finish();
    }
}
