/*
 * Turns system and app broadcasts into explicit start requests for MailAppService, and sometimes
 * into a start of MailAppEnvService, an activity launch or a background job. onReceive dispatches
 * on the action string to small helpers. Most helpers build an Intent carrying one AppConstants
 * action and hand it to sendToService, which pins the target, requests a wake lock and starts the
 * service in the foreground. The only state kept across broadcasts is the static last battery
 * level, used to drop repeated battery updates. INTENT_INIT and INTENT_DELETE_DEFAULT_PROFILE are
 * each honoured only for one value of AppConstants.IS_INITIALIZER.
 */
package com.pelvofen.mailapplib.service;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.PowerManager;
import android.preference.PreferenceManager;
import android.util.Log;

import androidx.core.content.ContextCompat;

import core.device.battery.BatteryInfo;
import core.mail.app.AppConstants;
import core.mail.app.AppUtils;
import core.mail.app.PebbleActions;
import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

import java.io.File;

public class MailAppServiceStarter extends BroadcastReceiver {

    /**
     * The fully qualified class name, used as the tag for both Log and AppLog output.
     */
    private static final String TAG = MailAppServiceStarter.class.getName();

    /**
     * Android creates manifest-registered receivers through a public no-argument constructor.
     */
    public MailAppServiceStarter() {
    }
    
    /**
     * Runs AppUtils.init on a new thread so onReceive returns without waiting, and broadcasts
     * INTENT_DELETE_DEFAULT_PROFILE only after init returns. An exception from either call is
     * printed and dropped, so the broadcast is skipped if init throws.
     */
    private void startInitThread(final Context context) {
        Runnable r = new Runnable() {
            public void run() {
                try {
                    AppUtils.init(context, 6);
                    context.sendBroadcast(new Intent(AppConstants.INTENT_DELETE_DEFAULT_PROFILE));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        };
        (new Thread(r)).start();
    }

    /**
     * Monitor battery level changes, filter out noisy updates and forward changes on
     * to the service
     *
     * public intent: INTENT_BATTERY_LEVEL Extras: {EXTRA_BATTERY_LEVEL}
     */
    private static int lastBatteryLevel = -1;
    /**
     * Forwards INTENT_BATTERY_LEVEL only when the reading differs from the last one forwarded. For
     * example, updates of 50, 50 and 49 give two service starts, for 50 and 49. The stored value
     * starts at -1, so the first real reading differs from it.
     */
    private synchronized void onBatteryChanged(Context context, Intent startIntent) {

        try {
            int batteryLevel = BatteryInfo.getLevel(startIntent);

            if (batteryLevel != lastBatteryLevel) {
                // Stored before sending, so if the send throws, the same level is not retried on
                // the next identical broadcast.
                lastBatteryLevel = batteryLevel;

                Intent intent = new Intent();
                intent.putExtra(AppConstants.EXTRA_BATTERY_LEVEL, batteryLevel);
                intent.setAction(AppConstants.INTENT_BATTERY_LEVEL);
                intent.setComponent(new ComponentName(context, MailAppService.class));
                sendToService(context, intent);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Tells the service the device booted, then starts the environment service if the preference
     * allows it. onReceive also uses this path for any action it does not recognise.
     */
    private void sendBootIntent(Context context) {

        Intent i = new Intent();
        i.setAction(AppConstants.INTENT_DEVICE_BOOT);
        i.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, i);

        startEnvService(context);
    }

    private void onConnectivityChanged(Context context) {
        AppLog.debug(TAG, "Connectivity change");

        ConnectivityManager cm = (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);

        // getActiveNetworkInfo returns null when there is no default network. Only a network that
        // is connected or connecting sends INTENT_NETWORK_GAINED; the other two cases are just
        // logged.
        NetworkInfo ni = cm.getActiveNetworkInfo();
        if(ni == null) {
            AppLog.info(TAG, "No network");
        } else if (!ni.isConnectedOrConnecting()) {
            AppLog.info(TAG, "Network not connected or connecting");
        } else {
            sendNetworkGainedIntent(context);
            AppLog.info(TAG, "Network gained: " + getNetworkTypeName(ni.getType()));
        }
    }

    /**
     * The activity intent comes from PebbleActions, built from the account id and package name.
     * Failures, such as no matching activity, are printed and ignored.
     */
    private void startNotificationActivity(Context context, int accountId, String packageName) {
        try {
            context.startActivity(PebbleActions.createNotificationIntent(context, accountId, packageName, -1, false));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void sendNetworkGainedIntent(Context context) {
        Intent i = new Intent();
        i.setAction(AppConstants.INTENT_NETWORK_GAINED);
        i.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, i);
    }

    /**
     * INTENT_START is handled exactly like INTENT_RESUME, including the environment-service start.
     */
    private void sendStartIntent(Context context) {
        sendResumeIntent(context);
    }

    /**
     * Only logs the power restrictions it finds, except the idle check. INTENT_NETWORK_GAINED is
     * sent only when the device is not in idle (doze) mode, so a broadcast for entering idle sends
     * nothing to the service.
     */
    private void checkPowerState(Context context) {
        PowerManager pm = (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        boolean deviceIdleMode = pm.isDeviceIdleMode();

        if(deviceIdleMode) {
            AppLog.warn(TAG, "Warning: Device in power saving mode - cpu and network access restrictions in force");
        }

        String packageName = context.getPackageName();
        // True when the package is exempt from battery optimisation; false only produces a warning
        // in the log.
        boolean helped = pm.isIgnoringBatteryOptimizations(packageName);
        if(!helped) {
            AppLog.warn(TAG, "Warning: App optimized: Device Settings -> Battery and Optimizations -> Menu -> Apps [Optimizing the app blocks email notifications unless the app is opened regularly]");
        }

        if (!pm.isInteractive()) {
            AppLog.info(TAG, "Device not actively being used");
        }

        if (pm.isPowerSaveMode()) {
            AppLog.info(TAG, "Device saving power in the pre-doze mode stand-by");
        }

        if (!pm.isWakeLockLevelSupported(PowerManager.PARTIAL_WAKE_LOCK)) {
            AppLog.info(TAG, "Partial wakelocks not supported");
        }

        if (!deviceIdleMode) {
            sendNetworkGainedIntent(context);
        }
    }

    /**
     * Copies the broadcast's extras onto a fresh intent, so the service receives the same payload
     * under INTENT_PLAY.
     */
    private void sendPlayIntent(Context context, Intent intent) {
        Intent serviceIntent = new Intent();
        serviceIntent.putExtras(intent.getExtras());
        serviceIntent.setAction(AppConstants.INTENT_PLAY);
        serviceIntent.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, serviceIntent);
    }

    private void sendRefreshIntent(Context context) {
        Intent serviceIntent = new Intent();
        serviceIntent.setAction(AppConstants.INTENT_REFRESH);
        serviceIntent.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, serviceIntent);
    }

    /**
     * Same extras-copying pattern as the play path, under INTENT_REPEAT_NOTIFICATION.
     */
    private void sendRepeatNotificationIntent(Context context, Intent intent) {
        Intent serviceIntent = new Intent();
        serviceIntent.putExtras(intent.getExtras());
        serviceIntent.setAction(AppConstants.INTENT_REPEAT_NOTIFICATION);
        serviceIntent.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, serviceIntent);
    }

    /**
     * Reuses the received intent unchanged, keeping its action and extras, and only retargets it.
     * sendToService then sets the component again.
     */
    private void forwardIntent(Context context, Intent intent) {
        intent.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, intent);
    }

    /**
     * A screen-on event prompts the service the same way a regained network does.
     */
    private void onScreenOn(Context context) {
        AppLog.info(TAG, "Device screen turned ON");
        sendNetworkGainedIntent(context);
    }

    /**
     * Sends INTENT_RESUME first, then starts the environment service. This is shared by
     * INTENT_RESUME and INTENT_START.
     */
    private void sendResumeIntent(Context context) {

        Intent serviceIntent = new Intent();
        serviceIntent.setAction(AppConstants.INTENT_RESUME);
        serviceIntent.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, serviceIntent);

        startEnvService(context);
    }

    /**
     * Nothing is stopped first. If the environment service is already running, a new start request
     * is delivered to the running instance.
     */
    private void restartEnvService(Context context) {
        startEnvService(context);
    }

    private void sendScheduledScanIntent(Context context) {
        AppLog.info(TAG, "Scheduled scan");
        Intent intent = new Intent();
        intent.setAction(AppConstants.INTENT_SCHEDULED_SCAN);
        intent.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, intent);
    }

    private void sendPauseIntent(Context context) {

        Intent serviceIntent = new Intent();
        serviceIntent.setAction(AppConstants.INTENT_PAUSE);
        serviceIntent.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, serviceIntent);
    }

    private void sendRestartIntent(Context context) {

        Intent serviceIntent = new Intent();
        serviceIntent.setAction(AppConstants.INTENT_RESTART);
        serviceIntent.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, serviceIntent);
    }

    private void sendStopPlayIntent(Context context) {

        Intent intent = new Intent();
        intent.setAction(AppConstants.INTENT_STOP_PLAY);
        intent.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, intent);
    }

    private void sendStopIntent(Context context) {

        Intent intent = new Intent();
        intent.setAction(AppConstants.INTENT_STOP);
        intent.setComponent(new ComponentName(context, MailAppService.class));
        sendToService(context, intent);
    }

    /**
     * Runs on a new thread. It notifies AppUtils about the external file, deletes that file, and
     * then, if exactly two profiles are named "Default", deletes the first row and stores the
     * second row's _id as active_profile_id. With zero, one or three or more matches, no profile
     * is touched.
     */
    private void deleteDefaultProfileAsync(final Context context) {

        Runnable runnable = new Runnable() {
            @Override
            public void run() {
                // The path is the external storage root joined with EXTERNAL_FILE_NAME by a slash.
                String path = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + AppConstants.EXTERNAL_FILE_NAME;
                Uri uri = Uri.fromFile(new File(path));
                // The change notification is issued before the file is deleted.
                AppUtils.notifyFileChanged(context, uri);

                // delete the existing file in external storage

                File flagFile = new File(path);
                // delete returns false when the file is absent; the result is only logged.
                boolean deleted = flagFile.delete();
                AppLog.debug(TAG, "Existing file deleted? " + deleted);

                // remove the duplicate "Default" profile

                ContentResolver resolver = context.getContentResolver();

                // try-with-resources closes the cursor. No sort order is passed, so which row
                // counts as first is up to the provider.
                try (Cursor cursor = resolver.query(AliasStore.PROFILE_URI, null, "name=?", new String[]{ "Default" }, null)) {
                    if (cursor != null && cursor.getCount() == 2) {

                        // delete the first, second will be default

                        cursor.moveToFirst();
                        int accountId = cursor.getInt(cursor.getColumnIndex("_id"));

                        // A delete count other than 1 is logged, and the second row still becomes
                        // the active profile.
                        if (resolver.delete(AliasStore.PROFILE_URI, "_id=?", new String[]{Integer.toString(accountId)}) != 1) {
                            Log.e(TAG, "Delete failed: " + accountId);
                        }

                        cursor.moveToNext();
                        accountId = cursor.getInt(cursor.getColumnIndex("_id"));

                        // apply() writes the preference asynchronously and does not report errors.
                        android.preference.PreferenceManager.getDefaultSharedPreferences(context).edit()
                                .putInt("active_profile_id", accountId).apply();
                    }
                }
            }
        };

        Thread thread = new Thread(runnable);
        thread.start();
    }

    /**
     * Returns early when enable_environment_service is false; an unset preference counts as true.
     * Below Android O it uses startService and prints any exception. From O on it uses
     * startForegroundService, whose exceptions are not caught here.
     */
    private static void startEnvService(Context context) {
        Intent serviceIntent = new Intent(context, MailAppEnvService.class);

        boolean useService = android.preference.PreferenceManager.getDefaultSharedPreferences(context).getBoolean("enable_environment_service", true);
        if(!useService) {
            return;
        }

        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            try {
                context.startService(serviceIntent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            ContextCompat.startForegroundService(context, serviceIntent);
        }
    }

    /**
     * Starts MailAppService with the given intent
     */

    private static void sendToService(Context context, Intent intent) {
        // Targets the component by package and class name, overwriting whatever component the
        // caller set.
        intent.setComponent(new ComponentName(context.getPackageName(), MailAppService.class.getName()));

        // A wake lock is requested through MailAppService before the start request; nothing here
        // releases it.
        MailAppService.acquireWakeLock(context, "account change");
        // ContextCompat calls startService below Android O and startForegroundService from O on.
        ContextCompat.startForegroundService(context, intent);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        // A null action is only logged. Every other action ends in exactly one branch, with
        // unrecognised actions falling back to the boot path.
        String action = intent.getAction();
        if (action == null) {
            Log.w(TAG, "MailAppServiceStarter(): action null");
        } else {
            Log.d(TAG, "onReceive: get action " + action);
            // All of these boot-style actions lead to the same boot intent plus the
            // environment-service start.
            if (action.equals(Intent.ACTION_BOOT_COMPLETED)
                    || action.equals("android.intent.action.REBOOT")
                    || action.equals("android.intent.action.QUICKBOOT_POWERON")
                    || action.equals("android.intent.action.QUICKBOOT_POWERON")) {

                Log.d(TAG, "MailAppServiceStarter(): INTENT_BOOT");
                sendBootIntent(context);

            } else if (action.equals(android.content.Intent.ACTION_MY_PACKAGE_REPLACED)) {
                AppLog.info(TAG, "ACTION_PACKAGE_REPLACED: App update: Restarting mail service");
                sendRestartIntent(context);

            } else if (action.equals(PowerManager.ACTION_DEVICE_IDLE_MODE_CHANGED)) {
                // Fired when idle mode is entered or left; checkPowerState decides whether to
                // prompt the service.
                checkPowerState(context);

            } else if (action.equals(Intent.ACTION_SCREEN_ON)) {
                onScreenOn(context);

            } else if (action.equals(android.content.Intent.ACTION_BATTERY_CHANGED)) {
                Log.d(TAG, "MailAppServiceStarter(): INTENT_BATTERY_CHANGED");
                // The broadcast intent itself is passed on, because the battery level is read from
                // its extras.
                onBatteryChanged(context, intent);

            } else if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION)) {
                onConnectivityChanged(context);

            } else if (action.equals(AppConstants.INTENT_PLAY)) {
                Log.d(TAG, "MailAppServiceStarter(): INTENT_PLAY");
                // Only the play, repeat-notification and forward paths carry the broadcast's
                // extras to the service. The other app actions are re-sent as bare intents.
                sendPlayIntent(context, intent);

            } else if (action.equals(AppConstants.INTENT_STOP_PLAY)) {
                Log.d(TAG, "MailAppServiceStarter(): INTENT_STOP_PLAY");
                sendStopPlayIntent(context);

            } else if (action.equals(AppConstants.INTENT_REPEAT_NOTIFICATION)) {
                Log.d(TAG, "MailAppServiceStarter(): INTENT_REPEAT_NOTIFICATION");
                sendRepeatNotificationIntent(context, intent);

            } else if (action.equals(AppConstants.INTENT_STOP)) {
                Log.d(TAG, "MailAppServiceStarter(): INTENT_STOP_PLAY");
                sendStopIntent(context);

            } else if (action.equals(AppConstants.INTENT_PAUSE)) {
                sendPauseIntent(context);

            } else if (action.equals(AppConstants.INTENT_RESTART)) {
                sendRestartIntent(context);

            } else if (action.equals(AppConstants.INTENT_NETWORK_GAINED)) {
                // INTENT_NETWORK_GAINED
                sendNetworkGainedIntent(context);

            } else if (action.equals(AppConstants.INTENT_START)) {
                // INTENT_START
                sendStartIntent(context);

            } else if (action.equals(AppConstants.INTENT_SCHEDULED_SCAN)) {
                sendScheduledScanIntent(context);

            } else if (action.equals(AppConstants.INTENT_RESUME)) {
                sendResumeIntent(context);

            } else if (action.equals(AppConstants.INTENT_REFRESH)) {
                // INTENT_REFRESH
                sendRefreshIntent(context);

            } else if (action.equals(AppConstants.INTENT_RESTART_ENV_SERVICE)) {
                restartEnvService(context);

            } else if (action.equals(AppConstants.INTENT_FORWARD)) {
                forwardIntent(context, intent);

            } else if (action.equals(AppConstants.INTENT_START_NOTIFICATION)) {
                // INTENT_START_NOTIFICATION
                Bundle extras = intent.getExtras();
                // getInt returns 0 when account_id is absent, and getString returns null for a
                // missing package.
                int accountId = extras.getInt("account_id");
                String packageName = extras.getString("package");
                startNotificationActivity(context, accountId, packageName);

            } else if (action.equals(AppConstants.INTENT_INIT) && AppConstants.IS_INITIALIZER) {
                startInitThread(context);

            } else if (action.equals(AppConstants.INTENT_DELETE_DEFAULT_PROFILE) && !AppConstants.IS_INITIALIZER) {
                deleteDefaultProfileAsync(context);

            } else {
                Log.w(TAG, "MailAppServiceStarter(): Unknown Intent Action: " + action);

                // Any unrecognised action restarts the service along the boot path.
                sendBootIntent(context);
            }
        }
    }

    /**
     * @param type network type
     * @return name as string
     */
    private String getNetworkTypeName(int type) {
        // Maps the five listed ConnectivityManager types to their constant names; any other value
        // gives "unknown". Used only for the log line in onConnectivityChanged.
        switch(type) {
            case ConnectivityManager.TYPE_MOBILE:
                return "TYPE_MOBILE";
            case ConnectivityManager.TYPE_WIMAX:
                return "TYPE_WIMAX";
            case ConnectivityManager.TYPE_WIFI:
                return "TYPE_WIFI";
            case ConnectivityManager.TYPE_BLUETOOTH:
                return "TYPE_BLUETOOTH";
            case ConnectivityManager.TYPE_ETHERNET:
                return "TYPE_ETHERNET";
        }
        return "unknown";
    }

}
