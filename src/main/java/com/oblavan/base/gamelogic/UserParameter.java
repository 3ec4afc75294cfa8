/*
 * Builds a named user parameter from a riddle answer and tracks the current value against a
 * default held in value2. Only the types text (0) and image (1) are recognised; anything else
 * stays -1.
 */
package com.oblavan.base.gamelogic;

import com.oblavan.base.data.RiddleAnswer;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public class UserParameter implements Externalizable {
	private static final long serialVersionUID = 1L;
	public String name;
	public String value;
	public String value2;
	public int type;
	public String param0;
	public UserParameter() {
		
	}
	
	/**
	 * Description index 0 is the type string, index 1 is param0 and index 2 is the initial value.
	 * For example, an image named avatar gets value2 "userparams/avatar.png", and value takes that
	 * path when index 2 is null.
	 */
	public UserParameter(RiddleAnswer answer) {
		name = answer.correctAnswers.get(0);
		value = answer.controller.getDescriptionFromIndex(2);
		
		String typeStr = answer.controller.getDescriptionFromIndex(0);
		
		type = -1;
		if(typeStr.equals("text")) {
			type = 0;
			value2 = value;
			if(value2 == null) {
				value2 = "";
			}
		}
		else
		if(typeStr.equals("image")) {
			type = 1;
			value2 = "userparams/" + name + ".png";
		}
		
		if(value == null) {
			value = value2 == null ? "" : value2;
		}
		
		param0 = answer.controller.getDescriptionFromIndex(1);
		if(param0 == null) {
			param0 = "";
		}
	}
	
	public void updateWithAnswer(RiddleAnswer answer) {
		param0 = answer.controller.getDescriptionFromIndex(1);
		if(param0 == null) {
			param0 = "";
		}
	}

	public void captured() {
		if(value2 != null) {
			value = value2;
		}
	}
	
	public boolean isText() {
		return type == 0;
	}
	
	public boolean isImage() {
		return type == 1;
	}
	
	/**
	 * Returns empty while value still equals the default in value2.
	 */
	public String getEntryText() {
		if(value.equals(value2)) {
			return "";
		}
		return value;
	}

	  /**
	   * value2 is not written, so after readExternal it is null: captured() then does nothing, and
	   * getEntryText returns value.
	   */
	  public void writeExternal(ObjectOutput out) throws IOException {
		  out.writeInt(0); // Version
		  out.writeUTF(name);
		  out.writeUTF(value);
		  out.writeUTF(param0);
		  out.writeInt(type);
	  }


	  public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
		  in.readInt(); // Version
		  name = in.readUTF();
		  value = in.readUTF();
		  param0 = in.readUTF();
		  type = in.readInt();
	  }
}
