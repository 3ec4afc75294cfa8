// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.CameraPosition): where the camera
// of the plain stand-in map points.
package com.google.android.gms.maps.model;

public final class CameraPosition {

	public final LatLng target;

	public CameraPosition(LatLng target) {
		this.target = target;
	}
}
