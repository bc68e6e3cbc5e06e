/*
 * Stand-in for the Google Mobile Ads (AdMob) error: no ad network on this machine, and the
 * RewardedAd stand-in never fails, so nothing makes one.
 */
package com.google.android.gms.ads;

public class AdError {
}
