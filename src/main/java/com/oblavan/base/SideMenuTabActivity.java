/*
 * Provides a tab activity with a side drawer menu, hidden test-mode buttons and small fragment
 * transaction helpers. initDrawer must run after the layout is set and before either open call,
 * because it looks up every view the menus use. openMenuLeft and openMenuRight set the title
 * button icon for their side, then openMenu builds a fresh adapter over the given DrawerMenuItem
 * list and opens the drawer there. The adapter draws each row and also handles its clicks: it runs
 * the item's action, then closes the drawer. The drawer is locked closed, so it opens only through
 * these calls.
 */
package com.oblavan.base;

import android.app.Fragment;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.app.TabActivity;
import android.content.Context;
import android.graphics.Color;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import common.utils.MeasureUtils;
import common.utils.eventLogger.EventLogger;

import java.util.ArrayList;

public class SideMenuTabActivity extends TabActivity {

	/**
	 * Callback run when its drawer row is tapped.
	 */
	public interface DrawerAction {
		public void perform();
	}
	public static class DrawerMenuItem {
		public String iconPath;
		public String text;
		
		/**
		 * May be null, in which case perform does nothing.
		 */
		DrawerAction action;
		
		/**
		 * Row height in dp, from which getView sizes the icon and text.
		 */
		public int height = 62;
		
		public DrawerMenuItem(String iconPath, String text, DrawerAction action) {
			this.iconPath = iconPath;
			this.text = text;
			this.action = action;
		}
		
		public DrawerMenuItem(String iconPath, String text, int height, DrawerAction action) {
			this(iconPath, text, action);
			this.height = height;
		}

		public void perform() {
			if (action != null)
				action.perform();
		}

	}

	protected TextView drawerTitle;
	protected ImageButton drawerTitleButton;
	protected ListView drawerList;
	protected DrawerLayout drawerLayout;
	protected ViewGroup sideMenuContainer;

	/**
	 * Count of consecutive taps that alternated between the two hidden buttons, and the index of
	 * the last one tapped; -1 means none yet, so the first tap on either button counts.
	 */
	protected int cheatIndex = 0;
	protected int cheatLast = -1;

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	// Six taps alternating between the two hidden buttons toggle test mode
	protected void clickedCheatButton(int index) {
		// Trace from the start: left, right, left, right, left, right raises cheatIndex from 1 to
		// 6 and toggles test mode. Left, left resets the count to 0 but keeps left as the last
		// button, so a following right counts as 1.
		if (index != cheatLast) {
			cheatLast = index;
			cheatIndex++;
		}
		else {
			cheatIndex = 0;
		}
		
		if (cheatIndex >= 6) {
			cheatIndex = 0;

			EventLogger.getInstance().addEvent("Test mode ON");
			// This is a toggle, so repeating the sequence switches test mode back; counting
			// restarts at 0 afterwards.
			Settings.getInstance().toggleTestMode();
		}
	}
	
	public void initDrawer() {
		drawerLayout = (DrawerLayout) findViewById(Settings.getResourceId("jdp_sidemenu_layout"));
		drawerTitle = (TextView)findViewById(Settings.getResourceId("jdp_sidemenutitle"));
		drawerList = (ListView)findViewById(Settings.getResourceId("jdp_side_drawer"));
		sideMenuContainer = (ViewGroup) findViewById(Settings.getResourceId("jdp_sidemenu"));
		drawerTitleButton = (ImageButton) findViewById(Settings.getResourceId("jdp_sidemenutitlebutton"));

		// Locking it closed stops the user from swiping the drawer open, while openDrawer below
		// still opens it from code.
		drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);

			sideMenuContainer.setBackgroundColor(Color.WHITE);
			drawerList.setBackgroundColor(Color.WHITE);

		drawerTitleButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The title button only closes the drawer; the menus open from code.
				drawerLayout.closeDrawers();
			}
		});
		
		Button leftCheatButton = (Button)findViewById(Settings.getResourceId("jdp_cheatbuttonleft"));
		Button rightCheatButton = (Button)findViewById(Settings.getResourceId("jdp_cheatbuttonright"));

		leftCheatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickedCheatButton(0);
			}
		});
		
		rightCheatButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				clickedCheatButton(1);
			}
		});
}
	
	public void openMenuLeft(String title, ArrayList<DrawerMenuItem> data) {
		EventLogger.getInstance().addEvent("Open left menu");

		drawerTitleButton.setImageDrawable(Settings.getDrawable("jdp_sidemenuleft"));
		openMenu(Gravity.LEFT, title, data);
	}
	
	public void openMenuRight(String title, ArrayList<DrawerMenuItem> data) {
		EventLogger.getInstance().addEvent("Open right menu");

		drawerTitleButton.setImageDrawable(Settings.getDrawable("jdp_sidemenuright"));
		openMenu(Gravity.RIGHT, title, data);
	}

	protected void openMenu(int whereLeftOrRight, String title, ArrayList<DrawerMenuItem> data) {
		// A null or empty title hides the title view instead of leaving a blank line.
		if (title != null && title.length() > 0) {
			drawerTitle.setVisibility(View.VISIBLE);
			drawerTitle.setText(title);
		}
		else {
			drawerTitle.setVisibility(View.GONE);
		}
		
		// A new adapter is made on each open, holding the caller's list by reference, and it is
		// also the click listener, so clicks index the same list the rows were drawn from.
		SideMenuListAdapter adapter = new SideMenuListAdapter(this, Settings.getLayoutId("jdp_sidemenurow"), data);
		drawerList.setAdapter(adapter);
		drawerList.setOnItemClickListener(adapter);

		drawerLayout.openDrawer(whereLeftOrRight);
	}
	
	private class SideMenuListAdapter extends ArrayAdapter<DrawerMenuItem> implements AdapterView.OnItemClickListener {

		private ArrayList<DrawerMenuItem> items;

		public SideMenuListAdapter(Context context, int textViewResourceId, ArrayList<DrawerMenuItem> items) {
			super(context, textViewResourceId, items);
			this.items = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;

			if (v == null) {
				LayoutInflater vi = (LayoutInflater)getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(Settings.getLayoutId("jdp_sidemenurow"), null);
			}
			else {
				ImageView image = (ImageView)v.findViewById(Settings.getResourceId("jdp_sidemenuicon"));
				// A reused row first gets the placeholder icon, so the previous item's image does
				// not stay visible before the new one is fetched.
				image.setImageDrawable(Settings.getDrawable("jdp_nullimage"));
			}

			v.setBackgroundColor(Color.WHITE);

			DrawerMenuItem menuItem = items.get(position);

			if (menuItem != null) {
				ImageView image = (ImageView)v.findViewById(Settings.getResourceId("jdp_sidemenuicon"));
				if (menuItem.iconPath != null && menuItem.iconPath.length() > 0 ) {
					image.setVisibility(View.VISIBLE);
					Settings.getInstance().drawableManager.bestFetchDrawableOnThread(menuItem.iconPath, image);
				}
				else {
					// Without an icon path the image takes no space and the text uses the row.
					image.setVisibility(View.GONE);
				}			
				
				TextView text = (TextView)v.findViewById(Settings.getResourceId("jdp_sidemenutext"));
				text.setText(menuItem.text);

				// With the default height of 62, the icon is 62 - 2*2 = 58 dp square with 2 dp
				// margins on each side, filling the 62 dp row; the text is also 58 dp tall.
				int pad = 2;
				int marginInPixels = MeasureUtils.dipToPixel(pad);
				
				LinearLayout.LayoutParams layoutParams = (LinearLayout.LayoutParams)image.getLayoutParams();
				layoutParams.height =  MeasureUtils.dipToPixel(menuItem.height-2*pad);
				// Width equal to height keeps the icon square.
				layoutParams.width = layoutParams.height;
				layoutParams.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
				image.setLayoutParams(layoutParams);

				LinearLayout.LayoutParams textLayoutParams = (LinearLayout.LayoutParams)text.getLayoutParams();
				textLayoutParams.height =  MeasureUtils.dipToPixel(menuItem.height-2*pad);
				textLayoutParams.setMargins(marginInPixels, marginInPixels, marginInPixels, marginInPixels);
				text.setLayoutParams(textLayoutParams);
			}
			return v;
		}

		@Override
		public void onItemClick(AdapterView<?> l, View v, int position, long id) {
			// The logged id is the position, since ArrayAdapter uses the position as the item id;
			// the drawer closes only after the action has run.
			DrawerMenuItem menuItem = items.get(position);
			menuItem.perform();
			EventLogger.getInstance().addEvent("Click on item " + id);
			drawerLayout.closeDrawers();
		}

	}

	/**
	 * Adds without a back-stack entry, so back does not undo it; when animated, the fragment fades
	 * in.
	 */
	protected void addFragment(int viewId, Fragment fragment, String fragmentTag, boolean animated) {
		FragmentManager fragmentManager = this.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

		if (animated)
			fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);

		fragmentTransaction.add(viewId ,fragment, fragmentTag);

		fragmentTransaction.disallowAddToBackStack();
		fragmentTransaction.commit();
	}

	protected void replaceFragment(int viewId, Fragment fragment, String fragmentTag, String stackStateName) {
		FragmentManager fragmentManager = this.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    fragmentTransaction.replace(viewId, fragment, fragmentTag);
	    // Recorded on the back stack under stackStateName, so back reverses the replacement.
	    fragmentTransaction.addToBackStack(stackStateName);
	    fragmentTransaction.commit();
	}
	
	protected void removeFragment(Fragment fragment) {
		FragmentManager fragmentManager = this.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
	    // Not put on the back stack, so back cannot undo the removal.
	    fragmentTransaction.remove(fragment);
	    fragmentTransaction.commit();
	}

	/**
	 * Shows or hides with an optional fade, committing a transaction only when the state actually
	 * changes.
	 */
	protected void showHideFragment(Fragment fragment, boolean show, boolean animated) {
		// Nothing to do when the fragment is already in the requested state
		if (show != fragment.isHidden()) return;
		
		FragmentManager fragmentManager = this.getFragmentManager();
		FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();
		if (animated)
			fragmentTransaction.setCustomAnimations(android.R.animator.fade_in, android.R.animator.fade_out);
		
		if (show)
			fragmentTransaction.show(fragment);
		else
			fragmentTransaction.hide(fragment);
		
		fragmentTransaction.commit();
	}

}
