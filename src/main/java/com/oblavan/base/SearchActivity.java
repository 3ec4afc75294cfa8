/*
 * Hosts the search screen as a stack of views in a ViewFlipper, rooted at a join view or a games
 * list depending on an app flag. Back presses go first to a GamesView on top, then to the base
 * class. Two broadcasts arrive through one receiver. A library change refreshes each GamesView and
 * GameView in the stack. A search refresh pops the top view and feeds the root GamesView the
 * results left in searchDataTmp.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ViewFlipper;

import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GamesView;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.townplayers.Furet3JoinView;

import common.utils.eventLogger.EventLogger;

import java.util.ArrayList;

public class SearchActivity extends PortalFlipperActivity {
	
	/**
	 * Results handed over by whoever sends the refresh broadcast, since the intent itself is not
	 * read; it must be set before that broadcast arrives and is reset to null once used.
	 */
	static public ArrayList<CircuitShort> searchDataTmp = null;

	@Override
	public void initNavBar(NavBarView navBarView) {
		
		super.initNavBar(navBarView);
		// The map button is added only when the flag is on, and its click asks the portal activity
		// to switch to the map tab.
		if (AppManager.SHOW_SEARCH_MAP) {
			 navBarView.addImageButton(Settings.getDrawable("jdp_navbarcircuitsmap"), 
					 new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								Settings.getInstance().portalActivity.selectSearchMapTab();
							}
						}, true, false, "circuitsmapbutton");
		}
	}
	
	@Override
	public boolean back() {
		View v = flipper.getCurrentView();
		// A GamesView on top gets the first chance at back, and only when it returns false does
		// the base class handle it.
		if(v.getClass().isAssignableFrom(GamesView.class)) {
			GamesView searchView = (GamesView)v;
			if(searchView.back()==true) return true;
		}

		return (super.back());
	}
	
	@Override
	protected void registerReceiver() {
		super.registerReceiver();
		// The receiver is created once and reused for both actions, and event below tells them
		// apart.
		if(receiver==null) receiver = new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.LIBRARY_CHANGED"));
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.SEARCH_CIRCUITS_REFRESH_WITH_DATA"));
	}

// MENUS AND KEYBOARD
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result = true;

		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			result= back();
			break;
		default:
			result = super.onKeyDown(keyCode, event);
		}
		
		return result;
	}
	
	
	@Override
	public void openOptionsMenu() {	
		EventLogger.getInstance().addEvent("Open option from search");
		Settings.getInstance().portalActivity.openOptionsMenu();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(Settings.getLayoutId("jdp_search"));
		
		// The flipper must be found before push, which adds the first view to it.
		flipper = (ViewFlipper)findViewById(Settings.getResourceId("jdp_searchviewflipper"));
		
		if (AppManager.FURET3_APP)
		{
			Furet3JoinView joinView = new Furet3JoinView(this, null, true);
			push(joinView, false);
		}
		else
		{
			GamesView gamesView = new GamesView(this, null, true);
			push(gamesView, false);
		}
		
	}
	
	public void libraryChanged() {
		int childCount = flipper.getChildCount();
		for (int i = 0; i < childCount; i++) {
			View v = flipper.getChildAt(i);
			// Exact class match, so subclasses of GamesView or GameView are not refreshed.
			if(v.getClass().equals(GamesView.class)) {
				GamesView gamesView = (GamesView)v;

				gamesView.updateMyGames();
			}
			if(v.getClass().equals(GameView.class)) {
				GameView gameView = (GameView)v;
				gameView.updateUI();
			}
		}
	}
	
	protected void updateWithTmpData() {
		if (searchDataTmp != null) {
			// The top view is popped before the root view (child 0) gets the data; if the root is
			// not a GamesView, the data is dropped but still cleared.
			this.pop(false);
			View v = flipper.getChildAt(0);
			if(v.getClass().equals(GamesView.class)) {
				GamesView gamesView = (GamesView)v;
				
				gamesView.updateWithData(searchDataTmp);
			}
			searchDataTmp = null;
		}
	}
	
	@Override
	public void event(String action, Intent intent) {
		if(action.equals("com.oblavan.base.LIBRARY_CHANGED")) {
			libraryChanged();
		} else if(action.equals("com.oblavan.base.SEARCH_CIRCUITS_REFRESH_WITH_DATA")) {
			updateWithTmpData();
		}
		
	}
}
