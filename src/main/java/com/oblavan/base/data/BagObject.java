/*
 * Holds one game object's data, filled either from XML or from a versioned binary form. For XML,
 * parseAttributes reads the element's attributes, endElement stores child text, and startElement
 * builds a nested circuit. For binary, readObjectX and writeObjectX do the work, and Java
 * serialization is routed to them as well. The circuit and controller fields are transient:
 * readObject rebuilds the controller through defaults, while circuit stays null, and controller
 * state travels separately through readControllers and writeControllers. createInternalID takes a
 * sequential id from a static counter and registers the object in its circuit's two lookup maps.
 */
package com.oblavan.base.data;

import com.oblavan.base.gamelogic.BagObjectController;

import common.utils.XMLParsable;

import java.io.IOException;
import java.io.NotActiveException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.io.Serializable;

import org.xml.sax.Attributes;

public class BagObject implements XMLParsable, Serializable {
    private static final long serialVersionUID = 1L;
    /**
     * Shared by every instance, and nothing in this class resets it. For example, with the counter
     * at 5, createInternalID gives internalID 5 and leaves the counter at 6.
     */
    public static int internalIDCounter = 0;

    /**
     * Values for type. They are not contiguous: 3 is unused, and the list is not in numeric order
     * (10 appears last).
     */
    public static final int OBJECT_TYPE_WIN = 1;
    public static final int OBJECT_TYPE_GOLD = 2;
    public static final int OBJECT_TYPE_IMAGE = 4;
    public static final int OBJECT_TYPE_BLENDING_IMAGE = 5;
    public static final int OBJECT_TYPE_COMPASS = 6;
    public static final int OBJECT_TYPE_MAP = 7;
    public static final int OBJECT_TYPE_UNLOCK = 8;
    public static final int OBJECT_TYPE_FAIL = 9;
    public static final int OBJECT_TYPE_ADD_POINTS = 11;
    public static final int OBJECT_TYPE_DIRECTORY = 12;
    public static final int OBJECT_TYPE_JIGSAW_PUZZLE = 13;
    public static final int OBJECT_TYPE_OFFLINE_MAPS = 14;
    public static final int OBJECT_TYPE_LINK_ANSWER = 15;
    public static final int OBJECT_TYPE_DYNAMIC_PUZZLE_PIECE = 16;
    public static final int OBJECT_TYPE_LIST = 28;
    public static final int OBJECT_TYPE_ANSWER_HELP = 29;
    public static final int OBJECT_TYPE_MENU_OPTION = 27;
    public static final int OBJECT_TYPE_LINK_CIRCUIT = 26;
    public static final int OBJECT_TYPE_LINK_RIDDLE = 24;
    public static final int OBJECT_TYPE_TUTORIAL = 25;
	public static final int OBJECT_TYPE_PANORAMA = 23;
    public static final int OBJECT_TYPE_REASSEMBLED_IMAGE = 22;
    public static final int OBJECT_TYPE_MAP_ANNOTATION_OBJECT = 21;
    public static final int OBJECT_TYPE_SEND_CALL = 20;
    public static final int OBJECT_TYPE_SEND_SMS = 19;
    public static final int OBJECT_TYPE_SEND_EMAIL = 18;
    public static final int OBJECT_TYPE_CHRONO = 17;
    public static final int OBJECT_TYPE_MAP_ANNOTATION = 10;

    /**
     * Not written by writeObjectX, so it is null after Java deserialization.
     */
    public transient Circuit circuit;
    
    /**
     * internalID comes from the static counter, while ID comes from the XML id attribute or the
     * stream. Each is the key in one of the circuit's maps.
     */
    public int internalID;
    public int ID;
    public int type;
    public int type2;
    public int referenceID;
    public int parentID;
    public int order;
    public int value;
    public int durationMin;
    public int durationMax;
    public int pointsMin;
    public int pointsMax;
    public int goldMin;
    public int goldMax;
    public int mustBeF3RoleId;
    public int remoteDestF3RoleId;
    public int remoteType;
    /**
     * Starts at -2 rather than 0, so an absent from_player_id leaves -2.
     */
    public int fromF3PlayerId = -2;
    public String mustOwnObjectIds;
    public String asset;
    public String title;
    public String shortTitle;
    public String icon;
    public String html;
    public transient BagObjectController controller;

    /**
     * Optional nested circuit, built from a child circuit element and written inline with a
     * presence flag.
     */
    public Circuit linkedCircuit;
    public String objectIds;

    /**
     * Leaves every field at its default; parseAttributes and endElement fill in the rest.
     */
    public BagObject(Circuit circuit) {
        this.circuit = circuit;
        defaults();
    }

    /**
     * The given fields are assigned after defaults, so they override the defaults.
     */
    public BagObject(Circuit circuit, int type, int value, String shortTitle, String title, String html) {
        this.circuit = circuit;
        defaults();

        this.type = type;
        this.value = value;
        this.shortTitle = shortTitle;
        this.title = title;
        this.html = html;
        controller = new BagObjectController(this);
    }

    /**
     * Sets every string to "", every int to 0, and fromF3PlayerId to -2, then builds a fresh
     * controller. readObject needs this because deserialization runs neither constructors nor
     * field initializers, which would otherwise leave the transient controller null.
     */
    private void defaults() {
        title = "";
        shortTitle = "";
        icon = "";
        html = "";
        asset = "";
        type = 0;
        type2 = 0;
        referenceID = 0;
        parentID = 0;
        order = 0;
        value = 0;
        durationMin = 0;
        durationMax = 0;
        pointsMin = 0;
        pointsMax = 0;
        mustOwnObjectIds = "";
        goldMax = 0;
        goldMin = 0;
        fromF3PlayerId = -2;
        mustBeF3RoleId = 0;
        remoteDestF3RoleId = 0;
        remoteType = 0;
        linkedCircuit = null;
        objectIds = "";
        controller = new BagObjectController(this);
    }

    /**
     * circuit must be non-null, so an object fresh from Java deserialization cannot use this until
     * circuit is assigned.
     */
    public void createInternalID() {
        internalID = internalIDCounter;
        internalIDCounter++;
        circuit.allObjectsByInternalID.put(internalID, this);
        circuit.allObjectsByID.put(ID, this);
    }

    /**
     * id, type, reference_id, parent_id, order and value are required: if one is missing or not
     * numeric, Integer.parseInt throws NumberFormatException.
     */
    @Override
    public void parseAttributes(Attributes attributes) {
        String value;
        value = attributes.getValue("id");
        this.ID = Integer.parseInt(value);
        value = attributes.getValue("type");
        this.type = Integer.parseInt(value);
        value = attributes.getValue("reference_id");
        this.referenceID = Integer.parseInt(value);
        value = attributes.getValue("parent_id");
        this.parentID = Integer.parseInt(value);
        value = attributes.getValue("order");
        this.order = Integer.parseInt(value);
        value = attributes.getValue("value");
        this.value = Integer.parseInt(value);
        value = attributes.getValue("duration_min");
        // An optional attribute that is absent or empty keeps its default, but a present
        // non-numeric value still throws.
        if (value != null && value.length() > 0) {
            this.durationMin = Integer.parseInt(value);
        }
        value = attributes.getValue("duration_max");
        if (value != null && value.length() > 0) {
            this.durationMax = Integer.parseInt(value);
        }
        value = attributes.getValue("points_min");
        if (value != null && value.length() > 0) {
            this.pointsMin = Integer.parseInt(value);
        }
        value = attributes.getValue("points_max");
        if (value != null && value.length() > 0) {
            this.pointsMax = Integer.parseInt(value);
        }
        value = attributes.getValue("gold_min");
        if (value != null && value.length() > 0) {
            this.goldMin = Integer.parseInt(value);
        }
        value = attributes.getValue("gold_max");
        if (value != null && value.length() > 0) {
            this.goldMax = Integer.parseInt(value);
        }
        // must_own_object_ids and object_ids are kept as raw strings, without parsing.
        value = attributes.getValue("must_own_object_ids");
        if (value != null && value.length() > 0) {
            this.mustOwnObjectIds = value;
        }
        value = attributes.getValue("role_id");
        if (value != null && value.length() > 0) {
            this.mustBeF3RoleId = Integer.parseInt(value);
        }
        value = attributes.getValue("dest_role_id");
        if (value != null && value.length() > 0) {
            this.remoteDestF3RoleId = Integer.parseInt(value);
        }
        value = attributes.getValue("remote_type");
        if (value != null && value.length() > 0) {
            this.remoteType = Integer.parseInt(value);
        }
        value = attributes.getValue("from_player_id");
        if (value != null && value.length() > 0) {
            this.fromF3PlayerId = Integer.parseInt(value);
        }
        value = attributes.getValue("type2");
        if (value != null && value.length() > 0) {
            this.type2 = Integer.parseInt(value);
        }
        value = attributes.getValue("object_ids");
        if (value != null && value.length() > 0) {
            this.objectIds = value;
        }
    }

    @Override
    public XMLParsable startElement(String uri, String localName, String qName, Attributes attributes) {
        // A child circuit element creates and returns a new linkedCircuit, replacing any earlier
        // one; every other element yields null.
        if (localName.equals("circuit")) {
            linkedCircuit = new Circuit();
            linkedCircuit.parseAttributes(attributes);
            return linkedCircuit;
        } else {
            return null;
        }
    }

    @Override
    public int endElement(String uri, String localName, String qName, String value) {
        // Names are compared case-insensitively, and text from unrecognised elements is dropped.
        if (localName.equalsIgnoreCase("title")) {
            title = value;
        } else if (localName.equalsIgnoreCase("short_title")) {
            shortTitle = value;
        } else if (localName.equalsIgnoreCase("icon")) {
            icon = value;
        } else if (localName.equalsIgnoreCase("html")) {
            html = value;
        } else if (localName.equalsIgnoreCase("asset")) {
            asset = value;
        }

        // -1 ends parsing of this element, 0 continues
        if (localName.equalsIgnoreCase("object")) {
            // Only the closing object element returns -1; title, html and the other children
            // return 0.
            return -1;
        } else {
            return 0;
        }
    }

    /**
     * Reads fields in exactly the order writeObjectX writes them, with the leading version gating
     * later additions. Version 0 has no circuit flag, version 1 adds the flag and circuit, and
     * version 2 adds objectIds. For example, a version-1 stream leaves objectIds at the "" set by
     * defaults in readObject.
     */
    public void readObjectX(ObjectInputStream ois) throws NotActiveException, IOException, ClassNotFoundException {
        int version = ois.readInt();
        title = ois.readUTF();
        shortTitle = ois.readUTF();
        icon = ois.readUTF();
        html = ois.readUTF();
        asset = ois.readUTF();

        ID = ois.readInt();
        internalID = ois.readInt();
        type = ois.readInt();
        type2 = ois.readInt();
        referenceID = ois.readInt();
        parentID = ois.readInt();
        order = ois.readInt();
        value = ois.readInt();
        durationMin = ois.readInt();
        durationMax = ois.readInt();
        pointsMin = ois.readInt();
        pointsMax = ois.readInt();
        mustOwnObjectIds = ois.readUTF();
        goldMin = ois.readInt();
        goldMax = ois.readInt();
        mustBeF3RoleId = ois.readInt();
        remoteDestF3RoleId = ois.readInt();
        remoteType = ois.readInt();
        fromF3PlayerId = ois.readInt();
        // Cleared so that an old stream, or a flag of 0, leaves no previous circuit behind.
        linkedCircuit = null;

        if (version >= 1) {
            // Any positive flag means a nested circuit follows; writeObjectX writes 1 or 0.
            if (ois.readInt() > 0) {
                linkedCircuit = new Circuit();
                linkedCircuit.readObjectX(ois);
            }
        }
        if (version >= 2) {
            objectIds = ois.readUTF();
        }
    }

    public void writeObjectX(ObjectOutputStream oos) throws IOException {
        // Every write uses version 2. Appending a field needs a higher number here and a matching
        // version check in readObjectX, so older streams still read correctly.
        oos.writeInt(2); // version
        // writeUTF rejects null and strings whose encoding exceeds 65535 bytes, so each string
        // field must be non-null and within that size.
        oos.writeUTF(title);
        oos.writeUTF(shortTitle);
        oos.writeUTF(icon);
        oos.writeUTF(html);
        oos.writeUTF(asset);

        oos.writeInt(ID);
        oos.writeInt(internalID);
        oos.writeInt(type);
        oos.writeInt(type2);
        oos.writeInt(referenceID);
        oos.writeInt(parentID);
        oos.writeInt(order);
        oos.writeInt(value);
        oos.writeInt(durationMin);
        oos.writeInt(durationMax);
        oos.writeInt(pointsMin);
        oos.writeInt(pointsMax);
        oos.writeUTF(mustOwnObjectIds);
        oos.writeInt(goldMin);
        oos.writeInt(goldMax);
        oos.writeInt(mustBeF3RoleId);
        oos.writeInt(remoteDestF3RoleId);
        oos.writeInt(remoteType);
        oos.writeInt(fromF3PlayerId);

        if (linkedCircuit == null) {
            oos.writeInt(0);
        } else {
            oos.writeInt(1);
            linkedCircuit.writeObjectX(oos);
        }

        oos.writeUTF(objectIds);
    }

    /**
     * Java serialization calls this private hook instead of the default field reading.
     */
    private void readObject(ObjectInputStream ois) throws NotActiveException, IOException, ClassNotFoundException {
        defaults();
        readObjectX(ois);
    }

    /**
     * defaultWriteObject is never called, so the stream holds exactly what writeObjectX emits.
     */
    private void writeObject(ObjectOutputStream oos) throws IOException {
        writeObjectX(oos);
    }

    /**
     * The leading version int is read and ignored; writeControllers writes 0. Calls must pair with
     * writeControllers on the same stream layout.
     */
    public void readControllers(ObjectInput in) throws IOException, ClassNotFoundException {
        in.readInt(); // version
        controller.readExternal(in);
    }

    public void writeControllers(ObjectOutput out) throws IOException {
        out.writeInt(0); // version
        controller.writeExternal(out);
    }

    @Override
    public String toString() {
        // super.toString is Object's identity string, which tells apart objects that share an ID.
        return "{" + super.toString() + ",ID=" + ID + ",shortTitle=" + shortTitle + "}";
    }
}
