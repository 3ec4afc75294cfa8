package common.utils;

import org.xml.sax.Attributes;

/**
 * Contract for objects filled from SAX events: first their own element's attributes, then the
 * nested "details" elements they choose to handle.
 */
public interface XMLParsable {
	/**
	 * Must create the object from the XML attributes that contain parameters
	 * (not components' descriptions)
	 */
	public void parseAttributes(Attributes a);

	/**
	 * Corresponds to the start of a "details" element which contain actions, content components, ...
	 * 
	 * @return null (if this component does not care or implement its own parser) or an object that implements 
	 * XMLParsable (that has a parseAttributes(Attributes a) method etc...) 
	 */
	public XMLParsable startElement(String namespaceURI, String localName,
			String qName, Attributes attributes);



	/**
	 * Corresponds to the end of a "details" element which contain actions, content components, ...
	 * 
	 * @return identifier 
	 */
	public int endElement(String namespaceURI, String localName, String qName,
			String currentCharacters);
}
