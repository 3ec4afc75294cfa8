// Stand-in for the android-plist-parser library's Array: an <array> of a property list, in order.
package com.longevitysoft.android.xml.plist.domain;

import java.util.ArrayList;
import java.util.Iterator;

public class Array extends PListObject implements Iterable<PListObject> {

	private final ArrayList<PListObject> items = new ArrayList<PListObject>();

	public void add(PListObject item) {
		items.add(item);
	}

	@Override
	public Iterator<PListObject> iterator() {
		return items.iterator();
	}
}
