package common.utils;

import android.content.res.Resources;

public class DipHelper {

	/**
	 * Dips to pixels with the display density, rounded to the nearest pixel. Needs no init.
	 */
	public static int dipToPixel(float dips) {
		return Math.round(dips * Resources.getSystem().getDisplayMetrics().density);
	}
}
