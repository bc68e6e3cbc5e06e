package jp.co.evbelio.jakomo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.JsResult;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.UUID;

import jp.co.evbelio.jakomo.jakomo4j.Configuration;
import jp.co.evbelio.jakomo.jakomo4j.Jakomo;
import jp.co.evbelio.jakomo.jakomo4j.JakomoException;
import jp.co.evbelio.jakomo.jakomo4j.People;
import jp.co.evbelio.jakomo.jakomo4j.http.AccessToken;
import jp.co.evbelio.jakomo.jakomo4j.http.Callback;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpResponse;
import jp.co.evbelio.jakomo.jakomo4j.util.Log;

/**
 * OAuth認証を行うWebViewを提供する<br />
 * <br />
 * AndroidManifest.xml にOAuthActivityをActivityとして追加してください。<br />
 * AndroidManifest.xml 編集例<br />
 * <br />
 * <code>
 * &lt;activity android:name="jp.co.evbelio.jakomo.OAuth" /&gt;
 * </code>
 *
 */
public class OAuth extends BaseActivity implements Callback {


	/**
	 * 処理結果：オプトイン</br>
	 * mode=register であれば、<br />
	 * setResult と finish を呼んで終了します
	 */
	public static final int RESULT_BILLING_COMPLETE = (0x01 << 1) + 1;

	/**
	 * 処理結果：退会</br>
	 * mode=register 以外であれば、<br />
	 * setResult と finish を呼んで終了します
	 */
	public static final int RESULT_BILLING_UNREGISTER = (0x01 << 2);

	/**
	 * 処理結果：jakomo://billing/member のリンクをクリックした際の返り値
	 */
	public static final int RESULT_BILLING_MEMBER = (0x01 << 2) + 2;

	/**
	 * OAuth認証成功の返り値
	 */
	public static final int RESULT_OAUTH_SUCCESS = (0x01 << 0);

	/**
	 * OAuth認証失敗の返り値
	 */
	public static final int RESULT_OAUTH_FAILED = (0x01 << 0) + 1;

	/**
	 * ユーザが画面を離れた際の返り値
	 */
	public static final int RESULT_USER_LEAVE = (0x01 << 2) + 1;

	/**
	 * 返り値
	 */
	public static final int RESULT_LOGOUT_SUCCESS = (0x01 << 2) + 3;
	/**
	 * Together with the result codes above, the shift expressions give distinct values from 1 to
	 * 9. For example, RESULT_OAUTH_SUCCESS is 1, RESULT_BILLING_COMPLETE is 3 and
	 * RESULT_QUIT_SUCCESS is 9. None of them collides with RESULT_CANCELED (0).
	 */
	public static final int RESULT_LOGOUT_FAILED = (0x01 << 3);
	public static final int RESULT_QUIT_SUCCESS = (0x01 << 3) + 1;


	/**
	 * Meta-data key read from this activity's manifest entry in onUserLeaveHint.
	 */
	private static final String USER_LEAVE_NOTIFICATION = "user_leave_notification";

	/**
	 * Action codes returned by authorize and dispatched by the switch in shouldOverrideUrlLoading;
	 * OVERRIDE and UN_OVERRIDE map directly to returning true and false.
	 */
	public static final int OVERRIDE = 0;
	public static final int UN_OVERRIDE = 1;
	public static final int DO_NOTHING = 2;
	public static final int AUTHORIZE = 3;
	public static final int MEMBER_QUIT = 4;
	public static final int MAIL = 5;
	public static final int CLOSE = 6;
	public static final int LOGOUT = 7;
	protected static final String MAILTO = "mailto:";

	/**
	 * Intent extra keys written by startOAuthActivity and read back in onCreate.
	 */
	protected static final String BASE_URL = "baseUrl";
	protected static final String CONSUMER_KEY = "consumerKey";
	protected static final String CONSUMER_SECRET = "consumerSecret";
	protected static final String REQUIRE = "require";

	protected static final String OAUTH_TOKEN = "oauth_token";
	protected static final String OAUTH_VERIFIER = "oauth_verifier";

	protected static final String URL = "url";
	/**
	 * Serves both as the extra key for the Jakomo instance and as the name of the JavaScript
	 * interface exposed to pages.
	 */
	public static final String JAKOMO = "jakomo";
	protected static final String DEBUG = "debug";

	public static final int REQUEST_CODE = 0;

	/**
	 * Must match the "ateamid.xml" file name that hasSharedLoginData looks for in each package's
	 * shared_prefs directory.
	 */
	protected static final String PREFS_NAME = "ateamid";


	protected String mMemberId;
	protected Jakomo mJakomo;
	protected WebView mBrowser;

	/**
	 * Milliseconds, compared with the time elapsed since the stored timestamp; 2419200000 ms is 28
	 * days.
	 */
	protected static final long TOKEN_EXPIRATION = 2419200000L;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Default result, so closing the activity without a later setResult reports cancellation
		// to the caller.
		setResult(RESULT_CANCELED);
		setContentView(R.layout.auth_browser);
		mLoading = (ProgressBar) findViewById(R.id.ProgressBar);
		boolean require;
		boolean debug;
		Bundle bundle = getIntent().getExtras();

		// A non-empty "url" extra (set by openBrowser) selects plain browsing mode, and the login
		// extras are then ignored.
		String url = bundle.getString(URL);
		mJakomo = (Jakomo) bundle.getSerializable(JAKOMO);
		if (url != null && url.length() != 0) {
			browse(url);
			return;
		}
		String baseUrl = bundle.getString(BASE_URL);
		String consumerKey = bundle.getString(CONSUMER_KEY);
		String consumerSecret = bundle.getString(CONSUMER_SECRET);
		require = bundle.getBoolean(REQUIRE, false);
		debug = bundle.getBoolean(DEBUG, false);

		// In login mode, the Jakomo passed in the extras is replaced by a fresh unauthorized
		// instance built from the login extras.
		mJakomo = Jakomo.getUnOAuthAuthorizedInstance(baseUrl, consumerKey, consumerSecret, require, debug);
		AccessToken at = BaseActivity.getPreference().getAccessToken(getApplicationContext());
		// Shows the authorize page when the stored token is not usable or the user is only a trial
		// member. Otherwise the saved token is attached and success is returned at once, with no
		// UI.
		if (!at.isProper()|| isTrial(this)) {
			requestAndAuthorize();
		} else {
			mJakomo.getOAuthAuthorization().setAccessToken(at);
			setResult(RESULT_OAUTH_SUCCESS, new Intent().putExtra(JAKOMO, mJakomo));
			finish();
		}

	}

	/**
	 * Uses reflection to call a WebView method not in the public API, passing scale. It tries
	 * "adjustDefaultZoomDensity" first and falls back to "updateDefaultZoomDensity" only if no
	 * call succeeded. Every reflection failure is swallowed, so the view simply keeps its default
	 * zoom.
	 */
	private void resizeView(WebView view, int scale) {
		try {
			Class<?> c = Class.forName(WebView.class.getName());
			Method[] methods = c.getDeclaredMethods();
			boolean resized = false;
			for (Method method : methods) {
				if (method.getName().equalsIgnoreCase("adjustDefaultZoomDensity")) {
					try {
						method.setAccessible(true);
						method.invoke(view, scale);
						resized = true;
					} catch (InvocationTargetException e) {
					}

				}
			}
			if (resized) {
				return;
			}
			for (Method method : methods) {
				if (method.getName().equalsIgnoreCase("updateDefaultZoomDensity")) {
					try {
						method.setAccessible(true);
						method.invoke(view, scale);
					} catch (InvocationTargetException e) {
					}
				}
			}
		} catch (ClassNotFoundException e) {
		} catch (IllegalAccessException e) {
		} catch (NullPointerException e) {
		}
	}

	protected void registerCallback() {
		try {
			String url = mJakomo.getOAuthRequestToken().getAuthorizeUrl(mMemberId, getAndroidDeviceId(this),
					BaseActivity.getPreference().getAccessToken(this).getToken(), "jakomo://" + getPackageName() + ".Jakomo");
			mBrowser.loadUrl(url);
		} catch (JakomoException e) {
			setResult(RESULT_OAUTH_FAILED);
			finish();
		}
	}

	/**
	 * Handles the OAuth callback link. If either query parameter is missing or empty, it returns
	 * AUTHORIZE so that a fresh authorize page is requested. Otherwise it exchanges the parameters
	 * for an access token and always finishes, returning UN_OVERRIDE.
	 */
	protected int callback(Uri uri) {
		String token = uri.getQueryParameter(OAUTH_TOKEN);
		String verifier = uri.getQueryParameter(OAUTH_VERIFIER);
		Log.println(token +", " + verifier);
		if (token == null || verifier == null || token.length() == 0 || verifier.length() == 0) {
			return AUTHORIZE;
		}
		try {
			AccessToken at = mJakomo.getOAuthAccessToken(token, verifier, getAndroidDeviceId(this));

			// The token is stored as active first; updateStatus then overwrites the status with
			// the one the server reports. If updateStatus throws, the token stays saved but the
			// result is RESULT_OAUTH_FAILED.
			saveAccessToken(at);
			BaseActivity.getPreference().updateTimestamp(getApplicationContext());
			updateStatus(getApplicationContext(), mJakomo);
			setResult(RESULT_OAUTH_SUCCESS, new Intent().putExtra(JAKOMO, mJakomo));

			saveSharedLoginData(getApplicationContext());
		} catch (JakomoException e) {
			setResult(RESULT_OAUTH_FAILED);
		}
		finish();
		return UN_OVERRIDE;
	}


	/**
	 * Same URL construction as registerCallback, but it goes through browse, so the WebView is
	 * fully set up. Failing to get a request token ends the activity with RESULT_OAUTH_FAILED.
	 */
	protected void requestAndAuthorize() {
		try {
			String url = mJakomo.getOAuthRequestToken().getAuthorizeUrl(mMemberId, getAndroidDeviceId(this),
					BaseActivity.getPreference().getAccessToken(this).getToken(), "jakomo://" + getPackageName() + ".Jakomo");
			browse(url);
		} catch (JakomoException e) {
			setResult(RESULT_OAUTH_FAILED);
			finish();
		}
	}

	protected void browse(String url) {
		// Host of the first URL loaded; the link handler uses it to keep navigation on this host
		// inside the WebView.
		final String host = Uri.parse(url).getHost();
		int scale = calculateScale();
		mBrowser = (WebView) findViewById(R.id.browser);
		resizeView(mBrowser, scale);
		WebSettings settings = mBrowser.getSettings();
		// JavaScript is needed for the JavascriptInterface added below, while passwords and form
		// data are not saved and the cache is cleared before loading.
		settings.setJavaScriptEnabled(true);
		settings.setSavePassword(false);
		settings.setSaveFormData(false);
		settings.setPluginState(WebSettings.PluginState.ON);
		settings.setLoadWithOverviewMode(true);
		mBrowser.clearCache(true);
		mBrowser.addJavascriptInterface(new JavascriptInterface(this), JAKOMO);
		mBrowser.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView view, String url) {
				mLoading.setVisibility(View.GONE);
				// After the first page finishes, later loads show the second progress bar instead
				// of the full-screen one.
				mLoading = (ProgressBar) findViewById(R.id.ProgressBar2);
				mBrowser.setVisibility(View.VISIBLE);
				isLoading = false;

				LinearLayout ll = (LinearLayout) findViewById(R.id.background);
				ll.setBackgroundColor(Color.WHITE);
				Log.println("finished: " + url);
			}

			@Override
			public void onPageStarted(WebView view, String url, Bitmap favicon) {
				// isLoading stops onPageStarted from re-showing the bar while a load, for example
				// through redirects, is still in progress.
				if (!isLoading) {
					isLoading = true;
					mLoading.setVisibility(View.VISIBLE);
				}
				super.onPageStarted(view, url, favicon);
			}

			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				// Returning true keeps the WebView from loading the URL itself; returning false
				// lets it load.
				int result = authorize(url);
				Intent intent;
				switch(result) {
					case OVERRIDE:
						return true;
					case UN_OVERRIDE:
						return false;
					case AUTHORIZE:
						// requestAndAuthorize reconfigures the WebView and loads the authorize URL
						// through browse.
						requestAndAuthorize();
						return false;
					case MEMBER_QUIT:
						// Clears the stored auth info, marks the result as quit, and shows the
						// quit-complete page from Configuration.
						removeAuthInfo(OAuth.this);
						setResult(RESULT_QUIT_SUCCESS);
						Configuration conf = Configuration.getInstance();
						String quitCompleteUrl = conf.getQuitCompleteUrl();
						browse(quitCompleteUrl);
						return true;
					case MAIL:
						intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
						intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						startActivity(intent);
						return true;
					case CLOSE:
						finish();
						return false;
					case LOGOUT:
						// When mJakomo is null, nothing is returned here and control falls through
						// to the default handling below.
						if (mJakomo != null) {
							boolean success = logout(OAuth.this, mJakomo);
							setResult(success ? RESULT_LOGOUT_SUCCESS : RESULT_LOGOUT_FAILED);
							finish();
							return false;
						}
					case DO_NOTHING:
					default:
						// 開いたページと別のホストのページは、jakomoインターフェースを渡さないよう外部ブラウザで開く
						if (url.startsWith("http") && !TextUtils.equals(host, Uri.parse(url).getHost())) {
							intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
							startActivity(intent);
							return true;
						}
						return super.shouldOverrideUrlLoading(view, url);
				}
			}
		});
		mBrowser.setVisibility(View.VISIBLE);
		mBrowser.setWebChromeClient(new WebChromeClient() {
			@Override
			public boolean onJsAlert(WebView view, String url, String message, JsResult result) {
				return super.onJsAlert(view, url, message, result);
			}

			@Override
			public boolean onJsConfirm(WebView view, String url, String message, JsResult result) {
				return super.onJsConfirm(view, url, message, result);
			}
		});
		// Makes the activity window fill its parent in both directions.
		LayoutParams lp = new LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		getWindow().setLayout(lp.width, lp.height);
		// Any exception thrown by loadUrl is only logged, leaving the activity open.
		try {
			Log.println(url);
			mBrowser.loadUrl(url);
		} catch (Exception e) {
			Log.println(e.toString());
		}
	}

	protected void saveAccessToken(AccessToken at) {
		saveAccessToken(getApplicationContext(), at);
	}

	/**
	 * Matches URL prefixes in order. The cancel, billing-complete and billing-member branches call
	 * setResult and finish themselves, then fall through to UN_OVERRIDE at the end. Anything
	 * unmatched returns DO_NOTHING, which leads to the host check in shouldOverrideUrlLoading.
	 */
	public int authorize(String url) {
		Uri uri = Uri.parse(url);
		if (uri == null) {
			return DO_NOTHING;
		}
		String arg = uri.toString();
		if (arg.startsWith("jakomo://oauth/callback")) {
			return callback(uri);
		} else if (arg.startsWith("jakomo://oauth/authorize")) { // 認証画面
			return AUTHORIZE;
		} else if (arg.startsWith("jakomo://oauth/cancel")) { // キャンセル
			setResult(RESULT_CANCELED);
			finish();
		} else if (arg.startsWith("jakomo://oauth/logout")) { // ログアウト
			return LOGOUT;
		} else if (arg.startsWith("jakomo://link/external")) {
			// Opens the "url" query parameter in an external viewer after turning each "&amp;"
			// back into "&".
			startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(uri.getQueryParameter("url").replaceAll("&amp;", "&"))));
			return OVERRIDE;
		} else if (arg.startsWith("jakomo://billing/complete")) { // オプトイン・退会完了
			// mode=register gives RESULT_BILLING_COMPLETE; any other mode gives
			// RESULT_BILLING_UNREGISTER.
			if (uri.getQueryParameter("mode").equals("register")) {
				setResult(RESULT_BILLING_COMPLETE);
			} else {
				setResult(RESULT_BILLING_UNREGISTER);
			}
			finish();
		} else if (arg.startsWith(MAILTO)) { // メーラー
			return MAIL;
		} else if (arg.startsWith("jakomo://member/quit")) { // 会員辞退
			return MEMBER_QUIT;
		} else if (arg.startsWith("jakomo://app/return")) { // アプリに戻る
			return CLOSE;
		} else if (arg.startsWith("jakomo://billing/member")) { // OPTIN画面からのアプリに戻る
			setResult(RESULT_BILLING_MEMBER);
			finish();
		} else {
			return DO_NOTHING;
		}
		return UN_OVERRIDE;
	}

	/**
	 * Page width in pixels at the display density, taken as a percentage of the screen width. For
	 * example, 240 dpi gives 240/160 = 1.5 and 1.5*320 = 480, so a 480-pixel-wide screen gives
	 * 100. At 320 dpi and 720 pixels, 640/720*100 truncates to 88.
	 */
	private int calculateScale() {
		DisplayMetrics metrics = new DisplayMetrics();
		getWindow().getWindowManager().getDefaultDisplay().getMetrics(metrics);
		float baseScale = metrics.densityDpi * 1.f / DisplayMetrics.DENSITY_DEFAULT;
		float percentage = baseScale * 320;
		return (int) ((percentage / metrics.widthPixels) * 100);
	}

	/**
	 * Jakomo.AccessToken 永続化
	 *
	 * @deprecated <br />
	 *             Preference の使用を推奨。<br />
	 * @see #saveAccessToken(Context, AccessToken)
	 */
	@Deprecated
	protected static void saveAccessToken(Context context, AccessToken at) {
		// Saving through this helper always stores the status as active.
		BaseActivity.getPreference().saveAccessToken(context, at, People.Status.active);
	}

	protected static String makeUuid() {
		return UUID.randomUUID().toString();
	}

	protected boolean isLoading = false;
	protected ProgressBar mLoading;

	/**
	 * Runs the full check with checkTrial set to true.
	 */
	private static Jakomo authorized(Activity context, String baseUrl,
			String consumerKey, String consumerSecret, AccessToken at, boolean debug) {
		return authorized(context, baseUrl, consumerKey, consumerSecret, at, debug ,true);
	}

	/**
	 * Jakomo.AccessToken 永続化
	 *
	 * @deprecated <br />
	 *             Preference の使用を推奨。<br />
	 * @see #saveAccessToken(Context, AccessToken)
	 */
	@Deprecated
	protected static void saveTrialToken(Context context, AccessToken at) {
		// Stores the token with the trial status, which makes isTrial true and sends onCreate to
		// the authorize page.
		BaseActivity.getPreference().saveAccessToken(context, at, People.Status.trial);
	}

	/**
	 * Creates a UUID once, persists it and reuses it on later calls, then registers a trial member
	 * for it. The response becomes a trial token that is saved and returned. Any JakomoException
	 * yields null.
	 */
	protected static AccessToken executeTrialMember(Activity context, String url, String consumerKey, String consumerSecret, boolean require, boolean debug) {
		Jakomo jakomo;
		try {
			String uuid = BaseActivity.getPreference().getUuid(context);
			if (uuid == null) {
				uuid = makeUuid();
				BaseActivity.getPreference().saveUuid(context, uuid);
			}
			jakomo = Jakomo.getUnOAuthAuthorizedInstance(url, consumerKey, consumerSecret, require, debug);
			HttpResponse response = jakomo.executeTrialMember(uuid);
			AccessToken at = new AccessToken(response);
			saveTrialToken(context, at);
			return at;
		} catch (JakomoException e) {
			e.printStackTrace();
			return null;
		}
	}

	/**
	 * Starts this activity for a result in login mode; the outcome arrives in the caller's
	 * onActivityResult with REQUEST_CODE.
	 */
	private static void startOAuthActivity(final Activity context, String baseUrl, String consumerKey, String consumerSecret, boolean require, boolean debug) {
		Intent intent = new Intent();
		intent.setClass(context.getApplicationContext(), OAuth.class);
		intent.putExtra(CONSUMER_KEY, consumerKey);
		intent.putExtra(CONSUMER_SECRET, consumerSecret);
		intent.putExtra(BASE_URL, baseUrl);
		intent.putExtra(REQUIRE, require);
		intent.putExtra(DEBUG, debug);
		context.startActivityForResult(intent, REQUEST_CODE);
	}

	public static Jakomo doOAuth(Activity context, String url, String consumerKey, String consumerSecret) {
		// Passes false as reauthentication, which the next overload forwards as the require flag.
		return doOAuth(context, url, consumerKey, consumerSecret, false);
	}

	/**
	 * Builds an authorized Jakomo from the token, refreshes the stored status from the server and
	 * resets the timestamp. On a server error, a 401 or a timestamp older than TOKEN_EXPIRATION
	 * clears the auth info and returns null. Any other error still returns the instance, which
	 * allows use while the server cannot be reached.
	 */
	private static Jakomo authorized(Activity context, String baseUrl,
			String consumerKey, String consumerSecret, AccessToken at, boolean debug, boolean checkTrial) {
		Jakomo jakomo = Jakomo.getOAuthAuthorizedInstance(baseUrl, consumerKey, consumerSecret, at, debug);
		try {
			updateStatus(context, jakomo);
			BaseActivity.getPreference().updateTimestamp(context);
			if (checkTrial) {
				isTrial(context);
			}
		} catch (JakomoException e) {
			if (401 == e.getStatusCode()
					|| !isTimestampValid(context)) {
				removeAuthInfo(context);
			} else {
				return jakomo;
			}
			return null;
		}
		return jakomo;
	}

	/**
	 * With no usable token, it first obtains a trial token. An active user is authorized directly.
	 * Every other case (trial token, or a proper token that is not active) either authorizes
	 * without the trial check when onlyAuthorize is set, or starts this activity and returns null.
	 */
	private static Jakomo login(Activity context, String baseUrl, String consumerKey, String consumerSecret, boolean require, boolean debug, boolean onlyAuthorize) {
		AccessToken at = BaseActivity.getPreference().getAccessToken(context);
		if (!at.isProper()) {
			at = executeTrialMember(context, baseUrl, consumerKey, consumerSecret, require, debug);
		} else if (isActive(context)) {
			return authorized(context, baseUrl, consumerKey, consumerSecret, at, debug);
		}
		if (onlyAuthorize){
			return authorized(context, baseUrl, consumerKey, consumerSecret, at, debug, false);
		}
		startOAuthActivity(context, baseUrl, consumerKey, consumerSecret, require, debug);
		return null;
	}

	/**
	 * Local check only: a usable stored token and an active status, with no server call.
	 */
	public static boolean isLogined(Context context) {
		return hasOAuthed(context) && isActive(context);
	}

	private static void removeAuthInfo(Context context) {
		BaseActivity.getPreference().clearAuthPreference(context);
	}

	/**
	 * 最後にタイムスタンプを更新してから有効期限内であるか調べる
	 * @param context
	 * @return 有効期限内であれば true
	 */
	public static boolean isTimestampValid(Context context) {
		// A missing timestamp defaults to 0, so the elapsed time is huge and the result is false.
		long timestamp = BaseActivity.getPreference().getTimestamp(context, 0);
		long now = System.currentTimeMillis();
		if (now - timestamp < TOKEN_EXPIRATION ) {
			return true;
		}
		return false;
	}

	/**
	 * 共通の設定情報を保存する
	 *
	 * @param context
	 */
	protected static void saveSharedLoginData(Context context) {
		// Records the login and its time under "ateamid"; hasSharedLoginData reads this file from
		// other packages.
		SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_WORLD_READABLE).edit();
		editor.putBoolean("logined", true);
		editor.putLong("timestamp", System.currentTimeMillis());
		editor.commit();
	}

	/**
	 * 共通の設定情報が存在するか調べる
	 *
	 * @param context
	 */
	public static Boolean hasSharedLoginData(Context context) {
		// Scans every installed application for an "ateamid.xml" preference file under the data
		// directory. The first one whose "logined" flag is true gives true. Packages that cannot
		// be opened as a context are skipped.
		String prefsPath;
		final String dataDir = Environment.getDataDirectory().toString();
		PackageManager pm = context.getPackageManager();
		List<ApplicationInfo> packages = pm.getInstalledApplications(PackageManager.GET_META_DATA);
		for (ApplicationInfo packageInfo : packages) {
			try {
				prefsPath = dataDir + "/data/" + packageInfo.packageName + "/shared_prefs/ateamid.xml";
				if (!(new File(prefsPath)).exists()) {
					continue;
				}
				Context packageContext = context.createPackageContext(packageInfo.packageName, 0);
				SharedPreferences shared = packageContext.getSharedPreferences(PREFS_NAME, Context.MODE_WORLD_READABLE);
				boolean logined = shared.getBoolean("logined", false);
				if (logined) {
					return true;
				}
			} catch (PackageManager.NameNotFoundException e) {
			}
		}
		return false;
	}

	/**
	 * 保存されているUUIDを取得する。
	 *
	 * @deprecated <br />
	 *             Preference の getUuid(Context)</br>
	 *             を使用。<br />
	 * @see #getUuid(Context)
	 */
	@Deprecated
	public static String getUuid(Context context) {
		return BaseActivity.getPreference().getUuid(context);
	}

	/**
	 * OAuth認証する
	 *
	 * @param activity OAuth認証の制御を委譲するActivity
	 * @param baseUrl BaseUrl
	 * @param consumerKey CurosmerKey
	 * @param consumerSecret CurosmerSecret
	 * @return トークン認証が成功または、すでに行っている場合Jakomo、それ以外はnull
	 */
	public static Jakomo doOAuth(Activity context, String baseUrl, String consumerKey, String consumerSecret, boolean reauthentication) {
		// reauthentication is forwarded as require, debug comes from the app's debuggable flag,
		// and onlyAuthorize is false.
		return doOAuth(context, baseUrl, consumerKey, consumerSecret, reauthentication, isDebugable(context), false);
	}

	public static boolean isActive(Context context) {
		return BaseActivity.getPreference().getStatus(context).equals(People.Status.active);
	}

	public static boolean isTrial(Context context) {
		return BaseActivity.getPreference().getStatus(context).equals(People.Status.trial);
	}

	/**
	 * Asks the server for the current user and stores the "status" field as a People.Status. A
	 * name that is not a known constant is rethrown as a JakomoException of type ILLEGAL_ARGUMENT.
	 */
	protected static void updateStatus(Context context, Jakomo jakomo) throws JakomoException {
		People people = jakomo.getMe();
		People.Status status;
		try {
			status = People.Status.valueOf(people.get("status"));
		} catch (IllegalArgumentException e) {
			throw new JakomoException("Unknown status: " + people.get("status"), JakomoException.ErrorType.ILLEGAL_ARGUMENT);
		}
		BaseActivity.getPreference().updateStatus(context, status);
	}

	/**
	 * 保存されているアクセストークンが有効であるか調べる
	 *
	 * @param context
	 * @return 有効なアクセストークンがあれば true
	 */
	public static boolean hasOAuthed(Context context) {
		return BaseActivity.getPreference().getAccessToken(context).isProper();
	}

	/**
	 * 保存されているアクセストークンでステータスを更新し、認証済みであるか調べる
	 *
	 * @param context
	 * @param baseUrl BaseUrl
	 * @param consumerKey CurosmerKey
	 * @param consumerSecret CurosmerSecret
	 * @return 認証済みであれば true
	 */
	public static boolean hasOAuthed(Context context, String baseUrl, String consumerKey, String consumerSecret) {
		// A usable token counts as authenticated even if the server refresh fails, as long as the
		// timestamp is within TOKEN_EXPIRATION; only an expired timestamp clears the auth info and
		// gives false.
		AccessToken at = BaseActivity.getPreference().getAccessToken(context);
		if (!at.isProper()) {
			return false;
		}
		try {
			updateStatus(context, Jakomo.getOAuthAuthorizedInstance(baseUrl, consumerKey, consumerSecret, at, false));
			BaseActivity.getPreference().updateTimestamp(context);
		} catch (JakomoException e) {
			if (!isTimestampValid(context)) {
				removeAuthInfo(context);
				return false;
			}
		}
		return true;
	}

	@Deprecated
	protected static String getAndroidDeviceId(Activity context) {
		return "";
	}

	/**
	 * OAuth認証を行わず、トークン認証が行えるユーザならすぐにJakomoを取得<br />
	 * オプトイン・OAuth認証済みか確認ができる<br />
	 *
	 * @param context 起動する為のContext
	 * @param baseUrl BaseUrl
	 * @param consumerKey CurosmerKey
	 * @param consumerSecret CurosmerSecret
	 * @param debug デバッグモード
	 * @return トークン認証が成功であれば Jakomo、それ以外は null
	 * @deprecated <br />
	 * @see #doOAuth(Context, String, String, String)
	 */
	@Deprecated
	public static Jakomo doOAuth(Context context, String baseUrl, String consumerKey, String consumerSecret, boolean debug) {

		// Token-only path with no UI. Like authorized, it clears the auth info and returns null on
		// a 401 or an expired timestamp, and otherwise returns the instance even after an error.
		AccessToken at = BaseActivity.getPreference().getAccessToken(context);
		if (!at.isProper()) {
			return null;
		}
		Jakomo jakomo = Jakomo.getOAuthAuthorizedInstance(baseUrl, consumerKey, consumerSecret, at, debug);
		try {
			updateStatus(context, jakomo);
			BaseActivity.getPreference().updateTimestamp(context);
		} catch (JakomoException e) {
			if (401 == e.getStatusCode()
					|| !isTimestampValid(context)) {
				removeAuthInfo(context);
			} else {
				return jakomo;
			}
			return null;
		}
		return jakomo;
	}

	@Deprecated
	public static Jakomo doOAuth(Context context, String baseUrl, String consumerKey, String consumerSecret) {
		return doOAuth(context, baseUrl, consumerKey, consumerSecret, isDebugable(context));
	}

	/**
	 * Shows a blocking progress dialog while login runs synchronously on the calling thread, and
	 * dismisses it when login returns.
	 */
	public static Jakomo doOAuth(Activity context, String baseUrl, String consumerKey, String consumerSecret, boolean require, boolean debugable, boolean onlyAuthorize) {
		ProgressDialog pd = ProgressDialog.show(context, null, context.getString(R.string.jk_entry_checking));
		Jakomo jakomo = login(context, baseUrl, consumerKey, consumerSecret, require, debugable, onlyAuthorize);
		pd.dismiss();
		return jakomo;
	}
	/**
	 * 指定したURLのページを開く。<br />
	 *
	 * @see #doOAuth(Activity, String, String, String, boolean)
	 * @param activity OAuth認証の制御を受け取るActivity。
	 * @param url 開くURL
	 * @param jakomo Jakomoインスタンス
	 */
	public static void openBrowser(Activity activity, String url, Jakomo jakomo) {
		// Starts this activity in browsing mode; onCreate sees the "url" extra and skips the login
		// logic.
		Intent intent = new Intent();
		intent.setClass(activity.getApplicationContext(), OAuth.class);
		intent.putExtra(URL, url);
		intent.putExtra(JAKOMO, jakomo);
		activity.startActivityForResult(intent, REQUEST_CODE);
	}

	/**
	 * 指定したURLのページを開く。<br />
	 *
	 * @see #doOAuth(Activity, String, String, String, boolean)
	 * @deprecated <br />
	 *             第三引数にjakomoインスタンスを渡すべき。<br />
	 * @param activity OAuth認証の制御を受け取るActivity
	 * @param url 開くURL
	 */
	@Deprecated
	public static void openBrowser(Activity activity, String url) {
		openBrowser(activity, url, null);
	}

	/**
	 * アプリケーションから取得したアクセストークンを破棄する<br />
	 *
	 * @param context コンテキスト
	 * @return 切断成功の場合は true、失敗の場合は false
	 *
	 * @deprecated <br />
	 *             logout(Activity, Jakomo) を使用<br />
	 */
	@Deprecated
	public static boolean revokeToken(Activity context, Jakomo jakomo) {
		return logout(context, jakomo);
	}

	/**
	 * 端末内に保存された認証情報を削除する<br />
	 *
	 * @param context コンテキスト
	 * @deprecated <br />
	 */
	@Deprecated
	public static void remove(Context context) {
		removeAuthInfo(context);
	}

	public static boolean isDebugable(Context context) {
		PackageManager manager = context.getPackageManager();
		ApplicationInfo info;
		try {
			info = manager.getApplicationInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			return false;
		}
		// True only when the installed app's FLAG_DEBUGGABLE bit is set; an unknown package gives
		// false.
		return (info.flags & ApplicationInfo.FLAG_DEBUGGABLE) == ApplicationInfo.FLAG_DEBUGGABLE;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Passes on a cancel or billing-complete result from a nested OAuth activity started with
		// REQUEST_CODE, and closes this one too.
		if (requestCode == REQUEST_CODE && (resultCode == RESULT_CANCELED || RESULT_BILLING_COMPLETE == resultCode) ) {
			setResult(resultCode, data);
			finish();
		}
	}

	/**
	 * 端末内の認証情報を削除し、トークンを無効化する。トライアルの場合は何もしない。
	 *
	 * @param jakomo
	 * @return logout succeed
	 */
	public static boolean logout(Activity context, Jakomo jakomo) {
		// Trial users are left untouched and get false. Otherwise the local auth info is cleared
		// before the server revoke, so it is gone whatever revokeToken returns.
		if (isTrial(context)) {
			return false;
		}
		removeAuthInfo(context);
		return jakomo.revokeToken();
	}

	@Override
	public boolean dispatchKeyEvent(KeyEvent event) {
		if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// Back steps through the WebView history and closes the activity only when there is no
			// page to go back to; the key event is consumed either way.
			if (mBrowser.canGoBack()) {
				mBrowser.goBack();
			} else {
				finish();
			}
			return true;
		}

		return super.dispatchKeyEvent(event);
	}

	@Override
	public void onDestroy() {
		if (mBrowser != null) {
			// Clears form data and history from the WebView before it is destroyed.
			mBrowser.clearFormData();
			mBrowser.clearHistory();
		}
		super.onDestroy();
	}


	@Override
	protected void onUserLeaveHint() {
		super.onUserLeaveHint();
		try {
			ComponentName com = getComponentName();
			Bundle bundle = getPackageManager().getActivityInfo(com,
					PackageManager.GET_META_DATA).metaData;
			// Only when the manifest meta-data user_leave_notification is true does leaving the
			// app end this activity with RESULT_USER_LEAVE.
			if (bundle != null
					&& bundle.getBoolean(USER_LEAVE_NOTIFICATION, false)) {
				setResult(RESULT_USER_LEAVE);
				finish();
			}
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}
}
