/*
 * A flipper activity used inside the portal that ties its nav bar and menu to the portal
 * registered in Settings. The menu button shows only when the portal's getMenuItems returns
 * something, and this class adds the visible GameView's items to that list. back pops a view and,
 * unless the app may quit with back, consumes the press even when nothing is left to pop.
 */
package com.oblavan.base;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;

import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.portal.GameView;

import java.util.ArrayList;

public class PortalFlipperActivity extends FlipperActivity implements ApplicationNotifiable {
	
	@Override
	public void initNavBar(NavBarView navbar) {
		super.initNavBar(navbar);
		Settings.initPortalNavBar(navbar);
	}
	
	@Override
    public void updateNavBarButtons(NavBarView navbar) {
    	navbar.showBackButton();
    	// The back button stays visible at the bottom of the stack only when the app may quit with
    	// back.
    	if (!this.canPop() && ! AppManager.CAN_QUIT_APP_WITH_BACK) navbar.hideBackButton();
    	if (Settings.getInstance().portalActivity!=null) {
    		// The portal's list includes this activity's own getMenuItems when it is the current
    		// tab.
    		if (Settings.getInstance().portalActivity.getMenuItems().size()==0) {
    			navbar.hideMenuButton();
    		}
    		else {
    			navbar.showMenuButton();
    		}
    	}
    }
	
	/**
	 * Returns false only when nothing was popped and the app may quit with back. For example, with
	 * one view and CAN_QUIT_APP_WITH_BACK false, pop fails but true is returned.
	 */
	public boolean back()
	{
		boolean ret=pop(true);
		if (!ret && !AppManager.CAN_QUIT_APP_WITH_BACK) { 
			ret=true;
	    }
		return ret;	
	}

    protected ActivityReceiver receiver;
    protected void registerReceiver() {
    	
    }
  
	@Override
	public void event(String eventName, Intent intent) {
		
	}
    
    @Override
    public void onDestroy()
    {
    	// Unregistered only when a subclass has set it.
    	if (receiver!=null) {
     	   unregisterReceiver(receiver);
    	}
    	super.onDestroy();
    }
    
    @Override 
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	registerReceiver();
    }

    /*
	   * OPTIONS MENU
	   */
	
	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems() {
		ArrayList<SideMenuTabActivity.DrawerMenuItem> ret=new ArrayList<SideMenuTabActivity.DrawerMenuItem>();

		// Only a GameView or subclass shown by the flipper adds items; any other view gives an
		// empty list.
		View v=flipper.getCurrentView();
		if (GameView.class.isAssignableFrom(v.getClass())) {
			GameView gv=(GameView)v;
			ret.addAll(gv.getMenuItems());
		}
		
        return ret;
	}
	
	@Override
	public void openOptionsMenu() 
    {
		// Relies on Settings.portalActivity, which PortalActivity sets in onCreate and onResume.
		Settings.getInstance().portalActivity.openOptionsMenu();
    }
}
