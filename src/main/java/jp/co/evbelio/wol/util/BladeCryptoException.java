/*
 * Checked exception for encryption failures. Its four constructors only pass message and cause to
 * Exception, and FacebookManager catches it around the calls to RC4.encrypt and RC4.decrypt.
 */
package jp.co.evbelio.wol.util;

/**
 * 暗号処理に関する例外
 */
public class BladeCryptoException extends Exception {
	private static final long serialVersionUID = -8471300172028776079L;

	public BladeCryptoException() {
	}

	public BladeCryptoException(String detailMessage) {
		super(detailMessage);
	}

	public BladeCryptoException(String detailMessage, Throwable throwable) {
		super(detailMessage, throwable);
	}

	public BladeCryptoException(Throwable throwable) {
		super(throwable);
	}
}
