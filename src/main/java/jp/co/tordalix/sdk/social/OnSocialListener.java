/*
 * Callback for social authentication: one success method and two failure forms, either detailed
 * fields or a Throwable.
 */
package jp.co.tordalix.sdk.social;

/**
 * ソーシャルアプリのリスナー
 */
public interface OnSocialListener {
	abstract void onAuthComplete(String name, String msg, String token, int requestType);
	abstract void onFailed(String name, String msg, String token, int requestType);
	abstract void onFailed(Throwable t);
}
