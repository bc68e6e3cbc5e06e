/*
 * Keeps the application ID given to setAppID; the constructor stores nothing from its context.
 */
package jp.co.evbelio.wol.common;

import android.content.Context;

/** アプリケーションの起動設定を保持 */
public class BladeOptions {

    /** アプリケーションID */
    private String mAppID;

    public BladeOptions(Context context) {
    }

    public void setAppID(String appID) {
        mAppID = appID;
    }
}
