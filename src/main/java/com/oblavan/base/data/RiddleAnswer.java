/*
 * Holds one answer definition of a circuit riddle: ID, type code, attempt limit, reward, texts,
 * correct answers and choices. A SAX-style parser fills it in two steps: parseAttributes reads the
 * answer element and registers the answer with the owning circuit, then endElement takes the text
 * of each closing child element. Java serialization uses a fixed field order through writeObjectX
 * and readObjectX. The attached controller's state is stored separately through writeControllers
 * and readControllers.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.RiddleAnswerController;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xml.sax.Attributes;

public class RiddleAnswer implements XMLParsable, Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Values for type. parseAttributes stores the number from the type attribute without checking
	 * it, so a code outside this set is kept as it is.
	 */
	public static final int ANSWER_TYPE_TEXT_ENTRY = 1;
	public static final int ANSWER_TYPE_GPS_POSITION = 2;
	public static final int ANSWER_TYPE_CHOICES = 3;
	public static final int ANSWER_TYPE_MATHEMATICS = 4;
	public static final int ANSWER_TYPE_NEXT = 5;
	public static final int ANSWER_TYPE_GPS_COMPASS = 6;
	public static final int ANSWER_TYPE_BUY = 7;
	public static final int ANSWER_TYPE_WEB = 8;
	public static final int ANSWER_TYPE_CLICK_IMAGE = 9;
	public static final int ANSWER_TYPE_CLICK_IMAGE_ZONE = 10;
	public static final int ANSWER_TYPE_PUZZLE = 11;
	public static final int ANSWER_TYPE_SIMPLE_CLUE = 12;
	public static final int ANSWER_TYPE_AR_CHECK = 13;
	public static final int ANSWER_TYPE_PUZZLE_DYNAMIC = 14;
	public static final int ANSWER_TYPE_PARAMETER = 15;
	public static final int ANSWER_TYPE_GPS_UNLOCK = 16;
	public static final int ANSWER_TYPE_ADVANCED_RA = 17;
	public static final int ANSWER_TYPE_NOTE = 18;
	public static final int ANSWER_TYPE_FREE_TEXT = 19;
	public static final int ANSWER_TYPE_EVAL_VALIDATION = 20;
	public static final int ANSWER_TYPE_RADIO = 21;
	public static final int ANSWER_TYPE_CLICK_IMAGE_JSON = 22;
	public static final int ANSWER_TYPE_MEMORY_GAME = 23;
	public static final int ANSWER_TYPE_COLOURIING_GAME = 24;
	
	public int ID;
	public String title;
	public String description;
	public int maxAttempts;
	public int pointsReward;
	public int type;
	
	public ArrayList<String> correctAnswers;
	public ArrayList<String> choices;
	
	//for the parser
	public transient CircuitRiddle circuitRiddle;
	
	/**
	 * Transient, so default deserialization leaves it null; readObject calls defaults to rebuild
	 * it.
	 */
	public transient RiddleAnswerController controller;
	
	public RiddleAnswer(CircuitRiddle riddle) {
		circuitRiddle = riddle;
		
		defaults();
	}
	
	/**
	 * Both the constructor and readObject call this, because deserializing this class does not run
	 * its constructor. It resets the texts to empty, creates empty lists and binds a new
	 * controller to this answer.
	 */
	private void defaults(){
		title = "";
		description = "";
		correctAnswers = new ArrayList<String>();
		choices = new ArrayList<String>();
		
		controller = new RiddleAnswerController(this);
	}
	
	public void parseAttributes(Attributes a) {
		String attr;
		
		// Every attribute is required: Integer.parseInt throws NumberFormatException on a missing
		// (null) or non-numeric value, and the answer is then never registered.
		attr = a.getValue("id");
		ID = Integer.parseInt(attr);
		
		attr = a.getValue("type");
		type = Integer.parseInt(attr);
		
		attr = a.getValue("max_attempts");
		maxAttempts = Integer.parseInt(attr);
		
		attr = a.getValue("points_reward");
		pointsReward = Integer.parseInt(attr);
		
		// circuitRiddle and its circuit must already be set, because the answer is keyed by its ID
		// in the circuit's answer table.
		circuitRiddle.circuit.allAnswers.put(ID, this);
	}
	
	public XMLParsable startElement(String uri, String localName, String qName, Attributes a) {
		return null;
	}
	
	public int endElement(String uri, String localName, String qName, String value){
		if (localName.equalsIgnoreCase("title"))
			title = value;
		else if (localName.equalsIgnoreCase("correct_answer"))
			correctAnswers.add(value);
		else if (localName.equalsIgnoreCase("choice"))
			choices.add(value);
		else if (localName.equalsIgnoreCase("description"))
			description = value;
		
		// Returns -1 only on the closing answer element and 0 for every other element.
		if (localName.equalsIgnoreCase("answer"))
			return -1;
		return 0;
	}
	
	public void readObjectX(ObjectInputStream ois) throws NotActiveException, IOException, ClassNotFoundException {
		// Consumes the version number that writeObjectX writes first, so the later reads line up.
		// Fields must be read in exactly the order writeObjectX writes them.
		int version = ois.readInt();
		this.title = ois.readUTF();
		this.description = ois.readUTF();
		this.type = ois.readInt();
		this.maxAttempts = ois.readInt();
		this.pointsReward = ois.readInt();
		this.ID = ois.readInt();
		this.correctAnswers = (ArrayList<String>)ois.readObject();
		this.choices = (ArrayList<String>)ois.readObject();
	}
	
	public void writeObjectX(ObjectOutputStream oos) throws IOException {
		int version = 0;
		oos.writeInt(version);
		oos.writeUTF(this.title);
		oos.writeUTF(this.description);
		oos.writeInt(this.type);
		oos.writeInt(this.maxAttempts);
		oos.writeInt(this.pointsReward);
		oos.writeInt(this.ID);

		oos.writeObject(this.correctAnswers);
		oos.writeObject(this.choices);
	}
	
    /**
     * defaults runs first to recreate the transient controller and lists before the stream
     * overwrites the fields; circuitRiddle is not set here.
     */
    private void readObject(ObjectInputStream ois) throws NotActiveException, IOException, ClassNotFoundException {
    	defaults();
    	readObjectX(ois);
    }

    private void writeObject(ObjectOutputStream oos) throws IOException {
    	writeObjectX(oos);
    }
	
	
	public void readControllers(ObjectInput in) throws IOException, ClassNotFoundException {
		int version = in.readInt();
		controller.readExternal(in);
	}
	public void writeControllers(ObjectOutput out) throws IOException {
		int version = 0;
		out.writeInt(version);
		controller.writeExternal(out);
	}
	
	public String toString() {
		return "{" + super.toString() + ",ID=" + ID + ",title=" + title + "}";
	}
	
	/**
	 * Treats the first correct answer as JSON with a pieces array and returns true at the first
	 * piece whose object_id is "-1" or names an object the circuit controller finds. For pieces
	 * "5" then "-1" with object 5 unknown, the second piece gives true. A JSON or number parse
	 * failure is caught and gives false.
	 */
	public boolean canShowDynPuzzlePieces() {
		if (type == ANSWER_TYPE_PUZZLE_DYNAMIC) {
			String allDataStr = correctAnswers.get(0);

			try {
				JSONObject obj = new JSONObject(allDataStr);
				JSONArray pieces = obj.getJSONArray("pieces");
				int nb = pieces.length();
				for (int i = 0; i < nb; i++) {
					JSONObject pieceObj = pieces.getJSONObject(i);
					String objectIdStr = pieceObj.getString("object_id");
					if (objectIdStr.equals("-1")) {
						return true;
					}
					//a piece whose object is known makes the pieces showable
					BagObject o = circuitRiddle.circuit.controller.getObjectWithId(Integer.parseInt(objectIdStr));
					if (o != null) {
						return true;
					}
				}
			} catch (Exception e) {

			}
		}
		return false;
	}
}
