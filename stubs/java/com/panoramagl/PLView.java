// Stand-in for the panorama viewer library's PLView: an Activity showing a spherical panorama in a plain view (no
// OpenGL). The panorama image and its hotspots are drawn flat, one screen pixel per same fraction of a degree both
// ways, around the direction looked at: the gyroscope angles of PLSensorsManager plus the gyro offsets (and any
// scrolling). A tap is reported to the listener as the horizontal and vertical angles of the point tapped.
package com.panoramagl;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;

import com.panoramagl.hotspots.PLHotspot;
import com.panoramagl.ios.structs.CGPoint;
import com.panoramagl.structs.PLPosition;

public class PLView extends Activity implements PLIView {

	private PLViewListener listener;
	private PLSpherical2Panorama panorama;
	private boolean locked = false;
	private boolean resetEnabled = true;
	private boolean shakeResetEnabled = true;
	private boolean scrollingEnabled = true;
	private boolean sensorialRotation = false;
	// Degrees added to the gyroscope's yaw and pitch.
	private float yawOffset = 0, pitchOffset = 0;
	// Degrees added by scrolling; reset() clears them.
	private float scrollYaw = 0, scrollPitch = 0;
	private PanoramaView panoramaView;

	// Redraws as the gyroscope moves; PLSensorsManager turns its events into yaw and pitch.
	private final SensorEventListener redrawListener = new SensorEventListener() {
		@Override
		public void onSensorChanged(SensorEvent event) {
			panoramaView.invalidate();
		}

		@Override
		public void onAccuracyChanged(Sensor sensor, int accuracy) {
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		panoramaView = new PanoramaView(this);
		setContentView(onContentViewCreated(panoramaView));
	}

	/**
	 * Gets the panorama's view before it becomes the content view; returns the view to set.
	 */
	protected View onContentViewCreated(View contentView) {
		return contentView;
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (sensorialRotation) {
			registerRedraw();
		}
	}

	@Override
	protected void onPause() {
		((SensorManager)getSystemService(Context.SENSOR_SERVICE)).unregisterListener(redrawListener);
		super.onPause();
	}

	public void setListener(PLViewListener listener) {
		this.listener = listener;
	}

	public void setPanorama(PLSpherical2Panorama panorama) {
		this.panorama = panorama;
		panoramaView.invalidate();
	}

	/**
	 * A locked view ignores touches.
	 */
	public void setLocked(boolean locked) {
		this.locked = locked;
	}

	public void setGyroOffset(float yawOffset, float pitchOffset) {
		this.yawOffset = yawOffset;
		this.pitchOffset = pitchOffset;
		panoramaView.invalidate();
	}

	/**
	 * Back to the direction given by the sensors and offsets alone.
	 */
	public void reset() {
		scrollYaw = 0;
		scrollPitch = 0;
		panoramaView.invalidate();
	}

	public void setResetEnabled(boolean enabled) {
		resetEnabled = enabled;
	}

	public void setShakeResetEnabled(boolean enabled) {
		shakeResetEnabled = enabled;
	}

	public void setScrollingEnabled(boolean enabled) {
		scrollingEnabled = enabled;
	}

	/**
	 * Turns the view with the gyroscope, through PLSensorsManager. False if the device has none.
	 */
	public boolean startSensorialRotation() {
		sensorialRotation = PLSensorsManager.getInstance().startSensorialRotation(this);
		if (sensorialRotation) {
			registerRedraw();
		}
		return sensorialRotation;
	}

	private void registerRedraw() {
		SensorManager sm = (SensorManager)getSystemService(Context.SENSOR_SERVICE);
		Sensor gyroscope = sm.getDefaultSensor(Sensor.TYPE_GYROSCOPE);
		if (gyroscope != null) {
			sm.registerListener(redrawListener, gyroscope, SensorManager.SENSOR_DELAY_GAME);
		}
	}

	private float yaw() {
		return (sensorialRotation ? PLSensorsManager.getInstance().yaw : 0) + yawOffset + scrollYaw;
	}

	private float pitch() {
		float pitch = (sensorialRotation ? PLSensorsManager.getInstance().pitch : 0) + pitchOffset + scrollPitch;
		return Math.max(-90, Math.min(90, pitch));
	}

	private class PanoramaView extends View {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private final int touchSlop;
		private float downX, downY, lastX, lastY;
		private boolean moved;

		PanoramaView(Context context) {
			super(context);
			setBackgroundColor(Color.BLACK);
			touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		}

		private float pixelsPerDegree() {
			float fov = panorama != null ? panorama.camera.fov : 90f;
			return getWidth() / Math.max(1f, Math.min(359f, fov));
		}

		// Screen rectangle of an area given by its centre and size in degrees, turned by whole turns.
		private RectF toScreen(float ath, float atv, float widthDeg, float heightDeg, int turns) {
			float ppd = pixelsPerDegree();
			float cx = getWidth() / 2f + (ath + 360f * turns - yaw()) * ppd;
			float cy = getHeight() / 2f - (atv - pitch()) * ppd;
			return new RectF(cx - widthDeg * ppd / 2, cy - heightDeg * ppd / 2, cx + widthDeg * ppd / 2, cy + heightDeg * ppd / 2);
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			if (panorama == null || getWidth() == 0) {
				return;
			}
			// The image and hotspots are drawn around the yaw, with a turn either side to fill the edges.
			int turnsNow = Math.round(yaw() / 360f);
			for (int turns = turnsNow - 1; turns <= turnsNow + 1; turns++) {
				if (panorama.image != null) {
					canvas.drawBitmap(panorama.image.bitmap, null, toScreen(0, 0, 360, 180, turns), paint);
				}
				for (PLHotspot h : panorama.hotspots) {
					Bitmap b = h.getImage() != null ? h.getImage().bitmap : null;
					if (b != null) {
						canvas.drawBitmap(b, null, toScreen(h.getAth(), h.getAtv(), h.getWidth() * 360, h.getHeight() * 360, turns), paint);
					}
				}
			}
		}

		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (locked) {
				return true;
			}
			switch (event.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				downX = lastX = event.getX();
				downY = lastY = event.getY();
				moved = false;
				break;
			case MotionEvent.ACTION_MOVE:
				if (Math.abs(event.getX() - downX) > touchSlop || Math.abs(event.getY() - downY) > touchSlop) {
					moved = true;
				}
				if (scrollingEnabled && moved) {
					scrollYaw -= (event.getX() - lastX) / pixelsPerDegree();
					scrollPitch += (event.getY() - lastY) / pixelsPerDegree();
					invalidate();
				}
				lastX = event.getX();
				lastY = event.getY();
				break;
			case MotionEvent.ACTION_UP:
				if (!moved) {
					tap(event.getX(), event.getY());
				}
				break;
			}
			return true;
		}

		private void tap(float x, float y) {
			float ppd = pixelsPerDegree();
			float ath = yaw() + (x - getWidth() / 2f) / ppd;
			ath = ((ath + 180f) % 360f + 360f) % 360f - 180f;
			float atv = Math.max(-90f, Math.min(90f, pitch() - (y - getHeight() / 2f) / ppd));
			double h = Math.toRadians(ath), v = Math.toRadians(atv);
			PLPosition direction = new PLPosition((float)(Math.cos(v) * Math.sin(h)), (float)Math.sin(v), (float)(Math.cos(v) * Math.cos(h)));
			CGPoint point = new CGPoint(x, y);
			if (listener == null || panorama == null) {
				return;
			}
			for (int i = panorama.hotspots.size() - 1; i >= 0; i--) {
				PLHotspot hotspot = panorama.hotspots.get(i);
				if (Math.abs(angleBetween(ath, hotspot.getAth())) <= hotspot.getWidth() * 180 && Math.abs(atv - hotspot.getAtv()) <= hotspot.getHeight() * 180) {
					listener.onDidClickHotspot(PLView.this, hotspot, point, direction);
					break;
				}
			}
			listener.onDidTapScreenPoint(PLView.this, point, direction, atv, ath);
		}

		private float angleBetween(float a, float b) {
			return ((a - b + 180f) % 360f + 360f) % 360f - 180f;
		}
	}
}
