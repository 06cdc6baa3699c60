/*
 * A short-lived started service that copies the extras it is started with into an ACTION_TO_WATCH
 * broadcast for the watch app. For op 5 it also adds the number of uncleared notification rows,
 * the snooze state and the alerts_enabled preference, which defaults to true. It stops itself
 * after each command, and START_NOT_STICKY keeps the system from restarting it with a null intent.
 */
package com.pelvofen.mailapplib.androidnotification;

import android.app.Service;
import android.content.Intent;
import android.database.Cursor;
import android.os.IBinder;
import android.preference.PreferenceManager;

import core.mail.app.provider.AliasStore;
import core.mail.app.util.SnoozeState;

/**
 * Sends an op to the wear watch app as a broadcast, with its data as extras. Op 5 is the status:
 * the number of pending notifications, whether alerts are snoozed and whether they are on.
 */
public class WearAppSendService extends Service {
    public static final String ACTION_CMD = "intent.action.watch_app_cmd";
    /** The broadcast the wear watch app listens for. */
    public static final String ACTION_TO_WATCH = "com.pelnozo.voicemail.action.WATCH_OP";
    public static final int OP_STATUS = 5;
    public static final int OP_RESULT = 6;

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent without extras carries no op, so nothing is sent, but the service still stops.
        if (intent != null && intent.getExtras() != null) {
            Intent op = new Intent(ACTION_TO_WATCH).putExtras(intent.getExtras());
            if (intent.getIntExtra("op", -1) == OP_STATUS) {
                op.putExtra("pending", countPending())
                        .putExtra("snoozed", SnoozeState.isSnoozed(this))
                        .putExtra("alerts_enabled", PreferenceManager.getDefaultSharedPreferences(this)
                                .getBoolean("alerts_enabled", true));
            }
            sendBroadcast(op);
        }
        // stopSelf(startId) stops the service only if this is the most recent start, so a command
        // that arrives meanwhile still runs.
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private int countPending() {
        try (Cursor c = getContentResolver().query(AliasStore.NOTIFICATION_INFO_URI, new String[]{"_id"},
                "cleared=0", null, null)) {
            // Only _id is read from the uncleared rows, and a null cursor counts as zero.
            return c == null ? 0 : c.getCount();
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
