package core.mail.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;

import com.pelvofen.mailapplib.activity.ApActivity;

import core.common.util.UiUtils;

/**
 * What this edition may do. Everything beyond the free edition needs the paid package installed
 * or a licence that the licence check stored.
 */
public class AccountPrefs {
    /** More than one account. */
    public static final int FEATURE_ACCOUNTS = 1;

    private final Context context;

    public AccountPrefs(Context context) {
        this.context = context;
    }

    /** No gas tank limits the scans. */
    public boolean isUnlimited() {
        return isUnlocked(0);
    }

    /** Whether this install may use that feature: only the paid edition or a licence unlock it. */
    public boolean isUnlocked(int feature) {
        return PebbleActions.isPackageInstalled(context, AppConstants.PAID_PACKAGE_NAME)
                || PebbleActions.isLicensed(context);
    }

    /** Says the feature needs the paid edition and offers the upgrade screen. */
    public void promptUpgrade(Activity activity, int feature) {
        new AlertDialog.Builder(activity)
                .setTitle(Strings.upgrade_title)
                .setMessage(feature == FEATURE_ACCOUNTS ? Strings.upgrade_accounts : Strings.upgrade_text)
                .setPositiveButton(Strings.upgrade, (dialog, which) -> UiUtils.startActivity(activity, ApActivity.class))
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }
}
