/*
 * Stand-in for the Google Mobile Ads (AdMob) rewarded ad load callback: no ad network on this
 * machine (see RewardedAd).
 */
package com.google.android.gms.ads.rewarded;

import com.google.android.gms.ads.LoadAdError;

public abstract class RewardedAdLoadCallback {
    public void onAdLoaded(RewardedAd rewardedAd) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
