/*
 * Exposes the native engine as static methods: setup, per-frame rendering, lifecycle, touch input,
 * SWF playback and sound loading all go straight to the loaded native library. It also keeps one
 * activity so that commands raised on the engine side can be run on that activity's UI thread.
 */
package jp.co.evbelio.wol.gl2;

import android.content.res.AssetManager;

import java.io.FileDescriptor;

import jp.co.evbelio.wol.activities.BladeActivity;

/**
 * JavaインターフェースのJNIラッパークラス<br />
 * これを直接使用する必要は無く、SurfaceViewのメソッド経由で使うことを前提としています<br />
 */
public class BladeGL2JNILib {

	/** ネイティブライブラリのロード */
	static {
		// Runs once when the class is first used, so the library is loaded before any native
		// method here can be called.
		System.loadLibrary( "native-wol" );
	}

	/**
	 * Shared by every caller; postCommand needs it set through setActivity first.
	 */
	private static BladeActivity mActivity = null;


	/**
	 * 初期化<br />
	 */
	public static native void init(AssetManager assetManager, boolean useOpenSL, int fontSize, String fontPath);

	/**
	 * 再描画を行う<br />
	 */
	public static native void render(boolean rendering);

	/**
	 * アプリ一時停止<br />
	 * 主にネイティブ側のスレッド休止
	 */
	public static native void pause();

	/**
	 * アプリ再開<br />
	 * 主にネイティブ側のスレッド再開
	 */
	public static native void resume();

	/**
	 * アプリ停止<br />
	 *
	 * @param number
	 *            停止モード
	 */
	public static native void stop(int number);

	/**
	 * アプリ完全破棄<br />
	 * 現在のアプリが持つ全てのリソースを開放する<br />
	 */
	public static native void destroy();

	/**
	 * ウィンドウのサイズを変更します
	 *
	 * @param w
	 *            ウィンドウの横幅
	 * @param h
	 *            ウィンドウの縦幅
	 */
	public static native void resize(int w, int h);

	/**
	 * タッチ位置を指定し、処理を行います<br />
	 * 座標はSurfaceViewの座標をそのまま使用します
	 *
	 * @param x
	 *            タッチのX座標
	 * @param y
	 *            タッチのY座標
	 */
	public static native void touchesBegan(float x, float y);

	/**
	 * タッチ位置を指定し、処理を行います<br />
	 * 座標はSurfaceViewの座標をそのまま使用します
	 *
	 * @param x
	 *            タッチのX座標
	 * @param y
	 *            タッチのY座標
	 */
	public static native void touchesMoved(float x, float y);

	/**
	 * タッチ終了の処理を行います<br />
	 */
	public static native void touchesEnded();

	/**
	 * タッチキャンセルの処理を行います<br />
	 */
	public static native void touchesCancelled();

	/**
	 * SWF実行<br />
	 *
	 * @param swf
	 *            読み込むSWFファイル名
	 */
	public static native int play(final String swf, final String autoplay1, final String autoplay2, final int bladecolor, final String variables, final String url);

	/**
	 * SWF再生<br />
	 */
	public static native void replay();

	public static native void backKeyDown();

	public static native String getConsumeKey( int type );
	public static native String getConsumeSecret( int type );


	/**
	 * The descriptor, offset and size let a sound be read from a region of an open file.
	 */
	public static native int loadSE( FileDescriptor fd , int offset, int size );
	public static native void prepare();

	public static native void label( String label );
	public static native void variables( String vars );
	

	public static void setActivity( BladeActivity activity ) {
		mActivity = activity;
	}

	/**
	 * May be called off the UI thread: the command and parameter are captured, and processCommand
	 * runs later on the activity's UI thread, or at once if the caller is already on it.
	 */
	public static void postCommand( final String cmd , final String param ) {
		mActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mActivity.processCommand( cmd, param );
			}
		});
	}
}
