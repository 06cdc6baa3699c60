/*
 * Builds the ongoing notification that foreground services show, first creating its
 * minimum-importance channel on Android O and later so that the builder's channel id exists.
 */
package com.pelvofen.mailapplib.service;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import core.mail.app.R;

/**
 * The quiet notification the app's services show while they run in the foreground.
 */
public final class ForegroundNotification {
    public static final String CHANNEL_ID = "service";

    private ForegroundNotification() {
    }

    public static Notification create(Context context) {
        // Runs on every call; the system keeps one channel for the id.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            ((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).createNotificationChannel(
                    new NotificationChannel(CHANNEL_ID, context.getString(R.string.notification_ongoing),
                            NotificationManager.IMPORTANCE_MIN));
        }
        // The title is the app name and the text is the same string as the channel name; ongoing
        // keeps the user from swiping it away.
        return new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(context.getString(R.string.app_name))
                .setContentText(context.getString(R.string.notification_ongoing))
                .setOngoing(true)
                .build();
    }
}
