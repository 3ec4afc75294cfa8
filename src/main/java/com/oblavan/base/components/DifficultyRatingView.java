/*
 * Horizontal strip of four coloured tiles for picking a difficulty rating on a 0–100 scale. Tile i
 * takes its colour from CircuitShort.getf2DifficultyColor(i), and the tile matching the current
 * rating gets a 10-pixel black stroke. Tapping a tile sets the rating to the middle of that tile's
 * quarter, and setRating maps any rating back to a tile index.
 */
package com.oblavan.base.components;

import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblavan.base.Settings;
import com.oblavan.base.data.CircuitShort;

import java.util.ArrayList;

public class DifficultyRatingView extends LinearLayout
{
	/****************************************************************/
	/* CONSTRUCTORS
	/****************************************************************/
	public DifficultyRatingView(Context context, AttributeSet attrs) {
	    super(context, attrs);
	    
	    this.setOrientation(LinearLayout.HORIZONTAL);
	    this.setGravity(Gravity.CENTER_VERTICAL);
	    
	    LayoutInflater inflater = (LayoutInflater)context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
	    inflater.inflate( Settings.getLayoutId("jdp_difficultyrating"), this, true);
	    
	    _images = new ArrayList<ImageView>();
	    // The inflated layout must contain views with ids jdp_rating_img_0 through
	    // jdp_rating_img_3.
	    for(int i=0;i<4;++i) {
	    	ImageView img = (ImageView)findViewById( Settings.getResourceId("jdp_rating_img_"+i) );
	    	_images.add(img);
	    	img.setBackgroundColor(CircuitShort.getf2DifficultyColor(i));
	    	
	    	final int j = i;	    	
	    	img.setOnClickListener( new OnClickListener() {
				public void onClick(View arg0) {
					_ratingIdx = j;
			    	// Centre of the tapped tile's quarter; for example tile 2 gives (2 + 0.5) *
			    	// 100 / 4 = 62.5.
			    	float newRating = (_ratingIdx + 0.5f) * 100.0f / 4.0f;
			    	setRating(newRating);
				}
			});
	    	
	    }
	}
	/****************************************************************/
	
	
	/****************************************************************/
	/* GETTERS AND SETTERS
	/****************************************************************/
	public void setRating(float value) {
		// An equal value skips the repaint; the starting value of -1 means the first real rating
		// always repaints.
		if (value != _rating)
		{
			_rating = value;
			// Quarter index: 62.5 * 4 / 100 = 2.5, floored to 2; a rating of 100 gives 4, which is
			// clamped to 3 on the next line.
			_ratingIdx = (int)Math.floor( _rating * 4.0f / 100.0f );
			if (_ratingIdx > 3) _ratingIdx = 3;
			
			for(int i=0;i<4;++i) {
				ImageView img = _images.get(i);
				int color = CircuitShort.getf2DifficultyColor(i);
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.BOTTOM_TOP, new int[] {color,color});
				if (i == _ratingIdx) {
					gd.setStroke(10, 0xFF000000);
				}
				else {
					gd.setStroke(0, 0xFF000000);
				}
				img.setBackgroundDrawable(gd);
			}
		}
	}
	public float getRating() 
	{
		return _rating;
	}
	/****************************************************************/
    
	
	/****************************************************************/
	/* INTERNAL MEMBERS
	/****************************************************************/
	protected float _rating = -1.0f;
	/**
	 * -1 means no tile is selected yet.
	 */
	protected int _ratingIdx = -1;
	protected ArrayList<ImageView> _images;
	/****************************************************************/
}
