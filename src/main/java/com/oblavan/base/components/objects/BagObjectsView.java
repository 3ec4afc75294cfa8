/*
 * Shows the player's bag as a list, with an optional search bar above it. The constructor finds
 * the flipper fragment from the hosting activity, inflates the layout and binds the list to a
 * BagAdapter over the given objects. objects holds the list currently shown, and allObjects holds
 * the full list the view was created with. Tapping a row opens that object in the flipper
 * fragment, with rapid repeat taps ignored. A search runs on a background thread that filters the
 * objects and then posts the result and a completion signal to the UI thread; starting a new
 * search interrupts the one already running.
 */
package com.oblavan.base.components.objects;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.oblavan.base.AppManager;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.EngineFlipperFragment;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.SearchBarView;
import com.oblavan.base.components.portal.GameRowView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.gamelogic.BagObjectController;

import common.utils.Misc;

import java.util.ArrayList;
import java.util.Date;

public class BagObjectsView extends LinearLayout implements AdapterView.OnItemClickListener, SearchBarView.SearchBarDelegate
{
  /**
   * This list backs the current adapter, and onItemClick positions index into it. A search
   * replaces it with its results.
   */
  private ArrayList<BagObject> objects;
  /**
   * The full list. An empty query restores it, and it is the search source when the folder-only
   * setting is on.
   */
  private ArrayList<BagObject> allObjects;
  public ListView bagListView;
  protected SearchBarView searchBar;
  /**
   * Holds the time of the last accepted click; it is null until the first one.
   */
  private Date lastClick;

  public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
  {

    // isClickable is the standard View clickable flag, so turning it off disables row taps.
    if (isClickable())
    {
      boolean go = false;
      
      // ignore clicks less than 2 seconds after the previous one
      Date currentDate = new Date();
      // The first tap is always accepted. After that, a tap counts only once more than the delay
      // has passed. With a delay of 2000 ms and an accepted tap at 9,000 ms, a tap at 10,500 is
      // ignored and one at 11,001 goes through.
      if (lastClick == null)
      {
        go = true;
      } else
        if (currentDate.getTime() > lastClick.getTime()+Settings.BAGOBJECTS_DOUBLECLICK_DELAY)
        {
          go = true;
        }
      
      if (go)
      {
        // Only accepted taps update lastClick, so a burst of ignored taps does not keep pushing
        // the window forward.
        lastClick = currentDate;

        // The position indexes objects, which is the list behind the adapter currently set,
        // including after a search.
        BagObject o = objects.get(position);
        flipperFragment.showObject(o, true);
      }
    }
  }
  
  /**
   * This stays null when the context is neither a JDPActivity nor an EngineActivity.
   */
  EngineFlipperFragment flipperFragment;
  
  public BagObjectsView(Context context, ArrayList<BagObject> bagObjects) 
  {
  super(context);

  if (context instanceof JDPActivity)
  {
      flipperFragment = ((JDPActivity)context).getEngineFlipperFragment();
  } else
      if (context instanceof EngineActivity)
      {
          flipperFragment = ((EngineActivity)context).getCurrentlyShownFlipperFragment();
      }
    
    // Both fields point to the same list at first; nothing is copied.
    objects = bagObjects ;
    allObjects = bagObjects;
    LayoutInflater layoutInflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    layoutInflater.inflate(Settings.getLayoutId("jdp_bagobjects"), this);
    bagListView=(ListView)findViewById(Settings.getResourceId("jdp_baglistview"));
    bagListView.setOnItemClickListener(this);
    BagAdapter adapter = new BagAdapter(context, objects);
    bagListView.setAdapter(adapter); 
    
    searchBar = (SearchBarView)findViewById(Settings.getResourceId("jdp_search_bar"));
    
    // The search bar is tinted with the played circuit's top color, but only while a circuit is
    // being played.
    if(Settings.getInstance().playedCircuit != null)
        searchBar.setBackgroundColor(Settings.getInstance().playedCircuit.topColor);
    
    // When the bar is hidden its delegate is never set, so the bar cannot start a search.
    if (!AppManager.SHOW_SEARCH_BAR_IN_BAG)
    {
      searchBar.setVisibility(View.GONE);
    } else {
        searchBar.delegate = this;
    }
    }
  
  /* Inner classes */
    
    private class BagAdapter extends ArrayAdapter<BagObject> 
    {

        /**
         * Holds the list this adapter shows, used to pick each row's type and object. The super
         * call passes -1 as the resource because getView builds its rows itself.
         */
        private ArrayList<BagObject> items;
        public BagAdapter(Context context, ArrayList<BagObject> items) {
                super(context, -1,items);
                this.items = items;
        }

        @Override
        public int getViewTypeCount() {
            // There are two row types: type 1 uses GameRowView for circuit links, and type 0 uses
            // BagObjectRowView for everything else. This lets the list recycle each kind
            // separately.
            return 2;
        }

        @Override
        public int getItemViewType(int position) {
            BagObject o = items.get(position);
            // 26: object linking to a game
            if(o.type == BagObject.OBJECT_TYPE_LINK_CIRCUIT)
                return 1;
            else
                return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
                View v = convertView;

                BagObject o = items.get(position);
                if(o.type == BagObject.OBJECT_TYPE_LINK_CIRCUIT)
                {
                    // The instanceof check replaces a recycled view that is of the other row
                    // class.
                    if (v == null || !(v instanceof GameRowView)) {
                        v = new GameRowView(getContext(), null);
                    }
                    GameRowView itemView = (GameRowView) v;
                    itemView.setCircuit(o.linkedCircuit, o);
                } else
                {
                    if (v == null || !(v instanceof BagObjectRowView)) {
                        v = new BagObjectRowView(getContext(), null);
                    }
                    BagObjectRowView itemView = (BagObjectRowView) v;
                    itemView.setObject(o);
                }
                return v;
        }
    }

    /**
     * This is the search thread currently running, and each searchLaunch replaces it.
     */
    Thread _searchThread = null;

    @Override
    public void searchLaunch(final String query) 
    {
      if (_searchThread != null) 
      {
        // interrupt only sets a flag. The old thread checks that flag before posting anything, so
        // its results are dropped.
        _searchThread.interrupt();
        _searchThread = null;
      }
      searchBar.searchStarted();
      
      _searchThread = new Thread(new Runnable() 
      {
      int i;
      String[] keys;
      
      @Override
      public void run () 
          {
      // The query is split on single spaces, and each key is normalized with Misc.stringforSearch
      // before matching.
      keys = query.split(" ");
      for (i=0;i<keys.length;i++) 
        {
        keys[i] = Misc.stringforSearch(keys[i]);
        }
      
      // With no circuit being played, no filtering happens and only the completion signal is
      // posted.
      if (Settings.getInstance().playedCircuit != null)
      {
          ArrayList<BagObject> res;
          // A query that is empty or all whitespace restores the full list without searching.
          if (query.trim().length() == 0)
            res = allObjects;
          else
          {
            // This setting chooses what to search: this view's own objects, or every bag object of
            // the played circuit.
            if (AppManager.BAG_SEARCH_FROM_FOLDER_SEARCH_THE_FOLDER_OBJECTS_ONLY)
              res = BagObjectController.searchInObjects(Settings.getInstance().playedCircuit, keys, allObjects, true);
            else
              res = BagObjectController.searchInObjects(Settings.getInstance().playedCircuit, keys, Settings.getInstance().playedCircuit.controller.bagObjects, true);
          }
          // A superseded search drops its result. isInterrupted() leaves the flag set for the check below.
          if (!Thread.currentThread().isInterrupted()) {
            Activity activity = (Activity) getContext();
            final ArrayList<BagObject> list = res;
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    // A null result shows a "no results" toast and leaves the current list
                    // unchanged.
                    if (list == null)
                    {
                          Toast toast = Toast.makeText(getContext(), Settings.getString("jdp_NoResults"), Toast.LENGTH_SHORT);
                          toast.show();
                    } else
                    {
                          // objects is reassigned along with the new adapter, so that tap
                          // positions match the filtered rows.
                          objects = list;
                          BagAdapter adapter = new BagAdapter(getContext(), objects);
                          bagListView.setAdapter(adapter); 
                    }
                }
            });
          }
      } 
      
      // Thread.interrupted() also clears the flag. A search that has been superseded skips
      // searchCompleted and leaves that signal to the newer search.
      if (!Thread.interrupted())
      {
      Activity activity = (Activity) getContext();
      activity.runOnUiThread(new Runnable() 
          {
              public void run() 
              {
                  searchBar.searchCompleted();
              }
          });
      }

            }
        });
        _searchThread.start();
    }

    public void updateUI() {
        // Redraws the rows from the current adapter's data, for example after an object's viewed
        // state has changed.
        if(bagListView != null && bagListView.getAdapter() != null)
            ((BagAdapter) bagListView.getAdapter()).notifyDataSetChanged();
    }
}
