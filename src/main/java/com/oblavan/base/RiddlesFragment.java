/*
 * Shows the played circuit's riddles as a list in flipper child 0 and opens a RiddleView for a
 * tapped riddle unless it is locked. playedCircuitChanged runs after the view is created and on
 * PLAYED_CIRCUIT_CHANGED events. It returns to child 1, rebinds the list and reopens the last
 * played riddle, or else the next unsolved unlocked one. Visibility from onResume and top-level
 * changes goes to a RiddleView at the top level.
 */
package com.oblavan.base;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;

import java.util.ArrayList;

public class RiddlesFragment extends EngineFlipperFragment implements AdapterView.OnItemClickListener {

	@Override
	public void initNavBar(NavBarView navbar) {
		super.initNavBar(navbar);
	}
	
	@Override
	protected void updateNavBarButtons(NavBarView navbar) {
		super.updateNavBarButtons(navbar);
	    updateNavBarBackButtonFirstTab(navbar);
	}
	
    @Override
    protected boolean CanShowNavBarShowMapButton() {
    	// The map button shows when the played circuit's showNavbarMapButton is above 0.
    	return Settings.getInstance().playedCircuit.showNavbarMapButton>0;
    }
	
   @Override
    protected void updateTopLevel() {
    	super.updateTopLevel();
    	topLevelGotVisible();
    }
	
	@Override
	public void onResume() {
		super.onResume();
		gotVisible();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	
	
	public void gotVisible() {
		topLevelGotVisible();
	}
	
	protected void topLevelGotVisible() {
		View v=flipper.getChildAt(topLevel);

		// Exact class match, so only a plain RiddleView is told it became visible, not a subclass.
		if (v.getClass().equals(RiddleView.class)) {
			RiddleView rv=(RiddleView)v;
			rv.gotVisible();
		}
	}

	@Override
	public boolean canPop() {
   	    // Child 1 is the lowest level navigation returns to, so popping is allowed only above it.
   	    return flipper.getDisplayedChild()>1;
	}
	 
	@Override
	public boolean root(boolean animated) {
		return backToIndex(1, animated);
	}
    
	private class RiddlesAdapter extends ArrayAdapter<CircuitRiddle> {
	    private ArrayList<CircuitRiddle> items;

	    public RiddlesAdapter(Context context, int textViewResourceId, ArrayList<CircuitRiddle> items) {
	        super(context, textViewResourceId, items);
	        this.items = items;
	    }

	    @Override 
	    public View getView(int position, View convertView, ViewGroup parent) {
	            View v = convertView;
	            // Reuses a recycled row when given; the background and bottom text are set on
	            // every call so a reused row keeps no old state.
	            if (v == null) {
	                LayoutInflater vi = (LayoutInflater)getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	                v = vi.inflate(Settings.getLayoutId("jdp_riddlesrow"), null);
	            }
	            
	            Drawable d;
	            d=Settings.getInstance().getBackgroundRow();
	            v.setBackgroundDrawable(d);
	            
	            CircuitRiddle o = items.get(position);
	            if (o != null) {
	            	ImageView img=(ImageView)v.findViewById(Settings.getResourceId("jdp_status")); 
	                img.setImageDrawable(Settings.getDrawable(o.controller.getStatusImagePath(false)));
	                TextView tt = (TextView) v.findViewById(Settings.getResourceId("jdp_toptext"));
	                TextView bt = (TextView) v.findViewById(Settings.getResourceId("jdp_bottomtext"));
	                if(tt != null){
	                      tt.setText(""+o.title);                            
	                }
	                if(bt != null){
	                      bt.setText("");
	                }
	            }
	            return v;
	    }
	}	
	
	private ListView riddlesListView;
	 
	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// Taps count only while child 0 is shown. The position indexes playedCircuit.riddles, the
		// same list the adapter was built on.
		if (flipper.getDisplayedChild()==0) {
			CircuitRiddle item=Settings.getInstance().playedCircuit.riddles.get(position);
			// Locked riddles stay closed; an unlocked one is marked played before its view is
			// pushed.
			if (!checkRiddleLocked(item)) {
			  item.controller.played();
			  push(new RiddleView(getActivity(),item),true);
			}
		}
	}
	
    @Override
    public void onDestroyView() {
    	super.onDestroyView();
    }
  
	  @Override
	  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	      return inflater.inflate(Settings.getLayoutId("jdp_riddles"), container, false);
	  }
	  
      @Override
      public void onActivityCreated(Bundle savedInstanceState) {
    	  super.onActivityCreated(savedInstanceState);
    	  // The flipper must be assigned before checkStartngView and playedCircuitChanged, since
    	  // root uses it.
    	  flipper=(ViewFlipper)getView().findViewById(Settings.getResourceId("jdp_riddlesviewflipper"));
    	  checkStartngView();
     	  riddlesListView=(ListView)getView().findViewById(Settings.getResourceId("jdp_riddleslistview"));
     	  riddlesListView.setOnItemClickListener(this);
     	  playedCircuitChanged();
      }
	 
	  public void playedCircuitChanged() {
	  	  root(false);
		  Circuit c=Settings.getInstance().playedCircuit;
		  // The list is bound only when noRiddleTab is 1 or less; otherwise any earlier adapter
		  // stays and no riddle is opened.
		  if (c.noRiddleTab<=1) {
		    RiddlesAdapter adapter = new RiddlesAdapter(getActivity(), Settings.getLayoutId("jdp_riddlesrow"), c.riddles);
            riddlesListView.setAdapter(adapter);
          
		    // The chosen default is stored as the last played riddle, so later calls reopen the
		    // same one.
		    if (c.controller.lastPlayedRiddle==null) {
            	// If no last played riddle, we take first unlocked and unsolved, or null
            	c.controller.lastPlayedRiddle = c.controller.getNextUnsolvedUnlockedRiddle(null);
            }
        
            if (c.controller.lastPlayedRiddle!=null) {
            	showRiddle(c.controller.lastPlayedRiddle);
            }
		  }
	  }

	  @Override
	  public void event(String eventName, Intent intent) {
		  // Other event names are ignored.
		  if (eventName.equals("com.oblavan.base.PLAYED_CIRCUIT_CHANGED")) {
		     playedCircuitChanged();  
		  }
	  }
}
