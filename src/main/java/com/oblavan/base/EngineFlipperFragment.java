/*
 * Builds the game engine's screen stack on top of FlipperFragment. It fills the navigation bar
 * with riddle, back, map, home and dynamic-list buttons according to the played circuit. It opens
 * objects and riddles either by pushing a view onto the flipper or by rewinding to a view already
 * on it. Every riddle entry point first checks the lock, then marks the riddle as played, then
 * pushes a RiddleView. onResume and onPause toggle a visibility flag, so showRiddle can hold a
 * request in riddleToShow until the fragment is resumed. A receiver for played-circuit changes is
 * registered in onActivityCreated and unregistered in onDestroyView.
 */
package com.oblavan.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.objects.HtmlObjectView;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.riddles.RiddleContextView;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.gamelogic.DynamicListManager;

import java.util.ArrayList;

public class EngineFlipperFragment extends FlipperFragment implements
		ApplicationNotifiable {

	/**
	 * True between onResume and onPause; showRiddle reads it to decide whether to show a riddle
	 * now or defer it.
	 */
	protected boolean activityVisible = false;
	/**
	 * Riddle requested while the fragment was not visible; onResume shows it and clears it, so
	 * only the latest request is kept.
	 */
	protected CircuitRiddle riddleToShow = null;

	/**
	 * Set by registerReceiver; onDestroyView unregisters it only when it is non-null.
	 */
	protected ActivityReceiver receiver;
	
	/**
	 * Subclasses return false to suppress the riddles-list button even when the circuit enables
	 * it.
	 */
	public boolean canShowNavBarRiddlesList() {
		return true;
	}
	
	public boolean canShowNavBarOptions() {
		return true;
	}
	
	@Override
	public void initNavBar(NavBarView navBar) {
		super.initNavBar(navBar);

		Settings.initEngineNavBar(navBar);
		
		// The riddles button needs both this hook and a showRiddlesList value above zero on the
		// played circuit.
		if (canShowNavBarRiddlesList() && Settings.getInstance().playedCircuit.showRiddlesList > 0)
		{
			navBar.addImageButton(Settings.getDrawable("jdp_navbarriddlesbutton"),
					new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Settings.getInstance().engineActivity
									.showRiddlesMenu();
						}
					}, false, false, "riddlesbutton");
		}
		
		// Subclasses that return false from canShowNavBarOptions lose the menu button.
		if (!canShowNavBarOptions()) {
			navBar.hideMenuButton();
		}
	}

	// back button
	protected boolean CanShowNavBarShowMapButton()
	{
		// By default the "gomap" button stays off; subclasses returning true get it added by
		// updateNavBarBackButtonFirstTab.
		return false;
	}

	/**
	 * Shows back and hides any earlier starting-circuit button first. Back is hidden only when
	 * nothing can be popped, the fragment is the first tab or back may not pass through it, and
	 * neither quit mode applies. Example: first tab, one view on the flipper, all three AppManager
	 * flags false, so back disappears.
	 */
	public void updateNavBarBackButtonFirstTab(NavBarView navBar) {
		navBar.showBackButton();
		navBar.showButtonWithTag("backtostartingcircuit", false);
		
		if (!canPop() && 
				(Settings.getInstance().engineActivity.isFragmentThefirstTab(this) ||
				!AppManager.BACK_GAME_PASS_THROUGH_FIRST_TAB) &&
				!AppManager.BACK_GAME_MENU_QUIT &&
				!AppManager.CAN_QUIT_APP_WITH_BACK)
		{			
			navBar.hideBackButton();
			
			// When a single-game ID is set (above zero) and a different circuit is being played, a
			// button relaunching that game takes back's place.
			int singleGameID = AppManager.getInstance().getSingleGameID();
			if (singleGameID > 0 && Settings.getInstance().playedCircuit.ID != singleGameID) {
				navBar.addImageButton(Settings.getDrawable("jdp_navbarbackstartingcircuitbutton"), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Settings.getInstance().launchGame(singleGameID, null, false);
					}
				}, true, false, "backtostartingcircuit");
			}
		}
		
		// si necessaire, affichage du bouton map
		if (CanShowNavBarShowMapButton())
		{
			navBar.addImageButton(Settings.getDrawable("jdp_navbargomapbutton"), new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Settings.getInstance().engineActivity.showMap(true, true);
				}
			}, true, false, "gomap");
		}
	}

	// back button avec map
	protected void updateMapBackButton(NavBarView navBar)
	{
		Circuit c = Settings.getInstance().playedCircuit;
		// Only circuits with the navbar map button change the back image. A displayed child above
		// 0 means a view is pushed over the map, so plain back is shown; child 0 is the map
		// itself.
		if (c.showNavbarMapButton > 0) {
			if (flipper != null && flipper.getDisplayedChild() > 0) {
				// on est sur un des views de la flipper => retour
				navBar.updateBackImage(Settings.getDrawable("jdp_navbarback"));
			}
			else {
				// on est sur la map => back vers driver
				navBar.updateBackImage(Settings.getDrawable("jdp_navbarmapbackbutton"));
			}
		}
	}
	
	// home button
	public void navBarCheckShowHomeButton(NavBarView navBar) {
		final Circuit c = Settings.getInstance().playedCircuit;
		// Home is hidden first so it reappears only when the checks below call for it.
		navBar.showButtonWithTag("homebutton", false);
		
		if (c.homeObjectId > 0) {
			
			boolean weReOnTheHomeObject = false;
			View view = flipper.getCurrentView(); 
			// On the map (a GameView) the method returns with home hidden. Only the exact
			// HtmlObjectView class, not a subclass, can count as the home object.
			if (!(view instanceof GameView))
			{
				if (view.getClass().equals(HtmlObjectView.class))
				{
					if (((HtmlObjectView) view)
							.getBagObject().ID == c.homeObjectId)
					{
						weReOnTheHomeObject = true;
					}
				}
			}
			else
			{
				// on est a la map du jeu, rien a faire
				return;
			}
	
			// Away from the home object, home replaces back; tapping it goes through showObject,
			// which rewinds to an existing home view or pushes a new one.
			if (!weReOnTheHomeObject) {
				navBar.hideBackButton();
				
				navBar.addImageButton((Settings.getDrawable("jdp_navbarhomebutton")), new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						EngineFlipperFragment.this.showObject(
								c.controller.getObjectWithId(
										c.homeObjectId), true);
					}
				}, true, false, "homebutton");
			}
		}
	}

	protected void addDynamicListsButtons(NavBarView navBar,
			final BagObject list, final BagObject o) {
		// The button's tag is "dynamiclist" plus the list ID. The click handler finds the button
		// again by that tag to redraw it, so the tag must stay unique per list.
		navBar.addImageButton(list.controller.getDynamicListButtonDrawable(o,
				true), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DynamicListManager.getInstance()
						.toggleObject(o, list);
				((ImageButton) navBar.getFirstButtonWithTag("dynamiclist" + list.ID)).setImageDrawable(
						list.controller
								.getDynamicListButtonDrawable(o,
										true));

			}
		}, false, false, "dynamiclist" + list.ID);

	}

	protected void removeDynamicListsButtons(NavBarView navBar, BagObject list) {
		// Hides the button instead of removing it.
		navBar.showButtonWithTag("dynamiclist" + list.ID, false);
	}

	public void navBarCheckDynamicLists(NavBarView navBar) {
		Circuit c = Settings.getInstance().playedCircuit;

		ArrayList<BagObject> dynamicLists = c.controller
				.getDynamicLists();
		// Nothing changes when the circuit has no dynamic lists. Otherwise each list gets a button
		// on an HtmlObjectView and has its button hidden on any other view.
		if (dynamicLists.size() > 0) {
			View view = flipper.getCurrentView();
			if (view instanceof HtmlObjectView) {
				for (BagObject list : dynamicLists) {
					addDynamicListsButtons(navBar, list,
							((HtmlObjectView) view).getBagObject());
				}

			} else {
				for (BagObject list : dynamicLists) {
					removeDynamicListsButtons(navBar, list);
				}
			}
		}
	}

	public void navBarCheckShowHomeButtonOnMap(NavBarView navBar) {
		final Circuit c = Settings.getInstance().playedCircuit;
		
		if (c.homeObjectId > 0) {
			
			// Above the map the home button leaves the map: it hides the map, shows the home
			// object in the bag activity's fragment, then selects the bag tab, in that order.
			if (flipper.getDisplayedChild() > 0) {
				// on est sur un des views de la flipper => retour
				navBar.addImageButton(Settings.getDrawable("jdp_navbarhomebutton"), new View.OnClickListener() {
									@Override
									public void onClick(
											View v) {
										
										Settings.getInstance().engineActivity.hideMap(false);
										Settings.getInstance().bagActivity.fragment.showObject(
												c.controller.getObjectWithId(
														c.homeObjectId), true);
										Settings.getInstance().engineActivity.selectBag(false);
									}
								}, true, true, "homebutton");
	
			} else {
				// on est sur la map
				navBar.showButtonWithTag("homebutton", false);
			}
		}
	}
	
	public void showObject(BagObject o, boolean animated)
	{
		// Ignored mid-transition, while topLevel still differs from the displayed child.
		if (!isStable()) return;
		
		// on cherche l'objet dans les vues deja publiees
		for (int i = 0; i < flipper.getChildCount(); i++) {
			View view = flipper.getChildAt(i); 
			
			// Matching is by bag object ID. A match rewinds to that index instead of stacking a
			// duplicate view.
			if (view instanceof HtmlObjectView && ((HtmlObjectView) view).getBagObject().ID == o.ID) {
				backToIndex(i, animated);
				return;
			}
		}
		
		// non trouve => on publie l'objet
		View addView = o.controller.launchActivityOrGetViewToPush(
				getActivity());
		
		// When the controller returns no view, nothing is pushed.
		if (addView != null) {
			push(addView, animated);
		}
	}
	
	
	public boolean back()
	{
		// Animated pop; returns false at index 0.
		return pop(true);
	}
	
	protected void registerReceiver() {
		receiver = new ActivityReceiver(this);
		// Only the played-circuit-changed broadcast is delivered to the receiver.
		getActivity().registerReceiver(receiver, new IntentFilter(ActivityReceiver.PLAYED_CIRCUIT_CHANGED_INTENT));
	}

	@Override
	public void onDestroyView() {

		// The receiver is only unregistered when one was set (registerReceiver).
		if (receiver != null) {
			getActivity().unregisterReceiver(receiver);
		}

		super.onDestroyView();
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {

		// The receiver is registered before the superclass's onActivityCreated runs.
		registerReceiver();

		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void event(String eventName, Intent intent) {

	}

	@Override
	public boolean backPressed() {

		// A false result at the first view leaves the back press to the caller.
		return this.back();
	}
	
	@Override
	public boolean menuPressed() {
		return false;
	}

	public ArrayList<SideMenuTabActivity.DrawerMenuItem> getMenuItems() {
		ArrayList<SideMenuTabActivity.DrawerMenuItem> ret = new ArrayList<SideMenuTabActivity.DrawerMenuItem>();
		
		// on ajoute tous les menus suivant l'item courant
		View view = flipper.getCurrentView();
		// RiddleView, RiddleContextView and HtmlObjectView match by exact class, GameView
		// including subclasses; any other view yields an empty list.
		if (view.getClass().equals(RiddleView.class))
		{
			ret.addAll(((RiddleView) view).getMenuItems());
		}
		else if (view.getClass().equals(RiddleContextView.class))
		{
			ret.addAll(((RiddleContextView) view).getMenuItems());
		}
		else if (view.getClass().equals(HtmlObjectView.class))
		{
			ret.addAll(((HtmlObjectView) view).getMenuItems());
		}
		else if (view instanceof GameView)
		{
			ret.addAll(((GameView) view).getMenuItems());
		}

		return ret;
	}
	
	public boolean isShowingCircuit() {
		View view = flipper.getCurrentView();
		return view instanceof GameView;
	}
	
	public void showRiddleAnimated(CircuitRiddle riddle)
	{
		showRiddleAnimated(riddle, false);
	}
	
	public void showRiddleAnimated(CircuitRiddle riddle, boolean reverse)
	{
		// Animations are cleared, so the switch is immediate. The stack is cut down to index 0, a
		// RiddleView is added at index 1 and displayed, and updateTopLevel sets topLevel to 1.
		if (checkRiddleLocked(riddle))
			return;
		
		riddle.controller.played();
		
		flipper.setInAnimation(null);
		flipper.setOutAnimation(null);
				
		// on nettoie tous les views
		flipper.removeViews(1, flipper.getChildCount() - 1);
		// on met le nouvel enigme
		flipper.addView(new RiddleView(getActivity(), riddle));
		flipper.setDisplayedChild(1);
		
		updateTopLevel();
	}

	@Override
	public void onResume() {
		super.onResume();
		activityVisible = true;
		if (riddleToShow != null) {
			showRiddle(riddleToShow);
			riddleToShow = null;
		}
	}
	
	@Override
	public void onPause() {
		super.onPause();
		activityVisible = false;
	}

	public Boolean showRiddle(CircuitRiddle riddle) {
		// si le fragment n'est pas visible, l'enigme sera affichee au prochain onResume
		if (!activityVisible) {
			riddleToShow  = riddle;
			return false;
		}
		
		if (checkRiddleLocked(riddle))
			return false;
		
		backToIndex(0, false);
		riddle.controller.played();
		push(new RiddleView(getActivity(), riddle), false);
				
		return true;
	}
	
	public Boolean pushRiddle(CircuitRiddle riddle)
	{
		// Unlike showRiddle, this stacks the riddle on the current view, with animation.
		if (checkRiddleLocked(riddle))
			return false;

		riddle.controller.played();
		
		push(new RiddleView(getActivity(), riddle), true);
		
		return true;

	}

	public void pushRiddleContext(CircuitRiddle riddle)
	{
		// Pushes only when the displayed child is index 1, the view directly above the base.
		if (flipper.getDisplayedChild() == 1)
			push(new RiddleContextView(getActivity(), riddle), true);
	}
	
	protected boolean checkRiddleLocked(CircuitRiddle riddle)
	{
		// doit on empecher la visualisation
		if (riddle.controller.isLocked()) {
			AlertDialog.Builder alert = new AlertDialog.Builder(Settings
					.getInstance().engineActivity);

			alert.setTitle("");
			alert.setMessage(Settings.getString("jdp_LockedRiddle"));

			alert.setPositiveButton(Settings.getString("jdp_OK"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog,
								int whichButton) {
							dialog.cancel();
						}
					});

			alert.show();

			return true;
		}
		
		return false;
	}
	
	public void refresh()
	{
		int nb = flipper.getChildCount();
		for (int i = 0; i < nb; i++)
		{
			View view = flipper.getChildAt(i);
			// ListViews (exact class) get their ArrayAdapter notified and RiddleViews are
			// refreshed; other children are left untouched.
			if (view.getClass().equals(ListView.class))
				((ArrayAdapter) ((ListView) view).getAdapter()).notifyDataSetChanged();
			else if (view.getClass().equals(RiddleView.class)) {
				((RiddleView) view).refresh();
			}
		}
	}
}
