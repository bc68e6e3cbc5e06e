/*
 * Carries x and y scroll offsets to BladeWebViewScrollListener.onScroll. The offsets are set after
 * construction and both read 0 until then.
 */
package jp.co.evbelio.wol.events;

import java.util.EventObject;

public class BladeWebViewScrollEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private int m_offset_x;
	private int m_offset_y;
	public BladeWebViewScrollEvent(Object source) {
		super(source);
	}

	public int getOffsetX(){
		return m_offset_x;
	}

	public int getOffsetY(){
		return m_offset_y;
	}

	public void setOffsetX( int value )
	{
		m_offset_x = value;
	}
	public void setOffsetY( int value )
	{
		m_offset_y = value;
	}
}
