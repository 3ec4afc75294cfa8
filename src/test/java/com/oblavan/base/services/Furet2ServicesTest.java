/*
 * Drives the factory app under Robolectric against the stub game server: a portal is launched, the
 * side menu and log-in form are worked through their views, and each test then checks what the app
 * shows and what the server recorded. The helpers build on one another: logIn goes through menu,
 * url reads the activity the last tap started, riddle reaches the riddle page's JavaScript bridge,
 * and press waits on shown before tapping. Tests that compare server counts clear the server's
 * played, completed or votes maps first, so those counts start from empty.
 */
package com.oblavan.base.services;

import static com.oblavan.base.services.Services.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;

import com.oblavan.base.LocalLoginManager;
import com.oblavan.base.SideMenuTabActivity.DrawerMenuItem;
import com.oblavan.base.Settings;
import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.portal.GameRateActivity;
import com.oblavan.base.components.portal.GameViewF2;
import com.oblavan.base.components.riddles.RiddleContextJavascriptInterface;
import com.oblavan.base.components.riddles.RiddleContextView;
import com.oblavan.base.components.riddles.RiddleJavascriptInterface;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.stubserver.GameServer;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.openudid.OpenUDID_manager;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

/** The Furet2 ("factory") log-in, its web pages, and the calls and votes of a game played. */
@Config(application = com.oblavan.factory.Furet2Application.class)
public class Furet2ServicesTest extends AppTest {

	/** The portal's side menu, opened from its nav bar; taps the item with that text. */
	private static void menu(Activity portal, String item) {
		// Opens the drawer by tapping the menu button inside the first NavBarView found under the
		// portal's window; the drawer list is looked up only after that tap.
		Host.find(portal.getWindow().getDecorView(), NavBarView.class).findViewById(Settings.getResourceId("jdp_navbarmenu")).performClick();
		ListView list = (ListView) view(portal, "jdp_side_drawer");
		// Scans the adapter in order, comparing each DrawerMenuItem's text exactly; the first
		// match is clicked with position and id both set to its index, and the return means a
		// later item with the same text is never tapped.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((DrawerMenuItem) list.getAdapter().getItem(i)).text.equals(item)) {
				list.performItemClick(null, i, i);
				return;
			}
		}
		// Reached only when no item's text matched, so a renamed menu entry fails the test here
		// rather than at some later lookup.
		throw new AssertionError(item + " is not in the menu");
	}

	/**
	 * Returns the form itself: callers read isFinishing() to tell a finished log-in from a refused
	 * one, since the wait below ends on either outcome.
	 */
	private static Activity logIn(Activity portal, String login, String password) {
		menu(portal, "Log in");
		Activity form = Host.startNext();
		type(form, "jdp_editemail", login);
		type(form, "jdp_editpassword", password);
		view(form, "jdp_btnconnect").performClick();
		// Waits up to 20000 ms until the form finishes or its error view holds text; the wait's
		// result is not asserted, so a timeout falls through and the caller's own checks decide.
		Host.waitFor(() -> form.isFinishing() || ((android.widget.TextView) view(form, "jdp_error")).length() > 0, 20000);
		return form;
	}

	private static String url() {
		// Reads the URL last loaded into the web view of the activity started next, so it must
		// follow the tap that starts that page.
		return shadowOf((WebView) view(Host.startNext(), "jdp_webview")).getLastLoadedUrl();
	}

	/** The shown riddle page's bridge, as its JavaScript calls it. */
	private static RiddleJavascriptInterface riddle(Activity engine) {
		// Idles for one second first, so the riddle page is laid out and its bridge registered
		// before the lookup.
		Host.idle(1000);
		WebView web = Host.find(engine.getWindow().getDecorView(), RiddleView.class).findViewById(Settings.getResourceId("jdp_riddlewebview"));
		// Fetches the object registered under JeuDePiste, letting the test call what the page's
		// JavaScript would call.
		return (RiddleJavascriptInterface) shadowOf(web).getJavascriptInterface("JeuDePiste");
	}

	private static AlertDialog shown() {
		// Fails the test if no dialog is showing within 20000 ms; the dialog is fetched again
		// after the wait.
		assertTrue(Host.waitFor(() -> dialog() != null && dialog().isShowing(), 20000));
		return dialog();
	}

	private static void press() {
		// Each call waits for a showing dialog and taps its positive button, so several press()
		// calls in a row step through a chain of dialogs one at a time.
		shown().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	@Test
	public void logInSignUpCommentsAndLogOut() {
		Activity portal = Host.launch();
		GameViewF2 page = (GameViewF2) open(portal, "Harbour walk");
		// Comments need a log-in: the form opens first; its Sign up button opens the sign-up page.
		page.findViewById(Settings.getResourceId("jdp_comments")).performClick();
		Activity form = Host.startNext();
		view(form, "jdp_btnsignup").performClick();
		// Before logging in, the sign-up button loads the mobile sign page; the form is finished
		// afterwards so the next log-in starts again from the menu.
		assertTrue(url().endsWith("/user/sign?layout=mobile"));
		form.finish();
		// Logging in as demo/demo must close the form, and the login manager must then report a
		// log-in.
		assertTrue(logIn(portal, "demo", "demo").isFinishing());
		assertTrue(LocalLoginManager.getInstance().isLoggedIn());
		page.findViewById(Settings.getResourceId("jdp_comments")).performClick();
		// Once logged in, the same comments button goes straight to game 702's mobile page.
		assertTrue(url().endsWith("/game/viewmobile?gameid=702"));
		menu(portal, "Log out");
		assertFalse(LocalLoginManager.getInstance().isLoggedIn());
	}

	@Test
	public void gamePlayedCompletedAndRated() throws Exception {
		GameServer server = Host.server();
		server.votes.clear();
		server.played.clear();
		server.completed.clear();
		Activity portal = Host.launch();
		logIn(portal, "demo", "demo");
		Activity engine = play(open(portal, "Harbour walk"));
		// Starting play alone must record exactly one play of game 702.
		assertTrue(Host.waitFor(() -> server.played.getOrDefault(702, 0) == 1, 20000));
		// Played to its end: riddle 1 by text (well done, rewards, its answer page), riddle 2 by choice.
		riddle(engine).answer(0);
		// The answer goes into the first EditText of the shown dialog; the three presses then
		// confirm it and the dialogs that follow.
		Host.find(shown().getWindow().getDecorView(), EditText.class).setText("boat");
		press();
		press();
		press();
		// Waits for the context view shown after the first riddle; calling next() on its own
		// bridge moves on to riddle 2.
		assertTrue(Host.waitFor(() -> Host.find(engine.getWindow().getDecorView(), RiddleContextView.class) != null, 20000));
		WebView context = Host.find(engine.getWindow().getDecorView(), RiddleContextView.class).findViewById(Settings.getResourceId("jdp_contextwebview"));
		((RiddleContextJavascriptInterface) shadowOf(context).getJavascriptInterface("JeuDePiste")).next();
		riddle(engine).answer(0);
		// Picks the choice at index 2 of the dialog's list, then confirms it.
		shown().getListView().performItemClick(null, 2, 2);
		press();
		// The "no more riddles" message, then the rating screen.
		assertEquals(Settings.getString("jdp_NoMoreRiddle"), shadowOf(shown()).getMessage().toString());
		press();
		// Exactly one completion of game 702 must be recorded once the message is dismissed.
		assertTrue(Host.waitFor(() -> server.completed.getOrDefault(702, 0) == 1, 20000));
		// next() gives the controller of the activity started next, which must be the rating
		// screen.
		ActivityController<Activity> rate = next();
		assertTrue(rate.get() instanceof GameRateActivity);
		((RatingBar) view(rate.get(), "jdp_ratingbar")).setRating(4);
		view(rate.get(), "jdp_rating_img_2").performClick();
		view(rate.get(), "jdp_close_button").performClick();
		// The votes are awaited only after the rating screen has been paused, stopped and
		// destroyed.
		rate.pause().stop().destroy();
		String device = OpenUDID_manager.getOpenUDID();
		assertTrue(Host.waitFor(() -> server.votes.size() == 2, 20000));
		// Each vote is keyed by game id 9002, a category number 1 or 2, and the device's OpenUDID,
		// joined with bars.
		assertEquals(Integer.valueOf(80), server.votes.get("9002|1|" + device));
		assertEquals(Integer.valueOf(62), server.votes.get("9002|2|" + device));
		// The screen keeps the server's averages: (60*2+80)/3 and (20*2+62)/3.
		CircuitShort game = Settings.getInstance().GetCircuitShort(9002);
		// Waits until both counts reach 3 before checking the averages, so the values compared
		// come from the server's answer.
		assertTrue(Host.waitFor(() -> game.difficulty_ratings_count == 3 && game.ratings_count == 3, 20000));
		assertEquals(67, game.rating);
		assertEquals(34, game.difficulty_rating);
	}

	@Test
	public void refusedLogInLogsOut() {
		GameServer server = Host.server();
		server.played.clear();
		// A log-in kept from an earlier run whose password the server now refuses.
		RuntimeEnvironment.getApplication().getSharedPreferences("LocalLoginManager", Context.MODE_PRIVATE).edit()
				.putString("_id", "alice").putString("_pwd", "old").commit();
		LocalLoginManager.getInstance().init(RuntimeEnvironment.getApplication());
		Activity portal = Host.launch();
		play(open(portal, "Harbour walk"));
		// Playing must lead to the stored log-in being refused and logged out; after a short idle,
		// no play of game 702 may have been recorded.
		assertTrue(Host.waitFor(() -> !LocalLoginManager.getInstance().isLoggedIn(), 20000));
		Host.idle(500);
		assertNull(server.played.get(702));
	}

	@Test
	public void aSecondVoteIsAnsweredAlreadyVoted() {
		Host.launch();
		Host.server().votes.clear();
		Map<String, Object> first = new HashMap<String, Object>(), second = new HashMap<String, Object>();
		// Each callback copies the response map, so a non-empty map is how the test knows the
		// asynchronous call has answered.
		WebSerivceManager.getInstance().rateDifficulty(87.5f, 9002, (res, error) -> first.putAll((Map<String, Object>) res));
		assertTrue(Host.waitFor(() -> !first.isEmpty(), 20000));
		WebSerivceManager.getInstance().rateDifficulty(12.5f, 9002, (res, error) -> second.putAll((Map<String, Object>) res));
		assertTrue(Host.waitFor(() -> !second.isEmpty(), 20000));
		// The second vote from the same device is reported as alreadyVoted, and ratingsCount stays
		// at 3 instead of growing to 4.
		assertEquals(false, first.get("alreadyVoted"));
		assertEquals(true, second.get("alreadyVoted"));
		// The vote is replaced, not added: (20*2+87)/3, then (20*2+12)/3.
		assertEquals(42, first.get("rating"));
		assertEquals(17, second.get("rating"));
		assertEquals(3, second.get("ratingsCount"));
	}
}
