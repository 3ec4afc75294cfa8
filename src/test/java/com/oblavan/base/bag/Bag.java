package com.oblavan.base.bag;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TabHost;
import android.widget.ViewFlipper;

import com.oblavan.base.BagActivity;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.SideMenuTabActivity.DrawerMenuItem;
import com.oblavan.base.Settings;
import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.data.BagObject;
import com.oblavan.testhost.Host;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

/** The player's part in the bag of the demo circuit: its tab, its rows, the drawer. */
final class Bag {

	private Bag() {
	}

	/** Plays the demo and selects the bag tab; the tutorial offered at first start is left aside. */
	static BagActivity open() {
		Activity engine = Host.play(Host.launch(), "Demo trail");
		shadowOf(RuntimeEnvironment.getApplication()).clearNextStartedActivities();
		((TabHost) engine.findViewById(android.R.id.tabhost)).setCurrentTab(1);
		Host.idle(500);
		return Settings.getInstance().bagActivity;
	}

	static ViewFlipper flipper(BagActivity bag) {
		return (ViewFlipper) bag.findViewById(Settings.getResourceId("jdp_bagviewflipper"));
	}

	static ListView list(BagActivity bag) {
		return ((BagObjectsView) flipper(bag).getCurrentView()).bagListView;
	}

	/** Taps the row titled title of the list shown (the 2 s guard against double taps is left behind) and returns the top view. */
	static View tap(BagActivity bag, String title) {
		BagObjectsView view = (BagObjectsView) flipper(bag).getCurrentView();
		ReflectionHelpers.setField(view, "lastClick", null);
		for (int i = 0; i < view.bagListView.getCount(); i++) {
			if (((BagObject) view.bagListView.getItemAtPosition(i)).title.equals(title)) {
				view.bagListView.performItemClick(null, i, i);
				return flipper(bag).getCurrentView();
			}
		}
		throw new AssertionError("no row " + title);
	}

	/** Opens the options drawer and taps its item named text. */
	static void menu(String text) {
		Settings.getInstance().engineActivity.openOptionsMenu();
		pick(text);
	}

	/** Taps the item named text of the open drawer. */
	static void pick(String text) {
		EngineActivity engine = Settings.getInstance().engineActivity;
		ListView drawer = (ListView) engine.findViewById(Settings.getResourceId("jdp_side_drawer"));
		for (int i = 0; i < drawer.getCount(); i++) {
			if (((DrawerMenuItem) drawer.getItemAtPosition(i)).text.equals(text)) {
				drawer.performItemClick(null, i, i);
				return;
			}
		}
		throw new AssertionError("no item " + text);
	}
}
