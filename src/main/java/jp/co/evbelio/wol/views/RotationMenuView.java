/*
 * Draws a menu toggle that rotates its frame image by -90° when opened and then blinks an overlay,
 * and reports each tap's new open state to a listener. Sizes use the same display-width scale as
 * the full-width frame image, and the touch rectangle is inset inside the drawn area. A
 * single-thread scheduler posts onAnimation through a Handler about every 16 ms. That method reads
 * m_isPressed, advances m_rotateAngle, m_blinkAlpha and m_animationMs by the elapsed time, and
 * calls invalidate so onDraw paints the new state. onTouchEvent flips m_isPressed, while closeMenu
 * and onChanged set the closed state directly.
 */
package jp.co.evbelio.wol.views;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.os.Build;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import jp.co.evbelio.wol.resource.R;
import jp.co.tordalix.util.Trace;

public class RotationMenuView extends View {
	public interface TouchedRotationMenuListener {
		public void onTouched(boolean open);
	}
	/**
	 * Reference button width and offset in the same units; their ratio of 40/176 sets both the
	 * rightward shift of the drawing and the inset of the touch area.
	 */
	private final double ROTATIONMENU_WIDTH = 176.0;
	private final double ROTATION_OFFSETX = 40.0;
	private Paint m_paintObj = new Paint();
	private Bitmap m_buttonFrameImage;
	private Bitmap m_buttonImage;
	private Bitmap m_buttonBlinkImage;
	private Rect m_originRect;
	private Rect m_scaleRect;
	private Point[] m_touchPoints;
	private TouchedRotationMenuListener m_touchedListener;
	private boolean m_isPressed;
	private boolean m_isBlinkAnimation;
	private float m_rotateAngle;
	private int m_blinkAlpha;
	/**
	 * Time of the previous tick; it starts at 0, so the first tick sees the whole clock reading as
	 * elapsed time, which in the closed state only drives m_animationMs below zero and resets it
	 * to 0.
	 */
	private long m_prevMs;
	private long m_animationMs;
	/**
	 * Length in milliseconds of the rotation phase; at 1 ms, a single 16 ms tick completes it.
	 */
	private final double ANIMATION_TIMES = 1.0;
	private final double ANIMATION_BLINKTIME = 2000.0;
	private final int FPS = 60;
	private ScheduledExecutorService m_animExecutor;
	private Handler m_animHandler;
	
	public RotationMenuView(Context context) {
		super(context);
		
		BitmapFactory.Options options = new BitmapFactory.Options();
		// ARGB_4444 keeps an alpha channel at 2 bytes per pixel.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			options.inPreferredConfig = Bitmap.Config.ARGB_4444;
		}
        
		// Resource保持
		Resources resources = getContext().getResources();
		m_buttonFrameImage = BitmapFactory.decodeResource(resources, R.drawable.android_btn00sub_00, options);
		m_buttonImage = BitmapFactory.decodeResource(resources, R.drawable.android_btn00sub_01, options);
		m_buttonBlinkImage = BitmapFactory.decodeResource(resources, R.drawable.android_btn00sub_02, options);
		// This image is decoded only for its size, so the scale matches the full-width frame drawn
		// by MainMenuView.
		Bitmap frameImage = BitmapFactory.decodeResource(resources, R.drawable.android_sht_bt, options);
		
		// Scale算出
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(displayMetrics);
		int displayWidth = displayMetrics.widthPixels;
		double scaleRate = (double)displayWidth / (double)frameImage.getWidth();
		int nButtonWidth = (int)((double)m_buttonFrameImage.getWidth() * scaleRate);
		int nButtonHeight = (int)((double)m_buttonFrameImage.getHeight() * scaleRate);
		int nTopOffsetY = (int)((double)frameImage.getHeight() * scaleRate);
		
		// rect取得
		m_originRect = new Rect(0,0, m_buttonFrameImage.getWidth(), m_buttonFrameImage.getHeight());
		// For example, a button drawn 352 px wide gives 352 / 176 × 40 = 80 px.
		int nButtonWidthOffset = (int)((double)nButtonWidth / ROTATIONMENU_WIDTH * ROTATION_OFFSETX);
		// The top is half of the button height minus the scaled frame height; 300 and 200 give 50,
		// and a button shorter than the frame gives a negative top.
		int nOffsetY = (nButtonHeight - nTopOffsetY) / 2;
		m_scaleRect = new Rect(nButtonWidthOffset, nOffsetY, nButtonWidth+nButtonWidthOffset, nButtonHeight+nOffsetY);
		
		// タッチ領域の取得
		m_touchPoints = new Point[4];
		for (int i=0;i<m_touchPoints.length;i++) {
			m_touchPoints[i] = new Point();
		}
		// The touch area is m_scaleRect shrunk by the offset on every side, so its left edge lies
		// twice the offset from the view's left.
		m_touchPoints[0].x = m_scaleRect.left + nButtonWidthOffset;
		m_touchPoints[0].y = m_scaleRect.top + nButtonWidthOffset;
		m_touchPoints[1].x = m_scaleRect.right - nButtonWidthOffset;
		m_touchPoints[1].y = m_touchPoints[0].y;
		m_touchPoints[2].x = m_touchPoints[1].x;
		m_touchPoints[2].y = m_scaleRect.bottom - nButtonWidthOffset;
		m_touchPoints[3].x = m_touchPoints[0].x;
		m_touchPoints[3].y = m_touchPoints[2].y;
		
		// アニメーション準備
		m_isPressed = false;
		m_isBlinkAnimation = false;
		m_rotateAngle = 0.0f;
		m_blinkAlpha = 0x44;
		m_prevMs = 0;
		m_animationMs = 0;
		// The no-argument Handler binds to the looper of the thread running the constructor, and
		// the executor thread only posts to it, so onAnimation and invalidate run on that thread.
		// The period 1000 / 60 is 16 ms in integer division, and errors inside a posted tick are
		// logged rather than thrown.
		m_animHandler = new Handler();
		m_animExecutor = Executors.newSingleThreadScheduledExecutor();
        m_animExecutor.scheduleAtFixedRate(new Runnable() {
            public void run() {
            	m_animHandler.post(new Runnable() {
                    public void run() {
                    	try {
                    		RotationMenuView.this.onAnimation();
                    	} catch (Exception e) {
                    		Trace.log(Log.ERROR, "", e);
                    	}
                    }
                });
            }
        }, 1000 / FPS, 1000 / FPS, TimeUnit.MILLISECONDS);
	}
	
	/**
	 * Uses the same edge cross-product test as MainMenuView.touchButton, over the single rectangle
	 * in m_touchPoints.
	 */
	private boolean touchButton(int pointX, int pointY) {
		boolean result = false;
		int cwnum=0,ccwnum=0;

		for( int i=0 ; i<4 ; i++ ){
			int x0 = m_touchPoints[i].x;
			int y0 = m_touchPoints[i].y;
			int x1 = m_touchPoints[(i+1)%4].x - x0;
			int y1 = m_touchPoints[(i+1)%4].y - y0;
			int xp = pointX - x0;
			int yp = pointY- y0;
			int cross = x1*yp-xp*y1;
			if( cross < 0 ){
				ccwnum++;
			} else {
				cwnum++;
			}
		}
		if( cwnum==4 || ccwnum==4 ){
			result = true;
		}
		
		return result;
	}
	
	@Override
	protected void onDetachedFromWindow() {
		if (m_buttonFrameImage!=null){m_buttonFrameImage.recycle();m_buttonFrameImage=null;}
		if (m_buttonImage!=null){m_buttonImage.recycle();m_buttonImage=null;}
		if (m_buttonBlinkImage!=null){m_buttonBlinkImage.recycle();m_buttonBlinkImage=null;}
		// Shutting down the executor stops further ticks; otherwise its thread would keep posting
		// onAnimation after the view is gone.
		if (m_animExecutor!=null){m_animExecutor.shutdown();m_animExecutor=null;}
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		// Resets the alpha that the blink overlay left on the shared paint during the previous
		// frame.
		m_paintObj.setAlpha(255);
		// Only the frame image is rotated, around the center of m_scaleRect; restore returns to
		// the unrotated canvas for the button face and the blink overlay.
		canvas.save();
        int nCenterX = m_scaleRect.left+(m_scaleRect.right-m_scaleRect.left)/2;
        int nCenterY = m_scaleRect.top+(m_scaleRect.bottom-m_scaleRect.top)/2;
        canvas.rotate(m_rotateAngle,nCenterX,nCenterY);
		canvas.drawBitmap(m_buttonFrameImage, m_originRect, m_scaleRect ,m_paintObj);
		canvas.restore();
		canvas.drawBitmap(m_buttonImage, m_originRect, m_scaleRect ,m_paintObj);
		if (m_isBlinkAnimation) {
			m_paintObj.setAlpha(m_blinkAlpha);
			canvas.drawBitmap(m_buttonBlinkImage, m_originRect, m_scaleRect ,m_paintObj);
		}
        super.onDraw(canvas);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int pointX = (int)event.getX();
		int pointY = (int)event.getY();
		switch( event.getAction()&MotionEvent.ACTION_MASK ){
		default : break;
		case MotionEvent.ACTION_DOWN:
			// Only an ACTION_DOWN inside the touch area toggles the state and consumes the event;
			// everything else returns false, so those touches reach views underneath.
			if (touchButton(pointX, pointY)==true) {
				m_isPressed = !m_isPressed;
				if (m_touchedListener!=null) {
					m_touchedListener.onTouched(m_isPressed);
				}
                return true;
            }
		}
		
		return false;
	}
	
	public void setTouchedListener(TouchedRotationMenuListener listener) {
		m_touchedListener = listener;
	}
	
	/**
	 * Jumps straight to the end state without animating: -90° with blinking when open, or 0° with
	 * no blink when closed.
	 */
	private void onChanged() {
		if (m_isPressed) {
			if (!m_isBlinkAnimation) {
				m_rotateAngle = -90.0f;
				m_animationMs = 0;
				m_blinkAlpha = 0x44;
				m_isBlinkAnimation = true;
			}
		} else {
			if (m_isBlinkAnimation) {
				m_isBlinkAnimation = false;
			}
			m_rotateAngle = 0.0f;
			m_animationMs = 0;
			m_blinkAlpha = 0x44;
			m_isBlinkAnimation = false;
		}
	}

	private void onAnimation() {
		long rightnow = System.currentTimeMillis();
		long loop = rightnow - m_prevMs;
		if (m_isPressed) {
			if (m_isBlinkAnimation) {
				// Alpha follows half a sine wave over 2000 ms, computed before time advances: 0 at
				// the start, 0x44 (68) at 1000 ms, near 0 again at 2000 ms, and then the cycle
				// restarts from 0.
				m_blinkAlpha = (int)(Math.sin((double)m_animationMs/ANIMATION_BLINKTIME * Math.PI ) * 0x44);
				m_animationMs += loop;
				if (m_animationMs > ANIMATION_BLINKTIME) {
					m_animationMs = 0;
				}
			} else {
				// The angle is taken before time advances; a 16 ms tick moves m_animationMs from 0
				// to 16, past the 1 ms limit, so the angle snaps to -90° and blinking starts.
				m_rotateAngle = (float)((double)m_animationMs / ANIMATION_TIMES * -90.0);
				m_animationMs += loop;
				if (m_animationMs > ANIMATION_TIMES) {
					m_rotateAngle = -90.0f;
					m_animationMs = 0;
					m_blinkAlpha = 0x44;
					m_isBlinkAnimation = true;
				}
			}
		} else {
			if (m_isBlinkAnimation) {
				// Setting 1 ms makes the closing rotation start from -90°; a 16 ms tick then takes
				// it to -15 in this same call, so the angle resets to 0 before the redraw.
				m_animationMs = 1;
				m_isBlinkAnimation = false;
			}
			m_rotateAngle = (float)((double)m_animationMs / ANIMATION_TIMES * -90.0);
			m_animationMs -= loop;
			if (m_animationMs < 0) {
				m_rotateAngle = 0.0f;
				m_animationMs = 0;
				m_blinkAlpha = 0x44;
				m_isBlinkAnimation = false;
			}
		}
		invalidate();
		m_prevMs = rightnow;
	}
	
	/**
	 * Closes the menu from code without calling the listener, snapping the button back to 0°
	 * through onChanged.
	 */
	public void closeMenu() {
		m_isPressed = false;
		onChanged();
	}
}
