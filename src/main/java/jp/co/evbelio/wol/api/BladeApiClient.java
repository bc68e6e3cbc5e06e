/*
 * Sends Blade API requests through one Apache HttpClient whose shared context carries a cookie
 * store. The constructor seeds that store from the WebView's cookies for the app domain, and
 * shutdownHttpAPI writes them back before closing connections, so the WebView and these requests
 * share cookies. doRequest turns every non-200 status or transport error into BladeApiException.
 * getJSON parses a plain body, while getDecryptedJSON first decrypts it with the shared key held
 * by RsaKeyManager. postRSAPublickey works with plain form data, whereas postAuth and the resource
 * fetches depend on that shared key being available.
 */
package jp.co.evbelio.wol.api;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.util.Base64;
import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import androidx.core.content.ContextCompat;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import jp.co.evbelio.wol.common.BladeUtility;
import jp.co.evbelio.wol.common.PlatformId;
import jp.co.evbelio.wol.crypto.ArcFourCipher;
import jp.co.evbelio.wol.crypto.CryptoException;
import jp.co.evbelio.wol.manager.RsaKeyManager;
import jp.co.evbelio.wol.manager.UuidManager;
import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.ApplicationUtil;
import jp.co.tordalix.util.DeviceUtil;
import jp.co.tordalix.util.StringUtils;
import jp.co.tordalix.util.Trace;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.HttpResponseException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.BasicCookieStore;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Blade API 送受信に関するクラス
 */
public class BladeApiClient {
    /**
     * Blade API クライアント
     */
    protected HttpClient mHttpClient;

    /**
     * Blade API 送受信時のコンテキスト
     */
    private final HttpContext mHttpContext;

    /**
     * Cookie ストア
     */
    private final CookieStore mCookieStore;

    /**
     * アプリケーションコンテキスト
     */
    private final Context mContext;

    /**
     * コンストラクタ
     *
     * @param context Context
     */
    public BladeApiClient(Context context) {
        mContext = context;
        // This one client and its connection manager serve every request until shutdownHttpAPI
        // closes them.
        mHttpClient = new DefaultHttpClient();
        mHttpContext = new BasicHttpContext();
        mCookieStore = new BasicCookieStore();
        // CookieSyncManager must exist before bindCookieToWebView calls getInstance().sync(), so
        // it is created before any cookie work.
        CookieSyncManager.createInstance(context);
        // Seeds the store with the WebView's cookies for the app domain before any request is
        // sent.
        this.bindCookieToHttpClient(BladeUtility.getDomain(context));
        // Attaching the store to the shared context makes every execute call below send these
        // cookies and record cookies the server sets.
        mHttpContext.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
    }


    /**
     * WebViewのCookieをHttpClientにセットする
     *
     * @param domain String
     */
    public void bindCookieToHttpClient(String domain) {
        CookieManager manager = CookieManager.getInstance();
        // getCookie gives all cookies for the domain as one "a=1; b=2" string, or null when there
        // are none.
        String cookies = manager.getCookie(domain);

        if (cookies == null) {
            return;
        }

        // For "sid=ab=c; lang=ja" this yields "sid=ab=c" and " lang=ja", which become cookies sid
        // with value ab=c and lang with value ja.
        String[] cookiesString = cookies.split(";");
        for (String cookieString : cookiesString) {
            // 値に含まれる "=" を切り捨てないよう最初の "=" でのみ分割する
            String[] cookieArray = cookieString.trim().split("=", 2);
            // "=" のない項目(空の項目を含む)には名前と値の組がないので渡さない
            if (cookieArray.length < 2) {
                continue;
            }
            BasicClientCookie cookie = new BasicClientCookie(
                    cookieArray[0], cookieArray[1]);
            // Only name, value and domain are set; path and expiry stay unset.
            cookie.setDomain(domain);
            // addCookie replaces a stored cookie with the same name, domain and path, so binding
            // twice does not create duplicates.
            mCookieStore.addCookie(cookie);
        }
    }

    /**
     * HttpClientのCookieをWebViewにセットする
     *
     * @param domain String
     */
    public void bindCookieToWebView(String domain) {
        List<Cookie> cookies = mCookieStore.getCookies();

        // With an empty store nothing is written, and the WebView's cookies stay as they are.
        if (cookies.isEmpty()) {
            return;
        }

        CookieManager manager = CookieManager.getInstance();

        for (Cookie cookie : cookies) {
            // Only name and value are copied, so the store's path and expiry are lost and each
            // becomes a cookie without expiry for the given domain.
            String cookieString = cookie.getName() + "=" + cookie.getValue();
            Trace.log(Log.INFO, cookieString);
            manager.setCookie(domain, cookieString);
            CookieSyncManager.getInstance().sync();
        }
    }

    /**
     * HttpRequestを送信
     *
     * @param request HttpUriRequest
     * @return 応答
     * @throws BladeApiException 通信中に例外、ステータスコード不正
     */
    public HttpResponse doRequest(HttpUriRequest request)
            throws BladeApiException {
        HttpResponse response;
        try {
            // リクエスト
            response = mHttpClient.execute(request, mHttpContext);
            // 返答
            int resultCode = response.getStatusLine().getStatusCode();
            // Only exactly 200 passes; a 204 or 206, for example, throws a BladeApiException whose
            // getCode() returns that status.
            if (resultCode != HttpURLConnection.HTTP_OK) {
                throw new BladeApiException(resultCode);
            }
            return response;
        } catch (ClientProtocolException e) {
            // ClientProtocolException is a subclass of IOException, so it has to be caught before
            // it; both are wrapped with code 0 and the original exception as cause.
            throw new BladeApiException(e);
        } catch (IOException e) {
            throw new BladeApiException(e);
        } catch (IllegalArgumentException e) {
            // request url is not valid.
            throw new BladeApiException(e);
        }
    }

    /**
     * BLADE用の端末IDを生成
     *
     * @return 端末ID
     */
    @SuppressLint("HardwareIds")
    public String getBladeDeviceId() {

        // Stays empty without the phone-state permission, so the hash then covers only the MAC
        // address and the Android ID.
        String imei = "";

        //Android6.0以降からREAD_PHONE_STATE権限確認が必要
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.READ_PHONE_STATE) == PackageManager.PERMISSION_GRANTED) {
            imei = DeviceUtil.getImei(mContext);
        }

        String macAddress = DeviceUtil.getMacAddress(mContext);
        String androidId = DeviceUtil.getAndroidId(mContext);

        Trace.log(Log.DEBUG, "IMEI: " + imei);
        Trace.log(Log.DEBUG, "MAC Address: " + macAddress);
        Trace.log(Log.DEBUG, "AndroidID: " + androidId);

        String bladeId = null;
        try {
            // The device id is the SHA-1 of the three values joined with no separator, so a change
            // in any one of them changes the id.
            bladeId = StringUtils.sha1(imei + macAddress + androidId);
        } catch (NoSuchAlgorithmException e) {
        }

        Trace.log(Log.DEBUG, "blade device id: " + bladeId);

        // If sha1 throws NoSuchAlgorithmException, the returned id is null.
        return bladeId;
    }

    /**
     * レスポンスを復号して返す
     *
     * @param request HttpUriRequest
     * @return JSONObject
     * @throws BladeApiException BladeAPIの処理結果不正
     * @throws CryptoException   復号処理で問題発生
     */
    public JSONObject getDecryptedJSON(HttpUriRequest request)
            throws BladeApiException, CryptoException {
        // doRequest has already rejected non-200 replies, so only a 200 body reaches decryption.
        HttpResponse response = doRequest(request);
        try {
            RsaKeyManager keyMgr = RsaKeyManager.getInstance();
            // The whole body is read into memory before decryption.
            byte[] responceByte = EntityUtils.toByteArray(response.getEntity());
            // The shared key used here is the same one postAuth encrypts its request with; a
            // CryptoException from decrypt is not caught and reaches the caller.
            byte[] decryptedData =
                    ArcFourCipher.decrypt(responceByte, keyMgr.getSharedKey());
            // The decrypted bytes are read as UTF-8 and must form a JSON object; anything else
            // raises JSONException, which is rethrown as BladeApiException.
            return new JSONObject(new String(decryptedData, "UTF-8"));
        } catch (IOException e) {
            throw new BladeApiException(e);
        } catch (JSONException e) {
            throw new BladeApiException(e);
        }
    }

    /**
     * 初期化情報取得
     *
     * @param fullscreenHeight フルスクリーン時画面サイズ
     * @param screenHeight     画面サイズ
     * @return 初期化情報 JSONObject
     */
    public JSONObject getInitInformation(int fullscreenHeight, int screenHeight)
            throws BladeApiException {
        // Delegates to the url overload with BladeUtility's initial URL, so the same cookie reset
        // and query parameters apply.
        return getInitInformation(
                BladeUtility.getInitialiUrl(mContext),
                fullscreenHeight,
                screenHeight);
    }

    /**
     * HttpRequestを送信しJSONObject型を返す
     *
     * @param request HttpUriRequest
     * @return JSONObject
     * @throws BladeApiException responceの取り扱いに問題発生
     */
    public JSONObject getJSON(HttpUriRequest request)
            throws BladeApiException {
        HttpResponse response = doRequest(request);
        try {
            // The charset declared by the response is used when present; UTF-8 is only the
            // fallback.
            String strJson = EntityUtils.toString(response.getEntity(), "UTF-8");
            // An array or empty body is not a JSON object and ends in a BladeApiException wrapping
            // the JSONException.
            return new JSONObject(strJson);
        } catch (IOException e) {
            throw new BladeApiException(e);
        } catch (JSONException e) {
            throw new BladeApiException(e);
        }
    }

    /**
     * @param url JSONデータ取得用URL
     * @return JSONObject
     * @throws BladeApiException 通信中に例外、ステータスコード不正、JSON変換の例外
     * @throws CryptoException   復号処理で問題発生
     */
    public JSONObject getResourceInfo(String url) throws BladeApiException,
            CryptoException {
        HttpGet request = new HttpGet(url);
        // Unlike getResources, a CryptoException from decryption reaches the caller unwrapped.
        return getDecryptedJSON(request);
    }

    /**
     * リソース取得
     *
     * @param url リソースURL
     * @return リソースファイル JSONObject
     * @throws BladeApiException 通信中に例外、ステータスコード不正、JSON変換の例外
     * @throws CryptoException   復号処理で問題発生
     */
    public JSONObject getResources(String url)
            throws BladeApiException, CryptoException {
        HttpGet request = new HttpGet(url);
        try {
            return getDecryptedJSON(request);
        } catch (CryptoException e) {
            // Decryption failures are rethrown as BladeApiException, so callers see a single
            // exception type even though CryptoException is still declared.
            throw new BladeApiException(e);
        }
    }

    /**
     * リソース(テキスト形式)取得
     * WebViewのレスポンスとして表示するため文字列として取得する
     *
     * @param url リソースURL
     * @return リソースファイル文字列
     * @throws BladeApiException 通信中に例外、ステータスコード不正
     * @throws CryptoException   復号処理で問題発生
     */
    public String getTextString(String url) throws BladeApiException, CryptoException {
        HttpGet request = new HttpGet(url);
        try {
            // Bypasses doRequest so the body comes back as text with no JSON parsing, while still
            // using the shared context and cookies.
            HttpResponse response = mHttpClient.execute(request, mHttpContext);
            int resultCode = response.getStatusLine().getStatusCode();
            if (resultCode != HttpURLConnection.HTTP_OK) {
                // HttpClient 4.5 keeps the connection allocated until the body is read.
                EntityUtils.consume(response.getEntity());
                throw new BladeApiException(resultCode);
            }
            // The response's declared charset wins, and UTF-8 applies only when none is given.
            return EntityUtils.toString(response.getEntity(), "UTF-8");
        } catch (Exception e) {
            throw new BladeApiException(e);
        }
    }

    /**
     * ダウンロードファイルのサイズ取得
     *
     * @param url ファイルURL
     * @return HEAD応答のContent-Length
     * @throws IOException 通信中に例外、200以外の応答
     */
    public int getDownloadFileSize(String url) throws IOException {
        HttpHead request = new HttpHead(url);
        HttpResponse response = mHttpClient.execute(request, mHttpContext);
        // Only 200 is accepted; HttpResponseException is an IOException subclass, which matches
        // the declared throws and carries the status and URL.
        if (response.getStatusLine().getStatusCode() != HttpURLConnection.HTTP_OK) {
            throw new HttpResponseException(response.getStatusLine().getStatusCode(), url);
        }
        // A missing Content-Length header makes getFirstHeader return null, and a length above
        // Integer.MAX_VALUE makes parseInt throw NumberFormatException.
        return Integer.parseInt(response.getFirstHeader("Content-Length").getValue());
    }

    /**
     * ダウンロードファイルの範囲取得
     *
     * @param url    ファイルURL
     * @param offset 取得開始位置(バイト)
     * @param size   取得サイズ(バイト)
     * @return 応答(200または206、本文は呼び出し側が読む)
     * @throws IOException 通信中に例外
     */
    public HttpResponse getDownloadFile(String url, int offset, int size) throws IOException {
        HttpGet request = new HttpGet(url);
        // HTTP byte ranges include both ends, hence the -1: offset 1000 with size 500 requests
        // bytes=1000-1499.
        request.addHeader("Range", "bytes=" + offset + "-" + (offset + size - 1));
        // The status is not checked here, and the caller must read or consume the entity so that
        // the connection is released.
        return mHttpClient.execute(request, mHttpContext);
    }

    /**
     * HttpPost送信
     *
     * @param url    URL
     * @param params パラメータ
     * @return 応答
     * @throws BladeApiException BladeAPIにて問題発生
     */
    public HttpResponse post(String url, List<NameValuePair> params)
            throws BladeApiException {
        HttpPost request = new HttpPost(url);
        try {
            // A null params list sends a POST with no body.
            if (params != null) {
                request.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
            }

            // Every POST made through this method carries the encoded UUID under a header whose
            // name comes from the custom_header string resource.
            request.addHeader(mContext.getString(R.string.custom_header), UuidManager.getInstance().getEncodedUUID(mContext));

            return doRequest(request);

        } catch (UnsupportedEncodingException e) {
            throw new BladeApiException(e);
        }
    }

    /**
     * Blade API 認証
     *
     * @param url 認証API URL
     * @return 応答 JSONObject
     * @throws BladeApiException 通信中に例外、ステータスコード不正、JSON変換の例外
     * @throws CryptoException   復号処理で問題発生
     */
    public JSONObject postAuth(String url)
            throws BladeApiException, CryptoException {
        UuidManager uuidManager = UuidManager.getInstance();
        RsaKeyManager keyManager = RsaKeyManager.getInstance();
        // Stays empty when no FirebaseInstanceId instance exists; a null token from getToken makes
        // JSONObject.put drop device_token from the JSON.
        String firebaseToken = "";
        if (FirebaseInstanceId.getInstance() != null) {
            firebaseToken = FirebaseInstanceId.getInstance().getToken();    // Firebase から送信された token が取得できる
        }
        Trace.log(Log.DEBUG, "Firebase token: " + firebaseToken);
        HttpPost request = new HttpPost(url);
        String platformId;
        String appVersion;
        String sysVersion;
        String deviceModel;
        String deviceToken;
        String deviceId;
        String accountId;
        String bundleId;
        String idfa;
        String lat;
        String carrier;
        String language;
        String country;
        try {
            JSONObject params = new JSONObject();

            // The value sent is the enum ordinal, so reordering PlatformId's constants changes
            // what the server receives.
            platformId = String.valueOf(PlatformId.getAndroidId()
                    .ordinal());
            appVersion = ApplicationUtil.getAppVersionName(mContext);
            sysVersion = Build.VERSION.RELEASE;
            deviceModel = Build.MODEL;
            deviceToken = firebaseToken;
            deviceId = getBladeDeviceId();
            accountId = uuidManager.getUUID(mContext);
            bundleId = mContext.getPackageName();
            idfa = BladeUtility.getAdvertisingId(mContext);
            lat = BladeUtility.isLAT(mContext) ? "true" : "false"; // 広告トラッキング制限の設定状態

            carrier = Build.BRAND;
            // locale and language both get Locale.getDefault().toString(), such as "ja_JP", while
            // country gets only "JP".
            language = Locale.getDefault().toString();
            country = Locale.getDefault().getCountry();

            params.put("platform_id", platformId);
            params.put("app_version", appVersion);
            params.put("sys_version", sysVersion);
            params.put("device_model", deviceModel);
            params.put("device_token", deviceToken);
            params.put("locale", Locale.getDefault().toString());
            params.put("device_id", deviceId);
            params.put("account_id", accountId);
            params.put("package_name", bundleId);
            params.put("idfa", idfa);
            params.put("is_limit_tracking", lat);
            params.put("carrier", carrier);
            params.put("language", language);
            params.put("country", country);

            List<NameValuePair> rsaParams = new ArrayList<>();

            // The whole parameter JSON is encrypted with the shared key, then Base64-encoded and
            // sent as the single form field ec.
            byte[] encryptedRsaData = ArcFourCipher.encrypt(params
                    .toString().getBytes(), keyManager.getSharedKey());
            // Base64.DEFAULT inserts line breaks every 76 characters; the form encoding escapes
            // them together with + and /.
            String encodedParams = Base64.encodeToString(encryptedRsaData,
                    Base64.DEFAULT);

            rsaParams.add(new BasicNameValuePair("ec", encodedParams));
            // With no charset given, the entity uses ISO-8859-1, which does not alter the ASCII
            // Base64 text.
            request.setEntity(new UrlEncodedFormEntity(rsaParams));

            request.addHeader(mContext.getString(R.string.custom_header), uuidManager.getEncodedUUID(mContext));

            // The reply is decrypted with the same shared key, so RsaKeyManager has to hold that
            // key before postAuth is called.
            return getDecryptedJSON(request);
        } catch (JSONException e) {
            throw new BladeApiException(e);
        } catch (UnsupportedEncodingException e) {
            throw new BladeApiException(e);
        }
    }

    /**
     * サーバーへ共通鍵を取得するための公開鍵を送信
     *
     * @param url 送信先URL
     * @return JSONObject JSONサーバーから共通鍵が格納されたJSONが返ってくる
     * @throws BladeApiException BladeAPIにて問題発生
     */
    public JSONObject postRSAPublickey(String url) throws BladeApiException {
        RsaKeyManager keyManager = RsaKeyManager.getInstance();
        HttpPost post = new HttpPost(url);
        List<NameValuePair> params = new ArrayList<>();

        // Unlike postAuth, neither the request nor the reply is encrypted, and no UUID header is
        // added.
        params.add(new BasicNameValuePair("public_key",
                keyManager.getEncodedRSAPublicKey(mContext)));
        try {
            post.setEntity(new UrlEncodedFormEntity(params));
        } catch (UnsupportedEncodingException e) {
            throw new BladeApiException(e);
        }
        return getJSON(post);
    }

    /**
     * HttpClientを終了する
     */
    public void shutdownHttpAPI() {
        // Session cookies are copied to the WebView before all pooled connections close; after
        // shutdown this client cannot send requests.
        bindCookieToWebView(BladeUtility.getDomain(mContext));
        mHttpClient.getConnectionManager().shutdown();
    }

    /**
     * 初期化情報取得
     *
     * @param url              リクエストURL
     * @param fullscreenHeight フルスクリーン時画面サイズ
     * @param screenHeight     画面サイズ
     * @return 初期化情報 JSONObject
     */
    public JSONObject getInitInformation(String url, int fullscreenHeight, int screenHeight)
            throws BladeApiException {
        // Clearing the store drops every cookie, including those copied from the WebView, so this
        // request is sent with none.
        mCookieStore.clear();
        StringBuilder sb = new StringBuilder();
        sb.append(url);
        List<NameValuePair> params = new ArrayList<>();
        String platformId = String.valueOf(PlatformId.getAndroidId().ordinal());
        String appVersion = ApplicationUtil.getAppVersionName(mContext);
        String fullHeight = String.valueOf(fullscreenHeight);
        String height = String.valueOf(screenHeight);
        params.add(new BasicNameValuePair("platform_id", platformId));
        params.add(new BasicNameValuePair("version", appVersion));
        params.add(new BasicNameValuePair("fullscreen_height", fullHeight));
        params.add(new BasicNameValuePair("height", height));
        // Parameters go in the query string rather than the body even though the method is POST;
        // with heights 1920 and 1800, the query ends fullscreen_height=1920&height=1800.
        sb.append("?").append(URLEncodedUtils.format(params, "UTF-8"));
        HttpPost request = new HttpPost(sb.toString());
        request.addHeader(mContext.getString(R.string.custom_header), UuidManager.getInstance().getEncodedUUID(mContext));
        // The reply is parsed as plain JSON, with no decryption.
        return getJSON(request);
    }
}
