// Stand-in for the android-plist-parser library's PListXMLHandler: holds the property list its parser read.
package com.longevitysoft.android.xml.plist;

import com.longevitysoft.android.xml.plist.domain.PList;

public class PListXMLHandler {

	private PList plist;

	void setPlist(PList plist) {
		this.plist = plist;
	}

	public PList getPlist() {
		return plist;
	}
}
