// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.LatLngBounds): a latitude/longitude
// box. A box whose west edge lies east of its east edge crosses the 180th meridian.
package com.google.android.gms.maps.model;

public final class LatLngBounds {

	public final LatLng southwest;
	public final LatLng northeast;

	public LatLngBounds(LatLng southwest, LatLng northeast) {
		this.southwest = southwest;
		this.northeast = northeast;
	}

	public boolean contains(LatLng point) {
		return southwest.latitude <= point.latitude && point.latitude <= northeast.latitude
				&& containsLongitude(point.longitude);
	}

	/**
	 * The smallest box holding this one and the point. Longitude grows on the side that adds the
	 * fewer degrees, across the 180th meridian when that is shorter.
	 */
	public LatLngBounds including(LatLng point) {
		double south = Math.min(southwest.latitude, point.latitude);
		double north = Math.max(northeast.latitude, point.latitude);
		double west = southwest.longitude;
		double east = northeast.longitude;
		if (!containsLongitude(point.longitude)) {
			if (degreesEastward(point.longitude, west) < degreesEastward(east, point.longitude)) {
				west = point.longitude;
			} else {
				east = point.longitude;
			}
		}
		return new LatLngBounds(new LatLng(south, west), new LatLng(north, east));
	}

	public LatLng getCenter() {
		double west = southwest.longitude;
		double east = northeast.longitude;
		if (west > east) {
			east += 360.0;
		}
		return new LatLng((southwest.latitude + northeast.latitude) / 2.0, (west + east) / 2.0);
	}

	private boolean containsLongitude(double longitude) {
		if (southwest.longitude <= northeast.longitude) {
			return southwest.longitude <= longitude && longitude <= northeast.longitude;
		}
		return southwest.longitude <= longitude || longitude <= northeast.longitude;
	}

	// Degrees travelled eastward from "from" to "to", in [0, 360).
	private static double degreesEastward(double from, double to) {
		return ((to - from) % 360.0 + 360.0) % 360.0;
	}

	@Override
	public String toString() {
		return "LatLngBounds{southwest=" + southwest + ", northeast=" + northeast + "}";
	}
}
