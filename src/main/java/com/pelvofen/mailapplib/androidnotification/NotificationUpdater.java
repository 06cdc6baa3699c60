package com.pelvofen.mailapplib.androidnotification;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import common.util.crypto.StringCrypto;
import core.mail.app.NotificationIcons;
import core.mail.app.PebbleActions;
import core.mail.app.R;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

/**
 * The new-mail notification: it shows the newest pending notification row, and goes when none
 * is left.
 */
public final class NotificationUpdater {
    private static final String TAG = NotificationUpdater.class.getName();
    public static final String CHANNEL_ID = "mail";
    public static final int NOTIFICATION_ID = 2;

    private NotificationUpdater() {
    }

    public static void update(Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        try (Cursor c = context.getContentResolver().query(AliasStore.NOTIFICATION_INFO_URI, null, null, null,
                "_id DESC")) {
            if (c == null || !c.moveToFirst()) {
                manager.cancel(NOTIFICATION_ID);
                PreferenceManager.getDefaultSharedPreferences(context).edit().remove("message_notification_info_id").apply();
                return;
            }
            int id = c.getInt(c.getColumnIndex("_id"));
            String sender = c.getString(c.getColumnIndex("senderName"));
            String subject;
            try {
                subject = StringCrypto.decrypt(context, "ENCRYPTION_KEY_PLACEHOLDER", c.getString(c.getColumnIndex("data4")));
            } catch (Exception e) {
                AppLog.warn(TAG, "subject unreadable: " + e);
                subject = "";
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                        context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
            }
            PendingIntent open = PendingIntent.getActivity(context, id,
                    PebbleActions.createNotificationIntent(context, c.getInt(c.getColumnIndex("accountId")), null, id, true),
                    PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            int icon = PreferenceManager.getDefaultSharedPreferences(context).getInt("not_icon_id", R.drawable.ic_launcher);
            manager.notify(NOTIFICATION_ID, new NotificationCompat.Builder(context, CHANNEL_ID)
                    .setSmallIcon(NotificationIcons.resolve(icon))
                    .setContentTitle(sender == null ? c.getString(c.getColumnIndex("replyTo")) : sender)
                    .setContentText(subject)
                    .setWhen(System.currentTimeMillis())
                    .setContentIntent(open)
                    .setAutoCancel(true)
                    .build());
            PreferenceManager.getDefaultSharedPreferences(context).edit().putInt("message_notification_info_id", id).apply();
        }
    }
}
