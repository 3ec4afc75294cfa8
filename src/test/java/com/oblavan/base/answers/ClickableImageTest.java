package com.oblavan.base.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.TouchImageView;
import com.oblavan.base.components.riddles.ClickableImageAnswerActivity;
import com.oblavan.base.components.riddles.ClickableImageController;
import com.oblavan.base.components.riddles.ClickableImageView;
import com.oblavan.base.components.riddles.ClickableSimpleImageAnswerActivity;
import com.oblavan.base.components.riddles.ClickableSimpleImageView;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.testhost.Host;

import common.utils.Point2D;

import org.json.JSONObject;
import org.junit.Test;

/** Clickable images, zones from type-10 answers (riddle 7) and from a simple-image JSON (riddle 16). */
public class ClickableImageTest extends AnswerTest {

	/** A player's tap on the image at these fractions of its width and height. */
	static void tap(Activity screen, double x, double y) {
		TouchImageView image = Host.find(screen.getWindow().getDecorView(), TouchImageView.class);
		float[] p = { (float) x * image.getDrawable().getIntrinsicWidth(), (float) y * image.getDrawable().getIntrinsicHeight() };
		image.getImageMatrix().mapPoints(p);
		long t = SystemClock.uptimeMillis();
		image.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, p[0], p[1], 0));
		image.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, p[0], p[1], 0));
		Host.idle(400);
	}

	/** The marks shown over the image: the views above it in the clickable view. */
	static int marks(Activity screen, Class<? extends ViewGroup> type) {
		ViewGroup view = Host.find(screen.getWindow().getDecorView(), type);
		for (int i = 1; i < view.getChildCount(); i++) {
			assertEquals(View.VISIBLE, view.getChildAt(i).getVisibility());
		}
		return view.getChildCount() - 1;
	}

	@Test
	public void zonesFromTheFollowingAnswers() {
		Activity screen = answer("Find the square", 0, ClickableImageAnswerActivity.class);
		tap(screen, 0.95, 0.2);
		tap(screen, 0.7, 0.7);
		assertEquals(1, marks(screen, ClickableImageView.class));
		// Back, then open again: the zone found is still shown.
		screen.onBackPressed();
		screen = answer("Find the square", 0, ClickableImageAnswerActivity.class);
		assertEquals(1, marks(screen, ClickableImageView.class));
		tap(screen, 0.25, 0.25);
		assertEquals(2, marks(screen, ClickableImageView.class));
		Host.idle(600);
		assertTrue(screen.isFinishing());
		assertTrue(Settings.getInstance().playedCircuit.controller.getRiddleWithId(7).controller.isConcluded());
	}

	@Test
	public void zonesFromASimpleImageJson() {
		Activity screen = answer("Spot it", 0, ClickableSimpleImageAnswerActivity.class);
		tap(screen, 0.7, 0.7);
		// A tap beside a miss already marked shows that mark again and counts no second miss.
		tap(screen, 0.71, 0.7);
		assertEquals(1, marks(screen, ClickableSimpleImageView.class));
		tap(screen, 0.25, 0.25);
		assertEquals(2, marks(screen, ClickableSimpleImageView.class));
		assertEquals("Found", confirm());
		assertEquals("Well spotted!", confirm());
		assertTrue(screen.isFinishing());
		assertTrue(Settings.getInstance().playedCircuit.controller.getRiddleWithId(16).controller.isConcluded());
	}

	@Test
	public void zonesHitUpToTheirEdges() throws Exception {
		// A zone from 0.1 to 0.4 both ways, its corners given the other way round: type 10 answer and JSON zone.
		RiddleAnswer typeTen = new RiddleAnswer(null);
		typeTen.type = 10;
		typeTen.correctAnswers.add("[{\"tlx\":\"0.4\",\"tly\":\"0.4\",\"brx\":\"0.1\",\"bry\":\"0.1\"}]");
		ClickableImageController.Zone json = new ClickableImageController("{\"type\":\"\",\"zones\":[]}", "").new Zone(
				new JSONObject("{\"type\":\"OK\",\"rectangles\":[{\"tlx\":0.4,\"tly\":0.4,\"brx\":0.1,\"bry\":0.1}]}"));
		double e = 0.001;
		double[][] in = { { 0.1, 0.1 }, { 0.1, 0.4 - e }, { 0.4 - e, 0.1 }, { 0.1 + e, 0.4 - e }, { 0.25, 0.25 } };
		double[][] out = { { 0.1 - e, 0.25 }, { 0.25, 0.1 - e }, { 0.4 + e, 0.25 }, { 0.25, 0.4 + e }, { 0.5, 0.5 } };
		for (double[] p : in) {
			assertTrue(typeTen.controller.zoneRectsHit(new Point2D(p[0], p[1])));
			assertTrue(json.zoneHit(new Point2D(p[0], p[1])));
		}
		for (double[] p : out) {
			assertFalse(typeTen.controller.zoneRectsHit(new Point2D(p[0], p[1])));
			assertFalse(json.zoneHit(new Point2D(p[0], p[1])));
		}
	}
}
