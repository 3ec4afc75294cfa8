// Stand-in for the OpenUDID library's OpenUDID_manager: a device id made of random bits on first use and kept for
// the install in the app's SharedPreferences. getOpenUDID() is null until sync(Context) has run.
package org.openudid;

import android.content.Context;
import android.content.SharedPreferences;

import java.security.SecureRandom;

public class OpenUDID_manager {

	private static final String PREFS_NAME = "openudid_prefs";
	private static final String PREF_KEY = "openudid";

	private static String openUDID = null;

	public static synchronized void sync(Context context) {
		SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		String id = prefs.getString(PREF_KEY, null);
		if (id == null) {
			// 64 random bits as 16 hex digits
			byte[] bytes = new byte[8];
			new SecureRandom().nextBytes(bytes);
			StringBuilder sb = new StringBuilder();
			for (byte b : bytes) {
				sb.append(String.format("%02x", b & 0xFF));
			}
			id = sb.toString();
			prefs.edit().putString(PREF_KEY, id).commit();
		}
		openUDID = id;
	}

	public static synchronized String getOpenUDID() {
		return openUDID;
	}
}
