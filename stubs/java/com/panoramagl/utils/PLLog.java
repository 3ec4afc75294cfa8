// Stand-in for the panorama viewer library's PLLog: writes to Android's log.
package com.panoramagl.utils;

import android.util.Log;

public class PLLog {

	public static void debug(String tag, String message) {
		Log.d(tag, message);
	}
}
