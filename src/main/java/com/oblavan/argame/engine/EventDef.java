/*
 * Defines one game event loaded from JSON and runs it when its trigger fires. importJson reads the
 * trigger, limits and action/event lists, and solveReferences later turns zone ids into ZoneDef
 * objects. Taps arrive through tap(), AUTO, AUTO_REPEAT and tracking triggers through
 * executeIfMatchTriggerType, and score changes through pointsExecute. Each of these paths goes
 * through checkThenExecute and then execute, which passes the lists to Core. The runtime fields
 * occurences and active decide in isActive whether the event may still run, and exportJson writes
 * only values that differ from the import defaults.
 */
package com.oblavan.argame.engine;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;

import java.util.ArrayList;

public class EventDef extends CommonJsonDef{

	public static String TRIGGER_TAP = "TAP";
	public static String TRIGGER_TAPCATCH = "TAPCATCH";
	public static String TRIGGER_TAPCATCH_ALT0 = "TAP_CATCH";
	public static String TRIGGER_AUTO = "AUTO";
	public static String TRIGGER_AUTO_REPEAT = "AUTO_REPEAT";
	public static String TRIGGER_POINTS = "POINTS";
	public static String TRIGGER_TRACKING_LOST = "TRACKING_LOST";
	public static String TRIGGER_TRACKING_ACQUIRED = "TRACKING_ACQUIRED";
	
	
	/**
	 * Allowed values for "trigger", checked by checkValidity; both tap-catch spellings are listed
	 * because tap() accepts either.
	 */
	protected static ArrayList<String> authorizedTriggerValues = new ArrayList<String>();
	/**
	 * Keys allowed in an event's JSON; it includes the runtime keys occurences and active so that
	 * exported state passes validation.
	 */
	protected static ArrayList<String> authorizedTags = null;

	public String trigger;
	public String point_id;
	public int greater_or_equal;
	public int lower_or_equal;
	public int max_occurences;
	public JsonArray start_actions;
	public JsonArray clear_actions;
	public JsonArray clear_events;
	public JsonArray trigger_events;
	public JsonArray turn_on_events;
	public JsonArray turn_off_events;
	public ArrayList<ZoneDef> zones;
	
	// RUNTIME ONLY
	public ZoneDef lastZoneDefTapSuccess = null;
	/**
	 * Number of times execute has run; isActive compares it to max_occurences, and clear sets it
	 * back to 0.
	 */
	public int occurences;
	/**
	 * Any value other than 0 lets the event run; 0 makes isActive false whatever the count.
	 */
	public int active;

	static {
		authorizedTriggerValues.add(TRIGGER_TAP);
		authorizedTriggerValues.add(TRIGGER_TAPCATCH);
		authorizedTriggerValues.add(TRIGGER_TAPCATCH_ALT0);
		authorizedTriggerValues.add(TRIGGER_AUTO);
		authorizedTriggerValues.add(TRIGGER_AUTO_REPEAT);
		authorizedTriggerValues.add(TRIGGER_POINTS);
		authorizedTriggerValues.add(TRIGGER_TRACKING_LOST);
		authorizedTriggerValues.add(TRIGGER_TRACKING_ACQUIRED);
		
		authorizedTags = new ArrayList<String>();
		authorizedTags.add("trigger");
		authorizedTags.add("point_id");
		authorizedTags.add("greater_or_equal");
		authorizedTags.add("lower_or_equal");
		authorizedTags.add("max_occurences");
		authorizedTags.add("start_actions");
		authorizedTags.add("clear_actions");
		authorizedTags.add("clear_events");
		authorizedTags.add("trigger_events");
		authorizedTags.add("turn_on_events");
		authorizedTags.add("turn_off_events");
		authorizedTags.add("zones");
		authorizedTags.add("occurences");
		authorizedTags.add("active");
		authorizedTags.add("id");
	}

	//
	// IMPORT
	//
	public EventDef(JsonObject jsonObject){
		super(jsonObject);
	}

	@Override
	protected void importJson(){
		super.importJson();

		trigger = CommonJsonDef.getString(jsonObject, "trigger", null);
		point_id = CommonJsonDef.getString(jsonObject, "point_id", ""); // "" instead of null for POINTS test.
		// The ±1000000000 sentinels leave the POINTS score range open when the bounds are omitted,
		// and exportJson skips them.
		greater_or_equal = CommonJsonDef.getInt(jsonObject, "greater_or_equal", -1000000000);
		lower_or_equal = CommonJsonDef.getInt(jsonObject, "lower_or_equal", 1000000000);
		// A default of 1 means the event fires once; 0 or a negative value makes isActive ignore
		// the count.
		max_occurences = CommonJsonDef.getInt(jsonObject, "max_occurences", 1);

		start_actions = CommonJsonDef.getJsonArrayDefaultNull(jsonObject, "start_actions");
		clear_actions = CommonJsonDef.getJsonArrayDefaultNull(jsonObject, "clear_actions");
		clear_events = CommonJsonDef.getJsonArrayDefaultNull(jsonObject, "clear_events");
		trigger_events = CommonJsonDef.getJsonArrayDefaultNull(jsonObject, "trigger_events");
		turn_on_events = CommonJsonDef.getJsonArrayDefaultNull(jsonObject, "turn_on_events");
		turn_off_events = CommonJsonDef.getJsonArrayDefaultNull(jsonObject, "turn_off_events");
		// zones stays null here and is filled by solveReferences, which reads "zones" again from
		// jsonObject once Core can look up zones.
		zones = null;

		// Reading the runtime counters back lets saved state be restored.
		occurences = getInt(jsonObject, "occurences", 0);
		active = getInt(jsonObject, "active", 1);
	}
	
	//
	// EXPORT
	//
	protected JsonObject exportJson(){
		// Each field below is written only when it differs from the default importJson uses, so
		// importing the result gives the same values.
		jsonObject = new JsonObject();
		
		if(trigger != null) jsonObject.add("trigger", trigger);
		if(point_id != null && !point_id.equals("")) jsonObject.add("point_id", point_id);
		if(greater_or_equal != -1000000000) jsonObject.add("greater_or_equal", greater_or_equal);
		if(lower_or_equal != 1000000000) jsonObject.add("lower_or_equal", lower_or_equal);
		if(max_occurences != 1) jsonObject.add("max_occurences", max_occurences);

		if(start_actions != null) jsonObject.add("start_actions", start_actions);
		if(clear_actions != null) jsonObject.add("clear_actions", clear_actions);
		if(clear_events != null) jsonObject.add("clear_events", clear_events);
		if(trigger_events != null) jsonObject.add("trigger_events", trigger_events);
		if(turn_on_events != null) jsonObject.add("turn_on_events", turn_on_events);
		if(turn_off_events != null) jsonObject.add("turn_off_events", turn_off_events);

		if(zones != null){
			JsonArray jsonArray = new JsonArray();
			// Zones are written as bare ids, a form solveReferences accepts through
			// getIdObjectFromObjectOrString.
			for(ZoneDef zoneDef : zones) jsonArray.add(zoneDef.id);
			jsonObject.add("zones", jsonArray);
		}
		
		if(occurences != 0) jsonObject.add("occurences", occurences);
		if(active != 1) jsonObject.add("active", active);
		
		return super.exportJson();
	}
	
	public void solveReferences(Core core){
		super.solveReferences(core);
		
		// The null check makes resolving happen only once; a list that is already built is kept.
		if(zones == null){
			JsonArray jsonArray = getJsonArrayDefaultNull(jsonObject, "zones");
			if(jsonArray != null){
				zones = new ArrayList<ZoneDef>();
				for(JsonValue jsonValue: jsonArray){
					// An entry may be a string or an object, and it is normalised to an object
					// whose "zone_id" names the zone.
					JsonObject loopJsonObject = core.getIdObjectFromObjectOrString(jsonValue, "zone_id");
					zones.add( core.getZoneDef(loopJsonObject.get("zone_id").asString()));
				}
			}
		}
	}
	
	public void clear(Core core){
		// The count is reset first so that the auto triggers below pass isActive again; only the
		// call that matches this event's trigger does anything.
		occurences = 0;
		this.autoExecute(core);
		this.autoRepeatExecute(core);
	}

	/**
	 * zones must already be resolved. The first zone in list order that any tap hits wins and is
	 * kept in lastZoneDefTapSuccess.
	 */
	public boolean tapInZones(ArrayList<TargetTap> taps){
		lastZoneDefTapSuccess = null;
		for(ZoneDef zone: zones){
			if(zone.tapInZone(taps)){
				lastZoneDefTapSuccess = zone;
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Example: active=1, max_occurences=1, occurences=0 gives true; after one execute occurences=1
	 * and the result is false; with max_occurences=0 it stays true while active.
	 */
	public boolean isActive(){
		boolean result = false;
		if(active != 0){
			if(max_occurences <= 0) result = true;
			else if (occurences < max_occurences) result = true;
		}
		return result;
	}
	
	/**
	 * Returns true only when a TAPCATCH or TAP_CATCH event was hit; a plain TAP that is hit runs
	 * the event but returns false.
	 */
	public boolean tap(Core core, ArrayList<TargetTap> taps) {
		boolean result = false;
		if(isActive()){
			boolean tap = false;
			boolean tapCatch = false;
			if(trigger != null){
				tap = trigger.equals(TRIGGER_TAP);
				tapCatch = trigger.equals(TRIGGER_TAPCATCH) || trigger.equals(TRIGGER_TAPCATCH_ALT0);
			}

			if((tap || tapCatch) && tapInZones(taps)){
				// The hit zone is copied and the field cleared, so the zone travels as a parameter
				// and no stale value is left behind.
				ZoneDef zoneDefParam = lastZoneDefTapSuccess;
				lastZoneDefTapSuccess = null;

				// A fresh EventSource starts a new chain for the loop counter.
				checkThenExecute(core, zoneDefParam, new EventSource());
				result = tapCatch;
			}
		}
		return result;
	}
	
	//
	// EXECUTE
	//
	protected void execute(Core core, ZoneDef tapZone, EventSource source){
		// source counts the events executed along one chain; when isInfiniteLoop stops the run,
		// occurences is left unchanged.
		if(source != null){
			source.executedEventscount++;
			if(source.isInfiniteLoop()) return;
		}
		// The count rises before the lists run, so a trigger_events chain that comes back to this
		// event sees the new count in isActive.
		occurences++;
		
		// Clear actions
		core.clearActions(clear_actions);
		
		// Start actions
		core.startActions(start_actions, tapZone, source);

		// Turn on & off
		core.turnEventsOnOff(turn_off_events, 0);
		// The off list is applied before the on list, so an event named in both ends up turned on.
		core.turnEventsOnOff(turn_on_events, 1);
		
		// Clear events
		core.clearEvents(clear_events);

		// Trigger events
		core.executeEvents(trigger_events, source);
	}
	
	
	/**
	 * Returns false without running when the event is inactive, and also clears any leftover tap
	 * zone.
	 */
	public boolean checkThenExecute(Core core, ZoneDef tapZone, EventSource source){
		boolean result;
		if(isActive()){
			this.execute(core, tapZone, source);
			result = true;
		}
		else{
			lastZoneDefTapSuccess = null;
			result = false;
		}
		return result;
	}

	public boolean autoExecute(Core core){
		return executeIfMatchTriggerType(core, TRIGGER_AUTO);
	}

	public boolean autoRepeatExecute(Core core){
		return executeIfMatchTriggerType(core, TRIGGER_AUTO_REPEAT);
	}
	
	public boolean trackingLostExecute(Core core){
		return executeIfMatchTriggerType(core, TRIGGER_TRACKING_LOST);
	}
	
	public boolean trackingAcquiredExecute(Core core){
		return executeIfMatchTriggerType(core, TRIGGER_TRACKING_ACQUIRED);
	}
	
	/**
	 * Only an exact match runs the event, and a null trigger never matches; each call starts a new
	 * EventSource.
	 */
	public boolean executeIfMatchTriggerType(Core core, String triggerType){
		boolean result = false; 
		if(trigger != null && trigger.equals(triggerType)){
			result = checkThenExecute(core, null, new EventSource());
		}
		return result;
	}
	
	public boolean pointsExecute(Core core, String point_id_check, EventSource source){
		boolean result = false;
		
		if(trigger != null && trigger.equals(TRIGGER_POINTS)){
			// point_id defaults to "", so an event without a point_id matches only an empty
			// point_id_check; point_id_check itself must not be null.
			if(point_id_check.equals(point_id)){
				int score = core.getPointDef(point_id).getScore();
				// Both bounds are inclusive: with greater_or_equal=10 and the default upper bound,
				// a score of 10 runs the event and 9 does not.
				if (score >= greater_or_equal && score <= lower_or_equal){
					result = checkThenExecute(core, null, source);
				}
			}
		}

		return result;
	}
	
	//
	// VALIDATOR
	//
	public String checkValidity(Core core){
		// Messages from every check are appended into one string.
		String result = "";
				
		String reference = "event \"" + id + "\"";
		
		// Check authorized tags
		result += CommonJsonDef.checkAuthorizedTags(jsonObject, authorizedTags, reference);
		
		// Check trigger value
		result += CommonJsonDef.checkAuthorizedTagValues("trigger", trigger, authorizedTriggerValues, true, reference);

		// Check other tags value
		result += core.checkActionListValidiy(start_actions, reference);
		result += core.checkActionListValidiy(clear_actions, reference);
		result += core.checkEventListValidiy(clear_events, reference);
		result += core.checkEventListValidiy(trigger_events, reference);
		result += core.checkEventListValidiy(turn_on_events, reference);
		result += core.checkEventListValidiy(turn_off_events, reference);
		// Zones are checked from the raw JSON because the zones list may not have been resolved
		// yet.
		result += core.checkZoneListValidiy(getJsonArrayDefaultNull(jsonObject, "zones"), reference);
		
		return result;
	}


}
