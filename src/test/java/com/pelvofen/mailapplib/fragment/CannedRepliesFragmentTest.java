/*
 * Tests the preset replies list in CannedRepliesActivity and its editor. editInEditor builds the
 * EditorActivity the list started for a result, checks the text it opened with, saves new text and
 * hands the editor's result back to the list. stored reads the first stored preset message, or
 * null when there is none. The tests cover the one-time hint dialog, the empty text, and adding,
 * editing and deleting a reply.
 */
package com.pelvofen.mailapplib.fragment;

import static com.pelvofen.mailapplib.Screens.longPress;
import static com.pelvofen.mailapplib.Screens.row;
import static com.pelvofen.mailapplib.Screens.tap;
import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.activity.CannedRepliesActivity;
import com.pelvofen.mailapplib.activity.EditorActivity;

import core.mail.app.Ids;
import core.mail.app.provider.AliasStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class CannedRepliesFragmentTest {
    private CannedRepliesActivity activity;
    private ListView list;

    @Before
    public void openList() {
        activity = Robolectric.buildActivity(CannedRepliesActivity.class).setup().get();
        list = ((ListFragment) activity.getSupportFragmentManager().getFragments().get(0)).getListView();
    }

    /** Runs the editor the list started for a result, types the text, saves and hands the result back. */
    private void editInEditor(String oldText, String newText) {
        ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(EditorActivity.class.getName(), started.intent.getComponent().getClassName());
        EditorActivity editor = Robolectric.buildActivity(EditorActivity.class, started.intent).setup().get();
        EditText text = editor.findViewById(Ids.edt);
        assertEquals(oldText, text.getText().toString());
        text.setText(newText);
        editor.findViewById(Ids.btn_save).performClick();
        assertTrue(editor.isFinishing());
        // Hands the editor's result intent back as an OK result, since Robolectric passes no
        // result between activities built separately.
        shadowOf(activity).receiveResult(started.intent, Activity.RESULT_OK, shadowOf(editor).getResultIntent());
    }

    private String stored() {
        try (Cursor c = activity.getContentResolver().query(AliasStore.PRESET_REPLIES_URI, null, null, null, null)) {
            // Returns null when no preset is stored, which the delete step checks.
            return c.moveToFirst() ? c.getString(c.getColumnIndex("message")) : null;
        }
    }

    private String rowText(int position) {
        return ((TextView) row(list, position).findViewById(Ids.txt)).getText().toString();
    }

    @Test
    public void hintShowsOnceAndEmptyListShowsItsText() {
        // The hint dialog shows on the first open.
        Dialog hint = ShadowDialog.getLatestDialog();
        assertTrue(hint.isShowing());
        hint.dismiss();
        assertEquals("No preset replies. Tap Add to write one.",
                ((TextView) activity.findViewById(android.R.id.empty)).getText().toString());

        // After the recorded dialogs are cleared, a second open shows none, so the first showing
        // is remembered across activities.
        ShadowDialog.reset();
        Robolectric.buildActivity(CannedRepliesActivity.class).setup();
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void addEditAndDeleteAReply() {
        shadowOf(activity).clickMenuItem(Ids.menu_add);
        // A new reply starts from empty text, and the markup and double space are stored exactly
        // as typed.
        editInEditor("", "<b>On my  way</b>");
        assertEquals("<b>On my  way</b>", stored());
        waitFor(() -> list.getVisibility() == View.VISIBLE && list.getAdapter().getCount() == 4);
        // The row shows the reply as plain text with the double space collapsed: "On my way".
        assertEquals("On my way", rowText(1));

        tap(list, 1);
        editInEditor("<b>On my  way</b>", "Running late");
        waitFor(() -> rowText(1).equals("Running late"));
        assertEquals("Running late", stored());

        // A long press selects the only reply so that the delete action removes it.
        longPress(list, 1);
        activity.getWindow().getDecorView().findViewById(Ids.menu_delete).performClick();
        waitFor(() -> activity.findViewById(android.R.id.empty).getVisibility() == View.VISIBLE);
        assertNull(stored());
    }
}
