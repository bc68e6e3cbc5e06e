/*
 * Holds an access token string with its issue and expiry times, and reports whether the token is
 * still usable or has lapsed by comparing the expiry with the device clock.
 */
package jp.co.evbelio.wol.ateamid;

public final class AccessToken {
    /**
     * アクセストークン.
     */
    public final String mToken;
    /**
     *　発行日時
     */
    public final long mCreateAt;
    /**
     * アクセストークンの有効期限.
     */
    public final long mExpiresAt;

    public AccessToken(String token, long createAt, long expiresAt) {
        mToken = token;
        mCreateAt = createAt;
        mExpiresAt = expiresAt;
    }

    /**
     * アクセストークンが有効期限切れでないか確認する.
     */
    public boolean isAvailable() {
        // A null or empty token counts as neither available nor expired, so both checks return
        // false for it.
        if (mToken == null || mToken.length() == 0) {
            return false;
        }

        // mExpiresAt is taken as seconds: an expiry of 100 becomes 100000 ms and is compared with
        // the current milliseconds.
        return mExpiresAt*1000 >= System.currentTimeMillis();
    }

    /**
     * アクセストークンの有効期限切れを確認する
     */
    public boolean isExpired() {
        if (mToken == null || mToken.length() == 0) {
            return false;
        }

        return mExpiresAt*1000 < System.currentTimeMillis();
    }
}
