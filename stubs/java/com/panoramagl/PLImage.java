// Stand-in for the panorama viewer library's PLImage: a bitmap for a panorama or a hotspot.
package com.panoramagl;

import android.graphics.Bitmap;

public class PLImage {

	final Bitmap bitmap;

	public PLImage(Bitmap bitmap, boolean copy) {
		this.bitmap = copy ? bitmap.copy(bitmap.getConfig() != null ? bitmap.getConfig() : Bitmap.Config.ARGB_8888, false) : bitmap;
	}
}
