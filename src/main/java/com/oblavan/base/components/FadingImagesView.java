/*
 * Stacks one full-size ImageView per asset in a FrameLayout and cross-fades between neighbouring
 * images as a fractional progress value changes. Images are loaded from the app's files directory
 * when the view is built. setProgress hides every view and then shows at most two of them: for p
 * between i and i+1, image i has alpha 1-(p-i) and image i+1 has alpha p-i. getCurrentImageView
 * returns the view nearest to the last progress value.
 */
package com.oblavan.base.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblavan.base.Settings;

import java.util.ArrayList;

/**
 * View to display images interpolating between 2 consecutive images 
 */
//------------------------------------------------------------------------------------------------------------------------------------
public class FadingImagesView extends FrameLayout
{
    /**
     * Asset names, resolved through Settings' files directory; the list passed in is kept as
     * given.
     */
    protected ArrayList<String> _assets;
    protected ArrayList<ImageView> _imageViews;
    protected float _progress;
    
    /****************************************************************/
    /* CONSTRUCTORS
    /****************************************************************/
    public FadingImagesView(Context context, ArrayList<String> assets, ImageView.ScaleType scaleType) {
		super(context);
		
		_assets = assets;
		
		_imageViews = new ArrayList<ImageView>();
		
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);	
		
		for(int i=0;i<_assets.size();++i) {
			ImageView imageView = new ImageView(getContext());
			imageView.setImageDrawable( Drawable.createFromPath(Settings.getInstance().getFilesDirectory(_assets.get(i)).getPath()) );
			imageView.setScaleType(scaleType);
			_imageViews.add(imageView);
			addView(imageView,params);
			// Every image starts hidden and fully transparent; setProgress(0) below reveals the
			// first one.
			imageView.setImageAlpha(0);
			imageView.setVisibility(INVISIBLE);
		}
		
		setProgress(0);
	}
    /****************************************************************/
	
	
	/****************************************************************/
	/* SETTERS AND GETTERS
	/****************************************************************/
    //------------------------------------------------------------------------------------------------------------------------------------
    public void setProgress(float p) {
    	_progress = p;
    	// With n images, progress runs from 0 to n-1.
    	float maxProgress =_imageViews.size() - 1;
    	if (maxProgress > 0) {
    		for(int i=0;i<_imageViews.size();++i) {
    			_imageViews.get(i).setVisibility(INVISIBLE);
    		}
    	    // Values past either end clamp to the last or first image, fully opaque.
    	    if (p >= maxProgress) {
    	    	ImageView imageView = _imageViews.get(_imageViews.size()-1);
    	    	imageView.setVisibility(VISIBLE);
    	    	imageView.setImageAlpha(255);	
    	    	return;
    	    }
    	    if (p <= 0) {
    	    	ImageView imageView = _imageViews.get(0);
    	    	imageView.setVisibility(VISIBLE);
    	    	imageView.setImageAlpha(255);	
    	    	return;
    	    }
    		for(int i=0;i<_imageViews.size()-1;++i) {
    			// Example p = 1.25: i = 1 and alphaProgress = 0.25, so image 1 gets alpha 191 and
    			// image 2 gets alpha 63.
    			if (p>=i && p<(i+1)) {
    				ImageView iV0 = _imageViews.get(i);
    				ImageView iV1 = _imageViews.get(i+1);
    				iV0.setVisibility(VISIBLE);
    				iV1.setVisibility(VISIBLE);
    				float alphaProgress = p - i;
    				iV0.setImageAlpha((int) ((1-alphaProgress)*255));
    				iV1.setImageAlpha((int) ((alphaProgress)*255));
    			}
    		}
    	}
    	else if (maxProgress>= 0) {
			ImageView iV = _imageViews.get(0);
			iV.setImageAlpha(255);
			iV.setVisibility(VISIBLE);
    	}
	}
    
    public ImageView getCurrentImageView() {
    	// Rounds to the nearest image: 1.5 gives 2, and 1.49 gives 1.
    	int idx = Math.round(_progress); 
    	return _imageViews.get(idx);
	}
	/****************************************************************/

}
