package jp.co.tordalix.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 文字列に関するユーティリティーです。
 */
public class StringUtils {

	/**
	 * ファイル名の拡張子を返します。
	 * 
	 * @param fileName ファイル名（パス可）
	 * @return ドットを除いた拡張子、拡張子がない場合は空文字列
	 */
	public static String getSuffix(String fileName) {
		int point = fileName.lastIndexOf('.');
		// A dot in a directory name is not an extension.
		if (point == -1 || point < fileName.lastIndexOf('/')) {
			return "";
		}
		return fileName.substring(point + 1);
	}

	/**
	 * ファイル名から拡張子を除いて返します。
	 * 
	 * @param fileName ファイル名
	 * @return 拡張子を除いたファイル名
	 */
	public static String removeFileExtension(String fileName) {
		String suffix = getSuffix(fileName);
		return suffix.length() == 0 ? fileName : fileName.substring(0, fileName.length() - suffix.length() - 1);
	}

	/**
	 * SHA-1 ハッシュを16進文字列で返します。
	 * 
	 * @param src 文字列
	 * @return 小文字16進40桁
	 * @throws NoSuchAlgorithmException SHA-1 が使えない場合
	 */
	public static String sha1(String src) throws NoSuchAlgorithmException {
		StringBuilder sb = new StringBuilder();
		for (byte b : MessageDigest.getInstance("SHA-1").digest(src.getBytes())) {
			sb.append(String.format("%02x", b & 0xff));
		}
		return sb.toString();
	}

	/**
	 * MD5 ハッシュの先頭4バイトを ID として返します。
	 * 
	 * @param src 文字列
	 * @return 同じ文字列には同じ値
	 */
	public static int md5(String src) {
		try {
			return ByteBuffer.wrap(MessageDigest.getInstance("MD5").digest(src.getBytes())).getInt();
		} catch (NoSuchAlgorithmException e) {
			// Every Java platform must provide MD5.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * UTF-8 で URL エンコードした文字列を返します。
	 * 
	 * @param src 文字列
	 * @return エンコード済み文字列、失敗時は null
	 */
	public static String getUrlEncodeStr(String src) {
		try {
			return URLEncoder.encode(src, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return null;
		}
	}

	/**
	 * null の場合にデフォルト値を返します。
	 * 
	 * @param value null かもしれない文字列
	 * @param defaultValue デフォルト値
	 * @return 元の文字列、またはデフォルト値
	 */
	public static String defaultIfNull(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}
}
