package com.oblavan.base.services;

import static com.oblavan.base.services.Services.*;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.oblavan.base.Settings;
import com.oblavan.base.components.portal.GamesView;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;
import com.quavadex.baladenigm.logic.BaladenigmWebServices;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The Quavadex app connects to its account and each game listed there becomes owned in the library; the server
 * gives a paid game only to a device connected to the account that bought it.
 */
@Config(application = com.quavadex.baladenigm.QuavadexApplication.class, qualifiers = "h1200dp")
public class QuavadexConnexionTest extends AppTest {

	@Test
	public void connectOwnsTheAccountGames() {
		Activity portal = Host.launch();
		ExpandableListView games = Host.find(portal.getWindow().getDecorView(), ExpandableListView.class);
		assertTrue(Host.waitFor(() -> games.getExpandableListAdapter().getGroupCount() == 2 && games.getExpandableListAdapter().getChildrenCount(0) == 2, 20000));
		// The paid game's GET from the list, before connecting: the server refuses it and nothing is installed.
		assertTrue(Host.waitFor(() -> Host.row(portal.getWindow().getDecorView(), "Lighthouse night") != null, 20000));
		Host.row(portal.getWindow().getDecorView(), "Lighthouse night").findViewById(Settings.getResourceId("jdp_actionbutton")).performClick();
		assertTrue(Host.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& Settings.getString("jdp_CircuitUnavailable").equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage()), 20000));
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		assertFalse(Settings.getInstance().isCircuitOwnedAndDownloaded(9006));
		Host.find(portal.getWindow().getDecorView(), GamesView.class).findViewById(Settings.getResourceId("jdp_button_connect")).performClick();
		Activity connexion = Host.startNext();
		type(connexion, "jdp_editemail", "walker@example.com");
		TextView error = (TextView) view(connexion, "jdp_error");
		// With the server out of reach, the connection says so instead of waiting for ever.
		String server = BaladenigmWebServices.BASE_URL;
		BaladenigmWebServices.BASE_URL = "http://127.0.0.1:1/";
		view(connexion, "jdp_btnconnect").performClick();
		assertTrue(Host.waitFor(() -> error.getText().toString().equals(Settings.getString("jdp_ConnexionError")), 20000));
		BaladenigmWebServices.BASE_URL = server;
		error.setText("");
		type(connexion, "jdp_editpassword", "wrong");
		view(connexion, "jdp_btnconnect").performClick();
		assertTrue(Host.waitFor(() -> error.getText().toString().equals(Settings.getString("jdp_ConnexionError")), 20000));
		type(connexion, "jdp_editpassword", "walk");
		view(connexion, "jdp_btnconnect").performClick();
		assertTrue(Host.waitFor(() -> Host.texts(dialog().getWindow().getDecorView()).contains("3 new games were added."), 20000));
		assertTrue(Settings.getInstance().isCircuitOwned(9001) && Settings.getInstance().isCircuitOwned(9002) && Settings.getInstance().isCircuitOwned(9006));
		// The library group of the portal shows them.
		ExpandableListView list = Host.find(portal.getWindow().getDecorView(), ExpandableListView.class);
		assertTrue(Host.waitFor(() -> list.getExpandableListAdapter().getChildrenCount(0) == 5, 20000));
		// Connected to the account that bought it, the paid game's GET from the list installs it.
		Host.row(portal.getWindow().getDecorView(), "Lighthouse night").findViewById(Settings.getResourceId("jdp_actionbutton")).performClick();
		assertTrue(Host.waitFor(() -> Settings.getInstance().isCircuitOwnedAndDownloaded(9006), 20000));
	}
}
