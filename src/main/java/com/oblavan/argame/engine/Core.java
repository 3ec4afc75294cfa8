/*
 * Loads a game's zones, actions, events, points and action instances from a JSON string, indexes
 * them by id, and runs the game at runtime: it starts and clears action instances, fires events,
 * changes scores and routes taps. An import clears the lists, parses the JSON, rebuilds the id
 * maps, resolves cross-references, then runs auto events (first import only) and auto-repeat
 * events. Instances grouped by target index, and the win/fail flag, sit in a cache that any change
 * to the instances discards and the next query rebuilds. Validation gathers error text and checks
 * for infinite loops by running each event and then reimporting a saved export.
 */
package com.oblavan.argame.engine;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;
import com.eclipsesource.json.JsonValue;
import com.oblavan.argame.interfaces.Output;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class Core {

	/**
	 * Top-level keys allowed in the root JSON object; checkValidity hands this list to
	 * CommonJsonDef.checkAuthorizedTags. It matches the five keys that importFromJsonString reads
	 * and exportToJsonString writes.
	 */
	protected static ArrayList<String> authorizedTags = new ArrayList<>();
	static {
		authorizedTags.add("events");
		authorizedTags.add("actions");
		authorizedTags.add("zones");
		authorizedTags.add("points");
		authorizedTags.add("action_instances");
	}

	public Output output;

	public ArrayList<ActionDef> actions;
	public ArrayList<ActionInstanceDef> actionInstances;
	public ArrayList<EventDef> events;
	public ArrayList<ZoneDef> zones;
	public ArrayList<PointDef> points;

	/**
	 * These maps are rebuilt from the lists by synchonizeHashMapsByIds. When two entries share an
	 * id, the later one in list order keeps the map slot.
	 */
	public HashMap<String, ActionDef> actionsById;
	public HashMap<String, EventDef> eventsById;
	public HashMap<String, ZoneDef> zonesById;
	public HashMap<String, PointDef> pointsById;
	/**
	 * Groups instances by action_id. removeActionInstance drops a group once it is empty, so a
	 * lookup for an action with no live instances returns null.
	 */
	public HashMap<String, ArrayList<ActionInstanceDef>> actionInstancesByActionId;

	/**
	 * Game result set by fillActionInstanceCache: 0 while running, 1 on a win, -1 on a fail. Read
	 * it through getOver, which rebuilds the cache first.
	 */
	public int over;

	/**
	 * A null value marks the cache as dirty. The key -1 holds instances that have no zone.
	 */
	protected HashMap<Integer, ArrayList<ActionInstanceDef>> actionInstancesByTargetIndex = null;

	/**
	 * Holds import error text. Each import resets it to an empty string, and checkValidity returns
	 * it alone when it is not empty.
	 */
	public String lastError = null;

	/**
	 * Kept only for the authorized-tag check; it is null when parsing failed.
	 */
	protected JsonObject rootJsonObject = null;

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Init & importing
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public Core(String json, boolean importFirstTime) {
		// init must run first, because the import clears the lists and fills the maps that init
		// creates.
		init();
		importFromJsonString(json, importFirstTime);
	}

	protected void init() {
		output = new Output();
		actions = new ArrayList<ActionDef>();
		zones = new ArrayList<ZoneDef>();
		actionInstances = new ArrayList<ActionInstanceDef>();
		events = new ArrayList<EventDef>();
		points = new ArrayList<PointDef>();

		actionsById = new HashMap<>();
		eventsById = new HashMap<>();
		zonesById = new HashMap<>();
		pointsById = new HashMap<>();
		actionInstancesByActionId = new HashMap<>();
		over = 0;
	}

	protected void importFromJsonString(String json, boolean importFirstTime) {
		actions.clear();
		zones.clear();
		actionInstances.clear();
		events.clear();
		points.clear();

		rootJsonObject = null;
		// Reset to an empty string rather than null so the duplicate-id check in
		// synchonizeHashMapByIdsFromList appends its messages.
		lastError ="";
		
		try {
			// readFrom throws on bad syntax. The error is recorded and the method goes on with
			// empty lists, so the maps and auto events still run against consistent, empty state.
			rootJsonObject = JsonObject.readFrom(json);	
		} catch (Exception e) {
			lastError += ("Invalid JSON syntax, check your JSON on http://jsonlint.com/ (for example)." + "\n");
			rootJsonObject = null;
		}

		if (rootJsonObject != null) {

			// Each key is optional, since a null array skips that section. Entries are only stored
			// here; references between them are resolved after every map is filled.
			JsonArray jsonArray = CommonJsonDef.getJsonArrayDefaultNull(rootJsonObject, "zones");
			if (jsonArray != null) {
				for (JsonValue loopJsonValue : jsonArray) {
					zones.add(new ZoneDef(loopJsonValue.asObject()));
				}
			}
			jsonArray = CommonJsonDef.getJsonArrayDefaultNull(rootJsonObject, "actions");
			if (jsonArray != null) {
				for (JsonValue loopJsonValue : jsonArray) {
					actions.add(new ActionDef(loopJsonValue.asObject()));
				}
			}
			jsonArray = CommonJsonDef.getJsonArrayDefaultNull(rootJsonObject, "events");
			if (jsonArray != null) {
				for (JsonValue loopJsonValue : jsonArray) {
					events.add(new EventDef(loopJsonValue.asObject()));
				}
			}
			jsonArray = CommonJsonDef.getJsonArrayDefaultNull(rootJsonObject, "points");
			if (jsonArray != null) {
				for (JsonValue loopJsonValue : jsonArray) {
					points.add(new PointDef(loopJsonValue.asObject()));
				}
			}
			jsonArray = CommonJsonDef.getJsonArrayDefaultNull(rootJsonObject, "action_instances");
			if (jsonArray != null) {
				for (JsonValue loopJsonValue : jsonArray) {
					actionInstances.add(new ActionInstanceDef(loopJsonValue.asObject()));
				}
			}
		}

		// Order matters: solveReferences looks definitions up through the id maps, and the events
		// run next need resolved references.
		synchonizeHashMapsByIds();
		solveReferences();
		// Auto events run only on a first import, while auto-repeat events run on every import,
		// including the reimport inside checkInfiniteLoops.
		if (importFirstTime)
			executeAutoEvents();
		executeAutoRepeatEvents();
	}

	/**
	 * Writes the same five keys that importFromJsonString reads, so the result can be fed back in;
	 * checkInfiniteLoops uses it as a state snapshot.
	 */
	public String exportToJsonString() {
		JsonObject rootJsonObject = new JsonObject();
		rootJsonObject.add("zones", exportListToJsonArray(zones));
		rootJsonObject.add("actions", exportListToJsonArray(actions));
		rootJsonObject.add("events", exportListToJsonArray(events));
		rootJsonObject.add("points", exportListToJsonArray(points));
		rootJsonObject.add("action_instances", exportListToJsonArray(actionInstances));
		return rootJsonObject.toString();
	}

	@SuppressWarnings("rawtypes")
	protected JsonArray exportListToJsonArray(List listJsonDef) {
		JsonArray ret = new JsonArray();
		for (Object o1 : listJsonDef) {
			CommonJsonDef o = ((CommonJsonDef) o1);
			ret.add(o.exportJson());
		}
		return ret;
	}

	protected void solveReferences() {
		solveReferencesInList(zones);
		solveReferencesInList(actions);
		solveReferencesInList(events);
		solveReferencesInList(actionInstances);
	}

	@SuppressWarnings("rawtypes")
	protected void solveReferencesInList(List listJsonDef) {
		for (Object o1 : listJsonDef) {
			CommonJsonDef o = ((CommonJsonDef) o1);
			o.solveReferences(this);
		}
	}

	protected void synchonizeHashMapsByIds() {
		synchonizeHashMapByIdsFromList(zones, zonesById);
		synchonizeHashMapByIdsFromList(actions, actionsById);
		synchonizeHashMapByIdsFromList(events, eventsById);
		synchonizeHashMapByIdsFromList(points, pointsById);
		actionInstancesByActionId.clear();
		for (ActionInstanceDef actionInstance : actionInstances) {
			if (!actionInstancesByActionId.containsKey(actionInstance.action_id))
				actionInstancesByActionId.put(actionInstance.action_id, new ArrayList<ActionInstanceDef>());
			actionInstancesByActionId.get(actionInstance.action_id).add(actionInstance);
		}
	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	protected void synchonizeHashMapByIdsFromList(List listJsonDef, HashMap hashMap) {
		hashMap.clear();
		for (Object o1 : listJsonDef) {
			CommonJsonDef o = ((CommonJsonDef) o1);

			String keyId = o.id;
			if (hashMap.containsKey(keyId)) {
				if (lastError != null)
					lastError += ("[ERROR] duplicated id \"" + keyId + "\" " + "\n");
			}
			hashMap.put(keyId, o);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// ActionDef management
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public ActionDef getActionDef(String id) {
		return actionsById.get(id);
	}
	
	/**
	 * Linear scan by instance id that returns the first match, since instance ids are not indexed.
	 */
	public ActionInstanceDef getActionInstanceDef(String id){
		ActionInstanceDef actionInstance;
		for (Iterator<ActionInstanceDef> iterator = actionInstances.iterator(); iterator.hasNext();) {
			actionInstance = iterator.next();
			if (actionInstance.id.equals(id)) {
				return actionInstance;
			}
		}
		return null;
	}

	/**
	 * Never returns null: an unknown point id is created with score 0 and added to both the list
	 * and the map.
	 */
	public PointDef getPointDef(String point_id) {
		PointDef def;
		if (!pointsById.containsKey(point_id)) {
			def = new PointDef(point_id, 0);
			pointsById.put(point_id, def);
			points.add(def);
		} else {
			def = pointsById.get(point_id);
		}
		return def;
	}
	
	public ZoneDef getZoneDef(String id) {
		return zonesById.get(id);
	}

	public EventDef getEventDef(String id) {
		return eventsById.get(id);
	}

	public ArrayList<ActionInstanceDef> getRiddleActionInstanceDefList() {
		return getActionInstanceDefListByType(ActionDef.TYPE_RIDDLE, true);
	}

	/**
	 * With onlyActiveActions true, instances whose isDone() is true are skipped.
	 */
	protected ArrayList<ActionInstanceDef> getActionInstanceDefListByType(String type, boolean onlyActiveActions) {
		ArrayList<ActionInstanceDef> ret = new ArrayList<ActionInstanceDef>();
		for (ActionInstanceDef actionInstance : actionInstances) {
			if (actionInstance.getType().equals(type) && (!onlyActiveActions || !actionInstance.isDone())) {
				ret.add(actionInstance);
			}
		}
		return ret;
	}

	public void cancelRiddleActionInstancesForRiddleId(int riddleId) {
		// Walks backward because removeActionInstance shrinks actionInstances; from the end, the
		// indices still to visit stay valid. For size 3, i goes 2, 1, 0.
		int i = actionInstances.size();
		while (i-- > 0) {
			ActionInstanceDef actionInstance = actionInstances.get(i);
			if (actionInstance.getType().equals(ActionDef.TYPE_RIDDLE)
					&& actionInstance.getActionDef().getRiddleId() == riddleId) {
				removeActionInstance(actionInstance);
			}
		}
	}

	public ArrayList<ActionInstanceDef> getActionInstanceDefListByActionId(String action_id) {
		return actionInstancesByActionId.get(action_id);
	}

	/**
	 * Keeps the list, the per-action grouping and the target-index cache in step; marking the
	 * cache dirty makes the next query rebuild it.
	 */
	public void addNewActionInstance(ActionInstanceDef actionInstance) {
		actionInstances.add(actionInstance);
		if (!actionInstancesByActionId.containsKey(actionInstance.action_id))
			actionInstancesByActionId.put(actionInstance.action_id, new ArrayList<ActionInstanceDef>());
		actionInstancesByActionId.get(actionInstance.action_id).add(actionInstance);
		setActionInstanceCachesDirty();
	}

	public void removeActionInstance(ActionInstanceDef actionInstance) {
		// Flagged inactive before removal so any holder of this reference sees it as ended. The
		// action_id group is expected to exist, and an emptied group is dropped so startAction
		// later counts 0.
		actionInstance.active = false;
		actionInstances.remove(actionInstance);
		ArrayList<ActionInstanceDef> actionInstancesForActionId = getActionInstanceDefListByActionId(actionInstance.action_id);
		actionInstancesForActionId.remove(actionInstance);
		if (actionInstancesForActionId.size() == 0) {
			actionInstancesByActionId.remove(actionInstance.action_id);
		}
		setActionInstanceCachesDirty();
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Theater rendering : get current action instance list, texts...
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public int getOver() {
		// over is only current once the cache has been built, so it is rebuilt here when dirty.
		if (actionInstancesByTargetIndex == null) {
			fillActionInstanceCache();
		}
		return over;
	}

	/**
	 * Puts each instance in the list for its zone's target_index, or -1 when it has no zone. over
	 * follows the last win or fail instance in list order: [win, fail] gives -1 and [fail, win]
	 * gives 1.
	 */
	protected void fillActionInstanceCache() {
		over = 0; // not over for now
		actionInstancesByTargetIndex = new HashMap<Integer, ArrayList<ActionInstanceDef>>();
		for (ActionInstanceDef actionInstance : actionInstances) {
			if (actionInstance.getZoneDef() != null) {
				initActionInstancesForTargetIndexIfNecessary(actionInstance.getZoneDef().target_index);
				actionInstancesByTargetIndex.get(actionInstance.getZoneDef().target_index).add(actionInstance);
			} else {
				initActionInstancesForTargetIndexIfNecessary(-1);
				actionInstancesByTargetIndex.get(-1).add(actionInstance);
			}
			if (actionInstance.isWin()) {
				over = 1;
			} else if (actionInstance.isFail()) {
				over = -1;
			}
		}
	}

	protected void setActionInstanceCachesDirty() {
		actionInstancesByTargetIndex = null;
	}

	/**
	 * Ensures the key maps to a list, so callers always get a non-null list.
	 */
	protected void initActionInstancesForTargetIndexIfNecessary(int targetIndex) {
		if (!actionInstancesByTargetIndex.containsKey(targetIndex)) {
			actionInstancesByTargetIndex.put(targetIndex, new ArrayList<ActionInstanceDef>());
		}
	}

	/**
	 * Returns the live cached list, which is replaced on the next rebuild. An index with no
	 * instances gets a new empty list, which is stored as well.
	 */
	public ArrayList<ActionInstanceDef> getActionInstancesForTargetIndex(int targetIndex) {
		if (actionInstancesByTargetIndex == null) {
			fillActionInstanceCache();
		}
		initActionInstancesForTargetIndexIfNecessary(targetIndex);
		return actionInstancesByTargetIndex.get(targetIndex);
	}

	/**
	 * Union of all actions' textures in first-seen order; contains drops duplicates. getVideos and
	 * getAudios follow the same pattern.
	 */
	public ArrayList<String> getTextures() {
		ArrayList<String> ret = new ArrayList<>();
		for (ActionDef action : actions) {
			ArrayList<String> toAdd = action.getTextures();
			for (String s : toAdd) {
				if (!ret.contains(s))
					ret.add(s);
			}
		}
		return ret;
	}

	public ArrayList<String> getVideos() {
		ArrayList<String> ret = new ArrayList<>();
		for (ActionDef action : actions) {
			ArrayList<String> toAdd = action.getVideos();
			for (String s : toAdd) {
				if (!ret.contains(s))
					ret.add(s);
			}
		}
		return ret;
	}

	public ArrayList<String> getAudios() {
		ArrayList<String> ret = new ArrayList<>();
		for (ActionDef action : actions) {
			ArrayList<String> toAdd = action.getAudios();
			for (String s : toAdd) {
				if (!ret.contains(s))
					ret.add(s);
			}
		}
		return ret;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// general pointsDef
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public void addPoints(String point_id, int points, EventSource source) {
		PointDef pointDef = getPointDef(point_id);
		pointDef.score += points;
		checkAndExecutePointsEvents(point_id, source);
	}

	public void setPoints(String point_id, int points, EventSource source) {
		PointDef pointDef = getPointDef(point_id);
		pointDef.score = points;
		checkAndExecutePointsEvents(point_id, source);
	}

	/**
	 * Each event decides for itself, in list order, whether this point change triggers it.
	 */
	protected void checkAndExecutePointsEvents(String point_id, EventSource source) {
		for (EventDef event : events) {
			event.pointsExecute(this, point_id, source);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Events & Actions power management
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public JsonObject getIdObjectFromObjectOrString(JsonValue jsonValue, String name) {
		JsonObject jsonObject;
		if (jsonValue.isString()) {
			jsonObject = new JsonObject();
			jsonObject.set(name, jsonValue.asString());
		} else {
			jsonObject = JsonObject.readFrom(jsonValue.toString());
		}
		return jsonObject;
	}

	/**
	 * Returns false for an unknown action or when canStartNewInstance refuses, given the current
	 * number of live instances. Otherwise it builds the instance from the reference object,
	 * resolves it, applies the tap zone, registers it and tries to run it at once; it returns true
	 * even if the run has not finished.
	 */
	public boolean startAction(JsonValue jsonValue, ZoneDef tapZone, EventSource source) {
		JsonObject jsonObject = getIdObjectFromObjectOrString(jsonValue, "action_id");
		String action_id = jsonObject.get("action_id").asString();
		ActionDef action = getActionDef(action_id);
		if (action == null)
			return false;
		ArrayList<ActionInstanceDef> actionInstancesForActionId = getActionInstanceDefListByActionId(action_id);
		int currentInstancesCount = 0;
		if (actionInstancesForActionId != null)
			currentInstancesCount = actionInstancesForActionId.size();
		if (action.canStartNewInstance(this, currentInstancesCount)) {
			ActionInstanceDef actionInstance = new ActionInstanceDef(jsonObject);
			actionInstance.solveReferences(this);
			actionInstance.fromTapZone(tapZone);
			addNewActionInstance(actionInstance);
			// Bumped once for each started instance, after the instance is registered.
			action.instances_index += 1;
			setActionInstanceCachesDirty();
			// When tryExecute reports completion straight away, the instance moves on to its
			// wait-end step.
			if(actionInstance.tryExecute(this, source)){
				doneWaitEnd(actionInstance);
			}
			return true;
		}
		return false;
	}

	/**
	 * Tries every entry even after one fails; returns true if at least one started, and false for
	 * a null array.
	 */
	public boolean startActions(JsonArray jsonArray, ZoneDef tapZone, EventSource source) {
		boolean ret=false;
		if (jsonArray != null) {
			for (JsonValue jsonValue : jsonArray) {
				if(startAction(jsonValue, tapZone, source))
					ret=true;
			}
			return ret;
		}
		return ret;
	}

	/**
	 * An unknown event id is ignored.
	 */
	public void clearEvent(JsonValue jsonValue) {
		JsonObject jsonObject = getIdObjectFromObjectOrString(jsonValue, "event_id");
		String event_id = jsonObject.get("event_id").asString();
		EventDef event = getEventDef(event_id);
		if (event != null)
			event.clear(this);
	}

	public void clearEvents(JsonArray jsonArray) {
		if (jsonArray != null) {
			for (JsonValue jsonValue : jsonArray) {
				clearEvent(jsonValue);
			}
			return;
		}
	}

	/**
	 * Sets the event's active value to onOff; an unknown id is ignored.
	 */
	protected void turnEventOnOff(JsonValue jsonValue, int onOff) {
		JsonObject jsonObject = getIdObjectFromObjectOrString(jsonValue, "event_id");
		String event_id = jsonObject.get("event_id").asString();
		EventDef event = getEventDef(event_id);
		if (event != null)
			event.active = onOff;
	}

	public void turnEventsOnOff(JsonArray jsonArray, int onOff) {
		if (jsonArray != null) {
			for (JsonValue jsonValue : jsonArray) {
				turnEventOnOff(jsonValue, onOff);
			}
			return;
		}
	}

	/**
	 * The reference works as a filter: each of id, zone_id and action_id that is present must
	 * match, and an absent one matches anything. A bare string filters on action_id only, so "a"
	 * removes every instance of action a.
	 */
	public void clearAction(JsonValue jsonValue) {
		JsonObject jsonObject = getIdObjectFromObjectOrString(jsonValue, "action_id");
		String actionInstance_id = CommonJsonDef.getString(jsonObject, "id", null);
		String actionInstance_zone_id = CommonJsonDef.getString(jsonObject, "zone_id", null);
		String actionInstance_action_id = CommonJsonDef.getString(jsonObject, "action_id", null);

		ArrayList<ActionInstanceDef> toRemove = new ArrayList<ActionInstanceDef>();
		for (ActionInstanceDef actionInstance : actionInstances) {
			if ((actionInstance_id == null || actionInstance_id.equals(actionInstance.id))
					&& (actionInstance_zone_id == null || actionInstance_zone_id.equals(actionInstance.zone_id()))
					&& (actionInstance_action_id == null || actionInstance_action_id.equals(actionInstance.action_id))) 
				toRemove.add(actionInstance);
		}

		// Matches are gathered first and removed afterwards, because removing inside the for-each
		// over actionInstances would throw ConcurrentModificationException.
		for (ActionInstanceDef actionInstance : toRemove) {
			removeActionInstance(actionInstance);
		}

	}

	public void clearActions(JsonArray jsonArray) {
		if (jsonArray != null) {
			for (JsonValue jsonValue : jsonArray) {
				clearAction(jsonValue);
			}
			return;
		}
	}

	/**
	 * Each event, in list order, decides whether it runs automatically; the import calls this only
	 * on a first load.
	 */
	public void executeAutoEvents() {
		for (EventDef event : events) {
			event.autoExecute(this);
		}
	}

	public void executeAutoRepeatEvents() {
		for (EventDef event : events) {
			event.autoRepeatExecute(this);
		}
	}

	
	/**
	 * The tracking-lost and tracking-acquired notifications are passed to every event in list
	 * order.
	 */
	public void executeTrackingLostEvents() {
		for (EventDef event : events) {
			event.trackingLostExecute(this);
		}
	}
	
	public void executeTrackingAcquiredEvents() {
		for (EventDef event : events) {
			event.trackingAcquiredExecute(this);
		}
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Events start
	// Actions start
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public boolean executeEvent(JsonValue jsonValue, EventSource source) {
		boolean executed = false;
		String event_id = getIdObjectFromObjectOrString(jsonValue, "event_id").get("event_id").asString(); 
		if (event_id != null) {
			EventDef event = getEventDef(event_id);
			if (event != null) {
				executed = event.checkThenExecute(this, null, source);
			}
		}
		return executed;
	}

	/**
	 * Stops at the first event that reports handling the taps, so earlier events in the list take
	 * precedence.
	 */
	public void tap(ArrayList<TargetTap> taps) {
		for (EventDef event : events) {
			if(event.tap(this, taps))
				return;
		}
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Events & actions setStarted, end
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	
	public boolean setStarted(ActionInstanceDef actionInstance) {
		return actionInstance.setStarted();
	}
	
	public boolean doneWaitEnd(ActionInstanceDef actionInstance) {
		return actionInstance.doneWaitEnd();
	}
	
	public boolean endEvent(ActionInstanceDef actionInstance) {
		// Each call gets a fresh EventSource.
		return endEvent(actionInstance, new EventSource());
	}

	/**
	 * Points are applied before the end step so end events see the new scores; both steps share
	 * one EventSource.
	 */
	public boolean pointsExecuteAndEndEvent(ActionInstanceDef actionInstance, int operationPoints) {
		EventSource source=new EventSource();
		actionInstance.pointsExecute(this, operationPoints, source);
		return endEvent(actionInstance, source);
	}

	protected boolean endEvent(ActionInstanceDef actionInstance, EventSource source) {
		return actionInstance.endEvent(this, source);
	}

	/**
	 * Runs every entry and returns true if any ran; a null array gives false.
	 */
	public boolean executeEvents(JsonArray jsonArray, EventSource source) {
		boolean ret=false;
		if (jsonArray != null) {
			for (JsonValue jsonValue : jsonArray) {
				if(executeEvent(jsonValue, source)) ret=true;
			}
			return ret;
		}
		return ret;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Import, export and json check structure
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public String checkActionListValidiy(JsonArray jsonArray, String reference) {
		String ret = "";
		if (jsonArray != null) {
			for (JsonValue jsonValue : jsonArray) {
				JsonObject jsonObject = getIdObjectFromObjectOrString(jsonValue, "action_id");
				String action_id = CommonJsonDef.getString(jsonObject, "action_id", null);
				if (action_id != null) {
					ActionDef action = getActionDef(action_id);
					if (action == null) {
						ret += ("[ERROR] action \"" + action_id + "\" not found (referenced in " + reference + ")."
								+ "\n");
					}
				} else {
					ret += ("[ERROR] can't find action_id info in " + reference + "." + "\n");
				}

				// check sub tags
				JsonArray end_events = CommonJsonDef.getJsonArrayDefaultNull(jsonObject, "end_events");
				ret += checkEventListValidiy(end_events, reference);
			}
			return ret;
		}
		return ret;
	}

	/**
	 * Same pattern for event references, with no nested check.
	 */
	public String checkEventListValidiy(JsonArray jsonArray, String reference) {
		String ret = "";
		if (jsonArray != null) {
			for (JsonValue jsonValue : jsonArray) {
				JsonObject jsonObject = getIdObjectFromObjectOrString(jsonValue, "event_id");
				String event_id = CommonJsonDef.getString(jsonObject, "event_id", null);
				if (event_id != null) {
					EventDef event = getEventDef(event_id);
					if (event == null) {
						ret += ("[ERROR] event \"" + event_id + "\" not found (referenced in " + reference + ")." + "\n");
					}
				} else {
					ret += ("[ERROR] can't find event_id info in " + reference + "." + "\n");
				}
			}
			return ret;
		}
		return ret;
	}

	/**
	 * Same pattern for zone references.
	 */
	public String checkZoneListValidiy(JsonArray jsonArray, String reference) {
		String ret = "";
		if (jsonArray != null) {
			for (JsonValue jsonValue : jsonArray) {
				JsonObject jsonObject = getIdObjectFromObjectOrString(jsonValue, "zone_id");
				String zone_id = CommonJsonDef.getString(jsonObject, "zone_id", null);
				if (zone_id != null) {
					ZoneDef zone = getZoneDef(zone_id);
					if (zone == null) {
						ret += ("[ERROR] zone \"" + zone_id + "\" not found (referenced in " + reference + ")." + "\n");
					}
				} else {
					ret += ("[ERROR] can't find zone_id info in " + reference + "." + "\n");
				}
			}
			return ret;
		}
		return ret;
	}

	public String checkValidity() {
		// An import error is returned alone, because the lists may then be empty and further
		// checks would only add noise.
		if ((lastError != null) && (lastError.length() > 0)) {
			return (lastError);
		}
		String ret = "";
		ret += CommonJsonDef.checkAuthorizedTags(rootJsonObject, authorizedTags, "root");
		if (actions.size() <= 0) {
			ret += ("[WARNING] no actions found." + "\n");
		}
		if (events.size() <= 0) {
			ret += ("[WARNING] no events found." + "\n");
		}
		if (zones.size() <= 0) {
			ret += ("[WARNING] no zones found." + "\n");
		}
		for (EventDef event : events) {
			ret += event.checkValidity(this);
		}
		for (ActionDef action : actions) {
			ret += action.checkValidity(this);
		}
		for (ZoneDef zone : zones) {
			ret += zone.checkValidity(this);
		}
		// Runs events and then reloads a snapshot, so after validation the state is that
		// reimported snapshot.
		ret += checkInfiniteLoops();

		// Null means valid, so callers must test for null rather than for an empty string.
		if (ret.length() <= 0)
			ret = null;

		return ret;
	}

	/////////////////////////////////////////////////////////////////////////////////////////////////////
	// Validation
	/////////////////////////////////////////////////////////////////////////////////////////////////////

	public String checkInfiniteLoops() {
		String ret = "";
		// Each event runs with a fresh source and its first zone as the tap zone, and afterwards
		// the snapshot is reimported with importFirstTime false. The index loop stays correct
		// because the reimport refills the same events list with new objects in the same order.
		String saveSate = exportToJsonString();
		for (int i = 0; i < events.size(); i++) {
			EventDef event = events.get(i);
			EventSource source = new EventSource();
			ZoneDef tapZone = null;
			if ((event.zones != null) && (event.zones.size() > 0))
				tapZone = event.zones.get(0);
			event.execute(this, tapZone, source);
			if (source.isInfiniteLoop()) {
				ret += ("[ERROR] Infinite loop detected for event \"" + event.id + "\"" + "\n");
			}
			importFromJsonString(saveSate, false);
		}
		return ret;
	}

}
