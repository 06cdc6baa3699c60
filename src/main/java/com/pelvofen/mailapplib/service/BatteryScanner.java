/*
 * Watches battery-changed broadcasts and checks each battery alert row in the provider against the
 * latest level, posting a high-importance notification the first time the level is at or below
 * that alert's trigger. The receiver stores the broadcast's level, then calls start. A per-alert
 * flag in the default shared preferences marks an alert as raised, and it is removed once the
 * level climbs above the trigger.
 */
package com.pelvofen.mailapplib.service;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.preference.PreferenceManager;

import androidx.core.app.NotificationCompat;

import core.device.battery.BatteryInfo;
import core.mail.app.R;
import core.mail.app.provider.AliasStore;

/**
 * Raises a battery alert once when the battery level falls to its trigger level; the alert can
 * rise again after the level went back above it.
 */
public class BatteryScanner {
    /** Battery alert notifications take this id plus the alert's id. */
    public static final int NOTIFICATION_ID_BASE = 100;

    public interface BatteryListener {
        void onScanFinished();
    }

    private final Context context;
    private final BatteryListener listener;
    private final SharedPreferences prefs;
    /**
     * -1 means no broadcast has been seen yet; start then only calls the listener.
     */
    private volatile int level = -1;
    private volatile boolean scanning;
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The level is set before start, so the comparison uses this broadcast's value.
            setLevel(BatteryInfo.getLevel(intent));
            start(context);
        }
    };

    public BatteryScanner(Context context, BatteryListener listener) {
        this.context = context;
        this.listener = listener;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public void setLevel(int level) {
        this.level = level;
    }

    /** Follows the battery level while the service runs. */
    public void register(Context context) {
        context.registerReceiver(receiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    public void unregister(Context context) {
        context.unregisterReceiver(receiver);
    }

    public boolean isScanning() {
        return scanning;
    }

    /** Compares the level with every battery alert's trigger level. */
    public void start(Context context) {
        if (level < 0) {
            listener.onScanFinished();
            return;
        }
        scanning = true;
        try (Cursor c = context.getContentResolver().query(AliasStore.BATTERY_ALERTS_URI, null, null, null, null)) {
            while (c != null && c.moveToNext()) {
                int id = c.getInt(c.getColumnIndex("_id"));
                // One preference key per alert id, e.g. id 7 gives battery_alert_raised_7; the
                // flag survives restarts, so an alert already raised stays quiet until it is
                // cleared.
                String raised = "battery_alert_raised_" + id;
                // Strictly above the trigger clears the flag, and at or below it raises once.
                // Example: with trigger 20, level 20 raises, later 19 stays quiet, 21 clears, and
                // 20 raises again.
                if (level > c.getInt(c.getColumnIndex("triggerLevel"))) {
                    prefs.edit().remove(raised).apply();
                } else if (!prefs.getBoolean(raised, false)) {
                    prefs.edit().putBoolean(raised, true).apply();
                    raise(id, c.getString(c.getColumnIndex("displayName")));
                }
            }
        } finally {
            // Runs even when the query throws, so the listener is told after every start.
            scanning = false;
            listener.onScanFinished();
        }
    }

    private void raise(int id, String name) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; the system keeps a single channel for the id however
        // often this runs.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel("battery",
                    context.getString(R.string.battery_alerts), NotificationManager.IMPORTANCE_HIGH));
        }
        // The id is 100 plus the alert id, e.g. alert 3 gives 103, so each alert replaces only its
        // own notification; the text shows the current level.
        manager.notify(NOTIFICATION_ID_BASE + id, new NotificationCompat.Builder(context, "battery")
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(name)
                .setContentText(context.getString(R.string.battery_at, level))
                .build());
    }
}
