// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.Marker): a marker of the plain
// stand-in map, kept with its options. Equality is identity, so markers can be HashMap keys.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final MarkerOptions options;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.options = options;
	}

	public MarkerOptions getOptions() {
		return options;
	}

	public void setPosition(LatLng position) {
		options.position(position);
		map.markerChanged(this);
	}

	public void setIcon(BitmapDescriptor icon) {
		options.icon(icon);
		map.markerChanged(this);
	}

	/**
	 * Builds the info window through the map's adapter, as a tap on the marker does.
	 */
	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	public void hideInfoWindow() {
		map.hideInfoWindow(this);
	}
}
