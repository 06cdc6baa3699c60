/*
 * Holds one entry of the add-account list; label and iconRes are resource ids, which
 * AccountOptions fills from Strings and Drawables.
 */
package core.mail.app.model.account.types;

/**
 * One kind of account the user can add: its type, its label and its icon.
 */
public class AccountOption {
    public final int type;
    public final int label;
    public final int iconRes;

    public AccountOption(int type, int label, int iconRes) {
        this.type = type;
        this.label = label;
        this.iconRes = iconRes;
    }
}
