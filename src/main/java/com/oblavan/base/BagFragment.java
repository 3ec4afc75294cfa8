/*
 * Shows the played circuit's bag: a view flipper whose first page lists the bag objects, with
 * object pages pushed on top. When the circuit has a home object, that object sits at index 1 and
 * acts as the root. In that case pop and root stop there instead of at the list. Changes arrive as
 * broadcasts through event(). Circuit changes rebuild the whole stack; gold and object changes
 * refresh the existing list and HTML pages in place.
 */
package com.oblavan.base;

import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ViewFlipper;

import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.gamelogic.CircuitController;

import java.util.ArrayList;

public class BagFragment extends EngineFlipperFragment {
	
	@Override
	public void initNavBar(NavBarView navBar) {
		super.initNavBar(navBar);
	}
	
	@Override
	protected void updateNavBarButtons(NavBarView navBar) {
		super.updateNavBarButtons(navBar);
		
		updateNavBarBackButtonFirstTab(navBar);
		navBarCheckShowHomeButton(navBar);
		navBarCheckDynamicLists(navBar);
	}
	
	@Override
	protected boolean CanShowNavBarShowMapButton() {
		// The map button is shown only when the circuit's flag is positive; playedCircuit must be
		// non-null here.
		return Settings.getInstance().playedCircuit.showNavbarMapButton > 0;
	}
	
	@Override
	public boolean canPop() {
		boolean canPop;
		// With a home object, index 0 is the list and index 1 the home page. For example, with
		// child 1 displayed, canPop is false; with child 2 displayed, it is true.
		if (Settings.getInstance().playedCircuit.homeObjectId > 0) {
			canPop = flipper.getDisplayedChild() > 1;
		} else {
			canPop = super.canPop();
		}
		
		return canPop;
	}

	@Override
	public boolean root(boolean animation) {
		boolean didReact;
		
		if (Settings.getInstance().playedCircuit.homeObjectId > 0) {
			// Returns to the home object page at index 1 rather than to the list at index 0.
			didReact = backToIndex(1, animation);
		} else {
			didReact = super.root(animation);
		}
		
		return didReact;
	}

	public void showObjectFromRoot(BagObject object, boolean animated) {
		// Resets to root without animation first, so the object is pushed directly above the list
		// or the home page.
		root(false);
		showObject(object, animated);
	}

	public void refreshBagObjectsViews() {
		
		int nb = flipper.getChildCount();			
		
		for (int i = 0 ; i < nb ; i++) {
			View view = flipper.getChildAt(i);
			
			// Exact class match, so subclasses of BagObjectsView are not refreshed.
			if (view.getClass().equals(BagObjectsView.class)) {
				((BagObjectsView)view).updateUI();
			}
		}
	}
	
	public void refreshGold() {
		
		int nb = flipper.getChildCount();			
		
		for (int i = 0 ; i < nb ; i++) {
			View view = flipper.getChildAt(i);
			
			// List pages only need their adapter redrawn; HTML object pages re-render so any gold
			// shown in them updates.
			if (view.getClass().equals(BagObjectsView.class)) {
				((ArrayAdapter)((BagObjectsView)view).bagListView.getAdapter()).notifyDataSetChanged();
			} else if (view.getClass().equals(HtmlObjectView.class)) { 
				((HtmlObjectView)view).refresh();
			}
		}
	}
	
	@Override
	protected void registerReceiver() {
		super.registerReceiver();
		
		// Created once and reused, so both filters below deliver to the same receiver.
		if (receiver == null) {
			receiver = new ActivityReceiver(this);
		}
		getActivity().registerReceiver(receiver, new IntentFilter(ActivityReceiver.GOLD_CHANGED_INTENT));
		getActivity().registerReceiver(receiver, new IntentFilter(ActivityReceiver.OBJECTS_CHANGED_INTENT));
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
	}
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(Settings.getLayoutId("jdp_bag"), container, false);
    } 
    
    @Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The flipper is looked up before checkStartngView and playedCircuitChanged, because both
		// use it.
		super.onActivityCreated(savedInstanceState);

		flipper = (ViewFlipper) getView().findViewById(Settings.getResourceId("jdp_bagviewflipper"));
		
		checkStartngView();
		playedCircuitChanged();		
	}

    public void playedCircuitChanged() {
    	Circuit c = Settings.getInstance().playedCircuit;
    	// With no played circuit, nothing is rebuilt and the current pages stay.
    	if (c != null) {
	    	flipper.removeAllViews();
	    	// Reset because every page was just removed; push presumably rebuilds the level from
	    	// here.
	    	topLevel = -1;
	    	            	
	        CircuitController circuitController = c.controller;
	        ArrayList<BagObject> bagObjects = circuitController.bagObjects;	
	
	        // Reordering happens before the list view is built, so the list shows the new order.
	        circuitController.reorderObjectsIfNeeded();
	
	        BagObjectsView view = new BagObjectsView(getActivity(), bagObjects);
			backToIndex(0, false);
	        push(view, false);
	                
	        // Pushes the home object above the list, so root and canPop treat index 1 as the
	        // bottom.
	        if (c.homeObjectId > 0) {
	        	showObject(c.controller.getObjectWithId(c.homeObjectId), false);
	        }   
    	}
    	
    }
    
    public void goldChanged() {
    	refreshGold();
    }
    
    public void objectsChanged() {
    	refreshBagObjectsViews();
    }
    
    @Override
    public void event(String event, Intent intent) {
    	// Actions without a match are ignored.
    	if (event.equals(ActivityReceiver.PLAYED_CIRCUIT_CHANGED_INTENT)) {
    		playedCircuitChanged();
    	} else if (event.equals(ActivityReceiver.OBJECTS_CHANGED_INTENT)) {
    		objectsChanged();
    	} else if (event.equals(ActivityReceiver.GOLD_CHANGED_INTENT)) {
    		goldChanged();
    	}
    }

	
	public ArrayList<BagObject> getCurrentlySelectedList() {
		// Scans from the top page down, so the list nearest the top wins. For example, with pages
		// [list, html, list2], this returns list2's items.
		int i = flipper.getChildCount();
		
		while (i-- > 0) {
			View view = flipper.getChildAt(i);
				
			if (view.getClass().equals(BagObjectsView.class)) {
				// Returns a fresh list filled from the adapter, so callers can change it without
				// touching the view. Returns null when no list page exists.
				ArrayList<BagObject> ret = new ArrayList<BagObject>();
				int count = ((ArrayAdapter)((BagObjectsView)view).bagListView.getAdapter()).getCount();
				for (int j = 0 ; j < count ; j++) {
					ret.add((BagObject) ((ArrayAdapter)((BagObjectsView)view).bagListView.getAdapter()).getItem(j));
				}
				return ret;
			}
		}
	
		return null;
	}    
    
}
