package com.oblavan.base.services;

import static com.oblavan.base.services.Services.*;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.oblavan.base.Settings;
import com.oblavan.base.components.portal.GamesView;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.robolectric.annotation.Config;

/** Job S3: the Quavadex app connects to its account and each game listed there becomes owned in the library. */
@Config(application = com.quavadex.baladenigm.QuavadexApplication.class)
public class QuavadexConnexionTest extends AppTest {

	@Test
	public void connectOwnsTheAccountGames() {
		Activity portal = Host.launch();
		ExpandableListView games = Host.find(portal.getWindow().getDecorView(), ExpandableListView.class);
		assertTrue(Host.waitFor(() -> games.getExpandableListAdapter().getGroupCount() == 2 && games.getExpandableListAdapter().getChildrenCount(0) == 2, 20000));
		Host.find(portal.getWindow().getDecorView(), GamesView.class).findViewById(Settings.getResourceId("jdp_button_connect")).performClick();
		Activity connexion = Host.startNext();
		type(connexion, "jdp_editemail", "walker@example.com");
		type(connexion, "jdp_editpassword", "wrong");
		view(connexion, "jdp_btnconnect").performClick();
		TextView error = (TextView) view(connexion, "jdp_error");
		assertTrue(Host.waitFor(() -> error.getText().toString().equals(Settings.getString("jdp_ConnexionError")), 20000));
		type(connexion, "jdp_editpassword", "walk");
		view(connexion, "jdp_btnconnect").performClick();
		assertTrue(Host.waitFor(() -> Host.texts(dialog().getWindow().getDecorView()).contains("2 new games were added."), 20000));
		assertTrue(Settings.getInstance().isCircuitOwned(9001) && Settings.getInstance().isCircuitOwned(9002));
		// The library group of the portal shows them.
		ExpandableListView list = Host.find(portal.getWindow().getDecorView(), ExpandableListView.class);
		assertTrue(Host.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 4, 20000));
	}
}
