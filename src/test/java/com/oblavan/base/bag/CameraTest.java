package com.oblavan.base.bag;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.hardware.Camera;
import android.view.View;
import android.widget.Button;

import com.oblavan.base.BagActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.ImageViewerActivity;
import com.oblavan.base.components.objects.OverlayCameraObjectActivity;
import com.oblavan.base.components.objects.Preview;
import com.oblavan.testhost.AppTest;
import com.oblavan.testhost.Host;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/** Job B4: the camera overlay "Then and now" (type 5) on the camera Robolectric gives, its photo confirmed. */
public class CameraTest extends AppTest {

	private static Button button(Activity activity, String text) {
		for (View v : activity.getWindow().getDecorView().getTouchables()) {
			if (v instanceof Button && ((Button) v).getText().toString().equals(text)) {
				return (Button) v;
			}
		}
		return null;
	}

	@Test
	public void overlaysTheCameraAndConfirmsThePhoto() {
		ShadowCamera.addCameraInfo(0, new Camera.CameraInfo());
		BagActivity bag = Bag.open();
		Bag.tap(bag, "Then and now");
		OverlayCameraObjectActivity camera = (OverlayCameraObjectActivity) Host.startNext();
		Host.idle(1500);
		Preview preview = Host.find(camera.getWindow().getDecorView(), Preview.class);
		assertNotNull(preview.mCamera);
		camera.takePicture();
		Host.idle(500);
		// The composite photo is offered for confirmation, then saved and shown to be shared.
		Activity viewer = Host.startNext();
		assertTrue(viewer instanceof ImageViewerActivity);
		button(viewer, Settings.getString("jdp_Confirm")).performClick();
		ReflectionHelpers.callInstanceMethod(camera, "onActivityResult", ClassParameter.from(int.class, 1),
				ClassParameter.from(int.class, shadowOf(viewer).getResultCode()), ClassParameter.from(Intent.class, shadowOf(viewer).getResultIntent()));
		Host.idle(2500);
		Intent saved = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(ImageViewerActivity.class.getName(), saved.getComponent().getClassName());
		assertTrue(saved.getBooleanExtra("share", false));
	}
}
