// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.LatLng): a point in degrees.
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	/**
	 * The latitude is clamped to the poles and the longitude wrapped into [-180, 180).
	 */
	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90.0, Math.min(90.0, latitude));
		this.longitude = ((longitude + 180.0) % 360.0 + 360.0) % 360.0 - 180.0;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
