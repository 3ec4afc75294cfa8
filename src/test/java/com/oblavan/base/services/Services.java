package com.oblavan.base.services;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.oblavan.base.EngineActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.testhost.Host;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

/** What a player does on these apps' screens, for the service tests. */
final class Services {

	private Services() {
	}

	static View view(Activity a, String id) {
		return a.findViewById(Settings.getResourceId(id));
	}

	static void type(Activity a, String id, String text) {
		((TextView) view(a, id)).setText(text);
	}

	/** The activity the app started last, created as the system would; its controller can destroy it. */
	@SuppressWarnings("unchecked")
	static ActivityController<Activity> next() throws Exception {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return Robolectric.buildActivity((Class<Activity>) Class.forName(next.getComponent().getClassName()), next).setup();
	}

	static AlertDialog dialog() {
		return (AlertDialog) ShadowAlertDialog.getLatestDialog();
	}

	/** Taps the listed game with that title in the portal's games list and returns its page. */
	static GameView open(Activity portal, String title) {
		ExpandableListView list = Host.find(portal.getWindow().getDecorView(), ExpandableListView.class);
		Host.waitFor(() -> list.getExpandableListAdapter().getGroupCount() == 2 && list.getExpandableListAdapter().getChildrenCount(1) > 0, 20000);
		ExpandableListAdapter games = list.getExpandableListAdapter();
		for (int g = 0; g < games.getGroupCount(); g++) {
			for (int c = 0; c < games.getChildrenCount(g); c++) {
				if (((CircuitShort) games.getChild(g, c)).title.equals(title)) {
					list.performItemClick(null, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(g, c)), 0);
					return Host.find(portal.getWindow().getDecorView(), GameView.class);
				}
			}
		}
		return null;
	}

	/** From a game page: download, then the game's splash and the engine it passes to. */
	static Activity play(View page) {
		page.findViewById(Settings.getResourceId("jdp_action")).performClick();
		Host.waitFor(() -> Settings.getInstance().playedCircuit != null, 20000);
		Activity splash = Host.startNext();
		if (splash instanceof EngineActivity) {
			return splash;
		}
		Host.idle(5000);
		return Host.startNext();
	}
}
