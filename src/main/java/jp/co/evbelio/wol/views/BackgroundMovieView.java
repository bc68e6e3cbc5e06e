package jp.co.evbelio.wol.views;

import android.content.Context;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.widget.VideoView;

import jp.co.tordalix.util.Trace;

/**
 * VideoView that takes every touch and tells an optional listener about start and pause.
 */
public class BackgroundMovieView extends VideoView {

    public interface PlayMovieListener {
        public void onPause();
        public void onPlay();
    }

    private PlayMovieListener m_playListener = null;

    public BackgroundMovieView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
    
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            Trace.log(Log.ERROR, "onTouch");
        }
        // Returning true consumes every touch, so events are never passed on to the parent.
        return true;
    }
    
    @Override
    public void pause() {
        super.pause();
        // The listener is told only after the player has paused.
        if (null!=m_playListener){
            m_playListener.onPause();
        }
    }

    public void setPlayMovieListener(PlayMovieListener listener) {
        m_playListener = listener;
    }
    
    @Override
    public void start() {
        super.start();
        if (null!=m_playListener){
            m_playListener.onPlay();
        }
    }
}
