// Stand-in for the android-plist-parser library's Dict: a <dict> of a property list.
package com.longevitysoft.android.xml.plist.domain;

import java.util.HashMap;

public class Dict extends PListObject {

	private final HashMap<java.lang.String, PListObject> entries = new HashMap<java.lang.String, PListObject>();

	public void put(java.lang.String key, PListObject value) {
		entries.put(key, value);
	}

	/**
	 * The value under key, or null.
	 */
	public PListObject getConfiguration(java.lang.String key) {
		return entries.get(key);
	}

	/**
	 * The array under key, or null; a value of another type throws ClassCastException.
	 */
	public Array getConfigurationArray(java.lang.String key) {
		return (Array)entries.get(key);
	}
}
