/*
 * One test checks the zoom gestures and the per-page zoom of the "Photos" gallery. The helpers
 * reach the current page's TouchImageView by reflection, send single-pointer touch events, and
 * read the image matrix as nine floats. The test double-taps the view's centre and expects three
 * times the fit scale. It then drags 40 px and expects the horizontal translation to move by the
 * same amount. Finally it pages right and back and expects the saved matrix to be restored.
 */
package com.oblavan.base.bag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Matrix;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.oblavan.base.BagActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.imagezoom.TouchImageView;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.robolectric.util.ReflectionHelpers;

/** The folder "Photos" as a slideshow of zoomable images, each page keeping its zoom. */
public class ZoomTest extends AppTest {

	/**
	 * Reads the gallery's private currentOfflineMapView and then that view's mapView; it has to be
	 * called again after each page change, because the current view changes.
	 */
	private static TouchImageView image(OfflineMapGallery gallery) {
		return ReflectionHelpers.getField(ReflectionHelpers.getField(gallery, "currentOfflineMapView"), "mapView");
	}

	/**
	 * Builds each event with down time 0, the current uptime and no meta state, then dispatches it
	 * straight to the view.
	 */
	private static void touch(View v, int action, float x, float y) {
		v.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), action, x, y, 0));
	}

	/**
	 * Copies the 3x3 matrix into a nine-float array indexed by constants such as Matrix.MSCALE_X
	 * and Matrix.MTRANS_X.
	 */
	private static float[] values(Matrix m) {
		float[] v = new float[9];
		m.getValues(v);
		return v;
	}

	@Test
	public void zoomsDragsAndKeepsEachPagesZoom() {
		BagActivity bag = Bag.open();
		OfflineMapGallery gallery = (OfflineMapGallery) Bag.tap(bag, "Photos");
		Host.idle(500);
		TouchImageView image = image(gallery);
		assertTrue(image.isReady());
		// The fit scale that the image shows before any gesture, used as the base for the zoom
		// check.
		float fit = values(image.getImageMatrix())[Matrix.MSCALE_X];
		float x = image.getWidth() / 2f, y = image.getHeight() / 2f;
		// Double tap: three times closer around the tap.
		touch(image, MotionEvent.ACTION_DOWN, x, y);
		touch(image, MotionEvent.ACTION_UP, x, y);
		// A short idle between the two taps keeps them apart yet close together in time.
		Host.idle(100);
		touch(image, MotionEvent.ACTION_DOWN, x, y);
		touch(image, MotionEvent.ACTION_UP, x, y);
		// For example, a fit scale of 0.5 must become 1.5, within 0.01.
		assertEquals(3 * fit, values(image.getImageMatrix())[Matrix.MSCALE_X], 0.01f);
		float left = values(image.getImageMatrix())[Matrix.MTRANS_X];
		touch(image, MotionEvent.ACTION_DOWN, x, y);
		touch(image, MotionEvent.ACTION_MOVE, x + 40, y);
		touch(image, MotionEvent.ACTION_UP, x + 40, y);
		// Dragging 40 px right from the centre must shift the zoomed image's x translation by the
		// same 40 px.
		assertEquals(left + 40, values(image.getImageMatrix())[Matrix.MTRANS_X], 0.01f);
		// A copy, so later changes to the view's own matrix cannot alter the saved value.
		Matrix zoomed = new Matrix(image.getImageMatrix());

		gallery.findViewById(Settings.getResourceId("jdp_galleryrightbutton")).performClick();
		Host.idle(500);
		assertNotEquals(zoomed, image(gallery).getImageMatrix());
		gallery.findViewById(Settings.getResourceId("jdp_galleryleftbutton")).performClick();
		Host.idle(500);
		// Matrix equality compares the nine values, so the earlier page must come back with
		// exactly the zoom and offset it had.
		assertEquals(zoomed, image(gallery).getImageMatrix());
	}
}
