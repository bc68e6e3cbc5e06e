/*
 * Drives the native engine from GLSurfaceView's GL thread: the first surface change initialises
 * it, and each frame renders and then sleeps to pad the frame to about 16 ms. Play, pause and
 * resume update two flags. mPaused blocks new plays between onPause and onResume.
 * mSurfaceDestroyed records a pause since the last play, so the native engine is destroyed at most
 * once per play and resume can report success through a script callback. The activity is held
 * weakly.
 */
package jp.co.evbelio.wol.gl2;

import android.app.Activity;
import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLSurfaceView;
import android.os.Build;
import android.util.Log;

import java.lang.ref.WeakReference;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

import jp.co.evbelio.wol.activities.BladeActivity;
import jp.co.evbelio.wol.manager.CallbackManager;
import jp.co.evbelio.wol.manager.ConfigManager;
import jp.co.tordalix.util.Trace;

/**
 * レンダラークラス<br />
 * SurfaceView生成、破棄に呼ばれます<br />
 */
public class BladeGL2Renderer implements GLSurfaceView.Renderer {

	/**
	 * 16 ms is about one frame at the FPS rate, since 1000 / 60 is about 16.7.
	 */
	private static final long TIME_FOR_ONE_FRAME = 16;
	private static final long FPS = 60;
	private boolean mIsInitGameFinished = false;
	private boolean mSurfaceDestroyed = false;
	private boolean useOpenSL = false;
	private boolean mPaused = false;
	private FPS mFps = new FPS();
	private final WeakReference<BladeActivity> mActivity;

	public BladeGL2Renderer( Context context ){
		// The context must be a BladeActivity or the cast fails; the weak reference lets the
		// activity be collected while the renderer lives.
		mActivity = new WeakReference<BladeActivity>((BladeActivity) context);
	}

	public void backKeyDown() {
		BladeGL2JNILib.backKeyDown();
	}

	public boolean isInitGameFinished() {
		return mIsInitGameFinished;
	}

	public void onDrawFrame(GL10 gl) {
		
		mFps.calc();
		
		long start = System.currentTimeMillis();
		
		BladeActivity activity = mActivity.get();
		boolean isRendering = true;
		if (activity != null) {
			isRendering = activity.isRendering();
		}
		BladeGL2JNILib.render( isRendering );

		long processingTime = System.currentTimeMillis() - start;
		// For example, a 5 ms render sleeps 11 ms, while a 20 ms render gives -4 and returns
		// without sleeping.
		long sleepTime = TIME_FOR_ONE_FRAME - processingTime;
		
		if( sleepTime <= 0 ) return;
		
		try {
			Thread.sleep( sleepTime );
		} catch (InterruptedException e) {
			Trace.log(Log.ERROR, "EnterruptedException was occurred");
		}
		
	}

	public void onPause() {
		BladeGL2JNILib.pause();
		// Native destroy runs only when the app is marked destroyed and no pause has already been
		// handled since the last play.
		if (ConfigManager.getInstance().isAppDestroyed() && !mSurfaceDestroyed)
		{
		    BladeGL2JNILib.destroy();
		}
		mSurfaceDestroyed = true;
		mPaused = true;
	}

	public void onPlay(String swf, String autoPlay1, String autoPlay2, int touchType,
			String vars, String url) {
		if (mPaused) {
			return;
		}
		StringBuilder sb = new StringBuilder();
		BladeActivity activity = mActivity.get();
		String filesDirString = null;
		if (activity != null) {
			filesDirString = activity.getFilesDir().toString();
		}
		if (filesDirString != null) {
			sb.append(filesDirString);
			// With a files dir of /f and swf a.swf the path is /f/swf/a.swf; the fallback below
			// puts the file straight under files/.
			sb.append("/swf/");
		} else {
			sb.append("/data/data/");
			if (activity != null) {
				sb.append(activity.getPackageName());
			}
			sb.append("/files/");
		}
		sb.append(swf);
		mSurfaceDestroyed = false;
		if (activity != null) {
			if (!activity.isPlaySoundEffect()) {
				// Turning sound effects off overrides the first autoplay argument.
				autoPlay1 = "false";
			}
		}
		BladeGL2JNILib.play(sb.toString(), autoPlay1, autoPlay2, touchType, vars, url);
	}

	public void onReplay() {
		BladeGL2JNILib.replay();
	}

	public void onResume(String jsCallback) {
		if (mSurfaceDestroyed) {
			// Reports success whenever a pause has happened since the last play; the flag is
			// cleared only by onPlay.
			CallbackManager.getInstance().execJsCallback(jsCallback,
					"{\"result\":\"Success\"}");
		}
		mPaused = false;
	}

	public void onSetLabel(String label) {
		BladeGL2JNILib.label(label);
	}

	public void onSetVariables(String vars) {
		BladeGL2JNILib.variables(vars);
	}

	public void onStop(int number) {
		BladeGL2JNILib.stop(number);
	}

	public void onSurfaceChanged(GL10 gl, int width, int height) {
		if (!mIsInitGameFinished) {
			// Set first so init runs only on the first surface change; every change still resizes.
			mIsInitGameFinished = true;
			AssetManager assetManager = null;
			Activity activity = mActivity.get();
			if (activity != null) {
				assetManager = activity.getAssets();
			}
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
				useOpenSL = true;
			}
			String internalPath = activity.getFilesDir().getPath() + "/MTLmr3m.ttf";
			BladeGL2JNILib.init(assetManager, useOpenSL, 24, internalPath);
		} 
		BladeGL2JNILib.resize( width, height );
	}

	public void onTouchesBegan(float x, float y) {
		BladeGL2JNILib.touchesBegan(x, y);
	}

	public void onTouchesCancelled() {
		BladeGL2JNILib.touchesCancelled();
	}

	public void onTouchesEnded() {
		BladeGL2JNILib.touchesEnded();
	}

	public void onTouchesMoved(float x, float y) {
		BladeGL2JNILib.touchesMoved(x, y);
	}

	public void onSurfaceCreated(GL10 gl, EGLConfig config) {}

	public void onDestroy() {}
	
}
