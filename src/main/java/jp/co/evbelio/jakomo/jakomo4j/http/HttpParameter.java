/*
 * Holds a name/value pair whose constructors store any value as its String.valueOf text. Arrays of
 * pairs become "name=value&name=value" strings and sort by name, which OAuthAuthorization uses to
 * order parameters for its signature base string.
 */
package jp.co.evbelio.jakomo.jakomo4j.http;

public class HttpParameter implements Comparable<Object> {

	private String mName = null;
	private String mValue = null;

	public HttpParameter(String name, String value) {
		mName = name;
		mValue = value;
	}

	public HttpParameter(String name, int value) {
		mName = name;
		mValue = String.valueOf(value);
	}

	public HttpParameter(String name, double value) {
		mName = name;
		mValue = String.valueOf(value);
	}

	public HttpParameter(String name, float value) {
		mName = name;
		mValue = String.valueOf(value);
	}

	public HttpParameter(String name, long value) {
		mName = name;
		mValue = String.valueOf(value);
	}

	public HttpParameter(String name, char value) {
		mName = name;
		mValue = String.valueOf(value);
	}

	/**
	 * String.valueOf(char[]) gives the characters themselves, e.g. {'a','b'} gives "ab", not the
	 * array's identity string.
	 */
	public HttpParameter(String name, char[] value) {
		mName = name;
		mValue = String.valueOf(value);
	}

	public HttpParameter(String name, boolean value) {
		mName = name;
		mValue = String.valueOf(value);
	}

	public HttpParameter(String name, Object object) {
		mName = name;
		// A null object is stored as the text "null".
		mValue = String.valueOf(object);
	}

	/**
	 * For example [a=1, b=2] gives "a=1&b=2", and an empty array gives ""; values are not encoded.
	 */
	public static String toParameterString(HttpParameter[] parameters) {
		StringBuffer buf = new StringBuffer();
		for (int loop = 0, length = parameters.length; loop < length; loop++) {
			if (loop != 0) {
				buf.append("&");
			}
			buf.append(parameters[loop].getNameValuePair());
		}
		return buf.toString();
	}

	public int compareTo(Object o) {
		// Only names are compared, so pairs with the same name compare equal and keep their
		// relative order under Collections.sort, which is stable.
		return mName.compareTo(((HttpParameter)o).getName());
	}

	public String getName() {
		return mName;
	}

	public String getNameValuePair() {
		return mName + "=" + mValue;
	}

	public String getValue() {
		return mValue;
	}
}
