/*
 * A named score value: it reads "score" from JSON (default 0) and always writes it back; the
 * second constructor builds one in code with an empty JSON object.
 */
package com.oblavan.argame.engine;

import com.eclipsesource.json.JsonObject;

public class PointDef extends CommonJsonDef{
	
	public int score;

	//
	// IMPORT
	//
	public PointDef(JsonObject jsonObject){
		super(jsonObject);
	}

	public PointDef(String point_id, int points) {
		jsonObject = new JsonObject();
		this.id = point_id;
		this.score = points;
	}
	public int getScore() {
		return score; 
	}

	@Override
	protected void importJson(){
		super.importJson();
		
		score = CommonJsonDef.getInt(jsonObject, "score", 0);
	}
	
	//
	// EXPORT
	//
	protected JsonObject exportJson(){
		jsonObject = new JsonObject();
		
		// The score is written even when it is 0.
		jsonObject.add("score", score);
		
		return super.exportJson();
	}
	
}
