/*
 * Stand-in for the Google Mobile Ads (AdMob) load error: no ad network on this machine, and the
 * RewardedAd stand-in never fails to load, so nothing makes one.
 */
package com.google.android.gms.ads;

public class LoadAdError extends AdError {
}
