/*
 * Listener for the positive and negative buttons of a dialog fragment.
 */
package jp.co.evbelio.wol.events;

import java.util.EventListener;

public interface BladeDialogFragmentListener extends EventListener {
	
	/**
	 * OK をクリックした時の処理をおこないます。
	 */
	public void onPositiveClick();

	/**
	 * キャンセル　をクリックした時の処理をおこないます。
	 */
	public void onNegativeClick();


}
