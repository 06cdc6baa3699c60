package core.mail.app;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import core.mail.app.log.AppLog;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Backs the settings (the default preferences) up to a file in the app's files folder.
 */
public final class SettingsBackup {
    private static final String TAG = SettingsBackup.class.getName();
    private static final long DAY = 24L * 60 * 60 * 1000;
    public static final String FILE_NAME = "settings.bak";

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
        return System.currentTimeMillis() - prefs(context).getLong("backup_time", 0) > DAY;
    }

    /** Writes every preference to the file; false when that fails. */
    public static boolean backup(Context context) {
        prefs(context).edit().putLong("backup_time", System.currentTimeMillis()).commit();
        try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(getFile(context)))) {
            out.writeObject(new HashMap<>(prefs(context).getAll()));
            return true;
        } catch (IOException e) {
            AppLog.error(TAG, "backup failed: " + e);
            return false;
        }
    }

    /** Puts back every preference of the file; false when there is none or it can't be read. */
    @SuppressWarnings("unchecked")
    public static boolean restore(Context context) {
        try (ObjectInputStream in = new ObjectInputStream(new FileInputStream(getFile(context)))) {
            SharedPreferences.Editor editor = prefs(context).edit().clear();
            for (Map.Entry<String, ?> entry : ((Map<String, ?>) in.readObject()).entrySet()) {
                Object value = entry.getValue();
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
            return editor.commit();
        } catch (IOException | ClassNotFoundException e) {
            AppLog.error(TAG, "restore failed: " + e);
            return false;
        }
    }
}
