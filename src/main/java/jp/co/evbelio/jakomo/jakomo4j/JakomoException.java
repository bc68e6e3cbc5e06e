/*
 * A checked exception for API failures that carries an HTTP status code, a message and an
 * ErrorType. The status-code constructor prefixes the code to the superclass message and marks the
 * type IO. The message-and-type constructor leaves the code at NOT_STATUS_CODE. getMessage and
 * toString both report mMessage rather than the superclass text.
 */
package jp.co.evbelio.jakomo.jakomo4j;

public class JakomoException extends Exception {
    private static final long serialVersionUID = -7001040558809760081L;
    private int mStatusCode = JakomoException.NOT_STATUS_CODE;
    private String mMessage = null;
    private ErrorType mErrorType;

    /**
     * ステータスコードを持たない例外.
     */
    public static final int NOT_STATUS_CODE = -1;

    /**
     * コンストラクタ.
     * @param statusCode HTTPレスポンスのステータスコード
     * @param message 例外に関する説明文
     */
    public JakomoException(int statusCode, String message) {
        super(statusCode + " " + message);
        this.mStatusCode = statusCode;
        this.mMessage = message;
        this.mErrorType = ErrorType.IO;
    }

    /**
     * ステータスコードを持たない例外のコンストラクタ.
     * @param message 例外に関する説明文
     * @param errorType エラータイプ
     */
    public JakomoException(String message, ErrorType errorType) {
        // super() gets no message here, so only mMessage holds the text, and the status code stays
        // -1.
        this.mMessage = message;
        this.mErrorType = errorType;
    }

    public ErrorType getErrorType() {
        return mErrorType;
    }

    @Override
    public String getMessage() {
        return this.mMessage;
    }

    /**
     * ステータスコードを返す.
     * @return ステータスコード
     */
    public int getStatusCode() {
        return mStatusCode;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        sb.append(JakomoException.class.getName());
        sb.append(" ");
        sb.append(mStatusCode);
        sb.append(" ");
        sb.append(mMessage);
        return sb.toString();
    }

    public enum ErrorType {
                           IO, ILLEGAL_ARGUMENT
    }
}
