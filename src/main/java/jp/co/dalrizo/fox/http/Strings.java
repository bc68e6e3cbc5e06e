package jp.co.dalrizo.fox.http;

import java.util.UUID;

/**
 * 文字列のためのユーティリティクラス
 *
 */
public final class Strings {

	/**
	 * 文字列が null または空の場合、デフォルト値を返します
	 *
	 * @param value
	 *            nullかもしれない文字列
	 * @param defaultValue
	 *            デフォルト値
	 * @return 元の文字列、またはデフォルト値
	 */
	public static String defaultIfEmpty(String value, String defaultValue){
		return (isEmpty(value)) ? defaultValue : value; 
	}
	
	/**
	 * 渡されたIntegerオブジェクトが null の場合、空文字列を返す
	 * (nullを空文字に置換する)
	 *
	 * @param value
	 *            null かもしれない Integerオブジェクト
	 * @return 渡されたIntegerオブジェクトが null の場合は空文字列。以外はその文字列表現
	 */
	public static String toStringOrEmpty(final Integer value) {
		if (value == null) {
			return "";
		} else {
			return value.toString();
		}
	}

	/**
	 * 渡されたStringオブジェクトが null または空文字列の場合、真
	 *
	 * @param text
	 *            文字列
	 * @return 渡されたStringオブジェクトが null または空文字列の場合、真
	 */
	public static boolean isEmpty(String text){
		return text == null || text.length() == 0;
	}

	/**
	 * 渡されたStringオブジェクトが有効なUUIDの場合、真
	 * @param uuidString UUID文字列
	 * @return 渡されたStringオブジェクトが有効なUUIDの場合、真 
	 */
	public static boolean isUuid(String uuidString) {
		if (isEmpty(uuidString)) return false;
		
		UUID id;
		try {
			id = UUID.fromString(uuidString);
		} catch (Exception ex) {
			return false;
		}
		if ( id == null) return false;
		
		// The round-trip comparison rejects forms that fromString accepts but toString never
		// produces, such as uppercase digits or "1-2-3-4-5".
		return uuidString.equals(id.toString()); 
	}
	
}
