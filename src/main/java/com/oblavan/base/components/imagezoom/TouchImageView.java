package com.oblavan.base.components.imagezoom;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.widget.ImageView;

import common.utils.Point2D;

/**
 * An image that can be dragged, pinched and double-tapped to zoom. The zoom and pan live in the
 * image matrix (ScaleType MATRIX), so getImageMatrix() maps the bitmap to the view. getMatrix()
 * returns a copy of that matrix, which a caller may keep and hand back to the constructor. The
 * image never zooms out below the size that shows it whole.
 */
public class TouchImageView extends ImageView {

	public TouchImageViewDelegate delegate;
	
	/**
	 * Position of the last single tap, in view coordinates. Set before performClick.
	 */
	public PointF lastClickPos = new PointF();
	
	private Matrix matrix = new Matrix();
	private Matrix previousMatrix;
	private Bitmap bitmap;
	private boolean ready = false;
	private boolean touchActive = true;
	private float minScale = 1.0f;
	private float maxScale = 5.0f;
	
	private ScaleGestureDetector scaleDetector;
	private GestureDetector gestureDetector;
	private PointF lastTouch = new PointF();
	// Drag the image could not follow since touch-down, per axis.
	private float[] unusedOffset = new float[2];
	
	public TouchImageView(Context context, Matrix previousMatrix) {
		super(context);
		if (previousMatrix != null)
			this.previousMatrix = new Matrix(previousMatrix);
		setScaleType(ImageView.ScaleType.MATRIX);
		
		scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
			@Override
			public boolean onScale(ScaleGestureDetector detector) {
				zoomBy(detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
				return true;
			}
		});
		
		gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
			@Override
			public boolean onDoubleTap(MotionEvent e) {
				// Zoomed in: back to the whole image. Otherwise 3 times closer around the tap.
				if (getScale() > minScale * 1.05f)
					zoomBy(minScale / getScale(), e.getX(), e.getY());
				else
					zoomBy(3.0f, e.getX(), e.getY());
				return true;
			}
			
			@Override
			public boolean onSingleTapConfirmed(MotionEvent e) {
				lastClickPos = new PointF(e.getX(), e.getY());
				if (delegate != null)
					delegate.click(e);
				// Without a click listener of its own, the tap goes to the parent.
				if (!performClick() && getParent() instanceof View)
					((View) getParent()).performClick();
				return true;
			}
		});
	}
	
	/**
	 * The first fit (or the restore of the previous matrix) waits until the view has a size.
	 */
	public void setBitmapWaitingLayout(Bitmap b) {
		bitmap = b;
		ready = false;
		setImageBitmap(b);
		if (getWidth() > 0 && getHeight() > 0)
			layoutImage();
	}
	
	public void setTouchActive(boolean active) {
		touchActive = active;
	}
	
	public boolean isReady() {
		return ready;
	}
	
	public void onDestroy() {
		setImageDrawable(null);
		if (bitmap != null && !bitmap.isRecycled())
			bitmap.recycle();
		bitmap = null;
		ready = false;
	}
	
	@Override
	public Matrix getMatrix() {
		return new Matrix(!ready && previousMatrix != null ? previousMatrix : matrix);
	}
	
	/**
	 * a and b are corners of a rectangle in image ratios (0..1, y downwards). The image is zoomed
	 * and moved so that the rectangle shows whole, with padding pixels around it.
	 */
	public void showRegion(Point2D a, Point2D b, int padding) {
		if (bitmap == null || getWidth() == 0 || getHeight() == 0)
			return;
		float left = (float) Math.min(a.x, b.x) * bitmap.getWidth();
		float right = (float) Math.max(a.x, b.x) * bitmap.getWidth();
		float top = (float) Math.min(a.y, b.y) * bitmap.getHeight();
		float bottom = (float) Math.max(a.y, b.y) * bitmap.getHeight();
		
		float scale = maxScale;
		if (right - left > 0)
			scale = Math.min(scale, Math.max(1, getWidth() - 2 * padding) / (right - left));
		if (bottom - top > 0)
			scale = Math.min(scale, Math.max(1, getHeight() - 2 * padding) / (bottom - top));
		scale = Math.max(minScale, scale);
		
		matrix.reset();
		matrix.postScale(scale, scale);
		matrix.postTranslate(0.5f * getWidth() - scale * 0.5f * (left + right), 0.5f * getHeight() - scale * 0.5f * (top + bottom));
		keepInView();
		apply(true);
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		if (w > 0 && h > 0)
			layoutImage();
	}
	
	private void layoutImage() {
		if (bitmap == null)
			return;
		minScale = Math.min((float) getWidth() / bitmap.getWidth(), (float) getHeight() / bitmap.getHeight());
		maxScale = Math.max(minScale * 5.0f, 2.0f);
		
		if (!ready) {
			if (previousMatrix != null)
				matrix.set(previousMatrix);
			else
				matrix.setScale(minScale, minScale);
			previousMatrix = null;
			ready = true;
		}
		// A restored matrix, or one kept across a size change, stays within the zoom limits.
		float scale = getScale();
		float target = Math.max(minScale, Math.min(maxScale, scale));
		if (target != scale)
			matrix.postScale(target / scale, target / scale);
		keepInView();
		apply(true);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!touchActive || bitmap == null || !ready)
			return false;
		
		scaleDetector.onTouchEvent(event);
		gestureDetector.onTouchEvent(event);
		
		int action = event.getActionMasked();
		if (action == MotionEvent.ACTION_DOWN) {
			unusedOffset[0] = 0;
			unusedOffset[1] = 0;
			lastTouch.set(event.getX(), event.getY());
		}
		else if (action == MotionEvent.ACTION_POINTER_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
			// Follows the first finger that stays down, so the image does not jump.
			int index = (action == MotionEvent.ACTION_POINTER_UP && event.getActionIndex() == 0) ? 1 : 0;
			lastTouch.set(event.getX(index), event.getY(index));
		}
		else if (action == MotionEvent.ACTION_MOVE) {
			float dx = event.getX(0) - lastTouch.x;
			float dy = event.getY(0) - lastTouch.y;
			lastTouch.set(event.getX(0), event.getY(0));
			if (!scaleDetector.isInProgress() && event.getPointerCount() == 1)
				drag(dx, dy);
		}
		else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
			if (delegate != null)
				delegate.touchMoveOver();
		}
		return true;
	}
	
	private void drag(float dx, float dy) {
		RectF r = imageRect();
		boolean hadUnused = unusedOffset[0] != 0 || unusedOffset[1] != 0;
		float ax = follow(dx, 0, r.left, r.right, getWidth());
		float ay = follow(dy, 1, r.top, r.bottom, getHeight());
		if (ax != 0 || ay != 0) {
			matrix.postTranslate(ax, ay);
			apply(false);
		}
		if (delegate != null && (hadUnused || unusedOffset[0] != 0 || unusedOffset[1] != 0))
			delegate.unusedTouchMoveOffset(unusedOffset[0], unusedOffset[1]);
	}
	
	/**
	 * Returns the part of the move d the image can follow on one axis, where it spans from start
	 * to end in a view of the given size. A move back first takes up the unused offset; the rest
	 * the image cannot follow is added to it.
	 */
	private float follow(float d, int axis, float start, float end, float size) {
		float unused = unusedOffset[axis];
		if (unused != 0 && Math.signum(d) == -Math.signum(unused)) {
			float back = Math.abs(d) > Math.abs(unused) ? -unused : d;
			unused += back;
			d -= back;
		}
		float applied = 0;
		if (end - start > size)
			applied = d > 0 ? Math.min(d, Math.max(0, -start)) : Math.max(d, Math.min(0, size - end));
		unusedOffset[axis] = unused + d - applied;
		return applied;
	}
	
	private void zoomBy(float factor, float focusX, float focusY) {
		float scale = getScale();
		float target = Math.max(minScale, Math.min(maxScale, scale * factor));
		matrix.postScale(target / scale, target / scale, focusX, focusY);
		keepInView();
		apply(true);
	}
	
	private float getScale() {
		float[] values = new float[9];
		matrix.getValues(values);
		return values[Matrix.MSCALE_X];
	}
	
	private RectF imageRect() {
		RectF r = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		matrix.mapRect(r);
		return r;
	}
	
	/**
	 * Centres an axis the image does not fill, and leaves no gap at the edges of one it overflows.
	 */
	private void keepInView() {
		if (bitmap == null)
			return;
		RectF r = imageRect();
		matrix.postTranslate(shift(r.left, r.right, getWidth()), shift(r.top, r.bottom, getHeight()));
	}
	
	private static float shift(float start, float end, float size) {
		if (end - start <= size)
			return 0.5f * (size - end - start);
		if (start > 0)
			return -start;
		if (end < size)
			return size - end;
		return 0;
	}
	
	private void apply(boolean zoomChanged) {
		setImageMatrix(matrix);
		if (delegate != null)
			delegate.touchImageViewUpdated(zoomChanged);
	}
}
