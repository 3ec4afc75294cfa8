package com.oblavan.base.portal;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Instrumentation;
import android.app.TabActivity;
import android.content.Intent;
import android.net.Uri;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ViewFlipper;

import com.oblavan.base.AppManager;
import com.oblavan.base.PortalActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity.DrawerMenuItem;
import com.oblavan.base.components.SearchBarView;
import com.oblavan.base.components.portal.GameRowView;
import com.oblavan.base.components.portal.GameView;
import com.oblavan.base.components.portal.GamesView;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.SearchDownloader;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

/** The portal from the app's start against the stand-in server, and the rules it rests on. */
@Config(qualifiers = "h1200dp")
public class PortalJobsTest extends AppTest {

	/** A server address nobody listens on. */
	private static final String UNREACHABLE = "http://127.0.0.1:1/";

	private static View screen(Activity a) {
		return a.getWindow().getDecorView();
	}

	/** Taps the list row titled title, as a finger on the row (not its button). */
	private static void tapRow(Activity portal, String title) {
		// The row can appear only after the lists load, so this waits up to 20 seconds; the title
		// is the message if it never shows.
		assertTrue(title, Host.waitFor(() -> Host.row(screen(portal), title) != null, 20000));
		GameRowView r = Host.row(screen(portal), title);
		// Each row is a direct child of the ExpandableListView. Its flat position gives the click
		// position and id, so the list's own item-click handling runs as it would for a finger on
		// the row rather than on its action button.
		ExpandableListView list = (ExpandableListView) r.getParent();
		int pos = list.getPositionForView(r);
		list.performItemClick(r, pos, list.getItemIdAtPosition(pos));
		Host.idle(1000);
	}

	private static ExpandableListView list(Activity portal) {
		// The first ExpandableListView inside the first GamesView found on screen.
		return Host.find(Host.find(screen(portal), GamesView.class), ExpandableListView.class);
	}

	private static Activity tab(Activity portal) {
		// The portal is a TabActivity whose current tab activity holds the nav bar, while the side
		// drawer belongs to the portal itself, as menu() shows.
		return ((TabActivity) portal).getLocalActivityManager().getCurrentActivity();
	}

	/** The nav bar's menu button, then the side menu's item of that text. */
	private static void menu(Activity portal, String item) {
		tab(portal).findViewById(Settings.getResourceId("jdp_navbarmenu")).performClick();
		ListView drawer = (ListView) portal.findViewById(Settings.getResourceId("jdp_side_drawer"));
		for (int i = 0; i < drawer.getAdapter().getCount(); i++) {
			// item is a string resource name resolved with Settings.getString; the first row whose
			// text equals it is clicked, and a name with no row fails the test.
			if (((DrawerMenuItem) drawer.getAdapter().getItem(i)).text.equals(Settings.getString(item))) {
				drawer.performItemClick(null, i, i);
				Host.idle(500);
				return;
			}
		}
		throw new AssertionError("no menu item " + item);
	}

	/** The nav bar's back button of the current tab. */
	private static void back(Activity portal) {
		tab(portal).findViewById(Settings.getResourceId("jdp_navbarback")).performClick();
		Host.idle(1000);
	}

	private static AlertDialog dialog() {
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	private static void search(Activity portal, String key) {
		EditText field = Host.find(Host.find(screen(portal), SearchBarView.class), EditText.class);
		// The key goes into the first EditText of the search bar, and the search IME action
		// submits it as the keyboard's search key would.
		field.setText(key);
		field.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
	}

	private static Activity open(String link) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
		// The intent is tied to the activity the package manager resolves for the link, so the
		// app's own link handler receives it through Host.startActivity.
		intent.setComponent(RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).getComponentInfo().getComponentName());
		return Host.startActivity(intent);
	}

	private static void resume(Activity a) {
		// Goes through Instrumentation so the activity's onResume runs as it would on returning to
		// it.
		new Instrumentation().callActivityOnResume(a);
	}

	@Test
	public void browsesLibraryAndCatalogue() {
		Activity portal = Host.launch();
		// Titles from every group must load; the fold below shows that "Old town" is in the first
		// group and "Demo trail" in a later one.
		for (String title : new String[] { "Old town", "Pocket riddle", "Demo trail", "Harbour walk", "More by the sea" }) {
			assertTrue(title, Host.waitFor(() -> Host.row(screen(portal), title) != null, 20000));
		}
		// Tapping "My library" folds it.
		ExpandableListView list = list(portal);
		// The group header at flat position 0 is clicked with its view, which toggles that group
		// closed.
		list.performItemClick(list.getChildAt(0), 0, list.getItemIdAtPosition(0));
		Host.idle(500);
		assertFalse(list.isGroupExpanded(0));
		assertNull(Host.row(screen(portal), "Old town"));
		assertNotNull(Host.row(screen(portal), "Demo trail"));
	}

	@Test
	public void searchesAndFollowsSpecialLinkAndBack() {
		Activity portal = Host.launch();
		// Group 1 lists four games before any search.
		assertTrue(Host.waitFor(() -> list(portal).getExpandableListAdapter().getChildrenCount(1) == 4, 20000));
		search(portal, "HARBOUR");
		// The upper-case key still finds "Harbour walk", and only that game.
		assertTrue(Host.waitFor(() -> list(portal).getExpandableListAdapter().getChildrenCount(1) == 1, 20000));
		assertNotNull(Host.row(screen(portal), "Harbour walk"));
		// The search bar's ImageButton brings back the full list of four.
		Host.find(Host.find(screen(portal), SearchBarView.class), ImageButton.class).performClick();
		assertTrue(Host.waitFor(() -> list(portal).getExpandableListAdapter().getChildrenCount(1) == 4, 20000));
		// "More by the sea" links to a list of its own.
		tapRow(portal, "More by the sea");
		GamesView pushed = Host.find(screen(portal), GamesView.class);
		assertTrue(Host.waitFor(() -> Host.texts(pushed).contains("Harbour walk"), 20000));
		assertFalse(Host.texts(pushed).contains("Demo trail"));
		// The nav bar's back button pops the pushed list and shows the first one again.
		back(portal);
		assertTrue(Host.texts(Host.find(screen(portal), GamesView.class)).contains("Demo trail"));
	}

	@Test
	public void inPlaceLinkThenBackReRunsTheKeyItLeft() {
		Host.launch();
		// "Sea links" (9005, author_url "harbour") is a session circuit: only its id finds it.
		Activity portal = open("jdp://portal?id=9005");
		tapRow(portal, "Sea links");
		GamesView games = Host.find(screen(portal), GamesView.class);
		// Tapping the session row replaces the list in place with what its link finds, so the
		// tapped row itself disappears.
		assertTrue(Host.waitFor(() -> Host.texts(games).contains("Harbour walk") && !Host.texts(games).contains("Sea links"), 20000));
		// The back key is sent to the current tab activity's onKeyDown.
		tab(portal).onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// The list the link left (key @ID9005) again, not the whole catalogue.
		assertTrue(Host.waitFor(() -> Host.texts(games).contains("Sea links"), 20000));
		assertFalse(Host.texts(games).contains("Demo trail"));
	}

	@Test
	public void searchSaysNoResultsOrCantReachServer() {
		Activity portal = Host.launch();
		assertTrue(Host.waitFor(() -> list(portal).getExpandableListAdapter().getChildrenCount(1) == 4, 20000));
		search(portal, "nowhere at all");
		assertTrue(Host.waitFor(() -> Settings.getString("jdp_NoResults").equals(ShadowToast.getTextOfLatestToast()), 20000));
		// The previous results stay.
		assertEquals(4, list(portal).getExpandableListAdapter().getChildrenCount(1));
		// Only the search URL is redirected, so the next query fails to connect.
		SearchDownloader.serverBaseUrlStringSearch = UNREACHABLE + "index.php?r=search/query";
		search(portal, "harbour");
		assertTrue(Host.waitFor(() -> Settings.getString("jdp_CantReachServer").equals(ShadowToast.getTextOfLatestToast()), 20000));
	}

	@Test
	public void opensGamePageWithServerImages() {
		Activity portal = Host.launch();
		tapRow(portal, "Harbour walk");
		GameView page = Host.find(screen(portal), GameView.class);
		assertTrue(Host.texts(page).contains("Two riddles by the sea."));
		ImageView icon = (ImageView) page.findViewById(Settings.getResourceId("jdp_icon"));
		ImageView header = (ImageView) page.findViewById(Settings.getResourceId("jdp_header"));
		// Both images load asynchronously from the server.
		assertTrue(Host.waitFor(() -> icon.getDrawable() != null && header.getDrawable() != null, 20000));
	}

	@Test
	public void downloadsThenPlays() {
		Activity portal = Host.launch();
		// The download count is read before playing, so the new entry sits at index before,
		// whatever earlier calls recorded.
		int before = Host.server().downloads.size();
		Activity engine = Host.play(portal, "Harbour walk");
		assertNotNull(engine);
		assertEquals(9002, Settings.getInstance().playedCircuit.ID);
		// The recorded entry starts with the circuit id and test=0, the published copy.
		assertTrue(Host.server().downloads.get(before).startsWith("9002 test=0"));
		// Files are unpacked under circuit<id>/files/c<id>/ in the app's files directory.
		assertTrue(new java.io.File(portal.getFilesDir(), "circuit9002/files/c9002/boat.png").isFile());
	}

	@Test
	public void downloadFromUnreachableServerOffersRetry() {
		Activity portal = Host.launch();
		// Only the circuit URL is made unreachable, so the game page still opens.
		CircuitDownloader.serverCircuitBaseUrlString = UNREACHABLE + "special/circuit.php?";
		tapRow(portal, "Harbour walk");
		Host.find(screen(portal), GameView.class).findViewById(Settings.getResourceId("jdp_action")).performClick();
		assertTrue(Host.waitFor(() -> dialog() != null && dialog().isShowing(), 20000));
		assertEquals(Settings.getString("jdp_CircuitUnavailable"), shadowOf(dialog()).getMessage());
		assertEquals(Settings.getString("jdp_Retry"), dialog().getButton(AlertDialog.BUTTON_POSITIVE).getText());
		// Host.server() is called before Retry; the retried download is then expected to reach the
		// server and play circuit 9002.
		Host.server();
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> Settings.getInstance().playedCircuit != null, 20000));
		assertEquals(9002, Settings.getInstance().playedCircuit.ID);
	}

	@Test
	public void downloadRefusesRaceOverAndTooNewFormat() {
		Host.launch();
		// test=1 asks for draft circuits.
		Activity link = open("jdp://portal?id=9002&test=1");
		tapRow(link, "Harbour race");
		Host.find(screen(link), GameView.class).findViewById(Settings.getResourceId("jdp_action")).performClick();
		assertTrue(Host.waitFor(() -> dialog() != null && dialog().isShowing(), 20000));
		// A race past its end is refused with a dialog instead of being downloaded.
		assertTrue(shadowOf(dialog()).getMessage().toString().startsWith("The race ended on"));
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		link = open("jdp://portal?id=9004&test=1");
		tapRow(link, "Future sea");
		Host.find(screen(link), GameView.class).findViewById(Settings.getResourceId("jdp_action")).performClick();
		// A circuit in a newer format than the app reads asks for an app update instead.
		assertTrue(Host.waitFor(() -> dialog().isShowing() && Settings.getString("jdp_UpdateApp").equals(shadowOf(dialog()).getMessage()), 20000));
		// Neither refused circuit is owned afterwards, and nothing is playing.
		assertFalse(Settings.getInstance().isCircuitOwned(9002) || Settings.getInstance().isCircuitOwned(9004));
		assertNull(Settings.getInstance().playedCircuit);
	}

	@Test
	public void restartShareDeleteAndAbout() {
		Activity portal = Host.launch();
		menu(portal, "jdp_About");
		Intent about = shadowOf(portal).getNextStartedActivity();
		assertEquals("com.oblavan.base.AboutActivity", about.getComponent().getClassName());
		// Back leaves the About page when its web page has no history.
		Activity page = Host.startActivity(about);
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Both DOWN and UP are dispatched because Activity handles the back key when it is
		// released.
		page.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		assertTrue(page.isFinishing());
		// The bundled game's page: restart reads its XML again and plays.
		tapRow(portal, "Pocket riddle");
		menu(portal, "jdp_Restart");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> Settings.getInstance().playedCircuit != null, 20000));
		// 8002 is the bundled circuit behind the "Pocket riddle" row.
		assertEquals(8002, Settings.getInstance().playedCircuit.ID);
		menu(portal, "jdp_Invitation");
		Intent invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		// The invitation may record other starts first, so intents are popped until a chooser or
		// send intent appears or none are left.
		while (invite != null && !Intent.ACTION_CHOOSER.equals(invite.getAction()) && !Intent.ACTION_SEND.equals(invite.getAction())) {
			invite = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		}
		assertNotNull(invite);
		menu(portal, "jdp_Delete");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		Host.idle(1000);
		// Delete removes ownership of 8002 and its row, while other library rows remain.
		assertFalse(Settings.getInstance().isCircuitOwned(8002));
		assertNull(Host.row(screen(portal), "Pocket riddle"));
		assertNotNull(Host.row(screen(portal), "Old town"));
	}

	@Test
	@Config(application = com.oblavan.factory.Furet2Application.class)
	public void furet2GamePageOffersRestart() {
		Activity portal = Host.launch();
		// Furet2's rows are a layout of their own: its first, "Pocket riddle", is tapped through the list.
		list(portal).performItemClick(null, list(portal).getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 0)), 0);
		assertTrue(Host.texts(Host.find(screen(portal), GameView.class)).contains("Pocket riddle"));
		menu(portal, "jdp_Restart");
		assertTrue(dialog().isShowing());
	}

	@Test
	public void updateReusesFilesOfKnownMd5() {
		Activity portal = Host.launch();
		int before = Host.server().downloads.size();
		tapRow(portal, "Harbour walk");
		Host.find(screen(portal), GameView.class).findViewById(Settings.getResourceId("jdp_action")).performClick();
		assertTrue(Host.waitFor(() -> Settings.getInstance().playedCircuit != null, 20000));
		// The files can no longer be fetched: the update takes them from the device.
		CircuitDownloader.serverBaseUrlString = UNREACHABLE + "upload/";
		Settings.getInstance().playedCircuit = null;
		menu(portal, "jdp_Update");
		dialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> dialog().isShowing() && Settings.getString("jdp_CircuitInstalledUpdate").equals(shadowOf(dialog()).getMessage()), 20000));
		// The first play and the update each record one circuit download; with file fetching
		// unreachable, the update can only report success by reusing the files already on the
		// device.
		assertEquals(before + 2, Host.server().downloads.size());
	}

	@Test
	public void bundledGamesAtFirstStart() {
		Activity portal = Host.launch();
		int before = Host.server().downloads.size();
		// At first start, 8001 is owned but its files are not on the device.
		assertTrue(Settings.getInstance().isCircuitOwned(8001));
		assertFalse(Settings.getInstance().isCircuitOwnedAndDownloaded(8001));
		assertNotNull(Host.play(portal, "Pocket riddle"));
		assertEquals(8002, Settings.getInstance().playedCircuit.ID);
		// Playing the bundled 8002 adds no server download.
		assertEquals(before, Host.server().downloads.size());
		// "Old town"'s GET downloads it from the server and plays it.
		Settings.getInstance().playedCircuit = null;
		assertNotNull(Host.play(portal, "Old town"));
		assertEquals(8001, Settings.getInstance().playedCircuit.ID);
		assertTrue(Host.server().downloads.get(before).startsWith("8001 test=0"));
		// Once fetched, 8001 counts as both owned and downloaded.
		assertTrue(Settings.getInstance().isCircuitOwnedAndDownloaded(8001));
	}

	@Test
	public void deepLinks() {
		Activity first = Host.launch();
		Activity portal = open("jdp://portal?id=9002");
		// The linked game is listed alone, over the catalogue.
		assertTrue(Host.waitFor(() -> Host.texts(Host.find(screen(portal), GamesView.class)).contains("Harbour walk"), 20000));
		assertFalse(Host.texts(Host.find(screen(portal), GamesView.class)).contains("Demo trail"));
		tapRow(portal, "Harbour walk");
		assertTrue(Host.texts(Host.find(screen(portal), GameView.class)).contains("Two riddles by the sea."));
		// Resumed again, the portal does not open its link a second time.
		ViewFlipper pages = Host.find(screen(portal), ViewFlipper.class);
		// The flipper's page count before and after the resume shows whether the link's page was
		// pushed a second time.
		int shown = pages.getChildCount();
		resume(portal);
		assertEquals(shown, pages.getChildCount());
		// Back from the link's portal: the first portal's menu button opens its own drawer.
		portal.finish();
		resume(first);
		menu(first, "jdp_About");
		// The first portal's drawer opens the About activity, so its menu button is still wired to
		// its own drawer.
		assertEquals("com.oblavan.base.AboutActivity", shadowOf(first).getNextStartedActivity().getComponent().getClassName());
		// A game link opens the game's page directly rather than a list.
		Activity game = open("jdp://game?id=9001");
		assertTrue(Host.waitFor(() -> Host.find(screen(game), GameView.class) != null, 20000));
		assertTrue(Host.texts(screen(game)).contains("Demo trail"));
		// A draft (test=1) installs with the file only it lists.
		Activity draft = open("jdp://portal?id=9001&test=1");
		tapRow(draft, "Demo trail draft");
		Host.find(screen(draft), GameView.class).findViewById(Settings.getResourceId("jdp_action")).performClick();
		assertTrue(Host.waitFor(() -> Settings.getInstance().isCircuitOwnedAndDownloaded(9001), 20000));
		// The draft's own file, draft.png, is installed under the circuit's files directory.
		assertTrue(new File(draft.getFilesDir(), "circuit9001/files/c9001/draft.png").isFile());
	}

	@Test
	public void gameLinkWithTheAppNotRunning() {
		Host.server();
		// With no portal running, the link activity finishes at once after recording its starts.
		assertTrue(open("jdp://game?id=9001").isFinishing());
		// With no portal running, the link starts the portal, then its page over it.
		assertTrue(Host.startNext() instanceof PortalActivity);
		Activity game = Host.startNext();
		assertTrue(Host.waitFor(() -> Host.find(screen(game), GameView.class) != null, 20000));
		assertTrue(Host.texts(screen(game)).contains("Demo trail"));
		// Download installs the game and starts it.
		Host.find(screen(game), GameView.class).findViewById(Settings.getResourceId("jdp_action")).performClick();
		assertTrue(Host.waitFor(() -> Settings.getInstance().playedCircuit != null, 20000));
		assertEquals(9001, Settings.getInstance().playedCircuit.ID);
		// After the download, the game is started as the next recorded activity.
		assertNotNull(Host.startNext());
	}

	@Test
	@Config(application = com.oblavan.townplayers.Furet3Application.class)
	public void furet3LinkOpensItsGame() {
		Host.launch();
		// The link's join view finds the game by its id and opens its page.
		Activity portal = open("jdp://portal?id=9003&player_id=11");
		assertTrue(Host.waitFor(() -> Host.find(screen(portal), GameView.class) != null, 20000));
		// The join view opens the page of game 9003, titled "Town players".
		assertTrue(Host.texts(Host.find(screen(portal), GameView.class)).contains("Town players"));
	}

	@Test
	public void singleGameAppStartsItsGame() {
		Activity portal = Host.launch();
		// With singleGameID set, resuming makes the portal finish and start again with the library
		// tab, which plays circuit 8002 and then starts the game.
		AppManager.getInstance().singleGameID = 8002;
		resume(portal);
		assertTrue(portal.isFinishing());
		Activity single = Host.startNext();
		assertTrue(single instanceof PortalActivity);
		assertEquals("com.oblavan.base.LibraryActivity", tab(single).getClass().getName());
		assertTrue(Host.texts(screen(single)).contains("Pocket riddle"));
		assertEquals(8002, Settings.getInstance().playedCircuit.ID);
		assertNotNull(Host.startNext());
	}

	@Test
	public void testModeAndLeavingWithBack() {
		Activity portal = Host.launch();
		for (int i = 0; i < 6; i++) {
			// Six clicks alternating left, right, left and so on switch test mode on and show a
			// dialog; the engine's sequence starts on the right instead.
			portal.findViewById(Settings.getResourceId(i % 2 == 0 ? "jdp_cheatbuttonleft" : "jdp_cheatbuttonright")).performClick();
		}
		assertTrue(Settings.getInstance().testMode);
		assertTrue(dialog().isShowing());
		// Resuming restarts the portal in test mode, and the new portal shows its tab bar.
		resume(portal);
		Activity test = Host.startNext();
		assertEquals(View.VISIBLE, ((TabActivity) test).getTabHost().getTabWidget().getVisibility());
		// At the root, back is not kept: it reaches the system, which leaves the app (the tab finishes).
		back(test);
		assertTrue(tab(test).isFinishing());
	}
}
