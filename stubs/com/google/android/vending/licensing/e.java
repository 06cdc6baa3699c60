/*
 * The stub checker only ever calls c.
 */
package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's result callback, under the name the app calls it by: a is
 * allowed, b an application error, c not allowed.
 */
public interface e {
    void a(int reason, int code, String data);

    void b(int errorCode);

    void c(int reason, int code, String data);
}
