package common.utils;

import com.oblavan.base.data.Circuit;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Implement this interface in Circuits inner classes to let the 
 * circuit class control their load/unload.
 */
public interface CircuitExternalizable {
	/**
	 * Writes the state this object will be restored from.
	 *
	 * @param out - The object output stream to which this object is written
	 * @param circuit - The owner of this object
	 * @throws IOException
	 */
	public void writeExternal(ObjectOutput out, Circuit circuit) throws IOException;
	/**
	 * This method read and restore the state of this object.
	 *
	 * @param in - The object input stream from which this object is read
	 * @param circuit - The owner of this object
	 * @throws IOException, ClassNotFoundException
	 */
	public void readExternal(ObjectInput in, Circuit circuit) throws IOException, ClassNotFoundException;
}
