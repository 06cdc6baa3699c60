/*
 * Forwards each call unchanged to android.util.Log at the matching level: v to verbose, and debug,
 * info, warn and error to d, i, w and e.
 */
package core.mail.app.log;

import android.util.Log;

/**
 * The app's log levels, written to android.util.Log.
 */
public final class AppLog {

    private AppLog() {
    }

    public static void v(String tag, String msg) {
        Log.v(tag, msg);
    }

    public static void debug(String tag, String msg) {
        Log.d(tag, msg);
    }

    public static void info(String tag, String msg) {
        Log.i(tag, msg);
    }

    public static void warn(String tag, String msg) {
        Log.w(tag, msg);
    }

    public static void error(String tag, String msg) {
        Log.e(tag, msg);
    }
}
