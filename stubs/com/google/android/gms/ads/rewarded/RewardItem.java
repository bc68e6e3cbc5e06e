/*
 * Stand-in for the Google Mobile Ads (AdMob) reward item: no ad network on this machine (see
 * RewardedAd).
 */
package com.google.android.gms.ads.rewarded;

public interface RewardItem {
}
