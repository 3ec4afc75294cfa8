/*
 * Two Robolectric tests drive the camera overlay screen against the camera that ShadowCamera
 * registers. Both go through shootAndConfirm. It takes the next started activity as the camera
 * screen, checks that its Preview holds a camera, and takes a picture. It then presses Confirm in
 * the image viewer and passes the viewer's result back to the camera screen by reflection. One
 * test starts from the bag object and expects a share-flagged viewer to start. The other starts
 * from riddle answer 1301 and waits for that riddle's delay timer to clear.
 */
package com.oblavan.base.bag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;

import com.oblavan.base.BagActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.ImageViewerActivity;
import com.oblavan.base.components.objects.OverlayCameraObjectActivity;
import com.oblavan.base.components.objects.Preview;
import com.oblavan.base.components.riddles.RiddleJavascriptInterface;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** The camera overlay "Then and now" (type 5) on the camera Robolectric gives, its photo confirmed. */
public class CameraTest extends AppTest {

	/**
	 * Walks the window's touchable views and returns the first Button whose text equals text
	 * exactly, or null when none does; a missing label therefore surfaces as a
	 * NullPointerException at the caller's performClick.
	 */
	private static Button button(Activity activity, String text) {
		for (View v : activity.getWindow().getDecorView().getTouchables()) {
			if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
				return (Button) v;
			}
		}
		return null;
	}

	/** The camera screen the app started shows the live picture; its photo is confirmed in the image viewer. */
	private static OverlayCameraObjectActivity shootAndConfirm() {
		OverlayCameraObjectActivity camera = (OverlayCameraObjectActivity) Host.startNext();
		// Runs 1500 ms of scheduled work so the preview has its camera before it is checked.
		Host.idle(1500);
		Preview preview = Host.find(camera.getWindow().getDecorView(), Preview.class);
		assertNotNull(preview.mCamera);
		camera.takePicture();
		Host.idle(500);
		Activity viewer = Host.startNext();
		assertTrue(viewer instanceof ImageViewerActivity);
		button(viewer, Settings.getString("jdp_Confirm")).performClick();
		// Hands the viewer's result code and data intent to the camera screen's onActivityResult,
		// called by reflection with request code 1; the later assertions on saving, finishing and
		// the answer's state all depend on this call.
		ReflectionHelpers.callInstanceMethod(camera, "onActivityResult", ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, shadowOf(viewer).getResultCode()), ClassParameter.from(Intent.class, shadowOf(viewer).getResultIntent()));
		return camera;
	}

	@Test
	public void overlaysTheCameraAndConfirmsThePhoto() {
		// Registers camera id 0 so the preview has a camera to open; without it the mCamera
		// assertion in shootAndConfirm fails.
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		BagActivity bag = Bag.open();
		Bag.tap(bag, "Then and now");
		// The composite photo is offered for confirmation, then saved and shown to be shared.
		shootAndConfirm();
		Host.idle(2500);
		Intent saved = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), saved.getComponent().getClassName());
		assertTrue(saved.getBooleanExtra("share", false));
	}

	@Test
	public void answersTheSelfieRiddleWithAPhoto() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		Bag.open();
		Settings.getInstance().engineActivity.showRiddlesMenu();
		Bag.pick("Selfie");
		Host.idle(1000);
		WebView page = Host.find(Settings.getInstance().riddlesActivity.getWindow().getDecorView(), WebView.class);
		((RiddleJavascriptInterface) shadowOf(page).getJavascriptInterface("JeuDePiste")).answer(0);
		Host.idle(500);
		// Answer 1301 is looked up in the played circuit; it must already be the current answer
		// once answer(0) has been run through the riddle page's JeuDePiste bridge.
		RiddleAnswer selfie = Settings.getInstance().playedCircuit.controller.getAnswerWithId(1301);
		assertEquals(selfie, Settings.getInstance().currentAnswer);
		OverlayCameraObjectActivity camera = shootAndConfirm();
		assertTrue(camera.isFinishing());
		// The answer controller's over counter reads exactly 1 after a single confirmed photo.
		assertEquals(1, selfie.controller.over);
		// The riddle concludes on the main thread.
		assertTrue(Host.waitFor(() -> ReflectionHelpers.getField(selfie.circuitRiddle.controller, "delayTimer") == null, 20000));
		Host.idle(500);
	}
}
