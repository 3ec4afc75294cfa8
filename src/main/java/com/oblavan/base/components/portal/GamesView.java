/*
 * Shows circuits in an expandable list with up to two sections: the player's library, which exists
 * only when the search bar is shown, and search results. The constructor inflates the layout, sets
 * up the connect button and the search bar, and then shows the given results or loads the library.
 * Searches go to the SearchDownloader with this view as callback, and result lists reach
 * setSearchResult, which stores them in circuits before updateGames rebuilds the adapter. The
 * circuits list and the sections list share one index layout: with the search bar shown, 0 is the
 * library and 1 is search; without it, 0 is search. Tapping a special link either pushes a new
 * GamesView or runs a new search, saving the previous query on keyStack for back(); tapping any
 * other circuit pushes a game detail view.
 */
package com.oblavan.base.components.portal;

import android.content.Context;
import android.graphics.LightingColorFilter;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.Button;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavan.base.AppManager;
import com.oblavan.base.FlipperActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.SearchBarView;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.CircuitSearchable;
import com.oblavan.base.network.SearchDownloader;
import com.quavadex.baladenigm.ui.ConnexionActivity;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

// liste des jeux : bibliothèque du joueur et résultats de recherche
public class GamesView extends LinearLayout implements  ExpandableListView.OnChildClickListener, CircuitSearchable, SearchBarView.SearchBarDelegate{

	/**
	 * Reruns the most recently saved query and then pops it, returning true so the caller knows
	 * back was handled here; with an empty stack it returns false and the caller must handle back
	 * itself.
	 */
	public boolean back()
	{
		boolean rv= false;
		if (this.keyStack.size()>0)
		{
			searchLaunch(this.keyStack.get(this.keyStack.size()-1));
			this.keyStack.remove(this.keyStack.size()-1);
			rv= true;
		}

		return rv;
	}
	

	/**
	 * Queries saved before a non-push special link replaced them, with the most recent one last.
	 */
	protected ArrayList<String> keyStack;
	protected String lastSearchQuery="";
	
	/**
	 * Compared with each tapped circuit's ID to build the flag passed to the detail view; -1 from
	 * the short constructor.
	 */
	protected int fromCircuitLinkId;
	protected int fromPlayerId;
	/**
	 * Stays null when the context is not a FlipperActivity, yet toasts, pushes and the adapter
	 * context all use it.
	 */
	private FlipperActivity activity;
	protected SearchBarView searchBar;

	/**
	 * The first updateGames expands every group; later calls restore the expand state the user
	 * left.
	 */
	boolean expandGroupsfirstTimeDone=false;
	/**
	 * Built once, on the first updateGames, so its size and order are fixed for the life of the
	 * view.
	 */
	private List<String> sections=null;
	/**
	 * Outer index is the group position, inner index the child position, matching the adapter's
	 * groups.
	 */
	private List<List<CircuitShort>> circuits;
	protected ExpandableListView listView;
	protected SearchDownloader searchDownloader;
	protected boolean showSearchBar= true;
	
	
	/**
	 * search enables querying the server; showSearch decides both whether the bar is visible and
	 * whether a library section exists; circuitLinkId and playerId are only handed on to detail
	 * views and child GamesViews.
	 */
	public GamesView(Context context, ArrayList<CircuitShort> results, boolean search, boolean showSearch, String initKeyWord, boolean visibleKeyWord, int circuitLinkId, int playerId)
	{
		super(context);

		fromCircuitLinkId= circuitLinkId;
		fromPlayerId= playerId;
		
		if(FlipperActivity.class.isAssignableFrom(context.getClass()))
		{
			this.activity = (FlipperActivity) context ;
		}
		
		this.keyStack= new ArrayList<String>();
		
		 LayoutInflater inflater;
		 inflater= (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		 inflater.inflate(Settings.getLayoutId("jdp_games"), this);
		 
		 Button connect= (Button)this.findViewById(Settings.getResourceId("jdp_button_connect"));
		 if (AppManager.getInstance().isAppQuavadex())
		 {
			 // LightingColorFilter multiplies the button background by the first colour and adds
			 // the second, tinting it for this app variant.
			 connect.getBackground().setColorFilter(new LightingColorFilter(0xFFAA3388, 0xFFA03080));
			 connect.setOnClickListener(new OnClickListener() {
		 			@Override
		 			public void onClick(View v) {
		 				
		 				//open connexion activity
		 				ConnexionActivity.launchFrom(Settings.getInstance().portalActivity);
		 			}
		 		});
		 }
		 else
		 {
			 connect.setVisibility(View.GONE);
		 }
		 
		 // Must be set before setSearchResult or updateMyGames below, since both pick the section
		 // layout from it.
		 this.showSearchBar= showSearch;
		 
		 searchBar= (SearchBarView)this.findViewById(Settings.getResourceId("jdp_search_bar"));
		 
		 if (search)
		 {
			 // The bar is hidden but the search still runs, so a key-driven list works without
			 // user input; setSearchResult then also skips the no-results toast because the bar is
			 // GONE.
			 if (!showSearch)
				 searchBar.setVisibility(View.GONE);
			 
			 searchBar.delegate= this;

			 // client http de recherche sur le serveur 
			 searchDownloader= new SearchDownloader();
			 
			 // The initial keyword is typed into the bar only when visibleKeyWord is true.
			 searchLaunch(initKeyWord, visibleKeyWord);
		 }
		 else
			 searchBar.setVisibility(View.GONE);

		 
		 listView = (ExpandableListView)findViewById(Settings.getResourceId("jdp_gameslistview"));
		 listView.setOnChildClickListener(this);
		 
		// Listview Group click listener
		 listView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
		 
		     @Override
		     public boolean onGroupClick(ExpandableListView parent, View v,
		             int groupPosition, long id) {
		 
		    	 // Expansion is toggled here and true is returned so the list's default
		    	 // group-click handling does not toggle it a second time; API 14 and later animate
		    	 // the expansion.
		    	 if (!parent.isGroupExpanded(groupPosition)) 
		    	 {
		    		    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) { 
		    		    	parent.expandGroup(groupPosition,true);
		    		    } else {
		    		    	parent.expandGroup(groupPosition);
		    		    }
		    	 }
		    	 else
		    		 parent.collapseGroup(groupPosition);
		    	 
		         return true;
		     }
		 });
		 
		 //initializing the circuits list with the player circuits
		 
		 if (results!=null)
			 this.setSearchResult(results);
		 else
			 this.updateMyGames();
	}

	/**
	 * Search bar shown, empty initial keyword, and -1 for both ids.
	 */
	public GamesView(Context context, ArrayList<CircuitShort> results, boolean search)
	{
		this(context, results, search, true, "",true, -1, -1);
	}
	
	public void updateWithData(ArrayList<CircuitShort> searchDataTmp) {
		this.setSearchResult(searchDataTmp);
	}
	
	/**
	 * Search bar entry point; the keyword always stays visible in the field.
	 */
	@Override
	public void searchLaunch(String searchKeyWord) {
		this.lastSearchQuery= searchKeyWord;
		this.searchLaunch(searchKeyWord, true);
	}

	public void searchLaunch(String searchKeyWord, boolean visibleKeyWord) {
		// Recorded before sending so onChildClick can push it onto keyStack if a link replaces
		// this search.
		this.lastSearchQuery= searchKeyWord;

		this.searchBar.searchStarted();
		
		if (visibleKeyWord)
			this.searchBar.setTextField(searchKeyWord);
		
	   	//envoyer au serveur
    	this.searchDownloader.searchOnThread(searchKeyWord, this);
    
    }
	
	/**
	 * A null list means the server could not be reached and an empty list means no results; both
	 * only show a toast and leave the current list untouched. Otherwise the list fills the search
	 * slot: with the bar shown and circuits still null this builds [library, list], and later
	 * calls replace index 1.
	 */
	public void setSearchResult(final ArrayList<CircuitShort> list)
	{
		this.searchBar.searchCompleted();
		
		if (list== null)
		{
            Toast toast = Toast.makeText(activity, Settings.getString("jdp_CantReachServer"), Toast.LENGTH_SHORT);
            toast.show();      		
		}
		else
		if (list.size()==0)
		{
			if (this.searchBar.getVisibility()!=View.GONE)
			{
	            Toast toast = Toast.makeText(activity, Settings.getString("jdp_NoResults"), Toast.LENGTH_SHORT);
	            toast.show();      			
			}
		}
		else
		{
			//update GamesView list
			
			List<List<CircuitShort>> updateData= this.circuits;
			
			// The first result builds the outer list in the same order updateGames will use for
			// section titles.
			if (updateData== null)
			{
				updateData= new ArrayList<List<CircuitShort>>();
				if (this.showSearchBar)
					updateData.add(Settings.getInstance().getLibraryShortCircuitsReverse());
				updateData.add(list);
			}
			else
			{
				// Without the search bar there is no library section, so search results sit at
				// index 0.
				if (!this.showSearchBar)
					updateData.set(0, list);
				else
					updateData.set(1, list);
			}
						
			//on update le gameview
			this.updateGames(updateData);
		}

	}

	//recharge les jeux
	public void updateMyGames()
	{					
		// Does nothing without the search bar, since that layout has no library section. On first
		// use it builds [library, empty list] so the search section already exists, empty; later
		// it replaces only index 0 and keeps the current results.
		if (this.showSearchBar)
		{
			List<List<CircuitShort>> updateData= this.circuits;
			
			if (updateData== null )
			{
				updateData= new ArrayList<List<CircuitShort>>();
				updateData.add(Settings.getInstance().getLibraryShortCircuitsReverse());
				updateData.add(new ArrayList<CircuitShort>());
			}
			else
			{
				updateData.set(0, Settings.getInstance().getLibraryShortCircuitsReverse());
			}
	
			//update the view with the loaded data
			this.updateGames(updateData);
		}
	}
	
	/**
	 * Builds a new adapter on every call by pairing sections.get(i) with updateData.get(i), so
	 * updateData needs at least as many entries as there are sections.
	 */
	public void updateGames(List<List<CircuitShort>> updateData)
	{
		this.circuits= updateData;
		
	    //rebuild the entire list of games
	    //sections is an ordered list of strings
		if (this.sections==null)
		{
			this.sections= new ArrayList<String>();
			if (this.showSearchBar)
			{
				this.sections.add(Settings.getString("jdp_MyLibrary"));
			}
			this.sections.add(Settings.getString("jdp_Search"));	
		}

		HashMap<String, List<CircuitShort>> hash= new HashMap<String, List<CircuitShort>>();
		for (int i=0; i<this.sections.size(); i++)
			hash.put(this.sections.get(i), updateData .get(i));
		
		ExpandableGamesAdapter adapter = new ExpandableGamesAdapter(this.activity, this.sections, hash);
		
		
		//memorize expand state
		ArrayList<Boolean> groupsExpandedMemo= new ArrayList<Boolean>();
		
		// Expand state is read from the old adapter before setAdapter resets it; the memo is
		// filled only after the first pass, when groups exist to query.
		if (this.expandGroupsfirstTimeDone)
			for (int i=0; i<this.sections.size(); i++)
				groupsExpandedMemo.add(listView.isGroupExpanded(i));
		
		listView.setAdapter(adapter);
		
		if (!this.expandGroupsfirstTimeDone)
		{
			this.expandGroupsfirstTimeDone=true;			
			for (int i=0; i<this.sections.size(); i++)
				listView.expandGroup(i);
		}
		else
		{
			for (int i=0; i<this.sections.size(); i++)
				if (groupsExpandedMemo.get(i))
					listView.expandGroup(i);
		}
		// Replaces the default group indicator, because getGroupView draws its own open or closed
		// icon.
		listView.setGroupIndicator(Settings.getDrawable("jdp_nullimage"));
		
	}

	//refresh uniquement la liste
	public void updateUI()
	{
		// Redraws rows from the current adapter without rebuilding sections or data.
		if (this.listView != null && this.listView.getAdapter() != null)
			((BaseExpandableListAdapter) this.listView.getExpandableListAdapter()).notifyDataSetChanged();
	}
	
	// appelée sur un click sur un jeu de la liste
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		
		// Read before the clickability check and looked up with the adapter's own group and child
		// positions.
		CircuitShort circuit= this.circuits.get(groupPosition).get(childPosition);
		if (this.isClickable()){
			if (circuit.isSpecialLinkCircuit()){
				String key= circuit.authorURL;
				boolean push = false;
				// The five-character prefix marks a link that opens a new screen; for example
				// "push:abc" leaves the key "abc".
				if (key.startsWith("push:")) {
					push = true;
					key= key.substring(5);
				}
				if (push){
					// The pushed GamesView searches the key at once, with its search bar and
					// library section hidden and the key not shown, and keeps both ids.
					this.activity.push(new GamesView(this.activity, null, true, false, key, false, this.fromCircuitLinkId, this.fromPlayerId),true);
				}
				else{
					// The current query is saved so back() can run it again. The link key is not
					// shown; it becomes lastSearchQuery, so back from a further link returns to it.
					this.keyStack.add(this.lastSearchQuery);
					this.searchLaunch(key, false);
				}
					
			}
			else
			{
				// The detail view type depends on the app variant; the flag is true when this
				// circuit is the one the list was opened from.
				if(AppManager.getInstance().isFuret2()){
					this.activity.push(new GameViewF2(this.activity, circuit, (circuit.ID == fromCircuitLinkId), fromPlayerId, null),true);
				}
				else{
				 	this.activity.push(new GameView(this.activity, circuit, (circuit.ID == fromCircuitLinkId), fromPlayerId, null),true);
				}
			}
		}
		
		return false;
	}

	/**
	 * Holds child items
	 * 
	 */
	private class ExpandableGamesAdapter extends BaseExpandableListAdapter {
	
	    private Context context;
	    private List<String> expandableListTitle;
	    private HashMap<String, List<CircuitShort>> expandableListDetail;
	    
	    /**
	     * Group i shows the list stored under expandableListTitle.get(i); that title list is the
	     * view's own sections list, held by reference.
	     */
	    public ExpandableGamesAdapter(Context context, List<String> expandableListTitle,
	                          HashMap<String, List<CircuitShort>> expandableListDetail) {
	        this.context = context;
	        this.expandableListTitle = expandableListTitle;
	        this.expandableListDetail = expandableListDetail;
	    }
	
	    @Override
	    public Object getChild(int listPosition, int expandedListPosition) {
	        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition))
	                .get(expandedListPosition);
	    }
	
	    @Override
	    public long getChildId(int listPosition, int expandedListPosition) {
	        // The id is only the position inside the group, so ids repeat across groups, which
	        // agrees with hasStableIds returning false.
	        return expandedListPosition;
	    }
	
	    @Override
	    public View getChildView(int listPosition, final int expandedListPosition,
	            boolean isLastChild, View convertView, ViewGroup parent) {
	        
	    	CircuitShort c= (CircuitShort)this.getChild(listPosition, expandedListPosition);
	    	
	    	View view=null;
	    	
	    	// The Furet2 variant inflates and fills its own row layout here; other variants
	    	// delegate to GameRowView.
	    	if(AppManager.getInstance().isFuret2()){

		        view = convertView;
		        if (view == null) {
		            LayoutInflater inflater = (LayoutInflater) GamesView.this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		            view = inflater.inflate(Settings.getLayoutId("jdp_f2_gamesrow"), null);
		        }
		        
		        else
		        {
		        	//update icon
		        	ImageView img= (ImageView)view.findViewById(Settings.getResourceId("jdp_icon"));
		        	// A recycled row gets its icon blanked first so the previous circuit's icon
		        	// does not show through.
		        	img.setImageDrawable(Settings.getDrawable("jdp_nullimage"));
		        }
		        
		        Drawable drawable = getResources().getDrawable(Settings.getDrawableId("jdp_defaultbackgroundrow"));
		        
				view.setBackgroundDrawable(drawable);

				if (c!=null){
					ImageView img= (ImageView)view.findViewById(Settings.getResourceId("jdp_icon"));
					
					if(AppManager.getInstance().isFuret2()){
						img.setImageResource(Settings.getDrawableId(c.getf2GenreImage()));
					}
					else{	
						//icon
						if (!c.icon.equals(""))
						{
							//load icon
							if (Settings.getInstance().isCircuitOwnedAndDownloaded(c.ID))
							{
								Drawable d= Settings.getInstance().getDPIDrawable(c, c.icon);
								if (d!=null)
								{
									img.setImageDrawable(d);
								}
								else
									Settings.getInstance().drawableManager.fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString+"/"+c.icon ,img);
							}
							else
								Settings.getInstance().drawableManager.fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString+"/"+c.icon ,img);
						}
					}
					
					// Tinted with the circuit's difficulty colour further down.
					ImageView status= (ImageView)view.findViewById(Settings.getResourceId("jdp_status"));
					
					//title
					TextView tt= (TextView)view.findViewById(Settings.getResourceId("jdp_toptext"));
					TextView bt= (TextView)view.findViewById(Settings.getResourceId("jdp_bottomtext"));
					
					if (tt!=null)
					{
						tt.setText(""+c.title);
					}

					//rating
					RatingBar bar= (RatingBar)view.findViewById(Settings.getResourceId("jdp_ratingbar"));
					if (bar!=null)
					{
						bar.setRating(c.getQualityRating());
					}

					
					if(AppManager.getInstance().isFuret2()){
						//username
						TextView st= (TextView)view.findViewById(Settings.getResourceId("jdp_subtext"));
						if (st!=null)
						{
							st.setText(c.f2_user_name);
						}
						
						//difficulty
						if (bt!=null)
						{
							bt.setText(c.getf2DifficultyText());
						}
						status.setBackgroundColor(c.getf2DifficultyColor());
						
						//date
						TextView datet= (TextView)view.findViewById(Settings.getResourceId("jdp_datetext"));
						if (datet!=null)
						{
					        // f2_date is in seconds and Date wants milliseconds, so 2.5 becomes
					        // 2500; SimpleDateFormat formats in the default time zone.
					        Date date = new Date((long) (c.f2_date*1000.0));
					        SimpleDateFormat dt = new SimpleDateFormat("yyyy-MM-dd");
					        String date_return = dt.format(date);

							datet.setText(date_return);
						}
					}
					else if (bt!=null)
					{
						// A fixed switch decides whether rows show the subtitle or stay blank.
						if (AppManager.SHOW_LEGEND_IN_CIRCUIT_LIST) 
						{
							bt.setText(c.subtitle());
						}
						else
						{
							bt.setText("");
						}
					}
				}
	    	}
	    	else{

	    		// Recycled views are cast straight to GameRowView, since in this branch every
	    		// child row is created as one.
	    		GameRowView row= null;
	    		if (convertView!=null)
	    		{
	    			row= (GameRowView)convertView;
	    			view= row;
	    		}
	    		else
	    		{
	    			row= new GameRowView(GamesView.this.getContext(), null);
	    			view= row;
	    		}
	    		row.setCircuit(c, null);
	    	}
	        
	        return view;
	    }
	
	    @Override
	    public int getChildrenCount(int listPosition) {
	        return this.expandableListDetail.get(this.expandableListTitle.get(listPosition))
	                .size();
	    }
	
	    @Override
	    public Object getGroup(int listPosition) {
	        return this.expandableListTitle.get(listPosition);
	    }
	
	    @Override
	    public int getGroupCount() {
	        return this.expandableListTitle.size();
	    }
	
	    @Override
	    public long getGroupId(int listPosition) {
	        return listPosition;
	    }
	
	    @Override
	    public View getGroupView(int listPosition, boolean isExpanded,
	            View convertView, ViewGroup parent) {

	        String listTitle = (String) getGroup(listPosition);
	        if (convertView == null) {
	            LayoutInflater layoutInflater = (LayoutInflater) this.context.
	                    getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            convertView = layoutInflater.inflate(Settings.getLayoutId("jdp_listsection"), null);
	        }
	        
	        ImageView icon= (ImageView)convertView.findViewById(Settings.getResourceId("jdp_listsectionicon"));
	        
	        // The header icon follows the list's current expand state, so it updates whenever the
	        // group is redrawn.
	        if(GamesView.this.listView.isGroupExpanded(listPosition)){
	        	icon.setImageDrawable(Settings.getDrawable("jdp_listheaderopened"));
	        }
			else{
				icon.setImageDrawable(Settings.getDrawable("jdp_listheaderclosed"));
			}
	        
	        TextView listTitleTextView = (TextView) convertView
	                .findViewById(Settings.getResourceId("jdp_listsectiontitle"));
	        listTitleTextView.setTypeface(null, Typeface.BOLD);
	        listTitleTextView.setText(listTitle);
	        
	        // A search-only view has one section, so its title is hidden.
	        if (this.expandableListTitle.size()<=1) 
	        {
	        	listTitleTextView.setVisibility(GONE);
	        }
	        else
	        {
	        	listTitleTextView.setVisibility(VISIBLE);
	        }
	        return convertView;
	    }
	
	    @Override
	    public boolean hasStableIds() {
	        return false;
	    }
	
	    @Override
	    public boolean isChildSelectable(int listPosition, int expandedListPosition) {
	        return true;
	    }
	}
}
