/*
 * g calls back at once, passing NOT_LICENSED as both reason and code.
 */
package com.google.android.vending.licensing;

/**
 * Stand-in for the licence library's checker, under the name the app calls it by. No licence
 * server is reached: it holds no licence (f) and every check (g) answers "not allowed".
 */
public class d_2 {
    /** The "not licensed" reason the callback gets. */
    public static final int NOT_LICENSED = 0x0231;

    public boolean f() {
        return false;
    }

    public void g(e callback) {
        callback.c(NOT_LICENSED, NOT_LICENSED, null);
    }
}
