package com.pelnozo.voicemail.gas;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.pelnozo.voicemail.R;
import com.pelnozo.voicemail.activity.GasActivity;
import com.pelvofen.mailapplib.activity.ApActivity;

import core.mail.app.provider.AliasStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class GasFragmentTest {
    private SharedPreferences prefs;
    private GasActivity activity;

    @Before
    public void fillTank() {
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        prefs.edit().putInt("gas", 30).commit();
    }

    private void open() {
        activity = Robolectric.buildActivity(GasActivity.class).setup().get();
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int aliases() {
        try (Cursor c = activity.getContentResolver().query(AliasStore.ALIASES_URI, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void showsGasBarsPercentagesAndTariff() {
        for (int i = 0; i < 2; i++) {
            ContentValues values = new ContentValues();
            values.put("description", "Account " + i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(AliasStore.ACCOUNTS_URI, values);
        }
        open();
        assertEquals("30", text(R.id.txt_gas));
        ProgressBar year = activity.findViewById(R.id.prb_year);
        assertEquals(1040, year.getMax());
        assertEquals(30, year.getProgress());
        assertEquals("3%", text(R.id.txt_year));
        assertEquals(80, ((ProgressBar) activity.findViewById(R.id.prb_month)).getMax());
        assertEquals("38%", text(R.id.txt_month));
        assertEquals("Multiple Account", text(R.id.txt_tariff));
    }

    @Test
    public void failedAdTopsTheTankUpToTheDozeAmount() {
        prefs.edit().putInt("gas", 5).commit();
        open();
        activity.findViewById(R.id.btn_watch).performClick();
        assertEquals(20, prefs.getInt("gas", 0));
        assertEquals("Reward video failed to load: Added gas", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseOpensTheUpgradeScreen() {
        open();
        activity.findViewById(R.id.btn_purchase).performClick();
        assertEquals(ApActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aliasIsAddedAndAllAreClearedAfterConfirming() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_alias)).setText("Boss");
        ((EditText) dialog.findViewById(R.id.edt_phone_number)).setText("555 0100");
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertTrue(!dialog.isShowing());
        try (Cursor c = activity.getContentResolver().query(AliasStore.ALIASES_URI, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("Boss", c.getString(c.getColumnIndex("alias")));
            assertEquals("555 0100", c.getString(c.getColumnIndex("mobile_phone_number")));
        }

        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        assertEquals(0, aliases());
    }

    @Test
    public void incognitoTurnsItsPreferenceOn() {
        open();
        shadowOf(activity).clickMenuItem(R.id.menu_incognito);
        assertTrue(prefs.getBoolean("icognito", false));
    }
}
