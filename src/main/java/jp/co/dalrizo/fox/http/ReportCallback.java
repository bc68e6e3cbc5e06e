package jp.co.dalrizo.fox.http;

import jp.co.dimage.android.Notifier;

/**
 * レポート通知クラス
 *
 */
final class ReportCallback implements Notifier.Listener {
	
	/**
	 * 対象のレポーター
	 */
	final Reporter owner;
	
	/**
	 * レポーターに通知するレコード
	 */
	private final ReportRecord payload;

	/**
	 * インスタンス生成
	 * @param reporter 送信先レポーター
	 * @param data レポート対象のレコード
	 */
	ReportCallback(final Reporter reporter, final ReportRecord data) {
		owner = reporter;
		payload = data;
	}

	/**
	 * レポーターに通知する
	 *
	 */
	@Override
	public final void onNotify() {
		owner.handleRecord(payload);
	}
}
