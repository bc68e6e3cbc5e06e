/*
 * Creates and destroys the EGL contexts used by the GL surface, always asking for an OpenGL ES 2
 * client version.
 */
package jp.co.evbelio.wol.gl2;

import android.opengl.GLSurfaceView;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;

/**
 * EGLコンテキスト作成・破棄クラス<br />
 */
public class BladeGL2ContextFactory implements GLSurfaceView.EGLContextFactory {

	private static int EGL_CONTEXT_CLIENT_VERSION = 0x3098;

	@Override
	public EGLContext createContext(EGL10 egl, EGLDisplay display, EGLConfig config) {
		// The attribute list pairs the client-version key with 2 and ends with EGL_NONE; no
		// context is shared.
		int[] attrib_list = { EGL_CONTEXT_CLIENT_VERSION, 2, EGL10.EGL_NONE };
		return egl.eglCreateContext( display, config, EGL10.EGL_NO_CONTEXT, attrib_list );
	}

	@Override
	public void destroyContext(EGL10 egl, EGLDisplay display, EGLContext context) {
		egl.eglDestroyContext( display, context );
	}

}
