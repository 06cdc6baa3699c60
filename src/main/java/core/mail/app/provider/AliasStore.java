/*
 * Names each table's content uri and wraps the few reads and writes other code makes through the
 * ContentResolver. Every uri here is the authority plus a table name that AliasProvider's TABLES
 * accepts. The nested classes are stateless helpers that take a Context, and each write goes
 * through the provider, so it also notifies that table's cursors.
 */
package core.mail.app.provider;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;

/**
 * The contract of the app's data, served by AliasProvider: one table per first path segment.
 */
public final class AliasStore {
    public static final String AUTHORITY = "com.pelnozo.voicemail.provider";
    private static final Uri BASE_URI = Uri.parse("content://" + AUTHORITY);

    public static final Uri ACCOUNTS_URI = Uri.withAppendedPath(BASE_URI, "accounts");
    public static final Uri ACCOUNT_ENTRIES_URI = Uri.withAppendedPath(BASE_URI, "account_entries");
    public static final Uri ALIASES_URI = Uri.withAppendedPath(BASE_URI, "aliases");
    public static final Uri NOTIFICATION_INFO_URI = Uri.withAppendedPath(BASE_URI, "notification_info");
    public static final Uri NOTIFICATION_ADDRESSES_URI = Uri.withAppendedPath(BASE_URI, "notification_addresses");
    public static final Uri MESSAGES_URI = Uri.withAppendedPath(BASE_URI, "messages");
    public static final Uri PROFILE_URI = Uri.withAppendedPath(BASE_URI, "profiles");
    public static final Uri ALERTS_URI = Uri.withAppendedPath(BASE_URI, "alerts");
    public static final Uri SETTINGS_URI = Uri.withAppendedPath(BASE_URI, "settings");
    public static final Uri VIBRATE_URI = Uri.withAppendedPath(BASE_URI, "vibrations");
    public static final Uri BATTERY_ALERTS_URI = Uri.withAppendedPath(BASE_URI, "battery_alerts");
    public static final Uri PRESET_REPLIES_URI = Uri.withAppendedPath(BASE_URI, "preset_replies");

    private AliasStore() {
    }

    public static class AccountCounter {
        /** The accounts that aren't hidden. */
        public static int count(Context context) {
            // Counts rows with hidden=0 only. The cursor is closed on return, and a null cursor
            // counts as 0.
            try (Cursor c = context.getContentResolver().query(ACCOUNTS_URI, null, "hidden=0", null, null)) {
                return c == null ? 0 : c.getCount();
            }
        }
    }

    public static class Rows {
        /** Inserts the default settings row of this profile and message type. */
        public static Uri create(Context context, int profileId, int messageType) {
            // Only the two keys are given, so SQLite fills every other settings column from its
            // DEFAULT, for example ttsSpeed 10 and displayName Default. The returned uri carries
            // the new _id, or is null if the insert failed.
            ContentValues values = new ContentValues();
            values.put("profile_id", profileId);
            values.put("messageType", messageType);
            return context.getContentResolver().insert(SETTINGS_URI, values);
        }

        /** Every settings row. */
        public static Cursor query(Context context) {
            // The caller owns the returned cursor and must close it; ContentResolver.query may
            // also return null.
            return context.getContentResolver().query(SETTINGS_URI, null, null, null, "_id ASC");
        }
    }

    public static class Alerts {
        /** The settings rows hold the alerts of message types 0 and 1; other types have none. */
        public static Uri getAlertUrisForType(int type) {
            // Any type other than 0 or 1 yields null, so callers must check the result before
            // querying with it.
            return (type == 0 || type == 1) ? SETTINGS_URI : null;
        }
    }

    public static class PatternUris {
        /** A stored pattern, milliseconds apart by commas, as the timings the vibrator plays. */
        public static long[] forPattern(String pattern) {
            // Spaces around the numbers are allowed, since each part is trimmed, so "0, 200,150"
            // gives {0, 200, 150}. A part that isn't a whole number throws NumberFormatException.
            String[] parts = pattern.split(",");
            long[] timings = new long[parts.length];
            for (int i = 0; i < parts.length; i++) {
                timings[i] = Long.parseLong(parts[i].trim());
            }
            return timings;
        }
    }

    public static class NotificationCleaner {
        /**
         * Ends that notification: its row is marked cleared, so it is no longer pending, and kept
         * for whatever still acts on it by its id.
         */
        public static void clear(Context context, int notificationInfoId) {
            ContentValues values = new ContentValues();
            // An id with no matching row updates nothing and raises no error.
            values.put("cleared", 1);
            context.getContentResolver().update(NOTIFICATION_INFO_URI, values, "_id=?",
                    new String[]{Integer.toString(notificationInfoId)});
        }
    }

    public static class AliasWriter {
        /**
         * Shared by insert and update, so both write the same two columns and leave account_id
         * out.
         */
        private static ContentValues values(String alias, String phoneNumber) {
            ContentValues values = new ContentValues();
            values.put("alias", alias);
            values.put("mobile_phone_number", phoneNumber);
            return values;
        }

        public static Uri addAlias(Context context, String alias, String phoneNumber) {
            return context.getContentResolver().insert(ALIASES_URI, values(alias, phoneNumber));
        }

        /**
         * Returns how many rows changed: 1 when the id exists and 0 otherwise, since _id is the
         * primary key.
         */
        public static int updateAlias(Context context, int id, String alias, String phoneNumber) {
            return context.getContentResolver().update(ALIASES_URI, values(alias, phoneNumber), "_id=?",
                    new String[]{Integer.toString(id)});
        }
    }
}
