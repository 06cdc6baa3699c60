/*
 * Drives ReplyActivity against a MailFixture mail server. Setup starts the server, adds an
 * account, delivers one message, records a notification for it and opens the reply screen on that
 * notification's id. The canned-reply test inserts a preset, picks it from the dialog, sends, and
 * checks the second message the server received. The cancel test checks that the server still
 * holds only the delivered message. stopServer shuts the server down after each test, so the next
 * setup can start its own.
 */
package com.pelvofen.mailapplib.activity;

import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AlertDialog;

import com.pelvofen.mailapplib.MailFixture;

import core.mail.app.Ids;
import core.mail.app.provider.AliasStore;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ReplyActivityTest {
    private MailFixture mail;
    private ReplyActivity activity;

    @Before
    public void openReply() throws Exception {
        mail = new MailFixture(RuntimeEnvironment.getApplication());
        mail.start();
        int accountId = mail.addAccount();
        // The delivered message is the server's first received message. That is why the send test
        // waits for two and reads index 1, and the cancel test expects exactly 1.
        int id = mail.addNotification(accountId, mail.deliver("Hello", "Are you there?"), "Hello", "Are you there?", 0);
        activity = Robolectric.buildActivity(ReplyActivity.class,
                new Intent().putExtra("notification_info_id", id)).setup().get();
    }

    @After
    public void stopServer() {
        mail.stop();
    }

    @Test
    public void cannedReplyWithoutHtmlIsSentToTheReplyToAddress() throws Exception {
        assertEquals("ann@example.com", activity.getTitle().toString());
        ContentValues values = new ContentValues();
        // The preset holds HTML markup, but both the input field and the sent body expect the
        // plain text "On my way".
        values.put("message", "<b>On my</b> way");
        activity.getContentResolver().insert(AliasStore.PRESET_REPLIES_URI, values);

        activity.findViewById(Ids.btn_canned).performClick();
        // Idling the main looper lets the dialog opened by the click appear before it is read as
        // the latest dialog.
        shadowOf(Looper.getMainLooper()).idle();
        ListView replies = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Clicks the first preset in the dialog's list, which here is the only one inserted.
        replies.performItemClick(replies.getAdapter().getView(0, null, replies), 0, 0);
        EditText input = activity.findViewById(Ids.edt);
        assertEquals("On my way", input.getText().toString());

        activity.findViewById(Ids.btn_send).performClick();
        assertTrue(activity.isFinishing());
        // Waits up to 5000 ms for two messages in total: the one delivered in setup and the reply.
        assertTrue(mail.greenMail.waitForIncomingEmail(5000, 2));
        MimeMessage reply = mail.greenMail.getReceivedMessages()[1];
        assertEquals("Re: Hello", reply.getSubject());
        assertEquals("ann@example.com", reply.getRecipients(Message.RecipientType.TO)[0].toString());
        // trim() drops any surrounding whitespace or line breaks around the body text.
        assertEquals("On my way", ((String) reply.getContent()).trim());
        waitFor(() -> "Sent".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void cancelSendsNothing() throws Exception {
        ((EditText) activity.findViewById(Ids.edt)).setText("Hi");
        activity.findViewById(Ids.btn_cancel).performClick();
        assertTrue(activity.isFinishing());
        // Gives any send time to arrive before checking that the count stayed at the single
        // delivered message.
        Thread.sleep(300);
        assertEquals(1, mail.greenMail.getReceivedMessages().length);
    }
}
