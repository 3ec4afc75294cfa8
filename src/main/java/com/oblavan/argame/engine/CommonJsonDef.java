/*
 * Base for JSON-backed definitions. The constructor stores the object and calls importJson, which
 * subclasses override, calling super first, to read their fields; exportJson writes the id back
 * and returns the object. The static readers fetch typed values with defaults and also accept
 * numbers stored as strings. The check helpers build warning or error text for validation.
 */
package com.oblavan.argame.engine;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;
import java.util.List;

public class CommonJsonDef {

	public String id;
	protected JsonObject jsonObject;

	public String getId() {
		return this.id;
	}
	
	public CommonJsonDef() {
	}

	public CommonJsonDef(JsonObject jsonObject) {
	    // importJson runs inside this constructor, before a subclass's field initializers, so any
	    // initialized subclass field would overwrite a value importJson stored.
	    this.set(jsonObject);
	}

	protected void set(JsonObject jsonObject) {
		this.jsonObject = jsonObject;
	    this.importJson();
	}

	protected void importJson() {
	    this.id = getString(this.jsonObject, "id", null);		
	}

	protected JsonObject exportJson() {
		if ( this.id != null ) {
			// set replaces an existing id key instead of adding a duplicate.
			this.jsonObject.set("id", this.id);
		}
		return this.jsonObject;
	}
	
	public void solveReferences(Core core) {
	}

	public static int getInt(JsonObject jsonObject, String name, int value_default) {
		int retValue = value_default;
		JsonValue retJsonValue = jsonObject.get(name);
		if ( retJsonValue != null ) {
			if ( retJsonValue.isString() ) {
				// A quoted number is parsed, so "12" gives 12; non-numeric text throws
				// NumberFormatException.
				retValue = Integer.parseInt(retJsonValue.asString());
			}
			else {
				retValue = retJsonValue.asInt();
			}
		}			
		return retValue;
	}

	public static float getFloat(JsonObject jsonObject, String name, float value_default) {
		float retValue = value_default;
		JsonValue retJsonValue = jsonObject.get(name);
		if ( retJsonValue != null ) {
			if ( retJsonValue.isString() ) {
				// As with getInt, "1.5" in quotes yields 1.5f.
				retValue = Float.parseFloat(retJsonValue.asString());
			}
			else {
				retValue = retJsonValue.asFloat();
			}
		}			
		return retValue;
	}

	public static String getString(JsonObject jsonObject, String name, String value_default) {
		String retValue = value_default;
		JsonValue retJsonValue = jsonObject.get(name);
		if ( retJsonValue != null ) {
			// A present but non-string value makes asString throw instead of returning the
			// default.
			retValue = retJsonValue.asString();
		}			
		return retValue;
	}

	public static JsonArray getJsonArrayDefaultNull(JsonObject jsonObject, String name) {
		JsonArray retValue = null;
		JsonValue retJsonValue = jsonObject.get(name);
		if ( retJsonValue != null ) {
			// A present value that is not an array throws here; the null return covers only a
			// missing key.
			retValue = retJsonValue.asArray();
		}			
		return retValue;
	}

	public static JsonObject getJsonObjectDefaultNull(JsonObject jsonObject, String name) {
		JsonObject retValue = null;
		JsonValue retJsonValue = jsonObject.get(name);
		if ( retJsonValue != null ) {
			retValue = retJsonValue.asObject();
		}			
		return retValue;
	}

	/**
	 * Returns one warning line per unknown key, each listing all authorized tags, and returns an
	 * empty string when every key is known.
	 */
	public static String checkAuthorizedTags(JsonObject jsonObject, ArrayList<String> authorizedTags, String reference) {
		String ret = "";
		List<String> names = jsonObject.names();
		for(String name : names) {
			if ( !authorizedTags.contains(name) ) {
				String authorizedTagsString = "";
				for(String authorizedTag : authorizedTags ) {
					if ( authorizedTagsString.length() > 0 ) {
						authorizedTagsString += ", ";
					}
					authorizedTagsString += authorizedTag;
				}
				ret += "[WARNING] unknown tag \"" + name + "\" in " + reference + " (authorized tags : " + authorizedTagsString + ").\n";
			}
		}
		return ret;
	}

	public static String checkAuthorizedTagValues(String tag, String value, ArrayList<String> authorizedTagValues, boolean nullAllowed, String reference) {
		String ret = "";
		// A null value passes only when nullAllowed is true; for example, null with nullAllowed
		// false yields an error line.
		if ( !authorizedTagValues.contains(value) && ( value != null || !nullAllowed ) ) {
			String authorizedTagsStringValues = "";
			for(String authorizedTagValue : authorizedTagValues ) {
				if ( authorizedTagsStringValues.length() > 0 ) {
					authorizedTagsStringValues += ", ";
				}
				authorizedTagsStringValues += authorizedTagValue;
			}
			ret += "[ERROR] unknown value \"" + value + "\" for tag \"" + tag + "\" in " + reference + " (authorized tag values : " + authorizedTagsStringValues + ").\n";
		}
		return ret;
	}

}
