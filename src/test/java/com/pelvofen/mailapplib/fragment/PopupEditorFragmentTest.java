/*
 * Exercises the popup format editor. It opens format 1 from the content provider, finds rows in
 * the list fragment by view id and edits them through their dialogs. It then checks what each row
 * previews, what Save writes to the popup formats table and what the preview popup shows. Every
 * row helper goes through position(), which scans an adapter whose items are the row views
 * themselves, so each lookup sees the current list. open() and findList() must run again after a
 * rebuild or recreation, because both the fragment and its ListView are replaced.
 */
package com.pelvofen.mailapplib.fragment;

import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.util.TypedValue;
import android.view.View;
import android.widget.Checkable;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.ListFragment;
import androidx.loader.app.LoaderManager;

import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.activity.PopupEditorActivity;

import core.mail.app.AppConstants;
import core.mail.app.Ids;
import core.mail.app.data.PopupFormats;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class PopupEditorFragmentTest {
    /**
     * An opaque colour. pick() finds its swatch by the content description "#FFF44336".
     */
    private static final int RED = 0xFFF44336;
    /**
     * The six colour rows, in the order of the colour columns that Save writes, from
     * separator_color to button_text_color. The save test pairs its colours with these rows by
     * index.
     */
    private static final int[] COLOUR_ROWS = {Ids.divider_color, Ids.title_text_color, Ids.subject_text_color,
            Ids.message_text_color, Ids.button_color, Ids.button_text_color};
    /**
     * The rows that show their value as preview text instead of a colour.
     */
    private static final int[] VALUE_ROWS = {Ids.transparency, Ids.title_text_size, Ids.subject_text_size,
            Ids.message_text_size, Ids.button_row_style, Ids.button_style};

    private ActivityController<PopupEditorActivity> controller;
    private ListView list;

    /** Opens the editor on the stored default format and waits for its rows. */
    @Before
    public void open() {
        // EXTRA_ID is passed as a string, and "1" names the stored default format row.
        controller = Robolectric.buildActivity(PopupEditorActivity.class,
                new Intent().putExtra(AppConstants.EXTRA_ID, "1")).setup();
        findList();
    }

    private void findList() {
        list = ((ListFragment) controller.get().getSupportFragmentManager().findFragmentById(Ids.fragment_container))
                .getListView();
        // The adapter arrives only when the format's loader finishes, so this waits for a
        // non-empty one.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private int position(int id) {
        // Scans from the first row until one has this id. The id must be in the list, because the
        // loop has no other way to stop.
        int position = 0;
        while (((View) list.getAdapter().getItem(position)).getId() != id) {
            position++;
        }
        return position;
    }

    private View row(int id) {
        return (View) list.getAdapter().getItem(position(id));
    }

    private void tap(int id) {
        // The row's position also serves as its item id in the click.
        list.performItemClick(row(id), position(id), position(id));
        idle();
    }

    private String value(int id) {
        return ((TextView) row(id).findViewById(Ids.txt_preview)).getText().toString();
    }

    private int colour(int id) {
        // The colour preview is the background of the row's preview layout, which must be a
        // ColorDrawable for this cast.
        return ((ColorDrawable) row(id).findViewById(Ids.lyt_preview).getBackground()).getColor();
    }

    private AlertDialog dialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    /** Taps the row, then the choice at this index in the list it opens. */
    private void choose(int id, int index) {
        tap(id);
        // Picks from the choice list of the dialog that the tap just opened. Idling lets the click
        // reach the row and redraw it.
        dialog().getListView().performItemClick(null, index, index);
        idle();
    }

    /** Taps the colour row, then the picker's swatch of this colour. */
    private void pick(int id, int colour) {
        tap(id);
        ArrayList<View> found = new ArrayList<>();
        // Each swatch carries its colour in the content description as "#" plus eight hex digits
        // of ARGB, so "%08X" of RED gives "#FFF44336". The first matching view is tapped.
        ShadowDialog.getLatestDialog().getWindow().getDecorView().findViewsWithText(found,
                String.format("#%08X", colour), View.FIND_VIEWS_WITH_CONTENT_DESCRIPTION);
        found.get(0).performClick();
        idle();
    }

    private void slide(int alpha) {
        ((SeekBar) dialog().findViewById(Ids.skb)).setProgress(alpha);
        dialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
    }

    /** What every row shows, in order. */
    private List<Object> shown() {
        List<Object> shown = new ArrayList<>();
        shown.add(((Checkable) row(Ids.rounded_corners).findViewById(Ids.chk)).isChecked());
        for (int id : COLOUR_ROWS) {
            shown.add(colour(id));
        }
        for (int id : VALUE_ROWS) {
            shown.add(value(id));
        }
        return shown;
    }

    @Test
    public void transparencyRowShowsTheSlidersOpacity() {
        // Slider alpha 128 shows as 128 / 255 ≈ 50.2%, which is printed as "50%".
        assertEquals("87%", value(Ids.transparency));
        tap(Ids.transparency);
        slide(128);
        assertEquals("50%", value(Ids.transparency));
    }

    @Test
    public void aFormatThatIsGoneOpensWithNoRows() {
        PopupEditorActivity gone = Robolectric.buildActivity(PopupEditorActivity.class,
                new Intent().putExtra(AppConstants.EXTRA_ID, "99")).setup().get();
        // No format row has _id 99. Once the loader has finished, the fragment has no adapter at
        // all, not an empty one.
        waitFor(() -> !LoaderManager.getInstance(gone).hasRunningLoaders());
        assertNull(((ListFragment) gone.getSupportFragmentManager().findFragmentById(Ids.fragment_container)).getListAdapter());
    }

    @Test
    public void roundedCornersRowToggles() {
        Checkable box = (Checkable) row(Ids.rounded_corners).findViewById(Ids.chk);
        assertTrue(box.isChecked());
        tap(Ids.rounded_corners);
        assertTrue(!box.isChecked());
    }

    @Test
    public void eachColourRowShowsThePickedColour() {
        for (int id : COLOUR_ROWS) {
            pick(id, RED);
            assertEquals(RED, colour(id));
        }
    }

    @Test
    public void eachSizeRowShowsTheChosenSize() {
        choose(Ids.title_text_size, 3);
        choose(Ids.subject_text_size, 0);
        choose(Ids.message_text_size, 2);
        assertEquals(List.of("Extra large", "Small", "Large"),
                List.of(value(Ids.title_text_size), value(Ids.subject_text_size), value(Ids.message_text_size)));
    }

    @Test
    public void buttonRowStyleIsChosen() {
        assertEquals("Side by side", value(Ids.button_row_style));
        choose(Ids.button_row_style, 1);
        assertEquals("Stacked", value(Ids.button_row_style));
    }

    @Test
    public void buttonStyleWithoutTheLeftButtonSaysSo() {
        choose(Ids.button_style, 2);
        assertEquals("Text buttons without the left one", value(Ids.button_style));
        assertEquals("Removing left command", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void saveStoresEveryValueAndTheReopenedEditorShowsThem() {
        tap(Ids.transparency);
        slide(128);
        tap(Ids.rounded_corners);
        // One colour per entry of COLOUR_ROWS, each one distinct, so swapped columns would show in
        // the stored list.
        int[] colours = {0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF00BCD4, 0xFF009688};
        for (int i = 0; i < colours.length; i++) {
            pick(COLOUR_ROWS[i], colours[i]);
        }
        choose(Ids.title_text_size, 0);
        choose(Ids.subject_text_size, 2);
        choose(Ids.message_text_size, 3);
        choose(Ids.button_row_style, 1);
        choose(Ids.button_style, 1);
        // Captured before saving, so the reopened editor can be compared with exactly what these
        // rows showed.
        List<Object> edited = shown();

        shadowOf(controller.get()).clickMenuItem(Ids.menu_save);
        assertTrue(controller.get().isFinishing());
        List<String> columns = Arrays.asList("bg_transparency", "corners", "separator_color", "sender_text_color",
                "subject_text_color", "message_text_color", "button_color", "button_text_color", "sender_text_size",
                "subject_text_size", "message_text_size", "button_row_style", "button_style");
        List<Integer> stored = new ArrayList<>();
        try (Cursor c = controller.get().getContentResolver().query(PopupFormats.CONTENT_URI, null, "_id=1", null, null)) {
            c.moveToFirst();
            for (String column : columns) {
                stored.add(c.getInt(c.getColumnIndex(column)));
            }
        }
        // Slider value 128 is stored in bg_transparency as 255 − 128 = 127. The unticked corners
        // are stored as 0, and each size or style as the index of its choice in the dialog list.
        assertEquals(Arrays.asList(127, 0, 0xFFF44336, 0xFFE91E63, 0xFF9C27B0, 0xFF3F51B5, 0xFF00BCD4, 0xFF009688,
                0, 2, 3, 1, 1), stored);

        // Rebuilds the editor on the same row, so the comparison below reads what Save wrote and
        // not the old screen.
        open();
        assertEquals(edited, shown());
    }

    @Test
    public void styleSurvivesRecreationWithADialogOpen() {
        choose(Ids.title_text_size, 3);
        tap(Ids.transparency);
        // Recreates the activity with the transparency dialog still open. The title size chosen
        // before must survive, and the restored dialog must still drive the slider, so slide(0)
        // gives "0%".
        controller.recreate();
        // The recreated activity has a new fragment and ListView, so the list is looked up again.
        findList();
        idle();
        slide(0);
        assertEquals("0%", value(Ids.transparency));
        assertEquals("Extra large", value(Ids.title_text_size));
    }

    @Test
    public void previewShowsTheSampleInTheEditedStyle() {
        choose(Ids.title_text_size, 3);
        shadowOf(controller.get()).clickMenuItem(Ids.menu_preview);
        Intent started = shadowOf(controller.get()).getNextStartedActivity();
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class, started).setup().get();

        TextView sender = popup.findViewById(Ids.txt_sender);
        assertEquals("Jane Smith", sender.getText().toString());
        assertEquals("Lunch on Friday?", ((TextView) popup.findViewById(Ids.txt_subject)).getText().toString());
        // Title size choice 3, "Extra large", makes the preview sender 24sp. That size is
        // converted to pixels for this display and matched within half a pixel.
        assertEquals(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 24,
                popup.getResources().getDisplayMetrics()), sender.getTextSize(), 0.5f);
        // No colour was edited in this test, so this is the stored format's subject colour.
        assertEquals(0xFFFFEB3B, ((TextView) popup.findViewById(Ids.txt_subject)).getCurrentTextColor());
    }
}
