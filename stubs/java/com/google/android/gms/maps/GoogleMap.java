// Stand-in for the Google Maps Android API (com.google.android.gms.maps.GoogleMap): a plain map with no tiles. It
// keeps the markers, the camera (Web Mercator projection, 256 dp tiles), the listeners and the info-window adapter,
// draws the markers on a flat background, shows an info window when a marker is tapped, calls onMapLoaded once its
// view is laid out, and snapshot draws the view.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.location.Location;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap {

	public static final int MAP_TYPE_NORMAL = 1;

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);
		View getInfoContents(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface SnapshotReadyCallback {
		void onSnapshotReady(Bitmap snapshot);
	}

	private final Handler mainHandler = new Handler(Looper.getMainLooper());
	private final ArrayList<Marker> markers = new ArrayList<Marker>();
	private LatLng target = new LatLng(0, 0);
	private float zoom = 2;
	private int mapType = MAP_TYPE_NORMAL;
	private boolean myLocationEnabled = false;
	private InfoWindowAdapter infoWindowAdapter;
	private OnInfoWindowClickListener onInfoWindowClickListener;
	private OnMapLoadedCallback onMapLoadedCallback;
	private boolean loaded = false;

	private MapView view;
	private Marker infoWindowMarker;
	private ImageView infoWindow;

	GoogleMap() {
	}

	View createView(Context context) {
		view = new MapView(context);
		return view;
	}

	void destroyView() {
		hideInfoWindow(infoWindowMarker);
		view = null;
	}

	public void setMyLocationEnabled(boolean enabled) {
		myLocationEnabled = enabled;
	}

	public void setMapType(int type) {
		// The map type is stored but never read, so drawing here looks the same for every type;
		// the library's map switches its tiles, for example to satellite imagery.
		mapType = type;
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
		onInfoWindowClickListener = listener;
	}

	/**
	 * The callback runs once the map's view has been laid out (at once if it already was).
	 */
	public void setOnMapLoadedCallback(OnMapLoadedCallback callback) {
		onMapLoadedCallback = callback;
		if (loaded) {
			notifyLoaded();
		}
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		redraw();
		return marker;
	}

	public void clear() {
		hideInfoWindow(infoWindowMarker);
		markers.clear();
		redraw();
	}

	public CameraPosition getCameraPosition() {
		return new CameraPosition(target);
	}

	/**
	 * Moves the camera at once. A box is fitted into the view minus the padding.
	 */
	public void animateCamera(CameraUpdate update) {
		if (update.bounds != null) {
			LatLngBounds b = update.bounds;
			// Before the view is laid out, its width and height count as 0, so the box is fitted
			// into a 1-pixel area; the library throws IllegalStateException for a bounds update
			// with padding until the map has undergone layout.
			double width = Math.max(1, (view == null ? 0 : view.getWidth()) - 2 * update.padding);
			double height = Math.max(1, (view == null ? 0 : view.getHeight()) - 2 * update.padding);
			double dx = worldX(b.northeast.longitude) - worldX(b.southwest.longitude);
			if (dx < 0) {
				dx += 1;
			}
			double dy = Math.abs(worldY(b.southwest.latitude) - worldY(b.northeast.latitude));
			double tile = tileSize();
			double scale = Math.min(width / Math.max(dx * tile, 1e-9), height / Math.max(dy * tile, 1e-9));
			target = b.getCenter();
			zoom = (float)Math.max(0, Math.min(21, Math.log(scale) / Math.log(2)));
		} else {
			target = update.target;
			zoom = update.zoom;
		}
		redraw();
	}

	public void snapshot(final SnapshotReadyCallback callback) {
		mainHandler.post(new Runnable() {
			@Override
			public void run() {
				Bitmap snapshot = null;
				if (view != null) {
					snapshot = Bitmap.createBitmap(Math.max(1, view.getWidth()), Math.max(1, view.getHeight()), Bitmap.Config.ARGB_8888);
					view.draw(new Canvas(snapshot));
				}
				callback.onSnapshotReady(snapshot);
			}
		});
	}

	/**
	 * The device's newest last known location, once the my-location layer is enabled.
	 */
	public Location getMyLocation() {
		// With the my-location layer off this stub answers null, while the library's getMyLocation
		// throws IllegalStateException; and here the location comes from the LocationManager's
		// last known fixes, not from the map's own location layer.
		if (!myLocationEnabled || view == null) {
			return null;
		}
		LocationManager lm = (LocationManager)view.getContext().getSystemService(Context.LOCATION_SERVICE);
		Location best = null;
		for (String provider : lm.getProviders(true)) {
			Location l = lm.getLastKnownLocation(provider);
			if (l != null && (best == null || l.getTime() > best.getTime())) {
				best = l;
			}
		}
		return best;
	}

	/** Test hook: the markers on the map, in the order they were added. */
	public List<Marker> getMarkers() {
		return new ArrayList<Marker>(markers);
	}

	/** Test hook: a tap on the info window shown, if any. Returns whether one was shown. */
	public boolean clickInfoWindow() {
		return infoWindow != null && infoWindow.performClick();
	}

	// Called by Marker.

	public void markerChanged(Marker marker) {
		redraw();
	}

	/**
	 * Builds the window through the adapter (getInfoWindow, else getInfoContents in a plain frame, else the
	 * title) and shows a picture of it above the marker: later changes to the view show only once the window
	 * is shown again.
	 */
	public void showInfoWindow(final Marker marker) {
		if (view == null || !markers.contains(marker) || marker.getOptions().getPosition() == null) {
			return;
		}
		hideInfoWindow(infoWindowMarker);
		View content = null;
		if (infoWindowAdapter != null) {
			content = infoWindowAdapter.getInfoWindow(marker);
			if (content == null) {
				content = frame(infoWindowAdapter.getInfoContents(marker));
			}
		}
		// The default window here holds only the title; the library's default window also shows
		// the marker's snippet below the title.
		if (content == null && marker.getOptions().getTitle() != null) {
			TextView title = new TextView(view.getContext());
			title.setTextColor(Color.BLACK);
			title.setText(marker.getOptions().getTitle());
			content = frame(title);
		}
		if (content == null) {
			return;
		}
		if (content.getParent() instanceof ViewGroup) {
			((ViewGroup)content.getParent()).removeView(content);
		}
		int widthSpec = view.getWidth() > 0 ? View.MeasureSpec.makeMeasureSpec(view.getWidth(), View.MeasureSpec.AT_MOST) : View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
		content.measure(widthSpec, View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
		content.layout(0, 0, content.getMeasuredWidth(), content.getMeasuredHeight());
		Bitmap picture = Bitmap.createBitmap(Math.max(1, content.getMeasuredWidth()), Math.max(1, content.getMeasuredHeight()), Bitmap.Config.ARGB_8888);
		content.draw(new Canvas(picture));

		infoWindow = new ImageView(view.getContext());
		infoWindow.setImageBitmap(picture);
		infoWindow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (onInfoWindowClickListener != null) {
					onInfoWindowClickListener.onInfoWindowClick(marker);
				}
			}
		});
		infoWindowMarker = marker;
		view.addView(infoWindow, new FrameLayout.LayoutParams(picture.getWidth(), picture.getHeight()));
		placeInfoWindow();
	}

	public void hideInfoWindow(Marker marker) {
		if (marker != null && marker == infoWindowMarker) {
			if (view != null) {
				view.removeView(infoWindow);
			}
			infoWindow = null;
			infoWindowMarker = null;
		}
	}

	private View frame(View content) {
		if (content == null) {
			return null;
		}
		FrameLayout frame = new FrameLayout(view.getContext());
		frame.setBackgroundColor(Color.WHITE);
		int pad = (int)(8 * view.getResources().getDisplayMetrics().density);
		frame.setPadding(pad, pad, pad, pad);
		frame.addView(content);
		return frame;
	}

	private void redraw() {
		if (view != null) {
			placeInfoWindow();
			view.invalidate();
		}
	}

	private void notifyLoaded() {
		final OnMapLoadedCallback callback = onMapLoadedCallback;
		if (callback != null) {
			onMapLoadedCallback = null;
			mainHandler.post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}

	// Projection: x and y of a point on the world square (0..1), then screen pixels around the camera target.

	private static double worldX(double longitude) {
		return (longitude + 180.0) / 360.0;
	}

	private static double worldY(double latitude) {
		double sin = Math.max(-0.9999, Math.min(0.9999, Math.sin(Math.toRadians(latitude))));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}

	private double tileSize() {
		return 256.0 * (view == null ? 1 : view.getResources().getDisplayMetrics().density);
	}

	private float[] toScreen(LatLng p) {
		double scale = tileSize() * Math.pow(2, zoom);
		double dx = worldX(p.longitude) - worldX(target.longitude);
		dx -= Math.floor(dx + 0.5);
		double dy = worldY(p.latitude) - worldY(target.latitude);
		return new float[] { (float)(view.getWidth() / 2.0 + dx * scale), (float)(view.getHeight() / 2.0 + dy * scale) };
	}

	// Where a marker's icon is drawn on screen.
	private RectF iconRect(Marker marker) {
		MarkerOptions o = marker.getOptions();
		float[] p = toScreen(o.getPosition());
		Bitmap icon = o.getIcon() == null ? null : o.getIcon().getBitmap(view.getResources());
		float size = 16 * view.getResources().getDisplayMetrics().density;
		float w = icon == null ? size : icon.getWidth();
		float h = icon == null ? size : icon.getHeight();
		float left = p[0] - o.getAnchorU() * w;
		float top = p[1] - o.getAnchorV() * h;
		return new RectF(left, top, left + w, top + h);
	}

	private void placeInfoWindow() {
		if (infoWindow != null && view != null) {
			RectF icon = iconRect(infoWindowMarker);
			infoWindow.setX(icon.centerX() - infoWindow.getLayoutParams().width / 2f);
			infoWindow.setY(icon.top - infoWindow.getLayoutParams().height);
		}
	}

	private class MapView extends FrameLayout {

		private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
		private Marker pressed;

		MapView(Context context) {
			super(context);
			setWillNotDraw(false);
			setBackgroundColor(Color.rgb(0xE8, 0xE4, 0xD8));
		}

		@Override
		protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
			super.onLayout(changed, left, top, right, bottom);
			placeInfoWindow();
			if (!loaded && getWidth() > 0) {
				loaded = true;
				notifyLoaded();
			}
		}

		@Override
		protected void onDraw(Canvas canvas) {
			super.onDraw(canvas);
			for (Marker m : markers) {
				if (m.getOptions().getPosition() == null) {
					continue;
				}
				RectF r = iconRect(m);
				Bitmap icon = m.getOptions().getIcon() == null ? null : m.getOptions().getIcon().getBitmap(getResources());
				if (icon != null) {
					canvas.drawBitmap(icon, r.left, r.top, paint);
				} else {
					paint.setColor(Color.RED);
					canvas.drawOval(r, paint);
				}
			}
		}

		// A tap on a marker shows its info window; a tap elsewhere hides it.
		@Override
		public boolean onTouchEvent(MotionEvent event) {
			if (event.getAction() == MotionEvent.ACTION_DOWN) {
				pressed = markerAt(event.getX(), event.getY());
			} else if (event.getAction() == MotionEvent.ACTION_UP) {
				Marker m = markerAt(event.getX(), event.getY());
				if (m != null && m == pressed) {
					// Only the info window is shown; by default the library also moves the camera
					// so that the tapped marker is centred on the map.
					showInfoWindow(m);
				} else if (m == null) {
					hideInfoWindow(infoWindowMarker);
				}
			}
			return true;
		}

		private Marker markerAt(float x, float y) {
			for (int i = markers.size() - 1; i >= 0; i--) {
				if (markers.get(i).getOptions().getPosition() != null && iconRect(markers.get(i)).contains(x, y)) {
					return markers.get(i);
				}
			}
			return null;
		}
	}
}
