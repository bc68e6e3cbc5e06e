/*
 * Holds one shared configuration for the library: a base URL, a debug flag, connect and read
 * timeouts, a nonce and timestamp pair, and a require flag. Each URL getter builds its result by
 * adding a fixed relative path to mBaseUrl. When the debug flag is set, it uses the matching path
 * with dev.php placed after the /sp or /api prefix. The instance is created when the class loads,
 * and callers reach it through getInstance; setBaseUrl and setDebugable need to be called before
 * any URL getter, because each getter reads both fields at call time. The nonce and timestamp are
 * usually set together and cleared together.
 */
package jp.co.evbelio.jakomo.jakomo4j;

import java.io.Serializable;

/**
 * jp.co.evbelio.jakomo.jakomo4jの設定情報などを問い合わせるクラス
 * 
 */
public class Configuration implements Serializable{
    
    /**
     * Fixed value for Java serialization, since the class implements Serializable.
     */
    private static final long serialVersionUID = -2568773495960676430L;

    /**
     * アプリ名
     */
    public static final String NAME = "Jakomo4J";
    
    /**
     * ライブラリバージョン
     */
    public static final String VERSION = "2.2.0";

    /**
     *  AccessToken取得
     */
    private static final String ACCESS_TOKEN_URL = "/sp/oauth/access_token";
    /**
     * Each DEV constant repeats its production path with dev.php added after the leading /sp or
     * /api segment; the debug flag picks between them.
     */
    private static final String ACCESS_TOKEN_DEV_URL = "/sp/dev.php/oauth/access_token";
    
    /**
     * authログイン
     */
    private static final String AUTH_LOGIN_URL = "/sp/auth/login";
    private static final String AUTH_LOGIN_DEV_URL = "/sp/dev.php/auth/login";
    
    /**
     * Acknes決済
     */
    private static final String BILLING_URL = "/sp/payment/confirm";
    private static final String BILLING_DEV_URL = "/sp/dev.php/payment/confirm";

    /**
     * Production and debug paths used by getBillingUnregisterAkkUrl.
     */
    private static final String BILLING_UNREGISTER_AKK_URL = "/sp/billing/unregister/akk";
    private static final String BILLING_UNREGISTER_AKK_DEV_URL = "/sp/dev.php/billing/unregister/akk";

    // VCC
    private static final String BILLING_LIST_MONTHLY_URL = "/sp/billing/list/monthly";
    /**
     * Paths used by getBillingListMonthlyUrl.
     */
    private static final String BILLING_LIST_MONTHLY_DEV_URL = "/sp/dev.php/billing/list/monthly";

    private static final String BILLING_MEMBER_URL = "/sp/billing/member";
    /**
     * Paths used by getBillingMemberUrl.
     */
    private static final String BILLING_MEMBER_DEV_URL = "/sp/dev.php/billing/member";
    
    private static final String BILLING_MEMBER_AUTH_URL = "/sp/billing/auth/member";
    /**
     * Paths used by getBillingMemberAuthUrl.
     */
    private static final String BILLING_MEMBER_AUTH_DEV_URL = "/sp/dev.php/billing/auth/member";
    
    private static final String BILLING_MEMBER_ACTIVATE_URL = "/sp/billing/member/activate";
    /**
     * Paths used by getBillingServiceActivateUrl.
     */
    private static final String BILLING_MEMBER_ACTIVATE_DEV_URL = "/sp/dev.php/billing/member/activate";
    
    private static final String HOME_URL = "/sp/home";
    /**
     * Paths used by getHomeUrl.
     */
    private static final String HOME_DEV_URL = "/sp/dev.php/home";
    
    private static final String REGISTER_URL = "/sp/member/registerIntroduction";
    /**
     * Paths used by getRegisterUrl.
     */
    private static final String REGISTER_DEV_URL = "/sp/dev.php/member/registerIntroduction";
    
    /**
     *  ユーザ情報取得
     */
    private static final String GET_MEMBER_ID_URL = "/api/rest/entrycheck/";
    /**
     * Ends in a slash, so text appended to the built URL follows straight after it.
     */
    private static final String GET_MEMBER_ID_DEV_URL = "/api/dev.php/rest/entrycheck/";
    
    private static final String MEMBER_API_URL = "/api/rest/member";
    /**
     * Same paths as UPDATE_PROFILE_URL and its DEV form, so getMemberApiUrl and
     * getUpdateProfileUrl return identical strings.
     */
    private static final String MEMBER_API_DEV_URL = "/api/dev.php/rest/member";

    /**
     * ユーザ情報更新
     */
	private static final String UPDATE_PROFILE_URL = "/api/rest/member";
	private static final String UPDATE_PROFILE_DEV_URL = "/api/dev.php/rest/member";
  
    /**
     * トライアルメンバー情報取得
     */
	private static final String TRIAL_MEMBER_API_URL = "/api/rest/trialMember";
	/**
	 * Paths used by getTrialMemberUrl.
	 */
	private static final String TRIAL_MEMBER_API_DEV_URL = "/api/dev.php/rest/trialMember";
   
    /**
     * チェックNGワード
     * 
     */
    private static final String CHECK_NG_WORD_API_URL = "/api/rest/ngword";
    /**
     * Paths used by getCheckNgWordUrl.
     */
    private static final String CHECK_NG_WORD_API_DEV_URL = "/api/dev.php/rest/ngword";

    /**
     * 取得
     * GET
     */
	private static final String REWARD_URL = "/sp/reward";
	/**
	 * Page path under /sp, as opposed to the /api path of REWARD_API_URL below.
	 */
	private static final String REWARD_DEV_URL = "/sp/dev.php/reward";
  
    /**
     * 特典所持情報取得
     * GET
     */
	private static final String REWARD_API_URL = "/api/reward";
	/**
	 * Paths used by getRewardApiUrl.
	 */
	private static final String REWARD_API_DEV_URL = "/api/dev.php/reward";
    /**
     *  アプリ連携用 PeopleAPI
     */
    private static final String PEOPLE_API_URL = "/api/rest/people/";
    /**
     * Ends in a slash, like GET_MEMBER_ID_URL.
     */
    private static final String PEOPLE_API_DEV_URL = "/api/dev.php/rest/people/";
    
    /**
     *  AKKチェック
     */
    private static final String AUTHORIZE_URL = "/sp/oauth/loginAuthorize";
    private static final String AUTHORIZE_DEV_URL = "/sp/dev.php/oauth/loginAuthorize";
    
    /**
     *  アプリ連携用 AKKチェック、AppAPI認証 OAuth
     */
    private static final String REQUEST_TOKEN_URL = "/sp/oauth/request_token";
    private static final String REQUEST_TOKEN_DEV_URL = "/sp/dev.php/oauth/request_token";
    
    
    /**
     * トークン破棄
     */
    private static final String REVOKE_TOKEN_URL = "/api/oauth/revokeToken";
    /**
     * Paths used by getRevokeTokenUrl; they sit under /api, not /sp.
     */
    private static final String REVOKE_TOKEN_DEV_URL = "/api/dev.php/oauth/revokeToken";

    /**
     * 退会処理
     */
    private static final String QUIT_URL = "/sp/member/quit";
    private static final String QUIT_DEV_URL = "/sp/dev.php/member/quit";
    private static final String QUIT_COMPLETE_URL = "/sp/member/quitComplete";
    /**
     * Paths used by getQuitCompleteUrl.
     */
    private static final String QUIT_COMPLETE_DEV_URL = "/sp/dev.php/member/quitComplete";

    /**
     * プロフィール変更処理
     */
    private static final String PROFILE_URL = "/sp/member/profile";
    /**
     * Paths used by getProfileUrl.
     */
    private static final String PROFILE_DEV_URL = "/sp/dev.php/member/profile";

    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static Configuration mInstance = new Configuration();


    /**
     * ジャムルトライアルから引き継いだNonce値
     */
    private String mNonce = null;
    
    /**
     * 有料会員登録時に取得するタイムスタンプ
     */
    private String mTimestamp = null;
    
    /**
     * Read by every URL getter to choose between production and dev.php paths.
     */
    private boolean isDebuggable = false;
    
    /**
     * Only stored and returned by setRequire and isRequire.
     */
    private boolean isRequire = false;
    
    /**
     * アプリのベースURL
     */
    private String mBaseUrl = null;
    
    /**
     * Both timeouts start at 0 and keep that value until a setter receives a non-negative number.
     */
    private int mConnectTimeout = 0;
    private int mReadTimeout = 0;
        
    private Class<?> targetClass = null;

    /**
     * Singletonのためprivate
     */
    private Configuration() {}
    /**
     * getInstance
     * 唯一のインスタンスを返す
     */
    public static Configuration getInstance() {
        // Returns the same object on every call, so any setter call changes the configuration for
        // all callers.
        return mInstance;
    }

    /**
     * NonceとTimestampを破棄する
     * @param   nonce
     * @param   timestamp
     */
    public void clearNonceAndTimestamp(String nonce, String timestamp) {
        // Both fields become null no matter what is passed in, so getNonce and getTimestamp return
        // null until set again.
        setNonce(null);
        setTimestamp(null);
    }

    /**
     * AccessTokenを取得するURLを返す。
     * @return  URLを返す
     */
    public String getAccessTokenUrl() {
        // String.valueOf turns a null base into the text "null". With base "B", this returns
        // "B/sp/oauth/access_token", or "B/sp/dev.php/oauth/access_token" when debug is on.
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? ACCESS_TOKEN_DEV_URL : ACCESS_TOKEN_URL).toString();
    }
    
    
    /**
     * Akkログインするアドレスを取得する
     * @return  URL
     */
    public String getAuthLoginUrl() {
        // Uses the same base-plus-path pattern as getAccessTokenUrl.
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? AUTH_LOGIN_DEV_URL : AUTH_LOGIN_URL).toString();
    }
    
    /**
     * ゲームアプリ認証可否
     * @return  URL
     */
    public String getAuthorizeUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? AUTHORIZE_DEV_URL : AUTHORIZE_URL).toString();
    }
    
    /**
     * VCC月額継続リスト取得
     * @return URL
     */
    public String getBillingListMonthlyUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? BILLING_LIST_MONTHLY_DEV_URL : BILLING_LIST_MONTHLY_URL).toString();
    }

    /**
     * Appends the member-auth billing path to the base URL, picking the dev.php form when debug is
     * on.
     */
    public String getBillingMemberAuthUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? BILLING_MEMBER_AUTH_DEV_URL : BILLING_MEMBER_AUTH_URL).toString();
    }
    
    /**
     * Appends the billing member path, picking the dev.php form when debug is on.
     */
    public String getBillingMemberUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? BILLING_MEMBER_DEV_URL : BILLING_MEMBER_URL).toString();
    }
    
    /**
     * Uses the BILLING_MEMBER_ACTIVATE paths, even though the method name says service activate.
     */
    public String getBillingServiceActivateUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? BILLING_MEMBER_ACTIVATE_DEV_URL : BILLING_MEMBER_ACTIVATE_URL).toString();
    }
    
    /**
     * Acks決済の利用停止AKKを送信するアドレスを取得する
     * @return  URL
     */
    public String getBillingUnregisterAkkUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? BILLING_UNREGISTER_AKK_DEV_URL : BILLING_UNREGISTER_AKK_URL).toString();
    }
    
    /**
     * Acks決済処理のアドレスを取得する
     * @return  URL
     */
    public String getBillingUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? BILLING_DEV_URL : BILLING_URL).toString();
    }
    
    /**
     * 設定中のNGワード問い合わせアドレスを取得する
     * @return  URL
     */
    public String getCheckNgWordUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? CHECK_NG_WORD_API_DEV_URL : CHECK_NG_WORD_API_URL).toString();
    }
    
    /**
     * 接続タイムアウトタイムを取得する
     * @return  ミリ秒単位のタイムアウト時間
     */
    public int getConnectTimeout() {
        // Returns 0 if no valid timeout has been set.
        return this.mConnectTimeout;
    }

    /**
     * Appends the home path, picking the dev.php form when debug is on.
     */
    public String getHomeUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? HOME_DEV_URL : HOME_URL).toString();
    }
    
    /**
     * 設定されたAkkユーザデータを取得のためのURLを返す。
     * @return  URLを返す
     */
    public String getMemberApiUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? MEMBER_API_DEV_URL : MEMBER_API_URL).toString();
    }
    
    /**
     * 設定されたAkkユーザ情報があるかどうかを調べるためのURLを返す。
     * @return  URLを返す
     */
    public String getMemberIdUrl() {
        // The result ends in a slash, taken from GET_MEMBER_ID_URL.
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? GET_MEMBER_ID_DEV_URL : GET_MEMBER_ID_URL).toString();
    }
    
    /**
     * ジャムルトライアルで生成されたNonce値を取得する
     * @return  保持されているNonce値
     */
    public String getNonce() {
        return mNonce;
    }
    
    /**
     * アプリ連携用 PeopleAPIのURLを返す
     * @return URL
     */
    public String getPeopleApiUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? PEOPLE_API_DEV_URL : PEOPLE_API_URL).toString();
    }

    /**
     * プロフィール変更ページのアドレスを取得する
     * @return  URL
     */
    public String getProfileUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? PROFILE_DEV_URL : PROFILE_URL).toString();
    }
    /**
     * 退会完了ページのアドレスを取得する
     * @return  URL
     */
    public String getQuitCompleteUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? QUIT_COMPLETE_DEV_URL : QUIT_COMPLETE_URL).toString();
    }

    /**
     * 退会ページのアドレスを取得する
     * @return  URL
     */
    public String getQuitUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? QUIT_DEV_URL : QUIT_URL).toString();
    }

    /**
     * 設定中の読み込みタイムアウトタイムを取得する
     * @return  ミリ秒単位のタイムアウト時間
     */
    public int getReadTimeout() {
        return this.mReadTimeout;
    }
    
    /**
     * Appends the register path, picking the dev.php form when debug is on.
     */
    public String getRegisterUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? REGISTER_DEV_URL : REGISTER_URL).toString();
    }

    /**
     * AkkReqestTokenを取得するURLを返す。
     * @return  URLを返す
     */
    public String getRequestTokenUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? REQUEST_TOKEN_DEV_URL : REQUEST_TOKEN_URL).toString();
    }

    /**
     * Appends the revoke path, picking the dev.php form when debug is on.
     */
    public String getRevokeTokenUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? REVOKE_TOKEN_DEV_URL : REVOKE_TOKEN_URL).toString();
    }
    
    /**
     * 特典所持情報取得用のURLを返す。
     * @return  URLを返す
     */
    public String getRewardApiUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? REWARD_API_DEV_URL : REWARD_API_URL).toString();
    }
    
    /**
     * 設定されたAkkReward用のGETアドレスを返す
     * @return  URLを返す
     */
    public String getRewardUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? REWARD_DEV_URL : REWARD_URL).toString();
    }

    /**
     * 保持しているタイムスタンプを返す
     * @return  タイムスタンプ
     */
    public String getTimestamp() {
        return mTimestamp;
    }
    
    /**
     * 設定されたAkkトライアルユーザデータを取得のためのURLを返す。
     * @return  URLを返す
     */
    public String getTrialMemberUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? TRIAL_MEMBER_API_DEV_URL : TRIAL_MEMBER_API_URL).toString();
    }
    /**
     * Builds the same string as getMemberApiUrl, because the two path pairs are equal.
     */
    public String getUpdateProfileUrl() {
        return new StringBuilder(String.valueOf(mBaseUrl)).append(isDebuggable ? UPDATE_PROFILE_DEV_URL : UPDATE_PROFILE_URL).toString();
    }
    
    /**
     * デバッグ用かどうかを判断する
     * @return  デバッグ用であればtrue
     */
    public boolean isDebugable() {
        // Reports the flag that the URL getters use.
        return isDebuggable;
    }
    
    /**
     *   AKKユーザ情報を必要とするかどうかの識別子を返す
     */
    public boolean isRequire() {
        return isRequire;
    }
    
    /**
     * BaseUrlを設定する
     * @param   baseUrl
     */
    public void setBaseUrl(final String baseUrl) {
        // Stored as given without checks; each relative path begins with "/", so a base ending in
        // "/" produces a doubled slash.
        this.mBaseUrl = baseUrl;
    }
    
    /**
     * 接続タイムアウトタイムを設定する
     * @param   timeout ミリ秒単位のタイムアウト時間。負の値であれば設定されない
     */
    public void setConnectTimeout(final int timeout) {
        // Negative values are ignored; for example, setConnectTimeout(-1) keeps the earlier value,
        // while 0 is accepted.
        if (timeout >= 0) {
            this.mConnectTimeout = timeout;
        }
    }
    
    /**
     * デバッグ用であれば true それ以外であれば false
     * @param   isDebugable trueであればデバッガブル
     */
    public void setDebugable(final boolean isDebugable) {
        // Takes effect on the next URL getter call; URLs built earlier are not changed.
        this.isDebuggable = isDebugable;
    }
    
    /**
     * Nonce値を書き換える
     * @param   nonce
     */
    public void setNonce(final String nonce) {
        this.mNonce = nonce;
    }

    /**
     * ジャムルトライアルから引き継いだNonce値とタイムスタンプを設定する
     * @param   nonce
     * @param   timestamp
     */
    public void setNonceAndTimestamp(String nonce, String timestamp) {
        // Both fields change through their own setters, so the pair always comes from one call.
        setNonce(nonce);
        setTimestamp(timestamp);
    }

    /**
     * 読み込みタイムアウトタイムを設定する
     * @param   timeout ミリ秒単位のタイムアウト時間。負の値であれば設定されない
     */
    public void setReadTimeout(final int timeout) {
        // Same rule as setConnectTimeout: negative values leave the current read timeout
        // unchanged.
        if (timeout >= 0) {
            this.mReadTimeout = timeout;
        }
    }
    
    /**
     * AKKユーザ情報が必要であるかどうか設定する
     * @param   require trueであればユーザ情報が必要
     */
    public void setRequire(final boolean require) {
        this.isRequire = require;
    }

    /**
     * タイムスタンプを設定
     * @param   timestamp
     */
    public void setTimestamp(String timestamp) {
        // Overwrites the stored timestamp; null is accepted and is what clearNonceAndTimestamp
        // passes.
        this.mTimestamp = timestamp;
    }
}
