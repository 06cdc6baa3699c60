/*
 * Tests the battery alert list in BatteryActivity and its editor. addAlert writes an alert
 * straight to the provider. edit runs the editor the list started, types a level when one is
 * given, types a name and presses save. The tests then wait for the list to reload and read row
 * text or the stored rows. They cover the empty text, adding an alert, refusing an empty level,
 * editing a tapped alert and deleting alerts selected by long press and tap.
 */
package com.pelvofen.mailapplib.fragment;

import static com.pelvofen.mailapplib.Screens.longPress;
import static com.pelvofen.mailapplib.Screens.row;
import static com.pelvofen.mailapplib.Screens.tap;
import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.activity.BatteryActivity;
import com.pelvofen.mailapplib.activity.BatteryEditActivity;

import core.mail.app.Ids;
import core.mail.app.provider.AliasStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BatteryAlertsFragmentTest {
    private BatteryActivity activity;
    private ListView list;

    @Before
    public void openList() {
        activity = Robolectric.buildActivity(BatteryActivity.class).setup().get();
        list = ((ListFragment) activity.getSupportFragmentManager().getFragments().get(0)).getListView();
    }

    private String rowText(int position) {
        return ((TextView) row(list, position).findViewById(Ids.txt)).getText().toString();
    }

    private void addAlert(int level, String name) {
        ContentValues values = new ContentValues();
        values.put("triggerLevel", level);
        values.put("displayName", name);
        activity.getContentResolver().insert(AliasStore.BATTERY_ALERTS_URI, values);
    }

    /** Runs the editor that the list started, typing these values and saving. */
    private BatteryEditActivity edit(String level, String name) {
        // This takes the intent off the queue, so a test that only peeked at it earlier still
        // finds the same start here.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(BatteryEditActivity.class.getName(), started.getComponent().getClassName());
        BatteryEditActivity editor = Robolectric.buildActivity(BatteryEditActivity.class, started).setup().get();
        // A null level leaves the field as the editor opened it, which the empty-level test relies
        // on.
        if (level != null) {
            ((EditText) editor.findViewById(Ids.edt_level)).setText(level);
        }
        ((EditText) editor.findViewById(Ids.edt_name)).setText(name);
        editor.findViewById(Ids.btn_save).performClick();
        return editor;
    }

    @Test
    public void emptyListShowsItsTextAndAddedAlertShowsLevelAndName() {
        TextView empty = activity.findViewById(android.R.id.empty);
        waitFor(() -> empty.getVisibility() == View.VISIBLE);
        assertEquals("No battery alerts. Tap Add to make one.", empty.getText().toString());

        shadowOf(activity).clickMenuItem(Ids.menu_add);
        assertTrue(edit("20", "Watch").isFinishing());

        // One alert makes four rows. The alert sits at row 1 and shows as level, percent sign,
        // dash and name.
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 4);
        assertEquals("20% - Watch", rowText(1));
    }

    @Test
    public void editorRefusesAnEmptyLevel() {
        shadowOf(activity).clickMenuItem(Ids.menu_add);
        // With no level the editor stays open and no alert is written.
        assertTrue(!edit(null, "Watch").isFinishing());
        try (Cursor c = activity.getContentResolver().query(AliasStore.BATTERY_ALERTS_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }

    @Test
    public void tappedAlertOpensInTheEditorAndChanges() {
        addAlert(20, "Watch");
        waitFor(() -> list.getAdapter().getCount() == 4);

        tap(list, 1);
        // peek leaves the intent for edit() to take, so two editors are built from it. This one
        // checks the pre-filled level, and edit() changes it.
        Intent started = shadowOf(activity).peekNextStartedActivity();
        BatteryEditActivity editor = Robolectric.buildActivity(BatteryEditActivity.class, started).setup().get();
        assertEquals("20", ((EditText) editor.findViewById(Ids.edt_level)).getText().toString());
        edit("15", "Phone");

        waitFor(() -> rowText(1).equals("15% - Phone"));
    }

    @Test
    public void longPressSelectsAlertsAndDeleteRemovesThem() {
        addAlert(20, "Watch");
        addAlert(10, "Phone");
        waitFor(() -> list.getAdapter().getCount() == 5);

        // A long press starts selection on row 1 and a tap adds row 2, so delete removes both
        // alerts.
        longPress(list, 1);
        tap(list, 2);
        assertTrue(((android.widget.Checkable) row(list, 2)).isChecked());
        activity.getWindow().getDecorView().findViewById(Ids.menu_delete).performClick();

        // The empty text shows again once both alerts are gone.
        waitFor(() -> activity.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        try (Cursor c = activity.getContentResolver().query(AliasStore.BATTERY_ALERTS_URI, null, null, null, null)) {
            assertEquals(0, c.getCount());
        }
    }
}
