/*
 * Represents one player role of a circuit, with a name, an avatar and a smartphone flag. It is
 * read from XML until the closing f3role tag and stored through a fixed binary layout. Java
 * serialization uses that layout through readObject and writeObject.
 */
package com.oblavan.base.data;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.xml.sax.Attributes;

public class F3Role implements XMLParsable, Serializable {
	private static final long serialVersionUID = 1L;
	
	public int ID;
	public String name;
	public String avatar;
	public int needSmartphone;

	public transient Circuit circuit;

	
	public F3Role(Circuit c)
	{
		circuit=c;
		defaults();
	}

	
		
	private void defaults()
	{
		avatar="";
		name="";
		ID=-1;
		needSmartphone=0;
	}



	/**
	 * Both id and need_smartphone are required; a missing one makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void parseAttributes (Attributes atts)
	{
		String value=atts.getValue("id");
		ID=Integer.parseInt(value);
		value = atts.getValue("need_smartphone");
		needSmartphone=Integer.parseInt(value);
	}

	public XMLParsable startElement (String uri, String localName, String qName, Attributes atts)
	{
		return null;
	}

	public int endElement (String uri, String localName, String qName, String data)
	{

		if (localName.equalsIgnoreCase("avatar")==true)
		{
			avatar=data;	
		}else		
		if (localName.equalsIgnoreCase("name")==true)
		{
			name=data;			
		}

		if (localName.equalsIgnoreCase("f3role")==true) {return -1;}


		return 0; // continue to parse
	}
		
	/**
	 * Reads in the exact order writeObjectX writes, discarding the version int; changing either
	 * method's order alone corrupts every later field.
	 */
	public void readObjectX (ObjectInputStream in) throws NotActiveException, IOException, ClassNotFoundException
	{
		in.readInt(); // Version		
	
		avatar=in.readUTF(); // String avatar
		name=in.readUTF();
		
		ID=in.readInt();
		needSmartphone=in.readInt();
	}
	
	/**
	 * writeUTF needs non-null avatar and name values.
	 */
	public void writeObjectX (ObjectOutputStream out) throws IOException
	{
		out.writeInt(0); // version
		
		out.writeUTF( avatar); // String avatar
		out.writeUTF( name);
		out.writeInt(ID);
		out.writeInt(needSmartphone);
	}

	/**
	 * circuit is transient and no constructor runs, so it stays null after Java deserialization.
	 */
	private void readObject( ObjectInputStream in) throws NotActiveException, IOException, ClassNotFoundException
	{
		defaults();
		readObjectX(in);
	}
	
	private void writeObject ( ObjectOutputStream out) throws IOException
	{
		writeObjectX(out);
	}

	public String toString()
	{
		return "{"+ super.toString() + ",ID=" + ID + ",name=" + name + "}";
	}

	
	

}
