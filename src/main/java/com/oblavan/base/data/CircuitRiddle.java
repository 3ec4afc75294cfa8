/*
 * Describes one riddle of a circuit and builds it from XML through the XMLParsable callbacks:
 * parseAttributes reads the riddle's own attributes, startElement creates the answer and object
 * children and hands them back for parsing, and endElement fills in the text fields. It then saves
 * and restores itself two ways: a hand-written binary layout (writeObjectX and readObjectX, which
 * Java serialization also uses), and a separate controller stream (writeControllers and
 * readControllers). Both readers must consume items in the same order their writers produced them.
 * Deserialized answers, tips and rewards are also registered in the owning circuit's lookup maps.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.CircuitRiddleController;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.xml.sax.Attributes;

public class CircuitRiddle implements XMLParsable, Serializable {
	private static final long serialVersionUID = 1L;
	public int ID;
	public String title;
	public String htmlQuestion; 
	public String htmlAnswer; 
	
	public int compulsory,possibleRetry;
	
	public ArrayList<BagObject> tips;
	public ArrayList<BagObject> rewards;
	public ArrayList<RiddleAnswer> answers;
	public transient CircuitRiddleController controller;
	public transient Circuit circuit;


	
	public CircuitRiddle(Circuit c)
	{
		circuit=c;
		defaults();
	}
	
	/**
	 * Runs from both the constructor and readObject, so a deserialized riddle also gets a fresh
	 * controller bound to it.
	 */
	private void defaults()
	{
		controller=null;
		compulsory=0;
		possibleRetry=0;
		controller=new CircuitRiddleController(this);
	}

	/**
	 * The id and compulsory attributes are required, because Integer.parseInt throws
	 * NumberFormatException on null. An absent or empty possible_retry leaves the current value.
	 * Resetting tips and rewards to null matters because startElement picks the target list by
	 * which one is non-null.
	 */
	public void parseAttributes (Attributes atts)
	{
		// clear lists
		tips=null;
		rewards=null;
		
		String value=atts.getValue("id");
		ID=Integer.parseInt(value);
		value = atts.getValue("compulsory");
		compulsory=Integer.parseInt(value);
		value = atts.getValue("possible_retry");
		if (value!=null && value.length()>0) 
		{
			possibleRetry=Integer.parseInt(value);
		}
	}
	
	public XMLParsable startElement (String uri, String localName, String qName, Attributes atts)
	{
		if (localName.equals("answers")==true)
		{
			answers=new ArrayList<RiddleAnswer>();
		} else if (localName.equals("tips")==true)
		{
			tips=new ArrayList<BagObject>();
		} else if (localName.equals("rewards")==true)
		{
			rewards=new ArrayList<BagObject>();
		} else if (localName.equals("object")==true)
		{
			BagObject o;
			o=new BagObject(circuit);
			o.parseAttributes(atts);
			o.createInternalID();
			// rewards is checked first, so once a rewards element has opened, every later object
			// goes there; objects reach tips only while rewards is still null. With neither list
			// open, the object is parsed and returned but stored nowhere.
			if (rewards!=null)
			rewards.add(o);
			else if (tips!=null)
			tips.add(o);
			return o;
		} else if (localName.equals("answer")==true)
		{
			// answers is created only by an answers element, so an answer element must come after
			// one.
			RiddleAnswer answer=new RiddleAnswer(this);
			answer.parseAttributes(atts);
			answers.add(answer);
			return answer;
		}
		return null;
	}

	public int endElement (String uri, String localName, String qName, String data)
	{
		// Tag names match case-insensitively here, while startElement compares them exactly.
		if (localName.equalsIgnoreCase("title")==true)
		{
			title=data;
		}else if (localName.equalsIgnoreCase("html_question")==true)
		{
			htmlQuestion=data;
		}
		else if (localName.equalsIgnoreCase("html_answer")==true)
		{
			htmlAnswer=data;
		}
		
		// Closing the question element returns -1 instead of the 0 that lets parsing continue.
		if (localName.equalsIgnoreCase("question")==true)
		{
			return -1;
		}


		return 0; // continue to parse
	}
	
	
	/**
	 * Mirrors writeObjectX field for field, reading and discarding the version int. circuit must
	 * be set first, since each answer is put into circuit.allAnswers by ID and each tip and reward
	 * into both object maps. A later entry with an equal key replaces the earlier map value.
	 */
	public void readObjectX (ObjectInputStream in) throws NotActiveException, IOException, ClassNotFoundException
	{
		in.readInt(); // Version
		ID=in.readInt(); // int ID
		title=in.readUTF(); // String title
		htmlQuestion=in.readUTF(); // String htmlQuestion
		htmlAnswer=in.readUTF(); // String htmlAnswer
		
		compulsory=in.readInt();
		possibleRetry=in.readInt();
		
			
		
		// answers
		answers = new ArrayList<RiddleAnswer>();
		tips = new ArrayList<BagObject>();
		rewards = new ArrayList<BagObject>();
		int nb = in.readInt();
		for (int i=0;i<nb;i++)
		{
			RiddleAnswer o = new RiddleAnswer(this);
			o.readObjectX(in);
			answers.add(o);
			circuit.allAnswers.put(o.ID, o);
		}
		// tips
		nb = in.readInt();
		for (int i=0;i<nb;i++)
		{
			BagObject o = new BagObject(circuit);
			o.readObjectX(in);
			tips.add(o);
			circuit.allObjectsByInternalID.put(o.internalID, o);
			circuit.allObjectsByID.put(o.ID, o);
		}
		// rewards
		nb = in.readInt();
		for (int i=0;i<nb;i++)
		{
			BagObject o = new BagObject(circuit);
			o.readObjectX(in);
			rewards.add(o);
			circuit.allObjectsByInternalID.put(o.internalID, o);
			circuit.allObjectsByID.put(o.ID, o);
		}



	}
	
	/**
	 * Layout: version 0, ID, three UTF strings, compulsory, possibleRetry, then answers, tips and
	 * rewards, each as a count followed by its items. writeUTF needs non-null strings and size()
	 * needs non-null lists, so a riddle parsed without tips or rewards elements needs those lists
	 * set before writing.
	 */
	public void writeObjectX (ObjectOutputStream out) throws IOException
	{
		out.writeInt(0); // version
		out.writeInt(ID); // int ID
		out.writeUTF(title); // String  title
		out.writeUTF(htmlQuestion); // String htmlQuestion
		out.writeUTF(htmlAnswer); // String htmlAnswer

		out.writeInt(compulsory);
		out.writeInt(possibleRetry);

		// answers
		out.writeInt(answers.size());
		for (RiddleAnswer o : answers)
		{
			o.writeObjectX(out);
		}
		// tips
		out.writeInt(tips.size());
		for (BagObject o : tips)
		{
			o.writeObjectX(out);
		}
		// rewards
		out.writeInt(rewards.size());
		for (BagObject o : rewards)
		{
			o.writeObjectX(out);
		}

	}
	
	/**
	 * Java deserialization skips the constructor, so defaults() recreates the transient
	 * controller; the transient circuit is not restored here.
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


	
	/**
	 * The version int is read and ignored. Answer controllers are read by position, so answers
	 * must hold the same count and order as when writeControllers ran.
	 */
	public void readControllers ( ObjectInput in) throws IOException, ClassNotFoundException
	{
		
		in.readInt(); // version
		
		controller.readExternal(in);
		
		// answers
		int nb=answers.size();
		for (int i=0;i<nb;i++)
		{
			RiddleAnswer answer=answers.get(i);
			answer.readControllers(in);
		}
	}
	
	/**
	 * Writes version 1, then this riddle's controller, then each answer's controllers in list
	 * order, the order readControllers consumes.
	 */
	public void writeControllers ( ObjectOutput out) throws IOException
	{
		out.writeInt(1); // version
		
		controller.writeExternal(out);

		// answers
		int nb=answers.size();
		for (int i=0;i<nb;i++)
		{
			RiddleAnswer answer=answers.get(i);
			answer.writeControllers(out);
		}
	}
	
	public String toString()
	{
		return "{"+ super.toString() + ",ID=" + ID + ",title=" + title + "}";
	}

}
