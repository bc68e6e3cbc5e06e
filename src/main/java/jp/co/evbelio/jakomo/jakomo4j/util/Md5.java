/*
 * Hashes a string's bytes with MD5 and returns the digest as lowercase hex, two digits per byte.
 */
package jp.co.evbelio.jakomo.jakomo4j.util;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Md5 {
	private static String convertDigest(byte digest[]) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < digest.length; i ++) {
			int value = digest[i];
			if (value < 0) {
				// Maps signed bytes into 0..255, so -1 prints as ff rather than ffffffff.
				value += 256;
			}
			sb.append(String.format("%1$02x", value));
		}
		return sb.toString();
	}

	public static String getDigest(String src) throws NoSuchAlgorithmException {
		MessageDigest md = MessageDigest.getInstance("MD5");
		md.update(src.getBytes());
		return convertDigest(md.digest());
	}
}
