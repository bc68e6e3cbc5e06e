/*
 * Array helpers for request parameters: concatenate two arrays, either of which may be null, and
 * flatten a string map into "key=value" strings.
 */
package jp.co.evbelio.jakomo.jakomo4j.util;

import java.util.HashMap;
import java.util.Iterator;

import jp.co.evbelio.jakomo.jakomo4j.http.HttpParameter;

public class OperateArray {

	public static HttpParameter[] merge(HttpParameter[] a, HttpParameter[] b) {
		
		// A null side returns the other array itself, not a copy, and two nulls give null.
		if (a == null) {
			return b;
		} else if (b == null) {
			return a;
		}
		
		HttpParameter[] c = new HttpParameter[a.length + b.length];
		System.arraycopy(a, 0, c, 0, a.length);
		System.arraycopy(b, 0, c, a.length, b.length);
		
		return c;
	}
	
	public static String[] toArray(HashMap<String, String> params){
		int i = params.size();
		String[] result = new String[i];
		for (Iterator<String> iter = params.keySet().iterator(); iter.hasNext();){
			String key = iter.next();
			// The array fills from the end, so entries come out in reverse iteration order: with
			// size 2, index 1 is written first, then 0.
			result[--i] = key + "=" + params.get(key);
		}
		return result;
	}

	public static String[] merge(String[] old, String[] add){
		if (old == null) {
			return add;
		} else if (add == null) {
			return old;
		}
		
		String[] result = new String[old.length + add.length];
		System.arraycopy(old, 0, result, 0, old.length);
		System.arraycopy(add, 0, result, old.length, add.length);
		
		return result;
	}
}
