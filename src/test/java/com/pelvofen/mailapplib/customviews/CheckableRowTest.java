/*
 * Checks that toggle on CheckedTextRow flips its checked state, and its background between
 * PebbleActions.getCheckedColor and transparent. It also checks that the row holds a view with the
 * txt id.
 */
package com.pelvofen.mailapplib.customviews;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;

import org.robolectric.RuntimeEnvironment;

import core.mail.app.Ids;
import core.mail.app.PebbleActions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CheckableRowTest {

    @Test
    public void toggleSwitchesBetweenTheCheckedColourAndTransparent() {
        Context context = RuntimeEnvironment.getApplication();
        // A null attribute set is enough to build the row from code.
        CheckedTextRow row = new CheckedTextRow(context, null);

        row.toggle();
        assertTrue(row.isChecked());
        assertEquals(PebbleActions.getCheckedColor(context), ((ColorDrawable) row.getBackground()).getColor());

        // A second toggle unchecks the row, and the background goes back to transparent.
        row.toggle();
        assertEquals(Color.TRANSPARENT, ((ColorDrawable) row.getBackground()).getColor());
        assertTrue(row.findViewById(Ids.txt) != null);
    }
}
