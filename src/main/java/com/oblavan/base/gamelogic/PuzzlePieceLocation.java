/*
 * Holds a puzzle piece's url, position and rotation, and writes and reads them in the same fixed
 * order.
 */
package com.oblavan.base.gamelogic;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class PuzzlePieceLocation {
	public String url;
	public int x,y;
	public int rotation;
	
	  /**
	   * No version number is written, so any new field breaks reading of older data.
	   */
	  public void writeExternal(ObjectOutput out) throws IOException {
		  out.writeUTF(url);
		  out.writeInt(x);
		  out.writeInt(y);
		  out.writeInt(rotation);
	  }


	  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		  url = in.readUTF();
		  x = in.readInt();
		  y = in.readInt();
		  rotation = in.readInt();
		 
	  }
}
