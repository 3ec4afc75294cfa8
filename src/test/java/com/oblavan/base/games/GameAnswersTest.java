/*
 * Shadows replace the native calls of Cocos2dAnswerActivity and its puzzle, memory, dynamic puzzle
 * and colouring subclasses. Static fields carry what those shadows record or return: the init
 * arguments, the state string, the time left before the scene is over, and how many times it has
 * ended. Before each test the fields are reset and the demo trail is played. answer(title) opens a
 * riddle from the nav bar's drawer, answers it through the page's JavaScript bridge, and returns
 * the game that starts. Each test sets state or over before an action, then checks the init
 * arguments, whether the game is finishing, the saved state and whether the riddle is concluded.
 */
package com.oblavan.base.games;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;

import com.oblavan.base.EngineActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity.DrawerMenuItem;
import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.ShowViewAcitivity;
import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.riddles.Cocos2dAnswerActivity;
import com.oblavan.base.components.riddles.ColouringAnswerActivity;
import com.oblavan.base.components.riddles.DynPuzzleAnswerActivity;
import com.oblavan.base.components.riddles.MemoryAnswerActivity;
import com.oblavan.base.components.riddles.PuzzleAnswerActivity;
import com.oblavan.base.components.riddles.RiddleJavascriptInterface;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.cocos2dx.lib.Cocos2dxGLSurfaceView;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.FileOutputStream;
import java.util.Arrays;

/**
 * The answers played in a native cocos2d-x scene, opened from their riddle of the demo. The scene is not
 * written: the test plays its part through its natives (what it is given, its state, when it is over).
 */
@Config(shadows = { GameAnswersTest.Game.class, GameAnswersTest.Puzzle.class, GameAnswersTest.Memory.class,
		GameAnswersTest.DynPuzzle.class, GameAnswersTest.Colouring.class })
public class GameAnswersTest extends AppTest {

	// The argument list of the last nativeInit call as a string; assertInit compares it, and it
	// stays null until a scene is initialised.
	static String init;
	// Returned by nativeGetState and nativeGetStateBool, so tests set it just before an action
	// that reads the scene's state.
	static String state;
	/** The scene's time left before it is over, as the game polls it; 0: over. */
	static int over;
	// Counts nativeEnd calls since the last reset.
	static int ends;

	// Base shadow holding the natives common to every game; each subclass shadow adds only its own
	// nativeInit signature.
	@Implements(value = Cocos2dAnswerActivity.class, isInAndroidSdk = false)
	public static class Game extends ShadowActivity {
		@Implementation
		protected static void nativeEnd() {
			ends++;
		}

		@Implementation
		protected static int nativeOverRemaining() {
			return over;
		}

		@Implementation
		protected static String nativeGetState() {
			return state;
		}

		/** The scene draws itself into the files directory. */
		@Implementation
		protected static int nativeSaveImage(String name) throws Exception {
			try (FileOutputStream out = new FileOutputStream(Settings.getInstance().getFilesDirectory(name))) {
				Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			return 1;
		}
	}

	@Implements(value = PuzzleAnswerActivity.class, isInAndroidSdk = false)
	public static class Puzzle extends Game {
		@Implementation
		protected static void nativeInit(int w, int h, String image, String size, String state) {
			init = Arrays.asList(w, h, image, size, state).toString();
		}
	}

	@Implements(value = MemoryAnswerActivity.class, isInAndroidSdk = false)
	public static class Memory extends Game {
		@Implementation
		protected static void nativeInit(int w, int h, String json, String state, String images) {
			init = Arrays.asList(w, h, json, state, images).toString();
		}
	}

	@Implements(value = ColouringAnswerActivity.class, isInAndroidSdk = false)
	public static class Colouring extends Game {
		@Implementation
		protected static void nativeInit(int w, int h, String json, String state, String images) {
			init = Arrays.asList(w, h, json, state, images).toString();
		}
	}

	@Implements(value = DynPuzzleAnswerActivity.class, isInAndroidSdk = false)
	public static class DynPuzzle extends Game {
		@Implementation
		protected static void nativeInit(int w, int h, String json, String state, String images, String pieces) {
			init = Arrays.asList(w, h, json, state, images, pieces).toString();
		}

		@Implementation
		protected static String nativeGetStateBool(boolean running) {
			return state;
		}
	}

	private Activity engine;

	// Static fields outlive each test in the same JVM, so they are reset here before the demo
	// trail is launched and played.
	@Before
	public void play() {
		init = null;
		state = "";
		// A large time left keeps the scene from reporting itself over unless a test sets over to
		// 0.
		over = 5000000;
		ends = 0;
		engine = Host.play(Host.launch(), "Demo trail");
	}

	/** The riddle titled title from the nav bar's riddles list, its answer button as the page's, and the game. */
	private Cocos2dAnswerActivity answer(String title) {
		Activity tab = ((EngineActivity) engine).getCurrentlySelectedActivity();
		// The riddles list is opened from the nav bar of the tab currently selected in the engine.
		bar(tab).getFirstButtonWithTag("riddlesbutton").performClick();
		ListView menu = (ListView) engine.findViewById(Settings.getResourceId("jdp_side_drawer"));
		for (int i = 0; i < menu.getCount(); i++) {
			// Clicks each drawer item whose text equals title.
			if (title.equals(((DrawerMenuItem) menu.getItemAtPosition(i)).text)) {
				menu.performItemClick(null, i, i);
			}
		}
		Host.idle(1000);
		WebView page = Host.find(Host.find(tab.getWindow().getDecorView(), RiddleView.class), WebView.class);
		((RiddleJavascriptInterface) shadowOf(page).getJavascriptInterface("JeuDePiste")).answer(0);
		Host.idle(100);
		// Throws ClassCastException if the next started activity is not a Cocos2dAnswerActivity.
		return (Cocos2dAnswerActivity) Host.startNext();
	}

	private static NavBarView bar(Activity activity) {
		return Host.find(activity.getWindow().getDecorView(), NavBarView.class);
	}

	/** The scene's init call: its surface's size, then what it was given. */
	private static void assertInit(Activity game, Object... given) {
		View surface = Host.find(game.getWindow().getDecorView(), Cocos2dxGLSurfaceView.class);
		// The surface must be laid out with a nonzero size before its size is compared with the
		// init arguments.
		assertTrue(surface.getWidth() > 0 && surface.getHeight() > 0);
		// The expected list is the width and height followed by given; a 480 by 800 surface with
		// given ("x.png", "3x3", "") gives "[480, 800, x.png, 3x3, ]".
		Object[] args = new Object[given.length + 2];
		args[0] = surface.getWidth();
		args[1] = surface.getHeight();
		System.arraycopy(given, 0, args, 2, given.length);
		assertEquals(Arrays.asList(args).toString(), init);
	}

	private static String files(String name) {
		return Settings.getInstance().getFilesDirectory(name).getPath();
	}

	/** The folder of the game's images, as the scene is given it. */
	private static String images() {
		// Ends in a slash, as the scene is given it.
		return Settings.getInstance().getFilesDirectory().getPath() + "/";
	}

	private static void ok() {
		// Presses the positive button of the latest alert dialog, then runs 200 ms of scheduled
		// work.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(200);
	}

	@Test
	public void puzzleOverWinsItsRiddle() {
		state = "1 solved";
		// With over at 0, the game's first poll finds the scene over.
		over = 0;
		Cocos2dAnswerActivity game = answer("Jigsaw");
		RiddleAnswer answer = Settings.getInstance().currentAnswer;
		assertEquals(801, answer.ID);
		assertInit(game, files("c9001/puzzle.png"), "3x3", "");
		// A second later the game checks whether its scene is over: it is, with a winning state.
		Host.idle(1200);
		assertTrue(game.isFinishing());
		assertEquals("1 solved", answer.controller.state);
		ok();
		assertTrue(answer.circuitRiddle.controller.isConcluded());
		// The win's events finish the game again: it is ended once.
		Host.idle(300);
		assertEquals(1, ends);
	}

	@Test
	public void memoryBackSavesAndRestoresItsState() {
		Cocos2dAnswerActivity game = answer("Memory");
		RiddleAnswer answer = Settings.getInstance().currentAnswer;
		String json = answer.correctAnswers.get(0);
		assertInit(game, json, "", images());
		Host.idle(1200);
		assertFalse(game.isFinishing());
		// Set before Back so that the state saved on leaving is this one.
		state = "0 two pairs";
		bar(game).findViewById(Settings.getResourceId("jdp_navbarback")).performClick();
		Host.idle(200);
		assertTrue(game.isFinishing());
		assertEquals(1, ends);
		assertEquals("0 two pairs", answer.controller.state);
		assertFalse(answer.circuitRiddle.controller.isConcluded());
		// Reopening the riddle passes the saved state back as the scene's state argument.
		assertInit(answer("Memory"), json, "0 two pairs", images());
	}

	@Test
	public void dynPuzzleChecksItsPiecesAndHelps() {
		// From the bag, the puzzle's link object opens it to place pieces, without the check.
		((EngineActivity) engine).getTabHost().setCurrentTab(1);
		ListView bag = Host.find(((EngineActivity) engine).getCurrentlySelectedActivity().getWindow().getDecorView(),
				BagObjectsView.class).bagListView;
		for (int i = 0; i < bag.getCount(); i++) {
			if (((BagObject) bag.getItemAtPosition(i)).ID == 17) {
				bag.performItemClick(null, i, i);
			}
		}
		Cocos2dAnswerActivity game = (Cocos2dAnswerActivity) Host.startNext();
		// Opened from the bag, the game has no check button.
		assertNull(bar(game).getFirstButtonWithTag("check"));
		bar(game).findViewById(Settings.getResourceId("jdp_navbarback")).performClick();
		((EngineActivity) engine).getTabHost().setCurrentTab(0);

		game = answer("Pieces");
		RiddleAnswer answer = Settings.getInstance().currentAnswer;
		assertInit(game, answer.correctAnswers.get(0), "", images(), "18|19|24|26");
		bar(game).getFirstButtonWithTag("answerhelp").performClick();
		Host.idle(100);
		assertEquals(ShowViewAcitivity.class.getName(),
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName());
		// A state in which every piece is placed and matches, 2 of 2.
		state = "{\"pieces_count\":2,\"pieces_match\":2,\"pieces_total\":2}";
		bar(game).getFirstButtonWithTag("check").performClick();
		Host.idle(100);
		ok();
		// The answer is over: its broadcast closes the game, which saves its state.
		assertTrue(game.isFinishing());
		assertEquals(state, answer.controller.state);
		assertTrue(answer.circuitRiddle.controller.isConcluded());
	}

	@Test
	public void colouringSavesItsPictureAndIsChecked() {
		Cocos2dAnswerActivity game = answer("Colouring");
		RiddleAnswer answer = Settings.getInstance().currentAnswer;
		assertInit(game, answer.correctAnswers.get(0), "", images());
		// Saving the drawing goes through nativeSaveImage, which writes the file, and is followed
		// by the PictureSaved message.
		bar(game).getFirstButtonWithTag("drawingsave").performClick();
		Host.idle(100);
		assertEquals(Settings.getString("jdp_PictureSaved"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		ok();
		state = "1 coloured";
		// The check reads state, so "1 coloured" is saved on the answer before the game finishes.
		bar(game).getFirstButtonWithTag("drawingcheck").performClick();
		Host.idle(200);
		assertTrue(game.isFinishing());
		assertEquals("1 coloured", answer.controller.state);
		ok();
		assertTrue(answer.circuitRiddle.controller.isConcluded());
	}
}
