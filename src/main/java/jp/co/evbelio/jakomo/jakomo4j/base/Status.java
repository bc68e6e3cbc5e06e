package jp.co.evbelio.jakomo.jakomo4j.base;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import jp.co.evbelio.jakomo.jakomo4j.JakomoException;
import jp.co.evbelio.jakomo.jakomo4j.util.XmlParser;

import org.json.simple.JSONArray;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;

/**
 * このクラスは投稿後の投稿結果やプロフィール情報などの結果を表すノードをパースするためのものです。<br/>
 */
public class Status {
	private Map<String, String> mMap;

	public Status() {
	}

	public Status(Map<String, String> map) {
		mMap = map;
	}

	/**
	 * Jsonレスポンスを元に各ノードの情報をMapにしてＡＰＩの数だけ返します。<br/>
	 * 
	 * @param responseText
	 * @return 各ノードの情報をMapとして持つMapの配列を返します。
	 */
	protected static Map[] parseJson(String responseText) throws JakomoException {
		try {
			JSONParser parser = new JSONParser();
			// The whole response text must parse to a map; text that fails to parse is thrown as a
			// JakomoException below.
			Map map = (Map) parser.parse(responseText);

			// With startIndex, entry holds several items and each one becomes one map; without it,
			// entry is a single item and the array has one element.
			if (map.containsKey("startIndex")) {
				ArrayList<Map> list = new ArrayList<Map>();
				// Each entry value is turned back into text and parsed a second time.
				for (Object entry : (JSONArray) parser.parse(map.get("entry").toString())) {
					HashMap hashMap = (HashMap) entry;
					// Every map gets the full response text, so all items from one response share
					// the same originalJson.
					hashMap.put("originalJson", responseText);
					list.add(hashMap);
				}
				return list.toArray(new Map[0]);
			}

			HashMap hashMap = (HashMap) parser.parse(map.get("entry").toString());
			hashMap.put("originalJson", responseText);

			return new Map[] { hashMap };
		} catch (ParseException e) {
			throw new JakomoException(JakomoException.NOT_STATUS_CODE, e.toString());
		}
	}

	/**
	 * XMLレスポンスを元に各ノードの情報をMapに複数返します。<br/>
	 * 
	 * @param responseText
	 * @return 各ノードの情報をMapとして持つMapの配列を返します。
	 */
	protected static Map<String, String>[] parseXml(String responseText) {
		XmlParser xml = new XmlParser(responseText);
		return xml.getMaps();
	}

	/**
	 * 指定したノードの情報を取得します。<br/>
	 * 
	 * @param key
	 *            ノードの名前
	 * @return ノードの情報を返します。 if ノードが存在しない return null
	 */
	public String get(String key) {
		return get(key, null);
	}

	/**
	 * 指定したノードの情報を取得します。<br/>
	 * 
	 * @param key
	 *            ノードの名前
	 * @param defaultValue
	 * @return ノードの情報を返します。 if ノードが存在しない return defaultValue
	 */
	public String get(String key, String defaultValue) {
		String value = mMap.get(key);
		if (value != null) {
			return value;
		}
		return defaultValue;
	}
}
