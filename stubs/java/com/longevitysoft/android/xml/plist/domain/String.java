// Stand-in for the android-plist-parser library's String: a <string> of a property list.
package com.longevitysoft.android.xml.plist.domain;

public class String extends PListObject {

	private final java.lang.String value;

	public String(java.lang.String value) {
		this.value = value;
	}

	public java.lang.String getValue() {
		return value;
	}
}
