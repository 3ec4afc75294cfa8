// Stand-in for the android-plist-parser library's PListObject: a value of a property list. Values of types other
// than dict, array and string are plain PListObjects.
package com.longevitysoft.android.xml.plist.domain;

public class PListObject {
}
