/*
 * Wraps each map produced by the base Status.parseJson in a People object. fromJson returns them
 * as an array in iteration order, and Jakomo.getMe reads the first entry.
 */
package jp.co.evbelio.jakomo.jakomo4j;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class People extends jp.co.evbelio.jakomo.jakomo4j.base.Status {
	public enum Status {
		active, trial, inactive, notlogin, quit, unknown
	}

	public People(Map<String, String> value) {
		super(value);
	}

	public static People[] fromJson(String json) throws JakomoException {
		List<People> entries = new ArrayList<People>();
		for (Map<String, String> map : jp.co.evbelio.jakomo.jakomo4j.base.Status.parseJson(json)) {
			entries.add(new People(map));
		}
		return entries.toArray(new People[0]);
	}
}
