/*
 * Maps an account type to its server type: type 0 gives 3, and type 5 gives 1.
 */
package core.mail.app.model.account.types;

/**
 * The server type an account type signs in with: 3 Exchange for Exchange accounts, else 1 IMAP.
 */
public final class AccountTypes {

    private AccountTypes() {
    }

    public static int getServerType(int type) {
        return type == 0 ? 3 : 1;
    }
}
