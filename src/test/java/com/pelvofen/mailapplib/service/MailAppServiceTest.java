/*
 * Drives the mail service end to end under Robolectric: each test sends a broadcast or calls an
 * action that makes the app ask for a service start, then runs that start itself and checks what
 * landed in the provider, preferences, notifications, vibrator, speech and popups. Setup starts a
 * mail fixture with one account, creates an alias row and turns speech on in the settings row. The
 * service controller is shared state: runStartedService builds it on first use and reuses it for
 * later starts, while endService and assertStopsItself destroy it and set it to null so the next
 * start builds a new service. Teardown waits for scans to end before it destroys the service and
 * stops the fixture.
 */
package com.pelvofen.mailapplib.service;

import static com.pelvofen.mailapplib.Screens.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.os.BatteryManager;
import android.os.Looper;
import android.os.Vibrator;
import android.media.AudioManager;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.speech.tts.TextToSpeech;

import com.pelvofen.mailapplib.MailFixture;
import com.pelvofen.mailapplib.activity.EmailViewerActivity;
import com.pelvofen.mailapplib.activity.PopupActivity;
import com.pelvofen.mailapplib.service.account.MailAccountManager;

import common.util.crypto.StringCrypto;
import core.mail.app.AppConstants;
import core.mail.app.PebbleActions;
import core.mail.app.provider.AliasStore;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTextToSpeech;
import org.robolectric.shadows.util.DataSource;

@RunWith(RobolectricTestRunner.class)
public class MailAppServiceTest {
    /**
     * One day in milliseconds, used to push the snooze, refill and purge timestamps a set number
     * of days into the future or the past.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    private Application context;
    private SharedPreferences prefs;
    private MailFixture mail;
    /**
     * Null whenever no service is alive; runStartedService reads this to choose between building a
     * new controller and reusing the current one.
     */
    private ServiceController<MailAppService> service;
    /**
     * Raised before every startCommand, so each start gets a new start id: 1, 2, 3 and so on
     * across the whole test.
     */
    private int commands;

    @Before
    public void startMail() throws Exception {
        context = RuntimeEnvironment.getApplication();
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        mail = new MailFixture(context);
        mail.start();
        mail.addAccount();
        AliasStore.Rows.create(context, 1, 0);
        ContentValues speech = new ContentValues();
        // Speech on means a scan that finds new mail also speaks it, which the boot test checks
        // through the TextToSpeech shadow.
        speech.put("ttsOn", 1);
        context.getContentResolver().update(AliasStore.SETTINGS_URI, speech, null, null);
    }

    @After
    public void stopMail() {
        // The fixture is stopped in finally, so a scan that never ends and makes waitFor fail
        // still leaves no fixture running for the next test.
        try {
            endService();
        } finally {
            mail.stop();
        }
    }

    /** Lets the service's scans end, then ends it, so that a late report finds no service. */
    private void endService() {
        try {
            // The condition holds at once when there is no service or its account manager is still
            // null; otherwise it needs both the account manager and DataScanner to report no scan
            // in progress.
            waitFor(() -> (service == null || accountManager() == null || !accountManager().isScanning())
                    && !DataScanner.isScanning());
        } finally {
            // Runs even when waitFor throws, so the service is always destroyed and the field
            // reset.
            if (service != null) {
                service.destroy();
                service = null;
            }
        }
    }

    /** Runs the service start that the app asked for last. */
    private MailAppService runStartedService() {
        // Started-service intents are queued in order; the loop throws away starts of other
        // services until it reaches one for MailAppService. If the queue runs out first, the null
        // intent makes the test fail with an exception.
        Intent intent = shadowOf(context).getNextStartedService();
        while (!intent.getComponent().getClassName().equals(MailAppService.class.getName())) {
            intent = shadowOf(context).getNextStartedService();
        }
        // The controller is built with the first intent only; later starts on the same service
        // hand their own intent to startCommand through withIntent.
        if (service == null) {
            service = Robolectric.buildService(MailAppService.class, intent).create();
        }
        service.withIntent(intent).startCommand(0, ++commands);
        return service.get();
    }

    private MailAccountManager accountManager() {
        try {
            // The account manager is a private field, read by reflection; a missing field becomes
            // an AssertionError, so the test fails without callers having to declare the checked
            // exception.
            Field field = MailAppService.class.getDeclaredField("accountManager");
            field.setAccessible(true);
            return (MailAccountManager) field.get(service.get());
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private void broadcast(Intent intent) {
        // setClass makes the broadcast explicit to MailAppServiceStarter; idling the main looper
        // runs that receiver, which queues the service start that runStartedService later takes.
        context.sendBroadcast(intent.setClass(context, MailAppServiceStarter.class));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private List<String> storedSubjects() throws Exception {
        List<String> subjects = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(AliasStore.NOTIFICATION_INFO_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                // The subject is stored encrypted in data4 and is decrypted with the fixture's
                // key; rows are read in _id order, so subjects come back in the order they were
                // stored.
                String crypt = c.getString(c.getColumnIndex("data4"));
                subjects.add(StringCrypto.decrypt(context, MailFixture.KEY, crypt));
                // The stored cipher text must not contain the plain subject.
                assertFalse(crypt.contains(subjects.get(subjects.size() - 1)));
            }
        }
        return subjects;
    }

    /** Runs the service start the app asked for and waits for its scan to finish. */
    private List<String> scan() throws Exception {
        runStartedService();
        // Waits only for the account manager's scan; DataScanner is waited for later, in
        // endService.
        waitFor(() -> !accountManager().isScanning());
        return storedSubjects();
    }

    private int count(android.net.Uri uri) {
        // No selection, so this counts every row at the URI.
        try (Cursor c = context.getContentResolver().query(uri, null, null, null, null)) {
            return c.getCount();
        }
    }

    @Test
    public void bootScansNewMailIntoNotificationsAlertsAndGas() throws Exception {
        // Mail already in the box at the first scan is not stored, so this scan returns an empty
        // list.
        mail.deliver("Old", "Zero");
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        // peek leaves the boot start in the queue for scan to run.
        assertEquals(Intent.ACTION_BOOT_COMPLETED, shadowOf(context).peekNextStartedService().getAction());
        assertEquals(List.of(), scan());
        mail.deliver("First", "One");
        mail.deliver("Second", "Two");
        // Two boot-type broadcasts queue two starts: runStartedService runs the first and scan
        // runs the second. Both cover the same new mail, and each subject is still stored only
        // once.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        broadcast(new Intent("android.intent.action.QUICKBOOT_POWERON"));
        runStartedService();

        assertEquals(List.of("First", "Second"), scan());
        assertEquals(6, count(AliasStore.NOTIFICATION_ADDRESSES_URI));
        assertEquals(2, count(AliasStore.MESSAGES_URI));
        assertEquals(18, prefs.getInt("gas", 0));
        // Notification id 2 carries the newest mail's sender as title and its subject as text.
        Notification posted = shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(2);
        assertEquals("Ann", shadowOf(posted).getContentTitle());
        assertEquals("Second", shadowOf(posted).getContentText());
        long[] pattern = shadowOf((Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE)).getPattern();
        assertEquals(200, pattern[1]);
        TextToSpeech tts = ShadowTextToSpeech.getLastTextToSpeechInstance();
        // The shadow speaks nothing until the init listener is told SUCCESS, so the test calls it
        // by hand before reading the last spoken text.
        shadowOf(tts).getOnInitListener().onInit(TextToSpeech.SUCCESS);
        assertEquals("New mail. From Ann. Subject Second", shadowOf(tts).getLastSpokenText());

        // A further boot with no new mail leaves the stored subjects as they were.
        broadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        assertEquals(List.of("First", "Second"), scan());
    }

    @Test
    public void forceSyncHeartbeatAndAccountsChangeEachStartAScan() throws Exception {
        // The first fetch and scan take in the starting state; their result is not checked.
        PebbleActions.fetchMail(context);
        scan();
        mail.deliver("First", "One");
        PebbleActions.fetchMail(context);
        assertEquals(List.of("First"), scan());

        mail.deliver("Second", "Two");
        // Creating MailAppEnvService schedules the heartbeat alarm; sending its PendingIntent and
        // idling the looper delivers it, which queues the start that scan runs.
        Robolectric.buildService(MailAppEnvService.class).create();
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        shadowOf(alarms).getNextScheduledAlarm().operation.send();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(List.of("First", "Second"), scan());

        mail.deliver("Third", "Three");
        broadcast(new Intent(AppConstants.ACTION_ACCOUNTS_CHANGED));
        assertEquals(List.of("First", "Second", "Third"), scan());
    }

    @Test
    public void envServiceKeepsOneHeartbeatAndNoneWhenTurnedOff() {
        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // With the environment service turned off, the service stops itself in create and leaves
        // no alarm scheduled.
        prefs.edit().putBoolean("enable_environment_service", false).commit();
        ServiceController<MailAppEnvService> off = Robolectric.buildService(MailAppEnvService.class).create();
        assertTrue(shadowOf(off.get()).isStoppedBySelf());
        off.destroy();
        assertTrue(shadowOf(alarms).getScheduledAlarms().isEmpty());

        prefs.edit().putBoolean("enable_environment_service", true).commit();
        // Two creates one second apart still leave exactly one scheduled alarm, so a second create
        // does not add another heartbeat.
        Robolectric.buildService(MailAppEnvService.class).create().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        Robolectric.buildService(MailAppEnvService.class).create().destroy();
        assertEquals(1, shadowOf(alarms).getScheduledAlarms().size());
    }

    /** Runs the main looper's clock on until the service stopped itself; then it goes, as the system ends it. */
    private void assertStopsItself() throws Exception {
        // A five second wall-clock limit; each round moves the looper clock on by 250 ms and
        // sleeps 10 ms so work on other threads can post back to the main looper.
        long end = System.currentTimeMillis() + 5000;
        while (!shadowOf(service.get()).isStoppedBySelf()) {
            assertTrue("still running", System.currentTimeMillis() < end);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(250));
            Thread.sleep(10);
        }
        service.destroy();
        service = null;
    }

    private int popups() {
        int popups = 0;
        // Drains every started activity and counts only PopupActivity starts. The queue is empty
        // afterwards, so each call counts just the popups since the previous call.
        for (Intent started; (started = shadowOf(context).getNextStartedActivity()) != null; ) {
            popups += started.getComponent().getClassName().equals(PopupActivity.class.getName()) ? 1 : 0;
        }
        return popups;
    }

    @Test
    public void eachStartEndsWithTheServiceStoppedByItselfOnceItsWorkIsDone() throws Exception {
        ContentValues alert = new ContentValues();
        alert.put("triggerLevel", 20);
        alert.put("displayName", "Charge me");
        // The new alert's id is the last path segment of the inserted URI; its notification id is
        // BatteryScanner.NOTIFICATION_ID_BASE plus that id.
        int alertId = Integer.parseInt(context.getContentResolver().insert(AliasStore.BATTERY_ALERTS_URI, alert).getLastPathSegment());
        NotificationManager notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (int level : new int[]{50, 20, 19}) {
            broadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_LEVEL, level)
                    .putExtra(BatteryManager.EXTRA_SCALE, 100));
            runStartedService();
            Notification raised = shadowOf(notifications).getNotification(BatteryScanner.NOTIFICATION_ID_BASE + alertId);
            // For levels 50, 20 and 19, only the pass at 20 finds the notification: 50 gives none,
            // 20 raises it, 19 gives none. cancelAll clears it so the next pass starts with no
            // notifications.
            assertEquals(level != 20, raised == null);
            notifications.cancelAll();
            assertStopsItself();
        }

        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        // Registers the tone with ShadowMediaPlayer as a 1000 ms clip with no preparation delay,
        // so the player can open it.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(context, tone), new ShadowMediaPlayer.MediaInfo(1000, 0));
        ((AudioManager) context.getSystemService(Context.AUDIO_SERVICE)).setStreamVolume(AudioManager.STREAM_RING, 5, 0);
        ContentValues sound = new ContentValues();
        // Speech off and a sound URI set, so the alert for new mail plays the tone.
        sound.put("ttsOn", 0);
        sound.put("soundUri", tone.toString());
        context.getContentResolver().update(AliasStore.SETTINGS_URI, sound, null, null);
        PebbleActions.fetchMail(context);
        scan();
        assertStopsItself();
        mail.deliver("First", "One");
        PebbleActions.fetchMail(context);
        scan();
        AlertPlayer player = AlertPlayer.getInstance(context);
        assertTrue(player.isActive());
        assertStopsItself();
        assertEquals(1, popups());

        // A play request with times set to 2 shows up as two popups since the last count.
        broadcast(new Intent(AppConstants.INTENT_PLAY).putExtra("times", 2));
        runStartedService();
        assertStopsItself();
        assertEquals(2, popups());

        // Scheduling a repeat and idling the looper queues a start that sets the player going; the
        // stop-player start then leaves it inactive.
        RepeatNotifier.repeat(context, 5);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        waitFor(player::isActive);
        broadcast(new Intent(AppConstants.ACTION_STOP_PLAYER));
        runStartedService();
        assertFalse(player.isActive());
        assertStopsItself();
        assertEquals(1, popups());

        // Builds the service straight from an SMS intent rather than a broadcast; the field holds
        // it so assertStopsItself can check and end it.
        service = Robolectric.buildService(MailAppService.class).create();
        service.withIntent(new Intent(AppConstants.ACTION_NEW_SMS).putExtra("number", "+155501").putExtra("text", "Call me"))
                .startCommand(0, ++commands);
        // The SMS becomes the second stored notification row, after the mail stored earlier, so
        // its body is at index 1.
        waitFor(() -> count(AliasStore.NOTIFICATION_INFO_URI) == 2);
        assertEquals("Call me", storedBodies().get(1));
        assertStopsItself();

        RepeatNotifier.repeat(context, 5);
        shadowOf(Looper.getMainLooper()).idle();
        runStartedService();
        waitFor(player::isActive);
        broadcast(new Intent(AppConstants.ACTION_SHUTDOWN));
        runStartedService();
        assertStopsItself();
        // A second shutdown start, on a new service, must also end with the service stopping
        // itself.
        broadcast(new Intent(AppConstants.ACTION_SHUTDOWN));
        runStartedService();
        assertStopsItself();
        // Snooze set a day ahead and a battery broadcast with no level; a fetch under both still
        // ends with the service stopping itself.
        prefs.edit().putLong("snooze", System.currentTimeMillis() + DAY).apply();
        // the system's battery broadcast, sticky, which the service gets as it starts; this one tells no level
        context.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED));
        PebbleActions.fetchMail(context);
        runStartedService();
        assertStopsItself();
    }

    @Test
    public void startNotificationWithoutTheMailAppOpensTheViewer() {
        // The package named in the intent is not installed, so the start falls back to opening
        // EmailViewerActivity.
        broadcast(new Intent(AppConstants.INTENT_START_NOTIFICATION).putExtra("account_id", 1).putExtra("package", "com.example.none"));
        assertEquals(EmailViewerActivity.class.getName(), shadowOf(context).getNextStartedActivity().getComponent().getClassName());
    }

    private List<String> storedBodies() throws Exception {
        List<String> bodies = new ArrayList<>();
        try (Cursor c = context.getContentResolver().query(AliasStore.NOTIFICATION_INFO_URI, null, null, null, "_id")) {
            while (c.moveToNext()) {
                // Bodies are stored encrypted in data3 and come back in _id order.
                bodies.add(StringCrypto.decrypt(context, MailFixture.KEY, c.getString(c.getColumnIndex("data3"))));
            }
        }
        return bodies;
    }

    @Test
    public void snoozeEmptyTankPaidEditionAndPurgeRules() throws Exception {
        PebbleActions.fetchMail(context);
        scan();
        mail.deliver("First", "One");
        // Snoozed a day ahead, the scan stores nothing for the new mail.
        prefs.edit().putLong("snooze", System.currentTimeMillis() + DAY).apply();
        PebbleActions.fetchMail(context);
        assertEquals(List.of(), scan());

        // Gas at 0 with a refill time of now: the next start stops the service at once. endService
        // first ends the running service, so the start builds a new one.
        prefs.edit().remove("snooze").putInt("gas", 0).putLong("gas_refill_time", System.currentTimeMillis()).apply();
        endService();
        PebbleActions.fetchMail(context);
        assertTrue(shadowOf(runStartedService()).isStoppedBySelf());

        // With the refill time eight days back, the scan runs again, stores the mail held back
        // earlier and leaves gas at 19.
        prefs.edit().putLong("gas_refill_time", System.currentTimeMillis() - 8 * DAY).apply();
        endService();
        PebbleActions.fetchMail(context);
        assertEquals(List.of("First"), scan());
        assertEquals(19, prefs.getInt("gas", 0));

        long old = System.currentTimeMillis() - 15 * DAY;
        // Adds three messages dated fifteen days back with spam statuses 0, 4 and 8, and sets the
        // last purge two days back; the scan's purge must bring the messages table to exactly 3
        // rows.
        for (int spam : new int[]{0, 4, 8}) {
            ContentValues message = new ContentValues();
            message.put("date", old);
            message.put("spam_status", spam);
            context.getContentResolver().insert(AliasStore.MESSAGES_URI, message);
        }
        prefs.edit().putLong("purge_time", System.currentTimeMillis() - 2 * DAY).apply();
        PebbleActions.fetchMail(context);
        scan();
        waitFor(() -> count(AliasStore.MESSAGES_URI) == 3);

        // Once the paid package is installed, a start of a new service ends with it stopping
        // itself.
        PackageInfo paid = new PackageInfo();
        paid.packageName = AppConstants.PAID_PACKAGE_NAME;
        shadowOf(context.getPackageManager()).installPackage(paid);
        endService();
        PebbleActions.fetchMail(context);
        assertTrue(shadowOf(runStartedService()).isStoppedBySelf());
    }
}
