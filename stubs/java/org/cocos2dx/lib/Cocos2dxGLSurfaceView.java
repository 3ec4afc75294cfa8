// Stand-in for the cocos2d-x Java glue's Cocos2dxGLSurfaceView: the surface of a native game. The stand-in renders
// nothing (no GL thread is started); once laid out with a size it calls its starter activity's
// cocos2dxInit(width, height) once, on the UI thread.
package org.cocos2dx.lib;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.util.AttributeSet;
import android.view.SurfaceHolder;

public class Cocos2dxGLSurfaceView extends GLSurfaceView {

	private Cocos2dxActivity starter;
	private Cocos2dxEditText textField;
	private boolean started = false;

	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}

	public Cocos2dxGLSurfaceView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setCocos2dxStarter(Cocos2dxActivity starter) {
		this.starter = starter;
		startIfReady();
	}

	/**
	 * The field that takes the game's text input.
	 */
	public void setTextField(Cocos2dxEditText textField) {
		this.textField = textField;
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		startIfReady();
	}

	private void startIfReady() {
		if (!started && starter != null && getWidth() > 0 && getHeight() > 0) {
			started = true;
			starter.cocos2dxInit(getWidth(), getHeight());
		}
	}

	// Without a renderer there is no GL thread to pause, resume or hand the surface to.
	@Override
	public void onPause() {
	}

	@Override
	public void onResume() {
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int w, int h) {
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
	}

	@Override
	public void surfaceRedrawNeeded(SurfaceHolder holder) {
	}

	@Override
	public void surfaceRedrawNeededAsync(SurfaceHolder holder, Runnable finishDrawing) {
		finishDrawing.run();
	}
}
