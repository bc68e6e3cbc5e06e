/*
 * Stand-in for the Google Mobile Ads (AdMob) reward listener: no ad network on this machine (see
 * rewarded.RewardedAd).
 */
package com.google.android.gms.ads;

import com.google.android.gms.ads.rewarded.RewardItem;

public interface OnUserEarnedRewardListener {
    void onUserEarnedReward(RewardItem rewardItem);
}
