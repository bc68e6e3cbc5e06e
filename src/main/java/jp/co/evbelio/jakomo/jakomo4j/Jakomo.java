/*
 * A client for the Jakomo web API. It signs each request with OAuth parameters from the held
 * OAuthAuthorization, then either sends it through HttpClient or returns it as a signed URL for a
 * browser to open. Endpoint URLs come from the Configuration object, which the constructor fills
 * with the base URL, the debug flag and the require flag. The usual order is getOAuthRequestToken,
 * then user approval through the login or register URL, then getOAuthAccessToken. That last step
 * stores the access token in mOAuth, so later signed calls such as getMe, the billing calls and
 * updateProfile run as that user. JSON replies are parsed with json-simple into maps, People
 * objects or booleans.
 */
package jp.co.evbelio.jakomo.jakomo4j;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.evbelio.jakomo.jakomo4j.api.BillingMethods;
import jp.co.evbelio.jakomo.jakomo4j.api.JakomoMethods;
import jp.co.evbelio.jakomo.jakomo4j.api.MyPageMethods;
import jp.co.evbelio.jakomo.jakomo4j.api.PeopleMethods;
import jp.co.evbelio.jakomo.jakomo4j.http.AccessToken;
import jp.co.evbelio.jakomo.jakomo4j.http.Callback;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpClient;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpParameter;
import jp.co.evbelio.jakomo.jakomo4j.http.HttpResponse;
import jp.co.evbelio.jakomo.jakomo4j.http.OAuthAuthorization;
import jp.co.evbelio.jakomo.jakomo4j.http.RequestMethod;
import jp.co.evbelio.jakomo.jakomo4j.http.RequestToken;
import jp.co.evbelio.jakomo.jakomo4j.util.Base64;
import jp.co.evbelio.jakomo.jakomo4j.util.Log;
import jp.co.evbelio.jakomo.jakomo4j.util.Md5;
import jp.co.evbelio.jakomo.jakomo4j.util.OperateArray;

import org.json.simple.JSONArray;
import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * <p>Jakomo Application API</p>
 * <p>発行されたAPIキーを利用しOAuth経由でJakomoアカウントを扱うクラス.</p>
 */
public class Jakomo implements Serializable, JakomoMethods, Callback, PeopleMethods, MyPageMethods, BillingMethods {
	/** メンバ変数:OAuth認証情報. */
	private OAuthAuthorization mOAuth = null;
	/** メンバ変数:設定. */
	private Configuration mConf = null;
	/** Serial. */
	private static final long serialVersionUID = -1441719167393121000L;

	/**
	 * コンストラクタ.
	 * @param baseUrl APIのベースURL
	 * @param oauth OauthAuthorizationクラスのインスタンス
	 * @param require 登録URLのrequireパラメーターに設定する値
	 * @param isDebugable デバッグモードかどうかのフラグ
	 */
	public Jakomo(String baseUrl, OAuthAuthorization oauth, boolean require, boolean isDebugable) {
		// The object from Configuration.getInstance() supplies every endpoint URL used below. The
		// three settings are written into it here, so all URL getters depend on this constructor
		// having run with the intended base URL.
		this.mConf = Configuration.getInstance();
		mConf.setBaseUrl(baseUrl);
		mConf.setDebugable(isDebugable);
		mConf.setRequire(require);
		this.mOAuth = oauth;
	}

	/**
	 * コンストラクタ.requireはfalseとなる.
	 * @param baseUrl APIのベースURL
	 * @param oauth OauthAuthorizationクラスのインスタンス
	 * @param isDebugable デバッグモードかどうかのフラグ
	 */
	public Jakomo(String baseUrl, OAuthAuthorization oauth, boolean isDebugable) {
		// Callers that do not pass require get false, which getRegisterUrl later sends as
		// require=false.
		this(baseUrl, oauth, false, isDebugable);
	}


	/**
	 * JakomoインスタンスをOAuth認証前限定インスタンスで生成.
	 * @param endPoint APIのベースURL
	 * @param consumerKey サービスごとに一意なキー
	 * @param consumerSecret サービス作成時に発行され、認証が必要な通信の際に必要
	 * @param require 登録URLのrequireパラメーターに設定する値
	 * @param isDebugable デバッグモードかどうかのフラグ
	 */
	public static Jakomo getUnOAuthAuthorizedInstance(
		String endPoint, String consumerKey, String consumerSecret, boolean require, boolean isDebugable) {
		// This OAuthAuthorization holds only the consumer key and secret. getOAuthAccessToken can
		// add an access token to it later.
		OAuthAuthorization oauth = new OAuthAuthorization(consumerKey, consumerSecret);
		return new Jakomo(endPoint, oauth, require, isDebugable);
	}

	/**
	 * OAuth認証済みJakomoインスタンス生成.
	 * @param endPoint APIのベースURL
	 * @param consumerKey サービスごとに一意なキー
	 * @param consumerSecret サービス作成時に発行され、認証が必要な通信の際に必要
	 * @param accessToken APIをOAuth経由で使用する場合に必要なアクセストークンクラスのインスタンス
	 * @param isDebugable デバッグモードかどうかのフラグ.本番モードの場合falseにする.
	 */
	public static Jakomo getOAuthAuthorizedInstance(
		String endPoint, String consumerKey, String consumerSecret, AccessToken accessToken, boolean isDebugable) {
		// For an access token saved from an earlier login. It goes through the three-argument
		// constructor, so require is left false.
		OAuthAuthorization oauth = new OAuthAuthorization(consumerKey, consumerSecret, accessToken);
		return new Jakomo(endPoint, oauth, isDebugable);
	}

	/**
	 * 課金サービスのアクティベーションを行う.
	 * @param billingType 課金種別
	 * @param parameter その他指定できるパラメーター
	 * @return 成功した場合true、ステータス403の場合false
	 */
	@Override
	public boolean billingServiceActivate(String billingType, Map<String, String> parameter) throws JakomoException {
		String url = mConf.getBillingServiceActivateUrl();
		List<HttpParameter> param = parameterMapToArray(parameter);
		param.add(new HttpParameter("billing_type", billingType));
		HttpParameter[] p = mOAuth.getOauthParameters(RequestMethod.GET, url, param.toArray(new HttpParameter[0]));
		try {
			HttpResponse res = doGet(url, p);
			// A non-200 reply is thrown here and caught by the catch below. It therefore goes
			// through the same 403 test as errors raised inside doGet.
			if (res.getResponseCode() != 200) {
				throw new JakomoException(res.getResponseCode(),
						"アクティベーションの処理に失敗しました。OpenIdの有無を確認してください。");
			}
			return true;
		} catch (JakomoException e) {
			// Example: status 403 returns false. Status 500 is rethrown as a JakomoException with
			// code 500 and the fixed message, which replaces any original message.
			if (403 != e.getStatusCode()) {
				throw new JakomoException(e.getStatusCode(),
						"アクティベーションの処理に失敗しました。OpenIdの有無を確認してください。");
			}
			return false;
		}
	}

	@Override
	public boolean checkNgWord(String text) throws JakomoException {
		String url = mConf.getCheckNgWordUrl();
		// The text travels in a JSON body, while _method=check is a signed parameter.
		// executeOAuthQuery adds the OAuth fields.
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("text", text);
		HttpParameter[] params = new HttpParameter[] {
			new HttpParameter("_method", "check")
		};
		HttpResponse res = executeOAuthQuery(RequestMethod.POST, url, params, "application/json", jsonObject.toString());
		String json = res.resultAsString();

		JSONParser parser = new JSONParser();
		try {
			Map response = (Map) parser.parse(json);
			// The entry value is serialised and parsed again to obtain a Map. Boolean.valueOf
			// gives true only for the string true, in any letter case, so any other result counts
			// as false.
			Map entry = (Map) parser.parse(response.get("entry").toString());
			return Boolean.valueOf(entry.get("result").toString());
		} catch (ParseException e) {
			// Parse failures carry NOT_STATUS_CODE (-1) because the HTTP exchange itself
			// completed.
			throw new JakomoException(JakomoException.NOT_STATUS_CODE, e.toString());
		}
		
	}

	/**
	 * OAuth認証済みリクエスト用のURLを生成し,文字列で返却する.
	 * @param httpMethod GET or POST or PUT or DELETE
	 * @param url リクエストURL
	 * @return リクエストパラメーターを含むURL文字列
	 */
	public String createOAuthParameterString(RequestMethod httpMethod, String url) {
		// Passing null parameters means only the OAuth fields are signed.
		return createOAuthParameterString(httpMethod, url, null);
	}

	/**
	 * OAuth認証済みリクエスト用のURLを生成し,文字列で返却する.
	 * @param httpMethod GET or POST or PUT or DELETE
	 * @param url リクエストURL
	 * @param parameters リクエストパラメーター
	 * @return リクエストパラメーターを含むURL文字列
	 */
	public String createOAuthParameterString(RequestMethod httpMethod, String url, HttpParameter[] parameters) {
		// Serialises the signed array into a query string. Callers prepend the URL and a question
		// mark themselves.
		return HttpParameter.toParameterString(createOAuthParameters(httpMethod, url, parameters));
	}

	/**
	 * OAuthに必要な各パラメーターを取得する.
	 * @param httpMethod GET or POST or PUT or DELETE
	 * @param url リクエストURL
	 * @return OAuthに必要な各パラメーター
	 */
	public HttpParameter[] createOAuthParameters(RequestMethod httpMethod, String url) {
		return createOAuthParameters(httpMethod, url, null);
	}

	/**
	 * OAuthに必要な各パラメーターを取得する.
	 * @param httpMethod GET or POST or PUT or DELETE
	 * @param url リクエストURL
	 * @param parameters リクエストパラメーター
	 * @return OAuthに必要な各パラメーター
	 */
	public HttpParameter[] createOAuthParameters(RequestMethod httpMethod, String url, HttpParameter[] parameters) {
		return mOAuth.getOauthParameters(httpMethod, url, parameters);
	}

	/**
	 * OAuth経由によるGETリクエストを行う.
	 * @param url リクエストURL
	 * @return リクエスト結果
	 */
	protected HttpResponse doGet(String url, HttpParameter[] parameters) throws JakomoException {
		// Only null and empty URLs are rejected. No OAuth fields are added here, so callers must
		// pass parameters they have already signed.
		if (url == null || "".equals(url)) {
			throw new IllegalArgumentException("url cannot be empty.");
		}
		return HttpClient.get(url, parameters);
	}

	/**
	 * OAuth経由による任意のHTTPリクエストを行う.
	 * @param method GET or POST or PUT or DELETE
	 * @param url リクエストURL
	 * @param parameters パラメーター配列 OAuth認証済みリクエストなのでOAuth必須パラメーターをここで設定する必要はない
	 * @return リクエスト結果
	 */
	@Override
	public HttpResponse executeOAuthQuery(RequestMethod method, String url, HttpParameter[] parameters) throws JakomoException {
		// The method, URL and parameters are signed together. Sending must use the same method and
		// URL, or the signature would not match the request.
		HttpParameter[] oauthParams = createOAuthParameters(method, url, parameters);
		return HttpClient.request(method, url, oauthParams);
	}

	/**
	 * OAuth経由による任意のHTTPリクエストを行う.
	 * @param method GET or POST or PUT or DELETE
	 * @param url リクエストURL
	 * @param parameters パラメーター配列 OAuth認証済みリクエストなのでOAuth必須パラメーターをここで設定する必要はない
	 * @param contentType コンテントタイプ.例.application/json
	 * @param body リクエストボディ.例.{"hoge": "hogehoge"}
	 * @return リクエスト結果
	 */
	@Override
	public HttpResponse executeOAuthQuery(RequestMethod method, String url, HttpParameter[] parameters, String contentType, String body) throws JakomoException {
		// Same signing as the three-argument form. The body and content type are passed to
		// HttpClient and are not part of the signed parameter list.
		HttpParameter[] oauthParams = createOAuthParameters(method, url, parameters);
		return HttpClient.request(method, url, oauthParams, contentType, body);
	}

	/**
	 * 体験会員登録用リクエスト.
	 * @return リクエスト結果
	 */
	@Override
	public HttpResponse executeTrialMember(String uuid) throws JakomoException {
		// A signed GET whose only extra parameter is uuid. The response is returned to the caller
		// unparsed.
		String url = mConf.getTrialMemberUrl();
		RequestMethod method = RequestMethod.GET;
		HttpParameter[] p = {
			new HttpParameter("uuid", uuid)
		};
		p = createOAuthParameters(method, url, p);
		return HttpClient.request(method, url, p);
	}



	/**
	 * ユーザー認証を要求するURLを取得する.
	 * 
	 * @return URL文字列
	 */
	@Override
	public String getAuthLoginUrl() {
		String baseUrl = mConf.getAuthLoginUrl();
		// Signed as a GET, so a browser can open the URL directly with the OAuth query attached.
		HttpParameter[] parameters = mOAuth.getOauthParameters(RequestMethod.GET, baseUrl);
		return baseUrl + "?" + HttpParameter.toParameterString(parameters);
	}

	/**
	 * 課金履歴をすべて取得する.
	 *
	 * @return 課金履歴. 解析に失敗した場合null
	 * @throws JakomoException 
	 */
	@SuppressWarnings("unchecked")
	@Override
	public HashMap<String, String>[] getBillingListMonthly() throws JakomoException {
		String url = mConf.getBillingListMonthlyUrl();
		HttpParameter[] p = mOAuth.getOauthParameters(RequestMethod.GET, url);
		HttpResponse res = HttpClient.get(url, p);
		String json = res.resultAsString();
		JSONParser parser = new JSONParser();
		try {
			// The reply's top level is parsed as a JSON array. json-simple represents each JSON
			// object as a HashMap, which is what lets the unchecked cast below hold for object
			// elements.
			List list = (JSONArray) parser.parse(json);
			ArrayList<HashMap<String, String>> history = new ArrayList<HashMap<String, String>>();
			for (Object entry : list) {
				HashMap<String, String> map = (HashMap<String, String>) entry;
				history.add(map);
			}
			return history.toArray(new HashMap[0]);
		} catch (ParseException e) {
			// Unparseable JSON yields null rather than an exception. HTTP failures from
			// HttpClient.get still propagate as JakomoException.
			return null;
		}
	}

	/**
	 * 課金会員情報を取得する.
	 *
	 * @return 課金会員情報文字列
	 */
	@Override
	public String getBillingMember(String billingType, Map<String, String> parameter) throws JakomoException {
		String url = mConf.getBillingMemberUrl();
		// Extra parameters come first and billing_type last. The body is returned as a raw string
		// for the caller to parse.
		List<HttpParameter> param = parameterMapToArray(parameter);
		param.add(new HttpParameter("billing_type", billingType));
		HttpParameter[] p = mOAuth.getOauthParameters(RequestMethod.GET, url, param.toArray(new HttpParameter[0]));
		HttpResponse res = doGet(url, p);
		return res.resultAsString();
	}

	/**
	 * 課金ユーザー認証用のURLを取得する.
	 *
	 * @param billingType 課金種別
	 * @param parameter その他指定できるパラメーター
	 * @return URL文字列
	 */
	@Override
	public String getBillingMemberAuthUrl(String billingType, Map<String, String> parameter) {
		// Of the billing methods, only this one checks billingType. An empty value fails before
		// any URL is built.
		if (billingType == null || "".equals(billingType)) {
			throw new IllegalArgumentException("billingType cannot be empty.");
		}
		String url = mConf.getBillingMemberAuthUrl();
		List<HttpParameter> param = parameterMapToArray(parameter);
		param.add(new HttpParameter("billing_type", billingType));
		HttpParameter[] p = mOAuth.getOauthParameters(RequestMethod.GET, url, param.toArray(new HttpParameter[0]));
		return url + "?" + HttpParameter.toParameterString(p);
	}

	/**
	 * 解約処理を要求する.
	 * 解約を希望するユーザーのlogIdを指定しUnRegister用のURLを生成する.
	 * @param logId ログID
	 * @return URL文字列
	 */
	@Override
	public String getBillingUnregisterAkkUrl(int logId) {
		// Delegates with no extra parameters.
		return getBillingUnregisterUrl(logId, null);
	}

	/**
	 * 解約処理を要求する.
	 * 解約を希望するユーザーのlogIdを指定しUnRegister用のURLを生成する.
	 * @param logId ログID
	 * @return URL文字列
	 */
	@Override
	public String getBillingUnregisterUrl(int logId, Map<String, String> parameter) {
		// Rejects negative log IDs; 0 and above pass.
		if (logId < 0) {
			throw new IllegalArgumentException("logId must be 1 over. : " + logId);
		}
		// Both unregister variants use the same unregister base URL from Configuration.
		String baseUrl = mConf.getBillingUnregisterAkkUrl();
		List<HttpParameter> param = parameterMapToArray(parameter);
		param.add(new HttpParameter("log_id", logId));
		HttpParameter[] p = mOAuth.getOauthParameters(RequestMethod.GET, baseUrl, param.toArray(new HttpParameter[0]));
		return baseUrl + "?" + HttpParameter.toParameterString(p);
	}

	/**
	 * 課金処理を要求するURLを取得する.
	 *
	 * @param payid 商品ID
	 * @return URL文字列
	 */
	@Override
	public String getBillingUrl(int payid) {
		return getBillingUrl(payid, null);
	}

	/**
	 * 課金処理を要求するURLを取得する.
	 *
	 * @param payid 商品ID
	 * @param parameter その他指定できるパラメーター
	 * @return URL文字列
	 */
	@Override
	public String getBillingUrl(int payid, Map<String, String> parameter) {
		String pay_url = mConf.getBillingUrl();
		List<HttpParameter> param = new ArrayList<HttpParameter>();
		// payid is added before the extra map entries. A map key named payid would therefore be
		// sent twice.
		param.add(new HttpParameter("payid", payid));
		if (parameter != null) {
			for (String k : parameter.keySet()) {
				param.add(new HttpParameter(k, parameter.get(k)));
			}
		}
		HttpParameter[] p = mOAuth.getOauthParameters(RequestMethod.GET, pay_url, param.toArray(new HttpParameter[0]));
		return pay_url + "?" + HttpParameter.toParameterString(p);
	}


	/**
	 * ホームへのURLを取得する.
	 * 
	 * @return URL文字列
	 */
	public String getHomeUrl() {
		// Signed GET URL for the home page, built the same way as the profile and quit URLs.
		String url = mConf.getHomeUrl();
		HttpParameter[] parameters = mOAuth.getOauthParameters(RequestMethod.GET, url);
		return url + "?" + HttpParameter.toParameterString(parameters);
	}

	/**
	 * インスタンスが保持するOAuth認証済みユーザー情報を返却する.
	 * @return APIによる取得ユーザー情報が格納されたオブジェクト
	 */
	@Override
	public People getMe() throws JakomoException {
		// Equivalent to getMe(false), so no signed data is requested.
		return getMe(false);
	}

	/**
	 * OAuth認証済みユーザーのIDを取得する.
	 * @return ユーザーID. 取得できない場合null
	 */
	public String getMemberId() {
		try {
			// Any JakomoException becomes null, so callers cannot tell a failed request from an
			// absent user.
			return getMe().get("id");
		} catch (JakomoException e) {
			return null;
		}
	}

	/**
	 * 指定したIDに対応する会員IDを取得する.
	 * @return 会員ID文字列. 取得できない場合null
	 */
	public String getMemberId(String id) {
		// This request is not OAuth-signed and sends only sdk_version. The id is URL-encoded and
		// appended to the path.
		HttpParameter[] p = {
			new HttpParameter("sdk_version", Configuration.VERSION)
		};
		String url = mConf.getMemberIdUrl() + OAuthAuthorization.tryUrlEncode(id);
		HttpResponse res;
		try {
			res = HttpClient.get(url, p);
			return res.resultAsString();
		} catch (JakomoException e) {
			return null;
		}
	}

	/**
	 * リクエストされたoauth_tokenとoauth_verifierに対応する
	 * AccessToken(リクエストが承認されたRequestToken)を取得し,
	 * 取得したAccessTokenをAPIクライアントに設定する.
	 *
	 * @param oauth_token    ユーザーの承認が完了したRequestToken
	 * @param oauth_verifier OAuth検証情報
	 * @param deviceId       UDID
	 * @return AccessTokenオブジェクト
	 * @throws JakomoException
	 */
	public AccessToken getOAuthAccessToken(String oauth_token, String oauth_verifier, String deviceId) throws JakomoException {
		String url = mConf.getAccessTokenUrl();
		// device_id is URL-encoded here, before the parameters are handed to getOauthParameters
		// for signing.
		HttpParameter[] parameters = mOAuth.getOauthParameters(
			RequestMethod.GET, url,
			new HttpParameter[] {
							new HttpParameter("oauth_token", oauth_token),
							new HttpParameter("oauth_verifier", oauth_verifier),
							new HttpParameter("device_id", OAuthAuthorization.tryUrlEncode(deviceId))
						});
		HttpResponse res = HttpClient.get(url, parameters);
		AccessToken accessToken = new AccessToken(res);
		// Storing the token in mOAuth is what makes later calls on this instance run as the
		// approving user. The returned token can also be kept and passed to
		// getOAuthAuthorizedInstance.
		mOAuth.setAccessToken(accessToken);
		return accessToken;
	}

	/**
	 * OAuth認証情報を返却する.
	 *
	 * @return OAuthAuthorizationオブジェクト
	 */
	public OAuthAuthorization getOAuthAuthorization() {
		return mOAuth;
	}

	/**
	 * OAuthのコンシューマキーとシークレットキーを使い、RequestTokenを取得する.
	 */
	public RequestToken getOAuthRequestToken() throws JakomoException {
		HttpParameter[] parameters = {
			new HttpParameter("oauth_callback", OAuthAuthorization.tryUrlEncode("jakomo://oauth/callback"))
		};
		parameters = mOAuth.getOauthParameters(RequestMethod.GET, mConf.getRequestTokenUrl(), parameters);
		HttpResponse res = HttpClient.get(mConf.getRequestTokenUrl(), parameters);
		return new RequestToken(res);
	}

	/**
	 * OAuth認証済みユーザー用のプロフィール変更URLを取得する.
	 * @return URL文字列
	 */
	@Override
	public String getProfileUrl() {
		String url = mConf.getProfileUrl();
		HttpParameter[] p = mOAuth.getOauthParameters(RequestMethod.GET, url);
		return url + "?" + HttpParameter.toParameterString(p);
	}

	/**
	 * OAuth認証済みユーザー用の退会URLを取得する.
	 * @return URL文字列
	 */
	@Override
	public String getQuitUrl() {
		String url = mConf.getQuitUrl();
		HttpParameter[] p = mOAuth.getOauthParameters(RequestMethod.GET, url);
		return url + "?" + HttpParameter.toParameterString(p);
	}

	/**
	 * ユーザー登録用URLを取得.
	 * @param deviceId UDID
	 * @return ユーザー登録用URL文字列
	 */
	public String getRegisterUrl(String deviceId) {
		// Uses the consumer key that mOAuth already holds.
		return getRegisterUrl(mOAuth.getConsumerKey(), deviceId);
	}

	/**
	 * OAuth認証済みユーザー用の広告報酬付与用URLを取得する.
	 * 
	 * @param user_id
	 * @param media_id
	 * @return URL文字列
	 */
	public String getRewardUrl(String user_id, int media_id, String ad_mid) {
		// The digest input is user_id, media_id and ad_mid joined by semicolons, for example
		// u1;5;m9, hashed with Md5. ad_mid is not sent as a parameter; it only enters the digest.
		StringBuilder sb = new StringBuilder();
		sb.append(user_id);
		sb.append(";");
		sb.append(media_id);
		sb.append(";");
		sb.append(ad_mid);
		String digest = null;
		try {
			// NoSuchAlgorithmException is turned into the unchecked JakomoRuntimeException, so
			// callers need not handle it.
			digest = Md5.getDigest(sb.toString());
		} catch (NoSuchAlgorithmException e) {
			// 起きえない
			throw new JakomoRuntimeException();
		}
		//?user_id={user_id}&media_id={media_id}&digest={digest}
		String url = mConf.getRewardUrl();
		HttpParameter[] p = {
			new HttpParameter("user_id", user_id),
			new HttpParameter("media_id", media_id),
			new HttpParameter("digest", digest)
		};
		p = mOAuth.getOauthParameters(RequestMethod.GET, url, p);
		return url + "?" + HttpParameter.toParameterString(p);
	}

	/**
	 * OAuth認証済みユーザー用の広告報酬付与用URLを広告ID付きで取得する.
	 * 
	 * @param user_id
	 * @param media_id
	 * @param ad_id
	 * @return URL文字列
	 */
	public String getRewardUrl(String user_id, int media_id, int ad_id, String ad_mid) {
		// Same digest as the three-argument variant. ad_id is sent as a parameter but is not part
		// of the hashed string.
		StringBuilder sb = new StringBuilder();
		sb.append(user_id);
		sb.append(";");
		sb.append(media_id);
		sb.append(";");
		sb.append(ad_mid);
		String digest = null;
		try {
			digest = Md5.getDigest(sb.toString());
		} catch (NoSuchAlgorithmException e) {
			// 起きえない
			throw new JakomoRuntimeException();
		}
		String url = mConf.getRewardUrl();
		HttpParameter[] p = {
			new HttpParameter("user_id", user_id),
			new HttpParameter("media_id", media_id),
			new HttpParameter("ad_id", ad_id),
			new HttpParameter("digest", digest)
		};
		p = mOAuth.getOauthParameters(RequestMethod.GET, url, p);
		return url + "?" + HttpParameter.toParameterString(p);
	}
	/**
	 * ユーザー登録用URLを取得.
	 * @param consumerKey サービスごとに一意なキー
	 * @param deviceId UDID
	 * @return ユーザー登録用URL文字列
	 */
	public String getRegisterUrl(String consumerKey, String deviceId) {
		Configuration conf = Configuration.getInstance();
		// This URL is built by hand and carries no OAuth signature. Every value except require and
		// the SDK version is URL-encoded. Example shape:
		// base?oauth_callback=...&device_id=...&require=false&oauth_consumer_key=...&sdk_version=....
		StringBuilder url = new StringBuilder();
		url.append(mConf.getRegisterUrl());
		url.append("?oauth_callback=");
		url.append(OAuthAuthorization.tryUrlEncode("jakomo://oauth/callback"));
		// Device ID(UDID)を設定する
		url.append("&device_id=");
		url.append(OAuthAuthorization.tryUrlEncode(deviceId));
		url.append("&require=");
		// require is read from Configuration.getInstance(), the source that the constructor
		// filled.
		url.append(conf.isRequire());
		url.append("&oauth_consumer_key=");
		url.append(OAuthAuthorization.tryUrlEncode(consumerKey));
		url.append("&sdk_version=");
		url.append(Configuration.VERSION);
		return url.toString();
	}

	public People getMe(boolean requestSigneddata) throws JakomoException {
		//me/@self
		StringBuilder sb = new StringBuilder();
		sb.append(mConf.getPeopleApiUrl()).append("@me/@self");
		String url = sb.toString();
		HttpParameter[] param = {};
		if (requestSigneddata) {
			param = new HttpParameter[1];
			param[0] = new HttpParameter("request_signeddata", true);
		}
		param = mOAuth.getOauthParameters(RequestMethod.GET, url, param);

		String json = HttpClient.get(url, param).resultAsString();
		People[] entries = People.fromJson(json);
		return entries[0];
	}

	@Override
	public HttpResponse requestAppServer(RequestMethod method, String url, HttpParameter[] parameters) throws JakomoException {
		// The access token secret is appended to the caller's parameters before signing, so the
		// app server receives it. This needs an access token already set in mOAuth.
		HttpParameter[] add = { new HttpParameter("oauth_token_secret", mOAuth.getAccessToken().getTokenSecret()) };
		add = OperateArray.merge(parameters, add);
		HttpParameter[] p = createOAuthParameters(method, url, add);
		return HttpClient.request(method, url, p);
	}

	@Override
	public boolean revokeToken() {
		String url = mConf.getRevokeTokenUrl();
		// Any exception, HTTP errors included, yields false. The reply is not examined, so any GET
		// that completes counts as success.
		try {
			HttpParameter[] p = mOAuth.getOauthParameters(RequestMethod.GET, url);
			HttpClient.get(url, p);
			return true;
		} catch (Exception ex) {
			return false;
		}	
	}
	
	@Override
	public void updateProfile(Member member) throws JakomoException {
		try {
			String url = mConf.getUpdateProfileUrl();
			// Records whether any field was set, so no request is sent when the Member carries
			// nothing to change.
			boolean params = false;
			HttpParameter[] p = new HttpParameter[1];
			p[0] = new HttpParameter("_method", "update");
			JSONObject jsonObject = new JSONObject();
			InputStream in = member.getImage();
			if (in != null) {
				byte[] buf = new byte[256];
				ByteArrayOutputStream bo = new ByteArrayOutputStream();
				int size = 0;
				// Reads the stream to its end in 256-byte chunks, then Base64-encodes the whole
				// image into the JSON body.
				while ((size = in.read(buf, 0, buf.length)) != -1) {
					bo.write(buf, 0, size);
				}
				String b64Image = Base64.encodeBytes(bo.toByteArray());
				params = true;
				jsonObject.put("image", b64Image);
			}
			String name = member.getName();
			// Null and empty strings are both treated as unchanged and left out of the body. The
			// same rule applies to email and password.
			if (name != null && name.length() != 0) {
				jsonObject.put("name", name);
				params = true;
			} 
			String email = member.getEmail();
			if (email != null && email.length() != 0) {
				jsonObject.put("email", email);
				params = true;
			}
			if (member.getImageDelete()) {
				jsonObject.put("image_delete", "true");
				params = true;
			}
			String password = member.getPassword();
			if (password != null && password.length() != 0) {
				jsonObject.put("password", password);
				params = true;
			}
			// パスワードはログに出力しない
			JSONObject logObject = new JSONObject();
			// putAll copies the entries into a separate map. Removing password from this copy
			// keeps it in jsonObject for the request.
			logObject.putAll(jsonObject);
			logObject.remove("password");
			Log.println(logObject.toString());
			if (params) {
				// The signature covers only _method=update. The JSON body is sent as
				// application/json, and the reply is only logged.
				HttpResponse res = HttpClient.post(url, mOAuth.getOauthParameters(RequestMethod.POST, url, p),
						"application/json", jsonObject.toString());
				Log.println(res.resultAsString());
			}
		} catch (IOException e) {
			// An IOException while reading the image stream becomes a JakomoException with code
			// -1.
			throw new JakomoException(JakomoException.NOT_STATUS_CODE, e.toString());
		}
	}
	
	/**
	 * Mapのキーと値をHttpParameterに変換し、リストで返却する.
	 * @param params 変換元のMap. nullの場合は空のリストを返す
	 */
	protected List<HttpParameter> parameterMapToArray(Map<String, String> params) {
		// Returns a new mutable list so callers can append billing_type or log_id. Entry order
		// follows the map's keySet.
		List<HttpParameter> list = new ArrayList<HttpParameter>();
		if (params != null) {
			for (String k : params.keySet()) {
				list.add(new HttpParameter(k, params.get(k)));
			}
		}
		return list;
	}
}
