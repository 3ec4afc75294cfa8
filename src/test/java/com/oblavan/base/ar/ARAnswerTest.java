package com.oblavan.base.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.TabActivity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;

import com.oblavan.argame.engine.ActionInstanceDef;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.SideMenuTabActivity.DrawerMenuItem;
import com.oblavan.base.components.riddles.RiddleJavascriptInterface;
import com.oblavan.base.components.riddles.RiddleView;
import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;
import com.qualcomm.vuforia.samples.VideoPlayback.app.VideoPlayback.VideoPlayback;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

/** AR answers of the demo circuit, played through VideoPlayback without AR. */
public class ARAnswerTest extends AppTest {

	/** The demo from the portal, on a device with OpenGL ES 2 (the AR activity's requirement). */
	static Activity play() {
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setDeviceConfigurationInfo(gl);
		return Host.play(Host.launch(), "Demo trail");
	}

	static CircuitRiddle riddle(int id) {
		return Settings.getInstance().playedCircuit.controller.getRiddleWithId(id);
	}

	/** The riddle page shown in the riddles tab, or null. */
	static RiddleView page() {
		return Host.find(Settings.getInstance().riddlesActivity.getWindow().getDecorView(), RiddleView.class);
	}

	/** Opens the riddle from the nav bar's riddles menu unless its page is shown, and presses its first answer button. */
	static void press(Activity engine, int riddleId) {
		if (page() == null || ReflectionHelpers.getField(page(), "riddle") != riddle(riddleId)) {
			Settings.getInstance().riddlesActivity.getWindow().getDecorView().findViewWithTag("riddlesbutton").performClick();
			ListView menu = (ListView) engine.findViewById(Settings.getResourceId("jdp_side_drawer"));
			int position = 0;
			while (!((DrawerMenuItem) menu.getItemAtPosition(position)).text.equals(riddle(riddleId).title)) {
				position++;
			}
			menu.performItemClick(menu.getAdapter().getView(position, null, menu), position, position);
			Host.idle(1000);
		}
		WebView web = (WebView) page().findViewById(Settings.getResourceId("jdp_riddlewebview"));
		((RiddleJavascriptInterface) shadowOf(web).getJavascriptInterface("JeuDePiste")).answer(0);
		Host.idle(100);
	}

	/** Answers the AR riddle and returns the AR view once it runs. */
	static VideoPlayback answer(Activity engine, int riddleId) {
		press(engine, riddleId);
		return startAR();
	}

	/** The AR view the app starts; the activities started before it (the tutorial offered at the start) are passed over. */
	static VideoPlayback startAR() {
		Intent[] next = new Intent[1];
		assertTrue(Host.waitFor(() -> {
			next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			while (next[0] != null && !next[0].getComponent().getClassName().equals(VideoPlayback.class.getName())) {
				next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
			}
			return next[0] != null;
		}, 20000));
		ar = Robolectric.buildActivity(VideoPlayback.class, next[0]).setup();
		Host.idle(300);
		return ar.get();
	}

	/** The AR activity last opened, run as the system would. */
	static ActivityController<VideoPlayback> ar;

	/** The close button at the bottom of the AR view is pressed; the system then pauses and destroys the activity. */
	static void close() {
		Host.find(ar.get().getWindow().getDecorView(), Button.class).performClick();
		assertTrue(ar.get().isFinishing());
		ar.pause().stop().destroy();
		Host.idle(1000);
	}

	/** A finger put down and lifted at (x, y) of the screen. */
	static void tap(Activity activity, float x, float y) {
		long now = SystemClock.uptimeMillis();
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		activity.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
	}

	@Test
	public void aTapInTheZoneWinsTheRiddle() {
		Activity engine = play();
		VideoPlayback game = answer(engine, 15);
		View screen = game.getWindow().getDecorView();
		tap(game, screen.getWidth() / 2f, screen.getHeight() / 2f);
		Host.idle(500);
		assertEquals(1, game.core.getOver());
		close();
		// The riddle's bravo message, then the riddle is concluded.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> riddle(15).controller.isConcluded(), 20000));
	}

	/** Type 13: the image shown on the whole target waits its timer (1 s), then ends, and its end event wins. */
	@Test
	public void anImageEndsOnItsTimerAndWins() {
		Activity engine = play();
		VideoPlayback game = answer(engine, 10);
		ActionInstanceDef image = game.core.getActionInstanceDef("showimage_0");
		assertEquals(ActionInstanceDef.WAIT_END, image.state);
		Host.idle(500);
		assertEquals(ActionInstanceDef.WAIT_END, image.state);
		assertEquals(0, game.core.getOver());
		Host.idle(800);
		assertEquals(ActionInstanceDef.ENDED, image.state);
		assertEquals(ActionInstanceDef.WAIT_END, game.core.getActionInstanceDef("actionWIN_0").state);
		assertEquals(1, game.core.getOver());
		close();
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> riddle(10).controller.isConcluded(), 20000));
	}

	/**
	 * A tap is passed to the core in the virtual target's 0..1 coordinates (320 x 480 fitted to the screen,
	 * centred): a mark is put where it lands, and a tap in the top right corner's zone fails the game, which the
	 * riddle takes as a wrong answer.
	 */
	@Test
	public void tapsAreMappedToTargetCoordinates() {
		Activity engine = play();
		riddle(15).answers.get(0).description = "{\"zones\":[{\"id\":\"all\",\"rect\":{\"tlx\":0,\"tly\":0,\"brx\":1,\"bry\":1}},"
				+ "{\"id\":\"corner\",\"rect\":{\"tlx\":0.85,\"tly\":0,\"brx\":1,\"bry\":0.15}}],"
				+ "\"actions\":[{\"id\":\"mark\",\"type\":\"CHECK\",\"asset\":\"c9001/obj.png\",\"position\":\"TAP\",\"max_instances\":0,\"width\":20,\"height\":20},"
				+ "{\"id\":\"lose\",\"type\":\"FAIL\"}],"
				+ "\"events\":[{\"id\":\"out\",\"trigger\":\"TAPCATCH\",\"zones\":[\"corner\"],\"start_actions\":[\"lose\"]},"
				+ "{\"id\":\"tap\",\"trigger\":\"TAPCATCH\",\"zones\":[\"all\"],\"max_occurences\":0,\"start_actions\":[\"mark\"]}]}";
		VideoPlayback game = answer(engine, 15);
		View screen = game.getWindow().getDecorView();
		float scale = Math.min(screen.getWidth() / 320f, screen.getHeight() / 480f);
		float left = screen.getWidth() / 2f - 160 * scale;
		float top = screen.getHeight() / 2f - 240 * scale;
		tap(game, left + 0.25f * 320 * scale, top + 0.75f * 480 * scale);
		tap(game, left + 0.8f * 320 * scale, top + 0.2f * 480 * scale);
		Host.idle(300);
		assertEquals(0.25f, game.core.getActionInstanceDef("mark_0").getPositionX(), 0.01f);
		assertEquals(0.75f, game.core.getActionInstanceDef("mark_0").getPositionY(), 0.01f);
		assertEquals(0.8f, game.core.getActionInstanceDef("mark_1").getPositionX(), 0.01f);
		assertEquals(0.2f, game.core.getActionInstanceDef("mark_1").getPositionY(), 0.01f);
		assertEquals(0, game.core.getOver());
		tap(game, left + 0.9f * 320 * scale, top + 0.1f * 480 * scale);
		Host.idle(300);
		assertEquals(-1, game.core.getOver());
		close();
		assertTrue(Host.texts(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView()).contains("Wrong answer."));
		assertEquals(1, riddle(15).answers.get(0).controller.attempts);
		assertFalse(riddle(15).controller.isConcluded());
	}

	/**
	 * A RIDDLE action asks to open its challenge riddle; the AR game is left (its state saved), the challenge
	 * riddle is solved, and the AR riddle, played again, resumes from its saved state with the challenge ended.
	 */
	@Test
	public void aChallengeRiddleIsOpenedAndClosed() {
		Activity engine = play();
		riddle(15).answers.get(0).description = "{\"zones\":[{\"id\":\"all\",\"rect\":{\"tlx\":0,\"tly\":0,\"brx\":1,\"bry\":1}}],"
				+ "\"actions\":[{\"id\":\"ask\",\"type\":\"RIDDLE\",\"riddle_id\":9,\"text\":\"Solve the clue\",\"end_events\":[\"won\"]},{\"id\":\"win\",\"type\":\"WIN\"}],"
				+ "\"events\":[{\"id\":\"tap\",\"trigger\":\"TAP\",\"zones\":[\"all\"],\"start_actions\":[\"ask\"]},{\"id\":\"won\",\"start_actions\":[\"win\"]}]}";
		VideoPlayback game = answer(engine, 15);
		View screen = game.getWindow().getDecorView();
		tap(game, screen.getWidth() / 2f, screen.getHeight() / 2f);
		ActionInstanceDef ask = game.core.getActionInstanceDef("ask_0");
		assertEquals(ActionInstanceDef.IDLE, ask.state);
		Host.idle(100);
		assertEquals(ActionInstanceDef.STARTED, ask.state);
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(Host.texts(confirm.getWindow().getDecorView()).contains("Solve the clue"));
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		Host.idle(100);
		assertTrue(game.isFinishing());
		ar.pause().stop().destroy();
		Host.idle(1000);
		assertEquals(15, Settings.getInstance().playedCircuit.controller.geARChallengePendingRiddleId(riddle(9)));
		assertSame(riddle(9), ReflectionHelpers.getField(page(), "riddle"));

		// The challenge is solved (its message, then the game goes on): the AR riddle is shown and its game resumes.
		press(engine, 9);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		assertTrue(Host.waitFor(() -> riddle(9).controller.isConcluded(), 20000));
		game = startAR();
		assertEquals(ActionInstanceDef.ENDED, game.core.getActionInstanceDef("ask_0").state);
		assertEquals(1, game.core.getOver());
		assertEquals(-1, Settings.getInstance().playedCircuit.controller.geARChallengePendingRiddleId(riddle(9)));
	}

	/** A bag link to an AR answer (object 17, here linked to answer 1501) opens its game from the bag. */
	@Test
	public void aBagLinkOpensTheARGame() {
		Activity engine = play();
		Settings.getInstance().playedCircuit.controller.getObjectWithId(17).referenceID = 1501;
		((TabActivity) engine).getTabHost().setCurrentTabByTag(EngineActivity.BAGTAB);
		Host.idle(500);
		ListView bag = (ListView) Settings.getInstance().bagActivity.findViewById(Settings.getResourceId("jdp_baglistview"));
		int position = 0;
		while (((BagObject) bag.getItemAtPosition(position)).ID != 17) {
			position++;
		}
		bag.performItemClick(bag.getAdapter().getView(position, null, bag), position, position);
		VideoPlayback game = startAR();
		assertEquals(1501, Settings.getInstance().currentAnswer.ID);
		assertEquals(0, game.core.getOver());
	}
}
