/*
 * An axis-aligned rectangle given by float corners tlx/tly and brx/bry, each defaulting to 0 and
 * exported only when nonzero. tapInRect tests whether a point falls inside it, and checkValidity
 * checks only the key names.
 */
package com.oblavan.argame.engine;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;

public class RectDef extends CommonJsonDef{
	
	/**
	 * The list has no "id" entry, unlike ZoneDef and EventDef, so a rect that carries an id is
	 * reported by checkValidity.
	 */
	protected static ArrayList<String> authorizedTags = new ArrayList<String>();
	
	public float tly;
	public float brx;
	public float tlx;
	public float bry;
	
	static {
		authorizedTags.add("tly");
		authorizedTags.add("brx");
		authorizedTags.add("tlx");
		authorizedTags.add("bry");
	}

	//
	// IMPORT
	//
	public RectDef(JsonObject jsonObject){
		super(jsonObject);
	}
	
	public float getTly(){
		return tly;
	}
	
	public float getTlx(){
		return tlx;
	}
	
	public float getBrx(){
		return brx;
	}
	
	public float getBry(){
		return bry;
	}

	@Override
	protected void importJson(){
		super.importJson();

		this.tly = CommonJsonDef.getFloat(jsonObject, "tly", 0f);
		this.brx = CommonJsonDef.getFloat(jsonObject, "brx", 0f);
		this.tlx = CommonJsonDef.getFloat(jsonObject, "tlx", 0f);
		this.bry = CommonJsonDef.getFloat(jsonObject, "bry", 0f);
	}
	
	//
	// EXPORT
	//
	protected JsonObject exportJson(){
		jsonObject = new JsonObject();
		
		// Zero values are left out because importJson restores them as the default.
		if(tly != 0f) jsonObject.add("tly", tly);
		if(brx != 0f) jsonObject.add("brx", brx);
		if(tlx != 0f) jsonObject.add("tlx", tlx);
		if(bry != 0f) jsonObject.add("bry", bry);
		
		return super.exportJson();
	}
	
	/**
	 * The bounds are inclusive and need tlx<=brx and tly<=bry. With tlx=0.2 and brx=0.5, x=0.5
	 * hits and x=0.51 misses; if tlx>brx, no x can hit.
	 */
	public boolean tapInRect(float x, float y){
		return x <= brx && x >= tlx && y <= bry && y >= tly;
	}
	
	
	//
	// VALIDATOR
	//
	public String checkValidity(Core core, String reference){
		String result = "";

		// Check authorized tags
		result += CommonJsonDef.checkAuthorizedTags(jsonObject, authorizedTags, reference);

		return result;
	}
	

}
