/*
 * Hosts the portal's screens as child activities in a TabHost, choosing which tabs to add and
 * which to select from AppManager flags, the single-game ID and test mode. onCreate registers this
 * instance in Settings, adds the tabs and records their tags in tabsTags so selectTab can refuse
 * tags never added. In single-game builds it either launches the owned game or starts its
 * download. onResume restarts the activity when the single-game ID or test mode has changed since
 * creation; otherwise it opens a game from a link's "id" query parameter on the current flipper
 * activity. getMenuItems gathers the drawer options from the current child activity plus login and
 * about entries.
 */
package com.oblavan.base;

import android.app.Activity;
import android.app.LocalActivityManager;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TabHost;

import com.oblavan.base.components.portal.GamesView;
import com.oblavan.base.gamelogic.CircuitActions;
import com.oblavan.factory.Furet2Manager;
import com.oblavan.townplayers.Furet3JoinView;
import com.oblavan.townplayers.Furet3ListWebActivity;
import com.oblavan.townplayers.Furet3MyGamesWebActivity;

import common.utils.GUIUtils;
import common.utils.MeasureUtils;
import common.utils.Misc;
import common.utils.eventLogger.EventLogger;

import java.util.ArrayList;

public class PortalActivity extends SideMenuTabActivity implements TabHost.OnTabChangeListener {
	/**
	 * Tab tags are the keys used by addTab, selectTab and onTabChanged to identify each child
	 * activity.
	 */
	public static String LIBRARYTAB="LIBRARYTAB";
	public static String SEARCHTAB="SEARCHTAB";
	public static String SEARCHMAPTAB="SEARCHMAPTAB";
	public static String ABOUTTAB="ABOUTTAB";

	public static String F3LISTTAB="F3LISTTAB";
	public static String F3MYGAMESTAB="F3MYGAMESTAB";
	
	/**
	 * Hidden when a single-game build starts downloading its circuit at launch.
	 */
	ViewGroup container;
	
	private TabHost tabHost;
	
	/**
	 * Holds the tags in the order onCreate added them; selectTab consults it before switching.
	 */
	private ArrayList<String> tabsTags=new ArrayList<String>();
	
	@Override
	public void onTabChanged (String tabId) {
		if (F3MYGAMESTAB.equals(tabId)) {
			LocalActivityManager manager=getLocalActivityManager();
			manager.getActivity(F3MYGAMESTAB);
		}
		
		LocalActivityManager lam=getLocalActivityManager();
		Activity act=lam.getActivity(tabId);
		GUIUtils.refreshActionBarMenu(act);
		
		Misc.setTabColor(tabHost);
	}
	
	/**
	 * Stays -1 until onCreate copies AppManager's single-game ID; a value above 0 means a
	 * single-game build, and onResume compares it with the current ID to detect a change.
	 */
	private int buildWithSingleGameID=-1;
	/**
	 * Snapshot of Settings.testMode taken in onCreate, compared again in onResume.
	 */
	private boolean testMode=false;
	
	/**
	 * A missing data Uri, missing parameter or non-numeric value throws inside the try and leaves
	 * circuitid at -1; for example "?id=abc" gives false and "?id=12" gives true.
	 */
	protected boolean isLaunchedWithIntentUri()
	{
		Uri data = getIntent().getData();
		int circuitid=-1;
		try {
			String scircuitid;
			scircuitid = data.getQueryParameter("id");
			circuitid=Integer.parseInt(scircuitid);
		}
		catch (Exception e) {
		}
		
		return circuitid>0;
	}
	
	/**
	 * Parses "id", "test" and "player_id" separately, so one bad parameter leaves only its own
	 * default (-1, 0, -1). Nothing happens unless the id is positive and the current child is a
	 * FlipperActivity; otherwise the link data is kept for a later resume.
	 */
	protected void checkIntentUriData()
	{
		Uri data = getIntent().getData();
		int circuitid=-1;
		int test=0;
		int playerid=-1;
		try {
			String scircuitid;
			scircuitid = data.getQueryParameter("id");
			circuitid=Integer.parseInt(scircuitid);
		}
		catch (Exception e) {
			
		}
		
		try {
			String stest;
			stest = data.getQueryParameter("test");
		   	test=Integer.parseInt(stest);
	    }
	    catch (Exception e) {
	    	
	    }
		try {
			String splayerid;
			splayerid = data.getQueryParameter("player_id");
			playerid=Integer.parseInt(splayerid);
		}
		catch (Exception e) {
			
		}
		
		// For example "?id=42&test=1" builds the tag "test@ID42" with playerid -1, and without
		// test=1 the tag is "@ID42".
		if (circuitid>0) {
			Activity a=getCurrentActivity();
			if (a instanceof FlipperActivity) {				
				FlipperActivity f=(FlipperActivity)a;
				
				View v;
				// Furet3 apps push a join view and other apps a GamesView; both get the same
				// circuit and player ids.
				if (AppManager.FURET3_APP) {
					if (test==1) {
					   v=new Furet3JoinView(f,null,true,"test@ID"+circuitid,false,circuitid,playerid); 
					}
					else {
					  v=new Furet3JoinView(f,null,true,"@ID"+circuitid,false,circuitid,playerid); 
					}
				}
				else {
					if (test==1) {
					  v=new GamesView(f,null,true,false,"test@ID"+circuitid,false,circuitid,playerid);	
					}
					else {
					  v=new GamesView(f,null,true,false,"@ID"+circuitid,false,circuitid,playerid);
					}
				}
				f.push(v, false);
				// The link's data is consumed so a later resume does not open the game again.
				getIntent().setData(null);
				
				if (Settings.getInstance().engineActivity!=null) {
					Settings.getInstance().engineActivity.finish();
				}
			}

		}				
	}
  
    /** Called when the activity is first created. */
    @SuppressWarnings("deprecation")
	@Override
    public void onCreate(Bundle savedInstanceState) {
    	// Measurements, Settings and the portal registration are in place before super.onCreate
    	// and before anything below reads Settings flags.
    	MeasureUtils.init(this);
    	Settings.getInstance().load();
    	
        Settings.getInstance().portalActivity=this;
    	
      	super.onCreate(savedInstanceState);
      	setContentView(Settings.getLayoutId("jdp_engine"));
      	
        container=(FrameLayout)findViewById(Settings.getResourceId("jdp_enginecontainer"));
      	
        initDrawer();
        
        tabHost = getTabHost();
        
        testMode=Settings.getInstance().testMode;
        
        buildWithSingleGameID=AppManager.getInstance().getSingleGameID();
        
        // Computed once before the tabs, so a portal opened from a link does not also launch the
        // owned game automatically.
        boolean isLaunchedWithIntentUri=isLaunchedWithIntentUri();
        
        //Add an intent for every tab we have an TabActivity in XML.
        if (buildWithSingleGameID>0 && !testMode) {
        	Intent intent = new Intent(this, LibraryActivity.class);
            tabHost.addTab(tabHost.newTabSpec(LIBRARYTAB)
                    .setIndicator(Settings.getString("jdp_MyLibrary"), Settings.getDrawable("jdp_biblio"))
                    .setContent(intent));
                    
            tabsTags.add(LIBRARYTAB);
        }
        else {
        	if (AppManager.FURET3_APP) {
        		if (AppManager.FURET3_SHOW_MYGAMES) {
        			EventLogger.getInstance().addEvent("Show my games");
        			Intent intent = new Intent().setClass(this, Furet3MyGamesWebActivity.class);
        			tabHost.addTab(tabHost.newTabSpec(F3MYGAMESTAB)
        					.setIndicator(Settings.getString("jdp_TabMyGames"), Settings.getDrawable("jdp_mygames"))
        					.setContent(intent));
        			tabsTags.add(F3MYGAMESTAB);
        		}
        	}
        	// The same SearchActivity intent serves as the join tab in Furet3 and the search tab
        	// elsewhere; the variable is then reused for the map and list tabs.
        	Intent intent = new Intent().setClass(this, SearchActivity.class);
        	if (AppManager.FURET3_APP) {
        		if (AppManager.FURET3_SHOW_JOIN) {
        			tabHost.addTab(tabHost.newTabSpec(SEARCHTAB)
        					.setIndicator(Settings.getString("jdp_TabJoin"), Settings.getDrawable("jdp_join"))
        					.setContent(intent));
        			tabsTags.add(SEARCHTAB);
        		}
        	}
        	else if (AppManager.SHOW_SEARCH || testMode) {
        		tabHost.addTab(tabHost.newTabSpec(SEARCHTAB)
        				.setIndicator(Settings.getString("jdp_Search"), Settings.getDrawable("jdp_zoom"))
        				.setContent(intent));
        		tabsTags.add(SEARCHTAB);
        	}
        	if (AppManager.SHOW_SEARCH_MAP) {
        		EventLogger.getInstance().addEvent("Show search map");
        		intent = new Intent().setClass(this, Mapv2SearchActivity.class);
        		tabHost.addTab(tabHost.newTabSpec(SEARCHMAPTAB)
        				.setIndicator(Settings.getString("jdp_Map"), Settings.getDrawable("jdp_map"))
        				.setContent(intent));
        		tabsTags.add(SEARCHMAPTAB);
        	}
            if (AppManager.FURET3_APP) {
            	if (AppManager.FURET3_SHOW_CATALOG) {
            		EventLogger.getInstance().addEvent("Show catalog");
            		intent = new Intent().setClass(this, Furet3ListWebActivity.class);
            		tabHost.addTab(tabHost.newTabSpec(F3LISTTAB)
            				.setIndicator(Settings.getString("jdp_TabList"), Settings.getDrawable("jdp_list"))
            				.setContent(intent));
            		tabsTags.add(F3LISTTAB);
            	}
            }
        }
        
        // Outside test mode the tab bar is hidden, so tabs change only through selectTab calls;
        // Furet3 keeps it, as nothing else leads to its web tabs.
        if (!testMode && !AppManager.FURET3_APP) {
            tabHost.getTabWidget().setVisibility(View.GONE);
        }
        //To open selected tab by default.
        tabHost.setOnTabChangedListener(this);
        // Tabs are tried in order until selectTab does not return -1 (absent tag): Furet3 goes
        // search, library, my games, list; other apps go search, then library. Single-game builds
        // keep whichever tab the TabHost already shows.
        if (AppManager.FURET3_APP) {
            if (selectTab(SEARCHTAB)<0) {
            	if (selectTab(LIBRARYTAB)<0) {
            		if (selectTab(F3MYGAMESTAB)<0) {
             		  selectTab(F3LISTTAB);
             	    }
            	}
            }
        }
        else {
          if (buildWithSingleGameID<=0)
          {
              if (selectTab(SEARCHTAB)<0) {
               	 selectTab(LIBRARYTAB);
              }
          }
        }
        Misc.setTabColor(tabHost);
        
     	// Single-game launch outside test mode: an owned, downloaded game starts directly only
     	// with the show-circuit flag set and no link; a game not yet owned and downloaded is
     	// downloaded at once when DOWNLOAD_STARTING_CIRCUIT_DIRECLTY is set.
     	if (!testMode) {
     		if (buildWithSingleGameID>0) {
                if (Settings.getInstance().isCircuitOwnedAndDownloaded(buildWithSingleGameID)) {
           		    if (AppManager.SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED 
           		    	&& !isLaunchedWithIntentUri) {
                	   EventLogger.getInstance().addEvent("Launch game : "+buildWithSingleGameID+" from portal");
                	   Settings.getInstance().launchGame(buildWithSingleGameID,null,true);
                	}
                }
                else
                {
                	if (AppManager.DOWNLOAD_STARTING_CIRCUIT_DIRECLTY) {
                    	EventLogger.getInstance().addEvent("Download game : "+buildWithSingleGameID+" from portal");
     					if (!testMode) {
                    		container.setVisibility(View.INVISIBLE);
     					}
                    	final CircuitActions a=new CircuitActions(Settings.getInstance().loadCircuitShort(buildWithSingleGameID),-1);
                    	a.actionDownload();
                	}
                }
        	}        			
     	}
     	// A link's page opened with no portal running (GameViewActivity) comes back over this portal.
     	if (getIntent().hasExtra("page") && savedInstanceState==null) {
     		// Only on first creation, so a recreated portal does not start the page a second time.
     		startActivity((Intent)getIntent().getParcelableExtra("page"));
     	}
    }    
    
    /**
     * Returns 0 when the tag is already current, -1 when it was never added (nothing changes), and
     * 1 after switching.
     */
    private int selectTab(String tabCode) {
    	int ret=1;
    	if (tabHost.getCurrentTabTag().equals(tabCode)) {
    	  ret=0;
    	} else {
    		if (!tabsTags.contains(tabCode)) {
    			ret=-1;
    		}
    		else {
    		  tabHost.setCurrentTabByTag(tabCode);
    		}
    	}
    	return ret;
    }
    
    /**
     * Like selectSearchMapTab, does nothing when the tab was not added, because selectTab then
     * returns -1.
     */
    public void selectSearchTab() {
    	EventLogger.getInstance().addEvent("Back to portal from searchMap");
    	selectTab(SEARCHTAB);
    }
    
    public void selectSearchMapTab() {
    	EventLogger.getInstance().addEvent("Open searchMap");
    	selectTab(SEARCHMAPTAB);
    }

    @Override
    public void onResume() {
    	super.onResume();
    	// The resumed portal is the one that counts, after a link's portal over it is closed.
    	Settings.getInstance().portalActivity=this;
    	
        // A changed single-game ID or test mode restarts the activity with the same intent, so
        // onCreate rebuilds the tab set from the new values.
        if ((buildWithSingleGameID!=AppManager.getInstance().getSingleGameID()) 
        	|| (testMode!=Settings.getInstance().testMode)) {
        	finish();
    		Intent intent=getIntent();
    		EventLogger.getInstance().addEvent("Resume Portal");
    		startActivity(intent);        	
        } else {
        	// Runs on every resume, including the one after onCreate; once the link data is
        	// cleared, later resumes open nothing.
        	checkIntentUriData();
        }
        // Google Play services are checked on every resume, after any restart or link handling.
        AppManager.getInstance().checkGooglePlayServicesOnDevice(this);
     }

    @Override
    public void onStop() {
        super.onStop();
    }
	
	@Override
	public void finish() {
	  	   
	   super.finish();	   	
	}
	
	@Override
	public void onDestroy() {
	   
	    // Settings are saved and the plugin terminated before the superclass tears the activity
	    // down.
	    Settings.getInstance().save();
		AppManager.getInstance().terminatePlugin();
	    
		super.onDestroy();	  
	}
	
	
	/*
	   * OPTIONS MENU
	   */
	
	public ArrayList<DrawerMenuItem> getMenuItems() {
		// Items from the current child's flipper come first, then login or logout, then about. An
		// empty list makes PortalFlipperActivity hide its menu button.
		ArrayList<DrawerMenuItem> ret=new ArrayList<DrawerMenuItem>();
		
		Activity a=getLocalActivityManager().getCurrentActivity();
		if (a instanceof PortalFlipperActivity) {
			PortalFlipperActivity portalActivity=(PortalFlipperActivity)a;
			ret.addAll(portalActivity.getMenuItems());
		}
		
    	// A logged-in Furet2 user gets a logout item, otherwise a login item.
    	if (AppManager.getInstance().isFuret2()) {
    		EventLogger.getInstance().addEvent("Restore purchase");
			if (LocalLoginManager.getInstance().isLoggedIn()) {
		    	DrawerMenuItem item=new DrawerMenuItem("jdp_optionlogout",Settings.getString("jdp_LogoutShort"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
					@Override
					public void perform() {
						LocalLoginManager.getInstance().loggedOut();
					}
		    	});
		    	ret.add(item);
		    }
		    else
		    {
		    	DrawerMenuItem item=new DrawerMenuItem("jdp_optionlogin",Settings.getString("jdp_ConnexionShort"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
					@Override
					public void perform() {
						// Furet2 is checked again when the item is tapped, not only when the menu
						// was built.
						if (AppManager.getInstance().isFuret2()) {
							Furet2Manager.getInstance().goSignIn(PortalActivity.this);
						}
					}
		    	});
		    	ret.add(item);
		    }
    	}
    	if (AppManager.SHOW_ABOUT) {
    		DrawerMenuItem item=new DrawerMenuItem("jdp_optionabout",Settings.getString("jdp_About"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
				@Override
				public void perform() {
				    showAbout();
				}
	    	});
	    	ret.add(item);
    	}

        return ret;
	}
	
	public void showAbout() {
		Intent i = new Intent().setClass(this, AboutActivity.class);
		EventLogger.getInstance().addEvent("Start About from Portal");
		startActivity(i);
	}
	
	/**
	 * Opens the right-hand drawer instead of a system menu, rebuilding the items on each open so
	 * they follow the current login state and child view.
	 */
	@Override
	public void openOptionsMenu() 
    {
		EventLogger.getInstance().addEvent("Open options from portal");
		ArrayList<DrawerMenuItem> items=getMenuItems();
		openMenuRight(Settings.getString("jdp_descOptions"),items);
    }
}
