package core.mail.app;

import android.content.Context;

/**
 * What this edition may do. Everything beyond the free edition needs the paid package installed
 * or a licence that the licence check stored.
 */
public class AccountPrefs {
    private final Context context;

    public AccountPrefs(Context context) {
        this.context = context;
    }

    /** No gas tank limits the scans. */
    public boolean isUnlimited() {
        return PebbleActions.isPackageInstalled(context, AppConstants.PAID_PACKAGE_NAME)
                || PebbleActions.isLicensed(context);
    }
}
