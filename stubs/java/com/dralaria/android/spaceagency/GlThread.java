/*
 * glGetString gives null in this GL10 proxy, unlike a real GL10, which gives a string.
 */
package com.dralaria.android.spaceagency;

import android.content.Context;
import android.graphics.Point;
import android.view.WindowManager;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.ByteBuffer;

import javax.microedition.khronos.opengles.GL10;

/**
 * STAND-IN for the part of GLSurfaceView's GL thread that calls the renderer, which Robolectric
 * does not run. It calls the renderer that GlSurfaceView holds on the caller's thread, with a
 * GL10 stand-in that draws nothing and whose glReadPixels reads one plain colour.
 */
public final class GlThread {

	/**
	 * The colour glReadPixels reads, as GL_RGBA bytes.
	 */
	public static final byte[] PIXEL_RGBA = { (byte) 0x20, (byte) 0x60, (byte) 0xc0, (byte) 0xff };

	public static final GL10 GL = (GL10) Proxy.newProxyInstance(GL10.class.getClassLoader(),
			new Class<?>[] { GL10.class }, GlThread::call);

	private static Object call(Object proxy, Method method, Object[] args) {
		if ( method.getName().equals("glReadPixels") ) {
			// Unlike real glReadPixels, this ignores the rectangle, format and type and fills the
			// buffer from index 0.
			ByteBuffer pixels = (ByteBuffer) args[6];
			for ( int i = 0; i < pixels.capacity(); i++ ) {
				pixels.put(i, PIXEL_RGBA[i % 4]);
			}
		}
		if ( method.getReturnType() == int.class )
			return 0;
		if ( method.getReturnType() == boolean.class )
			return false;
		return null;
	}

	/**
	 * A new surface: onSurfaceCreated, then onSurfaceChanged with the display's size.
	 */
	public static void surfaceCreated(Context context) {
		GlSurfaceView.mRenderer.onSurfaceCreated(GL, null);
		surfaceChanged(context);
	}

	/**
	 * The surface back, or resized, without a new one.
	 */
	public static void surfaceChanged(Context context) {
		Point size = new Point();
		((WindowManager) context.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
		GlSurfaceView.mRenderer.onSurfaceChanged(GL, size.x, size.y);
	}

	public static void drawFrames(int frames) {
		for ( int i = 0; i < frames; i++ ) {
			GlSurfaceView.mRenderer.onDrawFrame(GL);
		}
	}
}
