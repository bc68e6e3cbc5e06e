/*
 * Stand-in for the Google Mobile Ads (AdMob) ad request: no ad network on this machine; the
 * request carries no targeting.
 */
package com.google.android.gms.ads;

public class AdRequest {
    private AdRequest() {
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
