/*
 * Builds and draws the custom popup shown for a map marker: a horizontal row of icon, title and
 * description inside a white box with a drop shadow and a triangular pointer. renderMarker looks
 * up the marker's data from the attached GameMapFragment or from a Mapv2SearchActivity host, then
 * passes a title, subtitle and icon key to render. render sizes the children in dp and schedules a
 * one-time layout pass that fits the description's line count. The padding on every side equals
 * arrowSize plus shadowOffset, which leaves room for onDraw to paint the pointer and shadow
 * outside the content. The arrow setters store a wanted offset, and getArrowXPos turns it into a
 * fraction of the measured width only at draw time.
 */
package com.oblavan.base.mapoverlay;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.oblavan.base.GameMapFragment;
import com.oblavan.base.Mapv2SearchActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.google.android.gms.maps.model.Marker;

import common.utils.ExtendedTextView;
import common.utils.MeasureUtils;

import java.util.ArrayList;

public class AnnotationInfoView extends LinearLayout {
	
	public GameMapFragment gameMapFragment = null;
	
	/**
	 * Pointer half-width and height, in dp; together with shadowOffset (also dp) it sets the 18 dp
	 * padding reserved on every side.
	 */
	int arrowSize = 15;
	int shadowOffset = 3;
	
	/**
	 * Last marker rendered, kept so rebuildMarkerInfoWindow can ask the map to show its info
	 * window again.
	 */
	protected Marker markerForUpdateView = null;
	
	TextView title;
	ExtendedTextView desc;
	ImageView icon;
	LinearLayout meta;
	
	int totalWidth = 0;
	int totalWidthWithPadding = 0;
	int iconSize = 0;
	
	/**
	 * arrowXPos is a fraction of the measured width, where 0.5 means centred and -1 marks it for
	 * recomputation from the wanted offsets; 1000000000 in a wanted offset means unset.
	 */
	protected boolean arrowTop = false;
	protected float arrowXPos = 0.5f;
	int wantedOffsetLeft = -1000000000;
	int wantedOffsetRight = 1000000000;
	
	public AnnotationInfoView(Context context, GameMapFragment gameMapFragment, AttributeSet attrs) {
		
		super(context, attrs);
		
		this.gameMapFragment = gameMapFragment;
		
		this.setOrientation(HORIZONTAL);
		this.setGravity(Gravity.CENTER_VERTICAL);
		
		LayoutInflater inflater = (LayoutInflater) context
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		inflater.inflate(Settings.getLayoutId("jdp_mapannotationv2"), this, true);
		
		this.setBackgroundColor(Color.TRANSPARENT);
		
		this.icon = (ImageView) findViewById(Settings.getResourceId("jdp_mapannotationicon"));
		this.title = (TextView) findViewById(Settings.getResourceId("jdp_mapannotationtitle"));
		this.desc = (ExtendedTextView) findViewById(Settings.getResourceId("jdp_mapannotationdesc"));
		this.meta = (LinearLayout) findViewById(Settings.getResourceId("jdp_mapannotationmeta"));
	}
	
	public void rebuildMarkerInfoWindow() {
		if (this.markerForUpdateView != null) {
			this.markerForUpdateView.showInfoWindow();							
		}
	}
	

	/**
	 * Returns false when neither source has data for the marker, leaving the view unchanged; on
	 * success it remembers the marker before rendering.
	 */
	public boolean renderMarker(Marker marker) {
		if (this.gameMapFragment != null) {
			MapAnnotation data = this.gameMapFragment.getData(marker);
			if (data == null) {
				return false;
			} else {
				this.markerForUpdateView = marker;
				renderMapAnnotation(data);
				return true;
			}
		} else if (getContext() instanceof Mapv2SearchActivity) {
			Mapv2SearchActivity mapActivity = (Mapv2SearchActivity)getContext();
			
			ArrayList<CircuitShort> circuits = mapActivity.getMarkerData(marker);
			if (circuits  == null) {
				return false;
			}

			this.markerForUpdateView = marker;				
			
			// Any count other than one, including an empty list, shows the shared many-games title
			// with no subtitle and its own icon key.
			if (circuits.size() == 1) {
				this.render(circuits.get(0).title, circuits.get(0).description, circuits.get(0).icon);
			} else {
				this.render(Settings.getString("jdp_MapManyGames"), "", "jdp_mapmanygames");
			}
			return true;
		}
		return false;
	}
	
	public void renderMapAnnotation(MapAnnotation data) {
		this.render(data.title, data.subTitle, data.descImage);
	}
	
	public void render(final String titleStr, final String subtitleStr, String descImageStr) {
						
		// Sizes are in dp. With a subtitle there is a 90 dp icon in a 310 dp row, leaving 220 dp
		// of text; a title alone gets 65 and 245, leaving 180 dp.
		iconSize = 90;
		totalWidth = 310;
		
		if (subtitleStr.length() == 0) {
			iconSize = 65;
			totalWidth = 245;
		}
		int totalTextWidth = totalWidth - iconSize;
		
		int finalTextWidth = MeasureUtils.dipToPixel(totalTextWidth);
		
		int totalPadding = arrowSize + shadowOffset;
		int totalPaddingPixels = MeasureUtils.dipToPixel(totalPadding);
		
		totalWidthWithPadding = totalWidth + totalPadding;
		
		title.setEllipsize(TextUtils.TruncateAt.END);
		title.setTypeface(null, Typeface.BOLD);
		
		LayoutParams titleLayout;
		Boolean onlyTitleAndDesc = false;

		titleLayout = new LayoutParams(LayoutParams.MATCH_PARENT, MeasureUtils.dipToPixel(22.0F));
		titleLayout.gravity = Gravity.CENTER_HORIZONTAL;
		
		// With no subtitle the title fills the height and may wrap to three lines; otherwise it
		// keeps one line above the description.
		if (subtitleStr.length() == 0) {
			title.setMaxLines(3);
			titleLayout.height = LayoutParams.MATCH_PARENT;
			desc.setVisibility(View.GONE);
		} else {
			title.setMaxLines(1);
			desc.setVisibility(View.VISIBLE);
		}
		
		if (titleStr.length() == 0) {
			title.setVisibility(View.GONE);		
		} else {
			title.setVisibility(View.VISIBLE);
			if (subtitleStr.length() != 0) {
				onlyTitleAndDesc = true;
			}
		}
		
		desc.setEllipsize(TextUtils.TruncateAt.END);
		
		if (titleStr.length() == 0) {
			desc.setMaxLines(5);
		} else {
			desc.setMaxLines(4);
		}
		
		if (subtitleStr.length() == 0) {
			desc.setVisibility(View.GONE);
		} else {
			desc.setVisibility(View.VISIBLE);
		}	

		// This replaces the 4 or 5 lines set above; the layout listener at the end sets the final
		// count from the measured height.
		desc.setMaxLines(1);
		
		ViewGroup.LayoutParams linearParams =  icon.getLayoutParams();
		linearParams.width = MeasureUtils.dipToPixel(iconSize);
		linearParams.height = MeasureUtils.dipToPixel(iconSize);
		icon.setLayoutParams(linearParams);
		
		LayoutParams textLayout = (LayoutParams) desc.getLayoutParams();
		LayoutParams metaLayout;
		int paddingMeta = MeasureUtils.dipToPixel(5.0F);
		int textMargin;
		
		// With an icon, the text column and meta box share the remaining width, and the
		// justification width shrinks by the 5 dp meta padding on each side, e.g. 220 dp less 2 ×
		// 5 dp.
		if (descImageStr.length() > 0) {

			Settings.getInstance().drawableManager.bestFetchDrawableOnThread(descImageStr, icon);
			icon.setVisibility(View.VISIBLE);
		
			textLayout.width = -1;
			textLayout.height = -1;

			textMargin = MeasureUtils.dipToPixel(-3.0F);
			metaLayout = new LayoutParams(finalTextWidth, MeasureUtils.dipToPixel(iconSize));
			finalTextWidth -= paddingMeta * 2;
			
		} else {			
			
			icon.setVisibility(View.GONE);

			// no icon present, so that we adjust text view
			
			int descWidth = getTextSize(desc, subtitleStr).width() ;
			int titleWidth = getTextSize(title, titleStr).width() ;
			
			finalTextWidth = descWidth;
			if (finalTextWidth < titleWidth) {
				finalTextWidth = titleWidth;
			}

			// The text column takes the full text width from the sizes above, 220 or 180 dp
			// converted to pixels.
			finalTextWidth = MeasureUtils.dipToPixel(totalTextWidth);

			textLayout.width = finalTextWidth;
			textLayout.height = -1;
			
			titleLayout.width = finalTextWidth;
			titleLayout.height = -2;
			
			if (subtitleStr.length() == 0) {
				titleLayout.height = LayoutParams.MATCH_PARENT;	
			}
			
			metaLayout = new LayoutParams(LayoutParams.WRAP_CONTENT, MeasureUtils.dipToPixel(iconSize));
			textMargin = MeasureUtils.dipToPixel(-3.0F);
		}
		
		// When both title and description show, the title moves up 1 dp: its top margin is -4 dp
		// and its bottom -2 dp, against -3 dp on each side of the description.
		int title0 = 0;
		if (onlyTitleAndDesc) {
			title0 = MeasureUtils.dipToPixel(-1.0F);
		}
		
		titleLayout.setMargins(0, textMargin + title0, 0, textMargin - title0);
		textLayout.setMargins(0, textMargin, 0, textMargin);
		
		title.setLayoutParams(titleLayout);
		desc.setLayoutParams(textLayout);
		 meta.setPadding(paddingMeta, paddingMeta,paddingMeta,paddingMeta); 
		 
		meta.setLayoutParams(metaLayout);

		desc.setJustifiedText(subtitleStr, finalTextWidth);
		// A single-line title over a description is shortened with cutText to the text width; a
		// title on its own is left to the TextView's three-line ellipsizing.
		if (subtitleStr.length() == 0) {
			title.setText(titleStr);
		} else {
			title.setText(this.cutText(titleStr, title, finalTextWidth ));
		}
		
        LayoutParams mainLayout = new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
        
        this.setLayoutParams(mainLayout);
        
		// The same padding on every side leaves the 18 dp band where onDraw paints the pointer and
		// shadow.
		this.setPadding(totalPaddingPixels, totalPaddingPixels, totalPaddingPixels, totalPaddingPixels);
		
		this.requestLayout();
		this.invalidate();
		
		final String finalSubtitleStr = subtitleStr;
		final int finalTextWidth2 = finalTextWidth;

		// once laid out, fit the description to as many lines as its height allows
		ViewTreeObserver vto = desc.getViewTreeObserver();
		// Runs once after the next layout. The line count is height divided by line height with
		// integer division, e.g. 100 px over 24 px gives 4. The text is then justified again and
		// the listener removes itself; each render call adds a fresh listener.
		vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			@SuppressWarnings("deprecation")
			@Override
			public void onGlobalLayout() {
				int maxLines = desc.getHeight() / desc.getLineHeight(); 
				desc.setMaxLines(maxLines);
				desc.setJustifiedText(finalSubtitleStr, finalTextWidth2);
				
				ViewTreeObserver obs = desc.getViewTreeObserver();
				obs.removeGlobalOnLayoutListener(this);
			}
		});
    }


	/**
	 * Drops one character at a time from the end and appends an ellipsis until the result fits,
	 * e.g. an overlong "Circuit" tries "Circui..." then "Circu...". If nothing fits, the loop ends
	 * at just "...", which is returned.
	 */
	protected String cutText(String text, TextView textView, int maxWidth) {
		Rect r = getTextSize(textView ,text);
		int width = r.width();		
		
		if (width > maxWidth) {
			String ret = "";
			int i = text.length()-1;
			while (i >= 0) {
				
				ret = text.substring(0, i) + "...";
				i--;	
				if (getTextSize(textView, ret).width() <= maxWidth) {
					return ret;
				}
			}
			text = ret;
		}
		
		return text;
	}
	
	/**
	 * Returns the tight ink bounds of the text in pixels, using the view's current paint so widths
	 * match the font and size already set on it.
	 */
	protected Rect getTextSize(TextView textView, String text)
	{
	    Rect bounds = new Rect();
	    Paint textPaint = textView.getPaint();
	    textPaint.getTextBounds(text, 0, text.length(), bounds);

	    return bounds;
	}
	
	/**
	 * Reports exactly the size LinearLayout measured.
	 */
	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		
		int desiredWidth = getMeasuredWidth();
		int desiredHeight = getMeasuredHeight();
	    setMeasuredDimension(desiredWidth, desiredHeight);
	    
	}
	
	public void setArrowTop() {
		this.arrowTop = true;
		this.invalidate();
	}
	
	public void setArrowBottom() {
		this.arrowTop = false;
		this.invalidate();
	}
	
	/**
	 * Anchors the pointer a given pixel distance from the left edge and clears the right anchor;
	 * the fraction is worked out at draw time, once the width is measured.
	 */
	public void setArrowWantedLeftOffset(int offset) {
		this.wantedOffsetLeft = offset;
		this.wantedOffsetRight = 1000000000;
		this.arrowXPos = -1;
		this.invalidate();
	}
	
	public void setArrowWantedRightOffset(int offset) {
		this.wantedOffsetLeft = 1000000000;
		this.wantedOffsetRight = offset;
		this.arrowXPos = -1;
		this.invalidate();
	}
	
	/**
	 * For a left anchor, the offset is raised to at least one arrow size, divided by the width and
	 * capped at 0.5, e.g. 120 px on a 600 px view gives 0.2. For a right anchor it is (width −
	 * offset)/width floored at 0.5, so 120 px gives 0.8. The result is cached until a setter
	 * clears it.
	 */
	protected float getArrowXPos() {
		if (this.arrowXPos == -1) {
			if (this.wantedOffsetLeft != 1000000000) {
				if (this.wantedOffsetLeft < MeasureUtils.dipToPixel(arrowSize)) {
					this.wantedOffsetLeft = MeasureUtils.dipToPixel(arrowSize);
				}
				this.arrowXPos = ((float)this.wantedOffsetLeft) / (float)this.getMeasuredWidth();
				if (this.arrowXPos > 0.5f) {
					this.arrowXPos = 0.5f;
				}
				
			} else if (this.wantedOffsetRight != 1000000000) {
				if (this.wantedOffsetRight < MeasureUtils.dipToPixel(arrowSize)) {
					this.wantedOffsetRight = MeasureUtils.dipToPixel(arrowSize);
				}
				
				this.arrowXPos = ((float)(this.getMeasuredWidth() - this.wantedOffsetRight) / (float)this.getMeasuredWidth());
				if (this.arrowXPos < 0.5f) {
					this.arrowXPos = 0.5f;
				}
			}
		}
		return this.arrowXPos;
	}
	
	/**
	 * Maps the fraction onto the span between the side paddings: if dipToPixel(18) returns 36, a
	 * 600 px view at 0.5 gives 36 + 0.5 × 528 = 300.
	 */
	public int getArrowOffsetPixelsLeft() {
		return (int)(MeasureUtils.dipToPixel(arrowSize + shadowOffset) +  (this.getArrowXPos() * ((float)(this.getMeasuredWidth() - MeasureUtils.dipToPixel(arrowSize + shadowOffset)*2 )))   );
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
		
		int shadowOffsetPixels = MeasureUtils.dipToPixel(shadowOffset);
		int arrowSizePixels = MeasureUtils.dipToPixel(arrowSize);
		
		int paddingPixels = arrowSizePixels + shadowOffsetPixels;
		
		Paint paint = new Paint();
		paint.setStyle(Paint.Style.FILL);
		paint.setAntiAlias(true);
		
		Rect bgRect = new Rect(0,0, this.getMeasuredWidth(), this.getMeasuredHeight());
		
		paint.setColor(0x01000000);
		canvas.drawRect(bgRect, paint);
		
		Path path = new Path();
		
		// The outline runs clockwise around the box inset by the padding. At arrowOffsetLeft on
		// the top or bottom edge it inserts a triangle arrowSizePixels high and twice that wide,
		// pointing outward into the padding.
		int x1 = paddingPixels;
		int y1 = paddingPixels;
		
		path.moveTo(x1, y1);
		
		int arrowOffsetLeft = getArrowOffsetPixelsLeft();
		
		if (arrowTop) {
			path.lineTo(arrowOffsetLeft-arrowSizePixels , y1);
			path.lineTo(arrowOffsetLeft , y1-arrowSizePixels);
			path.lineTo(arrowOffsetLeft+arrowSizePixels, y1);			
		}

		path.lineTo(this.getMeasuredWidth()-paddingPixels, y1);
		path.lineTo(this.getMeasuredWidth()-paddingPixels, this.getMeasuredHeight()-paddingPixels);
		if (!arrowTop) {
			path.lineTo(arrowOffsetLeft+arrowSizePixels, this.getMeasuredHeight()-paddingPixels);
			path.lineTo(arrowOffsetLeft, this.getMeasuredHeight()-paddingPixels + arrowSizePixels);
			path.lineTo(arrowOffsetLeft-arrowSizePixels , this.getMeasuredHeight()-paddingPixels);
		}
		path.lineTo(x1, this.getMeasuredHeight()-paddingPixels);
		
		path.close();
		
		// The shadow copy is drawn first, shifted right and down, in black with 0x99 alpha; the
		// path is then moved back and filled white so the box covers all of the shadow except its
		// shifted edge.
		path.offset(shadowOffsetPixels, shadowOffsetPixels);			
		paint.setColor(0x99000000);
		canvas.drawPath(path, paint);
		path.offset(-shadowOffsetPixels, -shadowOffsetPixels);
		paint.setColor(0xFFFFFFFF);
		canvas.drawPath(path, paint);
	}
}
