/*
 * Splits a token response body on "&" into name=value pieces, which subclasses search with
 * getParameter to fill mToken and mTokenSecret. isProper then reports whether both came out
 * non-empty. The no-argument constructor leaves the pieces null, so getParameter needs the
 * response constructor.
 */
package jp.co.evbelio.jakomo.jakomo4j.base;

import java.io.Serializable;

import jp.co.evbelio.jakomo.jakomo4j.http.HttpResponse;

/**
 * このクラスはレスポンスをアクセストークンとアクセストークンシークレットにパースするためのものです。<br/>
 * <br/>
 */
abstract public class Token implements Serializable {
	private static final long serialVersionUID = -6423492337628661419L;

	private String[] mHttpResult = null;

	protected String mToken = null;
	protected String mTokenSecret = null;

	public Token() {
	}

	/**
	 * レスポンスをもとにアクセストークンとアクセストークンシークレットにパースします。<br/>
	 * 
	 * @param httpResult
	 */
	public Token(HttpResponse httpResult) {
		// For example "oauth_token=abc&oauth_token_secret=xyz" becomes two entries, one per pair.
		mHttpResult = httpResult.resultAsString().split("&");
	}

	/**
	 * 引数のパラメータを抜き出します。<br/>
	 * 
	 * @param name
	 *            パラメータ名
	 * @return
	 */
	protected String getParameter(String name) {
		for (String line : mHttpResult) {
			// Matching on the name plus "=" keeps "oauth_token" from matching the
			// "oauth_token_secret=xyz" entry.
			if (line.startsWith(name + "=")) {
				return line.split("=")[1].trim();
			}
		}
		return null;
	}

	/**
	 * トークン、トークンシークレットの取得が成功したか否かを返します。<br/>
	 * 
	 * @return
	 */
	public boolean isProper() {
		return (mToken != null && mToken.length() != 0)
				&& (mTokenSecret != null && mTokenSecret.length() != 0);
	}
}
