/*
 * Holds one device record and turns it into a comma-separated line. Setters fill the fields, and
 * serialize reads them. serialize writes adId as is, then the five device fields URL-encoded as
 * UTF-8, with null or empty values written as empty. After those come Reporter.appId and
 * Reporter.appKey. A comma follows every field, including the last. markSent sets the sent flag
 * and isSent reads it; serialize ignores it.
 */
package jp.co.dalrizo.fox.http;

import java.net.URLEncoder;

/**
 * 格納情報をCSVに出力
 */
public final class ReportData {

	/**
	 * ADID
	 */
	private String adId;

	/**
	 * デバイスデータID
	 */
	private String deviceId = null;

	/**
	 * キャリア
	 */
	private String carrier = null;

	/**
	 * モデル名
	 */
	private String model = null;

	/**
	 * OSバージョン
	 */
	private String osVersion = null;

	/**
	 * アプリケーションバージョン
	 */
	private String appVersion = null;

	/**
	 * POST済みかどうか
	 */
	private boolean sent = false;

	/**
	 * CSV形式で出力
	 * @return レポートデータ
	 */
	public final String serialize() {
		// ADIDがない場合は空文字列を返す
		if (Strings.isEmpty(adId))
			return "";
		
		// For example, adId "a", model "X 1" and all other device fields null give "a,,,X+1,,,"
		// followed by appId and appKey, each with a trailing comma.
		StringBuffer sb = new StringBuffer();
		try {
			sb.append(adId);
			sb.append(",");
			sb.append(URLEncoder.encode(Strings.defaultIfEmpty(deviceId, ""), "UTF-8"));
			sb.append(",");
			sb.append(URLEncoder.encode(Strings.defaultIfEmpty(carrier, ""), "UTF-8"));
			sb.append(",");
			sb.append(URLEncoder.encode(Strings.defaultIfEmpty(model, ""), "UTF-8"));
			sb.append(",");
			sb.append(URLEncoder.encode(Strings.defaultIfEmpty(osVersion, ""), "UTF-8"));
			sb.append(",");
			sb.append(URLEncoder.encode(Strings.defaultIfEmpty(appVersion, ""), "UTF-8"));
			sb.append(",");
			sb.append(Reporter.appId);
			sb.append(",");
			sb.append(Reporter.appKey);
			sb.append(",");
		} catch(Exception ex) {
			ex.printStackTrace();
		}
		return sb.toString();
	}

	/**
	 * ADIDを設定する
	 * @param id
	 */
	public final void setAdId(String id) {
		this.adId = id;
	}
	
	/**
	 * デバイスIDを設定する
	 * @param id
	 */
	public final void setDeviceId(String id) {
		this.deviceId = id;
	}

	/**
	 * sentフラグを取得する
	 * @return POST済みかどうか
	 */
	public final boolean isSent() {
		return sent;
	}
	
	/**
	 * sentフラグを立てる
	 */
	public final void markSent() {
		this.sent = true;
	}
	
	/**
	 * キャリアを設定する
	 * @param carrier
	 */
	public final void setCarrier(String carrier) {
		this.carrier = carrier;
	}

	/**
	 * モデル名を設定する
	 * @param model
	 */
	public final void setModel(String model) {
		this.model = model;
	}

	/**
	 * OSバージョンを設定する
	 * @param osVersion
	 */
	public final void setOsVersion(String osVersion) {
		this.osVersion = osVersion;
	}

	/**
	 * アプリケーションバージョンを設定する
	 * @param appVersion
	 */
	public final void setAppVersion(String appVersion) {
		this.appVersion = appVersion;
	}

}
