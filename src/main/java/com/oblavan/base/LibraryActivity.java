/*
 * Library screen built on a portal view flipper. On creation it pushes either a single game's
 * view, when a single game ID is set, or the list of library games. It refreshes those views when
 * a library-changed broadcast arrives. Back pops the flipper, and the options menu is delegated to
 * the portal activity.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GamesView;

import common.utils.eventLogger.EventLogger;

public class LibraryActivity extends PortalFlipperActivity {

	@Override
	public boolean back() {
		return pop(true);
	}
	
	@Override
	protected void registerReceiver() {
		super.registerReceiver();
		// Reuses the receiver if the superclass already created one; the library-changed action is
		// handled in event.
		if (receiver == null) {
			receiver = new ActivityReceiver(this);
		}
		registerReceiver(receiver,new IntentFilter("com.oblavan.base.LIBRARY_CHANGED"));
	}
	
	@Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;

		switch (keyCode) {
	        case KeyEvent.KEYCODE_BACK:
	        	EventLogger.getInstance().addEvent("Back library");
	        	// Back is logged and routed to back(), so the pop result is returned as handled or
	        	// not handled.
	        	result = back();
	        	break;
	        default:
	            result = super.onKeyDown(keyCode, event);
	            break;
		}
	    return(result);
	}
	
	@Override
	public void openOptionsMenu() {
		EventLogger.getInstance().addEvent("Open options from library");
		Settings.getInstance().portalActivity.openOptionsMenu();

	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Settings.getLayoutId("jdp_library"));
		
		flipper = (ViewFlipper)findViewById(Settings.getResourceId("jdp_libraryviewflipper"));
		
		// Any ID above zero selects single-game mode.
		if (AppManager.getInstance().getSingleGameID() > 0) {
			GameView view = new GameView(this, Settings.getInstance().loadCircuitShort(AppManager.getInstance().getSingleGameID()), false, -1, null);
			push(view,false);
		}
		else {
			GamesView view = new GamesView(this, Settings.getInstance().getLibraryShortCircuitsReverse(), false);
			push(view,false);
		}
	}
	
	
	public void libraryChanged() {
		View view;

		int nb = flipper.getChildCount();

		for (int i = 0;i<nb; i++) {
			view = flipper.getChildAt(i);
			// Uses an exact class comparison, so subclasses of these views are not refreshed.
			if (view.getClass().equals(GamesView.class)) {
				((GamesView)view).updateMyGames();
			}
			if (view.getClass().equals(GameView.class)) {
				((GameView)view).updateUI();
			}
		}
	}
	
	@Override
	public void event(String eventName, Intent intent) {
		if (eventName.equals("com.oblavan.base.LIBRARY_CHANGED")) {
			libraryChanged();
		}
	}
}
