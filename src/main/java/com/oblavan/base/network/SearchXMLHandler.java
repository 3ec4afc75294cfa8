/*
 * SAX content handler that collects CircuitShort summaries from a search reply. A stack of
 * XMLParsable objects follows the nesting: each "circuit" element pushes a new Circuit, and other
 * elements are passed to the object on top, which may return a child object to push. Text builds
 * up in currentValue and is handed to the top object at each end tag; when that object reports it
 * is finished it is popped, and a popped Circuit is converted and appended to circuits.
 */
package com.oblavan.base.network;

import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;

import common.utils.XMLParsable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class SearchXMLHandler extends DefaultHandler
{

	private java.lang.String currentValue="";
	private ArrayList<XMLParsable> parsedObjects = new ArrayList<XMLParsable>();

	/**
	 * Filled in document order during parse and read by callers afterwards.
	 */
	public ArrayList<CircuitShort> circuits=new ArrayList<CircuitShort>();

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException
	{
		XMLParsable parsedObject = null;

		// Reset at each start tag so a parent's text before a child is not merged with the child's
		// text.
		currentValue="";
		
		if (localName.equals("circuit"))
		{
			Circuit circuit = new Circuit();
			circuit.parseAttributes(attributes);
			
			parsedObjects.add(circuit);
		}
		else
		{
			// Elements outside any circuit, such as the root, are ignored.
			if (parsedObjects != null && !parsedObjects.isEmpty())
			{
				parsedObject = parsedObjects.get(parsedObjects.size() - 1);
				XMLParsable newObject = parsedObject.startElement(uri, localName, qName, attributes);
				if (newObject != null)
					parsedObjects.add(newObject);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName) throws SAXException
	{
		XMLParsable parsedObject = null;

		if (parsedObjects != null && !parsedObjects.isEmpty())
		{
			parsedObject = parsedObjects.get(parsedObjects.size() - 1);
			int ret = parsedObject.endElement(uri, localName, qName, currentValue);
			// A negative return means the top object has closed; any other value keeps it on the
			// stack.
			if (ret < 0)
			{
				if (parsedObject.getClass().equals(Circuit.class)) {
					circuits.add(new CircuitShort((Circuit)parsedObject));
					
				}
				
				parsedObjects.remove(parsedObjects.size() - 1);
			}
		}
		
		// Cleared after every end tag so the next element starts with empty text.
		currentValue="";
	}

	@Override
	public void characters(char[] ch, int start, int length) throws SAXException
	{
		// SAX may split one text node into several calls, so the chunks are concatenated.
		currentValue+=new String(ch, start, length);
	}

}
