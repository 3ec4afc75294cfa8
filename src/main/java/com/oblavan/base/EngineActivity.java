/*
 * Runs the game engine screen. A tab host holds a riddles tab and a bag tab, and each tab's
 * JDPActivity supplies a flipper fragment that shows the content. Map fragments are placed in the
 * container and cover the tabs while shown. onCreate restores the played circuit from Settings or
 * from preferences and builds the tabs, then either applies the circuit through setCircuit or
 * downloads it, after which resultCircuit relaunches the game and finishes this activity.
 * Navigation helpers send their work to getCurrentlyShownFlipperFragment, which picks the map
 * fragment while mapIsShown is true and the selected tab's flipper otherwise; tab changes also
 * feed a ten-entry ring buffer that watches for an alternating tab pattern and offers a reload.
 */
package com.oblavan.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TabHost;

import com.oblavan.base.components.SimpleMessageFragment;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.gamelogic.DynamicListManager;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.WebSerivceManager;

import common.utils.Debug;
import common.utils.MeasureUtils;
import common.utils.Misc;
import common.utils.ReclickableTabHost;
import common.utils.eventLogger.EventLogger;

import java.util.ArrayList;

/**
 * Uses itself as the callback for its own tab host (tab changes and re-clicks), for circuit
 * download results and for circuit update check results.
 */
public class EngineActivity extends SideMenuTabActivity implements TabHost.OnTabChangeListener, ReclickableTabHost.OnReClickListener, CircuitDownloader.ResultCircuit, WebSerivceManager.CircuitUpdateCheckResult {

    /**
     * Cast from getTabHost in onCreate, with this activity as its re-click listener, so tapping
     * the tab that is already selected reaches onReClick.
     */
    private ReclickableTabHost tabHost;
    /**
     * True between onResume and onPause; it is set after super.onResume and cleared before
     * Settings saves state in onPause.
     */
    protected boolean _active = false;
    /**
     * Holds the map fragments and the temporary snapshot view used for animated tab switches.
     */
    private FrameLayout container;

	/**
	 * Tags under which the two tabs are registered; every later lookup compares against these
	 * fields with equals.
	 */
	public static String RIDDLESTAB = "RIDDLESTAB";
    public static String BAGTAB = "BAGTAB";	

	/**
	 * Tags in the order their tabs were added, so an index here matches the tab widget's child
	 * index; removeTab removes from both lists to keep that match.
	 */
	private ArrayList<String> tabsTags = new ArrayList<String>(); 

	/**
	 * Last non-null circuit passed to setCircuit.
	 */
	private Circuit circuit;

	/**
	 * One slot of the tab-change ring buffer: the recorded tab code (1 for the bag tab, 0 for any
	 * other tab, -1 for a slot not yet filled) and the time the entry was created.
	 */
	protected class CheatTabSelected{		
		public CheatTabSelected(){
			tabIndex= -1;
		}
		public CheatTabSelected(int index){
			tabIndex= index;
		}
		public int tabIndex = -1;		
		public long timeStamp = System.currentTimeMillis();
	}

	/**
	 * Next slot of cheatTabSequence to overwrite. It wraps to 0 at the list size, so after a write
	 * it points one past the newest entry.
	 */
	protected int cheatSequenceIndex;
	/**
	 * Ring buffer of ten entries, filled in onCreate; only the latest six are compared with
	 * cheatSequence.
	 */
	protected ArrayList<CheatTabSelected> cheatTabSequence;
	/**
	 * Pattern to match, oldest first: another tab, then the bag, repeated three times.
	 */
	int [] cheatSequence = { 0, 1, 0, 1, 0, 1};

	@Override
	public void onTabChanged(String tabId) {
		boolean first = false;
        boolean center = false;
		if (RIDDLESTAB.equals(tabId)) {
			first = true;
		} else if (BAGTAB.equals(tabId)) {
			center = true;
		}

        if (center){
            EngineFlipperFragment f = getCurrentlySelectedTabFlipperFragment();
            f.root(false);
        }

		// Writes the current slot and advances the index before cheatsCheck runs, because
		// cheatsCheck expects the index to point one past the newest entry.
		CheatTabSelected tabSelected = new CheatTabSelected(center?1:0);
		cheatTabSequence.set(cheatSequenceIndex,tabSelected);
		cheatSequenceIndex++;
		if(cheatSequenceIndex>=cheatTabSequence.size()){
			cheatSequenceIndex = 0;
		}
		cheatsCheck(tabSelected.tabIndex);

        // Tab colours are reapplied on every change, and once more in onCreate.
        Misc.setTabColor(tabHost);		
	}

	/**
	 * Compares the six most recent tab changes with cheatSequence and shows the reload dialog when
	 * they match within five seconds. Nothing is checked unless the app manager's plugin check
	 * returns true.
	 */
	protected void cheatsCheck(int index){
		boolean cheat = false;

		if(AppManager.getInstance().isPluginAbuDabi()){
			cheat = true;
		}

		if(cheat){
			long time = System.currentTimeMillis();
			//get right start
			int checkIndex = cheatSequenceIndex - cheatSequence.length;
			while(checkIndex<0){
				checkIndex = checkIndex + cheatTabSequence.size();
			}        	
			CheatTabSelected tabSelected = cheatTabSequence.get(checkIndex);
			// Only the oldest of the six entries is timed, so the whole pattern must be entered
			// within 5000 ms. Unfilled slots hold -1, which matches no code, so at least six real
			// changes are needed.
			if(time - tabSelected.timeStamp <= 5000){
				boolean rightCode = true;
				for(int i=0;i<cheatSequence.length;i++){
					int code = cheatSequence[i];
					CheatTabSelected checkTabSelected = cheatTabSequence.get(checkIndex); 
					int tab = checkTabSelected.tabIndex; 
					if(code != tab){
						rightCode = false;
						break;
					}
					checkIndex++;
					if(checkIndex>=cheatTabSequence.size()){
						checkIndex = 0;
					}
				}
				if(rightCode && AppManager.getInstance().isPluginAbuDabi()){

					reloadDialog();
				}
			}            
		}
	}

	@Override
	public void onResume(){
		super.onResume();
        AppManager.getInstance().checkGooglePlayServicesOnDevice(this);

        if(AppManager.CHECK_CIRCUIT_UPDATE_WHEN_LAUNCHED){
            checkCircuitUpdate();
        }
		_active = true;
	}

	public boolean isActive(){
		return _active;
	}

	protected void checkCircuitUpdate(){
		// Sends the played circuit, with this activity as the callback.
		WebSerivceManager.getInstance().circuitCheckUpdate(Settings.getInstance().playedCircuit, this);
	}

	@Override
	public void circuitUpdateCheckResult(final Circuit circuit){
		if(circuit == Settings.getInstance().playedCircuit
				&&circuit.controller.updateAvailable > 0
				&&!Settings.getInstance().isCircuitUpdateAlreadyShown( circuit.ID)){			
			// Marked as shown before the dialog appears, so each circuit ID gets the prompt once,
			// whichever button is chosen or if the dialog is dismissed.
			Settings.getInstance().circuitUpdateShown( circuit.ID);
			AlertDialog.Builder alert = new AlertDialog.Builder(this);
			alert.setTitle("");
			alert.setMessage(Settings.getString("jdp_CircuitUpdateAvailable"));

			alert.setNegativeButton(Settings.getString("jdp_ContinuePlay"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel(); 
				}
			});

			// Updating downloads the played circuit again through reload, and the download result
			// relaunches the game.
			alert.setPositiveButton(Settings.getString("jdp_Update"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel(); 
					reload();		              
				}
			});

			alert.show();
		}
	}		

	@Override
	public void onPause(){
		_active = false;
        Settings.getInstance().doThingsBeforeExitingGame();
		super.onPause();
	}	

	@Override
	public void onDestroy(){
		super.onDestroy();
		// Clears the shared reference only while it still points to this instance, so a newer
		// engine activity that registered itself in its own onCreate keeps its entry.
		if(Settings.getInstance().engineActivity == this){
			Settings.getInstance().engineActivity = null;
		}
	}	

	/**
	 * Removes every map fragment and marks the map hidden, so the next showMap builds a fresh
	 * fragment for the current circuit; setCircuit calls it.
	 */
	public void updateMapTabIntent() {
        if (gameMapFragment != null){
            removeFragment(gameMapFragment);
            gameMapFragment = null;
        }
        if (offlineMapFragment != null){
            removeFragment(offlineMapFragment);
            offlineMapFragment = null;
        }
        if (noMapFragment != null){
            removeFragment(noMapFragment);
            noMapFragment = null;
        }

        mapIsShown = false;
    }

	public Activity getCurrentlySelectedActivity() {
		// Returns the activity behind the selected tab, taken from the local activity manager.
		return getLocalActivityManager().getCurrentActivity(); 
	}
    
	public EngineFlipperFragment getCurrentlySelectedTabFlipperFragment(){
        Activity selectedActivity = getCurrentlySelectedActivity();
        // Returns null when the selected tab's activity is not a JDPActivity.
        return (selectedActivity instanceof JDPActivity)?((JDPActivity)selectedActivity).getEngineFlipperFragment():null;
    }

    public EngineFlipperFragment getTabFlipperFragmentAtIndex(int index) {
        // Looks up the tab's activity by the tag stored at that index, so index must lie within
        // tabsTags. Returns null when that activity has not been created or is not a JDPActivity.
        Activity selectedActivity = getLocalActivityManager().getActivity(tabsTags.get(index));
        return ((selectedActivity!=null)&&(selectedActivity instanceof JDPActivity))?((JDPActivity)selectedActivity).getEngineFlipperFragment():null;
    }

    public EngineFlipperFragment getCurrentlyShownFlipperFragment() {
        // Central routing point: while mapIsShown is true the map fragment covers the tabs, so
        // commands go to it instead of the selected tab.
        return mapIsShown ? getMapFragment() : getCurrentlySelectedTabFlipperFragment();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Initializes measurements and loads Settings, and registers this activity in Settings
        // before super.onCreate, so code run during setup can already find it.
        MeasureUtils.init(this);

        // Hardware acceleration is requested for the window before any content is set.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);

        Settings.getInstance().load();
        Settings.getInstance().engineActivity = this;

        super.onCreate(savedInstanceState);
        setContentView(Settings.getLayoutId("jdp_engine"));
        initDrawer();

        container = (FrameLayout) findViewById(Settings.getResourceId("jdp_enginecontainer"));

		Resources res = getResources();
		tabHost = (ReclickableTabHost) getTabHost();
        tabHost.recickListener = this;
		TabHost.TabSpec spec;  // Reusable TabSpec for each tab
		Intent intent;  // Reusable Intent for each tab

		// With no short circuit record in Settings, the circuit ID that setCircuit saved is read
		// back from this activity's preferences. A value of -1 means none was saved, and both
		// circuit fields are left unchanged.
		if(Settings.getInstance().playedCircuitShort==null){
			// No circuit loaded, get from the preferences
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			int playedCircuitID = prefs.getInt("playedCircuitID", -1);			
			if(playedCircuitID != -1){					

				Settings.getInstance().playedCircuit = Settings.getInstance().loadCircuit(playedCircuitID, this);
				Settings.getInstance().playedCircuitShort = Settings.getInstance().loadCircuitShort(playedCircuitID);
			}	
		}
		// The riddles tab is left out when the played circuit has a positive noRiddleTab. With no
		// circuit yet, the tab is added, and setCircuit may remove it later.
		Boolean showRiddles = true;
		if (Settings.getInstance().playedCircuit != null && Settings.getInstance().playedCircuit.noRiddleTab > 0)
			showRiddles = false;
		
		if (showRiddles) {
			intent = new Intent(this, RiddlesActivity.class);
			tabsTags.add(RIDDLESTAB);
			spec = tabHost.newTabSpec(RIDDLESTAB).setIndicator(Settings.getString("jdp_Riddles"), res.getDrawable(Settings.getDrawableId("jdp_riddles"))).setContent(intent);
			tabHost.addTab(spec);
		}

        // The bag tab is added unless the app manager's variant check in this condition returns
        // true.
        if (!AppManager.getInstance().isFuret2()) {
            intent = new Intent().setClass(this, BagActivity.class);
            tabsTags.add(BAGTAB);
            spec = tabHost.newTabSpec(BAGTAB).setIndicator(Settings.getString("jdp_Bag"), res.getDrawable(Settings.getDrawableId("jdp_bag"))).setContent(intent);
            tabHost.addTab(spec);
        }
        // The tab bar is hidden when the app turns it off, when the circuit asks to hide the
        // footer, or when only one tab exists. Test mode always keeps it visible.
        if ((!AppManager.SHOW_GAME_TABBAR || (Settings.getInstance().playedCircuit != null && Settings.getInstance().playedCircuit.hideFooter > 0)) && !Settings.getInstance().testMode)
            tabHost.getTabWidget().setVisibility(View.GONE);
        if (tabHost.getTabWidget().getChildCount() == 1 && !Settings.getInstance().testMode)
            tabHost.getTabWidget().setVisibility(View.GONE); // no tab bar when there is only one tab

        tabHost.setOnTabChangedListener(this);
        // Selects the first tab added, which is the riddles tab unless that tab was left out.
        tabHost.setCurrentTab(0);

		// Ten slots of -1 entries, each stamped with the current time; see cheatsCheck.
		cheatTabSequence = new ArrayList<CheatTabSelected>();
		cheatSequenceIndex = 0;
		for(int i=0;i<10;i++){
			cheatTabSequence.add(new CheatTabSelected());
		}

		// A loaded circuit is applied directly. Otherwise it is downloaded, using the short
		// record's ID and test flag when known and the standalone engine circuit ID when not, and
		// resultCircuit then relaunches the game.
		if(Settings.getInstance().playedCircuit!=null){
			setCircuit(Settings.getInstance().playedCircuit);
		}else{
			// Don't have the circuit: download it from the Web Service
			CircuitDownloader cd = null;
			if(Settings.getInstance().playedCircuitShort != null) {
				cd = new CircuitDownloader(getApplicationContext(), Settings.getInstance().playedCircuitShort.ID, Settings.getInstance().playedCircuitShort.test,-1);
			}else{
				cd = new CircuitDownloader(getApplicationContext(), Settings.STANDALONE_ENGINE_CIRCUITID,0,-1);
			}

			cd.asyncCircuitDownload(this, 0, this);
		}
        // After the colours are set, a circuit with a positive homeObjectId opens on the bag tab,
        // and any pending tutorial is launched. Both steps need the circuit already loaded, so
        // they are skipped while a download is still pending.
        Misc.setTabColor(tabHost);

		// Are we launching directly at the Bag ?
		if (Settings.getInstance().playedCircuit != null && Settings.getInstance().playedCircuit.homeObjectId > 0)
			selectBag(false);

        // Do we have a tutorial to display ?
        if (Settings.getInstance().playedCircuit != null && Settings.getInstance().playedCircuit.controller.shouldLaunchTutorial())
            Settings.getInstance().playedCircuit.controller.launchTutorial(this);
	}

    public void postDelayed(Runnable action, long delayMillis)
    {
        // Posts through the tab host's view, so the runnable runs on the UI thread after the
        // delay.
        tabHost.postDelayed(action, delayMillis);
    }

	/**
	 * Asks for confirmation: OK calls restart, and Cancel only closes the dialog.
	 */
	public void restartDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(Settings.getString("jdp_Warning"));
		alert.setMessage(Settings.getString("jdp_RestartWarning"));

		alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel(); 
			}
		});

		alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel(); 
				restart();		              
			}
		});

		alert.show();		
	}

	public void restart(){
        // Downloads the played circuit again by its ID and test flag; resultCircuit then
        // relaunches the game and finishes this activity. It differs from reload only in the
        // second argument to asyncCircuitDownload: 2 here, 1 in reload and 0 at startup.
        new CircuitDownloader(getApplicationContext(), Settings.getInstance().playedCircuit.ID,Settings.getInstance().playedCircuit.test,-1).asyncCircuitDownload(this, 2, this);
	}

	/**
	 * Confirmation shown before reload, opened from the options menu and from the tab pattern in
	 * cheatsCheck.
	 */
	public void reloadDialog(){
		AlertDialog.Builder alert = new AlertDialog.Builder(this);
		alert.setTitle(Settings.getString("jdp_Warning"));
		alert.setMessage(Settings.getString("jdp_UpdateWarning"));

		alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel(); 
			}
		});

		alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
				reload();		              
			}
		});

		alert.show();		
	}

	public void reload(){
        // Needs a played circuit in Settings, because its ID and test flag are read directly.
        new CircuitDownloader(getApplicationContext(), Settings.getInstance().playedCircuit.ID,Settings.getInstance().playedCircuit.test,-1).asyncCircuitDownload(this, 1, this);
	}

	protected void removeTab(String tabTag){
		// Removes the tag and the tab view at the same index, which keeps tab indexes and tabsTags
		// matched; an unknown tag is ignored.
		int index = tabsTags.indexOf(tabTag);
		if(index >= 0){
			tabsTags.remove(index);
			tabHost.getTabWidget().removeView(tabHost.getTabWidget().getChildTabViewAt(index));
		}
	}

    @Override
    public void onReClick(int index) {
        // Tapping the bag tab while it is already selected returns its flipper to the root view.
        // Re-clicks on other tabs, or on an index beyond tabsTags, do nothing.
        boolean rerootCurrentFlipper = false;
        if (index < tabsTags.size()){
            String tag = tabsTags.get(index);
            if (BAGTAB.equals(tag)){
                rerootCurrentFlipper = true;
            }
            if (rerootCurrentFlipper){
                EngineFlipperFragment f = getCurrentlySelectedTabFlipperFragment();
                f.root(false);
            }
        }
    }

	private boolean selectTab(String tag, boolean animated){
		// Switches tabs without resetting the target flipper to its root.
		return selectTab(tag, false, animated);
	}

	/**
	 * At most one of each map fragment exists. showMap creates them lazily and updateMapTabIntent
	 * removes them; they sit in the container above the tabs.
	 */
	GameMapFragment gameMapFragment = null;
    SimpleMessageFragment noMapFragment = null;
    OfflineMapFragment offlineMapFragment = null;

    Bitmap blackBitmap = null;
    private Bitmap getBlackBitmap(){
		// Creates a 2 by 2 opaque black bitmap on first use, then keeps returning the cached
		// instance.
		if(blackBitmap==null){
			Bitmap.Config conf = Bitmap.Config.ARGB_8888;
			blackBitmap = Bitmap.createBitmap(2, 2, conf);
			Canvas canvas = new Canvas(blackBitmap);
			canvas.drawColor(Color.BLACK);
		}		
		return blackBitmap;
	}
	
	public boolean isRiddleTabShown() {
		// Uses the fragment that currently receives commands, so the result is false while the map
		// covers the tabs.
		EngineFlipperFragment currentFlipperFragment = getCurrentlyShownFlipperFragment();
        return (currentFlipperFragment instanceof RiddlesFragment);
	}
	
	public boolean hasRiddleTab() {
		return hasTab(RIDDLESTAB);
	}

    public boolean hasBagTab() {
        return hasTab(BAGTAB);
    }
	
	public boolean hasTab(String tag) {
		return tabsTags.contains(tag);
	}
	
	public boolean isBagTabAlreadySelected() {
        // Compares the tab host's current tag rather than the shown fragment, so it stays true
        // while the map covers the bag tab.
        String currentTabTag = tabHost.getCurrentTabTag();
		return currentTabTag.equals(BAGTAB);
	}
	
	public boolean isRiddlesTabAlreadySelected() {
        String currentTabTag = tabHost.getCurrentTabTag();
		return currentTabTag.equals(RIDDLESTAB);
	}
	
	/**
	 * mapIsShown tracks whether a map fragment covers the tabs. mapFragmentReady turns true once a
	 * map fragment reports ready, and requestMapRecenter holds a recenter request made before
	 * that.
	 */
	boolean mapIsShown = false;
    boolean mapFragmentReady = false;
    boolean requestMapRecenter = false;


	/**
	 * Returns true whenever the tag has a tab, whether or not a switch happened, and false for an
	 * unknown tag. Any shown map is hidden first so the chosen tab is visible; the show-tabs event
	 * and the optional reset to root happen only on an actual switch.
	 */
	private boolean selectTab(String tag, boolean goToRoot, boolean animated){
		boolean selected = false;
		if(hasTab(tag)){
			hideMap(true);
            String currentTabTag = tabHost.getCurrentTabTag();
            if (currentTabTag.equals(tag)){
                selected = true;
            }
			else {
				ActivityReceiver.fireEvent("com.oblavan.base.SHOW_ENGINE_TABS_INTENT");
				if (animated) {
					// in case of transition with a black bitmap, we will use this to remove it when the animation is done
                    final ImageView finalBlackImageView = null;

                    // For an animated switch, the tab host's current drawing is captured as a
                    // bitmap and placed in an ImageView over the container. That overlay fades
                    // from opaque to transparent over 750 ms while the new tab is selected
                    // underneath, which produces a cross fade.
                    tabHost.setDrawingCacheEnabled(true);

                    // we get the bitmap of the current tab showing
                    Bitmap cacheBitmap = tabHost.getDrawingCache();

                    // we make a view with this bitmap
                    final ImageView cacheView = new ImageView(this);
                    cacheView.setImageBitmap(cacheBitmap);

                    // we add this new view to the container
                    container.addView(cacheView, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT, Gravity.CENTER));

                    // we create a fade out animation, used to cross fade between the current tab and the next tab
                    Animation falphaAnimation = new AlphaAnimation(1.0f, 0.0f);
                    falphaAnimation.setDuration(750);
                    falphaAnimation.setAnimationListener(new Animation.AnimationListener() {
                        public void onAnimationEnd(Animation animation) {
                            // Cleanup is posted 100 ms after the fade ends; it removes the overlay
                            // and turns the drawing cache back off.
                            container.postDelayed(new Runnable() {
                                public void run() {
                                    // we remove the newly added view (the cache of the selected tab image to cross fade)
                                    container.removeView(cacheView);
                                    // if we were doing a transition with a black bitmap, we also have to remove it
                                    if (finalBlackImageView != null)
                                        container.removeView(finalBlackImageView);
                                    // and we stop caching the drawing of the tabHost
                                    tabHost.setDrawingCacheEnabled(false);
                                }
                            }, 100);
                        }

                        public void onAnimationRepeat(Animation animation) {
                        }

                        public void onAnimationStart(Animation animation) {
                        }
                    });
                    // we start the animation
                    cacheView.startAnimation(falphaAnimation);
                    cacheView.setVisibility(View.INVISIBLE);

                    boolean blackScreenCrossFade = false;
                    if (blackScreenCrossFade) {
                        Animation fadeBlackAnimation = new AlphaAnimation(1.0f, 0.0f);
                        fadeBlackAnimation.setDuration(750);
                        fadeBlackAnimation.setAnimationListener(new Animation.AnimationListener() {
                            public void onAnimationEnd(Animation animation) {
                                container.postDelayed(new Runnable() {
                                    public void run() {
                                        container.removeView(finalBlackImageView);
                                    }
                                }, 100);
                            }

                            public void onAnimationRepeat(Animation animation) {
                            }

                            public void onAnimationStart(Animation animation) {
                            }
                        });
				        finalBlackImageView.startAnimation(fadeBlackAnimation);
                        finalBlackImageView.setVisibility(View.INVISIBLE);
                    }

					tabHost.setCurrentTabByTag(tag);
				} else {
					tabHost.setCurrentTabByTag(tag);
				}
                // The switch has already happened here, so the flipper looked up is the newly
                // selected tab's.
                if (goToRoot){
                    EngineFlipperFragment f = getCurrentlySelectedTabFlipperFragment();
                    f.root(false);
                }
				selected = true;
			}
		}
		return selected;
	}

    public void showRiddleAnimatedCurrentFlipper(CircuitRiddle riddle) {
        showRiddleAnimatedCurrentFlipper(riddle, false);
    }

    /**
     * With a riddles tab, it switches to that tab with animation and shows the riddle on its
     * flipper 500 ms later, so the tab transition starts first. The flipper is captured before the
     * delay, after selectRiddles has already hidden the map. Without a riddles tab, the riddle is
     * pushed onto whatever flipper is shown, which may be the map.
     */
    public void showRiddleAnimatedCurrentFlipper(final CircuitRiddle riddle, final boolean reverse) {
		if (hasTab(RIDDLESTAB)) {
            selectRiddles(true);
            final EngineFlipperFragment enginefilpperFragment = getCurrentlyShownFlipperFragment();
    		postDelayed(new Runnable() {
                public void run() {
                    enginefilpperFragment.showRiddleAnimated(riddle, reverse);
                }
            }, 500);
        }
        else {
            pushRiddleCurrentFlipper(riddle);
		}
	}

    public void pushRiddleCurrentFlipper(CircuitRiddle riddle) {
        // Push, context push, root and refresh all act on the map fragment while it is shown, and
        // on the selected tab's flipper otherwise.
        EngineFlipperFragment f = getCurrentlyShownFlipperFragment();
        f.pushRiddle(riddle);
    }

    public void pushRiddleContextCurrentFlipper(CircuitRiddle riddle) {
        EngineFlipperFragment f = getCurrentlyShownFlipperFragment();
        f.pushRiddleContext(riddle);
    }

    public void rootCurrentFlipper(boolean animated) {
        EngineFlipperFragment f = getCurrentlyShownFlipperFragment();
        f.root(animated);
    }

    public void refreshCurrentFlipper() {
        EngineFlipperFragment f = getCurrentlyShownFlipperFragment();
        f.refresh();
    }

    public boolean selectRiddles(boolean animated) {
        // Returns false when the circuit has no riddles tab.
        return selectTab(EngineActivity.RIDDLESTAB, animated);
	}

	public void hideMap(boolean animated) {
        // Acts only while the map is shown. It hides each existing map fragment, fires the
        // map-hidden event and resets annotation highlights on the played circuit's controller.
        if (mapIsShown) {
            mapIsShown = false;

            if (gameMapFragment != null)
                showHideFragment(gameMapFragment, false, false);

            if (noMapFragment != null)
                showHideFragment(noMapFragment, false, false);

            if (offlineMapFragment != null)
                showHideFragment(offlineMapFragment, false, false);

            ActivityReceiver.fireEvent("com.oblavan.base.MAP_TAB_HIDDEN_INTENT");

            Settings.getInstance().playedCircuit.controller.highlightAnnotationsReset();
		}
	}

    /**
     * Returns null when the map is hidden. While only the "map unavailable" message is shown, it
     * returns that message's fragment.
     */
    public EngineFlipperFragment getMapFragment(){
        if (mapIsShown){
            if (gameMapFragment != null)
                return gameMapFragment;
            if (offlineMapFragment != null)
                return offlineMapFragment;
            if (noMapFragment != null)
                return noMapFragment;
            Debug.error("JDP_MAP", "mapIsShown=true but can't find map fragment");
        }
        return null;
    }

    public void requestMapRecenter() {
        // Fires the recenter event at once when a map fragment is ready. Otherwise the request is
        // kept, and mapFragmentIsReady replays it.
        requestMapRecenter = true;

        if (mapFragmentReady) {
            requestMapRecenter = false;
            ActivityReceiver.fireEvent("com.oblavan.base.MAP_RECENTER_INTENT");
        }
    }

    // Called by the map fragments when they are ready
    protected void mapFragmentIsReady(){
        // Replaying through requestMapRecenter clears the pending flag and fires the event.
        mapFragmentReady = true;
        if (requestMapRecenter)
            requestMapRecenter();
    }

	/**
	 * Shows the map over the tabs and returns true. If the map is already shown it returns false,
	 * after resetting the map to root with animation when goToRoot is set. With the app option on
	 * and the bag showing, markers are limited to the selected bag list when at least one of its
	 * objects is map-annotated; in every other case the filters are reset.
	 */
	public boolean showMap(boolean goToRoot, boolean animated){
		if(!mapIsShown){			
			if(AppManager.WHEN_LAUNCH_MAP_FROM_BAG_SHOW_ONLY_MARKERS_FROM_CURRENT_LIST_SHOWN_IN_BAG){
				EngineFlipperFragment currentFlipperFragment = getCurrentlySelectedTabFlipperFragment();
				if (currentFlipperFragment instanceof BagFragment) {
					BagFragment bagFragment = (BagFragment)currentFlipperFragment;
					ArrayList<BagObject> filterList = null;
					ArrayList<BagObject> list = bagFragment.getCurrentlySelectedList();
					if (list != null) {
						boolean isMapAnnotated = false;
						for (BagObject o:list) {
							if (o.controller.isMapAnnotated()) {
								isMapAnnotated = true;
								break;
							}
						}
						if (isMapAnnotated)
							filterList = list;
					}
					if(filterList != null){
						Settings.getInstance().playedCircuit.controller.filterMapAnnotationsBasedOnShowingOnlyTheseObjects(filterList);
					}else{
						Settings.getInstance().playedCircuit.controller.resetMapAnnotationFilters();
					}
				} else {
					Settings.getInstance().playedCircuit.controller.resetMapAnnotationFilters();
				}
			}   			
			
			// Order of choice: a non-empty offline map list first, then the controller's map, then
			// the map-unavailable message. Each fragment is created and added once and reused
			// after that; a reused fragment returns to its root when goToRoot is set.
			mapIsShown = true;

            Fragment fragmentToShow = null;

            if (Settings.getInstance().playedCircuit != null && Settings.getInstance().playedCircuit.controller.offlineMaps != null) {
                if (Settings.getInstance().playedCircuit.controller.offlineMaps.size() > 0) {
                    if (offlineMapFragment == null){
                        offlineMapFragment = new OfflineMapFragment();
                        addFragment(container.getId(), offlineMapFragment, "FragmentOfflineMap", true);
                        // The ready listener is attached after addFragment; its callback goes
                        // through mapFragmentIsReady, which replays any pending recenter.
                        offlineMapFragment.onFragmentReadyListner = new JDPFragment.OnFragmentReadyListener() {
                            public void onFragmentReady(Fragment f) {
                                mapFragmentIsReady();
                            }
                        };
                    }
                    else if (goToRoot) {
                        offlineMapFragment.root(false);
                    }
                    fragmentToShow = offlineMapFragment;

                } else if ((Settings.getInstance().playedCircuit.controller.map != null)) {
                    if (gameMapFragment == null){
                        gameMapFragment = new GameMapFragment();
                        addFragment(container.getId(), gameMapFragment, "FragmentGameMap", true);
                        gameMapFragment.onFragmentReadyListner = new JDPFragment.OnFragmentReadyListener() {
                            public void onFragmentReady(Fragment f) {
                                mapFragmentIsReady();
                            }
                        };
                    }
                    else if (goToRoot){
                        gameMapFragment.root(false);
                    }
                    fragmentToShow = gameMapFragment;
                }
			    else {
                    // The message fragment gets no ready listener, so it never sets
                    // mapFragmentReady.
                    if (noMapFragment == null){
                        noMapFragment = new SimpleMessageFragment(Settings.getString("jdp_MapUnavailable"));
                        addFragment(container.getId(), noMapFragment, "FragmentNoMap", true);
                    }
                    fragmentToShow = noMapFragment;
                }
            }

            // The fragment is shown after it has been added and before the map-shown event fires.
            showHideFragment(fragmentToShow, true, false);

            ActivityReceiver.fireEvent("com.oblavan.base.MAP_TAB_SHOWN_INTENT");
		}
		else{
            if (goToRoot && getMapFragment()!=null)
                getMapFragment().root(true);
			return false;
		}	
		return true;
	}

    public boolean isFragmentThefirstTab(FlipperFragment fragment){
        // Compares by identity with the flipper of the first tab in tabsTags.
        return getTabFlipperFragmentAtIndex(0) == fragment;
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back goes first to the shown map fragment, and the map is hidden if the fragment does
		// not consume it. Otherwise the tab's flipper gets it next. After that, from the first tab
		// (or when passing through the first tab is turned off) the activity may finish; from any
		// other tab, back selects the first tab.
		if (keyCode == KeyEvent.KEYCODE_BACK) {            
			// If the map is shown, the map fragment handles back first, otherwise the map is hidden
			if (mapIsShown) {
                EventLogger.getInstance().addEvent("Back from engine, with map");
                EngineFlipperFragment mapFlipperFragment = getMapFragment();
                if (!mapFlipperFragment.backPressed())
                    hideMap(true);
                return true;
            }
			else {
				EngineFlipperFragment currentFlipperFragment = getCurrentlySelectedTabFlipperFragment();
				if (currentFlipperFragment.backPressed())
					return true;

				if (isFragmentThefirstTab(currentFlipperFragment) || !AppManager.BACK_GAME_PASS_THROUGH_FIRST_TAB) {
					// Finishes when either quit option is on, and the second option also closes
					// the portal activity outside test mode. With neither option on, back is
					// consumed and nothing else happens.
					if (AppManager.BACK_GAME_MENU_QUIT) {
						finish();
					} else if (AppManager.CAN_QUIT_APP_WITH_BACK) {
						finish();
						if (!Settings.getInstance().testMode && Settings.getInstance().portalActivity != null)
							Settings.getInstance().portalActivity.finish();
					}
					return true;
				} else {
					// Forward to first tab
					selectTab(tabsTags.get(0), true);
					return true;
				}
			}
		}
		return super.onKeyDown(keyCode, event);
	}
	
	public boolean selectBag(boolean animated) {
		// Returns false when no bag tab exists.
		return selectTab(EngineActivity.BAGTAB, animated);		
	}

	protected void setCircuit(Circuit c){
		// Does nothing for null. The starting tab is riddles unless the circuit hides the riddles
		// tab or sets startingTab to 1; for example, noRiddleTab 0 with startingTab 1 opens on the
		// bag. The tab is selected before the riddles tab is removed.
		if(c!=null){

			circuit = c;

			String startingTab = EngineActivity.RIDDLESTAB;
			if (circuit.noRiddleTab > 0)
                startingTab = EngineActivity.BAGTAB;
            if (circuit.startingTab == 1)
				startingTab = EngineActivity.BAGTAB;
            tabHost.setCurrentTabByTag(startingTab);

			if(circuit.noRiddleTab>0)
				removeTab(RIDDLESTAB);

			// Store to preferences which circuit is played
			SharedPreferences prefs = getPreferences(MODE_PRIVATE);
			// Saves the circuit ID under the key onCreate reads when Settings has no short record;
			// commit writes it synchronously.
			SharedPreferences.Editor editor = prefs.edit();
			editor.putInt("playedCircuitID", circuit.ID);
			editor.commit();

			// Old map fragments are removed so the map is rebuilt for this circuit, and only then
			// does the played-circuit-changed broadcast go out.
			updateMapTabIntent();
			
			Intent intent = new Intent();
	        intent.setAction("com.oblavan.base.PLAYED_CIRCUIT_CHANGED");
	    	sendBroadcast(intent);
	    	
	    	if(AppManager.getInstance().isFuret2()){
	    		circuit.controller.f2GamePlayedSend();
	    	}

            // Circuits flagged to start on the map open it without animation, reset to root.
            if (circuit.gameStartOnMap > 0) {
                showMap(true, false);
            }
		}
	}

	@Override
	public void resultCircuit(Circuit c) {
		// Receives every download started here. A null result is ignored and this screen stays.
		// Otherwise the game is relaunched through Settings with the new circuit, and this
		// activity finishes.
		if(c!=null){
			EventLogger.getInstance().addEvent("Launch game from engine");
			Settings.getInstance().launchGame(c.ID,c,false);
			finish();
		}		
	}

	public ArrayList<DrawerMenuItem> getMenuItems(){
		// Items from the shown flipper come first. Unless that flipper is showing the circuit,
		// game items follow in a fixed order: restart, update, tutorial, one export item per
		// dynamic list with non-empty export text, share, circuit-specific items, exit, and back
		// to the main game. App-wide items come last.
		ArrayList<DrawerMenuItem> ret = new ArrayList<DrawerMenuItem>();

        EngineFlipperFragment flipperFragment = getCurrentlyShownFlipperFragment();
		ret.addAll(flipperFragment.getMenuItems());

        boolean isShowingCircuit = flipperFragment.isShowingCircuit();

        if (!isShowingCircuit) {
            if (AppManager.SHOW_GAME_MENU_RESTART) {
                DrawerMenuItem item = new DrawerMenuItem("jdp_optionrestart", Settings.getString("jdp_Restart"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
                    public void perform() {
                        restartDialog();
                    }
                });
                ret.add(item);
            }

            if (AppManager.SHOW_GAME_MENU_UPDATE) {
                DrawerMenuItem item = new DrawerMenuItem("jdp_optionupdate", Settings.getString("jdp_Update"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
                    public void perform() {
                        reloadDialog();
                    }
                });
                ret.add(item);
            }

            BagObject tutoObject = Settings.getInstance().playedCircuit.controller.getFirstTutorialObject();
            if (tutoObject != null) {
                DrawerMenuItem item = new DrawerMenuItem("jdp_optiontuto", Settings.getString("jdp_TutoPlayMenu"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
                    public void perform() {
                        Settings.getInstance().playedCircuit.controller.launchTutorial(EngineActivity.this);
                    }
                });
                ret.add(item);
            }

            ArrayList<BagObject> lists = Settings.getInstance().playedCircuit.controller.getDynamicLists();
            // Each export item captures its own list, and the share intent carries that list
            // exported with newline separators.
            for (final BagObject list : lists) {
                String exportText = list.controller.getExportText();
                if (exportText.length() > 0) {
                    DrawerMenuItem item = new DrawerMenuItem("jdp_optionexport", exportText, AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
                        public void perform() {
                            final String exportShareTitle = list.controller.getExportShareTitle();
                            EventLogger.getInstance().addEvent("Send bag object list text");
                            Intent i = Misc.newSendIntent(EngineActivity.this, exportShareTitle, DynamicListManager.getInstance().exportList(list, "\n"));
                            startActivity(i);
                        }
                    });
                    ret.add(item);
                }
            }

            if (AppManager.SHOW_GAME_MENU_SHARE) {
                DrawerMenuItem item = new DrawerMenuItem("jdp_optionshare", Settings.getString("jdp_Invitation"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
                    public void perform() {
                        Settings.getInstance().playedCircuit.SendInvite(EngineActivity.this);
                    }
                });
                ret.add(item);
            }

            ret.addAll(Settings.getInstance().playedCircuit.controller.getAdditionalMenuItems(this));

            if (AppManager.SHOW_GAME_MENU_QUIT || Settings.getInstance().testMode) {
                DrawerMenuItem item = new DrawerMenuItem("jdp_optionexit", Settings.getString("jdp_Exit"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
                    public void perform() {
                        finish();
                    }
                });
                ret.add(item);
            }

            // Offered in diversity scan mode when the played circuit is not the main starting one.
            // It sets the dynamic starting circuit to -1 and relaunches the single game.
            if (AppManager.MODE_DIVERSITY_SCAN && !AppManager.getInstance().isMainStartingCircuit(Settings.getInstance().playedCircuit.ID)) {
                DrawerMenuItem item = new DrawerMenuItem("jdp_optionexitdsmain", Settings.getString("jdp_DiversityScanBackMainGame"), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
                    public void perform() {
                        Settings.getInstance().setDynamicStartingCircuitId(-1);
                        Settings.getInstance().launchGame(AppManager.getInstance().getSingleGameID(), null, false);
                        finish();
                    }
                });
                ret.add(item);
            }
        }

        ret.addAll(AppManager.getInstance().getMenuItems(this));

		return ret;
	}

    @Override
	public void openOptionsMenu(){
		// Rebuilds the items on every call, so they match the fragment shown at that moment.
		ArrayList<DrawerMenuItem> items = getMenuItems();
		openMenuRight(Settings.getString("jdp_descOptions"), items);		      
	}

	public void showMapsMenu() {
        // Adds one item per offline map, with the icon and title read from lists that run parallel
        // to offlineMaps, so those lists need at least as many entries. Each item captures its
        // index and switches to that map only when the shown map fragment is the offline one.
        ArrayList<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();
        final Circuit c = Settings.getInstance().playedCircuit;

        int count = c.controller.offlineMaps.size();
        for (int i = 0; i < count; i++) {
            final int mapIndex = i;
            DrawerMenuItem item = new DrawerMenuItem(c.controller.offlineMapsIcons.get(i), c.controller.offlineMapsTitles.get(i), AppManager.OPTIONS_ITEM_HEIGHT, new DrawerAction() {
                public void perform() {
                    Fragment f = getMapFragment();
                    if ((f != null) && (f instanceof OfflineMapFragment)) {
                        ((OfflineMapFragment) f).showMap(mapIndex);
                    }
                }
            });
            items.add(item);
        }
        openMenuRight(Settings.getString("jdp_MapsListTitle"), items);
    }

	public void showRiddlesMenu() {
		// Riddles from the played history come first, in history order, followed by the circuit's
		// other riddles in their own order, each listed once. A riddle is listed when it is
		// unlocked or concluded, and locked ones are added from the circuit list only in test
		// mode. Example: history [B, A] and riddles [A, B, C] with C locked gives B, A normally
		// and B, A, C in test mode.
		ArrayList<DrawerMenuItem> items = new ArrayList<DrawerMenuItem>();
        ArrayList<CircuitRiddle> riddles = new ArrayList<CircuitRiddle>();
        final Circuit c = Settings.getInstance().playedCircuit;
        for (CircuitRiddle r : c.controller.playedHistory) {
            if (!r.controller.isLocked() || r.controller.isConcluded())
                riddles.add(r);
        }

        for (final CircuitRiddle r : c.riddles) {
            if (!r.controller.isLocked() || r.controller.isConcluded()) {
                if (!riddles.contains(r))
                    riddles.add(r);
            } else {
                if (Settings.getInstance().testMode) { // In test mode, locked riddles are listed too
                    if (!riddles.contains(r))
                        riddles.add(r);
                }
            }
        }

        for (final CircuitRiddle r : riddles) {
            DrawerMenuItem item = new DrawerMenuItem(r.controller.getStatusImagePath(false), r.title, AppManager.SHOW_RIDDLES_ITEM_HEIGHT, new DrawerAction() {
                public void perform() {
                    if (Settings.getInstance().testMode) { // If we're in testmode, unlock the riddle when we display it
                        r.controller.unlock();
                    }
                    showRiddleAnimatedCurrentFlipper(r);
                }
            });
            items.add(item);
        }
	    openMenuRight(Settings.getString("jdp_Riddles"), items);
    }

}
