/*
 * Holds the build's switches and the shared strings the app's components use to address each
 * other. All custom actions are built from one prefix. Several INTENT_ and ACTION_ names are
 * aliases of the same string, so an intent built with one matches a filter or comparison written
 * with the other. Because those aliases are equal constants, two of them can't both be case labels
 * in one switch. The edition flags mark this build as the free one, which looks for the paid
 * package and a licence.
 */
package core.mail.app;

import android.content.Intent;

import java.util.UUID;

/**
 * The app's switches and the values its parts share.
 */
public final class AppConstants {
    /** Replies and forwards can be written in the app's own composer. */
    public static final boolean simpleComposerAvailable = true;
    /** Recorded vibrations are offered beside the built-in ones. */
    public static final boolean customEnabled = true;
    /** A chosen vibration is written to every settings row. */
    public static final boolean syncEnabled = true;

    public static final String APP_NAME = "Mail Notifier";

    /** The extra naming the row an editor edits, by its _id. */
    public static final String EXTRA_ID = "extra_id";

    /** The app's watch app on the Pebble. */
    public static final UUID PEBBLE_APP_UUID = UUID.fromString("5b0a4e83-3c1d-4f6e-9a2b-7d8c1e0f4a96");

    /** The free edition, with the gas tank; it checks for the paid edition and its licence. */
    public static final boolean IS_LITE_VERSION = true;
    public static final boolean USE_GAS_TANK = true;
    public static final boolean CHECK_PAID_VERSION = true;
    public static final boolean CHECK_LICENSE = true;
    /** Only the paid edition sets up the data the two editions share. */
    public static final boolean IS_INITIALIZER = false;
    /**
     * AccountPrefs.isUnlocked passes this to PebbleActions.isPackageInstalled; the paid edition
     * counts as present whenever a package of exactly this name is installed.
     */
    public static final String PAID_PACKAGE_NAME = "com.pelnozo.voicemail.pro";
    /** The marker file in external storage that the initializer leaves. */
    public static final String EXTERNAL_FILE_NAME = "mail_notifier.dat";

    /**
     * Ends with a dot, so each action reads as the prefix plus a capitalised name.
     */
    private static final String ACTION = "com.pelnozo.voicemail.action.";
    public static final String EXTRA_BATTERY_LEVEL = "battery_level";
    public static final String ACTION_BATTERY_EVENT = ACTION + "BATTERY_EVENT";
    public static final String ACTION_STOP_PLAYER = ACTION + "STOP_PLAYER";
    public static final String ACTION_REPEAT_SOUND = ACTION + "REPEAT_SOUND";
    public static final String ACTION_SHUTDOWN = ACTION + "SHUTDOWN";
    public static final String ACTION_REFRESH_DATA = ACTION + "REFRESH_DATA";
    public static final String ACTION_RELOAD_ACCOUNTS = ACTION + "RELOAD_ACCOUNTS";
    public static final String ACTION_NEW_SMS = ACTION + "NEW_SMS";
    public static final String ACTION_FORCE_SYNC = ACTION + "FORCE_SYNC";
    public static final String INTENT_SCHEDULED_SCAN = ACTION + "SCHEDULED_SCAN";
    /**
     * From here on, aliases: each equals an action above, e.g. INTENT_STOP_PLAY and
     * ACTION_STOP_PLAYER are one string.
     */
    public static final String INTENT_BATTERY_LEVEL = ACTION_BATTERY_EVENT;
    public static final String INTENT_STOP_PLAY = ACTION_STOP_PLAYER;
    public static final String INTENT_REPEAT_NOTIFICATION = ACTION_REPEAT_SOUND;
    public static final String INTENT_STOP = ACTION_SHUTDOWN;
    public static final String INTENT_REFRESH = ACTION_REFRESH_DATA;
    /**
     * The system's boot action, not one built from the app's prefix.
     */
    public static final String INTENT_DEVICE_BOOT = Intent.ACTION_BOOT_COMPLETED;
    /**
     * A scheduled scan and the heartbeat share one action.
     */
    public static final String ACTION_HEARTBEAT = INTENT_SCHEDULED_SCAN;
    public static final String ACTION_ACCOUNTS_CHANGED = ACTION_RELOAD_ACCOUNTS;
    public static final String INTENT_FORWARD = ACTION_RELOAD_ACCOUNTS;
    public static final String INTENT_PLAY = ACTION_REPEAT_SOUND;
    /**
     * The actions from here on have no alias.
     */
    public static final String INTENT_PAUSE = ACTION + "PAUSE";
    public static final String INTENT_RESUME = ACTION + "RESUME";
    public static final String INTENT_RESTART = ACTION + "RESTART";
    public static final String INTENT_START = ACTION + "START";
    public static final String INTENT_NETWORK_GAINED = ACTION + "NETWORK_GAINED";
    public static final String INTENT_RESTART_ENV_SERVICE = ACTION + "RESTART_ENV_SERVICE";
    public static final String INTENT_START_NOTIFICATION = ACTION + "START_NOTIFICATION";
    public static final String INTENT_INIT = ACTION + "INIT";
    public static final String INTENT_DELETE_DEFAULT_PROFILE = ACTION + "DELETE_DEFAULT_PROFILE";

    private AppConstants() {
    }
}
