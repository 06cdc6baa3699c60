/*
 * Saves and restores the app's settings as one file in the app's files folder that holds two
 * serialized objects: a map of the default preferences and a list of the settings table's rows,
 * each row a map from column name to string. backup writes them in that order and restore reads
 * them in the same order, so the two methods must change together. The keys in KEPT are left out
 * by backup and left untouched by restore. isBackupDue compares now with the time backup stamps in
 * backup_time.
 */
package core.mail.app;

import android.content.ContentValues;
import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.preference.PreferenceManager;

import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Backs the settings (the default preferences and the settings table's rows) up to a file in the
 * app's files folder. The gas tank's and the licence's preferences stay out of it, and as they are
 * on restore.
 */
public final class SettingsBackup {
    private static final String TAG = SettingsBackup.class.getName();
    /**
     * Milliseconds in 24 hours: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;
    public static final String FILE_NAME = "settings.bak";
    /**
     * backup drops these keys from the map it writes, and restore neither removes nor overwrites
     * them.
     */
    private static final List<String> KEPT = Arrays.asList("gas", "gas_refill_time", "doze_amount", "licensed");

    private SettingsBackup() {
    }

    private static SharedPreferences prefs(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context);
    }

    public static File getFile(Context context) {
        return new File(context.getFilesDir(), FILE_NAME);
    }

    public static boolean isAutoBackupEnabled(Context context) {
        return prefs(context).getBoolean("auto_backup", false);
    }

    public static boolean isBackupDue(Context context) {
        // With no backup_time stored, the default 0 makes the difference the whole current epoch
        // time, so a backup is due at once; afterwards it is due only when strictly more than DAY
        // has passed.
        return System.currentTimeMillis() - prefs(context).getLong("backup_time", 0) > DAY;
    }

    /** Writes the preferences, less the kept ones, and the settings rows to the file; false when that fails. */
    public static boolean backup(Context context) {
        // The stamp is committed before the preferences are read, so the file carries this
        // backup's time and restoring it puts that time back.
        prefs(context).edit().putLong("backup_time", System.currentTimeMillis()).commit();
        // The map from getAll is copied because it must not be changed; only the copy loses the
        // KEPT keys.
        HashMap<String, Object> values = new HashMap<>(prefs(context).getAll());
        values.keySet().removeAll(KEPT);
        ArrayList<HashMap<String, String>> rows = new ArrayList<>();
        // The cursor and the stream are both closed when the block ends, whether it returns or
        // throws.
        try (Cursor c = AliasStore.Rows.query(context);
             ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(context)))) {
            while (c.moveToNext()) {
                HashMap<String, String> row = new HashMap<>();
                for (int i = 0; i < c.getColumnCount(); i++) {
                    // Every column is read as a string, so restore puts each value back as a
                    // string, whatever its column held.
                    row.put(c.getColumnName(i), c.getString(i));
                }
                rows.add(row);
            }
            // The preferences go first and the rows second; restore reads them in that order.
            out.writeObject(values);
            out.writeObject(rows);
            return true;
        } catch (IOException e) {
            AppLog.error(TAG, "backup failed: " + e);
            return false;
        }
    }

    /**
     * Puts back the preferences and the settings rows of the file; false when there is none or it
     * can't be read.
     */
    @SuppressWarnings("unchecked")
    public static boolean restore(Context context) {
        // A missing file throws FileNotFoundException, an IOException, so restore returns false
        // without changing anything.
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFile(context)))) {
            Map<String, ?> values = (Map<String, ?>) in.readObject();
            // Both objects are read before anything is deleted, so a file that fails to read
            // leaves the table and the preferences as they were.
            List<Map<String, String>> rows = (List<Map<String, String>>) in.readObject();
            // Every existing settings row is deleted and the file's rows are inserted in its
            // place.
            context.getContentResolver().delete(AliasStore.SETTINGS_URI, null, null);
            for (Map<String, String> row : rows) {
                ContentValues columns = new ContentValues();
                for (Map.Entry<String, String> column : row.entrySet()) {
                    columns.put(column.getKey(), column.getValue());
                }
                context.getContentResolver().insert(AliasStore.SETTINGS_URI, columns);
            }
            SharedPreferences.Editor editor = prefs(context).edit();
            // Every non-kept key is removed, so preferences set after the backup and missing from
            // the file do not survive the restore.
            for (String key : prefs(context).getAll().keySet()) {
                if (!KEPT.contains(key)) {
                    editor.remove(key);
                }
            }
            for (Map.Entry<String, ?> entry : values.entrySet()) {
                Object value = entry.getValue();
                // Only the value types getAll can return are written back; a value of any other
                // type is skipped.
                if (value instanceof Boolean) {
                    editor.putBoolean(entry.getKey(), (Boolean) value);
                } else if (value instanceof Integer) {
                    editor.putInt(entry.getKey(), (Integer) value);
                } else if (value instanceof Long) {
                    editor.putLong(entry.getKey(), (Long) value);
                } else if (value instanceof Float) {
                    editor.putFloat(entry.getKey(), (Float) value);
                } else if (value instanceof String) {
                    editor.putString(entry.getKey(), (String) value);
                } else if (value instanceof Set) {
                    editor.putStringSet(entry.getKey(), (Set<String>) value);
                }
            }
            // commit returns whether the preferences were written; the settings rows have already
            // been replaced by this point, whatever it returns.
            return editor.commit();
        } catch (IOException | ClassNotFoundException e) {
            AppLog.error(TAG, "restore failed: " + e);
            return false;
        }
    }
}
