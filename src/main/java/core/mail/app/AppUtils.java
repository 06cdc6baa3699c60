/*
 * Prepares first-run data, then leaves a marker file holding the data version at the root of
 * external storage and tells the media scanner about it. PebbleActions.initialize runs first, so
 * the default profile is chosen before the marker is written.
 */
package core.mail.app;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import core.mail.app.log.AppLog;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Setting up the app's data.
 */
public final class AppUtils {
    private static final String TAG = AppUtils.class.getName();

    private AppUtils() {
    }

    /** The default data, and the marker file in external storage holding that data version. */
    public static void init(Context context, int version) {
        PebbleActions.initialize(context);
        // Writing at the external storage root can fail, for example without the storage
        // permission; that failure is only logged.
        File marker = new File(Environment.getExternalStorageDirectory(), AppConstants.EXTERNAL_FILE_NAME);
        // Each call replaces the file's content with the version as decimal text, e.g. 7 becomes
        // the single character 7.
        try (FileWriter out = new FileWriter(marker)) {
            out.write(Integer.toString(version));
        } catch (IOException e) {
            AppLog.warn(TAG, "no marker file: " + e);
        }
        // Runs even when the write failed.
        notifyFileChanged(context, Uri.fromFile(marker));
    }

    /** Asks the media scanner to look at that file again. */
    public static void notifyFileChanged(Context context, Uri uri) {
        context.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, uri));
    }
}
