package com.oblavan.base.components.imagezoom;

import android.view.MotionEvent;

/**
 * Listener of a TouchImageView.
 */
public interface TouchImageViewDelegate {

	/**
	 * After each change of the image matrix; zoomChanged is true when the scale changed.
	 */
	void touchImageViewUpdated(boolean zoomChanged);

	/**
	 * During a drag the image cannot follow: the offset since the finger went down.
	 */
	void unusedTouchMoveOffset(float x, float y);

	/**
	 * The finger went up, or the touch was cancelled.
	 */
	void touchMoveOver();

	/**
	 * A single tap, with the raw event.
	 */
	void click(MotionEvent rawEvent);
}
