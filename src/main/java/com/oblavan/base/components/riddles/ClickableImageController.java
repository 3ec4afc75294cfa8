/*
 * Parses a JSON riddle layout and turns taps at a point into calls on a ClickableImageDelegate.
 * The layout holds a type string, zones made of rectangles, and optional maxfails and maxwins.
 * tapDetected finds the first zone whose rectangles contain the point and uses that zone's list
 * index as its ID. OK taps the delegate accepts are kept in greenPositions, and accepted KO taps
 * in redPositions. importState and exportState move those two lists to and from a JSON array
 * [greens, reds], where each entry is an object with ID, x and y.
 */
package com.oblavan.base.components.riddles;

import com.oblavan.base.gamelogic.PointID;

import common.utils.Point2D;
import common.utils.Rect2D;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickableImageController {

	/**
	 * Receives every tap that lands in a zone; for the two boolean callbacks, only a true return
	 * makes the controller record the point and then call updateMarks.
	 */
	public interface ClickableImageDelegate{
		// return true if the click was validated
		public boolean tappedZoneOKFirstTime(int zoneID, Zone zone, Point2D position);
		public boolean tappedZoneKO(int zoneID, Zone zone, Point2D position);

		public void retappedSameZoneOK(int zoneID, Zone zone, Point2D position);
		public void tappedZoneINACTIVE(int zoneID, Zone zone, Point2D position);
		
		// ask delegate to update their mark positions
		public void updateMarks();
	}
	
	/**
	 * Each PointID's ID is the index of its zone in zones, so restored state matches the right
	 * zones only while the JSON keeps its zone order.
	 */
	public ArrayList<PointID> greenPositions = new ArrayList<PointID>();
	public ArrayList<PointID> redPositions = new ArrayList<PointID>();
	ArrayList<Zone> zones = new ArrayList<Zone>();
	/**
	 * -1 means the JSON gave no value; for maxwins the constructor then replaces it with the
	 * number of OK zones.
	 */
	public int maxfails = -1;;
	public int maxwins = -1;;
	String type;
	
	JSONObject _jsonRoot;
	
	public ClickableImageController(String jsonStr,String state){
		
		// State is read before the layout is parsed, so restored points are kept even if the
		// layout JSON fails to parse.
		importState(state);
		
		try {
			_jsonRoot = new JSONObject(jsonStr);
			type = _jsonRoot.getString("type");
			
			JSONArray jsonZones = _jsonRoot.getJSONArray("zones");
			for(int i = 0; i< jsonZones.length(); i++){
				JSONObject jsonZone = jsonZones.getJSONObject(i);
				zones.add(new Zone(jsonZone));
			}
			
			if (_jsonRoot.has("maxfails"))
				maxfails = _jsonRoot.getInt("maxfails");
			if (_jsonRoot.has("maxwins"))
				maxwins = _jsonRoot.getInt("maxwins");
			// For example, zones of types OK, KO and OK with no maxwins key give maxwins 2; an
			// explicit maxwins of -1 is counted the same way.
			if(maxwins==-1){
				maxwins = 0;
				for(Zone zone:zones)
					if(zone.isZoneOK())
						maxwins++;
			}
			
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Walks zones in order, counting idx alongside, and handles only the first zone hit; a
	 * position that hits no zone produces no callback at all.
	 */
	public void tapDetected(Point2D position,ClickableImageDelegate delegate){
		int idx = 0;
		for(Zone zone:zones){
			if(zone.zoneHit(position)){
				if(zone.isZoneOK()){
					int n = greenPositions.size();
					boolean isRetap = false;
					// A tap counts as a retap when a green point with this zone's ID already
					// exists, whatever its stored coordinates.
					for(int i=0;i<n;i++){
						PointID p = greenPositions.get(i);
						if(idx == p.ID){
							isRetap = true;
							break;
						}
					}
					if(isRetap)
						delegate.retappedSameZoneOK(idx,zone,position);
					else {
						if(delegate.tappedZoneOKFirstTime(idx,zone,position)){
							greenPositions.add(new PointID(idx,position.x,position.y));
							delegate.updateMarks();
						}
					}
				}
				else {
					if(zone.isZoneKO()){
						// KO taps are not checked against earlier hits, so each accepted tap on a
						// KO zone adds another red point.
						if(delegate.tappedZoneKO(idx,zone,position)){
							redPositions.add(new PointID(idx,position.x,position.y));
							delegate.updateMarks();
						}
					}else{
						delegate.tappedZoneINACTIVE(idx,zone,position);
					}
				}
				// Stops at the first hit, so where zones overlap, the one listed earlier in the
				// JSON wins.
				break;
			}
			idx++;
		}
	}
	public boolean isSimpleImage(){
		return type.equals("simple_image");
	}
	public boolean isPanorama(){
		return type.equals("panorama");
	}
	/**
	 * Returns the imgsrc string for simple_image, the whole background object for panorama, and
	 * null for any other type or when the keys are missing.
	 */
	public Object getBackground(){
		try {
			if(isSimpleImage())
				return _jsonRoot.getJSONObject("background").getString("imgsrc");
			if(isPanorama())
				return _jsonRoot.getJSONObject("background");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}


	/**
	 * Expects [greens, reds] as written by exportState; returns the parsed array, or null for
	 * null, empty or unparsable input. Points read before a failure stay in the lists.
	 */
	public JSONArray importState(String state){
		if((state == null)||(state.length()==0))
			return null;
		try {
			JSONArray data = new JSONArray(state);
			JSONArray greensJson = data.getJSONArray(0);
			for(int i=0;i<greensJson.length();i++){
				JSONObject objJson = greensJson.getJSONObject(i);
				PointID p = new PointID(objJson.getInt("ID"),objJson.getDouble("x"),objJson.getDouble("y"));
				greenPositions.add(p);
			}
			JSONArray redsJson = data.getJSONArray(1);
			for(int i=0;i<redsJson.length();i++){
				JSONObject objJson = redsJson.getJSONObject(i);
				PointID p = new PointID(objJson.getInt("ID"),objJson.getDouble("x"),objJson.getDouble("y"));
				redPositions.add(p);
			}
			return data;

		} catch (Exception e) {
			e.printStackTrace();
		} 
		return null;
	}
	
	public String exportState(){
		try {
			JSONArray data = new JSONArray();
			JSONArray greensJson = new JSONArray();
			data.put(greensJson);
			for (PointID p : greenPositions) {
				JSONObject objJson = new JSONObject();
				objJson.put("x",p.x);
				objJson.put("y",p.y);
				objJson.put("ID",p.ID);
				greensJson.put(objJson);
	        }
			JSONArray redsJson = new JSONArray();
			data.put(redsJson);
			for (PointID p : redPositions) {
				JSONObject objJson = new JSONObject();
				objJson.put("x",p.x);
				objJson.put("y",p.y);
				objJson.put("ID",p.ID);
				redsJson.put(objJson);
	        }
			return data.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	public class Zone{
		
		int type;

		// 0:nothing, 1:ok, -1:ko

		public int addPointsWhenTapped  = 0;
		public String showMessageWhenTapped = null;;
		ArrayList<Rect2D> _rectangles;
		public Zone(JSONObject jsonRoot){

			try {
				// Type strings are compared exactly, so anything other than OK or KO, including
				// lower case, makes the zone inactive.
				String typeStr = jsonRoot.getString("type");
				if(typeStr.equals("OK"))
					type = 1;
				else if(typeStr.equals("KO"))
					type = -1;
				else
					type = 0;
				
				if(jsonRoot.has("addpoints"))
					addPointsWhenTapped = jsonRoot.getInt("addpoints");
				
				if(jsonRoot.has("message"))
					showMessageWhenTapped = jsonRoot.getString("message");
				
				_rectangles = new ArrayList<Rect2D>();
				
				JSONArray jsonRects = jsonRoot.getJSONArray("rectangles");
				for(int i=0;i<jsonRects.length();i++){
					JSONObject jsonRect = jsonRects.getJSONObject(i);
					
					double tlx = jsonRect.getDouble("tlx");
					double tly = jsonRect.getDouble("tly");

					double brx = jsonRect.getDouble("brx");
					double bry = jsonRect.getDouble("bry");
					
					Point2D origin = new Point2D(tlx,tly);
					// The origin takes the smaller coordinate of each pair and the size takes the
					// absolute difference, so reversed corners still work: tlx 0.8 with brx 0.2
					// gives origin x 0.2 and width 0.6.
					if(origin.x>brx)  origin.x = brx;
					if(origin.y>bry)  origin.y = bry;
					_rectangles.add(new Rect2D(origin,Math.abs(brx-tlx),Math.abs(bry-tly)));
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}

		public boolean zoneHit(double x,double y){
			for(Rect2D rect:_rectangles)
				if(rect.contains(x, y)) return true;
			return false;
		}
		public boolean zoneHit(Point2D pos){
			for(Rect2D rect:_rectangles)
				if(rect.contains(pos)) return true;
			return false;
		}

		public boolean isZoneOK(){
			return type==1;
		}

		public boolean isZoneKO(){
			return type==-1;
		}
		public boolean isZoneINACTIVE(){
			return type==0;
		}
	}
	
}
