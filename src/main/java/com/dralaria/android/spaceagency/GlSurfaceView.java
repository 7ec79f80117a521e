/*
 * Wraps the platform GL surface around one shared GLRenderer and passes touch, key, back-button,
 * pause/resume and activity-result events on to it. The renderer and the measured size are static,
 * so they outlive a single view instance until onDestroy clears the renderer. A Handler made in
 * the constructor lets the renderer request showing or hiding the soft keyboard through arg1
 * codes. Sizing is fixed by the first onMeasure call.
 */
package com.dralaria.android.spaceagency;

import android.content.Context;
import android.content.Intent;
import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;

public class GlSurfaceView extends GLSurfaceView {
	
	/**
	 * Static, so a newly built view reuses the existing renderer; onDestroy nulls it so the next
	 * constructor creates a fresh one.
	 */
	static GLRenderer mRenderer = null;
	/**
	 * -1 means not yet measured; once set, every later instance keeps the first values.
	 */
	static int sizeX = -1;
	static int sizeY = -1;
	Handler mHandler = null;
	Context mContext;
	
	public GlSurfaceView(Context context) {
		super(context);
		
		if ( mHandler == null ) {
			// The Handler binds to the looper of the thread running the constructor, so keyboard
			// requests posted by the renderer run on that thread.
			mHandler = new Handler(){
				@Override
				public void handleMessage(Message msg) {
					super.handleMessage(msg);
					if ( msg.arg1 == GLRenderer.GLRENDERER_KEYBOARD_ON ) {
						keyboardShow();
					} else if ( msg.arg1 == GLRenderer.GLRENDERER_KEYBOARD_OFF ) {
						keyboardHide();
					}
				}
			};
		}
		mContext = context;
		
		if ( mRenderer == null )
			mRenderer = new GLRenderer(mContext, mHandler);
    	
		// Keeps the EGL context through onPause, so GL resources held by the static renderer are
		// not lost on pause and resume.
		setPreserveEGLContextOnPause(true);
		setRenderer(mRenderer);
		setFocusable(true);
		setFocusableInTouchMode(true);
    }
	  
	public void onDestroy() {
		if ( mHandler != null ) {
			mHandler.removeCallbacksAndMessages(null);
			mHandler = null;
		}
        // Expects a live renderer, since mRenderer is dereferenced without a null check.
        mRenderer.onDestroy();
		mRenderer = null;
    }
	
	@Override
    public boolean onKeyUp(final int keyCode, KeyEvent event) {
		if ( mRenderer != null ) {
			// Returning false for Back leaves it to the activity's onBackPressed path.
			if ( keyCode == KeyEvent.KEYCODE_BACK )
				return false;
			if ( keyCode == KeyEvent.KEYCODE_DEL ) {
				mRenderer.handleKeyboardBackspace();
				return true;
			}
			// getUnicodeChar gives 0 for keys without a character, so only printable keys reach
			// the renderer; other keys still fall through to return true and are consumed.
			char key = (char) event.getUnicodeChar();
			if ( key > 0 ) {
				mRenderer.handleKeyboardKey(key);
				return true;
			}
		}
		return true;
	}
	
	@Override
    public boolean onTouchEvent(final MotionEvent evt) {
		if ( mRenderer != null )
			return mRenderer.onTouchEvent(evt);
		else
			return false;
    }
	
	public boolean onBackButton() {
		if ( mRenderer != null )
			return mRenderer.onBackButton();
		else
			return false;
	}
	
	@Override
	public void onPause() {
		super.onPause();
    	if ( mRenderer != null ) {
    		mRenderer.onPause();
    	}
	}

	@Override
	public void onResume() {
		super.onResume();
    	if ( mRenderer != null ) {
    		mRenderer.onResume();
    	}
	}
	
	public boolean handleActivityResult(int requestCode, int resultCode, Intent data) {
		return mRenderer.handleActivityResult(requestCode, resultCode, data);
    }
	
	@Override
	protected void onMeasure(int w, int h){
	    // The size comes from the first measure specs and then stays fixed, so later spec changes
	    // do not resize the surface.
	    if ( sizeX == -1 || sizeY == -1) {
	        sizeX = View.MeasureSpec.getSize(w);
	        sizeY = View.MeasureSpec.getSize(h);
	    }
	    setMeasuredDimension(sizeX, sizeY);
	}
	
	public void keyboardShow() {
		((InputMethodManager)
		mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).showSoftInput(this, 0);
	}
	
	public void keyboardHide() {
		((InputMethodManager)
		mContext.getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(getWindowToken(), 0);
	}
}
