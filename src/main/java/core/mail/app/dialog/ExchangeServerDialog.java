/*
 * Reuses ServerTypeDialog unchanged but for choices(), so the list, Cancel and the listener calls
 * behave the same. The value 3 matches the server type AccountTypes gives Exchange accounts.
 */
package core.mail.app.dialog;

import core.mail.app.Strings;

/**
 * Asks how an Exchange account is reached: Exchange Web Services (3) or IMAP (1).
 */
public class ExchangeServerDialog extends ServerTypeDialog {

    public static ExchangeServerDialog newInstance(Listener listener) {
        ExchangeServerDialog dialog = new ExchangeServerDialog();
        dialog.setListener(listener);
        return dialog;
    }

    @Override
    protected int[][] choices() {
        return new int[][]{{Strings.exchange_ews, 3}, {Strings.imap, 1}};
    }
}
