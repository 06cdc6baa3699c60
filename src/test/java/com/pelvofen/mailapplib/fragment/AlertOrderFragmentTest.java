/*
 * Drives the alert order list for profile 1 and message type 0 with synthetic touches: a drag from
 * a row's grabber icon reorders the list, and a sideways swipe drops a row. touch sends one event
 * at the current uptime, and bounds maps a row or a child view into list coordinates. storedOrder
 * reads alert names back in fireOrder, skipping type 1, so the saved order can be compared for
 * each message type.
 */
package com.pelvofen.mailapplib.fragment;

import static com.pelvofen.mailapplib.Screens.row;
import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Rect;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import com.pelvofen.mailapplib.activity.AlertOrderActivity;

import core.mail.app.Ids;
import core.mail.app.provider.AliasStore;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class AlertOrderFragmentTest {
    private AlertOrderActivity activity;
    private ListView list;

    @Before
    public void openList() {
        Intent intent = new Intent().putExtra("profile_id", "1").putExtra("message_type", 0);
        activity = Robolectric.buildActivity(AlertOrderActivity.class, intent).setup().get();
        list = ((ListFragment) activity.getSupportFragmentManager().getFragments().get(0)).getListView();
        // The adapter is set only after loading, so both null and the count are checked; four
        // alerts are expected.
        waitFor(() -> list.getAdapter() != null && list.getAdapter().getCount() == 4);
    }

    private void touch(int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        list.dispatchTouchEvent(event);
        event.recycle();
    }

    private Rect bounds(View view) {
        Rect rect = new Rect();
        view.getDrawingRect(rect);
        // Converts the view's own drawing rect to list coordinates so that touches land on it.
        list.offsetDescendantRectToMyCoords(view, rect);
        return rect;
    }

    private List<String> storedOrder(int messageType) {
        List<String> names = new ArrayList<>();
        // Alerts of type 1 are left out of the order being compared.
        try (Cursor c = activity.getContentResolver().query(AliasStore.ALERTS_URI, null,
                "profile_id=? AND messageType=? AND type!=?", new String[]{"1", Integer.toString(messageType), "1"},
                "fireOrder ASC")) {
            while (c.moveToNext()) {
                names.add(c.getString(c.getColumnIndex("name")));
            }
        }
        return names;
    }

    @Test
    public void dragFromGrabberToAnotherRowAndSaveStoresTheOrder() {
        Rect grabber = bounds(row(list, 0).findViewById(Ids.icon));
        Rect target = bounds(row(list, 2));
        touch(MotionEvent.ACTION_DOWN, grabber.centerX(), grabber.centerY());
        // A DOWN on row 0's grabber and an UP at row 2's height move the first alert to third
        // place. Sound, Speech, Popup, Watch becomes Speech, Popup, Sound, Watch.
        touch(MotionEvent.ACTION_UP, grabber.centerX(), target.centerY());

        shadowOf(activity).clickMenuItem(Ids.menu_save);
        assertEquals(List.of("Speech", "Popup", "Sound", "Watch"), storedOrder(0));
        // Message type 1 keeps its order, so saving changes only the list being shown.
        assertEquals(List.of("Sound", "Speech", "Popup", "Watch"), storedOrder(1));
        // Saving shows exactly one toast.
        assertEquals(1, ShadowToast.shownToastCount());
    }

    @Test
    public void swipeAcrossARowDropsItFromTheList() {
        Rect second = bounds(row(list, 1));
        // Starting 80 px in and releasing 5 px before the right edge covers most of the row's
        // width in a single move.
        touch(MotionEvent.ACTION_DOWN, second.left + 80, second.centerY());
        touch(MotionEvent.ACTION_UP, second.right - 5, second.centerY());

        assertEquals(3, list.getAdapter().getCount());
        // Speech at row 1 is removed, so Popup moves up into its place.
        assertEquals("Popup", ((android.widget.TextView) row(list, 1).findViewById(Ids.txt_name)).getText().toString());
    }
}
