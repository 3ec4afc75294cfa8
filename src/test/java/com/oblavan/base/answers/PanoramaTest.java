package com.oblavan.base.answers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.oblavan.base.EngineActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.objects.BagObjectsView;
import com.oblavan.base.components.panorama.PanoramaActivity;
import com.oblavan.base.components.panorama.PanoramaCalibrageActivity;
import com.oblavan.base.data.BagObject;
import com.oblavan.testhost.Host;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.util.ReflectionHelpers;

/** The panorama, calibrated for riddle 17's answer, and as bag object 23. */
public class PanoramaTest extends AnswerTest {

	private long clock = 1000000000L;

	private SensorManager sensors() {
		return (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
	}

	@Before
	public void deviceWithAGyroscope() {
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_GYROSCOPE));
		shadowOf(sensors()).addSensor(ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER));
	}

	private void sense(int type, float... values) {
		shadowOf(sensors()).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensors().getDefaultSensor(type))
				.setValues(values).setTimestamp(clock += 500000000L).build());
	}

	/** The device, upright, turns about its vertical axis by deg degrees to the right in half a second. */
	private void turn(float deg) {
		sense(Sensor.TYPE_GYROSCOPE, 0, (float) Math.toRadians(-deg) / 0.5f, 0);
	}

	private static void touch(View view, int action, float x, float y) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, x, y, 0));
	}

	private static void tapMiddle(View view) {
		touch(view, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f);
		touch(view, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f);
	}

	@Test
	public void calibratedPanoramaAnswer() {
		Activity calibrage = answer("Look around", 0, PanoramaCalibrageActivity.class);
		Host.idle(1000);
		assertTrue(Host.texts(calibrage.getWindow().getDecorView()).contains("Face the door"));
		// Facing the door (the calibration's target, the middle of the panorama), the gyroscope reads 30 degrees.
		sense(Sensor.TYPE_GYROSCOPE, 0, 0, 0);
		turn(30);
		View stack = calibrage.findViewById(android.R.id.content);
		touch(stack, MotionEvent.ACTION_DOWN, 100, 100);
		Host.idle(1000);
		assertFalse(calibrage.isFinishing());
		Host.idle(1200);
		assertTrue(calibrage.isFinishing());
		Activity panorama = next(PanoramaActivity.class);
		assertEquals(-30, panorama.getIntent().getFloatExtra("calibrageOffsetX", 0), 0.01);
		Host.idle(100);
		View view = ((ViewGroup) panorama.findViewById(Settings.getResourceId("jdp_panoramaexitbutton")).getParent()).getChildAt(0);
		// Ahead is the door, the middle of the panorama, in no zone: a tap there marks nothing.
		String state = Settings.getInstance().currentAnswer.controller.state;
		tapMiddle(view);
		assertEquals(state, Settings.getInstance().currentAnswer.controller.state);
		// The mark (the hotspot, at a quarter of the image) is 90 degrees to the left of the door: the player turns
		// there and taps the middle of the screen.
		turn(-90);
		tapMiddle(view);
		Host.idle(200);
		assertEquals("Found it!", confirm());
		assertTrue(panorama.isFinishing());
		assertTrue(Settings.getInstance().playedCircuit.controller.getRiddleWithId(17).controller.isConcluded());
	}

	@Test
	public void bagPanoramaLevelsItsHorizon() {
		engine = (EngineActivity) Host.play(Host.launch(), "Demo trail");
		engine.selectBag(false);
		Host.idle(300);
		ListView list = Host.find(engine.getWindow().getDecorView(), BagObjectsView.class).bagListView;
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (((BagObject) list.getAdapter().getItem(i)).title.equals("Panorama")) {
				list.performItemClick(null, i, i);
			}
		}
		Host.idle(300);
		PanoramaActivity panorama = next(PanoramaActivity.class);
		ViewGroup main = (ViewGroup) panorama.findViewById(Settings.getResourceId("jdp_panoramaexitbutton")).getParent();
		// Upright, the player is asked to turn the device; on its side (either way) the horizon is levelled from the tilt.
		sense(Sensor.TYPE_ACCELEROMETER, 0, 9.8f, 0);
		assertEquals(3, main.getChildCount());
		sense(Sensor.TYPE_ACCELEROMETER, -9f, 0, 3.9f);
		assertEquals(2, main.getChildCount());
		assertEquals(-23.4, (Float) ReflectionHelpers.getField(panorama, "pitchOffset"), 0.1);
	}
}
