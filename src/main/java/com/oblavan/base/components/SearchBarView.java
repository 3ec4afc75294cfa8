/*
 * Builds a horizontal search bar from an inflated layout holding a text field, a go button, a
 * view-all button and a progress spinner. The go button and the keyboard's search action both pass
 * the field text to searchLaunch, which forwards it to the delegate. The view-all button clears
 * the field and sends an empty query. The owner calls searchStarted when its search begins, which
 * shows the spinner and hides the keyboard, and calls searchCompleted when the search ends, which
 * hides the spinner again.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.Selection;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.oblavan.base.Settings;

public class SearchBarView extends LinearLayout {
	
	
    /**
     * Receives each query the bar launches; an empty string comes from the view-all button.
     */
    public interface SearchBarDelegate {
    	public void searchLaunch(String query);
    }
    
    /**
     * While this is null, searchLaunch drops every query.
     */
    public SearchBarDelegate delegate;
    
    protected EditText searchField;
    protected ImageButton viewAllButton;
    protected ImageButton searchButton;
    protected ProgressBar progressBar;
    
    public SearchBarView(Context context, AttributeSet attrs)
    {
        super(context, attrs);        
        setOrientation(LinearLayout.HORIZONTAL);    
    	setGravity(Gravity.CENTER_VERTICAL);
           
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        inflater.inflate(Settings.getLayoutId("jdp_searchbar"), this, true);
        
        // set background color
        int resID = Settings.getStringId("jdp_nav_bar_bg_color");
        // White is used when no nav bar colour string resource exists; Color.parseColor throws
        // IllegalArgumentException if the resource holds a string it cannot parse as a colour.
        String bgColor = "#FFFFFF";
        if (resID!=0) {
        	bgColor = Settings.getString(resID);
        }
        setBackgroundColor(Color.parseColor(bgColor));
        
        // The spinner starts hidden until searchStarted shows it.
        progressBar = (ProgressBar)findViewById(Settings.getResourceId("jdp_wait"));
        progressBar.setVisibility(View.GONE);
        
        viewAllButton = (ImageButton) findViewById(Settings.getResourceId("jdp_button_viewall"));
        viewAllButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            { 	
            	// The field is cleared before launching, so the text on screen matches the empty
            	// query that is sent.
            	searchField.setText("");
            	SearchBarView.this.searchLaunch("");
            }
        });
        
        searchButton = (ImageButton) findViewById(Settings.getResourceId("jdp_button_go"));
        searchButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v)
            { 	
            	SearchBarView.this.searchLaunch(SearchBarView.this.searchField.getText().toString());
            }
        });
        searchButton.requestFocus();
        
        // The button listeners above are set before this field is assigned; they only read it when
        // clicked, and by then it is set.
        searchField = (EditText) findViewById(Settings.getResourceId("jdp_input_search_query"));
        searchField.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId,
                    KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                	// Reuses the go button's click path, so the keyboard action and the button
                	// launch the same query.
                	searchButton.performClick();
                }
                // True is returned for every editor action, not just search, so the field reports
                // each one as handled.
                return true;
            }
       });
        
    }

    protected void searchLaunch(String query) {
        if (delegate != null) {
        	delegate.searchLaunch(query);        
        }
    }
    
    public void searchCompleted() {
 		progressBar.setVisibility(View.GONE);   	
    }
    
    public void searchStarted() {
		progressBar.setVisibility(View.VISIBLE);
    	
		// The keyboard is hidden through the portal activity when one is set, otherwise through
		// the engine activity.
		Activity activity = Settings.getInstance().portalActivity;
		if (activity == null) {
			activity = Settings.getInstance().engineActivity;
		}
		InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
		
		imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }

	public void setTextField(String text) {
		searchField.setText(text);
		
		// place the cursor at the end of the text
		Editable etext = searchField.getText();
	    int position = etext.length();
	    Selection.setSelection(etext, position);
	}
}
