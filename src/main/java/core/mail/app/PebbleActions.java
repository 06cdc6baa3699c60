package core.mail.app;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import core.mail.app.log.AppLog;
import core.mail.app.provider.AliasStore;

/**
 * The app's shared actions and the rows its settings lists are built from.
 */
public final class PebbleActions {
    private static final String TAG = PebbleActions.class.getName();

    private PebbleActions() {
    }

    /** The background of a checked row. */
    public static int getCheckedColor(Context context) {
        return ContextCompat.getColor(context, R.color.checked);
    }

    /** Tells the observers of ALERTS_URI, such as the alert player, that the alerts changed. */
    public static void notifyAlertsChanged(Context context) {
        context.getContentResolver().notifyChange(AliasStore.ALERTS_URI, null);
    }

    /**
     * The OAuth2 token of the device's Google account with this name, for IMAP's XOAUTH2; null
     * when the device has no such account or no token is given.
     */
    public static String getAccessToken(Context context, String user) {
        AccountManager manager = AccountManager.get(context);
        for (Account account : manager.getAccountsByType("com.google")) {
            if (account.name.equalsIgnoreCase(user)) {
                try {
                    return manager.blockingGetAuthToken(account, "oauth2:https://mail.google.com/", true);
                } catch (Exception e) {
                    AppLog.error(TAG, "no access token: " + e.getMessage());
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Inflated list rows. Value rows show their value in Ids.txt_preview, check rows hold Ids.chk
     * and colour rows show the colour in Ids.lyt_preview. A hint of 0 means no hint.
     */
    public static final class Rows {

        private Rows() {
        }

        private static View inflate(Context context, int layout) {
            return LayoutInflater.from(context).inflate(layout, null);
        }

        private static View labelled(Context context, int layout, int label, int hint) {
            View row = inflate(context, layout);
            ((TextView) row.findViewById(Ids.txt)).setText(label);
            TextView hintView = row.findViewById(Ids.txt_hint);
            if (hintView != null) {
                if (hint != 0) {
                    hintView.setText(hint);
                } else {
                    hintView.setVisibility(View.GONE);
                }
            }
            return row;
        }

        public static View createSpacer(Context context) {
            return inflate(context, Layouts.row_spacer);
        }

        public static View createFooter(Context context, int text) {
            View row = inflate(context, Layouts.row_footer);
            ((TextView) row.findViewById(Ids.txt)).setText(text);
            return row;
        }

        public static View createHeader(Context context, int text) {
            View row = inflate(context, Layouts.row_header);
            ((TextView) row.findViewById(Ids.txt)).setText(text);
            return row;
        }

        public static View createRow(Context context, int label, String value, int hint) {
            View row = labelled(context, Layouts.row_value, label, hint);
            ((TextView) row.findViewById(Ids.txt_preview)).setText(value);
            return row;
        }

        public static View createCheckRow(Context context, int label, int hint) {
            return labelled(context, Layouts.row_check, label, hint);
        }

        public static View colorRow(Context context, int label) {
            return labelled(context, Layouts.row_color, label, 0);
        }

        public static View bottomRow(Context context) {
            return inflate(context, Layouts.row_bottom);
        }
    }
}
