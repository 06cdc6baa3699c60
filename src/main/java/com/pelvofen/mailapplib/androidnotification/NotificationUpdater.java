/*
 * Keeps one system notification, always under id 2, matched to the notification rows that are not
 * yet cleared. update() queries those rows newest first. When there are none, it cancels the
 * notification and removes the stored "message_notification_info_id". Otherwise it builds the
 * notification from the newest row and stores that row's id under the same key. Every
 * PendingIntent uses the row id as its request code. command and wearReply build the phone and
 * watch buttons, which carry the row id on to CommandReceiver or WearReplyActivity.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;
import androidx.core.app.RemoteInput;

import com.pelvofen.mailapplib.activity.WearReplyActivity;
import com.pelvofen.mailapplib.receiver.CommandReceiver;

import common.util.crypto.StringCrypto;
import core.mail.app.NotificationIcons;
import core.mail.app.PebbleActions;
import core.mail.app.R;
import core.mail.app.command.CommandActions;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

/**
 * The new-mail notification: it shows the newest pending notification row, and goes when none
 * is left.
 */
public final class NotificationUpdater {
    private static final String TAG = NotificationUpdater.class.getName();
    public static final String CHANNEL_ID = "mail";
    /**
     * The id never changes, so each call replaces or cancels the same notification instead of
     * adding another one.
     */
    public static final int NOTIFICATION_ID = 2;

    private NotificationUpdater() {
    }

    /** A button that sends that command about the notification row to CommandReceiver. */
    private static NotificationCompat.Action command(Context context, String action, int cmdId, int label, int id) {
        // The extras carry the system notification id, the row id and cmd_id, so the receiver can
        // tell which command to run on which row. Dismiss and delete use different actions, so
        // their PendingIntents stay separate even though they share the same request code.
        Intent intent = new Intent(action).setClass(context, CommandReceiver.class)
                .putExtra("notification_id", NOTIFICATION_ID).putExtra("notification_info_id", id).putExtra("cmd_id", cmdId);
        return new NotificationCompat.Action(0, context.getString(label), PendingIntent.getBroadcast(context, id, intent,
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE));
    }

    /** The watch's reply: the text spoken or typed on it goes to WearReplyActivity under "extra_reply". */
    private static NotificationCompat.Action wearReply(Context context, int id) {
        Intent intent = new Intent(context, WearReplyActivity.class)
                .putExtra("notification_id", NOTIFICATION_ID).putExtra("notification_info_id", id);
        // This intent is mutable, unlike the command intents, because the system has to add the
        // RemoteInput result to it when the watch replies.
        return new NotificationCompat.Action.Builder(0, context.getString(R.string.reply), PendingIntent.getActivity(context,
                id, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE))
                .addRemoteInput(new RemoteInput.Builder("extra_reply").setLabel(context.getString(R.string.reply)).build())
                .build();
    }

    public static void update(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Only uncleared rows are returned, newest _id first, so the first row is the one shown.
        try (Cursor c = context.getContentResolver().query(AliasStore.NOTIFICATION_INFO_URI, null, "cleared=0", null,
                "_id DESC")) {
            // A null cursor counts as an empty one: nothing is pending, so both the notification
            // and the stored row id are removed.
            if (c == null || !c.moveToFirst()) {
                manager.cancel(NOTIFICATION_ID);
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("message_notification_info_id").apply();
                return;
            }
            int id = c.getInt(c.getColumnIndex("_id"));
            String sender = c.getString(c.getColumnIndex("senderName"));
            String subject;
            try {
                // The subject in data4 is stored encrypted. If decryption fails, the error is
                // logged and the subject is left empty, and the notification is still shown.
                subject = StringCrypto.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", c.getString(c.getColumnIndex("data4")));
            } catch (Exception e) {
                AppLog.warn(TAG, "subject unreadable: " + e);
                subject = "";
            }
            // Notification channels exist only from Android 8.0 (O). Creating the channel again
            // with the same id is allowed, so this step runs on every update.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            PendingIntent open = PendingIntent.getActivity(context, id,
                    PebbleActions.createNotificationIntent(context, c.getInt(c.getColumnIndex("accountId")), null, id, true),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            // dismiss and delete are built once because the same Action objects go on both the
            // phone notification and the wearable extender. Their cmd_id values, 0 and 1, and the
            // reply's 8 tell CommandReceiver which command to run.
            NotificationCompat.Action dismiss = command(context, CommandActions.thirdAction(context), 0, R.string.dismiss, id);
            NotificationCompat.Action delete = command(context, CommandActions.fourthAction(context), 1, R.string.delete, id);
            // The icon is the user's chosen resource id, or the launcher icon if none is set. It
            // is passed through NotificationIcons.resolve before use.
            int icon = PreferenceManager.getDefaultSharedPreferences(context).getInt("not_icon_id", R.drawable.ic_launcher);
            // The title falls back to the replyTo column when senderName is null. On a watch, the
            // extender puts the voice or text wearReply in place of the phone's reply command,
            // while dismiss and delete are shared by both.
            manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(NotificationIcons.resolve(icon))
                    .setContentTitle(sender == null ? c.getString(c.getColumnIndex("replyTo")) : sender)
                    .setContentText(subject)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .addAction(command(context, CommandActions.secondAction(context), 8, R.string.reply, id))
                    .addAction(dismiss)
                    .addAction(delete)
                    .extend(new NotificationCompat.WearableExtender()
                            .addAction(wearReply(context, id)).addAction(dismiss).addAction(delete))
                    .build());
            // Records which row is on display. The empty branch above removes this key again.
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("message_notification_info_id", id).apply();
        }
    }
}
