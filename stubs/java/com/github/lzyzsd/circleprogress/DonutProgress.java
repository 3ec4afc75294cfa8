// Stand-in for the DonutProgress view of the circle-progress library: a ring whose arc shows the progress, from a
// starting angle, clockwise, with the percentage in the middle.
package com.github.lzyzsd.circleprogress;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

public class DonutProgress extends View {

	private int progress = 0;
	/**
	 * Max is fixed at 100 in this stub, whereas the library's DonutProgress lets a caller change
	 * it with setMax.
	 */
	private final int max = 100;
	private float finishedStrokeWidth;
	private float unfinishedStrokeWidth;
	// Degrees clockwise from 3 o'clock; -90 starts at the top.
	private int startingDegree = 0;
	private int textColor = Color.rgb(0x42, 0x91, 0xD6);
	private final Paint finishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint unfinishedPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private final RectF rect = new RectF();

	/**
	 * This stub has only the Context constructor; the library's DonutProgress also takes an
	 * AttributeSet, so it can be inflated from an XML layout with its custom attributes, which
	 * this one cannot.
	 */
	public DonutProgress(Context context) {
		super(context);
		float density = getResources().getDisplayMetrics().density;
		finishedStrokeWidth = unfinishedStrokeWidth = 10 * density;
		finishedPaint.setStyle(Paint.Style.STROKE);
		finishedPaint.setColor(Color.rgb(0x42, 0x91, 0xD6));
		unfinishedPaint.setStyle(Paint.Style.STROKE);
		unfinishedPaint.setColor(Color.rgb(0xCC, 0xCC, 0xCC));
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setTextSize(18 * getResources().getDisplayMetrics().scaledDensity);
	}

	public void setProgress(int progress) {
		this.progress = Math.max(0, Math.min(max, progress));
		invalidate();
	}

	public void setFinishedStrokeWidth(float width) {
		finishedStrokeWidth = width;
		invalidate();
	}

	public void setUnfinishedStrokeWidth(float width) {
		unfinishedStrokeWidth = width;
		invalidate();
	}

	public void setStartingDegree(int degree) {
		startingDegree = degree;
		invalidate();
	}

	public void setTextColor(int color) {
		textColor = color;
		invalidate();
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		float inset = Math.max(finishedStrokeWidth, unfinishedStrokeWidth) / 2;
		rect.set(inset, inset, getWidth() - inset, getHeight() - inset);
		float sweep = progress * 360f / max;
		unfinishedPaint.setStrokeWidth(unfinishedStrokeWidth);
		canvas.drawArc(rect, startingDegree + sweep, 360f - sweep, false, unfinishedPaint);
		finishedPaint.setStrokeWidth(finishedStrokeWidth);
		canvas.drawArc(rect, startingDegree, sweep, false, finishedPaint);
		textPaint.setColor(textColor);
		canvas.drawText(progress + "%", getWidth() / 2f, getHeight() / 2f - (textPaint.descent() + textPaint.ascent()) / 2, textPaint);
	}
}
