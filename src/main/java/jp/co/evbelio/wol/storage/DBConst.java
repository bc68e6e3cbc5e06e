package jp.co.evbelio.wol.storage;

/**
 * DB設定
 */
public class DBConst {
	/** DB名 */
	public static final String DB_NAME = "img_data";
	/** DBバージョン */
	public static final int DB_VERSION = 2;
	/** テーブル属性 */
	/** ファイル名 */
	public static final String FILE_NAME = "name";
	/** ファイルナンバー */
	public static final String FILE_NO = "file_no";
	/** 画像データ */
	public static final String BASE64_DATA = "data";
}
