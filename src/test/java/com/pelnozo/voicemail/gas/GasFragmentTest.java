/*
 * Drives GasActivity under Robolectric against the default shared preferences and the AliasStore
 * provider, checking the gas display, the reward and purchase buttons, the alias list and the
 * incognito menu item. Each test first stores 30 units of gas, and only then does open build the
 * activity, so anything read at start sees that value. Dialogs and menus appear only after the
 * main looper runs, so the helpers idle before reading them, and Screens.waitFor is used where a
 * loader on a background thread fills the list.
 */
package com.pelnozo.voicemail.gas;

import static com.pelvofen.mailapplib.Screens.row;
import static com.pelvofen.mailapplib.Screens.tap;
import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.widget.EditText;
import android.widget.ListView;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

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

    /**
     * Idles first so that a menu invalidated by an earlier step has been rebuilt before the
     * toolbar's menu is read.
     */
    private Menu menu() {
        idle();
        return ((Toolbar) activity.findViewById(R.id.action_bar)).getMenu();
    }

    /**
     * Fills the most recent dialog's alias and phone fields and presses its positive button,
     * idling before so the dialog exists and after so the save's effects are posted; the dialog is
     * returned so a caller can check that it closed.
     */
    private static AlertDialog saveAlias(String alias, String phone) {
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) dialog.findViewById(R.id.edt_alias)).setText(alias);
        ((EditText) dialog.findViewById(R.id.edt_phone_number)).setText(phone);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        return dialog;
    }

    /**
     * Joins a row's alias and phone texts with one space, so a whole row is compared in one
     * assertion.
     */
    private static String rowText(ListView list, int position) {
        View row = row(list, position);
        return ((TextView) row.findViewById(R.id.txt_alias)).getText() + " "
                + ((TextView) row.findViewById(R.id.txt_phone_number)).getText();
    }

    @Test
    public void showsGasBarsPercentagesAndTariff() {
        // Two account rows make the tariff read "Multiple Account".
        for (int i = 0; i < 2; i++) {
            ContentValues values = new ContentValues();
            values.put("description", "Account " + i);
            RuntimeEnvironment.getApplication().getContentResolver().insert(AliasStore.ACCOUNTS_URI, values);
        }
        open();
        assertEquals("30", text(R.id.txt_gas));
        ProgressBar year = activity.findViewById(R.id.prb_year);
        // With 30 units the year bar shows 30 of 1040, which is 2.9% and shown as "3%", and the
        // month bar 30 of 80, which is 37.5% and shown as "38%", so the percentages are expected
        // to be rounded, not truncated.
        assertEquals(1040, year.getMax());
        assertEquals(30, year.getProgress());
        assertEquals("3%", text(R.id.txt_year));
        assertEquals(80, ((ProgressBar) activity.findViewById(R.id.prb_month)).getMax());
        assertEquals("38%", text(R.id.txt_month));
        assertEquals("Multiple Account", text(R.id.txt_tariff));
    }

    @Test
    public void failedAdTopsTheTankUpToTheDozeAmount() {
        // Lowers the tank to 5 before opening; the test expects the reward video to fail to load
        // and that failure path to still raise the tank to 20, update the label and show a toast.
        prefs.edit().putInt("gas", 5).commit();
        open();
        activity.findViewById(R.id.btn_watch).performClick();
        assertEquals(20, prefs.getInt("gas", 0));
        assertEquals("20", text(R.id.txt_gas));
        assertEquals("Reward video failed to load: Added gas", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void purchaseOpensTheUpgradeScreen() {
        open();
        activity.findViewById(R.id.btn_purchase).performClick();
        assertEquals(ApActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void aliasesAreListedEditedInPlaceAndCleared() {
        open();
        ListView list = activity.findViewById(android.R.id.list);
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        // The add dialog must close once its alias is saved.
        assertTrue(!saveAlias("Boss", "555 0100").isShowing());
        shadowOf(activity).clickMenuItem(R.id.menu_add);
        saveAlias("Home", "555 0199");
        // Rows come from a loader, so the count is polled instead of read at once.
        waitFor(() -> list.getCount() == 2);
        assertEquals("Boss 555 0100", rowText(list, 0));
        assertEquals("Home 555 0199", rowText(list, 1));

        // Tapping a row opens the edit dialog filled with that row's values; saving replaces the
        // row in place, so the count stays 2 and the first row is untouched.
        tap(list, 1);
        idle();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Home", ((EditText) dialog.findViewById(R.id.edt_alias)).getText().toString());
        assertEquals("555 0199", ((EditText) dialog.findViewById(R.id.edt_phone_number)).getText().toString());
        saveAlias("Mum", "555 0123");
        waitFor(() -> rowText(list, 1).equals("Mum 555 0123"));
        assertEquals(2, list.getCount());
        assertEquals("Boss 555 0100", rowText(list, 0));

        // Clearing asks for confirmation, and the list is expected to empty once its positive
        // button is pressed.
        shadowOf(activity).clickMenuItem(R.id.menu_clear);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> list.getCount() == 0);
    }

    @Test
    public void incognitoTogglesItsPreferenceAndTheItemFollows() {
        open();
        Menu menu = menu();
        // performIdentifierAction runs the item's handler as a tap would; the item must flip both
        // the "icognito" preference and its own check mark.
        menu.performIdentifierAction(R.id.menu_incognito, 0);
        assertTrue(prefs.getBoolean("icognito", false));
        assertTrue(menu.findItem(R.id.menu_incognito).isChecked());
        // Rebuilding the menu shows whether the checked state is restored from the preference
        // rather than held only by the old item.
        activity.invalidateOptionsMenu();
        menu = menu();
        assertTrue(menu.findItem(R.id.menu_incognito).isChecked());
        menu.performIdentifierAction(R.id.menu_incognito, 0);
        assertFalse(prefs.getBoolean("icognito", true));
        assertFalse(menu.findItem(R.id.menu_incognito).isChecked());
    }
}
