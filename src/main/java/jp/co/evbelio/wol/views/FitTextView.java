package jp.co.evbelio.wol.views;

import android.content.Context;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.widget.TextView;

/**
 * TextView that shrinks its text on each layout so the widest line fits the width.
 */
public class FitTextView extends TextView {
    private static final float MAX_TEXT_SIZE = 100;
    private static final float MIN_TEXT_SIZE = 10;
    
    public FitTextView(Context context) {
        super(context);
    }

    public FitTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        // This runs on every layout; a smaller setTextSize can trigger another layout, which then
        // finds the text already fits.
        resize();
    }
    
    // Shrinks the text size until the widest line fits into the view width.
    public void resize() {
        if (null == getText().toString() || 0 == getText().toString().length()) {
            return;
        }
        
        // Measurement uses a fresh Paint with the default typeface, not the view's own paint.
        Paint paint = new Paint();
        
        int availableWidth = this.getWidth();
        float currentWidth = 0;
        float currentTextSize = getTextSize();
        paint.setTextSize(currentTextSize);
        
        String[] lines = getText().toString().split("\n");
        // Only the line that is widest at the starting size is measured again while shrinking.
        int targetIndex = 0;
        for (int i = 0;i < lines.length; i++) {
            
            float width = paint.measureText(lines[i]);
            if (width > currentWidth) {
                currentWidth = width;
                targetIndex = i;
            }
        }
        
        // The line must fit within the width minus MIN_TEXT_SIZE, shrinking 1px per step; e.g.
        // width 300 allows up to 290px. The size never drops below 10 even if the line still
        // overflows.
        while ((int)(availableWidth - MIN_TEXT_SIZE) < currentWidth) {
            if (MIN_TEXT_SIZE >= currentTextSize) {
                currentTextSize = MIN_TEXT_SIZE;
                break;
            }
            --currentTextSize;
            paint.setTextSize(currentTextSize);
            currentWidth = paint.measureText(lines[targetIndex]);
        }
        
        // getTextSize is in pixels, so the size is set back in pixels.
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, currentTextSize);

    }
    
}
