/*
 * Hosts a BagFragment full screen and publishes itself in Settings.bagActivity while alive. Key
 * presses and the options menu are delegated to the engine activity.
 */
package com.oblavan.base;

import android.os.Bundle;
import android.view.KeyEvent;

import com.oblavan.base.data.BagObject;

public class BagActivity extends JDPActivity {
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		fragment = new BagFragment();
		addFragment(android.R.id.content, fragment, "");
		
		Settings.getInstance().bagActivity = this;
	}
	
	@Override
	protected void onDestroy() {
		
		super.onDestroy();
		
		// Cleared only when still registered as this instance, so a newer bag activity's
		// registration survives an older one's destruction.
		if (Settings.getInstance().bagActivity == this) {
			Settings.getInstance().bagActivity = null;
		}
	}
	
	public void showObjectFromRoot(BagObject object, boolean animated) {
		getEngineFlipperFragment().root(false);
		getEngineFlipperFragment().showObject(object, animated);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Requires engineActivity to be non-null; otherwise this throws a NullPointerException.
		return Settings.getInstance().engineActivity.onKeyDown(keyCode, event);
	}
	
	@Override
	public void openOptionsMenu() {
		Settings.getInstance().engineActivity.openOptionsMenu();
	}	

}
