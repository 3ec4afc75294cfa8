/*
 * SAX handler that turns the XML reply into BagObject instances tied to one Circuit. It keeps a
 * stack of XMLParsable objects: each object element pushes a new BagObject, and other elements are
 * forwarded to the top of the stack, which may push a nested parsable. Finished entries are popped
 * off the stack, and the text of an error element is kept in error.
 */
package com.oblavan.townplayers.api;

import android.util.Log;

import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;

import common.utils.XMLParsable;

import java.util.ArrayList;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class Furet3XMLHandler extends DefaultHandler 
{
	/**
	 * Text collected since the last element boundary; characters may arrive in several chunks, so
	 * they are appended rather than assigned.
	 */
	private String currentValue = "";
	private Circuit circuit;
	private ArrayList<XMLParsable> parsedObjects = new ArrayList<XMLParsable>();
	public ArrayList<BagObject> objects = new ArrayList<BagObject>();
	public String error = "";

	public Furet3XMLHandler(Circuit circuit) 
	{
		super();
		this.circuit = circuit;
	}

	@Override
	public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException 
	{
		Log.d("Furet3","localName=" + localName);
		currentValue = "";

		if (localName.equals("object"))
		{
			BagObject object = new BagObject(circuit);
			object.parseAttributes(attributes);
			object.createInternalID();

			parsedObjects.add(object);
		}
		else if ((parsedObjects != null) && !parsedObjects.isEmpty())
		{	
			XMLParsable parsedObject = parsedObjects.get(parsedObjects.size() - 1);

			// A non-null return is a child parsable that receives the following elements until it
			// reports that it has ended.
			XMLParsable newObject = parsedObject.startElement(uri, localName, qName, attributes);
			if (newObject != null)
			{
				parsedObjects.add(newObject);
			}
		}
	}

	public void endElement(String uri, String localName, String qName) throws SAXException 
	{
		Log.d("Furet3","localName=" + localName + " currentValue(length=" + currentValue.length() + ")=" + currentValue);

		if (localName.equals("error"))
		{
			error = currentValue;
		}
		else if ((parsedObjects != null) && !parsedObjects.isEmpty())
		{
			XMLParsable parsedObject = parsedObjects.get(parsedObjects.size() - 1);

			int ret = parsedObject.endElement(uri, localName, qName, currentValue);
			// A negative result means the top parsable is complete; only exact BagObject instances
			// are collected, while nested parsables are just popped.
			if (ret < 0)
			{
				if (parsedObject.getClass().equals(BagObject.class))
				{
					objects.add((BagObject)parsedObject);
				}

				parsedObjects.remove(parsedObjects.size() - 1);
			}
		}

		currentValue = "";
	}

	public void characters(char ch[], int start, int length) throws SAXException
	{
		currentValue += new String(ch, start, length);
	}

}
