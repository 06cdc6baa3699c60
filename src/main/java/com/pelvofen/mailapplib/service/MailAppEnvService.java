/*
 * Keeps a small foreground service alive that wakes the app every 15 minutes and forwards
 * device-state broadcasts to MailAppServiceStarter. onCreate checks the
 * "enable_environment_service" preference, which defaults to on. If the preference is off, the
 * service stops before any alarm or receiver is set up. Otherwise it schedules a repeating wake-up
 * alarm whose explicit broadcast also goes to MailAppServiceStarter, and it registers one starter
 * instance for battery, connectivity, idle-mode and screen-on events. onDestroy unregisters that
 * same instance.
 */
package com.pelvofen.mailapplib.service;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.os.SystemClock;
import android.preference.PreferenceManager;

import core.mail.app.AppConstants;
import core.mail.app.log.AppLog;

public class MailAppEnvService extends Service
{
    private final static String logTag = MailAppEnvService.class.getName();
    /**
     * This one instance is both registered and unregistered, so it must stay the same object for
     * the life of the service.
     */
    private final MailAppServiceStarter serviceStarter = new MailAppServiceStarter();

    /**
     * Schedules the heartbeat alarm and registers the starter for environment broadcasts
     */
    @Override
    public void onCreate()
    {
        // Goes foreground before the preference check, so the service is in the foreground even on
        // the path that stops itself at once.
        startForegroundNotification();
        AppLog.v(logTag, "Environmental service created");

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        final boolean enabled = prefs.getBoolean("enable_environment_service", true);
        if (!enabled)
        {
            // Returns before the alarm and receiver are set up, which is why onDestroy must
            // tolerate a receiver that was never registered.
            stopSelf();
            return;
        }

        AppLog.v(logTag, "setting heartbeat: 15 mins");
        scheduleHeartbeat(); // a 15 min heartbeat
        IntentFilter filter = new IntentFilter();
        AppLog.v(logTag, "monitoring battery events");
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        AppLog.v(logTag, "monitoring network changes");
        filter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        AppLog.v(logTag, "monitoring doze updates");
        filter.addAction("android.os.action.DEVICE_IDLE_MODE_CHANGED");
        AppLog.v(logTag, "monitoring screen on and off updates");
        filter.addAction("android.intent.action.SCREEN_ON");
        // Registering on the application context keeps the receiver tied to that context rather
        // than to the service object. ACTION_BATTERY_CHANGED is sticky, so the current battery
        // intent is delivered as soon as the receiver is registered.
        getApplicationContext().registerReceiver(serviceStarter, filter);
    }

    /**
     * Unregisters the starter and leaves the foreground state
     */
    @Override
    public void onDestroy()
    {
        try
        {
            getApplicationContext().unregisterReceiver(serviceStarter);
        }
        catch (IllegalArgumentException ex)
        {
            // A service that was turned off stopped in onCreate before registering the starter.
        }
        // Passing false leaves the last notification showing after the service leaves the
        // foreground.
        stopForeground(false);
        AppLog.warn(logTag, "Environmental service destroyed");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // Repeated on each start, because a start command can arrive without a new onCreate.
        startForegroundNotification();
        return super.onStartCommand(intent, flags, startId);
    }

    private Intent createStarterIntent()
    {
        Intent intent = new Intent(AppConstants.ACTION_HEARTBEAT);
        Context context = getApplicationContext();
        // The explicit component limits the heartbeat broadcast to MailAppServiceStarter.
        intent.setComponent(new ComponentName(context, MailAppServiceStarter.class));
        return intent;
    }

    private PendingIntent createAlarmIntent()
    {
        Context context = getApplicationContext();
        PendingIntent alarmIntent;
        // One fixed request code, so each new heartbeat replaces the one set before it.
        int uniqueId = 0;
        alarmIntent = PendingIntent.getBroadcast(context, uniqueId, createStarterIntent(), PendingIntent.FLAG_UPDATE_CURRENT);
        return alarmIntent;
    }

    private void scheduleHeartbeat()
    {
        Context context = getApplicationContext();
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        // Without an alarm service, no heartbeat is scheduled and the receivers are still
        // registered.
        if (alarmManager == null)
            return;

        PendingIntent alarmIntent = createAlarmIntent();
        // ELAPSED_REALTIME_WAKEUP counts time spent asleep and wakes the device. The first alarm
        // fires 900000 ms after now and then repeats at that interval. If either exception is
        // thrown, it is logged and no alarm exists until the next onCreate.
        try
        {
            // 15 mins
            alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME_WAKEUP, SystemClock.elapsedRealtime() + 900000L, 900000L, alarmIntent);
        }
        catch (SecurityException ex)
        {
            AppLog.error(logTag, "Environment Service: OS/device defect: cannot set alarm: Security");
            ex.printStackTrace();
        }
        catch (IllegalStateException ex)
        {
            AppLog.error(logTag, "Environment Service: OS/device defect: cannot set alarm: IllegalState");
            ex.printStackTrace();
        }
    }

    private void startForegroundNotification()
    {
        // Only API 26 and later need the foreground notification, under notification id 1.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            Notification notification = ForegroundNotification.create(getApplicationContext());
            startForeground(1, notification);
        }
    }

    /**
     * Not used
     */
    @Override
    public IBinder onBind(Intent intent)
    {
        return null;
    }
}
