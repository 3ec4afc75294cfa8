// Stand-in for the android-plist-parser library's PListXMLParser: reads an XML property list with dd-plist
// (com.googlecode.plist:dd-plist) and hands the result, as this library's domain objects, to its handler.
package com.longevitysoft.android.xml.plist;

import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PropertyListFormatException;
import com.dd.plist.XMLPropertyListParser;
import com.longevitysoft.android.xml.plist.domain.Array;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PList;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

/**
 * Converts the parsed tree recursively through dicts and arrays, turning each value that is not a
 * dict, array or string into an empty PListObject; parse needs setHandler first, or it throws
 * NullPointerException.
 */
public class PListXMLParser {

	private PListXMLHandler handler;

	public void setHandler(PListXMLHandler handler) {
		this.handler = handler;
	}

	public PListXMLHandler getHandler() {
		return handler;
	}

	public void parse(InputStream is) throws IOException, SAXException, ParserConfigurationException, PropertyListFormatException {
		handler.setPlist(new PList(convert(XMLPropertyListParser.parse(is))));
	}

	private static PListObject convert(NSObject o) {
		if (o instanceof NSDictionary) {
			Dict dict = new Dict();
			for (Map.Entry<String, NSObject> e : ((NSDictionary)o).entrySet()) {
				dict.put(e.getKey(), convert(e.getValue()));
			}
			return dict;
		}
		if (o instanceof NSArray) {
			Array array = new Array();
			for (NSObject item : ((NSArray)o).getArray()) {
				array.add(convert(item));
			}
			return array;
		}
		if (o instanceof NSString) {
			return new com.longevitysoft.android.xml.plist.domain.String(((NSString)o).getContent());
		}
		return new PListObject();
	}
}
