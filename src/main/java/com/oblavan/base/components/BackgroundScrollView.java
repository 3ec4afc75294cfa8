package com.oblavan.base.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;

/**
 * BackgroundScrollView is a View for vertical scroll with custom background
 * (several Drawables : top, repeat, bottom)
 */
public class BackgroundScrollView extends View {

	/** The top drawable used as background image. */
	Drawable topDrawable;

	/** The driwable to repeat from top to bottom. */
	Drawable repeatDrawable;

	/** The bottom background drawable. */
	Drawable bottomDrawable;

	/** The bitmap paint. */
	private Paint bitmapPaint;

	/**
	 * Extra pixels added to the view height when tiling in onDraw, so the background can extend
	 * past the visible height.
	 */
	public int offsetHeight = 0;

	/** default constructor */
	public BackgroundScrollView(Context context) {
		this(context, null);
	}

	/**
	 * Instantiates a new background scroll view.
	 */
	public BackgroundScrollView(Context context, Drawable top, Drawable repeat, Drawable bottom) {
		this(context, null, 0, top, repeat, bottom);
	}

	/**
	 * Instantiates a new background scroll view.
	 */
	public BackgroundScrollView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	/**
	 * Instantiates a new background scroll view.
	 */
	public BackgroundScrollView(Context context, AttributeSet attrs, int defStyle) {
		this(context, attrs, defStyle, null, null, null);
	}

	/**
	 * Instantiates a new background scroll view.
	 */
	public BackgroundScrollView(Context context, AttributeSet attrs, int defStyle, Drawable top, Drawable repeat, Drawable bottom) {
		super(context, attrs, defStyle);
		setDrawables(top, repeat, bottom);
		// Ensures onDraw is called for this view.
		setWillNotDraw(false);
		initPainters();
	}

	/**
	 * Sets the background drawables (top, repeat, bottom).
	 * 
	 * @param top the new drawables
	 */
	public void setDrawables(Drawable top, Drawable repeat, Drawable bottom) {
		topDrawable = top;
		repeatDrawable = repeat;
		bottomDrawable = bottom;
		// The shared width is taken from the last non-null drawable, checked in the order top,
		// repeat, bottom. All three are scaled as if they had that width.
		drawablesIntrinsecWidth = 0;
		if (top != null) {
			drawablesIntrinsecWidth = top.getIntrinsicWidth();
			topDrawableIntrinecHeght = top.getIntrinsicHeight();
		}
		if (repeat != null) {
			drawablesIntrinsecWidth = repeat.getIntrinsicWidth();
			repeatDrawableIntrinecHeght = repeat.getIntrinsicHeight();
		}
		if (bottom != null) {
			drawablesIntrinsecWidth = bottom.getIntrinsicWidth();
			bottomDrawableIntrinecHeght = bottom.getIntrinsicHeight();
		}
		invalidate();
	}

	// drawables intrisec sizes:
	float drawablesIntrinsecWidth = 0.f;
	float topDrawableIntrinecHeght = 0.f;
	float bottomDrawableIntrinecHeght = 0.f;
	float repeatDrawableIntrinecHeght = 0.f;

	protected void initPainters() {
		bitmapPaint = new Paint();
		bitmapPaint.setAntiAlias(true);
	}

	@Override
	public void invalidate() {
		// The paint is recreated on every invalidate, including the one made by setDrawables.
		initPainters();
		super.invalidate();
	}

	/** {@inheritDoc} */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		setMeasuredDimension(measure(widthMeasureSpec), measure(heightMeasureSpec));
	}

	/**
	 * Measure.
	 * 
	 * @param measureSpec the measure spec
	 * @return the int
	 */
	private int measure(int measureSpec) {
		int result = 0;
		int specSize = MeasureSpec.getSize(measureSpec);
		// The measure mode is ignored and the spec size is always returned.
		result = specSize; // wrap_content does not work!
		return result;
	}

	

	/** {@inheritDoc} */
	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// Nothing is drawn until a drawable with positive width is set. This also guards the ratio
		// division.
		if (drawablesIntrinsecWidth <= 0.f)
			return;
		float width = getWidth();
		float height = getHeight() + offsetHeight;
		int y = 0;
		// Example: drawables 100 px wide in a 300 px view give ratio 3, so a 40 px top is drawn
		// 120 px tall.
		float ratio = width / drawablesIntrinsecWidth;
		int topDrawableHeight = (int) (topDrawableIntrinecHeght * ratio);
		int repeatDrawableHeight = (int) (repeatDrawableIntrinecHeght * ratio);
		int bottomDrawableHeight = (int) (bottomDrawableIntrinecHeght * ratio);
		if (topDrawableHeight > 0)
		{
			topDrawable.setBounds(0, y, (int) width, y + topDrawableHeight);
			topDrawable.draw(canvas);
			y += topDrawableHeight;
		}
		float middleHeight = height - topDrawableHeight - bottomDrawableHeight;
		// Only whole tiles are drawn. Example: 250 px of middle with 60 px tiles gives 4 tiles
		// (240 px). The bottom follows the last tile, leaving 10 px below it.
		int repeatCount = repeatDrawableHeight > 0 ? (int) Math.floor(middleHeight / repeatDrawableHeight) : 0;
		for (int i = 0; i < repeatCount; i++) {
			repeatDrawable.setBounds(0, y, (int) width, y + repeatDrawableHeight);
			repeatDrawable.draw(canvas);
			y += repeatDrawableHeight;
		}
		if (bottomDrawableHeight > 0)
		{
			bottomDrawable.setBounds(0, y, (int) width, y + bottomDrawableHeight);
			bottomDrawable.draw(canvas);
		}
	}
	
	
	/**
	 * Returns the smallest height of at least minHeight that holds a whole number of repeat tiles.
	 * A negative wantedWidth means the current width. Example: ratio 1, top 40, bottom 30, repeat
	 * 50, minHeight 200: middle 130, ceil(2.6) = 3 tiles, result 220.
	 */
	public int getBestHeightForMinHeight(int minHeight, int wantedWidth) {
		if (wantedWidth < 0) {
			wantedWidth = getWidth(); // current width
		}
		if (drawablesIntrinsecWidth <= 0.f)
			return 0;
		float ratio = wantedWidth / drawablesIntrinsecWidth;
		int topDrawableHeight = (int) (topDrawableIntrinecHeght * ratio);
		int repeatDrawableHeight = (int) (repeatDrawableIntrinecHeght * ratio);
		int bottomDrawableHeight = (int) (bottomDrawableIntrinecHeght * ratio);
		float middleHeight = minHeight - topDrawableHeight - bottomDrawableHeight;
		int bestRepeatCount = (int) Math.ceil(middleHeight / (float)repeatDrawableHeight);
		return topDrawableHeight + bottomDrawableHeight + bestRepeatCount * repeatDrawableHeight;
	}
}
