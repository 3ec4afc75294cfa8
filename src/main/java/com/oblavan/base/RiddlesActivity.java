/*
 * Shows a RiddlesFragment as the whole content and registers itself in Settings.riddlesActivity
 * while alive. Key presses and options-menu requests go to the engine activity held in Settings.
 */
package com.oblavan.base;

import android.os.Bundle;
import android.view.KeyEvent;

public class RiddlesActivity extends JDPActivity  {

	@Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	// Display the fragment as the main content.
    	fragment = new RiddlesFragment();
    	this.addFragment(android.R.id.content, fragment, "");
    	Settings.getInstance().riddlesActivity=this;
    }

 	@Override
    protected void onDestroy() {
    	super.onDestroy();
    	// Cleared only if still the registered instance, so a newer activity registered since
    	// stays in place.
    	if (this==Settings.getInstance().riddlesActivity) {
    	  Settings.getInstance().riddlesActivity=null;
    	}
    }
 	
 	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return Settings.getInstance().engineActivity.onKeyDown(keyCode, event);
	}
	
	@Override
	public void openOptionsMenu() 
    {
		Settings.getInstance().engineActivity.openOptionsMenu();
    }
	
}
