/*
 * Checks PopupActivity against notification rows written by MailFixture: a stored notification is
 * shown and its buttons start the reply and viewer screens, while an unknown id closes the popup.
 * The activity finds its row through the notification_info_id extra.
 */
package com.pelvofen.mailapplib.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.pelvofen.mailapplib.MailFixture;

import core.mail.app.Ids;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PopupActivityTest {

    private static String text(PopupActivity popup, int id) {
        return ((TextView) popup.findViewById(id)).getText().toString();
    }

    @Test
    public void showsTheNotificationInItsFormatAndButtonsOpenReplyAndViewer() throws Exception {
        // Account 7 is only a number carried through: no account row is created, and the viewer
        // intent is expected to carry 7 back as account_id.
        int id = new MailFixture(RuntimeEnvironment.getApplication()).addNotification(7, "<m@x>", "Hello", "Are you there?", 0);
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class,
                new Intent().putExtra("notification_info_id", id)).setup().get();

        assertEquals("Ann", text(popup, Ids.txt_sender));
        assertEquals("Hello", text(popup, Ids.txt_subject));
        assertEquals("Are you there?", text(popup, Ids.txt_message));
        // The subject's colour is compared as an ARGB integer with full alpha.
        assertEquals(0xFFFFEB3B, ((TextView) popup.findViewById(Ids.txt_subject)).getCurrentTextColor());

        popup.findViewById(Ids.btn_reply).performClick();
        Intent reply = shadowOf(popup).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), reply.getComponent().getClassName());
        assertEquals(id, reply.getIntExtra("notification_info_id", -1));

        popup.findViewById(Ids.btn_open).performClick();
        Intent open = shadowOf(popup).getNextStartedActivity();
        assertEquals(EmailViewerActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(7, open.getIntExtra("account_id", -1));
        // Opening the viewer also finishes the popup.
        assertTrue(popup.isFinishing());
    }

    @Test
    public void closesForANotificationThatDoesNotExist() {
        PopupActivity popup = Robolectric.buildActivity(PopupActivity.class,
                new Intent().putExtra("notification_info_id", 999)).setup().get();
        assertTrue(popup.isFinishing());
    }
}
