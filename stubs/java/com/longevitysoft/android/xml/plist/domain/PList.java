// Stand-in for the android-plist-parser library's PList: a parsed property list.
package com.longevitysoft.android.xml.plist.domain;

public class PList {

	private final PListObject rootElement;

	public PList(PListObject rootElement) {
		this.rootElement = rootElement;
	}

	public PListObject getRootElement() {
		return rootElement;
	}
}
