/*
 * Abstract base for one social platform. Subclasses supply prepare, login, logout, httpLogout,
 * post and isAuthed, and call onAuthComplete or onFailed to report results. Those methods pass
 * each result to the single registered listener. With no listener set, results are silently
 * dropped, and setting a new listener replaces the old one.
 */
package jp.co.tordalix.sdk.social;

import android.app.Activity;

abstract public class SocialPlatformManager {
	public static final int SOCIAL_ACTION_LOGIN		= 1;
	public static final int SOCIAL_ACTION_LOGOUT	= 2;
	private OnSocialListener mSocialListener;
	
	public abstract void prepare();
	public void onAuthComplete(String name, String msg, String token, int requestType) {
		if (mSocialListener != null) {
			mSocialListener.onAuthComplete(name, msg, token, requestType);
		}
	}
	public void onFailed(String name, String msg, String token, int requestType) {
		if (mSocialListener != null) {
			mSocialListener.onFailed(name, msg, token, requestType);
		}
	}
	public void setSocialListener(OnSocialListener listener) {
		mSocialListener = listener;
	}
	public void onFailed(Throwable e) {
		if (mSocialListener != null) {
			mSocialListener.onFailed(e);
		}
	}
	public abstract void login(Activity act)  throws SocialPlatformException;
	public abstract void logout();
	public abstract void httpLogout();
	public abstract void post(String msg)  throws SocialPlatformException;
	public abstract boolean isAuthed();
}
