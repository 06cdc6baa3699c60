/*
 * Answers what this install may use, and handles the permission prompts its settings need. Every
 * unlock question comes down to isUnlocked, which looks for the paid package and for the licence
 * flag that PebbleActions stores. Permission checks and requests share one mapping from request
 * code to permission, so the code passed to requestPermission comes back in the activity's
 * permission-result callback.
 */
package core.mail.app;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.pelvofen.mailapplib.activity.ApActivity;

import core.common.util.UiUtils;

/**
 * What this edition may do. Everything beyond the free edition needs the paid package installed
 * or a licence that the licence check stored.
 */
public class AccountPrefs {
    /** More than one account. */
    public static final int FEATURE_ACCOUNTS = 1;
    /** Request codes of the permissions the settings ask for. */
    public static final int REQUEST_VIBRATE = 3;
    public static final int REQUEST_STORAGE = 9;

    private final Context context;

    public AccountPrefs(Context context) {
        this.context = context;
    }

    /** No gas tank limits the scans. */
    public boolean isUnlimited() {
        return isUnlocked(0);
    }

    /** The paid edition is installed or licensed. */
    public boolean isPurchased() {
        return isUnlocked(0);
    }

    private static String permission(int code) {
        // Any code other than REQUEST_VIBRATE maps to the storage permission.
        return code == REQUEST_VIBRATE ? Manifest.permission.VIBRATE : Manifest.permission.WRITE_EXTERNAL_STORAGE;
    }

    public boolean hasPermission(int code) {
        // VIBRATE is a normal permission granted at install, so only the storage check can change
        // at run time.
        return ContextCompat.checkSelfPermission(context, permission(code)) == PackageManager.PERMISSION_GRANTED;
    }

    public void requestPermission(Activity activity, int code) {
        // The code is also the request code, so the result callback receives the same number back.
        ActivityCompat.requestPermissions(activity, new String[]{permission(code)}, code);
    }

    /** Whether this install may use that feature: only the paid edition or a licence unlock it. */
    public boolean isUnlocked(int feature) {
        // Both checks run on every call; the licence part only reads the flag onLicensed stored
        // and runs no new check.
        return PebbleActions.isPackageInstalled(context, AppConstants.PAID_PACKAGE_NAME)
                || PebbleActions.isLicensed(context);
    }

    /** Says the feature needs the paid edition and offers the upgrade screen. */
    public void promptUpgrade(Activity activity, int feature) {
        // FEATURE_ACCOUNTS gets its own message and every other feature the general one; the
        // positive button opens ApActivity and cancel just closes the dialog.
        new AlertDialog.Builder(activity)
                .setTitle(Strings.upgrade_title)
                .setMessage(feature == FEATURE_ACCOUNTS ? Strings.upgrade_accounts : Strings.upgrade_text)
                .setPositiveButton(Strings.upgrade, (dialog, which) -> UiUtils.startActivity(activity, ApActivity.class))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
