/*
 * Drives the demo circuit 9001 through the engine's screens the way a player would, and checks the
 * game rules behind each step: text and choice answers, clues, user parameters, rewards, locked
 * riddles, countdowns, tips paid in gold, skips, restart, and progress kept across process death.
 * Each test enters through start() or splash(), which set the engine field that the private
 * helpers search for views. Riddle page buttons are reached through the JavaScript bridge object
 * the WebView holds, and dialogs through Robolectric's record of the latest AlertDialog. Riddle
 * state is read back from the controller, where the tests expect solved to be 2 after a right
 * answer, 1 after a skip, 0 when untouched and -1 after a failure.
 */
package com.oblavan.base.play;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.oblavan.base.EngineActivity;
import com.oblavan.base.SideMenuTabActivity.DrawerMenuItem;
import com.oblavan.base.Settings;
import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.components.riddles.RiddleContextJavascriptInterface;
import com.oblavan.base.components.riddles.RiddleContextView;
import com.oblavan.base.components.riddles.RiddleJavascriptInterface;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Predicate;

/** The demo circuit 9001, played from the portal as a player would, and the rules its play rests on. */
public class PlayTest extends AppTest {

	/**
	 * Current game screen, set by start(), openingSplashThenEngineTabs, relaunched and killed;
	 * click, tap, drawer and open all read it, so they only work after one of those has run.
	 */
	private Activity engine;

	private Circuit start() {
		// Opens the portal and plays its "Demo trail" row; the circuit returned is whatever
		// Settings holds as played once the engine has had a second to lay out its first riddle.
		engine = Host.play(Host.launch(), "Demo trail");
		Host.idle(1000);
		return Settings.getInstance().playedCircuit;
	}

	private CircuitRiddle riddle(int id) {
		// Looks the riddle up through the live controller on every call, so waitFor lambdas that
		// call it repeatedly see each state change as it happens.
		return Settings.getInstance().playedCircuit.controller.getRiddleWithId(id);
	}

	private String played() {
		// Title of the riddle the controller opened last, used to tell which riddle is on screen.
		return Settings.getInstance().playedCircuit.controller.lastPlayedRiddle.title;
	}

	/** The first shown view under root that matches. */
	static View shown(View root, Predicate<View> match) {
		// A view that is not visible hides its whole subtree, so its children are never visited;
		// this lets click and open pick the copy actually on screen when several views share an id
		// or tag.
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		// The parent is tested before its children, so the search is depth-first in child order
		// and the first match found wins.
		if (match.test(root)) {
			return root;
		}
		// The instanceof test in the loop condition ends the loop at once for a plain View, so
		// leaves need no separate branch.
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			View found = shown(((ViewGroup) root).getChildAt(i), match);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private void click(String idName) {
		// The id is resolved by name at run time; if no shown view matches, shown returns null and
		// performClick throws, failing the test.
		shown(engine.getWindow().getDecorView(), v -> v.getId() == Settings.getResourceId(idName)).performClick();
		Host.idle(600);
	}

	/** A page button: the bridge call the riddle page's JavaScript makes. */
	private void tap(int answer) {
		// The web view is looked up inside the RiddleView, then the object registered under the
		// JavaScript name JeuDePiste is fetched from Robolectric's shadow and its answer method is
		// called with the button number; the tests use 0 to answer, 1 for a tip and -1 to skip.
		WebView web = Host.find(engine.getWindow().getDecorView(), RiddleView.class).findViewById(Settings.getResourceId("jdp_riddlewebview"));
		((RiddleJavascriptInterface) shadowOf(web).getJavascriptInterface("JeuDePiste")).answer(answer);
		Host.idle(600);
	}

	/** The side drawer's rows. */
	private List<String> drawer() {
		// Rows are read from the adapter rather than from child views, so rows scrolled out of
		// sight still count; every item is cast to DrawerMenuItem.
		ListView list = engine.findViewById(Settings.getResourceId("jdp_side_drawer"));
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			rows.add(((DrawerMenuItem) list.getAdapter().getItem(i)).text);
		}
		return rows;
	}

	private void drawer(String row) {
		ListView list = engine.findViewById(Settings.getResourceId("jdp_side_drawer"));
		// A title not in the drawer gives -1 from indexOf, and that -1 is passed on as the
		// position.
		int i = drawer().indexOf(row);
		// The row index serves as both position and id, and no row view is passed.
		list.performItemClick(null, i, i);
		Host.idle(1000);
	}

	/** Opens a riddle from the nav bar's riddles list. */
	private void open(String title) {
		// The riddles button is found by its tag rather than an id; clicking it fills the side
		// drawer with riddle titles, which drawer(title) then picks from.
		shown(engine.getWindow().getDecorView(), v -> "riddlesbutton".equals(v.getTag())).performClick();
		drawer(title);
	}

	static AlertDialog dialog() {
		// Robolectric keeps the AlertDialog created most recently, so every static helper below
		// acts on whichever dialog opened last.
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	static String message() {
		return shadowOf(dialog()).getMessage().toString();
	}

	static void press(int which) {
		// which is a DialogInterface button constant such as BUTTON_POSITIVE.
		dialog().getButton(which).performClick();
		Host.idle(600);
	}

	static void pick(int item) {
		ListView list = dialog().getListView();
		// As in drawer(row), the item index is also passed as its id.
		list.performItemClick(null, item, item);
		Host.idle(600);
	}

	/** The last row of a list dialog (Continue of the rewards list). */
	static void pickLast() {
		// A list dialog can appear only after background work finishes, so this waits up to 20
		// seconds for a shown dialog with a list. For example, a rewards list holding one new
		// object and Continue has a count of 2, so row 1 is picked.
		assertTrue(Host.waitFor(() -> dialog().isShowing() && dialog().getListView() != null, 20000));
		pick(dialog().getListView().getAdapter().getCount() - 1);
	}

	static void type(String text) {
		// The first EditText in the dialog receives the text, and the positive button submits it.
		Host.find(dialog().getWindow().getDecorView(), EditText.class).setText(text);
		press(DialogInterface.BUTTON_POSITIVE);
	}

	private static Intent started() {
		// Removes and returns the next activity start Robolectric recorded for the application, so
		// each call uses up one intent; null means none is left.
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	@Test
	public void openingSplashThenEngineTabs() {
		Activity splash = splash();
		// The splash image must already have a drawable once the activity is created.
		assertNotNull(((ImageView) splash.findViewById(Settings.getResourceId("jdp_splash"))).getDrawable());
		// A tap offers the author's page.
		long t = SystemClock.uptimeMillis();
		// A single ACTION_DOWN at (10, 10) is enough to raise the author dialog; no ACTION_UP is
		// sent.
		splash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		assertEquals(Settings.getString("jdp_VisitAuthor"), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals("http://author.example/demo", started().getDataString());
		// A second tap raises the same offer; declining it is what moves on to the engine.
		splash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		press(DialogInterface.BUTTON_NEGATIVE);
		engine = Host.startNext();
		assertTrue(engine instanceof EngineActivity);
		Host.idle(1000);
		// The engine opens with two tabs, one of whose texts is "Bag", and a riddle view already
		// on screen.
		assertEquals(2, ((EngineActivity) engine).getTabHost().getTabWidget().getTabCount());
		assertTrue(Host.texts(engine.getWindow().getDecorView()).contains("Bag"));
		assertNotNull(Host.find(engine.getWindow().getDecorView(), RiddleView.class));
		// A fresh start shows the riddle titled "Welcome" first.
		assertEquals("Welcome", played());
		// Back on the first tab's root leaves the game.
		engine.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(engine.isFinishing());
	}

	/** The demo game's splash, started from the portal's game row. */
	private static Activity splash() {
		View portal = Host.launch().getWindow().getDecorView();
		// The row appears only after the portal has loaded its lists, so the test waits for it
		// before clicking the row's action button.
		Host.waitFor(() -> Host.row(portal, "Demo trail") != null, 20000);
		Host.row(portal, "Demo trail").findViewById(Settings.getResourceId("jdp_actionbutton")).performClick();
		// The splash is taken from the recorded starts only once playedCircuit is set, meaning the
		// circuit has loaded.
		assertTrue(Host.waitFor(() -> Settings.getInstance().playedCircuit != null, 20000));
		Activity splash = Host.startNext();
		assertTrue(splash instanceof SplashViewActivity);
		return splash;
	}

	@Test
	public void splashAuthorOfferCancelledStartsTheGame() {
		Activity splash = splash();
		long t = SystemClock.uptimeMillis();
		splash.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 10, 0));
		// Cancelling the dialog takes the same path as declining it and still starts the engine.
		dialog().cancel();
		Host.idle(600);
		assertTrue(Host.startNext() instanceof EngineActivity);
	}

	@Test
	public void riddlesListAndLockedRiddle() {
		start();
		shown(engine.getWindow().getDecorView(), v -> "riddlesbutton".equals(v.getTag())).performClick();
		// Riddles 1-20 are unlocked; the locked 21 is not listed.
		assertEquals(20, drawer().size());
		assertFalse(drawer().contains("The end"));
		// Picking a title in the drawer plays that riddle at once.
		drawer("Colours");
		assertEquals("Colours", played());
		// showRiddle refuses riddle 21, which is still locked, and returns false after showing the
		// locked-riddle message.
		assertFalse(Settings.getInstance().showRiddle(21));
		assertEquals(Settings.getString("jdp_LockedRiddle"), message());
	}

	@Test
	public void textAnswerIgnoresCaseAccentsAndSpaces() {
		start();
		// Button 0 on the first riddle opens a text answer dialog.
		tap(0);
		type("lyon");
		assertEquals("Not quite.", message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.texts(dialog().getWindow().getDecorView()).get(0).contains("2"));
		// Leading and trailing spaces, upper case and the circumflex are all ignored, so " PÂRIS "
		// is accepted as the answer that "paris" also matches.
		type(" PÂRIS ");
		assertEquals("Well done!", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// solved changes only after the success dialog is dismissed and the controller has moved
		// on, hence the wait.
		assertTrue(Host.waitFor(() -> riddle(1).controller.solved == 2, 20000));
	}

	@Test
	public void simpleClue() {
		start();
		open("A clue");
		tap(0);
		assertEquals("Look up at the clock.", message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> riddle(9).controller.solved == 2, 20000));
	}

	@Test
	public void userParameterText() {
		Circuit c = start();
		open("Your name");
		tap(0);
		// The dollar sign checks that the value is stored and put back literally; with
		// String.replaceAll, "$5" would be read as a group reference.
		type("Ann $5");
		assertEquals("Ann $5", c.controller.getUserParameter("nickname").value);
		assertTrue(Host.waitFor(() -> riddle(12).controller.solved == 2, 20000));
		// Both [UDPARAM=nickname] tags are replaced, not only the first.
		assertEquals("Hello Ann $5! Ann $5", c.controller.replaceTags("Hello [UDPARAM=nickname]! [UDPARAM=nickname]"));
	}

	@Test
	public void choicesRewardsContextAndNextRiddle() {
		Circuit c = start();
		open("Colours");
		tap(0);
		// Choice rows count from 0: row 1 is a wrong colour and row 2 the right one.
		pick(1);
		assertEquals("Not red.", message());
		press(DialogInterface.BUTTON_POSITIVE);
		pick(2);
		assertEquals("Yes, green!", message());
		press(DialogInterface.BUTTON_POSITIVE);
		// The illustrated rewards list: the new object, then Continue.
		assertTrue(Host.waitFor(() -> shadowOf(dialog()).getTitle().equals(Settings.getString("jdp_NewInBag")), 20000));
		assertEquals(2, riddle(3).controller.solved);
		// Object 311 is the reward that riddle 3 adds to the bag.
		assertNotNull(c.controller.getObjectWithId(311));
		pickLast();
		// After Continue, the riddle's context page is shown, loaded as HTML data into its own web
		// view.
		RiddleContextView context = Host.find(engine.getWindow().getDecorView(), RiddleContextView.class);
		WebView web = context.findViewById(Settings.getResourceId("jdp_contextwebview"));
		assertTrue(shadowOf(web).getLastLoadDataWithBaseURL().data.contains("The gate is green."));
		((RiddleContextJavascriptInterface) shadowOf(web).getJavascriptInterface("JeuDePiste")).next();
		Host.idle(1500);
		assertEquals("Onward", played());
		tap(0);
		// Nothing new in the bag: straight on to the next riddle.
		assertTrue(Host.waitFor(() -> riddle(4).controller.solved == 2 && played().equals("North star"), 20000));
	}

	@Test
	public void lastRiddleThenNoMoreRiddles() {
		start();
		// The hidden test mode lists locked riddles too, and opening one unlocks it.
		for (int i = 0; i < 6; i++) {
			// Six clicks alternating right, left, right and so on switch test mode on.
			engine.findViewById(Settings.getResourceId(i % 2 == 0 ? "jdp_cheatbuttonright" : "jdp_cheatbuttonleft")).performClick();
		}
		assertTrue(Settings.getInstance().testMode);
		open("The end");
		tap(0);
		// The illustrated bravo: a tap on its image goes on.
		Host.find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ImageView.class).performClick();
		pickLast();
		// With the last riddle solved, the controller reports that no riddles are left.
		assertTrue(Host.waitFor(() -> dialog().isShowing() && Settings.getString("jdp_NoMoreRiddle").equals(message()), 20000));
		assertEquals(2, riddle(21).controller.solved);
	}

	@Test
	public void tipBoughtWithGoldSkipAndRefusedWithoutGold() {
		Circuit c = start();
		// With 1 gold, a tip priced at 2 is refused, and the gold is left unchanged.
		c.controller.gold.value = 1;
		tap(1);
		assertEquals(String.format(Settings.getString("jdp_TipNeedGold"), c.controller.getGoldCustomText(2)), message());
		press(DialogInterface.BUTTON_POSITIVE);
		assertEquals(1, c.controller.gold.value);
		c.controller.gold.value = 10;
		tap(1);
		press(DialogInterface.BUTTON_POSITIVE);
		// 10 gold minus the tip's price of 2 leaves 8.
		assertEquals(8, c.controller.gold.value);
		pickLast();
		// Buying a tip does not change whether the riddle is solved.
		assertEquals(0, riddle(1).controller.solved);
		tap(-1);
		assertEquals(Settings.getString("jdp_SkipConfirm"), message());
		press(DialogInterface.BUTTON_POSITIVE);
		// A confirmed skip sets solved to 1, distinct from the 2 of a right answer.
		assertTrue(Host.waitFor(() -> riddle(1).controller.solved == 1, 20000));
	}

	@Test
	public void countdownExpiryFailsTheRiddle() {
		start();
		open("Against the clock");
		TextView seconds = Host.find(engine.getWindow().getDecorView(), RiddleView.class).findViewById(Settings.getResourceId("jdp_riddlecountdown"));
		// The countdown text is visible and shows a whole number of seconds once the riddle's
		// timer is running.
		assertTrue(Host.waitFor(() -> seconds.isShown() && seconds.getText().toString().matches("\\d+"), 20000));
		// A minute passes.
		riddle(20).controller.readStartTime -= 61000;
		assertTrue(Host.waitFor(() -> riddle(20).controller.solved == -1, 20000));
	}

	@Test
	public void attemptsUsedUpEndTheAnswerAndPointsDecideFail() {
		start();
		open("Colours");
		tap(0);
		// Choice 1 is wrong and uses one attempt; after the retry, choice 3 is also wrong and uses
		// the last one.
		pick(1);
		press(DialogInterface.BUTTON_POSITIVE);
		pick(3);
		// No attempt left: no retry, the answer is over with no points, short of the 10 asked.
		assertEquals("Not blue.", message());
		// The negative button is hidden, so no retry is offered.
		assertEquals(View.GONE, dialog().getButton(DialogInterface.BUTTON_NEGATIVE).getVisibility());
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> riddle(3).controller.solved == -1, 20000));
	}

	/** The game the app started last: its opening splash, then the engine. */
	private Circuit relaunched(Circuit old) {
		// Waits until Settings holds a different circuit object and the old engine is finishing,
		// takes the splash start, idles five seconds, then takes the engine that follows it.
		assertTrue(Host.waitFor(() -> Settings.getInstance().playedCircuit != old && engine.isFinishing(), 20000));
		Host.startNext();
		Host.idle(5000);
		engine = Host.startNext();
		assertTrue(engine instanceof EngineActivity);
		Host.idle(1000);
		return Settings.getInstance().playedCircuit;
	}

	@Test
	public void optionsDrawerRestartAndExit() {
		Circuit c = start();
		click("jdp_navbarmenu");
		// The Restart, Update, tutorial, Invitation and Exit rows come from string resources,
		// while "My places" and "Letter" are plain titles.
		assertTrue(drawer().containsAll(Arrays.asList(Settings.getString("jdp_Restart"), Settings.getString("jdp_Update"),
				Settings.getString("jdp_TutoPlayMenu"), "My places", Settings.getString("jdp_Invitation"), "Letter", Settings.getString("jdp_Exit"))));
		drawer("Letter");
		// The "Letter" row starts a flipper activity, checked by the end of its class name.
		assertTrue(started().getComponent().getClassName().endsWith("ShowEngineFlipperViewAcitivity"));
		drawer(Settings.getString("jdp_TutoPlayMenu"));
		// Each of these rows starts an activity; started() pops one recorded intent per row.
		assertNotNull(started());
		drawer("My places");
		assertNotNull(started());
		drawer(Settings.getString("jdp_Invitation"));
		assertNotNull(started());
		// Restart drops the progress.
		tap(-1);
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> riddle(1).controller.solved == 1, 20000));
		click("jdp_navbarmenu");
		drawer(Settings.getString("jdp_Restart"));
		assertEquals(Settings.getString("jdp_RestartWarning"), message());
		press(DialogInterface.BUTTON_POSITIVE);
		// Restart replaces the played circuit and starts the engine again, so the engine field now
		// points to the new screen.
		relaunched(c);
		// After the restart, riddle 1 is back to unsolved.
		assertEquals(0, riddle(1).controller.solved);
		click("jdp_navbarmenu");
		drawer(Settings.getString("jdp_Exit"));
		assertTrue(engine.isFinishing());
	}

	/** Gold, bag, each riddle's lock and result, and the riddle played last. */
	private String state(Circuit c) {
		// Joins gold, bag size and the last riddle's title, then for each riddle in circuit order
		// its lock flag, solved value and points, run together; for example, an unlocked riddle
		// solved with 10 points adds " false210". Two states can then be compared as one string.
		String state = c.controller.gold.value + " " + c.controller.bagObjects.size() + " " + played();
		for (CircuitRiddle r : c.riddles) {
			state += " " + r.controller.isLocked() + r.controller.solved + r.controller.points;
		}
		return state;
	}

	/** The process dies; the system recreates the engine in a new one, with no portal. */
	private Circuit killed() throws Exception {
		// After Host.reset and a new application onCreate, the engine is built directly by
		// Robolectric, so the circuit it returns is whatever the engine reloaded from storage.
		Host.reset();
		RuntimeEnvironment.getApplication().onCreate();
		engine = Robolectric.buildActivity(EngineActivity.class).setup().get();
		Host.idle(1000);
		return Settings.getInstance().playedCircuit;
	}

	@Test
	public void progressKeptWhenKilledThenUpdate() throws Exception {
		start();
		// A wrong try, then the player leaves the app.
		tap(0);
		type("london");
		((EngineActivity) engine).onPause();
		Circuit c = killed();
		assertEquals(1, riddle(1).answers.get(0).controller.attempts);
		tap(0);
		type("paris");
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> riddle(1).controller.solved == 2, 20000));
		pickLast();
		// The progress file is named after circuit 9001; a modification time no earlier than one
		// second before the answer shows that the solved state has been written.
		File progress = new File(RuntimeEnvironment.getApplication().getFilesDir(), "circuit9001.controller.data");
		long answered = System.currentTimeMillis() - 1000;
		assertTrue(Host.waitFor(() -> progress.lastModified() >= answered, 20000));
		String state = state(c);
		c = killed();
		assertEquals(9001, c.ID);
		// Every field state() covers must survive the second kill unchanged.
		assertEquals(state, state(c));
		assertNotNull(Host.find(engine.getWindow().getDecorView(), RiddleView.class));
		// An older copy than the server's: the check made on returning to the game offers the update.
		c.versionNb = 0;
		((EngineActivity) engine).onResume();
		assertTrue(Host.waitFor(() -> dialog() != null && message().equals(Settings.getString("jdp_CircuitUpdateAvailable")), 20000));
		press(DialogInterface.BUTTON_POSITIVE);
		assertTrue(Host.waitFor(() -> message().equals(Settings.getString("jdp_CircuitInstalledUpdate")), 20000));
		press(DialogInterface.BUTTON_POSITIVE);
		c = relaunched(c);
		assertEquals(1, c.versionNb);
	}
}
