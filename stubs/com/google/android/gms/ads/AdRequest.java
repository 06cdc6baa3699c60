/*
 * The request carries no settings, and each d() call returns a new empty one.
 */
package com.google.android.gms.ads;

/**
 * Stand-in for the ads SDK's ad request, under the names the app calls it by: d() builds it.
 */
public class AdRequest {

    public static class Builder {
        public AdRequest d() {
            return new AdRequest();
        }
    }
}
