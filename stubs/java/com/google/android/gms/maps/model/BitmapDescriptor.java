// Stand-in for the Google Maps Android API (com.google.android.gms.maps.model.BitmapDescriptor): a marker image,
// given as a bitmap or as a drawable resource read when the map first draws it.
package com.google.android.gms.maps.model;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class BitmapDescriptor {

	private Bitmap bitmap;
	private final int resourceId;

	BitmapDescriptor(Bitmap bitmap, int resourceId) {
		this.bitmap = bitmap;
		this.resourceId = resourceId;
	}

	/**
	 * Used by the stand-in map to draw the marker. Null if the resource is not a bitmap.
	 */
	public Bitmap getBitmap(Resources resources) {
		if (bitmap == null && resourceId != 0) {
			bitmap = BitmapFactory.decodeResource(resources, resourceId);
		}
		return bitmap;
	}
}
