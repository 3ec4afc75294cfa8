/*
 * Shows a waiting screen with a text, optional background and foreground images, and either a
 * determinate progress bar or an indeterminate animation. Every constructor ends in createView,
 * which inflates the layout, sizes the bar and applies the stored progress settings. It then fills
 * the text and images from the fields. Callers drive the bar afterwards through setProgressBarMax
 * and setProgressBarProgress, where a negative progress switches back to the animation.
 */
package com.oblavan.base.components;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;

import common.utils.MeasureUtils;

public class WaitingView extends RelativeLayout {
	
	protected String waitingText = "";
	
	protected Drawable bgDrawable = null;
	protected Drawable fgDrawable = null;
	
	protected ProgressBar progressBar;
	protected ProgressBar progressAnim;
	protected TextView text;
	protected ImageView bgImage;
	protected ImageView fgImage;
	

	public WaitingView(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
    	
	}
	
	public WaitingView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
  
    	
    	createView();
	}
	
	public WaitingView(Context context, String waitingText, Drawable bgDrawable, Drawable fgDrawable) {
		super(context);
        // createView reads these three fields, so they must be assigned before it is called.
        this.waitingText = waitingText;
        this.bgDrawable = bgDrawable;
        this.fgDrawable = fgDrawable;
        

    	createView();	
    }
    
	public WaitingView(Context context) {
		super(context);
    	createView();	
	}
	
	/**
	 * These values are held until the bars exist and are applied by createView; the default of -1
	 * makes a new view start with the animation instead of the bar.
	 */
	int initProgressBarProgressMax = 100;
	int initProgressBarProgress = -1;

    public void setProgressBarMax(int m) {
    	if (progressBar==null) {
    		initProgressBarProgressMax = m;
    	}
    	else {
    		progressBar.setMax(m);
    	}
    	
    }
    
    public void setProgressBarProgress(int p) {
    	if (progressBar==null) {
    		initProgressBarProgress = p;
    	}
    	else {
    		// Any negative value means the progress is unknown, so the bar is hidden and the
    		// animation shown; otherwise, with the default max of 100, a value of 40 fills the bar
    		// to 40 percent.
    		if (p<0) {
    			progressBar.setVisibility(View.INVISIBLE);
    			progressAnim.setVisibility(View.VISIBLE);
    		}
    		else {
    			progressBar.setProgress(p);
    			progressAnim.setVisibility(View.INVISIBLE);
    			progressBar.setVisibility(View.VISIBLE);
    		}
    	}
    	
    }
    
    protected void createView() {
    	
    	LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	View v = inflater.inflate(Settings.getLayoutId("jdp_waitingview"), this, true);
    	
  
        progressBar = (ProgressBar) v.findViewById(Settings.getResourceId("jdp_waitbar"));
    	
        progressAnim = (ProgressBar) v.findViewById(Settings.getResourceId("jdp_waitanim"));
        
        
        ViewGroup.LayoutParams params = progressBar.getLayoutParams();
        params.height = MeasureUtils.dipToPixel(AppManager.WAIT_PROGRESSBAR_HEIGHT);
        // The width is a fraction of the device width, truncated to whole pixels: a ratio of 0.6
        // on a 1080-pixel-wide screen gives 648.
        params.width = (int) (MeasureUtils.getDeviceWidth()*AppManager.WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO);
        progressBar.setLayoutParams(params);
        
        setProgressBarMax(initProgressBarProgressMax);
        setProgressBarProgress(initProgressBarProgress);
        
        
        text = (TextView)v.findViewById(Settings.getResourceId("jdp_wait_text"));
        text.setText(waitingText);
        
        bgImage = (ImageView)v.findViewById(Settings.getResourceId("jdp_waiting_bg"));
        // Without a drawable, each image keeps the visibility set in the layout.
        if (bgDrawable != null) {
        	bgImage.setImageDrawable(bgDrawable);
        	bgImage.setVisibility(View.VISIBLE);
        }


        fgImage = (ImageView)v.findViewById(Settings.getResourceId("jdp_waiting_fg"));
        if (fgDrawable != null) {
        	fgImage.setImageDrawable(fgDrawable);
        	fgImage.setVisibility(View.VISIBLE);
        }
        else {
        	// With no foreground drawable, the foreground image gets a 50 dp margin on every side
        	// instead.
        	LayoutParams rlparams = (LayoutParams)(fgImage.getLayoutParams());
        	int margin = MeasureUtils.dipToPixel(50);
        	rlparams.setMargins(margin,margin,margin,margin);
        }
    }
}
