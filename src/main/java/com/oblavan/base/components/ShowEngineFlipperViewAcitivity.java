/*
 * Shows one caller-supplied view full screen inside an engine flipper fragment, with the map,
 * options and riddles-list nav bar buttons turned off. showView stores the view in the static
 * theView and starts the activity. onCreate takes the view from there, gives it the enclosing
 * activity if it asks for one, pushes it into a new fragment without animation and clears the
 * static field. The back key closes the whole activity.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ViewFlipper;

import com.oblavan.base.EngineFlipperFragment;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.Settings;

import common.utils.eventLogger.EventLogger;

public class ShowEngineFlipperViewAcitivity extends JDPActivity {
	
	/**
	 * Three overrides turn off nav bar buttons; the others only defer to the base fragment.
	 */
	public static class ShowEngineFlipperViewFragment extends EngineFlipperFragment {
		@Override
		protected boolean CanShowNavBarShowMapButton() {
			return false;
		}
		
		@Override
		public boolean canShowNavBarOptions() {
			return false;
		}
		
		@Override
		public boolean canShowNavBarRiddlesList() {
			return false;
		}

		@Override
		public void initNavBar(NavBarView navBar) {
			super.initNavBar(navBar);
		}

		@Override
		protected void updateNavBarButtons(NavBarView navBar) {
			super.updateNavBarButtons(navBar);
		}

		@Override
		public boolean canPop() {
			return super.canPop();
		}
		
		@Override
		public boolean root(boolean animated) {
			return super.root(animated);
		}
		
		@Override
		public void onDestroyView() {
			super.onDestroyView();
		}
		
		@Override
		public View onCreateView(LayoutInflater inflater,
				ViewGroup container, Bundle savedInstanceState) {
			
		    return inflater.inflate(Settings.getLayoutId("jdp_showengineflipperview"), container, false);
		}
			
		@Override
		public void onActivityCreated(Bundle savedInstanceState) {
			super.onActivityCreated(savedInstanceState);
			// The flipper can only be looked up here, after onCreateView has inflated the layout,
			// and it is set before checkStartngView runs.
			flipper = (ViewFlipper)getView().findViewById(Settings.getResourceId("jdp_flipper"));
			checkStartngView();
		}
	}
	
	public static View theView;
	
	/**
	 * Only one view can be pending at a time: a second call made before the activity is created
	 * replaces the first.
	 */
	public static void showView(View v, Activity fromActivity) {
        theView = v;

		Intent intent = new Intent();
		intent.setClass(fromActivity, ShowEngineFlipperViewAcitivity.class);
		EventLogger.getInstance().addEvent("Start ShowEngineFlipperView");
		fromActivity.startActivity(intent);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		if (theView instanceof ShowViewAcitivity.EnclosingActivitySettable) {
			((ShowViewAcitivity.EnclosingActivitySettable) theView).setEnclosingActivity(this);
		}

		fragment = new ShowEngineFlipperViewFragment();
		this.addFragment(android.R.id.content, fragment, "");
		
		fragment.push(theView, false);
		// Cleared once the view is in the fragment, so the static field does not keep holding it.
		theView = null;
		
	}
	
	@Override
	protected void onDestroy() {
	    super.onDestroy();
	    
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event)  {
		boolean ret = true;
        switch(keyCode)
        {
        	// Back finishes the activity without passing the key to the superclass; every other
        	// key goes to the superclass.
        	case KeyEvent.KEYCODE_BACK:
        		
        		this.finish();
        		break;
        	default:
        		ret = super.onKeyDown(keyCode, event);
            	
        }
		return ret;
	} 

}
