/*
 * Signs the user in to Twitter through OAuth in a WebView dialog, keeps the resulting access token
 * in private SharedPreferences, reports login and logout to the app's server, and posts statuses
 * or images with the stored token. login builds the dialog and WebView, then getAuthorizationURL
 * starts TwitterOAuthTask, which fetches a request token off the main thread and loads its
 * authentication page. When the WebView reaches the callback URL, saveAccessToken starts
 * TwitterOAuthPost to trade the verifier for an access token, save it, and send it through
 * TwitterResultPost, whose server reply ends in onAuthComplete or onFailed. The tasks share state
 * through the manager's fields, so mDialog, mWebView, mOAuth and mRequestToken must be set in that
 * order before each task reads them; init must run before getInstance.
 */
package jp.co.tordalix.sdk.social;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Base64;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.api.BladeApiClient;
import jp.co.evbelio.wol.api.BladeApiException;
import jp.co.evbelio.wol.common.BladeConsts;
import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.manager.RsaKeyManager;
import jp.co.evbelio.wol.util.BladeCryptoException;
import jp.co.evbelio.wol.util.RC4;
import jp.co.tordalix.util.Trace;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.auth.AccessToken;
import twitter4j.auth.OAuthAuthorization;
import twitter4j.auth.RequestToken;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.media.ImageUpload;
import twitter4j.media.ImageUploadFactory;
import twitter4j.media.MediaProvider;

public class TwitterManager extends SocialPlatformManager {
    /**
     * Name of the query parameter read from the callback URL once the user has approved access.
     */
    private static final String OAUTH_VERIFIER = "oauth_verifier";
    /**
     * Preference file and keys for the stored token; an empty string stands for "not stored"
     * throughout the class.
     */
    private static final String PREFERENCE_NAME = "twitter_pref";
    private static final String ACCESS_TOKEN = "access_token";
    private static final String ACCESS_TOKEN_SECRET = "access_token_secret";

    /**
     * Set only by init; getInstance throws until then.
     */
    private static TwitterManager sInstance;

    final Context mContext;
    /**
     * Prefix that marks the end of the web sign-in: the WebView client and saveAccessToken both
     * test URLs with startsWith against it.
     */
    public String mCallbackURL;

    /**
     * Cached copy of the stored token; post and the uploads rebuild it from preferences when it is
     * null.
     */
    AccessToken mAccessToken;
    /**
     * Written by TwitterOAuthTask and read later by TwitterOAuthPost, so it must survive between
     * the two tasks on the same instance.
     */
    RequestToken mRequestToken;
    OAuthAuthorization mOAuth;
    Dialog mDialog;
    WebView mWebView = null;

    /**
     * Each task's onPostExecute sets its own field back to null when it finishes.
     */
    TwitterOAuthTask mOAuthTask = null;
    TwitterOAuthPost mOAuthPost = null;
    TwitterUploadImage mUploadImage = null;

    private TwitterManager(Context context) {
        mContext = context;
        mCallbackURL = BladeConsts.getTwitterCallbackURL(mContext);
    }

    /**
     * The authorization carries only the consumer key and secret, with no access token, so a fresh
     * request token can be asked for. Callers must set mDialog and mWebView first, because
     * TwitterOAuthTask's onPostExecute uses both.
     */
    private void getAuthorizationURL() {
        ConfigurationBuilder cb = new ConfigurationBuilder();
        cb.setOAuthConsumerKey(BladeConsts.getTwitterConsumerKey(mContext))
          .setOAuthConsumerSecret(BladeConsts.getTwitterConsumerSercret(mContext))
          .setUseSSL(true);
        mOAuth = new OAuthAuthorization(cb.build());
        mOAuth.setOAuthAccessToken(null);

        mOAuthTask = new TwitterOAuthTask(this);
        mOAuthTask.execute();
    }

    public static TwitterManager getInstance() {
        if (sInstance == null) {
            throw new RuntimeException("call init() before getInstance.");
        }
        return sInstance;
    }

    public static void init(Context context) {
        // Each call replaces the instance; in-memory state of the previous one, such as
        // mAccessToken, is not carried over.
        sInstance = new TwitterManager(context);
    }

    @Override
    public void httpLogout() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(ACCESS_TOKEN, "");

        TwitterResultPost post = new TwitterResultPost(this, mContext);

        ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
        try {
            JSONObject obj = new JSONObject();
            obj.put("token", token);
            // The JSON text, for example {"token":"abc"}, is turned into bytes with the platform
            // default charset, passed to RC4.encrypt with the shared key, and Base64-encoded with
            // DEFAULT flags, which break long output into lines.
            String crypted = Base64.encodeToString(RC4.encrypt(obj.toString().getBytes(), RsaKeyManager.getInstance().getSharedKey()), Base64.DEFAULT);
            params.add(new BasicNameValuePair("ec", crypted));

            post.setParams(params);
            post.setUrl(ResourceManager.getInstance().getUrl("twitter_logout_url"));
            post.setAction(SOCIAL_ACTION_LOGOUT);
            post.execute();
        } catch (JSONException e) {
            Trace.log(Log.ERROR, "", e);
            // Failures before the request is sent are reported at once, with no message and no
            // URL.
            onFailed("twitter", null, null, SOCIAL_ACTION_LOGOUT);
        } catch (BladeCryptoException e) {
            Trace.log(Log.ERROR, "", e);
            onFailed("twitter", null, null, SOCIAL_ACTION_LOGOUT);
        }
    }

    @Override
    public boolean isAuthed() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);

        String token = prefs.getString(ACCESS_TOKEN, "");
        String secret = prefs.getString(ACCESS_TOKEN_SECRET, "");
        // Only checks that both values are non-empty; the token is not checked with Twitter.
        if ("".equals(token) || "".equals(secret))
            return false;
        return true;
    }

    @Override
    public void login(Activity activity) throws SocialPlatformException {
        // The dialog is not shown here; TwitterOAuthTask shows it only after the authentication
        // URL has been obtained.
        mDialog = new Dialog(activity);
        mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);

        mWebView = getWebView(activity);
        mDialog.setContentView(mWebView);
        mDialog.getWindow().setLayout(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        getAuthorizationURL();
    }

    @Override
    public void logout() {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor edit = prefs.edit();
        edit.putString(ACCESS_TOKEN, "");
        edit.putString(ACCESS_TOKEN_SECRET, "");
        edit.commit();
        mAccessToken = null;
    }

    @Override
    public void post(String message) throws SocialPlatformException {
        // With no stored token, prepareAccessToken throws and the status is not sent. updateStatus
        // makes its network call on the calling thread.
        if (mAccessToken == null) {
            Trace.log(Log.DEBUG, "mAccessToken is null");
            prepareAccessToken();
        }
        Twitter twitter = new TwitterFactory().getInstance();
        twitter.setOAuthConsumer(BladeConsts.getTwitterConsumerKey(mContext), BladeConsts.getTwitterConsumerSercret(mContext));
        twitter.setOAuthAccessToken(mAccessToken);
        try {
            twitter.updateStatus(message);
        } catch (TwitterException e) {
            throw new SocialPlatformException(e);
        }
    }

    /**
     * Empty; TwitterOAuthPost calls it right after saving a new token.
     */
    @Override
    public void prepare() {
    }

    /**
     * Returns true as soon as the task is started; whether the upload worked is only logged by
     * TwitterUploadImage. The file's existence is not checked here.
     */
    public boolean uploadImage(File image, String message) throws SocialPlatformException {
        if (mAccessToken == null) {
            Trace.log(Log.DEBUG, "mAccessToken is null");
            prepareAccessToken();
        }

        mUploadImage = new TwitterUploadImage(this, image, message);
        mUploadImage.execute();
        return true;
    }

    /**
     * Runs on the calling thread and returns true only when the file exists and upload returns
     * without a TwitterException; a missing file or a failed upload gives false.
     */
    public boolean uploadImageTwitpic(File image, String message) throws SocialPlatformException {
        boolean isSucceeded = false;
        if (mAccessToken == null) {
            Trace.log(Log.DEBUG, "mAccessToken is null");
            prepareAccessToken();
        }

        if (image.exists()) {
            Trace.log(Log.DEBUG, "doUploadToTwitpic: Image file found");

            Configuration cfg = new ConfigurationBuilder()
                .setMediaProvider(MediaProvider.TWITPIC.toString())
                .setMediaProviderAPIKey("YOUR_TWITPIC_API_KEY") // your API KEY
                .setOAuthConsumerKey(BladeConsts.getTwitterConsumerKey(mContext))
                .setOAuthConsumerSecret(BladeConsts.getTwitterConsumerSercret(mContext))
                .setOAuthAccessToken(mAccessToken.getToken())
                .setOAuthAccessTokenSecret(mAccessToken.getTokenSecret())
                .build();

            ImageUploadFactory imageUploadFactory = new ImageUploadFactory(cfg);
            ImageUpload imageUpload = imageUploadFactory.getInstance();

            String url;
            try {
                // The returned URL is only logged.
                url = imageUpload.upload(image, message); // upload to twitpic
                Trace.log(Log.DEBUG,"doUploadToTwitpic: uploaded" + url);
                isSucceeded = true;
            } catch (TwitterException e) {
                Trace.log(Log.DEBUG,"doUploadToTwitpic: " + e.toString());
            }
        } else {
            Trace.log(Log.DEBUG, "doUploadToTwitpic: File not found");
        }
        return isSucceeded;
    }

    /**
     * Both values must be non-empty: for example, token "abc" with secret "" throws before any
     * AccessToken is built.
     */
    private void prepareAccessToken() throws SocialPlatformException {
        SharedPreferences prefs = mContext.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
        String token = prefs.getString(ACCESS_TOKEN, "");
        String tokenSecret = prefs.getString(ACCESS_TOKEN_SECRET, "");
        if (token.length() == 0 || tokenSecret.length() == 0) {
            Trace.log(Log.DEBUG, "token is null || tokenSecret is null");
            throw new SocialPlatformException("token is null or tokenSecret is null");
        }

        try {
            mAccessToken = new AccessToken(token, tokenSecret);
        } catch (IllegalArgumentException e) {
            // An IllegalArgumentException from the AccessToken constructor is rethrown as the
            // platform exception so callers handle one type.
            throw new SocialPlatformException("wrong token or token secret", e);
        }
    }

    final void saveAccessToken(Uri uri) throws TwitterException {
        // Rejects anything that does not start with the callback prefix, including null.
        if (uri == null || !uri.toString().startsWith(mCallbackURL)) {
            throw new TwitterException("url is null or invalid");
        }

        String oauthVerifier = uri.getQueryParameter(OAUTH_VERIFIER);
        // With no oauth_verifier parameter nothing further happens, so neither onAuthComplete nor
        // onFailed is called from this path.
        if (oauthVerifier != null) {
            mOAuthPost = new TwitterOAuthPost(this);
            mOAuthPost.execute(oauthVerifier);
        }
    }

    /**
     * Only drops the references; running tasks are not cancelled.
     */
    public void destroyTwitterAsyncTask() {
        mOAuthTask = null;
        mOAuthPost = null;
    }

    public WebView getWebView(final Context context) {
        WebView view = new WebView(context);
        ((BladeActivity)context).resizeTwitterView(view);
        view.requestFocus(View.FOCUS_DOWN);
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                Trace.log(Log.DEBUG, url);
                // Pages of the sign-in flow pass through; only the callback URL is handled here.
                if (url.startsWith(mCallbackURL)) {
                    try {
                        // A token that is already stored skips the exchange, and the return also
                        // skips dismissing the dialog.
                        if (isAuthed()) return;
                        saveAccessToken(Uri.parse(url));
                    } catch (Exception ex) {
                        Trace.log(Log.ERROR, "", ex);
                    }
                    // Reached after a successful start of the exchange and after a logged
                    // exception alike.
                    mDialog.dismiss();
                }
            }
        });
        return view;
    }

    /**
     * Exchanges the request token and the verifier for an access token off the main thread, then
     * saves it and reports it to the server.
     */
    public static class TwitterOAuthPost extends AsyncTask<String, Void, AccessToken> {
        final TwitterManager manager;
        public TwitterOAuthPost(TwitterManager manager) {
            super();
            this.manager = manager;
        }

        @Override
        protected AccessToken doInBackground(String... params) {
            try {
                // On a TwitterException mAccessToken keeps its earlier value, which is returned;
                // on a first login that is null, so onPostExecute reports failure.
                manager.mAccessToken = manager.mOAuth.getOAuthAccessToken(manager.mRequestToken, params[0]);
            } catch (TwitterException e) {
                Trace.log(Log.ERROR, "", e);
            }
            return manager.mAccessToken;
        }
        @Override
        protected void onPostExecute(AccessToken result) {
            super.onPostExecute(result);
            if (result != null) {
                // A token saved in the meantime wins; this one is neither stored nor sent to the
                // server.
                if (manager.isAuthed())
                    return;

                SharedPreferences prefs = manager.mContext.getSharedPreferences(TwitterManager.PREFERENCE_NAME, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit = prefs.edit();
                edit.putString(TwitterManager.ACCESS_TOKEN, result.getToken());
                edit.putString(TwitterManager.ACCESS_TOKEN_SECRET, result.getTokenSecret());
                // Saved before the server call, so isAuthed is true even if that call later fails.
                edit.commit();

                manager.prepare();

                TwitterResultPost post = new TwitterResultPost(manager, manager.mContext);

                ArrayList<NameValuePair> params = new ArrayList<NameValuePair>();
                try {
                    JSONObject obj = new JSONObject();
                    obj.put("token", result.getToken());
                    // Same encoding as in httpLogout, but sent to the "twitter_post_url" resource
                    // with SOCIAL_ACTION_LOGIN.
                    String crypted = Base64.encodeToString(RC4.encrypt(obj.toString().getBytes(), RsaKeyManager.getInstance().getSharedKey()), Base64.DEFAULT);
                    params.add(new BasicNameValuePair("ec", crypted));

                    post.setParams(params);
                    post.setUrl(ResourceManager.getInstance().getUrl("twitter_post_url"));
                    post.setAction(SOCIAL_ACTION_LOGIN);
                    post.execute();
                } catch (JSONException e) {
                    Trace.log(Log.ERROR, "", e);
                    manager.onFailed("twitter", null, null, SOCIAL_ACTION_LOGIN);
                } catch (BladeCryptoException e) {
                    Trace.log(Log.ERROR, "", e);
                    manager.onFailed("twitter", null, null, SOCIAL_ACTION_LOGIN);
                }
            } else {
                manager.onFailed("twitter", null, null, SOCIAL_ACTION_LOGIN);
            }
            manager.mOAuthPost = null;
        }
    }

    /**
     * Fetches a request token bound to the callback URL and returns its authentication URL, or
     * null if the call throws or gives no token.
     */
    public static class TwitterOAuthTask extends AsyncTask<Void, Void, String> {
        final TwitterManager manager;
        public TwitterOAuthTask(TwitterManager manager) {
            super();
            this.manager = manager;
        }

        @Override
        protected String doInBackground(Void... v) {
            String url = null;
            try {
                // Stored on the manager so TwitterOAuthPost can use the same request token later.
                manager.mRequestToken = manager.mOAuth.getOAuthRequestToken(manager.mCallbackURL);
                if (manager.mRequestToken != null)
                    url = manager.mRequestToken.getAuthenticationURL();
            } catch (Exception e) {
                Trace.log(Log.ERROR, "", e);
            }
            return url;
        }
        @Override
        protected void onPostExecute(String result) {
            super.onPostExecute(result);
            if (result != null) {
                // Loading starts before the dialog is shown, so it opens on the sign-in page.
                manager.mWebView.loadUrl(result);
                manager.mDialog.show();
            } else {
                // On failure the dialog, never shown, is dismissed and the login is reported as
                // failed.
                manager.mWebView = null;
                manager.mDialog.dismiss();
                manager.onFailed("twitter", null, null, SOCIAL_ACTION_LOGIN);
            }
            manager.mOAuthTask = null;
        }
    }

    /**
     * BladeAPIをAsyncTask経由で実行する
     * 実行には事前にsetParamsで送信するPOSTデータを設定する必要がある
     * 実行完了後TwitterManagerのonAuthComplete/onFailedを呼び出す
     */
    static class TwitterResultPost extends AsyncTask<Void, Void, String> {
        /**
         * POST target, parameters and action are set through the setters below, which must run
         * before execute because doInBackground reads them.
         */
        final TwitterManager manager;
        BladeApiClient mApiClient;
        String mUrl;
        ArrayList mParams;
        String mMessage = null;
        String mResultUrl = null;
        int mAction;

        public TwitterResultPost(TwitterManager manager, Context context) {
            super();
            this.manager = manager;

            mApiClient = new BladeApiClient(context);
        }

        @Override
        protected String doInBackground(Void... arg0) {
            // Only the exact string "Success" counts as success in onPostExecute; "Fail" and any
            // other value the server returns both lead to onFailed.
            String result = "Fail";     //初期値
            try {
                HttpResponse res = mApiClient.post(mUrl, mParams);
                // A null response returns "Fail" at once; the finally block still shuts the client
                // down.
                if (res == null) {
                    return result;
                }
                try {
                    // The reply body is decrypted with the same shared key and read as UTF-8 JSON.
                    // A missing "result" key throws JSONException and leaves "Fail"; "message" and
                    // "url" are optional and stay null when absent or JSON null.
                    byte[] decrypted = RC4.decrypt(EntityUtils.toByteArray(res.getEntity()), RsaKeyManager.getInstance().getSharedKey());
                    JSONObject jsonResult = new JSONObject(new String(decrypted, "UTF-8"));
                    result = jsonResult.getString("result");
                    if (!jsonResult.isNull("message"))
                        mMessage = jsonResult.getString("message");
                    if (!jsonResult.isNull("url"))
                        mResultUrl = jsonResult.getString("url");
                } catch (BladeCryptoException e) {
                    Trace.log(Log.ERROR, "", e);
                } catch (JSONException e) {
                    Trace.log(Log.ERROR, "", e);
                }
            } catch (BladeApiException e) {
                // API実行時にエラーが起こった場合（サーバからの戻りが問題アリの場合）
            } catch (IOException e) {

            } finally {
                // Runs whatever the outcome, so by the time onPostExecute runs the client is
                // normally already null.
                mApiClient.shutdownHttpAPI();
                mApiClient = null;
            }
            return result;
        }

        @Override
        protected void onPostExecute(String result) {
            Trace.log(Log.DEBUG, "result: " + result);

            // Shuts the client down only if doInBackground left it set.
            if (mApiClient != null) {
                mApiClient.shutdownHttpAPI();
                mApiClient = null;
            }

            // The server's message and URL, if any, are passed to both callbacks along with the
            // action.
            if ("Success".equals(result)) {
                manager.onAuthComplete("twitter", mMessage, mResultUrl, mAction);
            } else {
                manager.onFailed("twitter", mMessage, mResultUrl, mAction);
            }
        }

        /**
         * POST先のURL
         */
        public void setUrl(String url) {
            mUrl = url;
        }

        /**
         * サーバへ送信するパラメーター
         */
        public void setParams(ArrayList params) {
            // The list is handed to BladeApiClient.post as it is, so it must hold the "ec" pair
            // before execute.
            mParams = params;
        }

        /**
         * SocialPlatformManagerへどのアクションか伝えるイベント
         */
        public void setAction(int action) {
            mAction = action;
        }
    }

    /**
     * Uploads an image with a status message through twitter4j's Twitter media provider, using the
     * manager's cached access token.
     */
    public static class TwitterUploadImage extends AsyncTask<Void, Void, Boolean> {
        final TwitterManager manager;
        File mImage;
        String mMessage;
        public TwitterUploadImage(TwitterManager manager, File image, String message) {
            super();
            this.manager = manager;
            mImage = image;
            mMessage = message;
        }
        @Override
        protected Boolean doInBackground(Void... params) {
            // Reads manager.mAccessToken on the background thread, so it must be non-null when the
            // task runs; uploadImage ensures this through prepareAccessToken.
            Configuration cfg = new ConfigurationBuilder()
            .setMediaProvider(MediaProvider.TWITTER.toString())
            .setOAuthConsumerKey(BladeConsts.getTwitterConsumerKey(manager.mContext))
            .setOAuthConsumerSecret(BladeConsts.getTwitterConsumerSercret(manager.mContext))
            .setOAuthAccessToken(manager.mAccessToken.getToken())
            .setOAuthAccessTokenSecret(manager.mAccessToken.getTokenSecret()).build();
            ImageUploadFactory factory = new ImageUploadFactory(cfg);
            ImageUpload upload = factory.getInstance();
            try {
                upload.upload(mImage, mMessage);
                Trace.log(Log.DEBUG, "doUploadToTwitpic: uploaded");
            } catch (TwitterException e) {
                Trace.log(Log.DEBUG, "doUploadToTwitpic: " + e.toString());
                // A failed upload gives false, but onPostExecute does not pass the result on to
                // any caller.
                return false;
            }
            return true;
        }
        @Override
        protected void onPostExecute(Boolean b) {
            super.onPostExecute(b);
            // Only clears the manager's reference; the Boolean result is not used.
            manager.mUploadImage = null;
        }
    }
}
