/*
 * Static helpers for Robolectric tests that wait on the main looper and act on ListView rows.
 * waitFor is the base: row, and through it tap and longPress, rely on it to let layout finish,
 * while the settings-row helpers build rows from the adapter instead of reading laid-out children.
 */
package com.pelvofen.mailapplib;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListView;

import java.util.function.BooleanSupplier;

/**
 * Test steps on screens: waiting for loaders, which run on background threads, and tapping rows.
 */
public final class Screens {

    private Screens() {
    }

    /** Runs the main looper until the condition holds, for up to five seconds. */
    public static void waitFor(BooleanSupplier condition) {
        // Each pass runs queued main-looper work, tests the condition, and fails once five seconds
        // have passed; the 10 ms sleep gives background threads time to post results. The
        // condition is always tested at least once.
        long end = System.currentTimeMillis() + 5000;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The row view at this list position, once the window has laid out the list's rows. */
    public static View row(ListView list, int position) {
        // Rows outside the visible range have no child view, so the list is scrolled there first.
        if (position < list.getFirstVisiblePosition() || position > list.getLastVisiblePosition()) {
            list.setSelection(position);
        }
        waitFor(() -> !list.isLayoutRequested() && list.getChildCount() > position - list.getFirstVisiblePosition());
        // Children are indexed from the first visible position, e.g. position 5 with position 3
        // first visible is child 2.
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    public static void tap(ListView list, int position) {
        list.performItemClick(row(list, position), position, list.getItemIdAtPosition(position));
    }

    /** The position of the settings row with this id. */
    private static int positionOf(ListView list, int id) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // getView with no recycled view builds a fresh row, so these helpers work whether or
            // not the row is on screen, but the view they use is not the one displayed.
            if (list.getAdapter().getView(i, null, list).getId() == id) {
                return i;
            }
        }
        throw new AssertionError("no row " + id);
    }

    /** The settings row with this id. */
    public static View rowWithId(ListView list, int id) {
        return list.getAdapter().getView(positionOf(list, id), null, list);
    }

    /** Taps the settings row with this id. */
    public static View tapRow(ListView list, int id) {
        int position = positionOf(list, id);
        View row = list.getAdapter().getView(position, null, list);
        list.performItemClick(row, position, position);
        shadowOf(Looper.getMainLooper()).idle();
        return row;
    }

    public static void longPress(ListView list, int position) {
        list.getOnItemLongClickListener().onItemLongClick(list, row(list, position), position,
                list.getItemIdAtPosition(position));
    }
}
