/*
 * Stores the app's tables in one SQLite file and serves them through the ContentProvider calls.
 * Every call first maps the uri to a table with table(). When the uri carries an _id, where() and
 * whereArgs() narrow the call to that row. Writes that change rows notify the table's uri, which
 * is the uri query() registers on every cursor. The database is created and seeded on first open
 * by Database.onCreate.
 */
package core.mail.app.provider;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.net.Uri;
import android.text.TextUtils;

import java.util.Arrays;
import java.util.List;

/**
 * The SQLite provider behind AliasStore. The first path segment names the table; a second one is
 * a row's _id. Cursors are told of every change to their table, so loaders reload.
 */
public class AliasProvider extends ContentProvider {

    /**
     * The names table() accepts; each must have a matching CREATE TABLE in SCHEMA, or SQLite fails
     * the call.
     */
    private static final List<String> TABLES = Arrays.asList("accounts", "account_entries",
            "aliases", "notification_info", "notification_addresses", "messages", "profiles",
            "alerts", "settings", "vibrations", "battery_alerts", "preset_replies", "popup_formats");

    /**
     * Run in order by Database.onCreate. SQLite fills columns that have a DEFAULT when an insert
     * leaves them out, as it does for most of settings, and AliasStore.Rows.create relies on that.
     */
    private static final String[] SCHEMA = {
            "CREATE TABLE accounts (_id INTEGER PRIMARY KEY AUTOINCREMENT, description TEXT,"
                    + " hidden INTEGER DEFAULT 0, type INTEGER, serverType INTEGER, server TEXT,"
                    + " port INTEGER, ssl INTEGER DEFAULT 0, smtpServer TEXT, smtpPort INTEGER,"
                    + " userName TEXT, emailAddress TEXT, password TEXT, secondaryClientPackageName TEXT)",
            "CREATE TABLE account_entries (_id INTEGER PRIMARY KEY, last_uid INTEGER DEFAULT 0)",
            "CREATE TABLE aliases (_id INTEGER PRIMARY KEY AUTOINCREMENT, account_id INTEGER,"
                    + " alias TEXT, mobile_phone_number TEXT)",
            "CREATE TABLE notification_info (_id INTEGER PRIMARY KEY AUTOINCREMENT, accountId INTEGER,"
                    + " replyTo TEXT, senderName TEXT, data4 TEXT, data3 TEXT, body TEXT, date TEXT,"
                    + " messageId TEXT, folder TEXT, cleared INTEGER DEFAULT 0)",
            "CREATE TABLE notification_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + " notificationId INTEGER, addressType INTEGER, address TEXT)",
            "CREATE TABLE messages (_id INTEGER PRIMARY KEY AUTOINCREMENT, date INTEGER,"
                    + " spam_status INTEGER DEFAULT 0)",
            "CREATE TABLE profiles (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT)",
            "CREATE TABLE alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER,"
                    + " messageType INTEGER, type INTEGER, name TEXT, displayName TEXT, fireOrder INTEGER)",
            "CREATE TABLE settings (_id INTEGER PRIMARY KEY AUTOINCREMENT, profile_id INTEGER,"
                    + " messageType INTEGER, displayName TEXT DEFAULT 'Default', soundType INTEGER DEFAULT 0,"
                    + " soundUri TEXT, ttsOn INTEGER DEFAULT 0, ttsBefore TEXT DEFAULT 'New mail',"
                    + " ttsReadSender INTEGER DEFAULT 1, ttsPreSender TEXT DEFAULT 'From',"
                    + " ttsReadSubject INTEGER DEFAULT 1, ttsPreSubjecct TEXT DEFAULT 'Subject',"
                    + " ttsReadBody INTEGER DEFAULT 0, ttsPreBody TEXT DEFAULT 'Message',"
                    + " ttsBodyN INTEGER DEFAULT 100, ttsAfter TEXT DEFAULT '', ttsSpeed INTEGER DEFAULT 10,"
                    + " ttsPauses INTEGER DEFAULT 1, ttsPitch INTEGER DEFAULT 10, vibrateId INTEGER DEFAULT 1,"
                    + " vibrateOnSound INTEGER DEFAULT 1, accessoryVibrateId INTEGER DEFAULT 1,"
                    + " accessoryIsVibrate INTEGER DEFAULT 1)",
            "CREATE TABLE vibrations (_id INTEGER PRIMARY KEY AUTOINCREMENT, name TEXT, pattern TEXT,"
                    + " user_created INTEGER DEFAULT 1)",
            "CREATE TABLE battery_alerts (_id INTEGER PRIMARY KEY AUTOINCREMENT, triggerLevel INTEGER,"
                    + " displayName TEXT)",
            "CREATE TABLE preset_replies (_id INTEGER PRIMARY KEY AUTOINCREMENT, message TEXT)",
            "CREATE TABLE popup_formats (_id INTEGER PRIMARY KEY AUTOINCREMENT, desc TEXT,"
                    + " bg_transparency INTEGER, bg_file TEXT, bg_file_type INTEGER, corners INTEGER,"
                    + " separator_color INTEGER, sender_text_color INTEGER, sender_text_size INTEGER,"
                    + " subject_text_color INTEGER, subject_text_size INTEGER, message_text_color INTEGER,"
                    + " message_text_size INTEGER, button_text_color INTEGER, button_color INTEGER,"
                    + " button_row_style INTEGER, button_style INTEGER)",
    };

    /** The default profile's alerts, by type, in their first firing order. */
    private static final String[][] ALERTS = {
            {"Sound", "Plays the alert sound"}, {"Vibration", "Vibrates the phone"},
            {"Speech", "Reads the mail aloud"}, {"Popup", "Shows the popup"},
            {"Watch", "Tells the watch"}};

    /**
     * Built-in vibrations as name and pattern, the pattern in the comma-separated millisecond form
     * AliasStore.PatternUris reads, so "0,200,150,200" plays as those four timings.
     */
    private static final String[][] VIBRATIONS = {
            {"Short", "0,200"}, {"Long", "0,800"}, {"Double", "0,200,150,200"},
            {"Triple", "0,150,100,150,100,150"}, {"Heartbeat", "0,100,100,300"}};

    /**
     * Opens mail.db at schema version 1. onCreate runs only when the file doesn't exist yet, so
     * changes to SCHEMA or to the seed rows reach a device only when its database is first
     * created.
     */
    private static final class Database extends SQLiteOpenHelper {
        Database(Context context) {
            super(context, "mail.db", null, 1);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            for (String statement : SCHEMA) {
                db.execSQL(statement);
            }
            ContentValues values = new ContentValues();
            values.put("name", "Default");
            // db.insert returns the new row's _id, which ties every seeded alert below to this
            // Default profile.
            long profileId = db.insert("profiles", null, values);
            // Seeds message types 0 and 1 with one alert of each kind, 2 × 5 = 10 rows. fireOrder
            // runs 1 to 5 in ALERTS order, so Sound gets 1 and Watch gets 5.
            for (int messageType = 0; messageType <= 1; messageType++) {
                for (int type = 0; type < ALERTS.length; type++) {
                    // One ContentValues is reused, so it is cleared before each row to drop the
                    // previous row's columns.
                    values.clear();
                    values.put("profile_id", profileId);
                    values.put("messageType", messageType);
                    values.put("type", type);
                    values.put("name", ALERTS[type][0]);
                    values.put("displayName", ALERTS[type][1]);
                    values.put("fireOrder", type + 1);
                    db.insert("alerts", null, values);
                }
            }
            for (String[] vibration : VIBRATIONS) {
                values.clear();
                values.put("name", vibration[0]);
                values.put("pattern", vibration[1]);
                // Marked 0 so seeded vibrations differ from rows added later, which take the
                // column's default of 1.
                values.put("user_created", 0);
                db.insert("vibrations", null, values);
            }
            values.clear();
            // Seeds one popup format named Default; bg_file is not given, so it stays null.
            values.put("desc", "Default");
            values.put("bg_transparency", 32);
            values.put("bg_file_type", 0);
            values.put("corners", 1);
            values.put("separator_color", 0xFF888888);
            values.put("sender_text_color", 0xFFFFFFFF);
            values.put("sender_text_size", 1);
            values.put("subject_text_color", 0xFFFFEB3B);
            values.put("subject_text_size", 1);
            values.put("message_text_color", 0xFFE0E0E0);
            values.put("message_text_size", 1);
            values.put("button_text_color", 0xFFFFFFFF);
            values.put("button_color", 0xFF1565C0);
            values.put("button_row_style", 0);
            values.put("button_style", 0);
            db.insert("popup_formats", null, values);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    private Database database;

    @Override
    public boolean onCreate() {
        // Only builds the helper. The file is opened, and created if needed, on the first
        // getReadableDatabase or getWritableDatabase call.
        database = new Database(getContext());
        return true;
    }

    private static String table(Uri uri) {
        // Takes the first path segment, or null for a uri with no path. Null and unlisted names
        // both throw IllegalArgumentException, so .../foo fails before any SQL runs.
        String table = uri.getPathSegments().isEmpty() ? null : uri.getPathSegments().get(0);
        if (!TABLES.contains(table)) {
            throw new IllegalArgumentException("unknown uri " + uri);
        }
        return table;
    }

    /** Adds the row's _id of a uri such as .../alerts/5 to the selection. */
    private static String where(Uri uri, String selection) {
        // A table uri such as .../alerts leaves the caller's selection untouched.
        if (uri.getPathSegments().size() < 2) {
            return selection;
        }
        // The caller's selection is wrapped in brackets so an OR inside it can't widen the match
        // past this _id: "a=1 OR b=2" becomes "_id=? AND (a=1 OR b=2)".
        return TextUtils.isEmpty(selection) ? "_id=?" : "_id=? AND (" + selection + ")";
    }

    /** The selection's values, after the row's _id where the uri names one. */
    private static String[] whereArgs(Uri uri, String[] selectionArgs) {
        if (uri.getPathSegments().size() < 2) {
            return selectionArgs;
        }
        // The _id comes first because where() puts its "_id=?" before the caller's placeholders.
        // For .../alerts/5 with arguments {"2"} the result is {"5", "2"}, and with null arguments
        // it is {"5"}.
        int count = selectionArgs == null ? 0 : selectionArgs.length;
        String[] args = new String[count + 1];
        args[0] = uri.getPathSegments().get(1);
        if (count > 0) {
            System.arraycopy(selectionArgs, 0, args, 1, count);
        }
        return args;
    }

    private Uri tableUri(Uri uri) {
        // Drops any _id, so .../alerts/5 and .../alerts both become .../alerts; notifications and
        // the inserted row's uri are built on it.
        return Uri.parse("content://" + AliasStore.AUTHORITY + "/" + table(uri));
    }

    private void notifyChange(Uri uri) {
        getContext().getContentResolver().notifyChange(tableUri(uri), null);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        Cursor cursor = database.getReadableDatabase().query(table(uri), projection, where(uri, selection),
                whereArgs(uri, selectionArgs), null, null, sortOrder);
        // Registered on the table uri, not the given one, so a change to any row of the table
        // reloads this cursor, even one queried by row uri.
        cursor.setNotificationUri(getContext().getContentResolver(), tableUri(uri));
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return "vnd.android.cursor.dir/vnd." + AliasStore.AUTHORITY + "." + table(uri);
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // A uri with an _id is treated like its table: the segment is ignored and the row gets a
        // new _id.
        long id = database.getWritableDatabase().insert(table(uri), null, values);
        // SQLiteDatabase.insert returns -1 on failure; the caller then gets a null uri, and no
        // notification is sent.
        if (id < 0) {
            return null;
        }
        notifyChange(uri);
        return ContentUris.withAppendedId(tableUri(uri), id);
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int count = database.getWritableDatabase().delete(table(uri), where(uri, selection), whereArgs(uri, selectionArgs));
        // Notifies only when rows were removed, so a delete that matches nothing leaves loaders
        // alone.
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Row uris pass through where() and whereArgs() here too, so .../settings/3 changes only
        // row 3 even with a broader selection.
        int count = database.getWritableDatabase().update(table(uri), values, where(uri, selection), whereArgs(uri, selectionArgs));
        if (count > 0) {
            notifyChange(uri);
        }
        return count;
    }
}
