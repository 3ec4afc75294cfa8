package com.oblavan.base.network;

import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;

import common.utils.XMLParsable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class CircuitXMLHandler extends DefaultHandler {

	private String currentValue = "";
	public Circuit circuit;

	// TODO : change to a stack
	private ArrayList<XMLParsable> parsedObjects;
	
	

	
	// Ctor
	public CircuitXMLHandler() {
		super();
		BagObject.internalIDCounter = 0;
	};

	// Event Handlers
	@Override
	public void startElement(String uri, String localName, String qName,
			Attributes attributes) throws SAXException {
		// reset currentValue for strings
		currentValue = "";

		// look for enter base elements
		if (localName.equals("circuit") && parsedObjects==null) {
			circuit = new Circuit();
			circuit.parseAttributes(attributes);
			parsedObjects = new ArrayList<XMLParsable>();
			parsedObjects.add(circuit);
		} else if (localName.equals("file_download") && parsedObjects!=null && parsedObjects.size()==1) {
			circuit.parseFileDownloadAttributes(attributes);
		}
		else {
			// call startElement from parsed Object
			XMLParsable parsedObject = parsedObjects.get(parsedObjects.size()-1);
			XMLParsable newObject = parsedObject
					.startElement(uri, localName, qName, attributes);
			if (newObject != null) {
				parsedObjects.add(newObject);
			}
		}
	}

	@Override
	public void endElement(String uri, String localName, String qName)
			throws SAXException {

		// a negative return pops to the previous level
		
		// call endElement from parsedObject
		XMLParsable parsedObject = parsedObjects.get(parsedObjects.size()-1);
		int ret = parsedObject.endElement(uri, localName, qName, currentValue);
		if (ret < 0) {
			parsedObjects.remove(parsedObjects.size() - 1);

		}
		// reset currentValue for strings
		currentValue = "";
	}

	@Override
	public void characters(char ch[], int start, int length) throws SAXException {
		// we accumulate string
		currentValue += new String(ch, start, length);
	}
}
