/*
 * Exercises the settings list of MainActivity and the screens it opens, against the default shared
 * preferences and the settings row with _id 1 in AliasStore. Setup waits until that row exists,
 * since it is written off the main thread; tests then tap rows through Screens.tapRow and read
 * back preferences, the provider, or the next started activity or service. Robolectric queues
 * started activities, so each expected start is consumed before the next tap.
 */
package com.pelvofen.mailapplib.activity;

import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelnozo.voicemail.activity.GasActivity;
import com.pelnozo.voicemail.R;
import com.pelvofen.mailapplib.MailFixture;
import com.pelvofen.mailapplib.Screens;

import core.mail.app.AppConstants;
import core.mail.app.Ids;
import core.mail.app.provider.AliasStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application context = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
    private ActivityController<MainActivity> controller;
    private MainActivity activity;
    private ListView list;

    @Before
    public void openSettings() {
        shadowOf(context).grantPermissions(Manifest.permission.VIBRATE);
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
        list = ((ListFragment) activity.getSupportFragmentManager().getFragments().get(0)).getListView();
        // Polls until row 1 of the settings table has a ttsOn value, which shows the settings row
        // has been written.
        waitFor(() -> settings("ttsOn") != null);
    }

    private String settings(String column) {
        try (Cursor c = context.getContentResolver().query(AliasStore.SETTINGS_URI, null, "_id=1", null, null)) {
            // Returns null when the row is absent, otherwise the column's value as a string, e.g.
            // "1" for an integer 1.
            return c.moveToFirst() ? c.getString(c.getColumnIndex(column)) : null;
        }
    }

    /** Taps the settings row with this id. */
    private View tap(int id) {
        return Screens.tapRow(list, id);
    }

    /**
     * Waits with peek, which leaves the start queued, then takes it with get, so each call
     * consumes exactly one started activity.
     */
    private Intent opened(int id) {
        tap(id);
        waitFor(() -> shadowOf(activity).peekNextStartedActivity() != null);
        return shadowOf(activity).getNextStartedActivity();
    }

    @Test
    public void everyRowOpensWhatItNames() {
        Object[][] rows = {{Ids.email_accounts, AccountsActivity.class}, {Ids.popup_style, PopupEditorActivity.class},
                {Ids.preset_replies, CannedRepliesActivity.class}, {Ids.battery_alerts, BatteryActivity.class},
                {Ids.alert_order, AlertOrderActivity.class}, {Ids.transfer, TransferActivity.class},
                {Ids.videos, VideoActivity.class}, {Ids.legal, LegalActivity.class}, {R.id.sound, ChooseSoundActivity.class},
                {R.id.vibrate, ChooseVibrationActivity.class}, {R.id.speech_options, TtsActivity.class},
                {R.id.gas, GasActivity.class}};
        List<String> opened = new ArrayList<>();
        List<String> expected = new ArrayList<>();
        Intent alertOrder = null;
        // Names are collected in row order and compared once, so a failure shows every row that
        // opened the wrong screen.
        for (Object[] row : rows) {
            Intent intent = opened((Integer) row[0]);
            opened.add(intent.getComponent().getClassName());
            expected.add(((Class<?>) row[1]).getName());
            if (row[1] == AlertOrderActivity.class) {
                alertOrder = intent;
            }
        }
        assertEquals(expected, opened);
        // The alert order screen is started with the intent it was sent, and its list is expected
        // to load four entries.
        AlertOrderActivity order = Robolectric.buildActivity(AlertOrderActivity.class, alertOrder).setup().get();
        ListView alerts = ((ListFragment) order.getSupportFragmentManager().getFragments().get(0)).getListView();
        waitFor(() -> alerts.getAdapter() != null && alerts.getAdapter().getCount() == 4);

        tap(Ids.watch);
        // Choosing the third watch entry, index 2, is expected to store 3 as current_accessory.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals(3, prefs.getInt("current_accessory", -1));
        tap(Ids.check_mail);
        Intent sync = shadowOf(context).getNextStartedService();
        // Other services may have been started first, so started services are drained until the
        // force-sync one appears.
        while (!AppConstants.ACTION_FORCE_SYNC.equals(sync.getAction())) {
            sync = shadowOf(context).getNextStartedService();
        }
        // The first snooze tap stores a deadline more than 14 minutes ahead, which
        // SnoozeState.isSnoozed reads as snoozed; the second tap clears it to 0.
        tap(Ids.snooze);
        assertTrue(prefs.getLong("snooze", 0) > System.currentTimeMillis() + 14 * 60 * 1000);
        tap(Ids.snooze);
        assertEquals(0, prefs.getLong("snooze", -1));
    }

    @Test
    public void soundRowTappedBeforeItsSettingsLoadOpensNothing() {
        // The activity is only created, started and resumed, and the tap comes before any wait for
        // the settings row, and it is expected to start nothing.
        MainActivity fresh = Robolectric.buildActivity(MainActivity.class).create().start().resume().get();
        Screens.tapRow(((ListFragment) fresh.getSupportFragmentManager().getFragments().get(0)).getListView(), R.id.sound);
        assertNull(shadowOf(fresh).getNextStartedActivity());
    }

    @Test
    public void accountsRowCountsAccountsAndSpeechToggles() throws Exception {
        new MailFixture(context).addAccount();
        // Each pass taps the accounts row again because tapRow builds a fresh row view whose
        // preview shows the current count; the loop ends on "1 account".
        waitFor(() -> "1 account".equals(((TextView) tap(Ids.email_accounts).findViewById(Ids.txt_preview)).getText().toString()));
        tap(R.id.speech);
        assertEquals("1", settings("ttsOn"));
        tap(R.id.speech);
        assertEquals("0", settings("ttsOn"));
    }

    @Test
    public void speechOptionsAreStoredOnBackAndUp() {
        Intent intent = opened(R.id.speech_options);
        TtsActivity tts = Robolectric.buildActivity(TtsActivity.class, intent).setup().get();
        EditText before = firstEditText(tts.findViewById(Ids.frg_container));
        assertEquals("New mail", before.getText().toString());
        before.setText("You have mail");
        // A full back key press, down then up, must leave the edited text stored as ttsBefore.
        tts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        tts.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertEquals("You have mail", settings("ttsBefore"));
        // A fresh instance checks that the Up (home) button also saves the edited text.
        tts = Robolectric.buildActivity(TtsActivity.class, intent).setup().get();
        firstEditText(tts.findViewById(Ids.frg_container)).setText("Mail for you");
        shadowOf(tts).clickMenuItem(android.R.id.home);
        assertEquals("Mail for you", settings("ttsBefore"));
    }

    /**
     * Depth-first search that returns the first EditText found, or null when the tree has none.
     */
    private static EditText firstEditText(View view) {
        if (view instanceof EditText) {
            return (EditText) view;
        }
        if (view instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) view).getChildCount(); i++) {
                EditText found = firstEditText(((android.view.ViewGroup) view).getChildAt(i));
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    public void transferBacksUpAndRestoresTheSettings() {
        TransferActivity transfer = Robolectric.buildActivity(TransferActivity.class, opened(Ids.transfer)).setup().get();
        // The main activity is stopped while preferences change behind it, and restarted before
        // its row previews are read.
        controller.pause().stop();
        prefs.edit().putInt("current_accessory", 3).putInt("gas", 100).putString("accessory_action1_data", "On my way").commit();
        sound("content://a");
        transfer.findViewById(Ids.btn_backup).performClick();
        // Between backup and restore these values and the sound change; afterwards
        // current_accessory and the sound URI are back, while gas stays 3 and licensed stays true,
        // so those two are not restored.
        prefs.edit().putInt("current_accessory", 0).putInt("gas", 3).putBoolean("licensed", true).commit();
        sound("content://b");
        transfer.findViewById(Ids.btn_restore).performClick();
        controller.restart().resume();
        assertEquals("Pebble", preview(Ids.watch));
        assertEquals("On my way", preview(Ids.watch_reply1));
        assertEquals(3, prefs.getInt("current_accessory", -1));
        assertEquals("content://a", settings("soundUri"));
        assertEquals(3, prefs.getInt("gas", -1));
        assertTrue(prefs.getBoolean("licensed", false));

        // The auto-backup checkbox is toggled by clicking its parent row, and each click flips the
        // preference.
        View autoBackup = (View) transfer.findViewById(Ids.chk).getParent();
        autoBackup.performClick();
        assertTrue(prefs.getBoolean("auto_backup", false));
        autoBackup.performClick();
        assertEquals(false, prefs.getBoolean("auto_backup", true));
    }

    private String preview(int id) {
        return ((TextView) Screens.rowWithId(list, id).findViewById(Ids.txt_preview)).getText().toString();
    }

    private void sound(String uri) {
        ContentValues values = new ContentValues();
        values.put("soundUri", uri);
        context.getContentResolver().update(AliasStore.SETTINGS_URI, values, "_id=1", null);
    }

    @Test
    public void lowGasShowsTheSnackbarAndATopUpShowsOnComingBack() {
        List<View> found = new ArrayList<>();
        // The cast lets the list be passed to findViewsWithText, which takes an ArrayList.
        activity.getWindow().getDecorView().findViewsWithText((ArrayList<View>) found,
                "Low Gas: Add gas to keep the app running", View.FIND_VIEWS_WITH_TEXT);
        assertEquals(1, found.size());

        // No gas was stored in this test, so the tank reads as empty: the snackbar shows and the
        // percent is 0%.
        TextView percent = activity.findViewById(R.id.gas).findViewById(R.id.txt_percent);
        assertEquals("0%", percent.getText().toString());
        Robolectric.buildActivity(GasActivity.class, opened(R.id.gas)).setup().get().findViewById(R.id.btn_watch).performClick();
        // Watching in the gas screen raises the percent on the still-open main activity; 2% agrees
        // with a top-up to 20 out of the 1040 yearly maximum asserted in GasFragmentTest.
        assertEquals("2%", percent.getText().toString());
    }
}
