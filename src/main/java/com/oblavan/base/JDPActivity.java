/*
 * Base activity that keeps the hosted engine fragment and the nav bar, and forwards nav bar setup
 * to the fragment. It adds an answer-help button when the current answer has a tutorial object,
 * wraps fragment transactions, and decides how back leaves the engine.
 */
package com.oblavan.base;

import android.app.Activity;
import android.app.Fragment;
import android.view.View;

import com.oblavan.base.components.NavBarView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.RiddleAnswer;

public class JDPActivity extends Activity {

	protected EngineFlipperFragment fragment;
	
	public EngineFlipperFragment getEngineFlipperFragment() {
		return fragment;
	}
	
	NavBarView _navBar;
	
	public void initNavBar(NavBarView navBar) {
		// The bar is kept so that the no-argument updateNavBarButtons can refresh it later; before
		// initNavBar runs, that call does nothing.
		_navBar = navBar;
		if (fragment != null) {
			fragment.initNavBar(navBar);
		}
	}
	
	public void updateNavBarButtons() {
		if (_navBar != null) {
			updateNavBarButtons(_navBar);
		}
	}
	
	/**
	 * Hook for subclasses; it is empty here.
	 */
	protected void updateNavBarButtons(NavBarView navBar) {
		
	}
	
	public void updateNavbarAnswerHelpButton(NavBarView navBar) {
		RiddleAnswer answer = Settings.getInstance().currentAnswer;
		
		// The button is added only when an answer is current, that answer has a help object, and
		// the help object has a tutorial object.
		if (answer != null) {
			BagObject helpObject = answer.controller.getAnswerHelpObject();
			
			if (helpObject != null) {
				final BagObject tutoObject = helpObject.controller.getAnswerHelpTutoObject();
				
				if (tutoObject != null) {
					navBar.addImageButton(Settings.getDrawable("jdp_navbaranswerhelp"), new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							runOnUiThread(new Runnable() {
								@Override
								public void run() {
									tutoObject.controller.launchActivityOrGetViewToPush(JDPActivity.this);
								}}
								);
						}
					}, 
					false,
					false,
					"answerhelp"
					);
				}
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		if (fragment != null) {
			fragment.updateNavBarButtons();
		}
	}
	

	protected void addFragment(int containerViewId, Fragment fragment, String fragmentTag) {
		getFragmentManager()
		.beginTransaction()
		.add(containerViewId, fragment, fragmentTag)
		.disallowAddToBackStack()
		.commit();
	}
	
	/**
	 * Unlike addFragment, this puts the replacement on the back stack under the given name, so
	 * back can undo it.
	 */
	protected void replaceFragment(int containerViewId, Fragment fragment, String fragmentTag, String backStackStateName) {
		getFragmentManager()
		.beginTransaction()
		.replace(containerViewId, fragment, fragmentTag)
		.addToBackStack(backStackStateName)
		.commit();
	}
	
	protected void removeFragment(Fragment fragment) {
		getFragmentManager()
		.beginTransaction()
		.remove(fragment)
		.commit();
		
	}
	
	public boolean backEngine() {
		boolean result;
		
		// When back does not quit to the game menu, the engine and portal activities are finished
		// and true is returned; otherwise false leaves handling to the caller.
		if (!AppManager.BACK_GAME_MENU_QUIT) {
			
			if (Settings.getInstance().engineActivity != null) {
				Settings.getInstance().engineActivity.finish();
			}
			if (Settings.getInstance().portalActivity != null) {
				Settings.getInstance().portalActivity.finish();
			}
			result = true;
		}
		else {
			result = false;
		}
		
		return (result);
	}
}
