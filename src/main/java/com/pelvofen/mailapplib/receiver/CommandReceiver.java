/*
 * Turns broadcast command intents from notification actions and watch apps into mail actions,
 * watch messages and preference changes. onReceive filters by action, initialises PebbleActions
 * and stores the preferences and application context in fields. dispatchCommand then reads the
 * cmd_id extra and calls one handler per command. Server actions such as archive, move, star and
 * flag run on a new thread and report through a ToastThread, while completeCommand clears the
 * notification at once. Reply does its sending and clearing on its worker thread. The fields are
 * rewritten on every broadcast, so the handlers depend on onReceive having run first.
 */
package com.pelvofen.mailapplib.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;

import androidx.core.app.NotificationManagerCompat;

import core.mail.app.PebbleActions;
import core.mail.app.Strings;
import core.mail.app.command.CommandActions;
import core.mail.app.provider.AliasStore;
import core.mail.app.log.AppLog;
import core.common.util.UiUtils;

import com.pelvofen.mailapplib.activity.MainActivity;
import com.pelvofen.mailapplib.activity.ReplyActivity;
import com.pelvofen.mailapplib.androidnotification.NotificationUpdater;
import com.pelvofen.mailapplib.androidnotification.WearAppSendService;
import com.pelvofen.mailapplib.service.RepeatNotifier;

/**
 * Receives commands sent back from notification actions and watch apps
 * and carries them out.
 */
public class CommandReceiver extends BroadcastReceiver {
    private static final String TAG = CommandReceiver.class.getName();

    /**
     * prefs and appContext are set in onReceive before any dispatch. wearCommand is set per
     * command in dispatchCommand and read by completeCommand.
     */
    private SharedPreferences prefs;
    private Context appContext;
    private boolean wearCommand;

    /**
     * Cancels the shown notification, clears the stored notification info and removes the
     * message_notification_info_id preference. For watch-app commands the Android notifications
     * are not rebuilt through NotificationUpdater.
     */
    private void completeCommand(Context context, int notificationId, int notificationInfoId) {
        NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);
        notificationManager.cancel(notificationId);
        ((AliasStore.NotificationCleaner) null).clear(context, notificationInfoId);
        prefs.edit().remove("message_notification_info_id").apply();
        if (!wearCommand) {
            NotificationUpdater.update(context);
        }
    }

    private static void initApp(Context context) {
        PebbleActions.initialize(context);
    }

    /**
     * Processes an incoming command intent.
     *
     * @param context the receiver context
     * @param intent  the intent used to switch on behavior.
     */
    private void dispatchCommand(Context context, Intent intent) {
        // Get the Notification ID
        int notificationId = intent.getIntExtra("notification_id", -1);
        // -2 marks a missing cmd_id and ends the dispatch, while -1 is a real value meaning "no
        // command", so the two defaults must stay different.
        final int cmdId = intent.getIntExtra("cmd_id", -2);
        wearCommand = intent.getIntExtra("is_wear_app_cmd", 0) == 1;

        if (cmdId == -2) {
            AppLog.error(TAG, "status action: bad cmd");
            return;
        }

        // A missing notification info ID is only logged; the handlers then run with -1.
        final int notificationInfoId = intent.getIntExtra("notification_info_id", -1);
        if (notificationInfoId == -1) {
            AppLog.warn(TAG, "status action: no notification info ID");
        }

        final String textData;
        // getExtras cannot be null here, because a missing bundle would have given cmd_id -2 and
        // returned above. Without string_data the text is empty, which sendReply treats as nothing
        // to send.
        if (intent.getExtras().containsKey("string_data")) {
            textData = intent.getStringExtra("string_data");
        } else {
            textData = "";
        }

        // Cases that refresh mail, talk to the watch or toggle preferences leave the notification
        // in place. Unknown IDs match no case and do nothing.
        switch (cmdId) {
            case 0:
                handleDismiss(context, notificationId, notificationInfoId);
                break;

            case 8:
                openReply(context, notificationId, notificationInfoId);
                break;

            case 16:
                refreshMail(context);
                break;

            case 13:
                sendWatchStatus(context);
                break;

            case 14:
                sendWatchAlert(context);
                break;

            case 1: // Delete.
                handleDelete(context, notificationId, notificationInfoId);
                break;

            case 5: // Flag.
                handleFlagAll(context, notificationId, notificationInfoId);
                break;

            case 2: // Mark unread.
                handleMarkUnread(context, notificationId, notificationInfoId);
                break;

            case 6: // Move.
                handleMove(context, notificationId, notificationInfoId);
                break;

            case 9: // Archive.
                handleArchive(context, notificationId, notificationInfoId);
                break;

            case 3: // Star.
                handleStar(context, notificationId, notificationInfoId);
                break;

            case 90: // Open Mail App.
                openMailApp(context, notificationId, notificationInfoId);
                break;

            case 12: // Toggle snooze.
                toggleSnooze(context);
                break;

            case 17: //Toggle alerts
                toggleAlerts(context);
                break;

            case 100: // Reply.
                sendReply(context, notificationId, notificationInfoId, textData);
                break;

            case -1: // No command.
                handleNoCommand(context, notificationId, notificationInfoId);
                break;

            case 15:
                sendWatchCommand(context);
                break;
        }
    }

    /**
     * The archive call runs on its own thread and reports through ToastThread, but completeCommand
     * runs at once, so the notification is gone before the result is known. handleMove, handleStar
     * and handleFlagAll follow the same pattern with their own PebbleActions call.
     */
    private void handleArchive(Context context, int notificationId, final int notificationInfoId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean success = PebbleActions.archive(context, Integer.toString(notificationInfoId));
                new ToastThread(context, success).start();
            }
        };

        Thread commandThread = new Thread(runnable);
        commandThread.start();

        completeCommand(context, notificationId, notificationInfoId);
    }

    /**
     * Makes no PebbleActions call and only completes the command, like handleNoCommand.
     */
    private void handleDelete(Context context, int notificationId, int notificationInfoId) {
        Log.i(TAG, "handleDelete: notification info id: " + notificationInfoId);
        completeCommand(context, notificationId, notificationInfoId);
    }

    private void handleMove(Context context, int notificationId, final int notificationInfoId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean success = PebbleActions.move(context, Integer.toString(notificationInfoId));
                new ToastThread(context, success).start();
            }
        };

        Thread commandThread = new Thread(runnable);
        commandThread.start();

        completeCommand(context, notificationId, notificationInfoId);
    }

    private void toggleAlerts(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // Defaults to true when unset, so the first toggle disables alerts.
        boolean alertsEnabled = prefs.getBoolean("alerts_enabled", true);
        prefs.edit().putBoolean("alerts_enabled", !alertsEnabled).apply();
    }

    private void handleStar(Context context, int notificationId, final int notificationInfoId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean success = PebbleActions.star(context, Integer.toString(notificationInfoId));
                new ToastThread(context, success).start();
            }
        };

        Thread commandThread = new Thread(runnable);
        commandThread.start();

        completeCommand(context, notificationId, notificationInfoId);
    }

    private void handleFlagAll(Context context, int notificationId, final int notificationInfoId) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                boolean success = PebbleActions.flag(context, Integer.toString(notificationInfoId));
                new ToastThread(context, success).start();
            }
        };

        Thread commandThread = new Thread(runnable);
        commandThread.start();

        completeCommand(context, notificationId, notificationInfoId);
    }

    private void handleNoCommand(Context context, int notificationId, int notificationInfoId) {
        Log.d(TAG, "No command issued");
        completeCommand(context, notificationId, notificationInfoId);
    }

    /**
     * Shows the result toast and reports the result from a thread of its own. Showing a toast
     * needs a Looper on the calling thread, hence the prepare and loop in run.
     */
    class ToastThread extends Thread {
        private final Context context;
        final boolean success;

        ToastThread(Context context, boolean success) {
            this.context = context;
            this.success = success;
        }

        @Override
        public void run() {
            // Must come before the Handler below, which binds to this thread's Looper.
            Looper.prepare();

            if (success) {
                UiUtils.showToast(context, context.getString(Strings.success), 0);
            } else {
                UiUtils.showToast(context, context.getString(Strings.failed), 0);

            }

            // The result is reported before the loop starts, since loop blocks until the looper
            // quits.
            PebbleActions.reportResult(context, success);

            // The looper ends once the toast has had its time on screen, and the thread with it.
            new Handler().postDelayed(Looper.myLooper()::quitSafely, 3500);
            Looper.loop();
        }
    }

    private void handleDismiss(Context context, int notificationId, int notificationInfoId) {
        // Dismiss and mark-unread call PebbleActions on the receiver's own thread, so
        // completeCommand runs only after they return.
        PebbleActions.dismiss(context, Integer.toString(notificationInfoId));
        completeCommand(context, notificationId, notificationInfoId);
    }

    private void openMailApp(Context context, int notificationId, int notificationInfoId) {
        Intent intent;

        // Uses the application context stored by onReceive. FLAG_ACTIVITY_NEW_TASK is required
        // when starting an activity from a receiver's context.
        intent = new Intent(appContext, MainActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);

        completeCommand(context, notificationId, notificationInfoId);
    }

    private void openReply(Context context, int notificationId, int notificationInfoId) {
        Intent intent;
        Bundle data = new Bundle();

        // ReplyActivity receives cmd_id 0 and the notification info ID as extras. The notification
        // is cleared as soon as the activity is started.
        data.putInt("cmd_id", 0);
        data.putInt("notification_info_id", notificationInfoId);

        intent = new Intent();
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setComponent(new ComponentName(context, ReplyActivity.class));
        intent.putExtras(data);
        context.startActivity(intent);

        completeCommand(context, notificationId, notificationInfoId);
    }

    private void sendWatchStatus(Context context) {
        // Status and alert requests differ only in the number passed to RepeatNotifier.repeat.
        RepeatNotifier.repeat(context, 1);
    }

    private void sendWatchAlert(Context context) {
        RepeatNotifier.repeat(context, 5);
    }

    private void handleMarkUnread(Context context, int notificationId, int notificationInfoId) {
        PebbleActions.markUnread(context, Integer.toString(notificationInfoId));
        completeCommand(context, notificationId, notificationInfoId);
    }

    private void sendWatchCommand(Context context) {
        // The explicit component delivers the intent only to WearAppSendService, with op 5 as its
        // extra.
        Intent sendWatchIntent = new Intent("intent.action.watch_app_cmd");
        sendWatchIntent.setComponent(new ComponentName(context, WearAppSendService.class));
        sendWatchIntent.putExtra("op", 5);
        context.startService(sendWatchIntent);
    }

    private void toggleSnooze(Context context) {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
        // snooze holds the epoch time in milliseconds until which snoozing lasts; 0 means off and
        // counts as already expired.
        long scheduleTime = prefs.getLong("snooze", 0);

        // Example: at now = 1,000,000 with a stored 0, the new value is 1,900,000, since 15 * 60 *
        // 1000 = 900,000 ms. Toggling again before that time writes 0.
        if (scheduleTime < System.currentTimeMillis()) {
            // Snooze for 15 minutes.
            prefs.edit().putLong("snooze", (System.currentTimeMillis() + (15 * 60 * 1000))).apply();
        } else {
            prefs.edit().putLong("snooze", 0).apply();
        }
    }

    private void refreshMail(Context context) {
        PebbleActions.fetchMail(context);
    }

    /**
     * Unlike the other handlers, completeCommand runs on the worker thread after the send, so the
     * notification stays until the reply is done. An empty text returns early and leaves the
     * notification in place. The result is reported without a toast.
     */
    private void sendReply(Context context, int notificationId, final int notificationInfoId, final String text) {
        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                if (TextUtils.isEmpty(text)) {
                    return;
                }

                boolean success = PebbleActions.sendReply(context, null, Integer.toString(notificationInfoId), text);

                PebbleActions.reportResult(context, success);
                completeCommand(context, notificationId, notificationInfoId);
            }
        };

        Thread commandThread = new Thread(runnable);
        commandThread.start();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // These fields must be set before dispatch, because completeCommand and openMailApp read
        // them.
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        appContext = context.getApplicationContext();

        // PebbleActions is initialised on every broadcast, before any handler uses it.
        initApp(context);

        // Only these fourteen actions are dispatched; any other action is ignored after
        // initialisation.
        if (
                action.equals(CommandActions.firstAction(context)) ||
                        action.equals(CommandActions.secondAction(context)) ||
                        action.equals(CommandActions.thirdAction(context)) ||
                        action.equals(CommandActions.fourthAction(context)) ||
                        action.equals(CommandActions.fifthAction(context)) ||
                        action.equals(CommandActions.sixthAction(context)) ||
                        action.equals(CommandActions.ninthAction(context)) ||
                        action.equals(CommandActions.seventhAction(context)) ||
                        action.equals(CommandActions.twelfthAction(context)) ||
                        action.equals(CommandActions.tenthAction(context)) ||
                        action.equals(CommandActions.eleventhAction(context)) ||
                        action.equals(CommandActions.fourteenthAction(context)) ||
                        action.equals(CommandActions.thirteenthAction(context)) ||
                        action.equals(CommandActions.eighthAction(context))
                ) {
            if (action.equals(CommandActions.ninthAction(context)) ||
                    action.equals(CommandActions.seventhAction(context))) {
                Log.i(TAG, "");
            }

            dispatchCommand(context, intent);
        }
    }
}
