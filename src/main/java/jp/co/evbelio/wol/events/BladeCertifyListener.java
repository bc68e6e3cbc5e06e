package jp.co.evbelio.wol.events;

public interface BladeCertifyListener {
	// 認定試験用の更新状態表示
	public void certifyProgress( Integer... values );

	// 認定試験用の終了
	public void certifyFinished( int failedFiles );

	// 認定試験用のエラー
	public void certifyError();
}
