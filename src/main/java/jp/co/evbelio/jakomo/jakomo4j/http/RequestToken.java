package jp.co.evbelio.jakomo.jakomo4j.http;

import jp.co.evbelio.jakomo.jakomo4j.Configuration;
import jp.co.evbelio.jakomo.jakomo4j.base.Token;
import jp.co.evbelio.jakomo.jakomo4j.util.Log;

/**
 * このクラスは申請が完了したときにその結果を持たせるためのものです。<br/>
 * <br/>
 */
public class RequestToken extends Token implements Callback {
	private static final long serialVersionUID = 2335259903245732242L;

	public RequestToken(HttpResponse result) {
		super(result);
		// Parsed the same way as AccessToken; either field stays null when it is absent from the
		// response.
		mTokenSecret = getParameter("oauth_token_secret");
		mToken = getParameter("oauth_token");
		Log.println("Request Token = " + mToken);
	}

	/**
	 * リクエストトークン認証時に使用するURLを生成する<br/>
	 * 
	 * @param deviceId
	 *            デバイスID
	 * @param trialToken
	 *            トライアルトークン
	 * @return 認証時に使用するURL
	 */
	public String getAuthorizeUrl(String memberId, String deviceId, String trialToken, String registerCallback) {
		// Only the callback, device ID and register callback are URL-encoded; the token, member ID
		// and trial token are inserted as given. memberid is left out when null, and a null trial
		// token appears as "null". The sdk_version is the one signed in
		// OAuthAuthorization.
		String callbackUrl = "jakomo://oauth/callback";
		Configuration configuration = Configuration.getInstance();
		return configuration.getAuthorizeUrl() 
				+ "?oauth_token=" + mToken
				+ (memberId == null ? "" : "&memberid="+memberId)
				+ "&oauth_callback=" + OAuthAuthorization.tryUrlEncode(callbackUrl)
				+ "&device_id=" + OAuthAuthorization.tryUrlEncode(deviceId) 
				+ "&require=" + configuration.isRequire()
				+ "&sdk_version=" + Configuration.VERSION
				+ "&register_callback=" + OAuthAuthorization.tryUrlEncode(registerCallback)
				+ "&trial_token=" + trialToken;
	}

	public String getToken() {
		return mToken;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}
}
