package jp.co.evbelio.wol.gl2;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * EGLコンフィグ設定を行うクラス<br />
 * GLSurfaceViewにより生成されるEGLをカスタマイズします<br />
 */
public class BladeGL2ConfigChooser implements GLSurfaceView.EGLConfigChooser {

	/**
	 * コールバックインターフェース<br />
	 * このクラスによる初期化に失敗した場合に呼ばれます<br />
	 *
	 */
	public interface IllegalConfigListener {
		public void onConfigFailed();
	}

	protected int mRedSize;
	protected int mGreenSize;
	protected int mBlueSize;
	protected int mAlphaSize;
	protected int mDepthSize;
	protected int mStencilSize;
	/**
	 * One-element output buffer reused by every findConfigAttrib call.
	 */
	private int[] mValue;
	private IllegalConfigListener mListener;

	/**
	 * OpenGL ESのバージョン（現状は2が使われる）
	 */
	private static int EGL_OPENGL_ES2_BIT = 4;

	/**
	 * Minimum request: at least 4 bits each of red, green and blue, renderable with OpenGL ES 2.
	 * Depth, stencil, alpha and the requested sizes are filtered later in chooseConfig.
	 */
	private static int[] s_configAttribs2 =
		{
			EGL10.EGL_RED_SIZE, 4,
			EGL10.EGL_GREEN_SIZE, 4,
			EGL10.EGL_BLUE_SIZE, 4,
			EGL10.EGL_RENDERABLE_TYPE, EGL_OPENGL_ES2_BIT,
			EGL10.EGL_NONE
		};

	/**
	 * コンストラクタ
	 *
	 * @param red
	 *            赤のピクセルサイズ
	 * @param green
	 *            緑のピクセルサイズ
	 * @param blue
	 *            青のピクセルサイズ
	 * @param alpha
	 *            アルファのピクセルサイズ
	 * @param depth
	 *            デプスのピクセルサイズ
	 * @param stencil
	 *            ステンシルのピクセルサイズ
	 */
	public BladeGL2ConfigChooser(int red, int green, int blue, int alpha, int depth, int stencil, IllegalConfigListener listener) {
		mValue = new int[1];
		mListener = null;

		mRedSize = red;
		mGreenSize = green;
		mBlueSize = blue;
		mAlphaSize = alpha;
		mDepthSize = depth;
		mStencilSize = stencil;
		mListener = listener;
	}

	/**
	 * 設定値を取得します
	 *
	 * @param egl
	 *            現在使用しているEGL
	 * @param display
	 *            現在使用しているEGL表示面
	 * @param config
	 *            使用するEGLコンフィグ
	 * @param attribute
	 *            取得する設定の属性値（EGLのシンボル値）
	 * @param defaultValue
	 *            属性値が存在しない場合に返す値
	 * @return
	 *         属性値に対する整数値
	 */
	private int findConfigAttrib(EGL10 egl, EGLDisplay display, EGLConfig config, int attribute, int defaultValue) {
		if ( egl.eglGetConfigAttrib( display, config, attribute, mValue ) ) {
			return mValue[0];
		}
		// A failed query yields defaultValue. With 0, the config then passes only where the
		// requested size is 0.
		return defaultValue;
	}

	/**
	 * コンフィグ生成メソッド
	 *
	 * @param egl
	 *            現在使用しているEGL
	 * @param display
	 *            現在使用しているEGL表示面
	 * @return
	 *         使用するコンフィグ
	 */
	@Override
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display) {
		/** 設定が可能なコンフィグの個数 **/
        int[] num_config = new int[1];
        // This first call passes no array, so it only counts the matching configs into num_config.
        egl.eglChooseConfig( display, s_configAttribs2, null, 0, num_config );

        int numConfigs = num_config[0];
        if (numConfigs <= 0) {
			// With a listener, failure is reported and the method carries on. With zero configs
			// the array is empty and the search returns null.
			if( mListener != null ) {
				mListener.onConfigFailed();
			} else {
				throw new IllegalArgumentException( "No configs match configSpec" );
			}
		}

        /** コンフィグのリスト **/
        EGLConfig[] configs = new EGLConfig[numConfigs];
        // The second call fills the array with up to numConfigs matches.
        egl.eglChooseConfig(display, s_configAttribs2, configs, numConfigs, num_config);

		return chooseConfig(egl, display, configs);
	}

	/**
	 * コンフィグ設定メソッド
	 * <br />
	 * コンフィグのリスト表を基に設定を行います。
	 *
	 * @param egl
	 *            現在使用しているEGL
	 * @param display
	 *            現在使用しているEGL表示面
	 * @param configs
	 *            コンフィグのリスト
	 * @return
	 *         使用するコンフィグ
	 */
	public EGLConfig chooseConfig(EGL10 egl, EGLDisplay display, EGLConfig[] configs) {
		// Returns the first config, in EGL's order, whose sizes are at least the requested ones;
		// larger sizes are accepted. Depth and stencil are checked first so colour queries are
		// skipped for configs that fail them.
		for (EGLConfig config : configs) {
			int d = findConfigAttrib(egl, display, config, EGL10.EGL_DEPTH_SIZE, 0);
			int s = findConfigAttrib(egl, display, config, EGL10.EGL_STENCIL_SIZE, 0);
			if ( ( d >= mDepthSize ) && ( s >= mStencilSize ) ) {
				int r = findConfigAttrib(egl, display, config, EGL10.EGL_RED_SIZE, 0);
				int g = findConfigAttrib(egl, display, config, EGL10.EGL_GREEN_SIZE, 0);
				int b = findConfigAttrib(egl, display, config, EGL10.EGL_BLUE_SIZE, 0);
				int a = findConfigAttrib(egl, display, config, EGL10.EGL_ALPHA_SIZE, 0);
				if ( ( r >= mRedSize ) && ( g >= mGreenSize ) && ( b >= mBlueSize ) && ( a >= mAlphaSize ) ) {
					return config;
				}
			}
		}
		// None meets the sizes: reported as when no config is offered (that case was reported
		// before the search).
		if( mListener != null && configs.length > 0 ) {
			mListener.onConfigFailed();
		}
		return null;
	}
}
