/*
 * Reads the whole file into memory and returns a copy in which class names under one package point
 * to another. changePathInSerializedFile wraps the file and a byte buffer in data streams.
 * copyStream checks the header and hands each top-level token to content, which separates block
 * data from objects. object, classData, value and annotation then recurse over the stream grammar,
 * and every byte passes through u1, u2, s4, copy or utf, each of which echoes what it reads to
 * out. The shared handles list copies the writer's handle numbering, so a TC_REFERENCE finds the
 * earlier class descriptor and its fields can still be parsed.
 */
package common.utils;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectStreamConstants;
import java.io.StreamCorruptedException;
import java.util.ArrayList;

/**
 * Rewrites a Java serialization stream so that the classes of one package are read from another.
 * The stream is walked token by token and copied; only class names (plain, array and field type
 * forms) are renamed, with their lengths rewritten. Serial version UIDs and data stay as they are.
 */
public class SerializeTools implements ObjectStreamConstants {

	/**
	 * The input must begin with the stream header. A stream that ends inside a token fails with
	 * EOFException, and an unknown token fails with StreamCorruptedException; the file is closed
	 * either way. The result holds the entire rewritten stream in memory.
	 */
	public static byte[] changePathInSerializedFile(File file, String oldPackage, String newPackage) throws IOException {
		DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream out = new DataOutputStream(bytes);
			new SerializeTools(in, out, oldPackage, newPackage).copyStream();
			out.flush();
			return bytes.toByteArray();
		} finally {
			in.close();
		}
	}

	/**
	 * Holds just enough to parse instances: flags choose externalizable or writeObject handling,
	 * types keeps each field's type code in stream order, and superDesc links up the class chain.
	 * types starts empty so that proxy descriptors, which have no fields, read no values.
	 */
	private static class ClassDesc {
		String name;
		int flags;
		char[] types = new char[0];
		ClassDesc superDesc;
	}

	private final DataInputStream in;
	private final DataOutputStream out;
	/**
	 * Both forms end with a separator, so the package and its subpackages match but a sibling does
	 * not: with "a.b", "a.b.c.X" is renamed while "a.bc.X" is not. Descriptor names use the dotted
	 * form and field signatures use the slashed form.
	 */
	private final String oldDots, newDots, oldSlashes, newSlashes;
	/* objects by wire handle; class descriptors are kept, other objects are null */
	private final ArrayList<Object> handles = new ArrayList<Object>();

	private SerializeTools(DataInputStream in, DataOutputStream out, String oldPackage, String newPackage) {
		this.in = in;
		this.out = out;
		oldDots = oldPackage + ".";
		newDots = newPackage + ".";
		oldSlashes = oldDots.replace('.', '/');
		newSlashes = newDots.replace('.', '/');
	}

	private void copyStream() throws IOException {
		// STREAM_MAGIC is a short and would sign-extend, so it is masked before it is compared
		// with the unsigned read.
		if (u2() != (STREAM_MAGIC & 0xffff)) throw new StreamCorruptedException("not a serialization stream");
		u2();
		int tc;
		// End of file is normal only between tokens; inside a token, the read helpers throw
		// instead.
		while ((tc = in.read()) >= 0) {
			out.write(tc);
			content(tc);
		}
	}

	private void content(int tc) throws IOException {
		if (tc == TC_BLOCKDATA) {
			copy(u1());
		} else if (tc == TC_BLOCKDATALONG) {
			// The long block length is a signed int on the wire, masked here so that copy treats
			// it as an unsigned count.
			copy(s4() & 0xffffffffL);
		} else {
			object(tc, false);
		}
	}

	/**
	 * Copies one object whose type code was already copied. Returns the class descriptor when the
	 * object is one.
	 */
	private Object object(int tc, boolean typeString) throws IOException {
		switch (tc) {
		case TC_NULL:
			return null;
		case TC_REFERENCE:
			// Wire handles count up from baseWireHandle in the order the writer assigned them,
			// which is why every handles.add below sits exactly where the writer numbers that
			// item.
			return handles.get(s4() - baseWireHandle);
		case TC_CLASSDESC: {
			ClassDesc desc = new ClassDesc();
			desc.name = utf(true);
			copy(8); // serialVersionUID
			// Added after the name and serialVersionUID but before the fields, so a field
			// signature string read next gets the following handle, as the writer numbered it.
			handles.add(desc);
			desc.flags = u1();
			desc.types = new char[u2()];
			for (int i = 0; i < desc.types.length; i++) {
				desc.types[i] = (char) u1();
				utf(false);
				// Object and array fields carry a signature string, either new or a reference.
				// typeString lets a new one be renamed, e.g. "Lold/pkg/X;" becomes "Lnew/pkg/X;".
				if (desc.types[i] == '[' || desc.types[i] == 'L') object(u1(), true);
			}
			annotation();
			desc.superDesc = (ClassDesc) object(u1(), false);
			return desc;
		}
		case TC_PROXYCLASSDESC: {
			ClassDesc desc = new ClassDesc();
			// A proxy has no fields and no writeObject data, so classData only walks its
			// superclass. Each interface name is renamed like a class name.
			desc.flags = SC_SERIALIZABLE;
			handles.add(desc);
			for (int i = s4(); i > 0; i--) utf(true);
			annotation();
			desc.superDesc = (ClassDesc) object(u1(), false);
			return desc;
		}
		case TC_CLASS:
			object(u1(), false);
			handles.add(null);
			return null;
		case TC_STRING:
			handles.add(null);
			// Only a string in a field signature slot is renamed; strings inside object data keep
			// their text even when it looks like a class name.
			utf(typeString);
			return null;
		case TC_LONGSTRING:
			handles.add(null);
			long length = in.readLong();
			out.writeLong(length);
			copy(length);
			return null;
		case TC_ENUM:
			// Enum: its descriptor, then its handle, then the constant name, which is never
			// renamed.
			object(u1(), false);
			handles.add(null);
			object(u1(), false);
			return null;
		case TC_OBJECT: {
			ClassDesc desc = (ClassDesc) object(u1(), false);
			handles.add(null);
			classData(desc);
			return null;
		}
		case TC_ARRAY: {
			ClassDesc desc = (ClassDesc) object(u1(), false);
			handles.add(null);
			// An array class name is '[' followed by the element code: "[I" copies 4 bytes per
			// element, while "[Lold.pkg.X;" or "[[I" reads each element as an object. Renaming
			// never changes this second character.
			char type = desc.name.charAt(1);
			for (int i = s4(); i > 0; i--) value(type);
			return null;
		}
		case TC_RESET:
			handles.clear();
			return null;
		// The stream resets handles both before and after the thrown object, so both clears are
		// needed.
		case TC_EXCEPTION:
			handles.clear();
			object(u1(), false);
			handles.clear();
			return null;
		default:
			throw new StreamCorruptedException("unexpected type code " + tc);
		}
	}

	/* values of each class from the topmost serializable superclass down */
	private void classData(ClassDesc desc) throws IOException {
		if (desc == null) return;
		if ((desc.flags & SC_EXTERNALIZABLE) != 0) {
			// Protocol 1 externalizable data has no block framing, so its length cannot be known
			// without the class. Only the block-data form can be skipped as an annotation.
			if ((desc.flags & SC_BLOCK_DATA) == 0) throw new StreamCorruptedException("externalizable data of protocol 1");
			annotation();
			return;
		}
		classData(desc.superDesc);
		for (char type : desc.types) value(type);
		// A class with its own writeObject adds block data and objects after its fields, closed by
		// TC_ENDBLOCKDATA.
		if ((desc.flags & SC_WRITE_METHOD) != 0) annotation();
	}

	private void value(char type) throws IOException {
		switch (type) {
		case 'B': case 'Z': copy(1); break;
		case 'C': case 'S': copy(2); break;
		case 'I': case 'F': copy(4); break;
		case 'J': case 'D': copy(8); break;
		case 'L': case '[': object(u1(), false); break;
		default: throw new StreamCorruptedException("unknown field type " + type);
		}
	}

	/* block data and objects up to TC_ENDBLOCKDATA */
	private void annotation() throws IOException {
		// The end marker is copied by u1 as well. Objects nested inside the blocks go through
		// content, so their class names are renamed too.
		int tc;
		while ((tc = u1()) != TC_ENDBLOCKDATA) content(tc);
	}

	private String utf(boolean className) throws IOException {
		// writeUTF writes a fresh 2-byte length, so a name whose length changes still gets a
		// correct prefix.
		String s = in.readUTF();
		if (className) s = rename(s);
		out.writeUTF(s);
		return s;
	}

	/**
	 * Renames "old.pkg.X", "[Lold.pkg.X;", "Lold/pkg/X;" and "[Lold/pkg/X;"; other strings are
	 * returned as they are.
	 */
	private String rename(String s) {
		// Example "[[Lold.pkg.X;": the two '[' move start to 2, the 'L' with its trailing ';'
		// moves it to 3, and the old prefix must begin there. "Lamp" has no ';', so start stays 0.
		int start = 0;
		while (start < s.length() && s.charAt(start) == '[') start++;
		if (s.startsWith("L", start) && s.endsWith(";")) start++;
		if (s.startsWith(oldDots, start)) return s.substring(0, start) + newDots + s.substring(start + oldDots.length());
		if (s.startsWith(oldSlashes, start)) return s.substring(0, start) + newSlashes + s.substring(start + oldSlashes.length());
		return s;
	}

	/**
	 * Each read helper writes what it read back unchanged, so the copy matches the input byte for
	 * byte except for renamed strings.
	 */
	private int u1() throws IOException {
		int b = in.readUnsignedByte();
		out.write(b);
		return b;
	}

	private int u2() throws IOException {
		int v = in.readUnsignedShort();
		out.writeShort(v);
		return v;
	}

	private int s4() throws IOException {
		int v = in.readInt();
		out.writeInt(v);
		return v;
	}

	/**
	 * Copies in 4 KB chunks. readFully throws EOFException if the input ends before count bytes
	 * have been read.
	 */
	private void copy(long count) throws IOException {
		byte[] buffer = new byte[4096];
		while (count > 0) {
			int len = (int) Math.min(buffer.length, count);
			in.readFully(buffer, 0, len);
			out.write(buffer, 0, len);
			count -= len;
		}
	}
}
