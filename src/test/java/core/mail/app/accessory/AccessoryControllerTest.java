/*
 * Tests the accessory controller's exchanges with a Pebble and a Wear watch by reading the
 * broadcasts the app sends. Setup sets current_accessory to 3, registers the Pebble state
 * provider, clears the PebbleManager singleton by reflection and stores a notification with a long
 * subject and body. The watch side is played by broadcasting RECEIVE, RECEIVE_ACK and RECEIVE_NACK
 * intents with a transaction id; what goes to the watch is read back from SEND and ACK broadcasts.
 * The notification id doubles as the transaction id of its sends.
 */
package core.mail.app.accessory;

import static com.pelvofen.mailapplib.Screens.tapRow;
import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.widget.ListView;

import androidx.fragment.app.ListFragment;

import app.pebble.PebbleManager;

import com.getpebble.android.kit.util.PebbleDictionary;
import com.getpebble.android.provider.PebbleStateProvider;
import com.pelvofen.mailapplib.MailFixture;
import com.pelvofen.mailapplib.activity.EditorActivity;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;
import com.pelvofen.mailapplib.service.MailAppService;

import core.mail.app.AppConstants;
import core.mail.app.Ids;
import core.mail.app.MailApplication;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import javax.mail.Flags;
import javax.mail.Message;
import javax.mail.Store;
import javax.mail.internet.MimeMessage;

import org.json.JSONException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AccessoryControllerTest {
    /**
     * 80 characters, so the 64-character cut of the subject shows.
     */
    private static final String LONG_SUBJECT = "Subject ".repeat(10);
    /**
     * 150 characters, so the 100-character cut of the body shows.
     */
    private static final String LONG_TEXT = "Body text ".repeat(15);
    private Application context;
    private SharedPreferences prefs;
    private MailFixture mail;
    private int id;

    @Before
    public void storeANotification() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        prefs.edit().putInt("current_accessory", 3).apply();
        Robolectric.buildContentProvider(PebbleStateProvider.class).create(PebbleStateProvider.AUTHORITY);
        // Clearing the static instance makes each test build a new PebbleManager instead of
        // reusing the last test's one.
        Field instance = PebbleManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
        mail = new MailFixture(context);
        mail.start();
        int accountId = mail.addAccount();
        // The notification stores the long subject and text, not the delivered mail's, so what
        // reaches the watch comes from the notification row.
        id = mail.addNotification(accountId, mail.deliver("Hello", "Hi"), LONG_SUBJECT, LONG_TEXT, 0);
    }

    @After
    public void stopServer() {
        mail.stop();
    }

    /** The messages PebbleKit sent to the watch for that transaction. */
    private List<PebbleDictionary> sentToWatch(int transactionId) throws JSONException {
        shadowOf(Looper.getMainLooper()).idle();
        List<PebbleDictionary> sent = new ArrayList<>();
        // Broadcasts collect from the start of the test, so the list returned holds every send on
        // that transaction so far, not only new ones.
        for (Intent intent : new ArrayList<>(shadowOf(context).getBroadcastIntents())) {
            if ("com.getpebble.action.app.SEND".equals(intent.getAction())
                    && intent.getIntExtra("transaction_id", -1) == transactionId) {
                // The dictionary travels as JSON in msg_data and is parsed back to read its keys.
                sent.add(PebbleDictionary.fromJson(intent.getStringExtra("msg_data")));
            }
        }
        return sent;
    }

    private List<Integer> acksToWatch() {
        List<Integer> acks = new ArrayList<>();
        for (Intent intent : shadowOf(context).getBroadcastIntents()) {
            if ("com.getpebble.action.app.ACK".equals(intent.getAction())) {
                acks.add(intent.getIntExtra("transaction_id", -1));
            }
        }
        return acks;
    }

    private void fromWatch(String action, int transactionId) {
        // Only the transaction id is given; it must match the id the controller sent under.
        context.sendBroadcast(new Intent(action).putExtra("transaction_id", transactionId));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void command(int transactionId, int command) {
        PebbleDictionary data = new PebbleDictionary();
        // Key 0 carries the notification id and key 9 the command number.
        data.addString(0, Integer.toString(id));
        data.addInt32(9, command);
        context.sendBroadcast(new Intent("com.getpebble.action.app.RECEIVE")
                .putExtra("uuid", AppConstants.PEBBLE_APP_UUID)
                .putExtra("transaction_id", transactionId)
                .putExtra("msg_data", data.toJsonString()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void pebbleGetsTheSummaryThenTheBodyOnTheAck() throws Exception {
        AccessoryController.getInstance(context).sendNotification(id);
        List<PebbleDictionary> sent = sentToWatch(id);
        assertEquals(1, sent.size());
        assertEquals("ann@example.com", sent.get(0).getString(2));
        // The first send carries the sender at key 2 and the subject cut to 64 characters; the
        // body is not sent yet.
        assertEquals(LONG_SUBJECT.substring(0, 64), sent.get(0).getString(3));

        fromWatch("com.getpebble.action.app.RECEIVE_ACK", id);
        sent = sentToWatch(id);
        assertEquals(2, sent.size());
        // The ACK brings a second send with the body cut to 100 characters at key 4.
        assertEquals(LONG_TEXT.substring(0, 100), sent.get(1).getString(4));
    }

    @Test
    public void nacksResendTheSummaryUntilEightResendsDropIt() throws Exception {
        AccessoryController.getInstance(context).sendNotification(id);
        // Eight NACKs bring the send count from 1 up to 9.
        for (int sends = 2; sends <= 9; sends++) {
            // Each nack after the last pass has ended starts one resend pass.
            fromWatch("com.getpebble.action.app.RECEIVE_NACK", id);
            int expected = sends;
            waitFor(() -> {
                try {
                    return sentToWatch(id).size() == expected;
                } catch (JSONException e) {
                    throw new AssertionError(e);
                }
            });
            // Lets the pass's thread end after its resend.
            Thread.sleep(100);
        }
        // A ninth NACK and then an ACK send no body: no message on the transaction ever carries
        // key 4, so the notification was dropped.
        fromWatch("com.getpebble.action.app.RECEIVE_NACK", id);
        fromWatch("com.getpebble.action.app.RECEIVE_ACK", id);
        for (PebbleDictionary message : sentToWatch(id)) {
            assertEquals(null, message.getString(4));
        }
    }

    @Test
    public void pebbleChosenHearsItsCommandsFromTheAppsStartAndAcksThem() throws Exception {
        ((MailApplication) context).onCreate();
        Robolectric.buildService(MailAppService.class).create().destroy();

        // Command 0 sends nothing back to the watch and marks the inbox message seen on the
        // server.
        command(11, 0);
        assertTrue(sentToWatch(id).isEmpty());
        waitFor(() -> {
            try (Store store = mail.openStore()) {
                return mail.messages(store, "INBOX")[0].isSet(Flags.Flag.SEEN);
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // Command 3 opens the viewer on the notification; both commands are acknowledged in the
        // order they came.
        command(14, 3);
        Intent opened = shadowOf(context).getNextStartedActivity();
        assertEquals(EmailViewerActivity.class.getName(), opened.getComponent().getClassName());
        assertEquals(id, opened.getIntExtra("notification_info_id", -1));
        assertEquals(List.of(11, 14), acksToWatch());
    }

    @Test
    public void watchRowsSendThePebbleItsWelcomeAndTheTextOfItsFirstReply() throws Exception {
        // Setting current_accessory to -1 means no accessory is chosen when the settings screen
        // opens.
        prefs.edit().putInt("current_accessory", -1).apply();
        MainActivity settings = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = ((ListFragment) settings.getSupportFragmentManager().getFragments().get(0)).getListView();
        tapRow(list, Ids.watch);
        // Choosing item 2 in the watch dialog sends the welcome on transaction 0.
        shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(2);
        assertEquals("Welcome", sentToWatch(0).get(0).getString(2));

        tapRow(list, Ids.watch_reply1);
        Intent editor = shadowOf(settings).getNextStartedActivityForResult().intent;
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The editor's result carries the reply text and hands back the same id it was opened
        // with.
        shadowOf(settings).receiveResult(editor, Activity.RESULT_OK,
                new Intent().putExtra("text", "On my way").putExtra("id", editor.getStringExtra("id")));
        command(12, 2);
        command(13, 1);
        // Two received mails are expected: the one delivered in setup and the reply, so the reply
        // is received[1]. The sleep gives the message time to settle before it is read.
        assertTrue(mail.greenMail.waitForIncomingEmail(5000, 2));
        Thread.sleep(500);
        MimeMessage[] received = mail.greenMail.getReceivedMessages();
        assertEquals(2, received.length);
        assertEquals("ann@example.com", received[1].getRecipients(Message.RecipientType.TO)[0].toString());
        assertEquals("On my way", ((String) received[1].getContent()).trim());
        assertEquals(List.of(12, 13), acksToWatch());
    }

    @Test
    public void wearWatchGetsTheStatusOp() {
        // Wear chosen, snooze a minute ahead and alerts off; the service start queues a
        // WearAppSendService start, which is run with that intent.
        prefs.edit().putInt("current_accessory", 0).putLong("snooze", System.currentTimeMillis() + 60000)
                .putBoolean("alerts_enabled", false).apply();
        Robolectric.buildService(MailAppService.class).create().destroy();
        Intent started = shadowOf(context).getNextStartedService();
        Robolectric.buildService(WearAppSendService.class, started).create().startCommand(0, 1);

        // The status is the last broadcast sent; it must be a to-watch broadcast with op 5, one
        // pending notification, snoozed set and alerts off.
        Intent status = shadowOf(context).getBroadcastIntents().get(shadowOf(context).getBroadcastIntents().size() - 1);
        assertEquals(WearAppSendService.ACTION_TO_WATCH, status.getAction());
        assertEquals(5, status.getIntExtra("op", -1));
        assertEquals(1, status.getIntExtra("pending", -1));
        assertTrue(status.getBooleanExtra("snoozed", false));
        assertFalse(status.getBooleanExtra("alerts_enabled", true));
    }
}
