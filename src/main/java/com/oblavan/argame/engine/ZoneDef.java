/*
 * A tap zone: a rectangle on one target, chosen by target_index. importJson builds the RectDef
 * from the nested "rect" object. EventDef.tapInZones calls tapInZone, which keeps the tap that
 * hit, and checkValidity checks the zone's keys and then its rect.
 */
package com.oblavan.argame.engine;

import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;

public class ZoneDef extends CommonJsonDef{

	protected static ArrayList<String> authorizedTags = new ArrayList<String>();
	/**
	 * Compared with TargetTap.target_index so that only taps on the same target are tested; it
	 * defaults to 0 and is then not exported.
	 */
	public int target_index;
	public RectDef rectDef;

	//PRIVATE RUNTIME ONLY
	public TargetTap lastTargetTapSuccess = null;
	
	static {
		authorizedTags.add("target_index");
		authorizedTags.add("rect");
		authorizedTags.add("id");
	}

	public int getTargetIndex(){
		return target_index;
	}
	
	//
	// IMPORT
	//
	public ZoneDef(JsonObject jsonObject){
		super(jsonObject);
	}

	public RectDef getRect(){
		return rectDef;
	}
	
	@Override
	protected void importJson(){
		super.importJson();

		target_index = CommonJsonDef.getInt(jsonObject, "target_index", 0);
		// "rect" must be present and must be a JSON object for the RectDef to be built.
		rectDef = new RectDef(jsonObject.get("rect").asObject());
	}

	//
	// EXPORT
	//
	protected JsonObject exportJson(){
		jsonObject = new JsonObject();
		
		if(target_index != 0) jsonObject.add("target_index", target_index);
		// The rect is always written, as a nested object from RectDef's own export.
		jsonObject.add("rect", rectDef.exportJson());
		
		return super.exportJson();
	}
	
	/**
	 * The first tap in list order that has the same target index and lies inside the rect wins and
	 * is stored in lastTargetTapSuccess; otherwise the field stays null.
	 */
	public boolean tapInZone(ArrayList<TargetTap> taps){
		lastTargetTapSuccess = null;
		for(TargetTap tap: taps){
			if(target_index == tap.target_index){
				if(rectDef.tapInRect(tap.x, tap.y)){
					lastTargetTapSuccess = tap;
					return true;
				}
			}
		}
		return false;
	}

	//
	// VALIDATOR
	//
	public String checkValidity(Core core){
		String result = "";
		
		String reference = "zone \"" + id + "\"";
		
		// Check authorized tags
		result += CommonJsonDef.checkAuthorizedTags(jsonObject, authorizedTags, reference);
		
		// Check rect
		if(rectDef != null){
			// The zone's reference is reused with a suffix, so rect messages name the zone they
			// belong to.
			result += rectDef.checkValidity(core, reference + "'s \"rect\"");
		}
		else result += "[ERROR] No \"rect\" defined in " + reference + ".\n";
		
		return result;
	}

}
