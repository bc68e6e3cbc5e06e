package jp.co.evbelio.wol.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.IOException;

import jp.co.tordalix.util.Trace;

/**
 * SurfaceView whose MediaPlayer exists only from surfaceCreated to surfaceDestroyed; the null
 * checks make calls outside that span do nothing.
 */
@SuppressWarnings("deprecation")
public class BladeMovieView extends SurfaceView implements SurfaceHolder.Callback {

    public interface BladeMovieListener {
        public void onCompletion();
        public void onError();
        public void onPrepared();
    }

    private Context mContext = null;
    private MediaPlayer mMediaPlayer = null;
    private boolean mIsPrepared = false;
    private boolean mIsStoped = false;
    private boolean mIsPaused = false;
    private int mCurrentPosition = 0;
    private Uri mUri = null;
    
    private BladeMovieListener mMovieListener = null;

    public BladeMovieView(Context context) {
        super(context);
        mContext = context;
        SurfaceHolder holder = this.getHolder();
        holder.addCallback(this);
        // Older platforms need the push-buffers type to show video; newer ones ignore it.
        holder.setType(SurfaceHolder.SURFACE_TYPE_PUSH_BUFFERS);
    }
    
    public boolean isPlaying() {
        if(null != mMediaPlayer)
            return mMediaPlayer.isPlaying();
        else
            return false;
    }

    public void loop(boolean looping) {
        if(null != mMediaPlayer)
            mMediaPlayer.setLooping(looping);
    }
    
    public boolean pause() {
        mIsPaused = true;
        if(null != mMediaPlayer) {
            if(mMediaPlayer.isPlaying()) {
                // The position is saved so start() can seek back to it; 0 means nothing was saved.
                mCurrentPosition = mMediaPlayer.getCurrentPosition();
                mMediaPlayer.pause();
                return true;
            }
        }
        return false;
        
    }
    
    public void play(Uri uri, boolean looping)
            throws IllegalArgumentException, SecurityException,
            IllegalStateException, IOException {
        // prepare() is synchronous, and the prepared listener then calls start(), so playback
        // begins without a separate call.
        mIsStoped = true;
        mIsPrepared = false;
        // A position saved from another video is not used for this one.
        if (!uri.equals(mUri)) {
            mCurrentPosition = 0;
        }
        mUri = uri;
        if (null != mMediaPlayer) {
            // The player is reset first, whether it is new, paused, finished or stopped, so
            // setDataSource sees the idle state it requires.
            mMediaPlayer.reset();
            mMediaPlayer.setDataSource(mContext, uri);
            mMediaPlayer.setLooping(looping);
            mMediaPlayer.prepare();
        }
        mIsPaused = false;
    }
    
    public void setMovieListener(BladeMovieListener listener) {
        mMovieListener = listener;
    }
    
    protected void start() {
        mIsStoped = false;
        mIsPaused = false;
        // A saved position of 0 skips the seek; the position is cleared after one use.
        if(mCurrentPosition != 0) {
            mMediaPlayer.seekTo(mCurrentPosition);
            mCurrentPosition = 0;
        }
        mMediaPlayer.start();
    }
    
    public void stop() {
        mIsStoped = true;
        mIsPrepared = false;
        mIsPaused = false;
        if (null != mMediaPlayer) {
            try {
                // The listener gets onCompletion even for a manual stop; errors from stop are
                // logged and swallowed.
                mMediaPlayer.stop();
                if(null != mMovieListener) {
                    mMovieListener.onCompletion();
                }
            } catch (NullPointerException e) {
                Trace.log(Log.ERROR, "mediaplayer stop nullpointer!!", e);
            } catch (IllegalStateException e) {
                Trace.log(Log.ERROR, "mediaplayer stop error", e);
            }
        }
    }
    
    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mMediaPlayer = new MediaPlayer();
        Surface surface = holder.getSurface();
        if(null != surface) {
            // Below API 14 the surface is used even when isValid() reports false.
            boolean isPostSurface = Build.VERSION.SDK_INT < Build.VERSION_CODES.ICE_CREAM_SANDWICH;
            // On an invalid surface with a listener set, the listener gets onCompletion and the
            // player gets no callbacks.
            if(!surface.isValid() && !isPostSurface) {
                if(null != mMovieListener) {
                    mMovieListener.onCompletion();
                    return;
                }
            } else {
                mMediaPlayer.setDisplay(holder);
            }
        }
        mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
            public void onPrepared(MediaPlayer mp) {
                mIsPrepared = true;
                start();
                if (null != mMovieListener) {
                    mMovieListener.onPrepared();
                }
            }
        });
        mMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mediaplayer) {
                if (null != mMovieListener) {
                    mMovieListener.onCompletion();
                }
            }
        });
        mMediaPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer mediaplayer, int what, int extra) {
                if (null != mMovieListener) {
                    mMovieListener.onError();
                    // Returning true marks the error as handled, so the completion listener is not
                    // called as well; false lets it run.
                    return true;
                }
                return false;
            }
        });
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if(null != mMediaPlayer) {
            // The display is detached before release; nulling the field turns later calls into
            // no-ops.
            mMediaPlayer.setDisplay(null);
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
    }
}
