/*
 * Runs the app's background mail and alert work. Each start command first passes a gate of checks:
 * run allowance, license, data purge, settings backup, snooze, lite/paid package and Android
 * version. It then dispatches on the intent action to player, SMS, battery or account-scan work.
 * Long tasks run on their own threads or inside helper objects. Finish events post a shutdown
 * request to one static handler, which stops the service only when no binding, playback, repeat
 * notification or scan is active. A static, reference-counted partial wake lock is shared across
 * the process, and each onStartCommand releases one hold when it ends.
 */
package com.pelvofen.mailapplib.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.PowerManager;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import core.mail.app.AccountPrefs;
import core.mail.app.AppConstants;
import core.mail.app.Licensing;
import core.mail.app.NotificationIcons;
import core.mail.app.PebbleActions;
import core.mail.app.R;
import core.mail.app.SettingsBackup;
import core.mail.app.accessory.AccessoryController;
import core.mail.app.provider.AliasStore;
import core.mail.app.log.AppLog;
import core.mail.app.gas.GasModel;
import core.mail.app.util.SnoozeState;
import com.pelvofen.mailapplib.service.account.MailAccountManager;

import java.lang.ref.WeakReference;

public class MailAppService extends Service
{
	private final static String logTag = MailAppService.class.getName();

	/**
	 * The only message code that handleMessage acts on. Any other code is just logged.
	 */
	private static final int MSG_WHAT_SHUTDOWN_REQUEST = 16;

	private MailAccountManager accountManager;
	private BatteryScanner batteryScanner;
	private RepeatNotifier repeatNotifier;

	private SharedPreferences prefs;

	/**
	 * Goes up on each onBind that returns a binder and down on each onUnbind. canShutdown refuses
	 * to stop the service while this is above zero.
	 */
	private int boundCount; 

	/**
	 * Static, so a single handler serves every service instance. It reaches the live service only
	 * through the weak reference that onCreate sets and onDestroy clears.
	 */
	private static final ShutdownHandler shutdownHandler = new ShutdownHandler();

	private final AccountEventHandler accountListener = new AccountEventHandler();
	private final BatteryEventHandler batteryListener = new BatteryEventHandler();
	private final PlayerEventHandler playerListener = new PlayerEventHandler();
	private final LicenseWatcher.Listener playerCallbacks =
			new LicenseWatcher.Listener()
			{
				@Override public void onAllow()
				{
				}

				@Override public void onDeny()
				{
				}
			};

	private AlertPlayer player;
	private LicenseWatcher licenseChecker;
	/**
	 * Starts with an instance so canShutdown has a scanner to query before any SMS arrives.
	 */
	private SmsScanner smsScanner = new SmsScanner();

    /**
     * This is one process-wide, reference-counted lock. Each acquireWakeLock should be matched by
     * one releaseWakeLock, and onStartCommand releases once in its finally block.
     */
    private static PowerManager.WakeLock wakeLock = null;
    private static int wakeLockCount = 0;

	private Notification notification = null;

	private final LicenseCallback licenseCallback = new LicenseCallback();

	/**
	 * Each call adds one hold with a 30-minute timeout, so a hold that is never released ends on
	 * its own. wakeLockCount only feeds the log lines.
	 */
	public static synchronized void acquireWakeLock(Context context, String reason)
	{
        getWakeLock(context).acquire(1800000L); // 30 mins -- prevent stuck wakelock
		wakeLockCount++;
		Log.i(logTag, "acquireWakeLock(): id = " + reason + ", count = " + wakeLockCount);
	}

    /**
     * With the gas tank on and the account not unlimited, a due refill adds 20 for at most one
     * account or 30 otherwise. A due reset runs next. Any result of 0 or less then blocks the run.
     * For example, with two accounts, a refill due and gas at 0, 30 is added and the service runs.
     * When the gas tank is off or the account is unlimited, the result is always true.
     */
    private synchronized boolean canRunService()
	{
        AccountPrefs accountPrefs = new AccountPrefs(getApplicationContext());
        GasModel gasModel = new GasModel(getApplicationContext());
        boolean allow = true;
        if (AppConstants.USE_GAS_TANK)
        {
            if (!accountPrefs.isUnlimited())
            {
                if (gasModel.isRefillDue())
                {
                    int accounts = AliasStore.AccountCounter.count(getApplicationContext());
                    if (accounts <= 1)
                    {
                        gasModel.refill(20);
                    }
                    else
                    {
                        gasModel.refill(30);
                    }
                }

                if (gasModel.needsReset())
                {
                    gasModel.reset();
                }

                if (gasModel.getGas() <= 0)
                {
                    allow = false;
                    AppLog.v(logTag, "App gas tank is empty"); //NON-NLS
                }
            }
        }
        return allow;
	}

    /**
     * Used only before API 26, from PlayerEventHandler. Tapping the notification sends
     * ACTION_STOP_PLAYER to MailAppServiceStarter, with the icon taken from the "not_icon_id"
     * preference through NotificationIcons.
     */
    private Notification buildNotification()
    {
        final Context context = getApplicationContext();
        final NotificationCompat.Builder builder = new NotificationCompat.Builder(context);
        final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        int logo = prefs.getInt("not_icon_id", R.drawable.ic_launcher);
        builder.setSmallIcon(NotificationIcons.resolve(logo));
        builder.setContentTitle(getApplicationContext().getResources().getString(R.string.app_name));
        builder.setContentText(getApplicationContext().getResources().getString(R.string.notification_ongoing));
        final long now = System.currentTimeMillis();
        builder.setWhen(now);
        Intent intent = new Intent(getApplicationContext(), MailAppServiceStarter.class);
        intent.setComponent(new ComponentName(getApplicationContext(), MailAppServiceStarter.class));
        intent.setAction(AppConstants.ACTION_STOP_PLAYER);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(getApplicationContext(), 0, intent, 0);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

	/**
	 * Creates the lock lazily, once per process. Because it is reference counted, n acquire calls
	 * need n release calls before the lock drops.
	 */
	private static synchronized PowerManager.WakeLock getWakeLock(Context context)
	{
        if (wakeLock == null)
		{
			PowerManager pm = (PowerManager)context.getSystemService(POWER_SERVICE);
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "WakeLock:" + SystemClock.elapsedRealtime());
			wakeLock.setReferenceCounted(true);
		}
		return wakeLock;
	}

	/**
	 * Playback runs on a new thread, so onStartCommand returns on the main thread without waiting
	 * for it.
	 */
	private void playRepeatingSound(final Bundle extras)
	{
        Log.i(logTag, "Handling repeating sound");
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				// run as a separate thread
				repeatNotifier.play(extras);
			}
		};
		(new Thread(runnable)).start();
	}

	/**
	 * Each SMS gets its own thread and scanner, and the number and text come straight from the
	 * start intent's extras.
	 */
	private void handleNewSms(final String number, final String text)
	{
		Runnable runnable = new Runnable()
		{
			public void run()
			{
				AppLog.debug(logTag, "New SMS: Starting thread");
                // A fresh scanner replaces the field; scanners count their scans together, so
                // canShutdown sees the scan of every SMS still under way.
                smsScanner = new SmsScanner();
				smsScanner.scan(getApplicationContext(), number, text);
				AppLog.debug(logTag, "New SMS: Thread complete");
			}
		};
		(new Thread(runnable)).start();
	}

	/**
	 * Stops the player only when it is playing and not paused, then stops any repeat notifier,
	 * then asks for a shutdown. If any step throws, the exception is logged and the shutdown
	 * request is not sent.
	 */
	private void stopPlayer()
	{
		Log.i(logTag, "Shutting down player");
		try
		{
			if (player.isPlaying(false))
			{
				if (!player.isPaused())
					player.stop();
			}
			if (repeatNotifier.isRunning())
				repeatNotifier.stop();

			shutdownHandler.sendEmptyMessage(MSG_WHAT_SHUTDOWN_REQUEST);
		}
        catch (Exception ex)
        {
            AppLog.error(logTag, "Error stopping play: " + ex.getMessage());
        }
	}

	/**
	 * The first call ever only stores the current time and returns false. After that, the method
	 * returns true at most once per day: it returns true only when more than
	 * DateUtils.DAY_IN_MILLIS has passed, and it restarts the clock each time it does. Any
	 * exception reads as false.
	 */
	private boolean shouldPurgeOldData()
	{
		try
		{
            final long lastPurgeTime = prefs.getLong("purge_time", 0);
			if (lastPurgeTime == 0)
			{
				prefs.edit().putLong("purge_time", System.currentTimeMillis()).apply();
				return false;
			}
			final long elapsed = System.currentTimeMillis() - lastPurgeTime;
			if (elapsed > DateUtils.DAY_IN_MILLIS)
			{
				prefs.edit().putLong("purge_time", System.currentTimeMillis()).apply();
				return true;
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return false;
	}

	/**
	 * Called for ACTION_BOOT_COMPLETED. After this, onStartCommand still falls through to the scan
	 * decision.
	 */
	private void resetSession()
	{
		Log.i(logTag, "system boot -- resetting session");

        Log.i(logTag, "system boot -- resetting account manager");
        accountManager.resetSession();

	}

	/*
	delete stored messages older than two weeks, except those
	whose spam status is 4 or 8
	*/
	private void purgeOldData()
	{
		// The query runs on a new thread, so onStartCommand does not wait on the provider.
		Runnable runnable = new Runnable()
		{
			public void run()
			{
                final String[] projection = new String[]{"_id", "date", "spam_status"};
				ContentResolver cr = getContentResolver();
				Cursor cursor = getContentResolver().query(AliasStore.MESSAGES_URI, projection, null, null, null);
				try
				{
					// A null cursor skips the loop, and the finally block then has nothing to
					// close.
					while (cursor != null && cursor.moveToNext())
					{
						int state = cursor.getInt(cursor.getColumnIndex("spam_status"));
                        if (state != 4 && state != 8)
						{
							String email_id = cursor.getString(cursor.getColumnIndex("_id"));
							long date = cursor.getLong(cursor.getColumnIndex("date"));
							// 14*24*60*60*1000 is 1,209,600,000 ms, which still fits in an int. A
							// message dated 15 days ago has an age of about 1.296e9 ms and is
							// deleted.
							if ((System.currentTimeMillis() - date) > 14*24*60*60*1000)
							{
								// Rows are deleted one at a time by _id. A delete that affects
								// anything other than exactly one row is logged and the scan goes
								// on.
								if (cr.delete(AliasStore.MESSAGES_URI, "_id=?", new String[]{email_id}) != 1)
								{
									Log.e(logTag, "purge of item failed: " + email_id);
								}
							}
						}
					}
				}
				finally
				{
					if (cursor != null)
					{
						cursor.close();
					}
				}
			}
		};
		(new Thread(runnable)).start();
	}

    /**
     * Releases only while the lock is held. A hold that has already timed out is not released
     * again, and the count stays where it was. Any exception is logged, not thrown.
     */
    private synchronized static void releaseWakeLock(Context context, String reason)
    {
        try
        {
            // tried to call after wakelock had expired
            if (getWakeLock(context).isHeld())
            {
                getWakeLock(context).release();
                wakeLockCount--;
            }
            Log.i(logTag, "releaseWakeLock(): id = " + reason + ", count = " + wakeLockCount);
        }
        catch (Exception ex)
        {
            Log.w(logTag, "Caught exception releasing wakelock: " + wakeLockCount + ", " + ex.getMessage());
        }
    }

	private static boolean isAndroidSupported()
	{
		return (PebbleActions.versionCheck.isSupported());
	}

	/**
	 * A false result makes onStartCommand return START_NOT_STICKY before any account work starts.
	 */
	private boolean isVersionSupported()
	{
		final boolean isSupported = isAndroidSupported();
		if (!isSupported)
		{
			AppLog.warn(logTag, "App too old for android version please upgrade  from GooglePlay");
		}
		return isSupported;
	}

	/**
	 * Stops repeat notifications, then asks for a shutdown. Playback that is still active keeps
	 * the service alive through canShutdown.
	 */
	private void shutdownService()
	{
		Log.i(logTag, "Shutting down service");

        if (repeatNotifier.isRunning())
			repeatNotifier.stop();

		shutdownHandler.sendEmptyMessage(MSG_WHAT_SHUTDOWN_REQUEST);
	}

	/**
	 * On API 26 and later, one notification is built on first use and reused for each
	 * startForeground call under id 1.
	 */
	private void startForegroundIfNeeded()
	{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (notification == null)
            {
                notification = ForegroundNotification.create(getApplicationContext());
            }
            startForeground(1, notification);
        }
        Log.d("", "");
	}

	/**
	 * Returns the player's binder only once the player exists. Otherwise, or if an exception is
	 * thrown, it returns null and boundCount is unchanged.
	 */
	@Override
	public IBinder onBind(Intent intent)
	{
		try
		{
			if (player != null)
			{
				boundCount++;
				return player.getBinder();
			}
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
		return null;
	}

	@Override
	public void onCreate()
	{
		// Goes foreground before the gate, so this also happens on the path that calls stopSelf
		// right away.
		startForegroundIfNeeded();
		Log.i(logTag, "onCreate");

		// Returning here leaves prefs, player, accountManager and the other members null. This is
		// why onDestroy checks each of them for null.
		if (!canRunService())
		{
			stopSelf();
			return;
		}

		prefs = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());

		licenseChecker = new LicenseWatcher(getApplicationContext());
		licenseChecker.setListener(playerCallbacks);

		// From here on, shutdown requests reach this instance.
		shutdownHandler.setService(this);
		super.onCreate();

		// the lite version stops once the paid version is installed
		if (AppConstants.IS_LITE_VERSION)
		{
			if (AppConstants.CHECK_PAID_VERSION)
			{
				if (PebbleActions.isPackageInstalled(getApplicationContext(), AppConstants.PAID_PACKAGE_NAME))
				{
					stopSelf();
					return;
				}
			}
		}

		accountManager = new MailAccountManager(getApplicationContext(), accountListener);
		accountManager.open();

		batteryScanner = new BatteryScanner(getApplicationContext(), batteryListener);
		batteryScanner.register(getApplicationContext());

		player = AlertPlayer.getInstance(getApplicationContext());
		player.setListener(playerListener);
		player.initialize();

		repeatNotifier = RepeatNotifier.getInstance(getApplicationContext());
		repeatNotifier.setListener(playerListener);
		DataScanner.setListener(accountListener);

        // The accessory connects only when the stored id is 0. The default of -1, used when the
        // key is missing, skips the connection.
        int accessoryId = prefs.getInt("current_accessory", -1);
		if (accessoryId == 0)
		{
			AccessoryController.getInstance(getApplicationContext()).connect();
		}
	}

	@Override
	public void onDestroy()
	{
		Log.i(logTag, "onDestroy");
		// Pending shutdown requests are dropped before teardown, so none of them runs against a
		// half-destroyed service.
		shutdownHandler.removeMessages(MSG_WHAT_SHUTDOWN_REQUEST);
		shutdownHandler.removeCallbacksAndMessages(null);
		super.onDestroy();

		if (licenseChecker != null)
			licenseChecker.close();

		if (batteryScanner != null)
			batteryScanner.unregister(getApplicationContext());

		if (player != null)
		{
			player.shutdown();
			player.release();
		}

		if (accountManager != null)
		{
			accountManager.close();
		}

		DataScanner.stop();

		stopForeground(true);

        // Clears the weak reference, so later requests log a stray signal instead of acting.
        shutdownHandler.setService(null);
	}

    @Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Repeats the onCreate gate, because the allowance can run out between starts.
		startForegroundIfNeeded();
		if (!canRunService())
		{
			stopSelf();
			return START_NOT_STICKY;
		}

		try
		{
			// Stays true for a null action and for any action not matched below, so those starts
			// scan the accounts.
			boolean scanAccounts = true; // default

			if (!AppConstants.IS_LITE_VERSION)
			{
				if (AppConstants.CHECK_LICENSE)
				{
					com.google.android.vending.licensing.d_2 replice = Licensing.getChecker();
					if (replice != null)
					{
						// When f() returns false, g is handed licenseCallback and the start ends
						// here, skipping the purge, the backup and any scans. The finally block
						// still releases the wake lock.
						if (!replice.f())
						{
							replice.g(licenseCallback);
							return START_NOT_STICKY;
						}
					}
				}
			}

			if (shouldPurgeOldData())
			{
				AppLog.v(logTag, "Purging old data");
				purgeOldData();
			}

			if (SettingsBackup.isAutoBackupEnabled(getApplicationContext()))
			{
				if (SettingsBackup.isBackupDue(getApplicationContext()))
				{
					AppLog.v(logTag, "Doing an automatic back-up of settings");
					SettingsBackup.backup(getApplicationContext());
				}
			}

			PebbleActions.refresh(getApplicationContext());

			// A null intent returns START_REDELIVER_INTENT after the purge, backup and refresh
			// have already run, but before any dispatch or scan.
			if (intent == null)
			{
				Log.i(logTag, "null intent");
				return START_REDELIVER_INTENT;
			}

            String action = intent.getAction();
			if (action != null)
			{
				AppLog.debug(logTag, "Start with action: " + action);
			}

			// While the service is snoozed, start commands end here, after the housekeeping and
			// before any dispatch.
			if (SnoozeState.isSnoozed(getApplicationContext()))
			{
				// the service has been snoozed
				AppLog.v(logTag, "The background service has been snoozed"); // NON-NLS
				return START_NOT_STICKY;
			}

			if (AppConstants.IS_LITE_VERSION)
			{
				if (AppConstants.CHECK_PAID_VERSION)
				{
					if (PebbleActions.isPackageInstalled(getApplicationContext(), AppConstants.PAID_PACKAGE_NAME))
					{
						stopSelf();
						AppLog.warn(logTag, "** ABORTING LITE VERSION -- PAID VERSION HAS BEEN INSTALLED **");
						return START_NOT_STICKY;
					}
				}
			}

			if (!isVersionSupported())
			{
				return START_NOT_STICKY;
			}

			// The account manager is reopened if it has been closed, and refresh then runs on
			// every start that gets this far.
			if (!accountManager.isOpen())
			{
				AppLog.warn(logTag, "Trial session extended : Account manager opening");
				accountManager.open();
			}

			accountManager.refresh();
			Log.i(logTag, "action = " + action);

			boolean isForceRefresh = false;
			if (action != null)
			{
				if (action.equals(Intent.ACTION_BOOT_COMPLETED))
				{
					resetSession();
				}
				else
				{
					if (action.equals(AppConstants.ACTION_BATTERY_EVENT))
					{
						// -1 marks a missing level extra, and in that case the scanner's stored
						// level is left unchanged.
						final int batteryLevel = intent.getIntExtra(AppConstants.EXTRA_BATTERY_LEVEL, -1);
						if (batteryLevel != -1)
						{
							batteryScanner.setLevel(batteryLevel);
						}
						Log.i(logTag, "Battery event handled");
						scanAccounts = false;
					}
					else
					{
						if (action.equals(AppConstants.ACTION_STOP_PLAYER))
						{
							stopPlayer();
							scanAccounts = false;
						}
						else
						{
							if (action.equals(AppConstants.ACTION_REPEAT_SOUND))
							{
								playRepeatingSound(intent.getExtras());
								scanAccounts = false;
							}
							else
							{
								if (action.equals(AppConstants.ACTION_SHUTDOWN))
								{
									shutdownService();
									scanAccounts = false;
								}
								else
								{
									if (action.equals(AppConstants.ACTION_NEW_SMS))
									{
										scanAccounts = false;
										String number = intent.getStringExtra("number");
										String body = intent.getStringExtra("text");
										handleNewSms(number, body);
									}
									else
									{
										// Running and pending scans are dropped first, so the
										// forced scan below starts from scratch and passes true to
										// startScans.
										if (action.equals(AppConstants.ACTION_FORCE_SYNC))
										{
											Log.i(logTag, "Forcing a sync");
                                            Log.i(logTag, "Cancelling existing scans");
                                            accountManager.cancelScans();
                                            accountManager.clearPendingScans();
											scanAccounts = true;
											isForceRefresh = true;
										}
										else
										{
											if (action.equals(AppConstants.ACTION_REFRESH_DATA))
											{
												Log.d(logTag, "Refreshing data without scanning");
												scanAccounts = false;
											}
											else
											{
												if (action.equals(AppConstants.ACTION_RELOAD_ACCOUNTS))
												{
													accountManager.reloadAccounts();
												}
												// Reached by ACTION_RELOAD_ACCOUNTS and by any
												// action not matched above. Both of these scan.
												scanAccounts = true;
											}
										}
									}
								}
							}
						}
					}
				}
			}

			// A scan starts only when accounts exist. The battery and data scanners start on every
			// path that reaches here, whatever the action.
			if (scanAccounts && AliasStore.AccountCounter.count(getApplicationContext()) > 0)
			{
				Log.i(logTag, "Starting account scans");

				batteryScanner.start(getApplicationContext());
				DataScanner.start(getApplicationContext());

				accountManager.startScans(isForceRefresh);
			}
			else
			{
				batteryScanner.start(getApplicationContext());
				DataScanner.start(getApplicationContext());
			}
		}
		finally
		{
			Log.i(logTag, "releasing wakelock");
			MailAppService.releaseWakeLock(getApplicationContext(), "onStartCommand()");
		}

		// START_STICKY is returned only when the full path completes. The early exits above return
		// their own values.
		return START_STICKY;
	}

	@Override
	public boolean onUnbind(Intent intent)
	{
		boundCount--;
		return false;
	}

    /**
     * The checks run on the handler's thread, so each request looks at the service's state at the
     * moment the message is handled, not when it was sent.
     */
    private static class ShutdownHandler extends Handler
    {
        private WeakReference<MailAppService> serviceRef;

        /**
         * Every busy source must be idle before stopping is allowed, and the first busy one found
         * is logged. A cleared reference means the request outlived its service.
         */
        private boolean canShutdown()
        {
            if (serviceRef.get() == null)
            {
                Log.i(logTag, "service null -- stray signal");
                return false;
            }

            if (serviceRef.get().boundCount > 0)
            {
                Log.i(logTag, "Cannot shutdown -- service bound");
                return false;
            }

            if (serviceRef.get().player.isActive())
            {
                Log.i(logTag, "Cannot shutdown -- player active");
                return false;
            }

            if (serviceRef.get().repeatNotifier.hasActiveNotifications())
            {
                Log.i(logTag, "Cannot shutdown -- repeat notifications active");
                return false;
            }

            if (serviceRef.get().accountManager.isScanning())
            {
                Log.i(logTag, "Cannot shutdown -- account scan");
                return false;
            }

            if (serviceRef.get().batteryScanner.isScanning())
            {
                Log.i(logTag, "Cannot shutdown -- battery scan");
                return false;
            }

            if (serviceRef.get().smsScanner.isScanning())
            {
                Log.i(logTag, "Cannot shutdown -- sms scan");
                return false;
            }

            if (DataScanner.isScanning())
            {
                Log.i(logTag, "Cannot shutdown -- data scan");
                return false;
            }

            if (serviceRef.get().repeatNotifier.isRunning())
            {
                Log.i(logTag, "Cannot shutdown -- data scan");
                return false;
            }

            Log.i(logTag, "Scan complete");
            return true;
        }

        /**
         * Calls stopSelf and then stopForeground(true), which also removes the foreground
         * notification.
         */
        private void shutdownIfIdle()
        {
            if (canShutdown())
            {
                serviceRef.get().stopSelf();
                serviceRef.get().stopForeground(true);
            }
        }

        /**
         * Always wraps the value in a new weak reference, so passing null makes later requests
         * stray.
         */
        void setService(MailAppService parent)
        {
            this.serviceRef = new WeakReference<>(parent);
        }

        @Override
        public void handleMessage(Message msg)
        {
            if (msg.what == MSG_WHAT_SHUTDOWN_REQUEST)
            {
                shutdownIfIdle();
            }
            else
            {
                Log.i(logTag, "bad message: " + msg);
            }
            super.handleMessage(msg);
        }
    }

    /**
     * Handed to g in onStartCommand. a records the license through PebbleActions, b only logs, and
     * c stops the service.
     */
    private class LicenseCallback implements com.google.android.vending.licensing.e
    {
        @Override
        public void a(int reason, int code, String data)
        {
            PebbleActions.onLicensed(getApplicationContext());
        }

        @Override
        public void b(int errorCode)
        {
            AppLog.warn(logTag, "app error"); // NON-NLS
        }

        @Override
        public void c(int reason, int code, String data)
        {
            AppLog.warn(logTag, "not allowed: stopping"); // NON-NLS
            stopSelf();
        }
    }

    private class AccountEventHandler implements MailAccountManager.AccountListener
	{
		@Override
		public void onScanFinished(int result)
		{
			// Every finished account scan asks for a shutdown, and canShutdown decides whether
			// other work still holds the service.
			shutdownHandler.sendEmptyMessage(MSG_WHAT_SHUTDOWN_REQUEST);
		}
	}

	private class BatteryEventHandler implements BatteryScanner.BatteryListener
	{
		@Override
		public void onScanFinished()
		{
			shutdownHandler.sendEmptyMessage(MSG_WHAT_SHUTDOWN_REQUEST);
		}
	}

    private class PlayerEventHandler implements AlertPlayer.PlayerListener
    {

        @Override
        public void onStateChanged(boolean running)
        {
            if (running)
            {
                // Before API 26, only when tray notifications are turned off, the service goes
                // foreground under id 33 while the player runs. With tray notifications on, no
                // foreground notification is shown here.
                if (!prefs.getBoolean("show_system_tray_notifications", true))
                {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
                    {
                        Notification notification = buildNotification();
                        startForeground(33, notification);
                    }
                }
            }
            else
            {
                // A stopped player asks for a shutdown, which happens only if nothing else is
                // busy.
                shutdownHandler.sendEmptyMessage(MailAppService.MSG_WHAT_SHUTDOWN_REQUEST);
            }
        }
    }
}
