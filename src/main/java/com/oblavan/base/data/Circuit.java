/*
 * Holds one circuit's description and moves it between three forms: an XML element feed, a
 * versioned Java object stream, and a separate stream of play state. For XML, parseAttributes
 * reads the root element's attributes, startElement resets container lists and creates F3Role,
 * F3Player, BagObject and CircuitRiddle children that it returns to the caller, and endElement
 * stores the text of leaf elements, initialising the controller when the closing circuit element
 * arrives. readObjectX and writeObjectX carry the static content field by field, so both must keep
 * exactly the same order. readControllers and writeControllers carry play state for the
 * controller, each indexed object and each riddle, and expect those objects to be loaded already.
 * defaults() sets this class's fields before either loading path fills them.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.CircuitController;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import org.xml.sax.Attributes;

/**
 * Many fields read and written here, such as title, ID, price and the f2 and f3 values, are
 * inherited from CircuitShort; this class adds the visual resources, the child collections and the
 * controller.
 */
public class Circuit extends CircuitShort implements XMLParsable, Serializable
{
	public static Boolean SAVE_ALL_XML_IN_DATA = true;

	private static final long serialVersionUID = 1L;

	/**
	 * Set from the optional reward_popup attribute and written by both writeObjectX and
	 * writeControllers, so a controller stream read after the object stream replaces the value
	 * that readObjectX loaded.
	 */
	public int illustratedPopups;

	/**
	 * The 3 images
	 */
	public String backgroundImageScreen0, backgroundImageScreen1, backgroundImageRow;
	public String coinImage;
	/**
	 * Packed colour ints; values read from XML get 0xFF000000 added to the parsed hex text, as
	 * shown in endElement.
	 */
	public int topColor, backgroundColor;

	/**
	 * Button images
	 */
	public String buttonNormalImage, buttonPressedImage, buttonDisabledImage;

	/**
	 * Custom texts
	 */
	public String[] customGoldTexts;

	/*
	 * Compass & navigation aid images
	 */
	public String compassBackgroundImage, compassNeedleImage, directionNeedleImage;

	/**
	 * F3 roles & players (teams/groups)
	 */
	public ArrayList<F3Role> f3Roles;
	public ArrayList<F3Player> f3Players;

	/*
	 * Current game state; transient, saved separately through writeControllers/readControllers
	 */
	public transient CircuitController controller;

	/**
	 * Object lists (there two pointing to the same stuff)
	 */
	public HashMap<Integer,BagObject> allObjectsByInternalID;
	/**
	 * In this class both maps are filled only by readObjectX, from startingObjects, keyed by
	 * internalID and ID respectively; two objects with the same ID leave only the later one in
	 * allObjectsByID.
	 */
	public HashMap<Integer,BagObject> allObjectsByID;

	/*
	 * Answers to questions
	 */
	public HashMap<Integer, RiddleAnswer> allAnswers;

	/*
	 * Objects possessed at the beginning of the circuit
	 */
	public ArrayList<BagObject> startingObjects;

	/**
	 * Circuit riddle list (in their original order)
	 */
	public ArrayList<CircuitRiddle> riddles;

	/**
	 * Downloadable files and their MD5 checksums
	 */
	public ArrayList<String> fileDownloads;
	/**
	 * Matches fileDownloads position by position only when every download carries an md5
	 * attribute, because an entry without one adds nothing here while endElement still adds its
	 * file name.
	 */
	public ArrayList<String> fileDownloadsMD5;

	/**
	 * Contextual images for listings and navigation
	 */
	public String listBackgroundLeftImage, listBackgroundRightImage;
	public String navLeftImage, navRightImage, navMiddleImage;

	@Override
	protected void defaults() {
		// Lets CircuitShort reset its own fields before the fields of this class are set.
		super.defaults();
		illustratedPopups = 0;
		backgroundImageScreen0 = "";
		backgroundImageScreen1 = "";
		backgroundImageRow = "";
		coinImage = "";
		topColor = 0xFE000000;
		backgroundColor = 0;
		buttonNormalImage = "";
		buttonPressedImage = "";
		buttonDisabledImage = "";
		compassBackgroundImage = "";
		compassNeedleImage = "";
		directionNeedleImage = "";
		customGoldTexts = new String[0];
		controller = null;
		allObjectsByInternalID = new HashMap<Integer,BagObject>();
		allObjectsByID = new HashMap<Integer,BagObject>();
		allAnswers = new HashMap<Integer, RiddleAnswer>();
		f3Roles = new ArrayList<F3Role>();
		f3Players = new ArrayList<F3Player>();
		startingObjects = new ArrayList<BagObject>();
		riddles = new ArrayList<CircuitRiddle>();
		fileDownloads = new ArrayList<String>();
		fileDownloadsMD5 = new ArrayList<String>();
		listBackgroundLeftImage = "";
		listBackgroundRightImage = "";
		navLeftImage = "";
		navRightImage = "";
		navMiddleImage = "";
		
		// Each call, including the one at the start of readObjectX, binds a new controller to this
		// instance, so any earlier play state held by the previous controller is dropped.
		controller = new CircuitController(this);
	}

	/**
	 * Attributes read without a presence check (id through need_gps, start_time, end_time and
	 * difficulty) throw if missing or not numeric, which ends this method before the later
	 * attributes are read.
	 */
	public void parseAttributes(Attributes attrs)
	{
		String tmpString;

		tmpString = attrs.getValue("id");
		ID = Integer.parseInt(tmpString);

		tmpString = attrs.getValue("latitude");
		latitude = Double.parseDouble(tmpString);

		tmpString = attrs.getValue("longitude");
		longitude = Double.parseDouble(tmpString);

		tmpString = attrs.getValue("version");
		versionNb = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("format_version");
		formatVersion = Integer.parseInt(tmpString);

		tmpString = attrs.getValue("first_paid_question_id");
		firstPaidQuestionId = Integer.parseInt(tmpString);

		tmpString = attrs.getValue("opening_duration");
		openingDuration = Integer.parseInt(tmpString);

		// reset and show_unlock must be present because length() is called on the value; an empty
		// value gives 1, otherwise the text is parsed, so reset="" yields 1 and reset="0" yields
		// 0.
		tmpString = attrs.getValue("reset");
		if(tmpString.length() > 0)
			reset = Integer.parseInt(tmpString);
		else
			reset = 1;

		tmpString = attrs.getValue("show_unlock");
		if(tmpString.length() > 0)
			showUnlock = Integer.parseInt(tmpString);
		else
			showUnlock = 1;

		tmpString = attrs.getValue("need_gps");
		needGPS = Integer.parseInt(tmpString);

		tmpString = attrs.getValue("start_time");
		startTime = Double.parseDouble(tmpString);

		tmpString = attrs.getValue("end_time");
		endTime = Double.parseDouble(tmpString);

		tmpString = attrs.getValue("ext_id");
		// extID stays null when ext_id is absent; writeObjectX passes it to writeUTF, which throws
		// NullPointerException on null.
		extID = tmpString;

		tmpString = attrs.getValue("difficulty");
		difficulty = Integer.parseInt(tmpString);

		// From here on each attribute is optional: when getValue returns null the field keeps its
		// current value.
		tmpString = attrs.getValue("test");
		if( null != tmpString )
			test = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("special_highlight");
		if( null != tmpString )
			specialHighlight = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("reward_popup");
		if(null != tmpString)
			illustratedPopups = Integer.parseInt(tmpString);

		tmpString = attrs.getValue("furet2_id");
		if(null != tmpString)
			f2_id = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("session_id");
		if(null != tmpString)
			f3SessionId = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("scenario_circuit_id");
		if(null != tmpString)
			f3ScenarioCircuitId = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("scenario_id");
		if(null != tmpString)
			f3ScenarioId = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("no_riddle_tab");
		if(null != tmpString)
			noRiddleTab = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("game_start_on_map");
		if(null != tmpString)
			gameStartOnMap = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("bag_order_poi_distance");
		if(null != tmpString)
			bagOrderPoiDistance = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("can_manage_maps");
		if(null != tmpString)
			canManageMaps = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("hide_footer");
		if(null != tmpString)
			hideFooter = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("show_riddles_list");
		if(null != tmpString)
			showRiddlesList = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("show_map_pointer_in_lists");
		if(null != tmpString)
			showMapPointerInLists = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("show_map_distance_in_lists");
		if(null != tmpString)
			showMapDistanceInLists = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("home_object_id");
		if(null != tmpString)
			homeObjectId = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("show_map_button_only_on_annotated_items");
		if(null != tmpString)
			showMapButtonOnlyOnAnnotatedItems = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("starting_tab");
		if(null != tmpString)
			startingTab = Integer.parseInt(tmpString);
		
		tmpString = attrs.getValue("show_navbar_map_button");
		if(null != tmpString)
			showNavbarMapButton = Integer.parseInt(tmpString);		
	}

	/**
	 * Records an md5 only when present; a download element without one leaves fileDownloadsMD5
	 * unchanged.
	 */
	public void parseFileDownloadAttributes(Attributes attrs)
	{
		String tmpString;
		tmpString = attrs.getValue("md5");
		if(null != tmpString)
			this.fileDownloadsMD5.add(tmpString);
	}

	/**
	 * Container elements replace their list with an empty one, so a second container of the same
	 * kind discards the children parsed before it; child elements are built here and returned, and
	 * every other element returns null.
	 */
	public XMLParsable startElement(String namespaceURI, String localName,
			String qName, Attributes attrs)
	{
		if(localName.equals("starting_objects"))
			startingObjects = new ArrayList<BagObject>();
		else if(localName.equals("questions"))
		{
			riddles = new ArrayList<CircuitRiddle>();
		}
		else if(localName.equals("f3roles"))
		{
			f3Roles = new ArrayList<F3Role>();
		}
		else if(localName.equals("f3players"))
		{
			f3Players = new ArrayList<F3Player>();
		}
		else if(localName.equals("file_downloads"))
		{
			fileDownloads = new ArrayList<String>();
			fileDownloadsMD5 = new ArrayList<String>();
		}
		else if(localName.equals("f3role"))
		{
			F3Role child;
			child = new F3Role(this);
			child.parseAttributes(attrs);
			f3Roles.add(child);
			return child;
		}
		else if(localName.equals("f3player"))
		{
			F3Player child;
			child = new F3Player(this);
			child.parseAttributes(attrs);
			f3Players.add(child);
			return child;
		}
		else if(localName.equals("object"))
		{
			BagObject child;
			child = new BagObject(this);
			child.parseAttributes(attrs);
			// The internal ID is created after the attributes are parsed; the object goes only
			// into startingObjects here, not into the two lookup maps.
			child.createInternalID();
			startingObjects.add(child);
			return child;
		}
		else if(localName.equals("question"))
		{
			CircuitRiddle child;
			child = new CircuitRiddle(this);
			child.parseAttributes(attrs);
			riddles.add(child);
			return child;
		}
		return null;
	}

	/**
	 * Names are matched ignoring case and only the first matching branch assigns; unknown elements
	 * are ignored. custom_texts is split on '#', so "a#b#c" gives three texts and "a#b#" gives
	 * two, since split drops trailing empty strings.
	 */
	public int endElement(String namespaceURI, String localName,
			String qName, String value)
	{
		if(localName.equalsIgnoreCase("title"))
			title = value;
		else if(localName.equalsIgnoreCase("file_download"))
			fileDownloads.add(value);
		else if(localName.equalsIgnoreCase("list_background_image"))
			backgroundImageRow = value;
		else if(localName.equalsIgnoreCase("question_background_image"))
			backgroundImageScreen0 = value;
		else if(localName.equalsIgnoreCase("answer_background_image"))
			backgroundImageScreen1 = value;
		else if(localName.equalsIgnoreCase("price"))
			price = value;
		else if(localName.equalsIgnoreCase("icon"))
			icon = value;
		else if(localName.equalsIgnoreCase("description"))
			description = value;
		else if(localName.equalsIgnoreCase("genre"))
			genre = value;
		else if(localName.equalsIgnoreCase("author"))
			author = value;
		else if(localName.equalsIgnoreCase("author_url"))
			authorURL = value;
		else if(localName.equalsIgnoreCase("sponsor"))
			sponsor = value;
		else if(localName.equalsIgnoreCase("beneficiary"))
			beneficiary = value;
		else if(localName.equalsIgnoreCase("opening_image"))
			openingImage = value;
		else if(localName.equalsIgnoreCase("coin_image"))
			coinImage = value;
		else if(localName.equalsIgnoreCase("top_color"))
		{
			try
			{
				// Forces full alpha: "1A2B3C" parses to 0x001A2B3C and becomes 0xFF1A2B3C. Text
				// above 7FFFFFFF, such as "80000000", overflows parseInt, the exception is
				// swallowed and topColor keeps its previous value.
				topColor = 0xFF000000 + Integer.parseInt(value, 16);
			}
			catch (Exception e)
			{
			}
		}
		else if(localName.equalsIgnoreCase("background_color"))
		{
			try
			{
				backgroundColor = 0xFF000000 + Integer.parseInt(value, 16);
			}
			catch (Exception e)
			{
			}
		}
		else if(localName.equalsIgnoreCase("button_normal_image"))
			buttonNormalImage = value;
		else if(localName.equalsIgnoreCase("button_pressed_image"))
			buttonPressedImage = value;
		else if(localName.equalsIgnoreCase("button_disabled_image"))
			buttonDisabledImage = value;
		else if(localName.equalsIgnoreCase("custom_texts"))
			customGoldTexts = value.split("#");
		else if(localName.equalsIgnoreCase("compass_background_image"))
			compassBackgroundImage = value;
		else if(localName.equalsIgnoreCase("needle_image"))
			compassNeedleImage = value;
		else if(localName.equalsIgnoreCase("needle2_image"))
			directionNeedleImage = value;
		else if(localName.equalsIgnoreCase("rating"))
		{
			try
			{
				// As with the other numeric elements below, a parse failure is swallowed and the
				// field keeps whatever value it held before.
				rating = Integer.parseInt(value, 10);
			}
			catch (Exception e) {}
		}
		else if(localName.equalsIgnoreCase("ratings_count"))
		{
			try
			{
				ratings_count = Integer.parseInt(value, 10);
			}
			catch (Exception e) {}
		}
		else if(localName.equalsIgnoreCase("difficulty_rating"))
		{
			try
			{
				difficulty_rating = Integer.parseInt(value, 10);
			}
			catch (Exception e) {}
		}
		else if(localName.equalsIgnoreCase("difficulty_ratings_count"))
		{
			try
			{
				difficulty_ratings_count = Integer.parseInt(value, 10);
			}
			catch (Exception e) {}
		}
		else if(localName.equalsIgnoreCase("f2_user_name"))
			f2_user_name = value;
		else if(localName.equalsIgnoreCase("f2_genre"))
		{
			try
			{
				f2_genre = Integer.parseInt(value, 10);
			}
			catch (Exception e) {}
		}
		else if(localName.equalsIgnoreCase("f2_difficulty"))
		{
			try
			{
				f2_difficulty = Integer.parseInt(value, 10);
			}
			catch (Exception e) {}
		}
		else if(localName.equalsIgnoreCase("f2_date"))
		{
			try
			{
				// Unlike the other f2 values, the date is parsed as a double, not as a base-10
				// int.
				f2_date = Double.parseDouble(value);
			}
			catch (Exception e) {}
		}
		else if(localName.equalsIgnoreCase("f2_user_id"))
		{
			try
			{
				f2_user_id = Integer.parseInt(value, 10);
			}
			catch (Exception e) {}
		}
		else if(localName.equalsIgnoreCase("list_background_left_image"))
			listBackgroundLeftImage = value;
		else if(localName.equalsIgnoreCase("list_background_right_image"))
			listBackgroundRightImage = value;
		else if(localName.equalsIgnoreCase("nav_left_image"))
			navLeftImage = value;
		else if(localName.equalsIgnoreCase("nav_middle_image"))
			navMiddleImage = value;
		else if(localName.equalsIgnoreCase("nav_right_image"))
			navRightImage = value;
		else if(localName.equalsIgnoreCase("header_image"))
			headerImage = value;
		
		// Checked apart from the chain above, so it runs for the closing circuit element; it
		// initialises the controller once the content is parsed and returns -1, while every other
		// element returns 0.
		if(localName.equalsIgnoreCase("circuit"))
		{
			controller.init();
			return -1;
		}
		return 0;
	}

	/**
	 * Reads exactly what writeControllers writes, in the same order; the objects and riddles must
	 * already be loaded, since state is read into each existing one and none are created.
	 */
	public void readControllers(ObjectInput oi) throws IOException, ClassNotFoundException
	{
		int version;

		// The stream version chooses the optional sections below; writeControllers currently
		// writes 2.
		version = oi.readInt();
		controller.readExternal(oi);

		// Object states are read in the map's iteration order, so the map must hold the same keys
		// as when the state was written or the bytes land on the wrong objects.
		Set<Integer> keys = allObjectsByInternalID.keySet();
		Iterator<Integer> itr = keys.iterator();
		Integer key;
		BagObject obj;
		while(itr.hasNext())
		{
			key = itr.next();
			obj = allObjectsByInternalID.get(key);
			obj.readControllers(oi);
		}

		int nb = riddles.size();
		CircuitRiddle cq;
		for(int i=0 ; i<nb ; ++i)
		{
			cq = riddles.get(i);
			cq.readControllers(oi);
		}

		// Older saves also stored answer state
		if( version < 2 )
		{
			// Streams below version 2 carry one answer state per entry of allAnswers after the
			// riddle states; current writes never include it.
			itr = allAnswers.keySet().iterator();
			RiddleAnswer qa;
			while(itr.hasNext())
			{
				key = itr.next();
				qa = allAnswers.get(key);
				qa.readControllers(oi);
			}
		}

		// A version 0 stream has no popup value, so illustratedPopups keeps its value from the
		// object stream.
		if( version >= 1 )
			illustratedPopups = oi.readInt();
	}

	/**
	 * Writes version, controller, each object in allObjectsByInternalID order, each riddle in list
	 * order, then illustratedPopups; readControllers consumes the same sequence.
	 */
	public void writeControllers(ObjectOutput oo) throws IOException
	{
		// Version 2 means no answer states are written and readControllers skips its version < 2
		// branch.
		int version = 2;

		oo.writeInt(version);
		controller.writeExternal(oo);

		Set<Integer> keys = allObjectsByInternalID.keySet();
		Iterator<Integer> itr = keys.iterator();
		Integer key;
		BagObject obj;
		while(itr.hasNext())
		{
			key = itr.next();
			obj = allObjectsByInternalID.get(key);
			obj.writeControllers(oo);
		}

		int nb = riddles.size();
		CircuitRiddle cq;
		for(int i=0 ; i<nb ; ++i)
		{
			cq = riddles.get(i);
			cq.writeControllers(oo);
		}

		oo.writeInt(this.illustratedPopups);
	}

	/**
	 * Java serialization hook; delegates to readObjectX, which parents can also call directly when
	 * this circuit is nested in their own stream.
	 */
	private void readObject(ObjectInputStream ois)
	throws NotActiveException, IOException, ClassNotFoundException
	{
		readObjectX(ois);
	}

	/**
	 * Rebuilds the circuit from the stream after resetting it with defaults(), so fields not
	 * present in an older stream version keep whatever defaults() leaves in them.
	 */
	public void readObjectX(ObjectInputStream ois)
			throws NotActiveException, IOException, ClassNotFoundException
	{
		// Gives fresh empty collections and a new controller; the loops below append to f3Roles
		// and the maps, so they must start empty.
		defaults();

		int version, nb, i;
		BagObject bo;
		CircuitRiddle cq;
		F3Role f3r;

		// Writers currently emit 3; the version >= 1, >= 2 and >= 3 blocks at the end read only
		// the fields each version wrote.
		version = ois.readInt();
		title = ois.readUTF();
		price = ois.readUTF();
		icon = ois.readUTF();
		description = ois.readUTF();
		genre = ois.readUTF();
		author = ois.readUTF();
		authorURL = ois.readUTF();
		sponsor = ois.readUTF();
		beneficiary = ois.readUTF();
		openingImage = ois.readUTF();
		ID = ois.readInt();
		latitude = ois.readDouble();
		longitude = ois.readDouble();
		difficulty = ois.readInt();
		test = ois.readInt();
		specialHighlight = ois.readInt();
		versionNb = ois.readInt();
		formatVersion = ois.readInt();
		firstPaidQuestionId = ois.readInt();
		openingDuration = ois.readInt();
		reset = ois.readInt();
		showUnlock = ois.readInt();
		needGPS = ois.readInt();
		noRiddleTab = ois.readInt();
		gameStartOnMap = ois.readInt();
		bagOrderPoiDistance = ois.readInt();
		startTime = ois.readDouble();
		endTime = ois.readDouble();
		extID = ois.readUTF();
		f2_id = ois.readInt();
		f2_user_id = ois.readInt();
		f2_genre = ois.readInt();
		f2_difficulty = ois.readInt();
		f2_user_name = ois.readUTF();
		f2_date = ois.readDouble();
		difficulty_rating = ois.readInt();
		difficulty_ratings_count = ois.readInt();
		ratings_count = ois.readInt();
		rating = ois.readInt();
		f3SessionId = ois.readInt();
		f3ScenarioId = ois.readInt();
		f3ScenarioCircuitId = ois.readInt();

		//Custom texts
		nb = ois.readInt();
		// The array length is the count written by writeObjectX; a count of 0 leaves an empty
		// array.
		customGoldTexts = new String[nb];
		for(i=0 ; i<customGoldTexts.length ; ++i)
			customGoldTexts[i] = ois.readUTF();

		backgroundImageScreen0 = ois.readUTF();
		backgroundImageScreen1 = ois.readUTF();
		backgroundImageRow = ois.readUTF();
		coinImage = ois.readUTF();

		buttonNormalImage = ois.readUTF();
		buttonPressedImage = ois.readUTF();
		buttonDisabledImage = ois.readUTF();
		topColor = ois.readInt();
		backgroundColor = ois.readInt();

		illustratedPopups = ois.readInt();

		compassBackgroundImage = ois.readUTF();
		compassNeedleImage = ois.readUTF();
		directionNeedleImage = ois.readUTF();

		// Each role is read in place through readObjectX with this circuit as owner, mirroring the
		// loop in writeObjectX.
		nb = ois.readInt();
		for( i=0 ; i<nb ; ++i )
		{
			f3r = new F3Role(this);
			f3r.readObjectX(ois);
			f3Roles.add(f3r);
		}
		// The player list is read as one serialized object, the counterpart of
		// writeObject(f3Players); the cast is unchecked.
		f3Players = (ArrayList<F3Player>) ois.readObject(); //Quick & dirty hack

		nb = ois.readInt();
		// Each object is read in place and registered in both lookup maps, which is what
		// readControllers later iterates.
		startingObjects = new ArrayList<BagObject>();
		for( i=0 ; i<nb ; ++i )
		{
			bo = new BagObject(this);
			bo.readObjectX(ois);
			startingObjects.add(bo);
			allObjectsByInternalID.put(bo.internalID, bo);
			allObjectsByID.put(bo.ID, bo);
		}
		
		nb = ois.readInt();
		riddles = new ArrayList<CircuitRiddle>();
		for( i=0 ; i<nb ; ++i )
		{
			cq = new CircuitRiddle(this);
			cq.readObjectX(ois);
			riddles.add(cq);
		}

		// A version 1 stream adds the map, list and navigation settings and images; a version 0
		// stream ends after the riddles.
		if(version >= 1) {
			this.canManageMaps = ois.readInt();
			this.showMapPointerInLists = ois.readInt();
			this.showMapDistanceInLists = ois.readInt();
			this.homeObjectId = ois.readInt();
			this.hideFooter = ois.readInt();
			this.showRiddlesList = ois.readInt();
			this.showMapButtonOnlyOnAnnotatedItems = ois.readInt();
			
			this.listBackgroundLeftImage = ois.readUTF();
			this.listBackgroundRightImage = ois.readUTF();

			this.headerImage = ois.readUTF();
			this.navLeftImage = ois.readUTF();
			this.navRightImage = ois.readUTF();
			this.navMiddleImage = ois.readUTF();
		}
		
		if(version >= 2) {
			this.startingTab = ois.readInt();
		}
		// Example: a version 2 stream reads startingTab but not showNavbarMapButton, which keeps
		// its value from defaults().
		if(version >= 3) {
			this.showNavbarMapButton = ois.readInt();
		}
	}

	/**
	 * Java serialization hook; delegates to writeObjectX so nested callers and plain serialization
	 * produce the same layout.
	 */
	private void writeObject(ObjectOutputStream oos)
	throws IOException
	{
		writeObjectX(oos);
	}

	/**
	 * Every string written here must be non-null, and each must encode to at most 65535 bytes,
	 * since writeUTF throws otherwise.
	 */
	public void writeObjectX(ObjectOutputStream oos)
	throws IOException
	{
		// Layout version read back by readObjectX; raising it requires a matching version check
		// there for any new trailing fields.
		oos.writeInt(3);
		oos.writeUTF(title);
		oos.writeUTF(price);
		oos.writeUTF(icon);
		oos.writeUTF(description);
		oos.writeUTF(genre);
		oos.writeUTF(author);
		oos.writeUTF(authorURL);
		oos.writeUTF(sponsor);
		oos.writeUTF(beneficiary);
		oos.writeUTF(openingImage);
		oos.writeInt(ID);
		oos.writeDouble(latitude);
		oos.writeDouble(longitude);
		oos.writeInt(difficulty);
		oos.writeInt(test);
		oos.writeInt(specialHighlight);
		oos.writeInt(versionNb);
		oos.writeInt(formatVersion);
		oos.writeInt(firstPaidQuestionId);
		oos.writeInt(openingDuration);
		oos.writeInt(reset);
		oos.writeInt(showUnlock);
		oos.writeInt(needGPS);
		oos.writeInt(noRiddleTab);
		oos.writeInt(gameStartOnMap);
		oos.writeInt(bagOrderPoiDistance);
		oos.writeDouble(startTime);
		oos.writeDouble(endTime);
		oos.writeUTF(extID);
		oos.writeInt(f2_id);
		oos.writeInt(f2_user_id);
		oos.writeInt(f2_genre);
		oos.writeInt(f2_difficulty);
		oos.writeUTF(f2_user_name);
		oos.writeDouble(f2_date);
		oos.writeInt(difficulty_rating);
		oos.writeInt(difficulty_ratings_count);
		oos.writeInt(ratings_count);
		oos.writeInt(rating);
		oos.writeInt(f3SessionId);
		oos.writeInt(f3ScenarioId);
		oos.writeInt(f3ScenarioCircuitId);

		//Custom texts
		oos.writeInt(customGoldTexts.length);
		// The length is written first so readObjectX can size the array before reading the texts.
		for(String s : customGoldTexts)
			oos.writeUTF(s);

		oos.writeUTF(backgroundImageScreen0);
		oos.writeUTF(backgroundImageScreen1);
		oos.writeUTF(backgroundImageRow);
		oos.writeUTF(coinImage);

		oos.writeUTF(buttonNormalImage);
		oos.writeUTF(buttonPressedImage);
		oos.writeUTF(buttonDisabledImage);
		oos.writeInt(topColor);
		oos.writeInt(backgroundColor);
		oos.writeInt(illustratedPopups);

		oos.writeUTF(compassBackgroundImage);
		oos.writeUTF(compassNeedleImage);
		oos.writeUTF(directionNeedleImage);

		//Quick and dirty, these should be saved into a hash
		oos.writeInt(f3Roles.size());
		// Roles are written field by field through writeObjectX, players as one serialized list;
		// readObjectX reads them in that order.
		for( F3Role f3r : f3Roles )
			f3r.writeObjectX(oos);
		oos.writeObject(f3Players); //Quick & dirty hack

		//Note that these objects cannot be written/read directly
		//The references would not persist any longer.
		oos.writeInt(startingObjects.size());
		for( BagObject bo : startingObjects )
			bo.writeObjectX(oos);

		// Riddles are written in list order, which readObjectX keeps and readControllers and
		// writeControllers rely on.
		oos.writeInt(riddles.size());
		for( CircuitRiddle cq : riddles )
		{
			cq.writeObjectX(oos);
		}
		
		// These trailing fields are read only when the stream version is at least 1, 2 or 3,
		// matching the version written at the start.
		oos.writeInt(this.canManageMaps);
		oos.writeInt(this.showMapPointerInLists);
		oos.writeInt(this.showMapDistanceInLists);
		oos.writeInt(this.homeObjectId);
		oos.writeInt(this.hideFooter);
		oos.writeInt(this.showRiddlesList);
		oos.writeInt(this.showMapButtonOnlyOnAnnotatedItems);

		oos.writeUTF(this.listBackgroundLeftImage);
		oos.writeUTF(this.listBackgroundRightImage);
		
		oos.writeUTF(this.headerImage);
		oos.writeUTF(this.navLeftImage);
		oos.writeUTF(this.navRightImage);
		oos.writeUTF(this.navMiddleImage);
		
		oos.writeInt(this.startingTab);
		oos.writeInt(this.showNavbarMapButton);
	}

	/**
	 * A null riddle list is labelled as a search result; otherwise the riddle, object and answer
	 * counts are shown, which requires allObjectsByInternalID and allAnswers to be non-null.
	 */
	public String toString() {
		if (riddles==null) {
			return "{"+super.toString()+", Search Result}";
		}
		else {
			return "{"+super.toString()
			+", riddles count="+riddles.size()
			+", allObjects count="+allObjectsByInternalID.size()
			+", allAnswers count="+allAnswers.size()+"}";
		}
	}

}
