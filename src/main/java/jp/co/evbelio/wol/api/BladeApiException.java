/*
 * Reports failures from the Blade API client, optionally with an HTTP status code. The client
 * builds it with the status for non-200 replies and wraps I/O, JSON and decryption exceptions as
 * its cause.
 */
package jp.co.evbelio.wol.api;

/**
 * BladeApiにてクライアントで例外が発生した場合に使用する
 */
public class BladeApiException extends Exception {

    /**
     * シリアライズID
     */
    private static final long serialVersionUID = -7328425305736541935L;

    /**
     * エラーコード
     */
    private int m_code;

    /**
     * BladeApiにてエラーコードを発生させた場合に使用する
     *
     * @param code エラーコード
     */
    public BladeApiException(int code) {
        this.m_code = code;
    }

    /**
     * 保持しているエラーコードを取得する
     *
     * @return エラーコード
     */
    public int getCode() {
        // Returns 0 when the exception was built by a constructor that takes no code.
        return m_code;
    }

    public BladeApiException(String message) {
        super(message);
    }

    public BladeApiException(Throwable cause) {
        super(cause);
    }

    public BladeApiException(String message, Throwable cause) {
        super(message, cause);
    }

    public BladeApiException(Throwable cause, int code) {
        super(cause);
        this.m_code = code;
    }
}
