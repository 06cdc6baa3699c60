/*
 * Builds the add-account list on each call, pairing each account type number with its label and
 * icon resources.
 */
package core.mail.app.model.account.types;

import core.mail.app.Drawables;
import core.mail.app.Strings;

import java.util.Vector;

/**
 * The kinds of account offered, in the order the list shows them.
 */
public final class AccountOptions {

    private AccountOptions() {
    }

    /**
     * Returns a new Vector each time, so a caller may change it freely. The list runs in insertion
     * order, not type order, so outlook (8) follows other (7). Type 0 is the one AccountTypes maps
     * to server type 3.
     */
    public static Vector<AccountOption> getAll() {
        Vector<AccountOption> options = new Vector<>();
        options.add(new AccountOption(0, Strings.type_exchange, Drawables.ic_account_exchange));
        options.add(new AccountOption(1, Strings.type_google, Drawables.ic_account_google));
        options.add(new AccountOption(2, Strings.type_yahoo, Drawables.ic_account_yahoo));
        options.add(new AccountOption(3, Strings.type_aol, Drawables.ic_account_aol));
        options.add(new AccountOption(4, Strings.type_icloud, Drawables.ic_account_icloud));
        options.add(new AccountOption(5, Strings.type_hotmail, Drawables.ic_account_hotmail));
        options.add(new AccountOption(6, Strings.type_gmx, Drawables.ic_account_gmx));
        options.add(new AccountOption(7, Strings.type_other, Drawables.ic_account_other));
        options.add(new AccountOption(8, Strings.type_outlook, Drawables.ic_account_outlook));
        options.add(new AccountOption(9, Strings.type_zoho, Drawables.ic_account_zoho));
        return options;
    }
}
