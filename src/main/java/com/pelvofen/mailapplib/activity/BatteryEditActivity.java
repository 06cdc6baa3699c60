/*
 * Shows a form for one battery alert and saves it to the battery alerts table of AliasStore.
 * onCreate loads the row named by the id extra, on first creation only. save requires a level,
 * then inserts when id is -1 or else updates that row, shows a toast and closes.
 */
package com.pelvofen.mailapplib.activity;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.EditText;
import android.widget.Toast;

import core.common.util.UiUtils;
import core.mail.app.Ids;
import core.mail.app.Layouts;
import core.mail.app.Strings;
import core.mail.app.activity.BaseActivity;
import core.mail.app.provider.AliasStore;

/**
 * Edits one battery alert: the level it fires at and its name. The int extra "id" names the row
 * to change; without it a new alert is added.
 */
public class BatteryEditActivity extends BaseActivity {
    private EditText levelView;
    private EditText nameView;
    /**
     * -1 means a new alert; otherwise this is the _id used for both the load query and the update.
     */
    private int id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(Layouts.activity_battery_edit);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setTitle(Strings.battery_alert);
        levelView = findViewById(Ids.edt_level);
        nameView = findViewById(Ids.edt_name);
        id = getIntent().getIntExtra("id", -1);
        // Skipped after recreation, so the restored field text is not overwritten by the stored
        // row.
        if (id != -1 && savedInstanceState == null) {
            try (Cursor c = getContentResolver().query(AliasStore.BATTERY_ALERTS_URI, null, "_id=?",
                    new String[]{Integer.toString(id)}, null)) {
                if (c != null && c.moveToFirst()) {
                    levelView.setText(c.getString(c.getColumnIndex("triggerLevel")));
                    nameView.setText(c.getString(c.getColumnIndex("displayName")));
                }
            }
        }
        findViewById(Ids.btn_save).setOnClickListener(v -> save());
    }

    private void save() {
        String level = levelView.getText().toString().trim();
        // An empty level stops the save with a toast, while the name may be left empty and is
        // stored untrimmed.
        if (TextUtils.isEmpty(level)) {
            UiUtils.showToast(this, getString(Strings.battery_level_needed), Toast.LENGTH_SHORT);
            return;
        }
        ContentValues values = new ContentValues();
        // Stored as a number: for example, a typed "20" is stored as 20.
        values.put("triggerLevel", Integer.parseInt(level));
        values.put("displayName", nameView.getText().toString());
        if (id == -1) {
            getContentResolver().insert(AliasStore.BATTERY_ALERTS_URI, values);
        } else {
            getContentResolver().update(AliasStore.BATTERY_ALERTS_URI, values, "_id=?",
                    new String[]{Integer.toString(id)});
        }
        UiUtils.showToast(this, getString(Strings.saved), Toast.LENGTH_SHORT);
        finish();
    }
}
