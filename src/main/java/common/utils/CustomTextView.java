/*
 * A TextView drawn rotated by a whole-degree angle fixed at construction, turning about the canvas
 * centre; save and restore confine the rotation to its own drawing.
 */
package common.utils;

import android.content.Context;
import android.graphics.Canvas;
import android.widget.TextView;

public class CustomTextView extends TextView {

	private int m_nRotationAngle;

	public CustomTextView(Context context, int angle) {
		super(context);
		m_nRotationAngle = angle;
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		 canvas.save();
	     canvas.rotate(m_nRotationAngle, canvas.getWidth() * 0.5f, canvas.getHeight() * 0.5f);
		 super.onDraw(canvas);
		 canvas.restore();
	}
}
