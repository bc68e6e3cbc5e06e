/*
 * Builds OAuth 1.0 HMAC-SHA1 request parameters. getOauthParameters adds the consumer key, nonce,
 * signature method, timestamp, version, sdk_version and, when present, the access token to the
 * caller's parameters, then sorts them by name. It joins them with the method and URL into a base
 * string and signs that with the consumer secret and token secret. Finally it appends
 * oauth_signature. The held access token is shared state: setting it changes both the oauth_token
 * parameter and the signing key for later calls, and Configuration may fix the nonce and
 * timestamp.
 */
package jp.co.evbelio.jakomo.jakomo4j.http;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Random;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import jp.co.evbelio.jakomo.jakomo4j.Configuration;
import jp.co.evbelio.jakomo.jakomo4j.util.Base64;
import jp.co.evbelio.jakomo.jakomo4j.util.Log;
import jp.co.evbelio.jakomo.jakomo4j.util.OperateArray;

public class OAuthAuthorization implements Serializable {
	private static final long serialVersionUID = -406133168126672833L;

	private static final String ALGORITHM = "HmacSHA1";// HMAC暗号化アルゴリズム
	private static final String SIGNATURE_METHOD = "HMAC-SHA1";// OAuth_Signature_Method
	private static final String O_AUTH_VERSION = "1.0";// OAuthバージョン

	/**
	 * While this is null, oauth_token is not sent and the signing key holds only the consumer
	 * secret.
	 */
	private AccessToken mAccessToken = null;
	private String mConsumerKey = null; // コンシューマキー
	private String mConsumerSecret = null; // コンシューマシークレット

	/**
	 * コンストラクタです。<br/>
	 * 
	 * @param consumerKey
	 * @param consumerSecret
	 */
	public OAuthAuthorization(String consumerKey, String consumerSecret) {
		init(consumerKey, consumerSecret);
	}

	/**
	 * トークン取得用コンストラクタです。<br/>
	 * 
	 * @param consumerKey
	 * @param consumerSecret
	 * @param accessToken
	 */
	public OAuthAuthorization(String consumerKey, String consumerSecret, AccessToken accessToken) {
		init(consumerKey, consumerSecret, accessToken);
	}

	private void init(String consumerKey, String consumerSecret) {
		init(consumerKey, consumerSecret, null);
	}

	private void init(String consumerKey, String consumerSecret, AccessToken accessToken) {
		mConsumerKey = consumerKey;
		mConsumerSecret = consumerSecret;
		mAccessToken = accessToken;
	}

	/**
	 * アクセストークンを取得します。<br/>
	 * 
	 * @return
	 */
	public AccessToken getAccessToken() {
		return mAccessToken;
	}

	/**
	 * コンシューマーキーを取得します。<br/>
	 * 
	 * @return
	 */
	public String getConsumerKey() {
		return mConsumerKey;
	}

	/**
	 * コンシューマシークレットを取得します。<br/>
	 * 
	 * @return
	 */
	public String getConsumerSecret() {
		return mConsumerSecret;
	}

	/**
	 * OAuthの認証に必要なパラメータを取得します。<br/>
	 * 
	 * @param method
	 *            RequestMethod.GETなど
	 * @param url
	 *            URL
	 * @return
	 */
	public HttpParameter[] getOauthParameters(RequestMethod method, String url) {
		// Signs the OAuth fields alone, with no request parameters of the caller's.
		return getOauthParameters(method, url, null);
	}

	/**
	 * 設定項目と引数をもとに、OAuth認証に必要なパラメータを生成します。<br/>
	 * 
	 * @param method
	 *            RequestMethod.GETなど
	 * @param url
	 *            URL
	 * @param parameters
	 *            パラメータ配列
	 * @return
	 */
	public HttpParameter[] getOauthParameters(RequestMethod method,
			String url, HttpParameter[] parameters) {
		// パラメータの生成
		parameters = getParameters(parameters);
		// ベースを生成
		String baseString = generateBaseString(method, url, parameters);
		String keyString = getKeyString();
		Log.println("BaseString = " + baseString);
		// oauth_signature is added after the parameter list has been signed, so it is not part of
		// the base string it signs.
		return OperateArray
				.merge(parameters, new HttpParameter[] { new HttpParameter(
						"oauth_signature", generateSignature(baseString,
								keyString)) });
	}

	/**
	 * アクセストークンを再度セットします。<br/>
	 * 
	 * @param token
	 */
	public void setAccessToken(AccessToken token) {
		mAccessToken = token;
	}

	/**
	 * 設定項目をもとに、OAuth認証に必要なパラメータを生成<br/>
	 * 
	 * @param parameters
	 * @return
	 */
	private HttpParameter[] getParameters(HttpParameter[] parameters) {
		List<HttpParameter> parameterArray;
		if (parameters == null) {
			parameterArray = new ArrayList<HttpParameter>();
		} else {
			// The caller's array is copied into a new list, so the additions and the sort below
			// leave it unchanged.
			parameterArray = new ArrayList<HttpParameter>(Arrays
					.asList(parameters));
		}

		Configuration configuration = Configuration.getInstance();

		parameterArray
				.add(new HttpParameter("oauth_consumer_key", mConsumerKey));
		// A configured nonce replaces the random 10-character one; with both nonce and timestamp
		// fixed, the same request always gets the same signature.
		parameterArray.add(new HttpParameter("oauth_nonce", configuration
				.getNonce() == null ? generateNonce(10) : configuration
				.getNonce()));

		parameterArray.add(new HttpParameter("oauth_signature_method",
				SIGNATURE_METHOD));
		// The timestamp is whole seconds, e.g. 1700000000123 ms / 1000 gives 1700000000. The
		// Object casts select the Object constructor, which stores the decimal text.
		parameterArray.add(new HttpParameter("oauth_timestamp", configuration
				.getTimestamp() == null ? (Object) Long.valueOf(System.currentTimeMillis() / 1000)
				: (Object) configuration.getTimestamp()));
		parameterArray.add(new HttpParameter("oauth_version", O_AUTH_VERSION));
		// sdk_version is signed together with the OAuth fields; the same version is also sent in
		// the authorize URL built by RequestToken.
		parameterArray.add(new HttpParameter("sdk_version",
				Configuration.VERSION));
		// oauth_token is sent only when the token value is set, but a token secret alone still
		// changes the signing key.
		if (mAccessToken != null && mAccessToken.getToken() != null) {
			parameterArray.add(new HttpParameter("oauth_token", mAccessToken
					.getToken()));
		}
		// キーでソートする
		Collections.sort(parameterArray);
		// リストから配列に変換
		return parameterArray.toArray(new HttpParameter[0]);
	}

	private String getKeyString() {
		if (mAccessToken == null || mAccessToken.getTokenSecret() == null) {
			// With no token secret the trailing "&" stays, e.g. secret "a b" gives the key "a+b&".
			return tryUrlEncode(mConsumerSecret) + "&";
		} else {
			return tryUrlEncode(mConsumerSecret) + "&"
					+ tryUrlEncode(mAccessToken.getTokenSecret());
		}
	}

	/**
	 * ベース文字列を生成します。<br/>
	 * 
	 * @param method
	 *            RequestMethod.GETなど
	 * @param url
	 *            URL
	 * @param parameters
	 *            パラメータ配列
	 * @return ベース文字列
	 */
	private static String generateBaseString(RequestMethod method, String url,
			HttpParameter[] parameters) {
		StringBuilder sbParameter = new StringBuilder();
		for (int loop = 0, length = parameters.length; loop < length; loop++) {
			sbParameter.append(parameters[loop].getName() + "=");
			sbParameter.append(parameters[loop].getValue());
			if (loop != length - 1) {
				sbParameter.append("&");
			}
		}
		StringBuilder sbBase = new StringBuilder();
		sbBase.append(method.getName()).append("&");
		sbBase.append(tryUrlEncode(url)).append("&");
		sbBase.append(tryUrlEncode(sbParameter.toString()));
		return sbBase.toString();
	}

	/**
	 * nonceを生成します。<br/>
	 * 
	 * @param length
	 *            Nonceの文字数
	 * @return nonce
	 */
	private static String generateNonce(int length) {
		final String pattern = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
		// Each of the length characters is drawn by SecureRandom from the 62 letters and digits in
		// pattern.
		Random random = new SecureRandom();
		StringBuilder sb = new StringBuilder(length);
		for (int loop = 0; loop < length; loop++) {
			sb.append(pattern.charAt(random.nextInt(pattern.length())));
		}
		return sb.toString();
	}

	private static String generateSignature(String base, String key) {
		byte[] byteHMAC = null;
		try {
			Mac mac = Mac.getInstance(ALGORITHM);
			// The key and the base string are turned into bytes with the platform default charset.
			SecretKeySpec spec = new SecretKeySpec(key.getBytes(), ALGORITHM);
			mac.init(spec);
			byteHMAC = mac.doFinal(base.getBytes());
		} catch (NoSuchAlgorithmException nsae) {
			throw new RuntimeException(nsae.getMessage(), nsae);
		} catch (InvalidKeyException ike) {
			throw new RuntimeException(ike.getMessage(), ike);
		}
		// The Base64 text is URL-encoded so the value can go straight into a query string; any
		// '+', '/' or '=' becomes %2B, %2F or %3D.
		return tryUrlEncode(Base64.encodeBytes(byteHMAC));
	}

	/**
	 * URLエンコードします。<br/>
	 * 
	 * @param str
	 * @return
	 */
	public static String tryUrlEncode(String str) {
		try {
			// URLEncoder turns a space into "+" and leaves letters, digits, "*", "-", "." and "_"
			// unchanged. UTF-8 is a charset every Java platform must support, so the catch below
			// only wraps the checked exception.
			return URLEncoder.encode(str, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getMessage(), e);
		}
	}
}
