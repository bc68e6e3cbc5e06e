/*
 * Immutable history entry holding a title, name, message and int type; HistoryAdapter uses the
 * type to pick the style, with 1 selecting the other-history look.
 */
package jp.co.tordalix.sdk.storage;

import java.io.Serializable;

/**
 * 履歴画面用に利用するオリジナル アイテムクラスです。
 */
public class HistoryItem implements Serializable {

	private String title;
	private String name;
	private String message;
	private int type;

	public HistoryItem(String title, String name,
			String message,int type) {
		this.title = title;
		this.name = name;
		this.message = message;
		this.type = type;
	}

	public String getName() {
		return this.name;
	}

	public String getMessage() {
		return this.message;
	}

	public String getTitle() {
		return this.title;
	}
	public int getType() {
		return this.type;
	}
}
