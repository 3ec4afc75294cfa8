/*
 * Represents one player of a circuit session. It is read from XML: parseAttributes takes the
 * numeric identifiers and endElement collects the text fields until the closing f3player tag. The
 * getters return null instead of an empty value so callers can tell a missing field. getPickName
 * chooses the best single label from pseudo, names, phone and email.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.BagObjectController;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInputStream;
import java.io.Serializable;

import org.xml.sax.Attributes;

public class F3Player implements XMLParsable, Serializable {
	private static final long serialVersionUID = 1L;	
	public int ID;
	public int userID;
	public int roleID;

	
	public String email , name , firstname , pseudo, phone;

	
	/**
	 * circuit and controller are not transient, so default serialization writes them along with
	 * the player.
	 */
	public BagObjectController controller;
	public Circuit circuit;
	public static int internalIDCounter;

	
	public F3Player(Circuit c)
	{
		circuit=c;
		defaults();
	}

	private void defaults()
	{
		email=name=firstname=pseudo=phone="";
		ID=-1;
		userID=-1;
		roleID=-1;
	}

	/**
	 * All three attributes are required; a missing one makes Integer.parseInt throw
	 * NumberFormatException.
	 */
	public void parseAttributes (Attributes atts)
	{
		String value=atts.getValue("id");
		ID=Integer.parseInt(value);
		value = atts.getValue("user_id");
		userID=Integer.parseInt(value);
		value = atts.getValue("role_id");
		roleID=Integer.parseInt(value);
	}

	public XMLParsable startElement (String uri, String localName, String qName, Attributes atts)
	{
		return null;
	}

	/**
	 * Only the closing f3player tag returns -1; every other tag, known or not, returns 0.
	 */
	public int endElement (String uri, String localName, String qName, String data)
	{
		if (localName.equalsIgnoreCase("name")==true)
		{
			name=data;	
		}else		
		if (localName.equalsIgnoreCase("email")==true)
		{
			email=data;	
		}else
		if (localName.equalsIgnoreCase("firstname")==true)
		{
			firstname=data;			
		}else
		if (localName.equalsIgnoreCase("pseudo")==true)
		{
			pseudo=data;			
		}else
		if (localName.equalsIgnoreCase("phone")==true)
		{
			phone=data;			
		}

		if (localName.equalsIgnoreCase("f3player")==true) {return -1;}


		return 0; // continue to parse
	}
	
	/**
	 * defaults() runs first, so fields the stream does not carry keep empty strings and -1
	 * identifiers.
	 */
	private void readObject( ObjectInputStream in) throws NotActiveException, IOException, ClassNotFoundException
	{
		defaults();
		in.defaultReadObject();
	}
			
	/**
	 * Takes the role from the circuit's controller, so circuit and its controller must both be
	 * non-null.
	 */
	public String getRole()
	{
		F3Role r=circuit.controller.f3Role();
		return r.name;
	}
	
	/**
	 * Joins the non-empty firstname and name with one space: "A" and "B" give "A B", and only "B"
	 * gives "B". If both are empty or null, the result is null.
	 */
	public String getName()
	{
		String ret="";
		boolean addedSomething=false;
		if ((firstname!=null)&&(firstname.length()>0)){
			if (addedSomething) ret+=" ";
			addedSomething=true;
			ret+=firstname;
		}
		if ((name!=null)&&(name.length()>0)){
			if (addedSomething) ret+=" ";
			addedSomething=true;
			ret+=name;
		}
		if (addedSomething==false) ret=null;
		return ret;
	}
	
	/**
	 * This getter and the next two map null or empty to null.
	 */
	public String getPseudo()
	{
		String ret=null;
		if ((pseudo!=null)&&(pseudo.length()>0))
		{
			ret=pseudo;
		}
		return ret;
	}
	
	public String getPhone()
	{
		String ret=null;
		if ((phone!=null)&&(phone.length()>0))
		{
			ret=phone;
		}
		return ret;
	}
	
	public String getMail()
	{
		String ret=null;
		if ((email!=null)&&(email.length()>0))
		{
			ret=email;
		}
		return ret;
	}


	/**
	 * A non-empty pseudo wins; otherwise the joined first and last names are used, then phone,
	 * then email. If every field is empty, the empty string is returned, unlike getName, which
	 * returns null.
	 */
	public String getPickName()
	{
		String ret="";
		if ((pseudo!=null)&&(pseudo.length()>0))
		{
			ret=pseudo;
		} else
		{
			boolean addedSomething=false;
			if ((firstname!=null)&&(firstname.length()>0)){
				if (addedSomething) ret+=" ";
				addedSomething=true;
				ret+=firstname;
			}
			if ((name!=null)&&(name.length()>0)){
				if (addedSomething) ret+=" ";
				addedSomething=true;
				ret+=name;
			}
			if ((addedSomething==false)&&(pseudo!=null)&&(pseudo.length()>0))
			{
				if (addedSomething) ret+=" ";
				addedSomething=true;
				ret+=pseudo;
			}
			if ((addedSomething==false)&&(phone!=null)&&(phone.length()>0))
			{
				if (addedSomething) ret+=" ";
				addedSomething=true;
				ret+=phone;
			}
			if ((addedSomething==false)&&(email!=null)&&(email.length()>0))
			{
				if (addedSomething) ret+=" ";
				ret+=email;
			}
		}
		return ret;
	}

	
	
	public String toString()
	{
		return "{"+ super.toString() + ",ID=" + ID + ",name=" + name + ",pseudo=" + pseudo + "}";
	}

	
	

}
