/*
 * Drives the townplayers app under Robolectric: a session is joined by typing its key into the
 * join dialog, the portal's web tabs are checked by the URLs they load, and objects pass between
 * players through the stub server's per-player queues. join returns the game page or null, and a
 * test then starts play on that page. poll calls Furet3Manager's private tick by reflection, so
 * one exchange with the server happens at once instead of after the timer. Objects posted for a
 * player wait in server.f3Queues under that player's id, and the test expects them gone after a
 * poll.
 */
package com.oblavan.base.services;

import static com.oblavan.base.services.Services.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TabWidget;

import com.oblavan.base.Settings;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.riddles.RiddleJavascriptInterface;
import com.oblavan.base.gamelogic.CircuitController;
import com.oblavan.stubserver.GameServer;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;
import com.oblavan.townplayers.Furet3JoinView;
import com.oblavan.townplayers.Furet3Manager;

import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/** The Furet3 ("townplayers") session joined by its key, its web tabs, and objects between players. */
@Config(application = com.oblavan.townplayers.Furet3Application.class)
public class Furet3SessionTest extends AppTest {

	/** The join button, the session key typed in its dialog; the game page found, or null. */
	private static GameView join(Activity portal, String key) {
		View screen = portal.getWindow().getDecorView();
		Host.find(screen, Furet3JoinView.class).findViewById(Settings.getResourceId("jdp_joinbtn")).performClick();
		AlertDialog ask = dialog();
		Host.find(ask.getWindow().getDecorView(), EditText.class).setText(key);
		ask.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Waits until either a GameView appears or a toast is shown; the wait itself is not
		// asserted, so a failed join shows up as the null returned below.
		Host.waitFor(() -> Host.find(screen, GameView.class) != null || ShadowToast.getTextOfLatestToast() != null, 20000);
		return Host.find(screen, GameView.class);
	}

	/** One turn of the polling loop (its timer waits a minute). */
	private static void poll() throws Exception {
		// tick is private, so it is looked up and opened by reflection; a renamed or removed tick
		// fails here with NoSuchMethodException.
		Method tick = Furet3Manager.class.getDeclaredMethod("tick");
		tick.setAccessible(true);
		tick.invoke(Furet3Manager.getInstance());
	}

	@Test
	public void anUnknownSessionKeyFindsNoGame() {
		// Key 9999 must find no game and leave the NoResults text as the latest toast.
		assertNull(join(Host.launch(), "9999"));
		assertEquals(Settings.getString("jdp_NoResults"), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void myGamesAndCatalogueTabs() {
		TabActivity portal = (TabActivity) Host.launch();
		TabWidget tabs = portal.getTabHost().getTabWidget();
		for (String tab : new String[] { "My games", "Catalogue" }) {
			// Clicks every tab whose view texts contain the name, then reads the activity now
			// current in the tab host's local activity manager.
			for (int i = 0; i < tabs.getTabCount(); i++) {
				if (Host.texts(tabs.getChildTabViewAt(i)).contains(tab)) {
					tabs.getChildTabViewAt(i).performClick();
				}
			}
			Activity web = portal.getLocalActivityManager().getCurrentActivity();
			String url = shadowOf((WebView) view(web, "jdp_webview")).getLastLoadedUrl();
			// Passing url as the message makes a failed check show what was actually loaded.
			assertTrue(url, url.endsWith(tab.equals("My games") ? "/mes-jeux?inapp=true" : "/catalogue?inapp=true"));
			// The nav bar's menu button opens the portal's side menu, filled anew at each opening.
			ListView side = (ListView) view(portal, "jdp_side_drawer");
			// The adapter is captured before the tap and compared by identity, so the check passes
			// only if opening the menu installs a new adapter object.
			ListAdapter shown = side.getAdapter();
			view(web, "jdp_navbarmenu").performClick();
			assertNotSame(tab, shown, side.getAdapter());
		}
	}

	@Test
	public void objectsSentAndReceivedAreAcknowledgedOnce() throws Exception {
		GameServer server = Host.server();
		Activity engine = play(join(Host.launch(), "4242"));
		// The first riddle asks who plays: Ann, of the Scouts.
		assertTrue(Host.waitFor(() -> dialog() != null && dialog().getListView() != null, 20000));
		// Choosing row 0 picks Ann, which must set the controller's player id to 11.
		dialog().getListView().performItemClick(null, 0, 0);
		CircuitController game = Settings.getInstance().playedCircuit.controller;
		assertEquals(11, game.f3PlayerId);
		// Bob, a Guide on another phone, sends the Scouts 3 tokens.
		HttpURLConnection bob = (HttpURLConnection) new URL(server.baseUrl() + "/index.php?r=f3Api/sndrcvobjects").openConnection();
		bob.setDoOutput(true);
		try (OutputStream out = bob.getOutputStream()) {
			out.write("ack=0&player_id=12&objects=%5B%7B%22object_id%22%3A32%7D%5D".getBytes(StandardCharsets.UTF_8));
		}
		assertEquals(200, bob.getResponseCode());
		assertTrue(server.f3Queues.get(11).containsKey(32));
		// One poll must deliver the object: gold becomes 3 and player 11's queue on the server
		// empties.
		poll();
		assertTrue(Host.waitFor(() -> game.gold.value == 3 && server.f3Queues.get(11).isEmpty(), 20000));
		// The list of objects received says who sent them.
		assertTrue(Host.waitFor(() -> dialog().isShowing() && dialog().getListView() != null
				&& String.valueOf(dialog().getListView().getAdapter().getItem(0)).contains("(sent by bob)"), 20000));
		// A second poll with nothing queued must not count the tokens again, so gold stays at 3.
		poll();
		Host.idle(1000);
		assertEquals(3, game.gold.value);
		// Ann solves the riddle: its reward goes to the Guides, Bob and Cid.
		WebView riddle = Host.find(engine.getWindow().getDecorView(), WebView.class);
		((RiddleJavascriptInterface) shadowOf(riddle).getJavascriptInterface("JeuDePiste")).answer(0);
		// Solving the riddle first fills the controller's outgoing list; only the next poll sends
		// it, after which object 31 is queued for players 12 and 13 and the list empties.
		assertTrue(Host.waitFor(() -> !game.f3RemoteObjectsToSend.isEmpty(), 20000));
		poll();
		assertTrue(Host.waitFor(() -> server.f3Queues.containsKey(13) && server.f3Queues.get(13).containsKey(31), 20000));
		assertTrue(server.f3Queues.get(12).containsKey(31));
		assertTrue(Host.waitFor(() -> game.f3RemoteObjectsToSend.isEmpty(), 20000));
	}
}
