/*
 * An ImageView that draws its content scaled about the canvas centre by separate horizontal and
 * vertical factors, which default to 1.
 */
package common.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.ImageView;

public class CustomImageView extends ImageView {

	protected float m_scaleX = 1.0f;
	protected float m_scaleY = 1.0f;
	
	public CustomImageView(Context context, float x, float y) {
		super(context);
		m_scaleX = x;
		m_scaleY = y;
	}

	public CustomImageView(Context context) {
		super(context);
		m_scaleX = 1.0f;
		m_scaleY = 1.0f;
	}

	/**
	 * Setters only store the factor; it takes effect the next time the view is drawn.
	 */
	public void mySetScaleX(float x) {
		m_scaleX = x;
	}

	public void mySetScaleY(float y) {
		m_scaleY = y;
	}
	
	public void mySetScale(float s) {
		m_scaleY = s;
		m_scaleX = s;
	}

	@Override
	protected void onDraw(Canvas canvas) {
		 canvas.save();
	     // Pivoting at the centre keeps the image centred, e.g. 0.5 on a 200-pixel-wide canvas
	     // pivots at x=100, so content shrinks toward the middle; save/restore keeps the transform
	     // off later drawing.
	     canvas.scale(m_scaleX, m_scaleY, canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
		 super.onDraw(canvas);
		 canvas.restore();
	}
}
