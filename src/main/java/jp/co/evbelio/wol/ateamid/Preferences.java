/*
 * Persists the login callback URL and the registered account id in a private SharedPreferences
 * file named by baseName, writing each change synchronously with commit.
 */
package jp.co.evbelio.wol.ateamid;

import android.content.Context;
import android.content.SharedPreferences;

public class Preferences {
    private static final String KEY_AUTHORIZED_URL = "authorized_url";
    private static final String KEY_REGISTER_ATEAM_ID = "register_ateamid";

    private final SharedPreferences mPrefs;
    private final Context mContext;

    public Preferences(Context context, String baseName) {
        // Keeping the application context avoids holding on to the activity passed in.
        mContext = context.getApplicationContext();
        mPrefs = mContext.getSharedPreferences(baseName, Context.MODE_PRIVATE);
    }

    public void clearAteamId() {
        mPrefs.edit().remove(KEY_REGISTER_ATEAM_ID).commit();
    }

    public void clearAuthorizedUrl() {
        mPrefs.edit().remove(KEY_AUTHORIZED_URL).commit();
    }

    public long getAteamId() {
        // 0 is returned when nothing was saved, which AteamIdManager reads as not registered.
        return mPrefs.getLong(KEY_REGISTER_ATEAM_ID, 0);
    }

    public String getAuthorizedUrl() {
        // An empty string, not null, comes back when no URL is stored.
        return mPrefs.getString(KEY_AUTHORIZED_URL, "");
    }

    public void saveAteamId(final long ateamid) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putLong(KEY_REGISTER_ATEAM_ID, ateamid);
        editor.commit();
    }

    public void saveAuthorizedUrl(final String url) {
        final SharedPreferences.Editor editor = mPrefs.edit();
        editor.putString(KEY_AUTHORIZED_URL, url);
        editor.commit();
    }
}
