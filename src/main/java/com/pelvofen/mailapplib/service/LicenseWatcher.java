/*
 * Wraps the checker from Licensing. setListener hands the checker a callback: its method a records
 * the licence through PebbleActions.onLicensed and then calls onAllow, while b and c both end in
 * onDeny. close drops the listener and the checker, so a callback arriving later reaches no
 * listener.
 */
package com.pelvofen.mailapplib.service;

import android.content.Context;

import com.google.android.vending.licensing.d_2;
import com.google.android.vending.licensing.e;

import core.mail.app.Licensing;
import core.mail.app.PebbleActions;

/**
 * Asks the licence checker about this install and tells its listener the answer.
 */
public class LicenseWatcher {

    public interface Listener {
        void onAllow();

        void onDeny();
    }

    private final Context context;
    private d_2 checker;
    private Listener listener;

    public LicenseWatcher(Context context) {
        this.context = context;
        // May be null, and then setListener only stores the listener.
        checker = Licensing.getChecker();
    }

    /** Runs the check; an allowed licence is stored before the listener hears of it. */
    public void setListener(Listener listener) {
        this.listener = listener;
        if (checker == null) {
            return;
        }
        checker.g(new e() {
            @Override
            public void a(int reason, int code, String data) {
                PebbleActions.onLicensed(context);
                // The outer field is read when the callback runs, so after close no listener is
                // called, though the licence is still recorded.
                if (LicenseWatcher.this.listener != null) {
                    LicenseWatcher.this.listener.onAllow();
                }
            }

            @Override
            public void b(int errorCode) {
                deny();
            }

            @Override
            public void c(int reason, int code, String data) {
                deny();
            }
        });
    }

    private void deny() {
        if (listener != null) {
            listener.onDeny();
        }
    }

    public void close() {
        listener = null;
        checker = null;
    }
}
