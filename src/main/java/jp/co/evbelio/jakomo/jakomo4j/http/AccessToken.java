/*
 * Holds an access token and its secret, either given directly or read from a token response
 * through Token.getParameter, so OAuthAuthorization can add the token and sign with its secret.
 */
package jp.co.evbelio.jakomo.jakomo4j.http;

import jp.co.evbelio.jakomo.jakomo4j.base.Token;
import jp.co.evbelio.jakomo.jakomo4j.util.Log;

/**
 * このクラスはアクセストークンをManagerに持たせるためのものです。<br/>
 * <br/>
 */
public class AccessToken extends Token {

	private static final long serialVersionUID = 4412497886198943651L;

	public AccessToken(String token, String tokenSecret) {
		mToken = token;
		mTokenSecret = tokenSecret;
	}

	public String getToken() {
		return mToken;
	}

	public String getTokenSecret() {
		return mTokenSecret;
	}

	public AccessToken(HttpResponse result) {
		super(result);

		// Each value is null when the response has no such pair.
		mTokenSecret = getParameter("oauth_token_secret");
		mToken = getParameter("oauth_token");
		Log.println("Access Token = " + mToken);
	}
}
