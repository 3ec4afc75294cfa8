package com.oblavan.base.components.riddles;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.drawable.Drawable;
import android.hardware.GeomagneticField;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.location.Location;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.RiddleAnswer;

/**
 * Compass answer (type 6): the GPS answer screen with a compass that points to the nearest goal.
 * It uses the circuit's compass images (dial, north needle and direction needle); without a
 * direction needle image it draws an arrow. Reaching a goal gives the right answer; being far
 * from it does not end the answer, since the compass leads there. Submit, in the slide menu,
 * judges the last fix (jdp_GpsNo when it is not inside a goal).
 */
public class AnswerLocationCompassActivity extends AnswerLocationActivity implements SensorEventListener {
	
	SensorManager sensorManager;
	float[] gravity = null;
	float[] geomagnetic = null;
	float azimuth = 0;
	View northNeedle = null;
	View directionNeedle;
	
	public static void launch(RiddleAnswer theAnswer) {
		launch(theAnswer, AnswerLocationCompassActivity.class);
	}
	
	@Override
	protected View createContentView() {
		FrameLayout root = new FrameLayout(this);
		root.addView(super.createContentView());
		
		Circuit circuit = answer.circuitRiddle.circuit;
		int size = (int) (0.6f * Math.min(getResources().getDisplayMetrics().widthPixels, getResources().getDisplayMetrics().heightPixels));
		FrameLayout compass = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(size, size, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
		params.topMargin = size / 6;
		root.addView(compass, params);
		
		compassImage(compass, circuit.compassBackgroundImage);
		northNeedle = compassImage(compass, circuit.compassNeedleImage);
		directionNeedle = compassImage(compass, circuit.directionNeedleImage);
		if (directionNeedle == null) {
			directionNeedle = new ArrowView(this);
			compass.addView(directionNeedle, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		}
		directionNeedle.setVisibility(View.INVISIBLE);
		
		sensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
		return root;
	}
	
	/**
	 * Adds a circuit image filling the compass, or nothing when the name is empty or unreadable.
	 */
	ImageView compassImage(FrameLayout compass, String name) {
		if (name == null || name.length() == 0)
			return null;
		Drawable d = Drawable.createFromPath(Settings.getInstance().getFilesDirectory(name).getPath());
		if (d == null)
			return null;
		ImageView v = new ImageView(this);
		v.setImageDrawable(d);
		v.setScaleType(ImageView.ScaleType.FIT_CENTER);
		compass.addView(v, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		return v;
	}
	
	@Override
	protected boolean endsWhenClearlyOut() {
		return false;
	}
	
	@Override
	protected void newLocation(Location l) {
		super.newLocation(l);
		updateNeedles();
	}
	
	/**
	 * The north needle turns against the heading; the direction needle points to the goal.
	 */
	void updateNeedles() {
		if (northNeedle != null)
			northNeedle.setRotation(-azimuth);
		if (currentLocation != null) {
			Location goal = nearestGoal(currentLocation);
			if (goal != null) {
				directionNeedle.setRotation(currentLocation.bearingTo(goal) - azimuth);
				directionNeedle.setVisibility(View.VISIBLE);
			}
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER), SensorManager.SENSOR_DELAY_UI);
		sensorManager.registerListener(this, sensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD), SensorManager.SENSOR_DELAY_UI);
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		sensorManager.unregisterListener(this);
	}
	
	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}
	
	@Override
	public void onSensorChanged(SensorEvent event) {
		if (event.sensor.getType() == Sensor.TYPE_ACCELEROMETER)
			gravity = event.values.clone();
		else if (event.sensor.getType() == Sensor.TYPE_MAGNETIC_FIELD)
			geomagnetic = event.values.clone();
		
		if (gravity != null && geomagnetic != null) {
			float[] r = new float[9];
			float[] orientation = new float[3];
			if (SensorManager.getRotationMatrix(r, null, gravity, geomagnetic)) {
				SensorManager.getOrientation(r, orientation);
				// Magnetic heading, turned to true north once a fix is known.
				azimuth = (float) Math.toDegrees(orientation[0]);
				if (currentLocation != null)
					azimuth += new GeomagneticField((float) currentLocation.getLatitude(), (float) currentLocation.getLongitude(),
							(float) currentLocation.getAltitude(), System.currentTimeMillis()).getDeclination();
				updateNeedles();
			}
		}
	}
	
	/**
	 * The direction needle drawn when the circuit has no image for it: an arrow pointing up.
	 */
	static class ArrowView extends View {
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		
		ArrowView(Context context) {
			super(context);
			paint.setColor(Color.RED);
		}
		
		@Override
		protected void onDraw(Canvas canvas) {
			float w = getWidth(), h = getHeight();
			Path path = new Path();
			path.moveTo(0.5f * w, 0.1f * h);
			path.lineTo(0.7f * w, 0.5f * h);
			path.lineTo(0.55f * w, 0.45f * h);
			path.lineTo(0.55f * w, 0.9f * h);
			path.lineTo(0.45f * w, 0.9f * h);
			path.lineTo(0.45f * w, 0.45f * h);
			path.lineTo(0.3f * w, 0.5f * h);
			path.close();
			canvas.drawPath(path, paint);
		}
	}
}
