/*
 * Checked exception for social platform operations, offering the four standard Exception
 * constructors; the fixed serialVersionUID keeps its serialized form stable.
 */
package jp.co.tordalix.sdk.social;

public class SocialPlatformException extends Exception {
	public SocialPlatformException(Throwable t) {
		super(t);
	}

	public SocialPlatformException() {
	}

	public SocialPlatformException(String message, Throwable cause) {
		super(message, cause);
	}

	public SocialPlatformException(String message) {
		super(message);
	}

	private static final long serialVersionUID = 3963245069447830294L;

}
