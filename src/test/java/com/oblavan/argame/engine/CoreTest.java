/*
 * Builds Core from JSON game text, drives it with taps, tracking loss and end-of-action calls, and
 * checks the outcome through Core's public fields and getters. GAME has one zone on target 1; each
 * tap there scores 10 and places a check mark, 20 points wins, and tracking loss fails. The last
 * two tests use small scenes of their own.
 */
package com.oblavan.argame.engine;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;

/** The AR engine driven through Core's public calls, as VideoPlayback drives it. */
public class CoreTest {

	/**
	 * z1 spans 0.1 to 0.5 on both axes of target 1. A max of 0 is used for the action and event
	 * that must fire on every tap in these tests.
	 */
	private static final String GAME = "{\"zones\":[{\"id\":\"z1\",\"target_index\":1,\"rect\":{\"tlx\":0.1,\"tly\":0.1,\"brx\":0.5,\"bry\":0.5}}],"
			+ "\"actions\":[{\"id\":\"p10\",\"type\":\"POINTS\",\"point_id\":\"score\",\"points\":10,\"max_instances\":0},"
			+ "{\"id\":\"mark\",\"type\":\"CHECK\",\"asset\":\"ok.png\",\"position\":\"TAP\",\"max_instances\":0,\"width\":20,\"height\":20},"
			+ "{\"id\":\"win\",\"type\":\"WIN\"},{\"id\":\"fail\",\"type\":\"FAIL\"}],"
			+ "\"events\":[{\"id\":\"tapz1\",\"trigger\":\"TAPCATCH\",\"zones\":[\"z1\"],\"max_occurences\":0,\"start_actions\":[\"p10\",\"mark\"]},"
			+ "{\"id\":\"won\",\"trigger\":\"POINTS\",\"point_id\":\"score\",\"greater_or_equal\":20,\"start_actions\":[\"win\"]},"
			+ "{\"id\":\"lost\",\"trigger\":\"TRACKING_LOST\",\"start_actions\":[\"fail\"]}]}";

	/**
	 * Core.tap takes an ArrayList, so the fixed-size list from Arrays.asList is copied into one.
	 */
	private static ArrayList<TargetTap> tap(int target, float x, float y) {
		return new ArrayList<TargetTap>(Arrays.asList(new TargetTap(target, x, y)));
	}

	@Test
	public void tapsInTheZoneScoreUntilWin() {
		Core core = new Core(GAME, true);
		assertEquals("", core.lastError);
		// The four actions are p10, mark, win and fail.
		assertEquals(4, core.actions.size());

		// (0.2, 0.3) lies inside z1, so tapz1 starts p10 and mark, and mark_0 records z1 as its
		// zone.
		core.tap(tap(1, 0.2f, 0.3f));
		assertEquals(10, core.getPointDef("score").score);
		ActionInstanceDef mark = core.getActionInstanceDef("mark_0");
		assertEquals("z1", mark.zone_id);
		assertTrue(mark.isDone());
		assertEquals(0, core.getOver());

		// The second tap brings the score to 20, which meets greater_or_equal 20, so won starts
		// win.
		core.tap(tap(1, 0.4f, 0.45f));
		assertEquals(20, core.getPointDef("score").score);
		assertEquals(1, core.getOver());
		assertEquals(2, core.getActionInstancesForTargetIndex(1).size());

		// Tracking lost would start FAIL, but the game is over already.
		core.executeTrackingLostEvents();
		assertEquals(1, core.getOver());
	}

	@Test
	public void tapOutsideTheZoneOrOnAnotherTargetDoesNothing() {
		Core core = new Core(GAME, true);
		// Each tap misses for one reason: target 0 has no zone, x 0.6 is past brx 0.5, and y 0.55
		// is past bry 0.5.
		core.tap(tap(0, 0.2f, 0.2f));
		core.tap(tap(1, 0.6f, 0.2f));
		core.tap(tap(1, 0.2f, 0.55f));
		assertEquals(0, core.getPointDef("score").score);
		assertTrue(core.actionInstances.isEmpty());
		assertEquals(0, core.getEventDef("tapz1").occurences);
	}

	@Test
	public void invalidJsonImportsNothing() {
		// The text breaks off inside the zones list, yet not even the zones are partly imported.
		Core core = new Core("{\"zones\":[", true);
		assertNotNull(core.lastError);
		assertTrue(core.actions.isEmpty());
		assertTrue(core.events.isEmpty());
		assertTrue(core.zones.isEmpty());
	}

	@Test
	public void exportThenReimportKeepsTheState() {
		Core core = new Core(GAME, true);
		core.tap(tap(1, 0.2f, 0.3f));
		String saved = core.exportToJsonString();

		// Restoring passes false as the second argument, where new games pass true.
		Core restored = new Core(saved, false);
		assertEquals("", restored.lastError);
		assertEquals(10, restored.getPointDef("score").score);
		assertEquals(1, restored.getEventDef("tapz1").occurences);
		assertEquals(core.actionInstances.size(), restored.actionInstances.size());
		assertEquals("z1", restored.getActionInstanceDef("mark_0").zone_id);
		// Re-exporting gives identical text, so an export and import round trip does not drift.
		assertEquals(saved, restored.exportToJsonString());

		// One more tap in z1 adds 10 to the restored 10 and reaches the winning 20.
		restored.tap(tap(1, 0.3f, 0.3f));
		assertEquals(1, restored.getOver());
	}

	@Test
	public void imageSceneIsWonWhenTheImageEnds() {
		String scene = "{\"zones\":[{\"id\":\"zonefull\",\"rect\":{\"brx\":1,\"bry\":1}}],"
				+ "\"actions\":[{\"id\":\"showimage\",\"type\":\"IMAGE\",\"asset\":\"a.png\",\"zone_id\":\"zonefull\"},{\"id\":\"actionWIN\",\"type\":\"WIN\"}],"
				+ "\"events\":[{\"id\":\"autoshowimage\",\"trigger\":\"AUTO\",\"start_actions\":[{\"action_id\":\"showimage\",\"end_events\":[\"eventWIN\"]}]},"
				+ "{\"id\":\"eventWIN\",\"start_actions\":[\"actionWIN\"]}]}";
		Core core = new Core(scene, true);
		ActionInstanceDef image = core.getActionInstanceDef("showimage_0");
		// The image instance is done right after construction, but the win comes only through its
		// end event.
		assertTrue(image.isDone());
		assertEquals(0, core.getOver());
		// endEvent fires eventWIN only once: the second call returns false.
		assertTrue(core.endEvent(image));
		assertEquals(1, core.getOver());
		assertFalse(core.endEvent(image));
	}

	@Test
	public void anEventThatTriggersItselfIsStopped() {
		// again re-triggers itself and adds 1 point each run, so only a limit inside Core can end
		// construction.
		String loop = "{\"actions\":[{\"id\":\"p1\",\"type\":\"POINTS\",\"point_id\":\"n\",\"points\":1,\"max_instances\":0}],"
				+ "\"events\":[{\"id\":\"again\",\"trigger\":\"AUTO\",\"max_occurences\":0,\"start_actions\":[\"p1\"],\"trigger_events\":[\"again\"]}]}";
		Core core = new Core(loop, true);
		int score = core.getPointDef("n").score;
		// More than one run has happened, and the test accepts at most 101 points, one per run.
		assertTrue(score > 1);
		assertTrue(score <= 101);
	}
}
