/*
 * Stand-in for the Tapjoy SDK's connection: no ad network on this machine. requestTapjoyConnect
 * keeps the app id and user id; showOffers opens no offer wall, it logs what it would have shown.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

import java.util.Hashtable;

public class TapjoyConnect {
    private static final String TAG = "TapjoyConnect";
    private static TapjoyConnect sInstance;

    private final String mAppId;
    private String mUserId;

    private TapjoyConnect(String appId, String userId) {
        mAppId = appId;
        mUserId = userId;
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey, Hashtable<String, String> flags) {
        sInstance = new TapjoyConnect(appId, flags.get("user_id"));
    }

    public static TapjoyConnect getTapjoyConnectInstance() {
        return sInstance;
    }

    public void setUserID(String userId) {
        mUserId = userId;
    }

    public void showOffers() {
        Log.i(TAG, "offer wall of app " + mAppId + " for user " + mUserId + ": no ad network on this machine");
    }
}
