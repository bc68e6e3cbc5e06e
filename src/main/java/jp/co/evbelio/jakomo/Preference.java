/*
 * Keeps the app's saved sign-in data in one private SharedPreferences file: the token and secret
 * pair, the relationship status, a timestamp and a UUID. Every method opens the same file through
 * getPreferences, and every write ends with commit, so changes are written before the method
 * returns. getAccessToken gives back the stored tokens only when a UUID is present; otherwise it
 * deletes the sign-in entries and returns an empty pair, so saveUuid has to run before saved
 * tokens are used. The status is stored as the enum constant's name and read back by name, with
 * fallbacks for missing or unknown values.
 */
package jp.co.evbelio.jakomo;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;

import jp.co.evbelio.jakomo.jakomo4j.People.Status;
import jp.co.evbelio.jakomo.jakomo4j.http.AccessToken;

/**
 * SharedPreferencesに必要な情報を保存する
 *
 */
public class Preference {
	
	/**
	 * Name of the preferences file; the key constants below name the entries inside it.
	 */
	private static final String NAME = "Jakomo";
	private static final String STATUS = "status";
	private static final String OAUTH_TOKEN = "oauth_token";
	private static final String OAUTH_TOKEN_SECRET = "oauth_token_secret";
	private static final String TIMESTAMP = "timestamp"; 
	private static final String UUID = "uuid";
	
	/**
	 * Created on the first getInstance call; the object holds no data of its own, since everything
	 * lives in the preferences file.
	 */
	private static Preference mPreference;
    
    private Preference() {
    	
    }
    
    public static Preference getInstance() {
    	if (mPreference == null) {
    		mPreference = new Preference();
    	}
    	
    	return mPreference;
    }
 
    /**
     * SharedPreferencesに保存されている認証用トークンのセット、ステータス、タイムスタンプを削除する
     * @param context
     */
    public void clearAuthPreference(Context context) {
    	// All four removals go into one editor and one commit, so they are applied together; the
    	// UUID entry is kept.
    	SharedPreferences.Editor editor = getPreferences(context).edit();
    	editor.remove(OAUTH_TOKEN);
    	editor.remove(OAUTH_TOKEN_SECRET);
    	editor.remove(STATUS);
    	editor.remove(TIMESTAMP);
    	editor.commit();
    }
 
    /**
     * SharedPreferencesに保存されているアプリ向けの認証用トークンを取得する
     * @param context
     * @return SharedPreferencesに保存されているアプリ向けのアクセストークン
     */
	public AccessToken getAccessToken(Context context) {	
		// UUIDがnullだった場合は不完全な保存データと判断し認証データを消去する
		if (getUuid(context) == null) {
			// A missing UUID marks the saved sign-in data as incomplete, so the token, secret,
			// status and timestamp are wiped here.
			clearAuthPreference(context);
			// Returns an empty pair instead of null, so callers always receive an AccessToken
			// object.
			return new AccessToken("", "");
		}
		
		SharedPreferences pref = getPreferences(context);
		// A missing key gives an empty string for that half of the pair.
		return new AccessToken(pref.getString(OAUTH_TOKEN, ""), pref.getString(OAUTH_TOKEN_SECRET, ""));
	}
	
	/**
	 * SharedPreferenceのインスタンスを取得する
	 * @param context
	 * @return SharedPreference
	 */
	public SharedPreferences getPreferences(Context context) {
		// MODE_PRIVATE keeps the file readable only by this app.
		return context.getSharedPreferences(NAME, Context.MODE_PRIVATE);  
	}
	
	/**
	 * SharedPreferencesに保存されているアプリへの関係性を取得する
	 * @param context
	 * @return 関係性、preferenceがnullあった場合はunknown
	 */
	public Status getStatus(Context context) {
		SharedPreferences pref = getPreferences(context);	
		return getStatus(pref);
	}
	
	/**
	 * 保存されているタイムスタンプを取得する
	 * @param context
	 * @param nullValue 保存されていない場合に返す値
	 * @return タイムスタンプ
	 */
	public long getTimestamp(Context context, long nullValue) {
		SharedPreferences pref = getPreferences(context);	
		// nullValue is returned when no timestamp is saved; for example, getTimestamp(ctx, -1)
		// returns -1 until updateTimestamp has run.
		return pref.getLong(TIMESTAMP, nullValue);
	}
	
	/**
	 * UUIDを取得する
	 * @param context
	 * @return UUID
	 */
	public String getUuid(Context context) {
		SharedPreferences pref = getPreferences(context);	
		// Defaults to null rather than an empty string; getAccessToken relies on that null to
		// detect a missing UUID.
		return pref.getString(UUID, null);
	}
	
	/**
	 * oauth_token, oauth_token_secretを保存している場合、
	 * その2つのみを削除する
	 *
	 * @param context
	 */
	@Deprecated
	public void removeToken(Context context) {
		SharedPreferences pref = getPreferences(context);        
		Editor editor = pref.edit();
		
		// Only the token and secret are removed; unlike clearAuthPreference, the status and
		// timestamp stay.
		if (pref.contains(OAUTH_TOKEN)) {
			editor.remove(OAUTH_TOKEN);
		}
		
		if (pref.contains(OAUTH_TOKEN_SECRET)) {
			editor.remove(OAUTH_TOKEN_SECRET);
		}
		
		editor.commit();
	}
	
	/**
	 * アクセストークンとアプリへの関係性を保存する
	 * @param context
	 * @param accessToken
	 * @param status
	 */
	public void saveAccessToken(Context context, AccessToken accessToken, Status status) {
		// Stores the constant's name, which getStatus later turns back into the enum with valueOf.
		saveAccessToken(context, accessToken, status.name());
	}
	
	/**
	 * UUIDを保存する
	 * @param context
	 * @param uuid
	 */
	public void saveUuid(Context context, String uuid) {
		SharedPreferences pref = getPreferences(context);        
		Editor editor = pref.edit();
		// clearAuthPreference does not remove this value, so it survives a sign-out.
		editor.putString(UUID, uuid);
		editor.commit();
	}
	
	/**
	 * タイムスタンプを現在時刻に更新する
	 * @param context
	 */
	public void updateTimestamp(Context context) {
		SharedPreferences pref = getPreferences(context);        
		Editor editor = pref.edit();
		// Stores milliseconds since the epoch.
		editor.putLong(TIMESTAMP, System.currentTimeMillis());
		editor.commit();
	}
	
	/**
	 * preferenceからstatusを取得する
	 * @param pref
	 * @return 関係性、nullの場合はunknown
	 */
	private Status getStatus(SharedPreferences pref) {
		if (pref == null) {
			return Status.unknown;
		}
        
		Status status;
    	try {
    		// If nothing is saved, the result is notlogin; if the saved text names no constant,
    		// valueOf throws and the result is unknown.
    		status = Status.valueOf(pref.getString(STATUS, Status.notlogin.name()));
    	} catch(IllegalArgumentException e) {
    		status = Status.unknown;
    	}
    	
    	return status;
	}
	
	/**
	 * アクセストークンとアプリへの関係性を保存する
	 * @param context
	 * @param accessToken
	 * @param status
	 */
	private void saveAccessToken(Context context, AccessToken accessToken, String status) {
		SharedPreferences pref = getPreferences(context);        
		Editor editor = pref.edit();
		// accessToken must not be null; the token, secret and status are written in one commit.
		editor.putString(OAUTH_TOKEN, accessToken.getToken());
		editor.putString(OAUTH_TOKEN_SECRET, accessToken.getTokenSecret());

		editor.putString(STATUS, status);
		editor.commit();
	}
	
	/**
	 * アプリへの関係性を更新する
	 * @param context
	 * @param status アプリへの関係性
	 */
	public void updateStatus(Context context, Status status) {
		// Saved by name, so the value matches what getStatus parses.
		updateStatus(context, status.name());
	}
	
	/**
	 * アプリへの関係性を更新する
	 * @param context
	 * @param status アプリへの関係性の名前
	 */
	private void updateStatus(Context context, String status) {
		SharedPreferences pref = getPreferences(context);        
		Editor editor = pref.edit();
		// Changes only the status and leaves the tokens and timestamp as they are.
		editor.putString(STATUS, status);
		
		editor.commit();
	}
}
