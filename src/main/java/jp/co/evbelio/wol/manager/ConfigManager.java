/*
 * Holds one process-wide shutdown flag. init clears it at app start, requestAppDestroy sets it,
 * and CallbackManager checks it before running queued JavaScript callbacks.
 */
package jp.co.evbelio.wol.manager;

/** 状態を保持 */
public class ConfigManager {

    private static ConfigManager sSingleton = null;

    private boolean mIsAppDestroyed = false;

    public static ConfigManager getInstance() {
        if (sSingleton == null) {
            sSingleton = new ConfigManager();
        }
        return sSingleton;
    }

    /** アプリ起動時に呼ぶ */
    public void init() {
        mIsAppDestroyed = false;
    }

    /** 終了処理のフラグ参照 */
    public boolean isAppDestroyed() {
        return mIsAppDestroyed;
    }

    /** 終了処理の要求 */
    public void requestAppDestroy() {
        mIsAppDestroyed = true;
    }
}
