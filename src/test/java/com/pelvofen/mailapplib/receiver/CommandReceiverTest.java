/*
 * Drives the command receiver through the new-mail notification, its buttons and the broadcasts
 * the watch app sends, against a local mail fixture. Each test starts with one delivered mail and
 * a notification row built by store(), which NotificationUpdater turns into the posted
 * notification. press() and watch() fire a command and then idle the main looper so the receiver
 * runs. Most commands clear the row and the notification, so a test calls store() again before
 * each further command. It then reads flags, folders or sent mail back from the server to see the
 * effect.
 */
package com.pelvofen.mailapplib.receiver;

import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.EditText;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.icegreen.greenmail.util.GreenMailUtil;
import com.pelvofen.mailapplib.MailFixture;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.activity.WearReplyActivity;
import com.pelvofen.mailapplib.androidnotification.NotificationUpdater;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;
import com.pelvofen.mailapplib.service.MailAppService;

import core.mail.app.AppConstants;
import core.mail.app.Ids;
import core.mail.app.command.CommandActions;
import core.mail.app.provider.AliasStore;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Store;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class CommandReceiverTest {
    private Application context;
    private SharedPreferences prefs;
    private MailFixture mail;
    private int accountId;
    private String messageId;
    private int id;

    @Before
    public void storeAMail() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mail = new MailFixture(context);
        mail.start();
        accountId = mail.addAccount();
        // Kept in a field because store() and the later deliveries reuse it.
        messageId = mail.deliver("Hello", "Are you there?");
        store();
    }

    @After
    public void stopServer() {
        mail.stop();
    }

    /** Stores a notification row of the mail, which the new-mail notification then shows. */
    private void store() throws Exception {
        // The row gets timestamp 0 with this subject and body. id is kept for watch(), which
        // addresses this row.
        id = mail.addNotification(accountId, messageId, "Hello", "Are you there?", 0);
        // Rebuilds the posted notification from the stored rows, so a new row shows only after
        // this call.
        NotificationUpdater.update(context);
    }

    private Notification posted() {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Returns null when nothing is posted under the app's notification id, which assertCleared
        // relies on.
        return shadowOf(manager).getNotification(NotificationUpdater.NOTIFICATION_ID);
    }

    private void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Taps that button of the notification. */
    private void press(int button) throws Exception {
        // Buttons are indexed in the order of the notification's actions. Sending the
        // PendingIntent does not run the receiver until the looper is idled.
        posted().actions[button].actionIntent.send();
        idle();
    }

    /** Sends the command about the row as the wear watch app does. */
    private void watch(int cmdId, String text) {
        // The action name comes from CommandActions for this context, and the intent is limited to
        // the app's package. string_data carries reply text and is null for the other commands.
        context.sendBroadcast(new Intent(CommandActions.fifthAction(context)).setPackage(context.getPackageName())
                .putExtra("notification_id", NotificationUpdater.NOTIFICATION_ID).putExtra("notification_info_id", id)
                .putExtra("cmd_id", cmdId).putExtra("is_wear_app_cmd", 1).putExtra("string_data", text));
        idle();
    }

    /** The notification is gone and its row, kept for what still reads it, is no longer pending. */
    private void assertCleared() {
        // Polls because several commands finish off the main thread. It passes once no row is
        // still uncleared and nothing is posted.
        waitFor(() -> {
            try (Cursor c = context.getContentResolver().query(AliasStore.NOTIFICATION_INFO_URI, null, "cleared=0", null, null)) {
                return c.getCount() == 0 && posted() == null;
            }
        });
    }

    private Message[] server(String folder) {
        try {
            Store store = mail.openStore();
            Message[] messages = mail.messages(store, folder);
            for (Message message : messages) {
                // Reading the flags while the store is open loads them, so isSet still answers
                // after the store is closed.
                message.getFlags();
            }
            store.close();
            return messages;
        } catch (Exception e) {
            // Checked failures become AssertionError, so callers, waitFor lambdas included, need
            // no throws clause.
            throw new AssertionError(e);
        }
    }

    private boolean inbox(Flags.Flag flag) {
        try {
            return server("INBOX")[0].isSet(flag);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void mailCommandsActOnTheServerAndClearTheNotification() throws Exception {
        // The second button marks the mail as seen on the server.
        press(1);
        assertTrue(inbox(Flags.Flag.SEEN));
        assertCleared();
        store();
        // Command 2 from the watch marks the mail unseen again. Command 3, and command 5 after the
        // flag is cleared by hand, both set FLAGGED.
        watch(2, null);
        assertFalse(inbox(Flags.Flag.SEEN));
        assertCleared();
        store();
        watch(3, null);
        waitFor(() -> inbox(Flags.Flag.FLAGGED));
        assertCleared();
        // Clears the flag directly on the server, so command 5 is seen to set it and not merely to
        // leave it set.
        Store store = mail.openStore();
        javax.mail.Folder folder = store.getFolder("INBOX");
        folder.open(javax.mail.Folder.READ_WRITE);
        folder.getMessage(1).setFlag(Flags.Flag.FLAGGED, false);
        store.close();
        store();
        watch(5, null);
        waitFor(() -> inbox(Flags.Flag.FLAGGED));
        assertCleared();
        store();
        // The third button and command -1 only clear the notification, so the inbox still holds
        // the one mail afterwards.
        press(2);
        assertCleared();
        store();
        watch(-1, null);
        assertCleared();
        assertEquals(1, server("INBOX").length);

        // Command 6 moves the mail to the folder named by the move_folder preference.
        prefs.edit().putString("move_folder", "Later").apply();
        store();
        watch(6, null);
        waitFor(() -> server("Later").length == 1);
        assertCleared();
        // The first mail has left INBOX, so a new one is delivered for command 9, which moves it
        // to Archive and shows the toast "Done".
        messageId = mail.deliver("Again", "Still there?");
        store();
        watch(9, null);
        waitFor(() -> server("Archive").length == 1 && "Done".equals(ShadowToast.getTextOfLatestToast()));
        assertCleared();
        // Runs four seconds of main-looper time, then waits until no ToastThread is left, so no
        // thread from the toast outlives the test.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(4));
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t instanceof CommandReceiver.ToastThread));
    }

    private Message[] sent() {
        return mail.greenMail.getReceivedMessagesForDomain("ann@example.com");
    }

    @Test
    public void repliesFromTheWatchAreSentAndAnEmptyOneIsNot() throws Exception {
        ContentValues preset = new ContentValues();
        preset.put("message", "On my way home");
        context.getContentResolver().insert(AliasStore.PRESET_REPLIES_URI, preset);
        // Command 100 with empty text sends nothing, which the later check proves because sent()
        // holds only one mail after the typed reply.
        watch(100, "");

        // The first wearable action of the posted notification carries the remote input for a
        // typed reply.
        NotificationCompat.Action reply = new NotificationCompat.WearableExtender(posted()).getActions().get(0);
        Intent typed = new Intent();
        Bundle results = new Bundle();
        // The typed text "on my" goes under extra_reply. The mail that gets sent holds the preset
        // "On my way home" stored above.
        results.putCharSequence("extra_reply", "on my");
        RemoteInput.addResultsToIntent(reply.getRemoteInputs(), typed, results);
        reply.getActionIntent().send(context, 0, typed);
        // Sending the action only queues WearReplyActivity, and creating that activity is what
        // leads to the reply being sent.
        Robolectric.buildActivity(WearReplyActivity.class, shadowOf(context).getNextStartedActivity()).create();
        idle();
        waitFor(() -> sent().length == 1);
        assertEquals("Re: Hello", sent()[0].getSubject());
        assertEquals("On my way home", GreenMailUtil.getBody(sent()[0]).trim());
        assertCleared();

        store();
        // With text, command 100 sends that text as the reply body.
        watch(100, "Thanks");
        waitFor(() -> sent().length == 2);
        assertEquals("Thanks", GreenMailUtil.getBody(sent()[1]).trim());
        assertCleared();
    }

    @Test
    public void replyButtonOpensTheReplyScreenWhoseTextIsSentAndTheNextMailIsShown() throws Exception {
        // A second mail and row make two pending notifications, so after the reply button the
        // notification moves on to the other mail.
        messageId = mail.deliver("Later", "Soon?");
        id = mail.addNotification(accountId, messageId, "Later", "Soon?", 0);
        NotificationUpdater.update(context);
        // The first button opens ReplyActivity for the newest row, "Later", while the posted
        // notification now shows "Hello".
        press(0);
        Intent started = shadowOf(context).getNextStartedActivity();
        assertEquals(ReplyActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("Hello", shadowOf(posted()).getContentText());
        ReplyActivity reply = Robolectric.buildActivity(ReplyActivity.class, started).setup().get();
        // The reply screen uses the sender's address as its title.
        assertEquals("ann@example.com", reply.getTitle().toString());
        ((EditText) reply.findViewById(Ids.edt)).setText("Yes");
        reply.findViewById(Ids.btn_send).performClick();
        waitFor(() -> sent().length == 1);
        assertEquals("Re: Later", sent()[0].getSubject());
        assertEquals("Yes", GreenMailUtil.getBody(sent()[0]).trim());
    }

    @Test
    public void screenScanAndWatchCommandsStartTheirParts() throws Exception {
        // Command 90 opens the main screen and clears the notification.
        watch(90, null);
        assertEquals(MainActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
        assertCleared();

        // Command 16 starts MailAppService to force a sync, and command 15 starts
        // WearAppSendService for a status op.
        watch(16, null);
        Intent started = shadowOf(context).getNextStartedService();
        assertEquals(MailAppService.class.getName(), started.getComponent().getClassName());
        assertEquals(AppConstants.ACTION_FORCE_SYNC, started.getAction());
        watch(15, null);
        started = shadowOf(context).getNextStartedService();
        assertEquals(WearAppSendService.class.getName(), started.getComponent().getClassName());
        assertEquals(WearAppSendService.OP_STATUS, started.getIntExtra("op", -1));

        // Commands 13 and 14 each broadcast ACTION_REPEAT_SOUND, with times 1 and 5 in that order.
        // The loop below filters out all other broadcasts.
        watch(13, null);
        watch(14, null);
        List<Integer> repeats = new ArrayList<>();
        for (Intent broadcast : shadowOf(context).getBroadcastIntents()) {
            if (AppConstants.ACTION_REPEAT_SOUND.equals(broadcast.getAction())) {
                repeats.add(broadcast.getIntExtra("times", 0));
            }
        }
        assertEquals(List.of(1, 5), repeats);
    }

    @Test
    public void snoozeAndAlertsToggleAndOtherActionsAreIgnored() {
        // Command 12 sets the snooze to end 15 minutes ahead, that is 900,000 ms. left must fall
        // within the last minute of that span to allow for the time the test itself took.
        watch(12, null);
        long left = prefs.getLong("snooze", 0) - System.currentTimeMillis();
        assertTrue(left > 14 * 60 * 1000 && left <= 15 * 60 * 1000);
        // A second command 12 while the snooze is running turns it off by storing 0.
        watch(12, null);
        assertEquals(0, prefs.getLong("snooze", -1));
        // A snooze that expired a second ago counts as off, so command 12 starts a new 15-minute
        // one.
        prefs.edit().putLong("snooze", System.currentTimeMillis() - 1000).apply();
        watch(12, null);
        assertTrue(prefs.getLong("snooze", 0) - System.currentTimeMillis() > 14 * 60 * 1000);

        // Command 17 flips alerts_enabled, first off and then on again.
        watch(17, null);
        assertFalse(prefs.getBoolean("alerts_enabled", true));
        watch(17, null);
        assertTrue(prefs.getBoolean("alerts_enabled", false));
        // An intent aimed at the receiver by class but with an action other than the command
        // action changes nothing, even with cmd_id 17.
        context.sendBroadcast(new Intent(context.getPackageName() + ".action.OTHER").setClass(context, CommandReceiver.class)
                .putExtra("cmd_id", 17));
        idle();
        assertTrue(prefs.getBoolean("alerts_enabled", false));
    }
}
