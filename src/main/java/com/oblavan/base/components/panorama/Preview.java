package com.oblavan.base.components.panorama;

import android.content.Context;

/**
 * The camera preview of the objects package, under the name this package uses.
 */
public class Preview extends com.oblavan.base.components.objects.Preview {

	public Preview(Context context) {
		super(context);
	}
}
