/*
 * Draws a full-width menu frame with a strip of five buttons along its bottom, and turns taps on
 * that strip into button indices 0 to 4. The constructor scales every bitmap by the display width
 * over the frame width, places the strip, and builds one four-corner touch area per button from
 * the reference widths. onTouchEvent hit-tests those areas with touchButton and records the held
 * button in m_touchButtonId and m_drawButtonId. It then calls invalidate so onDraw shows that
 * button's pressed strip image. The listener from setTouchedListener is called on ACTION_UP only
 * while the finger is still on the button it pressed.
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
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import jp.co.evbelio.wol.resource.R;

public class MainMenuView extends View {
	/**
	 * Receives the index, 0 to 4, of a button that was pressed and then released inside its own
	 * area.
	 */
	public interface TouchedMainMenuListener {
		public void onTouched(int id);
	}
	/**
	 * Reference size of the button strip, in the same units as the widths below; every touch width
	 * is scaled by the on-screen strip width divided by 640.
	 */
	private static final double BUTTON_WIDTH = 640.0;
	private static final double BUTTON_HEIGHT = 112.0;
	/**
	 * Top and bottom edge widths of each button's touch area, left to right: home, summon, battle,
	 * deck, mission; because top and bottom differ, neighbouring areas share slanted borders.
	 */
	private static final double HOMEBUTTON_TOPWIDTH = 84.0;
	private static final double HOMEBUTTON_BOTTOMWIDTH = 116.0;
	private static final double SUMMONBUTTON_TOPWIDTH = 74.0;
	private static final double SUMMONBUTTON_BOTTOMWIDTH = 134.0;
	private static final double BATTLEBUTTON_TOPWIDTH = 74.0;
	private static final double BATTLEBUTTON_BOTTOMWIDTH = 134.0;
	private static final double DECKBUTTON_TOPWIDTH = 136.0;
	private static final double DECKBUTTON_BOTTOMWIDTH = 76.0;
	private static final double MISSIONBUTTON_TOPWIDTH = 136.0;
	private static final double MISSIONBUTTON_BOTTOMWIDTH = 74.0;
	
	private Paint m_paintObj = new Paint();
	private Bitmap m_buttonImage;
	private Bitmap[] m_buttonImages;
	private Bitmap m_frameImage;
	private Rect m_buttonRect;
	private Rect m_buttonScaleRect;
	private Rect m_frameRect;
	private Rect m_frameScaleRect;
	private Point[] m_touchPoints;
	private TouchedMainMenuListener m_touchedListener;
	/**
	 * Index of the button that got ACTION_DOWN, or -1 while none is held; m_drawButtonId follows
	 * it but drops to -1 while the finger is off that button.
	 */
	private int m_touchButtonId;
	private int m_drawButtonId;
	
	public MainMenuView(Context context) {
		super(context);
		
		// Bitmap生成
		BitmapFactory.Options options = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel and has no alpha channel, halving bitmap memory on
		// these older releases.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
			options.inPreferredConfig = Bitmap.Config.RGB_565;
		}
		Resources resources = getContext().getResources();
		m_frameImage = BitmapFactory.decodeResource(resources, R.drawable.android_sht_bt, options);
		m_buttonImage = BitmapFactory.decodeResource(resources, R.drawable.android_btn00men_00, options);
		m_buttonImages = new Bitmap[5];
		m_buttonImages[0] = BitmapFactory.decodeResource(resources, R.drawable.android_btn00men_01, options);
		m_buttonImages[1] = BitmapFactory.decodeResource(resources, R.drawable.android_btn00men_02, options);
		m_buttonImages[2] = BitmapFactory.decodeResource(resources, R.drawable.android_btn00men_03, options);
		m_buttonImages[3] = BitmapFactory.decodeResource(resources, R.drawable.android_btn00men_04, options);
		m_buttonImages[4] = BitmapFactory.decodeResource(resources, R.drawable.android_btn00men_05, options);

		// Scale算出
		DisplayMetrics displayMetrics = new DisplayMetrics();
		Display display = ((WindowManager)getContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
		display.getMetrics(displayMetrics);
		int displayWidth = displayMetrics.widthPixels;
		// One factor scales every image so the frame spans exactly the display width; for example,
		// a 720 px frame on a 1080 px display gives 1.5, so nFrameWidth is 1080.
		double scaleRate = (double)displayWidth / (double)m_frameImage.getWidth();
		int nFrameWidth = (int)((double)m_frameImage.getWidth() * scaleRate);
		int nFrameHeight = (int)((double)m_frameImage.getHeight() * scaleRate);
		// The strip sits flush with the bottom of the scaled frame: its top is the frame height
		// minus the strip height, scaled.
		int nFrameScaleButtomY = (int)((double)(m_frameImage.getHeight() - m_buttonImage.getHeight()) * scaleRate);
		int nButtonWidth = (int)((double)m_buttonImage.getWidth() * scaleRate);
		int nButtonHeight = (int)((double)m_buttonImage.getHeight() * scaleRate);

		// rect取得
		m_frameRect = new Rect(0,0, m_frameImage.getWidth(), m_frameImage.getHeight());
		m_frameScaleRect = new Rect(0, 0, nFrameWidth, nFrameHeight);
		m_buttonRect = new Rect(0,0, m_buttonImage.getWidth(), m_buttonImage.getHeight());
		m_buttonScaleRect = new Rect(0, nFrameScaleButtomY, nButtonWidth, nFrameScaleButtomY+nButtonHeight);

		// タッチ領域の取得 for event
		m_touchPoints = new Point[20];
		for (int i=0;i<m_touchPoints.length;i++) {
			m_touchPoints[i] = new Point();
		}
		
		// Converts reference units to screen pixels; for example, a strip drawn 1080 px wide gives
		// 1.6875, so buttonOffset is (int)(112 × 1.6875) = 189 and the home top edge ends at
		// (int)(84 × 1.6875) = 141.
		double scaleButtonImage = (double)nButtonWidth / BUTTON_WIDTH;
		int buttonOffset = (int)(BUTTON_HEIGHT * scaleButtonImage);
		m_touchPoints[0].x = m_buttonScaleRect.left;
		m_touchPoints[0].y = m_buttonScaleRect.top;
		m_touchPoints[1].x = m_buttonScaleRect.left + (int)(HOMEBUTTON_TOPWIDTH * scaleButtonImage);
		m_touchPoints[1].y = m_buttonScaleRect.top;
		m_touchPoints[2].x = m_buttonScaleRect.left + (int)(HOMEBUTTON_BOTTOMWIDTH * scaleButtonImage);
		m_touchPoints[2].y = m_buttonScaleRect.top + buttonOffset;
		m_touchPoints[3].x = m_buttonScaleRect.left;
		m_touchPoints[3].y = m_buttonScaleRect.top + buttonOffset;
		
		double[] touchX1 = {SUMMONBUTTON_TOPWIDTH,BATTLEBUTTON_TOPWIDTH,DECKBUTTON_TOPWIDTH,MISSIONBUTTON_TOPWIDTH};
		double[] touchX2 = {SUMMONBUTTON_BOTTOMWIDTH,BATTLEBUTTON_BOTTOMWIDTH,DECKBUTTON_BOTTOMWIDTH,MISSIONBUTTON_BOTTOMWIDTH};
		// Each next button starts at the previous button's top-right and bottom-right corners and
		// adds its own scaled widths, so the areas meet edge to edge; each width is truncated
		// separately, so rounding builds up from left to right.
		for (int i=0;i<4;i++) {
			int nTouchWidth = (int)(touchX1[i] * scaleButtonImage);
			int nTouchBottomWidth = (int)(touchX2[i] * scaleButtonImage);
			m_touchPoints[i*4+4].x = m_touchPoints[i*4+1].x;
			m_touchPoints[i*4+4].y = m_touchPoints[0].y;
			m_touchPoints[i*4+5].x = m_touchPoints[i*4+1].x + nTouchWidth;
			m_touchPoints[i*4+5].y = m_touchPoints[0].y;
			m_touchPoints[i*4+6].x = m_touchPoints[i*4+2].x + nTouchBottomWidth;
			m_touchPoints[i*4+6].y = m_touchPoints[2].y;
			m_touchPoints[i*4+7].x = m_touchPoints[i*4+2].x;
			m_touchPoints[i*4+7].y = m_touchPoints[2].y;
		}
		
		m_touchButtonId = -1;
		m_drawButtonId = -1;
	}
	
	/**
	 * Tests whether the point lies in the quad whose first corner has index buttonId, so callers
	 * pass button index × 4. For each edge it takes the cross product of the edge vector with the
	 * vector to the point, and inside a convex quad all four signs match. With corners
	 * (0,0),(10,0),(10,10),(0,10), the point (5,5) gives +50 on every edge. The point (15,5) gives
	 * +50 on the first edge and -50 on the second, so it is rejected. A zero counts with the
	 * positive side.
	 */
	private boolean touchButton(int buttonId, int pointX, int pointY) {
		boolean result = false;
		int cwnum=0,ccwnum=0;
		
		// A negative id, such as -4 from an ACTION_UP with no held button, returns false here.
		if (buttonId<0 || buttonId>=m_touchPoints.length) return result;
		
		for( int i=0 ; i<4 ; i++ ){
			int corner = i+buttonId;
			int x0 = m_touchPoints[corner].x;
			int y0 = m_touchPoints[corner].y;
			int x1 = m_touchPoints[(i+1)%4+buttonId].x - x0;
			int y1 = m_touchPoints[(i+1)%4+buttonId].y - y0;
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
		// Recycling frees the pixel memory at once; only the constructor creates these fields, so
		// nothing rebuilds them afterwards.
		if (m_frameImage!=null){
			m_frameImage.recycle();
			m_frameImage = null;
		}
		if (m_buttonImage!=null){
			m_buttonImage.recycle();
			m_buttonImage = null;
		}
		for (int i=0;i<m_buttonImages.length;i++){
			if (m_buttonImages[i]!=null){
				m_buttonImages[i].recycle();
				m_buttonImages[i] = null;
			}
		}
		m_buttonRect = null;
		m_buttonScaleRect = null;
		m_frameRect = null;
		m_frameScaleRect = null;
		m_paintObj = null;
		m_touchPoints = null;
		m_touchedListener = null;
		super.onDetachedFromWindow();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawBitmap(m_frameImage, m_frameRect, m_frameScaleRect ,m_paintObj);
		// A held button is shown by swapping the whole strip for that button's pressed image,
		// drawn into the same rectangle.
		if (m_drawButtonId>=0 && m_drawButtonId<m_touchPoints.length) {
			canvas.drawBitmap(m_buttonImages[m_drawButtonId], m_buttonRect, m_buttonScaleRect ,m_paintObj);
		} else {
			canvas.drawBitmap(m_buttonImage, m_buttonRect, m_buttonScaleRect ,m_paintObj);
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
			// Only a press with no button already held picks one; the areas are checked in order
			// and the first match wins.
			if (m_touchButtonId==-1) {
				for (int i=0;i<m_buttonImages.length;i++) {
					if (touchButton(i*4, pointX, pointY)==true) {
						m_touchButtonId = i;
						m_drawButtonId = i;
						invalidate();
						break;
					}
				}
			}
			break;
		// The listener fires only if the release point is still inside the button pressed on
		// ACTION_DOWN; in every case the press state then resets.
		case MotionEvent.ACTION_UP:
			if (m_touchedListener!=null) {
				if (touchButton(m_touchButtonId*4, pointX, pointY)==true) {
					m_touchedListener.onTouched(m_touchButtonId);
				}
			}
			m_touchButtonId = -1;
			m_drawButtonId = -1;
			invalidate();
			break;
		case MotionEvent.ACTION_CANCEL:
			m_touchButtonId = -1;
			m_drawButtonId = -1;
			invalidate();
			break;
		case MotionEvent.ACTION_MOVE:
			// While a button is held, sliding off it drops the highlight and sliding back restores
			// it; the held id stays set, so a later release on it still counts.
			if (m_touchButtonId!=-1) {
				int nSelectButtonId = -1;
				for (int i=0;i<m_buttonImages.length;i++) {
					if (touchButton(i*4, pointX, pointY)==true) {
						nSelectButtonId = i;
					}
				}
				if (m_touchButtonId!=nSelectButtonId) {
					m_drawButtonId = -1;
				} else {
					m_drawButtonId = m_touchButtonId;
				}
				invalidate();
			}
			break;
		}
		// Returning true for every action, including ACTION_DOWN, keeps the rest of the gesture
		// coming to this view.
		return true;
	}

	public void setTouchedListener(TouchedMainMenuListener listener) {
		m_touchedListener = listener;
	}
}
