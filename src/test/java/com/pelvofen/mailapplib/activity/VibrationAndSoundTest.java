/*
 * Exercises the vibration picker, the pattern recorder and the sound chooser against one settings
 * row, created in AliasStore before each test. openPicker opens ChooseVibrationActivity for that
 * row, and text and setting read back list rows and stored columns. record takes the recorder the
 * picker started, replays touch timings on its pad and saves under a name. The tests check that
 * picking a pattern plays it and stores its id, that None turns vibration off, that a recorded
 * pattern is listed, edited and deleted, and that a picked ringtone is stored on the settings row.
 */
package com.pelvofen.mailapplib.activity;

import static com.pelvofen.mailapplib.Screens.longPress;
import static com.pelvofen.mailapplib.Screens.row;
import static com.pelvofen.mailapplib.Screens.tap;
import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import core.mail.app.Ids;
import core.mail.app.provider.AliasStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * The 1200dp screen height lets more rows of the picker list be laid out at once.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1200dp")
public class VibrationAndSoundTest {
    private String settingsId;
    private ChooseVibrationActivity picker;
    private ListView list;

    @Before
    public void addSettingsRow() {
        // Only the last path segment of the returned URI is kept, the row's id. The picker extra
        // and setting() both address the row by it.
        settingsId = AliasStore.Rows.create(RuntimeEnvironment.getApplication(), 1, 0).getLastPathSegment();
    }

    /** Opens the picker with the extras the settings screen passes: vibration 1, on. */
    private void openPicker() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseVibrationActivity.class)
                .putExtra("id", settingsId).putExtra("vibrate_id", "1").putExtra("vibrate_on_sound", 1);
        picker = Robolectric.buildActivity(ChooseVibrationActivity.class, intent).setup().get();
        // The picker's list lives in its first fragment.
        list = ((ListFragment) picker.getSupportFragmentManager().getFragments().get(0)).getListView();
    }

    private String text(int position) {
        return ((TextView) row(list, position).findViewById(Ids.txt)).getText().toString();
    }

    private String setting(String column) {
        try (Cursor c = picker.getContentResolver().query(AliasStore.SETTINGS_URI, null, "_id=?",
                new String[]{settingsId}, null)) {
            // moveToFirst's result is not checked, so this relies on the row created in setup
            // still existing.
            c.moveToFirst();
            return c.getString(c.getColumnIndex(column));
        }
    }

    /** Builds the recorder the picker started, names the pattern and saves it. */
    private RecordVibrationActivity record(String name, long... touches) {
        Intent started = shadowOf(picker).getNextStartedActivity();
        RecordVibrationActivity recorder = Robolectric.buildActivity(RecordVibrationActivity.class, started).setup().get();
        View pad = recorder.findViewById(Ids.btn_tap);
        // Touches alternate down, up, down, up at the given times. For example, 1000, 1300, 1400,
        // 1500 is a 300 ms press, a 100 ms gap and a 100 ms press.
        for (int i = 0; i < touches.length; i++) {
            pad.dispatchTouchEvent(MotionEvent.obtain(0, touches[i], i % 2 == 0 ? MotionEvent.ACTION_DOWN : MotionEvent.ACTION_UP, 0, 0, 0));
        }
        ((EditText) recorder.findViewById(Ids.edt_name)).setText(name);
        recorder.findViewById(Ids.btn_save).performClick();
        assertTrue(recorder.isFinishing());
        return recorder;
    }

    @Test
    public void tappedPatternPlaysAndIsStoredAndNoneTurnsVibrationOff() {
        openPicker();
        // Thirteen rows are expected before anything is recorded; saving one pattern makes 14.
        waitFor(() -> list.getAdapter().getCount() == 13);
        assertEquals("None", text(1));
        assertEquals("Short", text(6));
        assertEquals("Double", text(8));

        tap(list, 8);
        // Tapping row 8 plays its pattern on the shadow vibrator: no delay, 200 ms on, 150 off,
        // 200 on.
        assertArrayEquals(new long[]{0, 200, 150, 200}, shadowOf(picker.getSystemService(Vibrator.class)).getPattern());
        // Row 8 is stored as vibrateId 3, and vibrateOnSound stays 1, as it was passed in the
        // intent.
        assertEquals("3", setting("vibrateId"));
        assertEquals("1", setting("vibrateOnSound"));
        assertEquals(View.VISIBLE, row(list, 8).findViewById(Ids.img_check).getVisibility());

        tap(list, 1);
        // Choosing None at row 1 sets vibrateOnSound to 0 and moves the check mark to that row.
        assertEquals("0", setting("vibrateOnSound"));
        assertEquals(View.VISIBLE, row(list, 1).findViewById(Ids.img_check).getVisibility());
    }

    @Test
    public void recordedPatternIsListedEditedAndDeleted() {
        openPicker();
        waitFor(() -> list.getAdapter().getCount() == 13);
        // Row 3 starts the recorder, which record() then picks up as the next started activity.
        tap(list, 3);
        record("Mine", 1000, 1300, 1400, 1500);
        // The saved pattern appears at row 4 and raises the count to 14.
        waitFor(() -> list.getAdapter().getCount() == 14 && text(4).equals("Mine"));

        longPress(list, 4);
        picker.getWindow().getDecorView().findViewById(Ids.menu_edit).performClick();
        // peek leaves the intent queued so record() can still take it. The pattern extra
        // "0,300,100,100" is the earlier touches at 1000, 1300, 1400 and 1500: a leading 0, then
        // 300 on, 100 off, 100 on.
        assertEquals("0,300,100,100", shadowOf(picker).peekNextStartedActivity().getStringExtra("extra_pattern"));
        // Touches at 0 and 50 give a single 50 ms press, which is stored as "0,50".
        record("Yours", 0, 50);
        waitFor(() -> text(4).equals("Yours"));
        // Only user-created patterns match, and just one was saved here, so the first row is the
        // edited pattern.
        try (Cursor c = picker.getContentResolver().query(AliasStore.VIBRATE_URI, null, "user_created=1", null, null)) {
            c.moveToFirst();
            assertEquals("0,50", c.getString(c.getColumnIndex("pattern")));
        }

        longPress(list, 4);
        picker.getWindow().getDecorView().findViewById(Ids.menu_delete).performClick();
        // Deleting returns the list to the 13 rows it had before recording.
        waitFor(() -> list.getAdapter().getCount() == 13);
    }

    @Test
    public void chosenRingtoneIsStoredOnTheSettingsRow() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseSoundActivity.class).putExtra("id", settingsId);
        ChooseSoundActivity chooser = Robolectric.buildActivity(ChooseSoundActivity.class, intent).setup().get();
        // On creation the chooser hands off to the system ringtone picker and waits for its
        // result.
        Intent started = shadowOf(chooser).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, started.getAction());

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registers media info for the tone's data source; ShadowMediaPlayer rejects a data source
        // that has none registered.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(chooser, tone), new ShadowMediaPlayer.MediaInfo());
        shadowOf(chooser).receiveResult(started, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, tone));
        assertTrue(chooser.isFinishing());
        try (Cursor c = chooser.getContentResolver().query(AliasStore.SETTINGS_URI, null, "_id=?", new String[]{settingsId}, null)) {
            c.moveToFirst();
            // The display name stored for this URI is "7", its last path segment.
            assertEquals("7", c.getString(c.getColumnIndex("displayName")));
            assertEquals(tone.toString(), c.getString(c.getColumnIndex("soundUri")));
        }
    }
}
