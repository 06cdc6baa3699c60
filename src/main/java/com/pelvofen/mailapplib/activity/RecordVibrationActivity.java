/*
 * Turns touches on the tap button into a comma-separated vibration pattern and saves it with a
 * name to the vibrate table. record appends to recorded on each press and release, and copies it
 * into patternView after every release. save reads the pattern from patternView, so it stores
 * either the pattern passed in or the new taps. It then inserts or updates by id.
 */
package com.pelvofen.mailapplib.activity;

import android.content.ContentValues;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import core.common.util.UiUtils;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Strings;
import core.mail.app.activity.BaseActivity;
import core.mail.app.provider.AliasStore;

/**
 * Records a vibration pattern from taps on the pad: each press becomes a vibration as long as it
 * was held, and the pauses between presses are kept. The extras "extra_id1", "extra_name" and
 * "extra_pattern" name a recorded pattern to edit; without them a new one is added. New taps
 * replace the pattern being edited.
 */
public class RecordVibrationActivity extends BaseActivity {
    /**
     * Null for a new pattern; otherwise the _id string used in the update.
     */
    private String id;
    private EditText nameView;
    private TextView patternView;
    /** The pattern tapped so far, milliseconds apart by commas, starting with no delay. */
    private final StringBuilder recorded = new StringBuilder();
    /**
     * Event times of the last press and release, in milliseconds as MotionEvent reports them;
     * their differences become the pattern's entries.
     */
    private long downTime;
    private long upTime;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_record_vibration);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        nameView = findViewById(Ids.edt_name);
        patternView = findViewById(Ids.txt_pattern);
        id = getIntent().getStringExtra("extra_id1");
        if (id != null && savedInstanceState == null) {
            nameView.setText(getIntent().getStringExtra("extra_name"));
            patternView.setText(getIntent().getStringExtra("extra_pattern"));
        }
        findViewById(Ids.btn_tap).setOnTouchListener(this::record);
        findViewById(Ids.btn_save).setOnClickListener(v -> save());
    }

    private boolean record(View v, MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downTime = event.getEventTime();
            // For example, a press at 1000, a release at 1300, a press at 1500 and a release at
            // 1600 give 0,300,200,100. The first press adds 0, and each later press adds the gap
            // since the last release.
            recorded.append(recorded.length() == 0 ? "0" : "," + (downTime - upTime));
        } else if (event.getActionMasked() == MotionEvent.ACTION_UP) {
            upTime = event.getEventTime();
            recorded.append(',').append(upTime - downTime);
            // The view changes only on release, so a press that is still held is not shown yet.
            patternView.setText(recorded);
        }
        // Returning true keeps the touch stream coming, so ACTION_UP arrives after the
        // ACTION_DOWN.
        return true;
    }

    private void save() {
        String name = nameView.getText().toString().trim();
        String pattern = patternView.getText().toString();
        if (TextUtils.isEmpty(name) || TextUtils.isEmpty(pattern)) {
            UiUtils.showToast(this, getString(Strings.vibration_incomplete), Toast.LENGTH_SHORT);
            return;
        }
        ContentValues values = new ContentValues();
        values.put("name", name);
        values.put("pattern", pattern);
        // Marks the pattern as one the user recorded, and this is written on both insert and
        // update.
        values.put("user_created", 1);
        if (id == null) {
            getContentResolver().insert(AliasStore.VIBRATE_URI, values);
        } else {
            getContentResolver().update(AliasStore.VIBRATE_URI, values, "_id=?", new String[]{id});
        }
        finish();
    }
}
