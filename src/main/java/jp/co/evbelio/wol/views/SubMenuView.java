/*
 * Draws a fixed menu frame with twelve image buttons in three rows of four, all scaled to the
 * display width, and reports which button was tapped. The constructor decodes every bitmap and
 * computes each source rect and scaled on-screen rect once; onDraw and the hit test in touchButton
 * only read those rects afterwards. onTouchEvent ties them together: a press records the button
 * under the finger, drags toggle its pushed image, and a release over that same button calls the
 * registered TouchedSubMenuListener with its index. Once ResourceManager knows a quest URL,
 * buttons 9 and 10 switch to an alternate image pair.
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
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import jp.co.evbelio.wol.manager.ResourceManager;
import jp.co.evbelio.wol.resource.R;

public class SubMenuView extends View {
    /**
     * Layout is expressed against a button 144 units wide: the offsets and gaps below are
     * multiplied by the ratio of the scaled button width to this value, so margins grow with the
     * buttons.
     */
    private static final double BUTTON_WIDTH = 144;
    private static final double BUTTON_OFFSETX = 16;
    private static final double BUTTON_OFFSETY = 18;
    private static final double BUTTON_SPACEX = 10;
    private static final double BUTTON_SPACEY = 22;
    private static final int MAX_BUTTON = 12;
    /**
     * Only buttons 9 and 10 have alternate images, stored at index id minus 9.
     */
    private static final int MAX_DIFF_BUTTON = 2;

    TouchedSubMenuListener m_touchedListener;
    private Bitmap m_frameImage;
    private Bitmap[] m_buttonImages;
    private Bitmap[] m_buttonDiffImages;
    private Bitmap[] m_buttonPushImages;
    private Bitmap[] m_buttonDiffPushImages;
    /**
     * Only the constructor sets this false; once onDraw sees a quest URL it stays true, so the
     * alternate images are never swapped back.
     */
    private boolean m_isQuest = false;
    private Rect m_frameRect;
    private Rect m_frameScaleRect;
    /**
     * Source rects cover the whole bitmap; the scale rects hold the on-screen destination for the
     * same index.
     */
    private Rect[] m_buttonRects;
    private Rect[] m_buttonScaleRects;
    private Paint m_paintObj = new Paint();
    /**
     * Four reusable corner points for touchButton, allocated once so hit tests create no objects
     * per touch event.
     */
    private Point[] m_touchPoints;
    /**
     * Index of the button pressed on DOWN, or -1; it is kept while dragging so the release can be
     * matched against it.
     */
    private int m_touchButtonId;
    /**
     * Button drawn in its pushed image, or -1; it differs from m_touchButtonId only while the
     * finger is off the pressed button.
     */
    private int m_drawButtonId;

	public SubMenuView(Context context) {
        super(context);
        BitmapFactory.Options opt = new BitmapFactory.Options();
        // Below KitKat bitmaps decode as ARGB_4444, which stores half the bytes per pixel of the
        // default ARGB_8888.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
            opt.inPreferredConfig = Bitmap.Config.ARGB_4444;
        }
        Resources res = getContext().getResources();
        m_frameImage = BitmapFactory.decodeResource(res, R.drawable.android_sht_md, opt);
        m_buttonImages = new Bitmap[MAX_BUTTON];
        // The array index is both the button's grid position and the id passed to the listener,
        // and m_buttonPushImages must use the same order.
        m_buttonImages[0] = BitmapFactory.decodeResource(res, R.drawable.android_btn00_00, opt);
        m_buttonImages[1] = BitmapFactory.decodeResource(res, R.drawable.android_btn07_00, opt);
        m_buttonImages[2] = BitmapFactory.decodeResource(res, R.drawable.android_btn02_00, opt);
        m_buttonImages[3] = BitmapFactory.decodeResource(res, R.drawable.android_btn11_00, opt);
        m_buttonImages[4] = BitmapFactory.decodeResource(res, R.drawable.android_btn04_00, opt);
        m_buttonImages[5] = BitmapFactory.decodeResource(res, R.drawable.android_btn05_00, opt);
        m_buttonImages[6] = BitmapFactory.decodeResource(res, R.drawable.android_btn03_00, opt);
        m_buttonImages[7] = BitmapFactory.decodeResource(res, R.drawable.android_btn06_00, opt);
        m_buttonImages[8] = BitmapFactory.decodeResource(res, R.drawable.android_btn01_00, opt);
        m_buttonImages[9] = BitmapFactory.decodeResource(res, R.drawable.android_btn08_00, opt);
        m_buttonImages[10] = BitmapFactory.decodeResource(res, R.drawable.android_btn09_00, opt);
        m_buttonImages[11] = BitmapFactory.decodeResource(res, R.drawable.android_btn10_00, opt);
        m_buttonDiffImages = new Bitmap[MAX_DIFF_BUTTON];
        m_buttonDiffImages[0] = BitmapFactory.decodeResource(res, R.drawable.android_btn12_00, opt);
        m_buttonDiffImages[1] = BitmapFactory.decodeResource(res, R.drawable.android_btn13_00, opt);
        m_buttonPushImages = new Bitmap[MAX_BUTTON];
        m_buttonPushImages[0] = BitmapFactory.decodeResource(res, R.drawable.android_btn00_01, opt);
        m_buttonPushImages[1] = BitmapFactory.decodeResource(res, R.drawable.android_btn07_01, opt);
        m_buttonPushImages[2] = BitmapFactory.decodeResource(res, R.drawable.android_btn02_01, opt);
        m_buttonPushImages[3] = BitmapFactory.decodeResource(res, R.drawable.android_btn11_01, opt);
        m_buttonPushImages[4] = BitmapFactory.decodeResource(res, R.drawable.android_btn04_01, opt);
        m_buttonPushImages[5] = BitmapFactory.decodeResource(res, R.drawable.android_btn05_01, opt);
        m_buttonPushImages[6] = BitmapFactory.decodeResource(res, R.drawable.android_btn03_01, opt);
        m_buttonPushImages[7] = BitmapFactory.decodeResource(res, R.drawable.android_btn06_01, opt);
        m_buttonPushImages[8] = BitmapFactory.decodeResource(res, R.drawable.android_btn01_01, opt);
        m_buttonPushImages[9] = BitmapFactory.decodeResource(res, R.drawable.android_btn08_01, opt);
        m_buttonPushImages[10] = BitmapFactory.decodeResource(res, R.drawable.android_btn09_01, opt);
        m_buttonPushImages[11] = BitmapFactory.decodeResource(res, R.drawable.android_btn10_01, opt);
        m_buttonDiffPushImages = new Bitmap[MAX_DIFF_BUTTON];
        m_buttonDiffPushImages[0] = BitmapFactory.decodeResource(res, R.drawable.android_btn12_01, opt);
        m_buttonDiffPushImages[1] = BitmapFactory.decodeResource(res, R.drawable.android_btn13_01, opt);

        Bitmap back = BitmapFactory.decodeResource(res, R.drawable.android_sht_md, opt);
        DisplayMetrics metrics = new DisplayMetrics();
        WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getMetrics(metrics);
        //フレームとボタンをMediumサイズで設計しておく
        double initMaxWidth = (back.getWidth() / 628.0 ) * 640.0;
        // For a 628 px wide frame on a 1280 px screen: initMaxWidth = 640, scale = 2.0, startX =
        // (int)(2.0 * 6) = 12, so the frame is drawn at 12,12 and 1256 px wide.
        double scale = metrics.widthPixels / initMaxWidth;
        int startX = (int) (scale * ((initMaxWidth - back.getWidth()) / 2.0));
        int initWidth = (int)(scale * m_frameImage.getWidth());
        int initHeight = (int)(scale * m_frameImage.getHeight());
        m_frameRect = new Rect(0, 0, m_frameImage.getWidth(), m_frameImage.getHeight());
        // startX doubles as the top margin, so the frame's top inset equals its side inset.
        m_frameScaleRect = new Rect(startX, startX, startX + initWidth, startX + initHeight);

        //ボタン
        m_buttonRects = new Rect[MAX_BUTTON];
        m_buttonScaleRects = new Rect[MAX_BUTTON];

        //TouchPoint初期化
        m_touchPoints = new Point[4];
        for (int i = 0; i < m_touchPoints.length; i++) {
            m_touchPoints[i] = new Point();
        }
        // Every button takes button 0's scaled size and source size, so each image is drawn as if
        // it had button 0's dimensions.
        int bsWidth = (int)(scale * m_buttonImages[0].getWidth());
        int bsHeight = (int)(scale * m_buttonImages[0].getHeight());
        double bw = bsWidth;
        bw /= BUTTON_WIDTH;
        // With a 144 px button image and scale 2.0: bsWidth = 288, bw = 2.0, the first button sits
        // at 32,36 and the next column starts at 32 + 288 + 20 = 340. Positions are from the
        // view's origin, not shifted by the frame's startX.
        int initSX = (int)(BUTTON_OFFSETX * bw);
        int initSY = (int)(BUTTON_OFFSETY * bw);
        m_buttonRects[0] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
        m_buttonScaleRects[0] = new Rect(initSX, initSY, initSX + bsWidth, initSY + bsHeight);
        // Each pass starts the next button one horizontal gap right of the previous button's right
        // edge, filling ids 1 to 3 of the first row.
        for (int idx = 0; idx < 3; idx++) {
            int sx = m_buttonScaleRects[idx].right + (int)(BUTTON_SPACEX * bw);
            m_buttonRects[idx + 1] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
            m_buttonScaleRects[idx + 1] = new Rect(sx, initSY, sx + bsWidth, initSY + bsHeight);
        }
        // The second row restarts at the first column, one vertical gap below row one, and holds
        // ids 4 to 7.
        initSX = m_buttonScaleRects[0].left;
        initSY = m_buttonScaleRects[0].bottom + (int)(BUTTON_SPACEY * bw);
        m_buttonRects[4] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
        m_buttonScaleRects[4] = new Rect(initSX, initSY, initSX + bsWidth, initSY + bsHeight);
        for (int idx = 0; idx < 3; idx++) {
            int sx = m_buttonScaleRects[idx + 4].right + (int)(BUTTON_SPACEX * bw);
            m_buttonRects[idx + 5] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
            m_buttonScaleRects[idx + 5] = new Rect(sx, initSY, sx + bsWidth, initSY + bsHeight);
        }
        // The third row is placed below row two the same way and holds ids 8 to 11.
        initSX = m_buttonScaleRects[0].left;
        initSY = m_buttonScaleRects[4].bottom + (int)(BUTTON_SPACEY * bw);
        m_buttonRects[8] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
        m_buttonScaleRects[8] = new Rect(initSX, initSY, initSX + bsWidth, initSY + bsHeight);
        for (int idx = 0; idx < 3; idx++) {
            int sx = m_buttonScaleRects[idx + 8].right + (int)(BUTTON_SPACEX * bw);
            m_buttonRects[idx + 9] = new Rect(0, 0, m_buttonImages[0].getWidth(), m_buttonImages[0].getHeight());
            m_buttonScaleRects[idx + 9] = new Rect(sx, initSY, sx + bsWidth, initSY + bsHeight);
        }
        m_touchButtonId = -1;
        m_drawButtonId = -1;
        m_isQuest = false;
    }

    /**
     * For each edge walked top-left, top-right, bottom-right, bottom-left, takes the cross product
     * of the edge with the vector to the point. With y growing downward an interior point gives a
     * positive cross on every edge, so b reaches -4; a zero cross also decrements, so points on
     * the border count as hits. Any outside point makes at least one cross negative and keeps b
     * above -4. Ids outside 0..11, including -1, return false without testing.
     */
    private boolean touchButton(int id, int x, int y) {
        //クロス積によるあたり判定
        int b = 0;
        if (id >= 0 && id < m_buttonImages.length) {
            m_touchPoints[0].x = m_buttonScaleRects[id].left;
            m_touchPoints[0].y = m_buttonScaleRects[id].top;
            m_touchPoints[1].x = m_buttonScaleRects[id].right;
            m_touchPoints[1].y = m_buttonScaleRects[id].top;
            m_touchPoints[2].x = m_buttonScaleRects[id].right;
            m_touchPoints[2].y = m_buttonScaleRects[id].bottom;
            m_touchPoints[3].x = m_buttonScaleRects[id].left;
            m_touchPoints[3].y = m_buttonScaleRects[id].bottom;
            // (i + 1) % 4 wraps from the last corner back to the first to close the fourth edge.
            for (int i = 0; i < 4; i++) {
                int vx0 = m_touchPoints[(i + 1) % 4].x - m_touchPoints[i].x;
                int vy0 = m_touchPoints[(i + 1) % 4].y - m_touchPoints[i].y;
                int vx1 = x - m_touchPoints[i].x;
                int vy1 = y - m_touchPoints[i].y;
                int cross = vx0 * vy1 - vx1 * vy0;
                if (cross < 0) {
                    b++;
                } else {
                    b--;
                }
            }
            if (b == 4 || b == -4) {
                return true;
            }
        }
        return false;
    }

    @Override
    protected void onDetachedFromWindow() {
        //ゴミ掃除
        if(m_frameImage != null) {
            m_frameImage.recycle();
            m_frameImage = null;
        }
        // Each recycled slot is nulled, so the null checks skip it if this runs again.
        for (int i = 0; i < m_buttonImages.length; i++) {
            if(m_buttonImages[i] != null) {
                m_buttonImages[i].recycle();
                m_buttonImages[i] = null;
            }
        }
        for (int i = 0; i < m_buttonPushImages.length; i++) {
            if(m_buttonPushImages[i] != null) {
                m_buttonPushImages[i].recycle();
                m_buttonPushImages[i] = null;
            }
        }
        for (int i = 0; i < MAX_DIFF_BUTTON; i++) {
            if(m_buttonDiffImages[i] != null) {
                m_buttonDiffImages[i].recycle();
                m_buttonDiffImages[i] = null;
            }
            if(m_buttonDiffPushImages[i] != null) {
                m_buttonDiffPushImages[i].recycle();
                m_buttonDiffPushImages[i] = null;
            }
        }

        m_frameRect = null;
        m_frameScaleRect = null;
        m_buttonRects = null;
        m_buttonScaleRects = null;
        m_paintObj = null;
        m_touchPoints = null;

        // With the listener dropped, later touch events cannot notify the owner.
        m_touchedListener = null;

        super.onDetachedFromWindow();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        //クエスト関係ボタンの表示変更
        ResourceManager manager = ResourceManager.getInstance();
        // A non-null quest URL is the only trigger for the alternate images; a null manager leaves
        // the current mode as it is.
        if (manager != null && manager.getUrl("url_quest") != null) {
            m_isQuest = true;
        }
        //描画
        canvas.drawBitmap(m_frameImage, m_frameRect, m_frameScaleRect, m_paintObj);
        for (int i = 0; i < m_buttonImages.length; i++) {
            if (m_isQuest) {
                // In quest mode ids 9 and 10 draw from the alternate arrays at id - 9, i.e. 0 and
                // 1, in the same screen rect, and skip the normal image.
                if (i == 9) {
                    if (m_drawButtonId == i) {
                        canvas.drawBitmap(m_buttonDiffPushImages[i - 9], m_buttonRects[i],
                                m_buttonScaleRects[i], m_paintObj);
                    } else {
                        canvas.drawBitmap(m_buttonDiffImages[i - 9], m_buttonRects[i],
                                m_buttonScaleRects[i], m_paintObj);
                    }
                    continue;
                } else if (i == 10) {
                    if (m_drawButtonId == i) {
                        canvas.drawBitmap(m_buttonDiffPushImages[i - 9], m_buttonRects[i],
                                m_buttonScaleRects[i], m_paintObj);
                    } else {
                        canvas.drawBitmap(m_buttonDiffImages[i - 9], m_buttonRects[i],
                                m_buttonScaleRects[i], m_paintObj);
                    }
                    continue;
                }
            }
            // Only m_drawButtonId gets its pushed image, and that is -1 when nothing is pressed or
            // the finger has slid off.
            if (m_drawButtonId == i) {
                canvas.drawBitmap(m_buttonPushImages[i], m_buttonRects[i], m_buttonScaleRects[i], m_paintObj);
            } else {
                canvas.drawBitmap(m_buttonImages[i], m_buttonRects[i], m_buttonScaleRects[i], m_paintObj);
            }
        }

        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Coordinates are truncated to whole pixels to match the integer rects used by
        // touchButton.
        int tx = (int)event.getX();
        int ty = (int)event.getY();

        // Masking strips the pointer-index bits; secondary-pointer actions fall through to default
        // and are ignored.
        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_DOWN:
                // Buttons are tested in index order and the first hit wins; a DOWN that hits no
                // button leaves both ids at -1.
                if (m_touchButtonId == -1) {
                    //Downが来た時は通常座標系
                    for (int i = 0; i < m_buttonImages.length; i++) {
                        if (touchButton(i, tx, ty)) {
                            m_touchButtonId = i;
                            m_drawButtonId = i;
                            invalidate();
                            break;
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_UP:
                if (m_touchedListener != null) {
                    // The listener fires only if the release point lies in the button that was
                    // pressed; after a DOWN that missed, m_touchButtonId is -1 and touchButton
                    // rejects it. Sliding off and back on before release still fires.
                    if (touchButton(m_touchButtonId, tx, ty)) {
                        m_touchedListener.onTouched(m_touchButtonId);
                    }
                }
                // Press state is cleared whether or not the listener fired.
                m_touchButtonId = -1;
                m_drawButtonId = -1;
                invalidate();
                break;
            case MotionEvent.ACTION_MOVE:
                if (m_touchButtonId != -1) {
                    // Unlike DOWN, this loop does not break, so the last matching index wins.
                    int mid = -1;
                    for (int i = 0; i < m_buttonImages.length; i++) {
                        if (touchButton(i, tx, ty)) {
                            mid = i;
                        }
                    }
                    // m_touchButtonId is kept while dragging, so returning to the pressed button
                    // restores its pushed image.
                    if (m_touchButtonId != mid) {
                        //移動したらDownを無効にする
                        m_drawButtonId = -1;
                    } else {
                        m_drawButtonId = m_touchButtonId;
                    }
                    invalidate();
                }
                break;
            // A cancelled gesture clears the press without notifying the listener.
            case MotionEvent.ACTION_CANCEL:
                m_touchButtonId = -1;
                m_drawButtonId = -1;
                invalidate();
                break;
            default:
                break;
        }

        // Returning true for every event, misses included, keeps this view receiving the rest of
        // each gesture.
        return true;
    }

    /**
     * Only one listener is held; a later call replaces it, and null turns notifications off
     * because ACTION_UP checks for it.
     */
    public void setTouchedListener(TouchedSubMenuListener listener) {
        m_touchedListener = listener;
    }

    public interface TouchedSubMenuListener {
        /**
         * Receives the tapped button's index, 0 to 11, in the same order as the image arrays.
         */
        public void onTouched(int id);
    }
}
