/*
 * Holds a back URL together with a used flag that starts false and can be changed independently of
 * the URL.
 */
package jp.co.evbelio.wol.common;

public class BackUrl {
	private String mBackUrl;
	private boolean mUsedUrl;

	public BackUrl(String backUrl) {

		mBackUrl = backUrl;
		mUsedUrl = false;

	}

	public void setBackUrl(String backUrl) {

		mBackUrl = backUrl;

	}

	public void setUsed(boolean used) {

		mUsedUrl = used;

	}

	public String getBackUrl() {

		return mBackUrl;

	}

	public boolean getUsed() {

		return mUsedUrl;

	}

}
