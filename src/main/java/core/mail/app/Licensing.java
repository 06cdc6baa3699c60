/*
 * Hands out a new d_2 on every call to getChecker, so no checker instance is shared between
 * callers.
 */
package core.mail.app;

import com.google.android.vending.licensing.d_2;

/**
 * The licence checker the app asks.
 */
public final class Licensing {

    private Licensing() {
    }

    public static d_2 getChecker() {
        return new d_2();
    }
}
