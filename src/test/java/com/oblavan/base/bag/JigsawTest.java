package com.oblavan.base.bag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import com.oblavan.base.BagActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.objects.ImagePuzzleActivity;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.gamelogic.PuzzlePieceLocation;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.HashMap;
import java.util.List;

/** The jigsaw "Broken tile" (type 13) and the reassembled "Postcard" (type 22). */
public class JigsawTest extends AppTest {

	private static ActivityController<ImagePuzzleActivity> puzzle() {
		return Robolectric.buildActivity(ImagePuzzleActivity.class,
				shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()).setup();
	}

	private static void touch(View board, int action, float[] p) {
		board.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, p[0], p[1], 0));
	}

	/** Drags the piece of that file from a point where it is on top to the board's middle, then taps it upright. */
	private static void place(ImagePuzzleActivity puzzle, String url) {
		View board = ((ViewGroup) puzzle.findViewById(android.R.id.content)).getChildAt(0);
		Matrix toScreen = ReflectionHelpers.getField(board, "toScreen");
		Object piece = null;
		float[] from = null;
		// Pieces are dropped anywhere on the 32 x 32 image, and may reach past it.
		for (int i = 0; i < 96 * 96 && from == null; i++) {
			float[] p = { i % 96 - 32 + 0.5f, i / 96 - 32 + 0.5f };
			Object top = ReflectionHelpers.callInstanceMethod(puzzle, "pieceAt", ClassParameter.from(float.class, p[0]),
					ClassParameter.from(float.class, p[1]));
			if (top != null && url.equals(((PuzzlePieceLocation) ReflectionHelpers.getField(top, "location")).url)) {
				piece = top;
				from = p;
			}
		}
		PointF at = ReflectionHelpers.getField(piece, "position");
		float[] to = { 16 + from[0] - at.x, 16 + from[1] - at.y };
		toScreen.mapPoints(from);
		toScreen.mapPoints(to);
		touch(board, MotionEvent.ACTION_DOWN, from);
		touch(board, MotionEvent.ACTION_MOVE, to);
		touch(board, MotionEvent.ACTION_UP, to);
		// Taps turn it at its centre, which stays on it (a drag within the touch slop leaves it where it was).
		for (int taps = 0; taps < 4 && (float) ReflectionHelpers.getField(piece, "rotation") % 360 != 0; taps++) {
			PointF c = ReflectionHelpers.getField(piece, "position");
			float[] centre = { c.x, c.y };
			toScreen.mapPoints(centre);
			touch(board, MotionEvent.ACTION_DOWN, centre);
			touch(board, MotionEvent.ACTION_UP, centre);
		}
	}

	@Test
	public void solvedWhenEveryPieceIsPlacedAndRestored() {
		BagActivity bag = Bag.open();
		View postcard = Bag.tap(bag, "Postcard");
		assertTrue(postcard instanceof OfflineMapGallery);
		assertTrue(new File(Settings.getInstance().getFilesDirectory("JDPreassembledimages/imageobject20.png").getPath()).exists());
		// The one reassembled image can be saved: the bar shows Save, which writes the picture.
		View save = postcard.findViewById(Settings.getResourceId("jdp_gallerysavebutton"));
		assertTrue(save.isShown());
		save.performClick();
		assertEquals(Settings.getString("jdp_PictureSaved"), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
		assertEquals("JDPreassembledimages/imageobject20.png",
				shadowOf(RuntimeEnvironment.getApplication().getContentResolver()).getInsertStatements().get(0).getContentValues().get("_display_name"));
		bag.getEngineFlipperFragment().root(false);

		Bag.tap(bag, "Broken tile");
		ActivityController<ImagePuzzleActivity> first = puzzle();
		place(first.get(), "c9001/piece1.png");
		assertFalse(ReflectionHelpers.<Boolean>getField(first.get(), "done"));
		first.pause().stop().destroy();

		// The places are saved with the progress, and read back as the game is loaded again.
		HashMap<Integer, Circuit> cache = ReflectionHelpers.getField(Settings.getInstance(), "circuitsCache");
		cache.clear();
		Circuit reloaded = Settings.getInstance().loadCircuit(9001);
		List<PuzzlePieceLocation> places = reloaded.controller.getObjectWithId(14).controller.puzzlePieces;
		assertEquals(2, places.size());
		assertEquals("c9001/piece1.png 16 16 0", places.get(0).url + " " + places.get(0).x + " " + places.get(0).y + " " + places.get(0).rotation);

		ImagePuzzleActivity.launch(reloaded.controller.getObjectWithId(14).controller);
		ActivityController<ImagePuzzleActivity> second = puzzle();
		place(second.get(), "c9001/piece2.png");
		assertTrue(ReflectionHelpers.<Boolean>getField(second.get(), "done"));
		assertTrue(ShadowAlertDialog.getLatestAlertDialog().isShowing());
	}
}
