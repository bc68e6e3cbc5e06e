/*
 * Wraps GLSurfaceView so the app can configure EGL, start and control SWF playback, and forward
 * touches to the native engine through BladeGL2Renderer. Control calls are queued with queueEvent
 * and run on the GL thread, and each one does nothing until init has set the renderer. Touches are
 * read on the UI thread and passed straight to the renderer only while mTouchEvent is on.
 * mJsCallback is stored by PlaySwf and handed to the renderer once on the next resume.
 */
package jp.co.evbelio.wol.gl2;

import android.app.Activity;
import android.content.Context;
import android.graphics.PixelFormat;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;

import jp.co.tordalix.util.Trace;

/**
 * Blade OpenGL 2.0 Surface View
 * 
 * OpenGL 2.0 Surface View
 * 
 * 実行時に外部関数を呼び出して実行を行います
 * 
 */
public class BladeGL2SurfaceView extends GLSurfaceView {

	/** フレームレンダラ */
	private BladeGL2Renderer mRenderer = null;
	/**
	 * Written on the GL thread inside queued events and read on the UI thread in onTouchEvent. It
	 * becomes true only while mRenderer is set. Volatile, so the UI thread sees the GL thread's
	 * latest write.
	 */
	private volatile boolean mTouchEvent = false;
	/**
	 * Set on the GL thread by PlaySwf and cleared after it is passed to the renderer's resume.
	 */
	private String mJsCallback;

	public BladeGL2SurfaceView( Context context ) {
		super( context );
	}

	public BladeGL2SurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	public void PlaySwf( final String swffile , final String option , final String mode, final String touch, final int layout, final String variables, final String flashVars , final String jsCallback ) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if( mRenderer != null ) {
					mTouchEvent = false;
					// Only the exact value swf turns touch forwarding on; any other value leaves
					// it off.
					if( touch.equals("swf") ) {
						mTouchEvent = true;
					}
					mJsCallback = jsCallback;
					mRenderer.onPlay( swffile , option , mode , layout , variables , flashVars );
				}
			}
		});
	}

	public void ReplaySwf() {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if( mRenderer != null ) {
					mRenderer.onReplay();
				}
			}
		});
	}

	public void StopSwf( final int number ) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if( mRenderer != null ) {
					mRenderer.onStop( number );
				}
				// Cleared even when no renderer is set, so touches stop reaching the engine after
				// a stop.
				mTouchEvent = false;
			}
		});
	}

	public String getJsCallback() {
		return mJsCallback;
	}

	/**
	 * 初期化を行います<br />
	 * 独自のEGLコンフィグ、EGLコンテキストクラスと
	 * SurfaceViewからON/Offされるレンダラークラスを設定します
	 * 
	 * @param translucent
	 *            半透明設定
	 * @param depth
	 *            デプスの色深度
	 * @param stencil
	 *            ステンシルの色深度
	 * @param version
	 *            利用するOpenGLのバージョン
	 * @param listener
	 *            リスナークラス
	 */
	public void init(boolean translucent, int depth, int stencil, int version, BladeGL2ConfigChooser.IllegalConfigListener listener) {

		/** 半透明設定 */
		if( translucent ) {
			// Drawing above the window with a translucent pixel format lets the views behind show
			// through transparent pixels.
			this.setZOrderOnTop( true );
			this.getHolder().setFormat(PixelFormat.TRANSLUCENT);
		}

		/** バージョン設定 */
		if (version >= 131072) {
			// 131072 is 0x20000; values at or above it get a version 2 client context setting.
			this.setEGLContextClientVersion(2);
		}

		/** コンテキスト設定 */
		this.setEGLContextFactory(new BladeGL2ContextFactory());

		/** コンフィグ設定 */
		this.setEGLConfigChooser(translucent
				? new BladeGL2ConfigChooser(8, 8, 8, 8, depth, stencil, listener)
				:new BladeGL2ConfigChooser(5, 5, 5, 0, depth, stencil, listener) );

		/** レンダラー設定 */
		mRenderer = new BladeGL2Renderer( this.getContext() );
		// GLSurfaceView needs the config chooser and context factory set before setRenderer, which
		// starts the GL thread. The translucent case asks for at least 8 bits per channel with
		// alpha, the other case 5 bits and no alpha.
		this.setRenderer( mRenderer );

	}



	public boolean isInitGameFinished() {
		if (mRenderer != null) {
			return mRenderer.isInitGameFinished();
		}
		return false;
	}

	/**
	 * ライフサイクル関数<br />
	 * GLSurfaceViewのレンダリングを破棄します
	 */
	public void onDestroy() {
		/** アプリ完全破棄 */
		if( mRenderer != null ) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.onDestroy();
				}
			});
		}
	}

	/**
	 * ライフサイクル関数<br />
	 * GLSurfaceViewのレンダリングを休止させます
	 */
	public void onPause() {
		/** アプリ一時停止 */
		if( mRenderer != null ) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.onPause();
				}
			});
		}
		// The renderer's pause is queued before the view pauses its GL thread, and touches fall
		// back to default handling afterwards.
		super.onPause();
		mTouchEvent = false;
	}

	/**
	 * ライフサイクル関数<br />
	 * GLSurfaceViewのレンダリングを再開させます
	 */
	public void onResume() {
		if( mRenderer != null ) {
			queueEvent(new Runnable() {
				@Override
				public void run() {
					mRenderer.onResume(mJsCallback);
					// Cleared right after use so one stored callback is passed on only once.
					mJsCallback = null;
				}
			} );
		}
		super.onResume();
	}

	/**
	 * タッチイベントを発行します
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event) {

		// Only the pointer with id 0 is forwarded; the coordinates are taken from the first
		// pointer index.
		int id = event.getPointerId(event.getActionIndex());
		// 最初のポインタのみ処理する
		if (id <= 0) {
			final int action = event.getAction() & MotionEvent.ACTION_MASK;
			final float x = event.getX();
			final float y = event.getY();

			switch (action) {
				case MotionEvent.ACTION_DOWN :
					if( mTouchEvent ) {
						mRenderer.onTouchesBegan(x, y);
					}
					break;
				case MotionEvent.ACTION_UP :
					if( mTouchEvent ) {
						mRenderer.onTouchesEnded();
					}
					break;
				case MotionEvent.ACTION_MOVE :
					if( mTouchEvent ) {
						mRenderer.onTouchesMoved(x, y);
					}
					break;
				case MotionEvent.ACTION_CANCEL :
					if( mTouchEvent ) {
						mRenderer.onTouchesCancelled();
					}
					break;
			}
		}

		// While forwarding is on, every event is consumed, even ones from other pointers, so the
		// default handler never sees them.
		if( mTouchEvent ) {
			return true;
		}
		return super.onTouchEvent( event );
	}

	public void setSwfLabel( final String label ) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if( mRenderer != null ) {
					mRenderer.onSetLabel(label);
				}
			}
		});
	}

	public void setSwfVariables( final String variables ) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if( mRenderer != null ) {
					mRenderer.onSetVariables(variables);
				}
			}
		});
	}

	public void setTouchMode( final String touch ) {
		queueEvent(new Runnable() {
			@Override
			public void run() {
				if( mRenderer != null ) {
					mTouchEvent = false;
					if( touch.equals("swf") ) {
						mTouchEvent = true;
						((Activity)getContext()).runOnUiThread(new Runnable() {
							
							@Override
							public void run() {
								// Focus is changed on the UI thread because the enclosing runnable
								// runs on the GL thread.
								setFocusable(true);
								Trace.log(Log.INFO, "setFocusable");
							}
						});
						
					}
					
				}
			}
		});		
	}
}
