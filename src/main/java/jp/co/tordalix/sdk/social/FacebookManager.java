/*
 * Singleton social manager built on the Facebook SDK Session API: it opens a read session, posts
 * to the user's feed, and reports login and logout to the app's server. When the session opens,
 * the status callback asks the Graph API for the user and reads the access token. Only if no token
 * was stored yet does it save the token to private SharedPreferences and send it to the server.
 * Server calls go through FacebookAsyncTask: the token is put in JSON, encrypted with
 * RsaKeyManager's shared key, Base64-encoded as parameter "ec" and posted to a URL from
 * ResourceManager. The reply's "result" then picks onAuthComplete or onFailed. init must run
 * before getInstance.
 */
package jp.co.tordalix.sdk.social;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Base64;
import android.util.Log;

import com.facebook.FacebookRequestError;
import com.facebook.HttpMethod;
import com.facebook.Request;
import com.facebook.Request.GraphUserCallback;
import com.facebook.RequestAsyncTask;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.Session.StatusCallback;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;

import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.manager.RsaKeyManager;
import jp.co.evbelio.wol.util.BladeCryptoException;
import jp.co.evbelio.wol.util.RC4;
import jp.co.tordalix.util.Trace;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class FacebookManager extends SocialPlatformManager {
	/**
	 * Set only by init, and each init call replaces it.
	 */
	static private FacebookManager	sInstance = null;
	private static final String PREFERENCE_NAME = "facebook_pref";
	private static final String ACCESS_TOKEN = "access_token";
	/**
	 * Permission names that post compares against the session's permissions before publishing.
	 */
	private static final List PERMISSIONS = Arrays.asList("publish_stream", "ads_management");
	/**
	 * Set by login and used by post for publish-permission requests. It is null until login runs.
	 */
	private Activity	mActivity;
	Context mContext;

	String mAccessToken;
	/**
	 * A single callback per manager, reused for every session open.
	 */
	private StatusCallback statusCallback = new SessionStatusCallback(this);

	public static FacebookManager getInstance(){
		if( sInstance == null ){
			// Throws instead of creating lazily, because the constructor needs a Context that only
			// init supplies.
			throw new RuntimeException("call init() before getInstance.");
		}
		return sInstance;
	}

	public static void init( Context context ){
		sInstance = new FacebookManager( context );
	}

	private FacebookManager( Context context ){
		mContext = context;
	}


	@Override
	public void prepare() {
	}


	@Override
	public void login(Activity activity) {
		// Reuses the active session if there is one, otherwise creates one bound to the activity,
		// and makes it active in both cases.
		Session session = Session.getActiveSession();

		if (session == null) {
			session = new Session(activity);
		}

		Session.setActiveSession(session);

		// A session whose token was loaded from the cache is opened for read straight away.
		if(session.getState().equals(SessionState.CREATED_TOKEN_LOADED)){
			session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
		}

		// A session that is neither opened nor closed gets openForRead. An opened or closed one
		// goes through openActiveSession with allowLoginUI set to true. Every path reports state
		// changes to statusCallback.
		if(!session.isOpened() && !session.isClosed()){
			session.openForRead(new Session.OpenRequest(activity).setCallback(statusCallback));
		} else {
			Session.openActiveSession(activity, true, statusCallback);
		}

		mActivity = activity;

	}

	/**
	 * セッションがオープンなのかをチェックする.
	 * @return
	 */
	public boolean isSessionOpened() {
		// A missing active session counts as not opened.
		boolean result = false;
		Session session = Session.getActiveSession();
		if (session == null) {
			result = false;
		} else {
			result = session.isOpened();
		}

		return result;
	}

	@Override
	public void logout() {
		// Closes the session and clears the SDK token if it is still open, then blanks the stored
		// token in both branches so isAuthed returns false. The server is told only by httpLogout.
		Session session = Session.getActiveSession();

		if(session != null) {
			if (!session.isClosed()) {
				session.closeAndClearTokenInformation();
			}
			Editor editor = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
			editor.putString(ACCESS_TOKEN, "");
			editor.commit();
		} else {
			Editor editor = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
			editor.putString(ACCESS_TOKEN, "");
			editor.commit();
		}
	}


	@Override
	public boolean isAuthed()
	{
		// Auth state comes only from the stored preference, not from the session. An empty string,
		// which is both the default and the value written by logout, means not authed.
		SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		String accessToken = pref.getString(ACCESS_TOKEN, "");
		if ("".equals(accessToken)) {
			return false;
		}
		return true;
	}

	private boolean isSubsetOf(Collection<String> subset, Collection<String> superset) {

		return true;
	}

	private class SessionStatusCallback implements Session.StatusCallback {
		final FacebookManager manager;

		SessionStatusCallback( FacebookManager facebookManager ) {
			manager = facebookManager;
		}

		@Override
		public void call(Session session, SessionState state, Exception exception) {
			// Only opened states start the /me request. Other states and the exception argument
			// are ignored.
			if (state.isOpened()) {
				Request.executeBatchAsync(
						Request.newMeRequest(session, new GraphUserCallback() {

							// callback after Graph API response with user object
							@Override
							public void onCompleted(GraphUser user, Response response) {
								// The token is read from the active session rather than the
								// callback's session argument, and the user object is not used.
								mAccessToken = Session.getActiveSession().getAccessToken();
								Trace.log(Log.DEBUG, "access token obtained");

								// Registration with the server happens only when no token has been
								// stored yet. Once one is stored, later callbacks only refresh
								// mAccessToken.
								if (!isAuthed()) {
									Editor editor = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE).edit();
									editor.putString(ACCESS_TOKEN, mAccessToken);
									editor.commit();

									FacebookAsyncTask	facebook_task = new FacebookAsyncTask( manager, mContext );
									ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
									try {
										JSONObject obj = new JSONObject();
										obj.put("token", mAccessToken);
										// Example: {"token":"<token>"} is turned into bytes in the
										// platform charset, encrypted by RC4.encrypt, then encoded
										// with Base64.DEFAULT, which wraps lines, and sent as
										// "ec".
										String b64 = Base64.encodeToString(RC4.encrypt(obj.toString().getBytes(), RsaKeyManager.getInstance().getSharedKey()), Base64.DEFAULT);
										params.add(new BasicNameValuePair("ec", b64));
										facebook_task.setParams( params );
										facebook_task.setUrl( ResourceManager.getInstance().getUrl("facebook_post_url") );
										facebook_task.setAction( SOCIAL_ACTION_LOGIN );

										facebook_task.execute((Void[])null);
									} catch (JSONException e) {
										Trace.log(Log.ERROR, "", e);
										manager.onFailed("facebook", null, null, SOCIAL_ACTION_LOGIN);
									} catch (BladeCryptoException e) {
										Trace.log(Log.ERROR, "", e);
										manager.onFailed("facebook", null, null, SOCIAL_ACTION_LOGIN);
									}
								}

							}
						}
						));
			}
		}
	}

	@Override
	public void post(String message){
		// Without an active session nothing is posted and no callback runs.
		Session session = Session.getActiveSession();

		if(session != null){
			List<String> permissions = session.getPermissions();
			if(!isSubsetOf(PERMISSIONS, permissions)){
				session.requestNewPublishPermissions(new Session.NewPermissionsRequest(mActivity, PERMISSIONS));
			}
			Bundle params = new Bundle();
			params.putString("message", message);
			// The callback only logs either the error message or the new post id. Nothing is
			// passed on to listeners.
			Request.Callback callback = new Request.Callback() {
				@Override
				public void onCompleted(Response response) {
					FacebookRequestError error = response.getError();
					if (error != null) {
						Trace.log(Log.ERROR, error.getErrorMessage());
					} else {
						JSONObject graphResponse = response.getGraphObject().getInnerJSONObject();
						String postId = null;
						try {
							// A missing "id" leaves postId null, and null is then logged.
							postId = graphResponse.getString("id");
						} catch (JSONException e) {
							Trace.log(Log.ERROR, "JSON error " + e.getMessage());
						}
						Trace.log(Log.DEBUG, postId);
					}
				}
			};

			// Posts the message parameter to the Graph path me/feed on the active session.
			Request request = new Request(session, "me/feed", params, HttpMethod.POST, callback);

			RequestAsyncTask task = new RequestAsyncTask(request);
			task.execute((Void[])null);

		}

	}


	@Override
	public void httpLogout(){
		SharedPreferences pref = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
		// May be the empty string if logout already ran. It is sent unchanged.
		String accessToken = pref.getString(ACCESS_TOKEN, "");

		FacebookAsyncTask	facebook_task = new FacebookAsyncTask( this, mContext );
		ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
		try {
			JSONObject obj = new JSONObject();
			obj.put("token", accessToken);
			String b64 = Base64.encodeToString(RC4.encrypt(obj.toString().getBytes(), RsaKeyManager.getInstance().getSharedKey()), Base64.DEFAULT);
			params.add(new BasicNameValuePair("ec", b64));
			facebook_task.setParams( params );
			// Same encrypted "ec" format as login, but sent to facebook_logout_url with the LOGOUT
			// action. The task reports the outcome.
			facebook_task.setUrl( ResourceManager.getInstance().getUrl("facebook_logout_url") );
			facebook_task.setAction( SOCIAL_ACTION_LOGOUT );

			facebook_task.execute((Void[])null);
		} catch (JSONException e) {
			Trace.log(Log.ERROR, "", e);
			onFailed("facebook", null, null, SOCIAL_ACTION_LOGOUT);
		} catch (BladeCryptoException e) {
			Trace.log(Log.ERROR, "", e);
			onFailed("facebook", null, null, SOCIAL_ACTION_LOGOUT);
		}
	}

	/**
	 * Single-use task. setUrl, setParams and setAction must be called before execute.
	 * doInBackground posts the request and parses the reply, and onPostExecute reports the outcome
	 * on the UI thread.
	 */
	static class FacebookAsyncTask extends AsyncTask<Void, Void, String>{
		final FacebookManager manager;

		ArrayList	mParams;
		String		mUrl;
		int			mAction;
		/**
		 * Optional "message" and "url" from the server reply. They stay null when absent or when
		 * parsing fails, and are forwarded to the listener.
		 */
		String mMessage = null;
		String mResultUrl = null;
		BladeApiClient	mApiClient; // 通信用モジュール

		public FacebookAsyncTask( FacebookManager manager, Context context ){
			this.manager = manager;
			mApiClient = new BladeApiClient( context );
		}

		protected String doInBackground( Void...params ){

			// Every failure path leaves "Fail", which makes onPostExecute call onFailed.
			String result = "Fail";

			// Server push token data.
			try {
				HttpResponse response = mApiClient.post( mUrl, mParams );

				if (response != null ){
					HttpEntity entity = response.getEntity();
					try {
						// The reply body is decrypted with the same shared key and parsed as UTF-8
						// JSON. A missing "result" throws JSONException and keeps "Fail".
						byte[] decData = RC4.decrypt(EntityUtils.toByteArray(entity), RsaKeyManager.getInstance().getSharedKey());
						JSONObject json = new JSONObject(new String(decData, "UTF-8"));
						result = json.getString("result");
						// isNull is true both for a missing key and for a JSON null.
						if (!json.isNull("message")) {
							mMessage = json.getString("message");
						}
						if (!json.isNull("url")) {
							mResultUrl = json.getString("url");
						}
					} catch (BladeCryptoException e) {
						Trace.log(Log.ERROR, "", e);
					} catch (JSONException e) {
						Trace.log(Log.ERROR, "", e);
					}

				}
			} catch (BladeApiException e) {
			} catch (IOException e) {
			} finally {
				// The client is shut down here on every path, so the null check in onPostExecute
				// usually finds nothing left to do.
				mApiClient.shutdownHttpAPI();
				mApiClient	=	null;
			}
			return result;
		}

		protected void onPostExecute(String result) {
			Trace.log( Log.DEBUG, "result: " + result);
			if( mApiClient != null ){
				mApiClient.shutdownHttpAPI();
				mApiClient	=	null;
			}
			// Only the exact string "Success" counts. Anything else goes to onFailed with whatever
			// message and URL were parsed.
			if ("Success".equals(result)) {
				manager.onAuthComplete( "facebook", mMessage, mResultUrl, mAction );
			}
			else {
				manager.onFailed("facebook", mMessage, mResultUrl, mAction);
			}
		}

		public void setUrl( String url ){
			mUrl = url;
		}

		public void setAction( int action ){
			mAction = action;
		}

		public void setParams( ArrayList params ){
			mParams = params;
		}


	}

}
