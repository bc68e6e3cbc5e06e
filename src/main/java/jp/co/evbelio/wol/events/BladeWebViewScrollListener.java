/*
 * Receives scroll events that carry x and y offsets.
 */
package jp.co.evbelio.wol.events;

public interface BladeWebViewScrollListener {
	public void onScroll( BladeWebViewScrollEvent ev );
}
