/*
 * Has no layout of its own. It launches the system ringtone picker for notification sounds and,
 * when a ringtone comes back, writes its title, type and URI to the settings row, then finishes. A
 * cancelled pick, or a choice of no sound, ends without writing and leaves the result unset.
 */
package com.pelvofen.mailapplib.activity;

import android.content.ContentValues;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;

import core.mail.app.activity.BaseActivity;
import core.mail.app.provider.AliasStore;

/**
 * Chooses the alert sound of the settings row whose _id is the extra "id" in the system's
 * ringtone picker, and stores the ringtone's name and URI on that row.
 */
public class ChooseSoundActivity extends BaseActivity {
    /**
     * The request code that ties the picker's result back to this request.
     */
    private static final int PICK_SOUND = 1;
    /** The soundType of a ringtone chosen here; 0 is the system's notification sound. */
    private static final int SOUND_TYPE_RINGTONE = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Only on first creation, so a recreated activity waits for the pending result instead of
        // opening a second picker.
        if (savedInstanceState == null) {
            Intent intent = new Intent(RingtoneManager.ACTION_RINGTONE_PICKER);
            intent.putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_NOTIFICATION);
            startActivityForResult(intent, PICK_SOUND);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Uri uri = data == null ? null : (Uri) data.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI);
        // All three conditions must hold; otherwise nothing is written and the activity just
        // finishes.
        if (requestCode == PICK_SOUND && resultCode == RESULT_OK && uri != null) {
            ContentValues values = new ContentValues();
            values.put("displayName", RingtoneManager.getRingtone(this, uri).getTitle(this));
            values.put("soundType", SOUND_TYPE_RINGTONE);
            values.put("soundUri", uri.toString());
            // The id extra is read as a string here and matches one row by its _id.
            getContentResolver().update(AliasStore.SETTINGS_URI, values, "_id=?",
                    new String[]{getIntent().getStringExtra("id")});
            setResult(RESULT_OK);
        }
        finish();
    }
}
