/*
 * Shows circuit search results as markers on a Google map and opens a circuit when a marker's info
 * window is tapped. onCreate sets up the map, publishes the activity in Settings and starts a
 * search through refresh. The downloader answers through setSearchResult, which rebuilds every
 * marker, groups adjacent results that share a position, and records each group in markerData. A
 * tap on an info window looks the group up there. A single circuit is pushed as a game view, and
 * several open a side menu listing them. searchPending stops overlapping searches, and centered
 * lets the camera recenter once per activity instance.
 */
package com.oblavan.base;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GameViewF2;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.oblavan.base.mapoverlay.AnnotationInfoWindowAdapter;
import com.oblavan.base.network.CircuitSearchable;
import com.oblavan.base.network.SearchDownloader;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import common.utils.animations.ResizedBitmapDescriptors;
import common.utils.eventLogger.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;

public class Mapv2SearchActivity extends PortalFlipperActivity implements ApplicationNotifiable, CircuitSearchable {
	
	private GoogleMap googleMap;
    private RelativeLayout mapContainer;
    private ImageButton recenterOnMyPosition;
    
    /**
     * Set on the first search result so that later refreshes do not move the camera away from
     * where the user has panned.
     */
    protected boolean centered = false;
    /**
     * Checked by the delayed tryCenter runnables so that their polling stops once the activity is
     * destroyed.
     */
    private boolean destroyed = false;
    protected SearchDownloader searchDownloader;
    
	@Override
	public void initNavBar(NavBarView navBar) {
		super.initNavBar(navBar);
		if (AppManager.SHOW_SEARCH) {
			navBar.addImageButton(Settings.getDrawable("jdp_navbarcircuits"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Settings.getInstance().portalActivity.selectSearchTab();
				}
			}, true, false, "circuitsbutton");
		}
	}
	
    @Override
    protected void registerReceiver () {
    	super.registerReceiver();
        // The receiver is created lazily, so repeated registration reuses the same instance.
        if (receiver == null) {
        	receiver = new ActivityReceiver(this);
        }
        registerReceiver(receiver, new IntentFilter("com.oblavan.base.LIBRARY_CHANGED"));
    }
	
	@Override public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	EventLogger.getInstance().addEvent("Back from map");
        	// The key is consumed according to what back() returns instead of falling through to
        	// the default finish.
        	return back();
        }
        return super.onKeyDown(keyCode, event);
	}
	
	
	@Override
	public void openOptionsMenu() {
		EventLogger.getInstance().addEvent("Open options from map");
		Settings.getInstance().portalActivity.openOptionsMenu();
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		destroyed = true;
		// Drops the shared reference so that other components stop reaching this destroyed
		// activity.
		Settings.getInstance().mapv2SearchActivity = null;
	}
	
	@SuppressLint("UseSparseArrays")
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState); 

        setContentView(Settings.getLayoutId("jdp_mapv2"));
        
        recenterOnMyPosition = (ImageButton)findViewById(Settings.getResourceId("jdp_mypositionbutton"));
		recenterOnMyPosition.setVisibility(View.GONE);
		
// GOOGLE MAP
		
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(Settings.getResourceId("jdp_mapfragmentv2"));
        googleMap = mapFragment.getMap();
        googleMap.setMyLocationEnabled(true);
        googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        googleMap.setInfoWindowAdapter(new AnnotationInfoWindowAdapter(this, null));
          
        // Published before the search starts so the rest of the app can reach the map activity;
        // onDestroy clears it again.
        Settings.getInstance().mapv2SearchActivity = this;
        
        mapContainer = (RelativeLayout)findViewById(Settings.getResourceId("jdp_mapv2container"));
        
        flipper = (ViewFlipper)findViewById(Settings.getResourceId("jdp_mapviewflipper"));
     
        // Must exist before refresh, because setSearchResult clears it and onResume reads its
        // size.
        markerData = new HashMap<Marker, ArrayList<CircuitShort>>();

        googleMap.setOnInfoWindowClickListener(new GoogleMap.OnInfoWindowClickListener() {
			@Override public void onInfoWindowClick(Marker arg0) {
				
				ArrayList<CircuitShort> circuits = getMarkerData(arg0);
				if (circuits != null) {
					tapInfoWindow(circuits);
				}
			}
        	
        });

       	// Created before refresh, which calls it immediately.
       	searchDownloader = new SearchDownloader();
        refresh();
        
        updateNavBarButtons();
	}

	/**
	 * Key is the marker, value is the circuits at that spot. It is rebuilt from scratch on each
	 * search result, and an empty map makes onResume search again.
	 */
	HashMap<Marker, ArrayList<CircuitShort>> markerData;
	
	public ArrayList<CircuitShort> getMarkerData(Marker marker) {
		return markerData.get(marker);
	}
	
	@Override
	public void push (View addView, boolean animated) {
		// When the map is the visible view, the push waits for an asynchronous snapshot that is
		// handed to the transition. The new view therefore appears only once the snapshot is
		// ready, and an exception in the callback is printed and the push abandoned.
		View topView = flipper.getChildAt(topLevel);
		if (topView == mapContainer) {
			final View fAddView = addView;
			final boolean fAnimated = animated;
			GoogleMap.SnapshotReadyCallback callback = new GoogleMap.SnapshotReadyCallback() {
				Bitmap bitmap;
				@Override public void onSnapshotReady(Bitmap snapshot) {
					try {
						setAnimationBitmapBeforeAnimation(mapContainer, snapshot);
						Mapv2SearchActivity.super.push(fAddView, fAnimated);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			};
			googleMap.snapshot(callback);
		} else {
			super.push(addView, animated);
		}
	}
	
	protected void goCircuit (CircuitShort circuit) {
		View v;
		
		// The game view class is chosen by the app's isFuret2 flag; both get the same arguments.
		if (AppManager.getInstance().isFuret2())
			v = new GameViewF2(this, circuit, false, -1, null);
		else
			v = new GameView(this, circuit, false, -1, null);
		
		push(v,true);			
	}
	
    protected void tapInfoWindow (final ArrayList<CircuitShort> circuits) {
    	// An empty group does nothing, and one circuit opens directly. Several circuits build one
    	// drawer item per circuit, each calling goCircuit with its own circuit, and open the right
    	// menu after a 100 ms delay.
    	if (circuits.size() != 0) {
    		if (circuits.size() == 1) {
        		goCircuit (circuits.get(0));
    		} else{
    			mapContainer.postDelayed(new Runnable() {
    				private SideMenuTabActivity.DrawerMenuItem item;
					public void run() {
		    			ArrayList  < SideMenuTabActivity.DrawerMenuItem> items = new ArrayList < SideMenuTabActivity.DrawerMenuItem>();
		    			for (final CircuitShort circuit: circuits){
		    				SideMenuTabActivity.DrawerMenuItem item = new SideMenuTabActivity.DrawerMenuItem(circuit.icon, circuit.title, 62, new SideMenuTabActivity.DrawerAction() {
								@Override public void perform() {
									goCircuit (circuit);
								}
							});
		    				items.add(item);
		    			}
		    			Settings.getInstance().getSideMenuActivity().openMenuRight(
		    					Settings.getString("jdp_MapSearchCalloutTitle"),
		    					items);
					}
    			}, 100);
    		}
    	}
    }

    boolean searchPending = false;
    public void refresh () {
    	// A call made while a search is running is ignored; setSearchResult resets the flag. This
    	// activity is passed as the CircuitSearchable callback.
    	if (!searchPending) {
        	searchPending = true;
    		searchDownloader.searchOnThread("", 1000, this);
    	}
    }

    /**
     * Waits 250 ms and then zooms to level 10 on the user's location. If no fix exists yet, it
     * calls itself again, which posts another 250 ms wait, so it polls until a location arrives or
     * the activity is destroyed.
     */
    public void tryCenter () {
	    mapContainer.postDelayed(new Runnable() {
			@Override public void run() {
				if (destroyed) {
					return;
				}
		        Location l = googleMap.getMyLocation();
				if (l != null) {
			    	LatLng myLocation = new LatLng(l.getLatitude(), l.getLongitude());
				    googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(myLocation, 10));
				} else {
					// no location yet: try again later
					runOnUiThread(new Runnable() {
						@Override public void run() {
							tryCenter ();
						}
					});
				}
			}
	    }, 250);
    }
    
    @Override
    public void setSearchResult(ArrayList<CircuitShort> list) {
    	searchPending = false;
    	// Both are cleared together so that no entry keeps a marker that is no longer on the map.
    	markerData.clear();
    	googleMap.clear();
    	
        if (!centered) {
        	tryCenter();
        	centered = true;
		}
    	
    	// A null list leaves the map empty, and onResume will then search again.
    	if (list != null) {
    		// group consecutive circuits sharing the same location under one marker
    		ArrayList<CircuitShort> sameLocationCircuits = new ArrayList<CircuitShort>();
    		int nb = list.size();
    		// Only adjacent entries merge, and each is compared with the first circuit of the
    		// current group, within 1 metre. For example, A and B at p, C at q, then D at p give
    		// the markers [A,B], [C] and [D], so p gets two markers.
    		for (int i = 0; i < nb; i++) {
    			CircuitShort circuit = list.get(i);
    			if (sameLocationCircuits.size() > 0) {
    				CircuitShort circuitTest = sameLocationCircuits.get(0);
    				Location l = new Location("");
    				l.setLatitude(circuitTest.latitude);
    				l.setLongitude(circuitTest.longitude);
    				Location aL = new Location("");
    				aL.setLatitude(circuit.latitude);
    				aL.setLongitude(circuit.longitude);
    				if (l.distanceTo(aL) < 1) {
    					sameLocationCircuits.add(circuit);
    				} else {
    					addMarker(sameLocationCircuits);
    					sameLocationCircuits = new ArrayList<CircuitShort>();
    					sameLocationCircuits.add(circuit);
    				}
    			} else {
    				sameLocationCircuits.add(circuit);
    			}
    		}
    		// Flushes the last group. For an empty list that group is empty and addMarker ignores
    		// it.
    		addMarker(sameLocationCircuits);
    	}
    }
    
    @SuppressWarnings("deprecation")
	protected void addMarker (ArrayList<CircuitShort> sameLocationCircuits) {
		if (sameLocationCircuits.size() > 0) {
			CircuitShort c = sameLocationCircuits.get(0);
			// The marker sits at the first circuit's position and uses the blue marker drawable
			// resized to MapAnnotation's maximum pixel size.
			MarkerOptions markerOptions = new MarkerOptions().position(new LatLng(c.latitude,c.longitude)).title(Settings.getString("jdp_MapSearchCalloutTitle")).icon(ResizedBitmapDescriptors.getInstance().getBitmaps ("jdp_bluemarker", Settings.getDrawable("jdp_bluemarker"), MapAnnotation.getMaxPixelsSize(), MapAnnotation.getMaxPixelsSize()).get(0));

			Marker m = googleMap.addMarker(markerOptions);
			markerData.put(m, sameLocationCircuits);
		}
	}
	
	@Override protected void onPause() {
		super.onPause();
	}

	@Override protected void onResume() {
		super.onResume();
		// Searches again only when no markers are shown, for instance after a null result.
		if (markerData.size() == 0) {
			refresh();
		}
	}
	@Override public void event(String eventName, Intent intent) {
        if (eventName.equals("com.oblavan.base.LIBRARY_CHANGED")) {

        }
	}
}
