/*
 * Stores one MD5 string per circuit in shared preferences through Settings, under the key "md5c"
 * followed by the circuit ID. For example, circuit 42 uses "md5c42".
 */
package com.oblavan.base.data;

import com.oblavan.base.Settings;

public class FilesMD5Manager {

	private final static FilesMD5Manager INSTANCE = new FilesMD5Manager();
	private FilesMD5Manager() {
	}

	public static FilesMD5Manager getInstance() {
		return INSTANCE;
	}
	
	protected String getKeyForCircuitId(int circuitId) {
		return "md5c" + circuitId;
	}
	
	/**
	 * A null md5 removes the key instead of writing it.
	 */
	public void setMD5(String md5, String file, int circuitId) {
		String key = getKeyForCircuitId(circuitId);
		if (md5 == null) {
			Settings.getInstance().sharedPreferencesRemoveKey(file, key);
		}
		else {
			Settings.getInstance().sharedPreferencesWriteString(md5, file, key);
		}
	}
	
	public String getMD5(String file, int circuitId) {
		String key = getKeyForCircuitId(circuitId);
		return Settings.getInstance().sharedPreferencesReadString(file, key);
	}

	public void clearCircuitId(int circuitId) {
		String key = getKeyForCircuitId(circuitId);
		Settings.getInstance().sharedPreferencesClearFolder(key);
		
	}
}
