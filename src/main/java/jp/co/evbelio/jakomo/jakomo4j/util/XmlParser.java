/*
 * Turns an XML string into an array of flat string maps, one per element named "entry", by walking
 * the DOM depth-first from the root. Inside an entry, each element name is remembered and the next
 * text or CDATA node stores its value under that name. Nesting is therefore flattened, and a
 * repeated name keeps its last value. The constructor does all the parsing, and getMaps only
 * returns the collected result.
 */
package jp.co.evbelio.jakomo.jakomo4j.util;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class XmlParser {
	private ArrayList<Map<String,String>> mArrayList = null;
	private Map<String,String> mMap = null;
	private static String currentName;

	public XmlParser(String xml) {
		currentName = null;

		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			DocumentBuilder builder = factory.newDocumentBuilder();
			InputStream is = new ByteArrayInputStream(xml.getBytes("UTF-8"));

			Document document = builder.parse(is);
			Element root = document.getDocumentElement();

			mArrayList = new ArrayList<Map<String,String>>();
			recursiveWalk(root);

			// Entries are otherwise added only when the next "entry" starts, so the last one has
			// to be flushed here.
			if (mMap != null) {
				mArrayList.add(mMap);
			}
			mMap = null;

		} catch(Exception e) {
			e.printStackTrace();
		}
	}

	private void recursiveWalk(Node node) {
		if(node.getNodeType() == Node.TEXT_NODE
				&& node.getNodeValue().trim().length() == 0)
			return;
		String name = node.getNodeName();
		if (name.equals("entry")) {
			if (mMap != null) {
				mArrayList.add(mMap);
			}
			mMap = new HashMap<String, String>();
		} else if (mMap != null) {
			if (name.equals("#text") || name.equals("#cdata-section")) {
				//データが置かれるノード　直前のノード名が必要！
				if (currentName != null && node.getNodeValue() != null) {
					mMap.put(currentName, node.getNodeValue());
				}
			} else {
				//次に続くデータを格納するノード名を覚えておく
				currentName = name;
			}
		}

		try {
			for(Node child = node.getFirstChild();
					child != null;
					child = child.getNextSibling() ) {
				recursiveWalk(child);
			}
		} catch(IndexOutOfBoundsException ex) {}
	}

	public Map<String,String>[] getMaps() {
		if (mArrayList != null) {
			return mArrayList.toArray(new Map[] {});
		}
		// Null means the XML string could not be parsed before the list was created; a document
		// with no entries gives an empty array.
		return null;
	}

}
