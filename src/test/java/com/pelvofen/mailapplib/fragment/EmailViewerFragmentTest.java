/*
 * Drives the email viewer screen end to end under Robolectric against a local mail fixture. Each
 * test starts from one delivered mail and its notification row, opened in the viewer, then taps a
 * menu item and checks the started intent, the composer it opens or the message the fixture's
 * server receives. openViewer must finish, with the sender shown, before any test reads the
 * screen, because the viewer fills its views from a loader. The composer and send helpers turn a
 * started intent into a live composer and then into a delivered MimeMessage, and stopServer shuts
 * the fixture after every test.
 */
package com.pelvofen.mailapplib.fragment;

import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.TextView;

import com.pelvofen.mailapplib.MailFixture;
import com.pelvofen.mailapplib.activity.EmailComposeActivity;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.emaileditor.ContactsCompletionView;

import core.mail.app.Ids;
import core.mail.app.contacts.ContactToken;
import core.mail.app.provider.AliasStore;

import java.util.ArrayList;
import java.util.List;

import javax.mail.Message;
import javax.mail.internet.MimeMessage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class EmailViewerFragmentTest {
    /**
     * Two hours in milliseconds, 2 × 60 × 60 × 1000 = 7,200,000. The notification is stamped that
     * far back so that the date line reads "2 hours ago".
     */
    private static final long TWO_HOURS = 2 * 60 * 60 * 1000L;
    private MailFixture mail;
    private int accountId;
    private int notificationId;
    private EmailViewerActivity viewer;

    @Before
    public void openViewer() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        mail = new MailFixture(context);
        mail.start();
        accountId = mail.addAccount();
        // The mail goes to the server first because the notification row below refers to its
        // message id. Its body has a newline so the tests can see how line breaks are rendered,
        // quoted and forwarded.
        String messageId = mail.deliver("Hello", "Are you there?\nSee you");
        notificationId = mail.addNotification(accountId, messageId, "Hello", "Are you there?\nSee you",
                System.currentTimeMillis() - TWO_HOURS);
        Intent intent = new Intent().putExtra("notification_info_id", notificationId).putExtra("account_id", accountId);
        // setup() runs create, start and resume, so the menu exists for clickMenuItem. The extras
        // name the notification row and the account that the viewer loads.
        viewer = Robolectric.buildActivity(EmailViewerActivity.class, intent).setup().get();
        // The sender is loaded by a loader, so every test waits until it shows before reading or
        // tapping anything.
        waitFor(() -> text(viewer, Ids.txt_sender).equals("Ann"));
    }

    @After
    public void stopServer() {
        mail.stop();
    }

    /**
     * Reads a TextView's text. The cast throws if the id names another kind of view.
     */
    private static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Collects the email of each token in a contacts field, in order, so recipients can be
     * compared as plain strings.
     */
    private static List<String> tokens(Activity activity, int id) {
        List<String> emails = new ArrayList<>();
        for (ContactToken token : ((ContactsCompletionView) activity.findViewById(id)).getObjects()) {
            emails.add(token.getEmail());
        }
        return emails;
    }

    /** The composer the viewer started, once its loader filled in the subject. */
    private EmailComposeActivity composer(Intent started) {
        // Checks that the intent targets the composer before building it. The subject stays empty
        // until the composer's loader has run.
        assertEquals(EmailComposeActivity.class.getName(), started.getComponent().getClassName());
        EmailComposeActivity composer = Robolectric.buildActivity(EmailComposeActivity.class, started).setup().get();
        waitFor(() -> !text(composer, Ids.edt_subject).isEmpty());
        return composer;
    }

    /** Taps Send and waits for GreenMail to take the mail, after the one the fixture delivered. */
    private MimeMessage send(EmailComposeActivity composer) {
        shadowOf(composer).clickMenuItem(Ids.menu_send);
        // Waits for two mails because the fixture's own delivery counts as the first, so the sent
        // mail sits at index 1.
        assertTrue(mail.greenMail.waitForIncomingEmail(5000, 2));
        // Sending finishes the composer, so this wait also covers the app's side of the send.
        waitFor(composer::isFinishing);
        return mail.greenMail.getReceivedMessages()[1];
    }

    @Test
    public void showsSenderDecryptedSubjectPrettyDateAndBody() {
        assertEquals("Hello", text(viewer, Ids.txt_subject));
        assertEquals("2 hours ago", text(viewer, Ids.txt_date));
        WebView body = viewer.findViewById(Ids.wbv);
        // The plain-text body is wrapped in a paragraph for the WebView, with its newline kept as
        // is.
        assertEquals("<p>Are you there?\nSee you</p>", shadowOf(body).getLastLoadData().data);
    }

    @Test
    public void replyOpensTheComposerForTheSenderAndSendDeliversIt() throws Exception {
        shadowOf(viewer).clickMenuItem(Ids.menu_reply);
        EmailComposeActivity composer = composer(shadowOf(viewer).getNextStartedActivity());
        assertEquals(List.of("ann@example.com"), tokens(composer, Ids.edt_to));
        assertEquals("Re: Hello", text(composer, Ids.edt_subject));
        ((EditText) composer.findViewById(Ids.edt_body)).setText("Yes");

        MimeMessage sent = send(composer);
        assertEquals("Re: Hello", sent.getSubject());
        assertEquals("ann@example.com", sent.getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("Yes", ((String) sent.getContent()).trim());
        // The reply's In-Reply-To header must equal the Message-ID of the original mail, which is
        // the first mail the server received.
        assertEquals(mail.greenMail.getReceivedMessages()[0].getMessageID(), sent.getHeader("In-Reply-To")[0]);
    }

    @Test
    public void replyAllDropsTheUsersOwnAddressAndKeepsCc() {
        shadowOf(viewer).clickMenuItem(Ids.menu_reply_all);
        // Reply-all does not queue the composer intent at once after the tap, so the test waits
        // until one is queued.
        waitFor(() -> shadowOf(viewer).peekNextStartedActivity() != null);
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertEquals(1, started.getIntExtra("cmd", -1));
        // To holds the other recipient and the sender, with the account's own address dropped. In
        // the missing-account test below, me@localhost stays in the list.
        assertArrayEquals(new String[]{"bob@example.com", "ann@example.com"}, started.getStringArrayExtra("to"));
        assertArrayEquals(new String[]{"carol@example.com"}, started.getStringArrayExtra("cc"));

        EmailComposeActivity composer = composer(started);
        assertEquals(List.of("carol@example.com"), tokens(composer, Ids.edt_cc));
    }

    @Test
    public void aFailedSendKeepsTheComposerAndATurnWhileSendingDoesNotCrash() throws Exception {
        shadowOf(viewer).clickMenuItem(Ids.menu_reply);
        Intent started = shadowOf(viewer).getNextStartedActivity();
        EmailComposeActivity composer = composer(started);
        smtpPort(1);
        shadowOf(composer).clickMenuItem(Ids.menu_send);
        waitFor(() -> "Failed".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(composer.isFinishing());

        smtpPort(3025);
        ActivityController<EmailComposeActivity> turned = Robolectric.buildActivity(EmailComposeActivity.class, started).setup();
        waitFor(() -> !text(turned.get(), Ids.edt_subject).isEmpty());
        shadowOf(turned.get()).clickMenuItem(Ids.menu_send);
        // Recreating while the send runs destroys the activity that started it, which is the case
        // this test checks does not crash.
        turned.recreate();
        assertTrue(mail.greenMail.waitForIncomingEmail(5000, 2));
        // The short sleep and the idle let callbacks still posted for the old activity run inside
        // the test, so any crash from them surfaces here.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Rewrites the account's SMTP port through the accounts content provider. The row is matched
     * on its _id, so only this account changes.
     */
    private void smtpPort(int port) {
        ContentValues values = new ContentValues();
        values.put("smtpPort", port);
        viewer.getContentResolver().update(AliasStore.ACCOUNTS_URI, values, "_id=?", new String[]{Integer.toString(accountId)});
    }

    @Test
    public void replyWaitsForTheMailsRowAndReplyAllForgoesAMissingAccount() {
        // A notification id one past the stored row names no row, so neither reply nor reply-all
        // starts an activity.
        Intent intent = new Intent().putExtra("notification_info_id", notificationId + 1).putExtra("account_id", accountId);
        EmailViewerActivity missing = Robolectric.buildActivity(EmailViewerActivity.class, intent).setup().get();
        shadowOf(missing).clickMenuItem(Ids.menu_reply);
        shadowOf(missing).clickMenuItem(Ids.menu_reply_all);
        assertNull(shadowOf(missing).getNextStartedActivity());

        // With an account id that names no account the mail still loads, and reply-all keeps every
        // address, me@localhost included, because there is no account address to drop.
        intent = new Intent().putExtra("notification_info_id", notificationId).putExtra("account_id", accountId + 1);
        EmailViewerActivity noAccount = Robolectric.buildActivity(EmailViewerActivity.class, intent).setup().get();
        waitFor(() -> text(noAccount, Ids.txt_sender).equals("Ann"));
        shadowOf(noAccount).clickMenuItem(Ids.menu_reply_all);
        waitFor(() -> shadowOf(noAccount).peekNextStartedActivity() != null);
        assertArrayEquals(new String[]{"me@localhost", "bob@example.com", "ann@example.com"},
                shadowOf(noAccount).getNextStartedActivity().getStringArrayExtra("to"));
    }

    @Test
    public void forwardQuotesTheOriginalAndSendDeliversIt() throws Exception {
        shadowOf(viewer).clickMenuItem(Ids.menu_forward);
        EmailComposeActivity composer = composer(shadowOf(viewer).getNextStartedActivity());
        assertEquals("Fwd: Hello", text(composer, Ids.edt_subject));
        // Forward attaches the original body by default, and that is what puts the quoted lines
        // into the sent mail.
        assertTrue(((CheckBox) composer.findViewById(Ids.chk_attach_body)).isChecked());
        ((ContactsCompletionView) composer.findViewById(Ids.edt_to)).addObject(new ContactToken("Dave", "dave@example.com"));
        waitFor(() -> tokens(composer, Ids.edt_to).contains("dave@example.com"));
        ((EditText) composer.findViewById(Ids.edt_body)).setText("For you");

        MimeMessage sent = send(composer);
        assertEquals("dave@example.com", sent.getRecipients(Message.RecipientType.TO)[0].toString());
        // The sent body is HTML: the typed text, two breaks, then each original line with an
        // escaped > in front, separated by <BR>.
        assertEquals("For you<BR><BR>&gt;Are you there?<BR>&gt;See you", ((String) sent.getContent()).trim());
        // A forward carries no In-Reply-To header.
        assertNull(sent.getHeader("In-Reply-To"));
    }

    @Test
    public void withoutTheInAppComposerForwardGoesToTheMailApp() {
        // With the in-app composer turned off, forward hands the mail to another app as a plain
        // ACTION_SEND. Each line is quoted with > and the newline is kept.
        PreferenceManager.getDefaultSharedPreferences(viewer).edit().putBoolean("use_simple_composer", false).apply();
        shadowOf(viewer).clickMenuItem(Ids.menu_forward);
        Intent started = shadowOf(viewer).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, started.getAction());
        assertEquals("Fwd: Hello", started.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals(">Are you there?\n>See you", started.getStringExtra(Intent.EXTRA_TEXT));
    }
}
