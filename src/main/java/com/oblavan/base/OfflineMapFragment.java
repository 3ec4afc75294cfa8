/*
 * Shows the played circuit's offline map images in a zoomable gallery inside a view flipper. It
 * also reacts to broadcasts about annotation changes, recentering, requested map indexes and
 * showing or hiding the map tab. init builds a fresh gallery from the controller's offlineMaps and
 * replaces any previous one, keeping its current index unless the controller's
 * wantedOfflineMapIndexes asks for another. That request is consumed by setting it to null. The
 * gallery is paused with the fragment's lifecycle and while the map tab is hidden.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ViewFlipper;

import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.data.Circuit;

import java.util.ArrayList;

public class OfflineMapFragment extends EngineFlipperFragment {

	protected OfflineMapGallery gallery;
	
	@Override
	public boolean canShowNavBarRiddlesList() {
		return AppManager.SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP;
	}
	
	public boolean canShowNavBarOptions() {
		return AppManager.SHOW_NAVBAR_OPTIONS_BUTTON_IN_MAP;
	}
	
	@Override
	public void initNavBar(NavBarView navBar) {
		super.initNavBar(navBar);
		Circuit c = Settings.getInstance().playedCircuit;
		// The maps menu button appears only when there is more than one offline map and
		// canManageMaps is positive.
		if ((c.controller.offlineMaps.size() > 1) && (c.canManageMaps > 0)) {
			navBar.addImageButton(Settings.getDrawable("jdp_navbarmapsbutton"), new View.OnClickListener() {
				@Override public void onClick(View v) {
					Settings.getInstance().engineActivity.showMapsMenu();
				}
			}, false, false, "mapsbutton");
		}
		updateMapBackButton(navBar);
	}
	
	@Override
	protected void updateNavBarButtons(NavBarView navBar) {
		super.updateNavBarButtons(navBar);
		navBarCheckShowHomeButtonOnMap(navBar);
		navBarCheckDynamicLists(navBar);
		updateMapBackButton(navBar);
	}

	@Override
    protected void registerReceiver () {
        super.registerReceiver();
        if (receiver == null) {
        	receiver = new ActivityReceiver(this);
        }
        // All five actions share one lazily created receiver and arrive in event by name.
        getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANNOTATIONS_CHANGED"));
        getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.MAP_RECENTER_INTENT"));
        getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.OFFLINEMAP_INDEXES_INTENT"));
        
        getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.MAP_TAB_SHOWN_INTENT"));
        getActivity().registerReceiver(receiver, new IntentFilter("com.oblavan.base.MAP_TAB_HIDDEN_INTENT"));
	}
	
	@Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(Settings.getLayoutId("jdp_offlinemap"), container, false);
	}

	@Override public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Runs here because init needs both getView() and getActivity().
		init();
	}
	
	@Override
	public void onDestroyView() {
		// The gallery is detached and destroyed before the view hierarchy goes away.
		if (gallery != null) {
			flipper.removeView(gallery);
			gallery.onDestroy();
		}
		super.onDestroyView();
	}
	
	public void init () {
		int startIndex = 0;
		if (gallery != null) {
			startIndex = gallery.getCurrentIndex();
			flipper.removeView(gallery);
			gallery.onDestroy();
		}
		if (Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes != null) {
			// Only the first requested index is used as the start page. It is nulled so that a
			// later init or index broadcast does not apply it again.
			startIndex = Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes.get(0);
			Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes = null;
		}
		// Looked up on every init, because the fragment view may have been recreated since the
		// last one.
		flipper = (ViewFlipper)getView().findViewById(Settings.getResourceId("jdp_offlinemapviewflipper"));
		checkStartngView();
		String bgImagePath = Settings.getInstance().playedCircuit.controller.map.asset;
		// An empty asset path falls back to the default background resource name.
		if (bgImagePath.length() <= 0) {
			bgImagePath = "jdp_offlinemaps_bg";
		}
		ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> imageUrls = new ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition>();
		for (String imageUrl: Settings.getInstance().playedCircuit.controller.offlineMaps) {
			// Every map path gets a definition with the flag false.
			imageUrls.add(new OfflineMapGallery.OfflineMapGalleryImageDefinition(imageUrl, false));
		}
		gallery = new OfflineMapGallery(getActivity(), imageUrls, bgImagePath, 2, startIndex);
		gallery.setLayerType(android.view.View.LAYER_TYPE_SOFTWARE, null);
		push(gallery, false);
	}
	
	@Override
	public void onPause() {
		// Relies on init having run in onActivityCreated; gallery is not null-checked here or in
		// onResume.
		gallery.pause(true);
		super.onPause();
	}
	
	@Override
	public void onResume() {
		gallery.pause(false);
		super.onResume();
	}

	@Override
	public void event(String eventName, Intent intent) {
		if (eventName.equals("com.oblavan.base.ANNOTATIONS_CHANGED")) {
			if (gallery != null) gallery.annotationsChanged();
		} else if (eventName.equals("com.oblavan.base.MAP_RECENTER_INTENT")) {
			if (gallery != null) gallery.requestRecenter();
		} else if (eventName.equals("com.oblavan.base.OFFLINEMAP_INDEXES_INTENT")) {
			if (Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes != null) {
				// Unlike init, this hands the whole index list to the gallery before clearing it.
				gallery.wantedIndexes(Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes);
				Settings.getInstance().playedCircuit.controller.wantedOfflineMapIndexes = null;
			}
		} else if (eventName.equals("com.oblavan.base.MAP_TAB_HIDDEN_INTENT")) {
			// Hiding the tab also closes any open callout, and the gallery stays paused until the
			// shown broadcast.
			gallery.hideCallout();
			gallery.pause(true);
		} else if (eventName.equals("com.oblavan.base.MAP_TAB_SHOWN_INTENT")) {
			gallery.pause(false);
		}
	}

	public void showMap(int mapIndex) {
		gallery.showMap(mapIndex);
	}
}
