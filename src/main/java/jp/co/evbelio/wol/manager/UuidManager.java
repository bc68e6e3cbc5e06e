/*
 * Provides a per-install identifier, generated once as a random UUID and kept in the app's private
 * shared preferences. getEncodedUUID returns its SHA-1 form from StringUtils.sha1. In debug
 * staging builds, a value set through setUUID overrides the stored one.
 */
package jp.co.evbelio.wol.manager;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import java.security.NoSuchAlgorithmException;
import java.util.UUID;

import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.StringUtils;
import jp.co.tordalix.util.Trace;

public class UuidManager {

    private static UuidManager sInstance;
    /**
     * Static and shared by all instances; getUUID overwrites it with the stored value unless the
     * staging override applies.
     */
    private static String mUuid;

    public static UuidManager getInstance() {
        if (sInstance == null) {
            sInstance = new UuidManager();
        }
        return sInstance;
    }

    public static void setUUID(final String uuid) {
        mUuid = uuid;
    }

    public String getEncodedUUID(Context context) {
        try {
            return StringUtils.sha1(getUUID(context));
        } catch (NoSuchAlgorithmException e) {
            Trace.log(Log.ERROR, "sha1 error : ", e);
            // If SHA-1 is unavailable, the raw UUID is returned instead of a hash.
            return getUUID(context);
        }
    }

    public String getUUID(Context context) {
        if (Trace.isDebugStaging() && mUuid != null) {
            return mUuid;
        }
        SharedPreferences prefs
                = context.getSharedPreferences(context.getString(R.string.prefs_app_name), Context.MODE_PRIVATE);
        mUuid = prefs.getString(context.getString(R.string.prefs_uuid), "");
        // A missing key yields the empty default, which triggers generating and persisting a new
        // UUID, so later calls return the same value.
        if (mUuid.equals("")) {
            mUuid = UUID.randomUUID().toString();
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString(context.getString(R.string.prefs_uuid), mUuid);
            editor.commit();
        }
        return mUuid;
    }
}
