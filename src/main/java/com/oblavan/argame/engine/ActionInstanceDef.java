/*
 * Represents one placed action read from JSON. Its zone, end events, position and timer can each
 * be overridden per instance, and when unset they fall back to the shared ActionDef. It also keeps
 * a string state that steps from IDLE to STARTED to WAIT_END to ENDED. The constructor only
 * imports raw fields; solveReferences must run next to attach actionDef, because most getters and
 * every type test read through it. exportJson writes back only the overrides that were set, and
 * endEvent hands the end events to Core once, on the first transition to ENDED.
 */
package com.oblavan.argame.engine;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;

public class ActionInstanceDef extends CommonJsonDef  {
	/**
	 * State values are compared with equals, so a state read from JSON must match these spellings
	 * exactly.
	 */
	public static String IDLE     = "IDLE";
	public static String STARTED  = "STARTED";
	public static String WAIT_END = "WAIT_END";
	public static String ENDED    = "ENDED";
	
	public String action_id;
	/**
	 * Filled by solveReferences from action_id and used as the fallback source for every unset
	 * override below.
	 */
	protected ActionDef actionDef;
	protected String zone_id;
	protected ZoneDef zoneDef = null;
	protected JsonArray end_events;
	public boolean active = true;
	/**
	 * The value -1E06F means unset; getters then ask actionDef, and exportJson leaves the key out.
	 */
	protected float position_x;
	protected float position_y;
	public float timer;
	public String state;	


	public String getActionId() {
		return this.action_id;
	}
	    
    public ActionInstanceDef(JsonObject jsonObject) {
    	super(jsonObject);
    }
    
    public boolean isActive() {
    	return this.active;
    }

    public JsonArray getEndEvents() {
    	// A null per-instance array means the definition's end events are used instead.
    	return this.end_events == null ? this.actionDef.end_events:this.end_events;
    }    
    
    public String zone_id() {
    	return this.zone_id == null ? this.actionDef.zone_id:this.zone_id;
    }
        
    public float getPositionX() {
    	// With no override, the position is computed by the definition from the effective zone,
    	// which is this instance's zone or else the definition's.
    	return this.position_x != -1E06F ? this.position_x:this.actionDef.getPositionX(this.getZoneDef());
    }

	public void setPositionX(float position_x) {
    	this.position_x = position_x;
    }
    
    public float getPositionY() {
    	return this.position_y != -1E06F ? this.position_y:this.actionDef.getPositionY(this.getZoneDef());
    }
    
   public void setPositionY(float position_y) {
    	this.position_y = position_y;
    }
   
   public float getTimer() {
	   // Any negative timer, including the -1E06F that importJson uses when the key is missing,
	   // falls back to the definition's timer.
	   return this.timer >= 0 ? this.timer:this.actionDef.getTimer();
   }
   
   public ActionDef getActionDef() {
	   return this.actionDef;
   }

   public ZoneDef getZoneDef() {
	   return this.zoneDef == null ? this.actionDef.zoneDef:this.zoneDef;    
   }
   
   public void setZoneDef(ZoneDef zoneDef) {
	   this.zoneDef = zoneDef;
	   // Keeps zone_id in step with zoneDef so that exportJson writes the new zone; a null
	   // argument fails on the id read.
	   this.zone_id = this.zoneDef.id;
   }

	public boolean doneWaitEnd() {
		boolean bModified = false;
		// Never moves an ENDED or already waiting instance, and returns true only when the state
		// actually changed.
		if ( !this.state.equals(ActionInstanceDef.ENDED) && !this.state.equals(ActionInstanceDef.WAIT_END)  ) {
			this.state = ActionInstanceDef.WAIT_END;
			bModified = true;
		}
		
		return bModified;
	}

	public boolean setStarted() {
		boolean bModified = false;
		// Restarts from any other state, ENDED included, which is what replay relies on.
		if ( this.state.equals(ActionInstanceDef.STARTED) ) {
			bModified = false;
		}
		else {
			this.state = ActionInstanceDef.STARTED;
			bModified = true;
		}
		
		return bModified;
	}

	public boolean isStarted() {
		// True for STARTED, WAIT_END and ENDED alike, not just for STARTED.
		return !this.state.equals(ActionInstanceDef.IDLE);
	}

	public boolean isWaitingEnd() {
		return this.state.equals(ActionInstanceDef.WAIT_END);
	}

	public boolean isDone() {
		return isWaitingEnd() || isEnded();
	}

	public boolean endEvent(Core core, EventSource eventSource) {
		boolean bModified = false;
		// End events run only on the first call; later calls return false without touching Core.
		if ( this.state.equals(ActionInstanceDef.ENDED) ) {
			bModified = false;
		}
		else {
			this.state = ActionInstanceDef.ENDED;
			bModified = core.executeEvents(this.getEndEvents(), eventSource);
		}
		
		return bModified;		
	}

	public boolean isEnded() {
		return this.state.equals(ActionInstanceDef.ENDED);
	}

	public void replay() {
		// A replay reset value of 1 is the only case that sends an ended instance back to STARTED.
		if ( this.actionDef.getReplayReset() == 1 && this.isEnded() ) {
			this.setStarted();
		}
	}
	
	@Override
	protected void importJson() {
		super.importJson();
	    // action_id is required: when the key is missing, get returns null and this line throws.
	    this.action_id = this.jsonObject.get("action_id").asString();
	    this.zone_id = getString(this.jsonObject, "zone_id", null);
	    this.end_events = getJsonArrayDefaultNull(this.jsonObject, "end_events"); 
	    this.position_x = getFloat(this.jsonObject, "position_x", -1E06F);
	    this.position_y = getFloat(this.jsonObject, "position_y", -1E06F);
	    this.timer = getFloat(this.jsonObject, "timer", -1E06F);
	    this.state = getString(this.jsonObject, "state", ActionInstanceDef.IDLE);
	}

	@Override
	protected JsonObject exportJson() {
		// A new object is built, so any key not written here is dropped; the base class then adds
		// the id.
		this.jsonObject = new JsonObject();
		this.jsonObject.add("action_id", this.action_id);
		if ( this.zone_id != null ) {
			this.jsonObject.add("zone_id", this.zone_id);
		}
		if ( this.end_events != null ) {
			this.jsonObject.add("end_events", this.end_events);
		}
		if ( this.position_x != -1E06F ) {
			this.jsonObject.add("position_x", this.position_x);
		}
		if ( this.position_y != -1E06F ) {
			this.jsonObject.add("position_y", this.position_y);
		}
		if ( this.timer != -1E06F ) {
			this.jsonObject.add("timer", this.timer);
		}
		this.jsonObject.add("state", this.state);

		return super.exportJson();
	}

	public void fromTapZone(ZoneDef zoneDef) {
		// Applies only when the definition positions by tap. The zone is taken only when none is
		// set, and the last successful tap point overrides the position.
		if ( zoneDef != null && this.actionDef.isPositionTap() ) {
			if ( this.getZoneDef() == null ) {
				this.setZoneDef(zoneDef);
			}
			if ( zoneDef.lastTargetTapSuccess != null ) {
				this.setPositionX(zoneDef.lastTargetTapSuccess.x);
				this.setPositionY(zoneDef.lastTargetTapSuccess.y);
			}			
		}
	}

	public boolean isOperationAdd() {
		return this.actionDef.isOperationAdd();
	}
	
	public boolean isOperationSet() {
		return this.actionDef.isOperationSet();
	}

	public ArrayList<String> getTexturesToDisplay() {
		return this.actionDef.getTexturesToDisplay();
	}

	public String getType() {
		return this.actionDef.type;
	}
	
	public boolean isTimer() {
		return this.actionDef.isTimer();
	}

	public boolean isImage() {
		return this.actionDef.isImage();
	}

	public boolean isCheck() {
		return this.actionDef.isCheck();
	}

	public boolean isVideo() {
		return this.actionDef.isVideo();
	}

	public boolean isRiddle() {
		return this.actionDef.isRiddle();
	}

	public boolean isCircuit() {
		return this.actionDef.isCircuit();
	}

	public boolean isSound() {
		return this.actionDef.isSound();
	}

	public boolean is3D() {
		return this.actionDef.is3D();
	}

	public boolean isPoints() {
		return this.actionDef.isPoints();
	}

	public boolean isWin() {
		return this.actionDef.isWin();
	}

	public boolean isFail() {
		return this.actionDef.isFail();
	}

	public boolean isPopup() {
		return this.actionDef.isPopup();
	}

	public boolean isOverlay() {
		// Overlay is an int flag on the definition, and only 1 counts.
		return this.actionDef.overlay == 1; 
	}

	public boolean getTrasckingLostStop() {
		return this.actionDef.getTrasckingLostStop();
	}

	public boolean getTrasckingLostPause() {
		return this.actionDef.getTrasckingLostPause();
	}

	public boolean getTrasckingLostContinue() {
		return this.actionDef.getTrasckingLostContinue();
	}

	@Override
	public void solveReferences(Core core) {
		super.solveReferences(core);
		// actionDef has to be resolved before the id fallback below, which reads it.
		if ( this.actionDef == null ) {
			this.actionDef = core.getActionDef(this.action_id);
		}
		if ( this.zoneDef == null && this.zone_id != null ) {
			this.zoneDef = core.getZoneDef(this.zone_id);
		}
		
		if ( this.id == null ) {
			// For example, definition id "door" with instances_index 2 gives "door_2".
			this.id = this.actionDef.id + "_" + this.actionDef.instances_index;
		}
	}

	public void pointsExecute(Core core, int points, EventSource eventSource) {
		// These are separate checks, so a definition reporting both add and set would do both in
		// turn.
		if ( this.isOperationAdd() ) {
			core.addPoints(this.getActionDef().point_id, points, eventSource);
		}
		if ( this.isOperationSet() ) {
			core.setPoints(this.getActionDef().point_id, points, eventSource);
		}		
	}

	public boolean tryExecute(Core core, EventSource eventSource) {
		// Only points actions do work here; the win, fail, image, 3D, check and timer types report
		// true, and any other type returns false.
		boolean done = true;
		if ( this.isPoints() ) {
			this.pointsExecute(core, this.getActionDef().points, eventSource);
		}
		else if ( this.isWin() ) 
		{

		}
		else if ( this.isFail() ) {

		}
		else if ( this.isImage() ) {

		}
		else if ( this.is3D() ) {

		}
		else if ( this.isCheck() ) {

		}
		else if ( this.isTimer() ) {

		}
		else {
			done = false;
		}
		return done;
	}
}
