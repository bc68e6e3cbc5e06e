/*
 * Callbacks for certification progress, completion with a status code, and errors.
 */
package jp.co.evbelio.wol.events;

public interface BladeCertifyListener {
	// 認証の進捗表示
	public void certifyProgress( Integer... values );

	// 認証の終了
	public void certifyFinished( int status );

	// 認証のエラー
	public void certifyError();
}
