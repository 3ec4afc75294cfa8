/*
 * Pairs a seek bar with a label naming the title the bar points at. Moving the bar maps its
 * position onto the index range of the titles list and stores it as _progress. The label is then
 * updated to the nearest title, and the fractional value goes to the listener. setTitles swaps the
 * list and resets the stored position and the label to the first title.
 */
package com.oblavan.base.components;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;

import com.oblavan.base.Settings;

import java.util.ArrayList;

public class SliderWithTitleView extends RelativeLayout {
	
	public interface SliderWithTitleListener {
		void progresssChanged(float progress);
	}
	
	public SliderWithTitleListener listener = null;
	
	protected ImageView _textBg;
	protected TextView _text;
	protected SeekBar _slider;
	
	protected ArrayList<String> _titles;
	protected float _progress;
	
	public SliderWithTitleView(Context context, AttributeSet attrs) {
		this(context, attrs, new ArrayList<String>());
	}

	public SliderWithTitleView(Context context, AttributeSet attrs, ArrayList<String> titles) {
		super(context, attrs);
		
    	LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	inflater.inflate(Settings.getLayoutId("jdp_sliderwithtitle"), this, true);

    	_textBg = (ImageView) findViewById(Settings.getResourceId("jdp_slidertitlebg"));
    	_text = (TextView) findViewById(Settings.getResourceId("jdp_slidertitle"));
    	_slider = (SeekBar) findViewById(Settings.getResourceId("jdp_timelineslider"));
    	
        // Listen for progress changes on the seekbar
        SeekBar.OnSeekBarChangeListener seekListener = new SeekBar.OnSeekBarChangeListener()
        {
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser)
            {
            	// The bar's progress is treated as a percentage of the last title index: with five
            	// titles, progress 60 gives 60 * 4 / 100 = 2.4, which rounds to index 2.
            	float maxProgress = _titles.size()-1;
            	progressChanged(progress * maxProgress / 100.0f);
            }
            
            public void onStartTrackingTouch(SeekBar seekBar) { }
            public void onStopTrackingTouch(SeekBar seekBar) { }
        };
        _slider.setOnSeekBarChangeListener(seekListener);
    	
    	setTitles(titles);
	}
	
	public void setTitles(ArrayList<String> titles) {
		_titles = titles;
		// Only the stored progress and the label are reset; the seek bar's own position is not
		// touched.
		setProgress(0);
	}
	
	protected void progressChanged(float p) {
		setProgress(p);
		if (listener!=null) {
			listener.progresssChanged(p);
		}
	}
	
	protected void setProgress(float p) {
		_progress = p;
		int idx = getCurrentIdx();
		// no title to show when the list is empty
		if (idx >= 0 && idx < _titles.size()) {
			_text.setText(_titles.get(idx));
		}
	}
	
	public int getCurrentIdx() {
		// Rounds to the nearest title; with an empty list the mapped value is zero or negative, so
		// no index passes the bounds check in setProgress.
		return Math.round(_progress);
	}
}
