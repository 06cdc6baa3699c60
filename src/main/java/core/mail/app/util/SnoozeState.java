/*
 * Reports whether the "snooze" preference holds a deadline later than now; with no value stored it
 * reads 0, so the answer is false.
 */
package core.mail.app.util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Preference "snooze" holds the time, in ms, until which alerts and scans rest.
 */
public final class SnoozeState {

    private SnoozeState() {
    }

    public static boolean isSnoozed(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong("snooze", 0) > System.currentTimeMillis();
    }
}
