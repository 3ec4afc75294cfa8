package com.oblavan.base.data;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectInputStream;
import java.io.ObjectOutput;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * The ids of the owned circuits, in the order they were acquired. Older settings files hold a
 * plain serialized instance; the current ones hold the myWriteExternal format: a version, the
 * count, then each id.
 */
public class ApplicationData implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final int FORMAT_VERSION = 1;

	public ArrayList<Integer> circuitIDs = new ArrayList<Integer>();

	public ApplicationData() {
	}

	public void myWriteExternal(ObjectOutput out) throws IOException {
		out.writeInt(FORMAT_VERSION);
		out.writeInt(circuitIDs.size());
		for (int id : circuitIDs) {
			out.writeInt(id);
		}
	}

	/**
	 * Replaces the list with the stored one. Unreadable data throws an IOException and leaves the
	 * list as it was.
	 */
	public void myReadExternal(ObjectInput in) throws IOException {
		int version = in.readInt();
		if (version < 1 || version > FORMAT_VERSION) {
			throw new StreamCorruptedException("ApplicationData version " + version);
		}
		int nb = in.readInt();
		if (nb < 0) {
			throw new StreamCorruptedException("ApplicationData count " + nb);
		}
		ArrayList<Integer> ids = new ArrayList<Integer>();
		for (int i = 0; i < nb; i++) {
			ids.add(in.readInt());
		}
		circuitIDs = ids;
	}

	private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
		in.defaultReadObject();
		// A legacy stream without the list still gives an empty one.
		if (circuitIDs == null) {
			circuitIDs = new ArrayList<Integer>();
		}
	}
}
