/*
 * Holds one game action read from a JSON object: its type, the zone it uses, its asset names, its
 * points, riddle and circuit ids, how it is placed and scaled, and how many copies may run.
 * importJson reads each field, accepting some alternate key spellings and falling back to
 * defaults. exportJson writes back only the values that differ from those defaults.
 * solveReferences links the zone through Core, and checkValidity gathers error text by checking
 * tags and values against the static allowed lists. The remaining helpers classify the type,
 * compute the on-screen position from the linked zone, and list the asset names to load.
 */
package com.oblavan.argame.engine;

import com.eclipsesource.json.JsonArray;
import com.eclipsesource.json.JsonObject;

import java.util.ArrayList;

/**
 * This class is a container of action definition. <br />
 */
public class ActionDef extends CommonJsonDef {

    /**
     * Allowed values for the "type" tag. checkValidity checks the tag against
     * authorizedTypeValues, and the isImage/isVideo/... helpers compare the field with these
     * strings.
     */
    public static String TYPE_IMAGE = "IMAGE";
    public static String TYPE_CHECK = "CHECK";
    public static String TYPE_VIDEO = "VIDEO";
    public static String TYPE_SOUND = "SOUND";
    public static String TYPE_RIDDLE = "RIDDLE";
    public static String TYPE_3D = "3D";
    public static String TYPE_POINTS = "POINTS";
    public static String TYPE_WIN = "WIN";
    public static String TYPE_FAIL = "FAIL";
    public static String TYPE_POPUP = "POPUP";
    public static String TYPE_TIMER = "TIMER";
    public static String TYPE_CIRCUIT = "CIRCUIT";
    /**
     * checkValidity passes this list for the "type" tag. The other authorized* lists below play
     * the same role for their own tag.
     */
    protected static ArrayList<String> authorizedTypeValues;
    static {
        authorizedTypeValues = new ArrayList<String>();
        authorizedTypeValues.add(TYPE_IMAGE);
        authorizedTypeValues.add(TYPE_CHECK);
        authorizedTypeValues.add(TYPE_VIDEO);
        authorizedTypeValues.add(TYPE_IMAGE);
        authorizedTypeValues.add(TYPE_SOUND);
        authorizedTypeValues.add(TYPE_RIDDLE);
        authorizedTypeValues.add(TYPE_3D);
        authorizedTypeValues.add(TYPE_POINTS);
        authorizedTypeValues.add(TYPE_WIN);
        authorizedTypeValues.add(TYPE_FAIL);
        authorizedTypeValues.add(TYPE_POPUP);
        authorizedTypeValues.add(TYPE_TIMER);
        authorizedTypeValues.add(TYPE_CIRCUIT);
    }

    // these constants define the operations performed on points
    public static String OPERATION_ADD = "ADD";
    public static String OPERATION_SET = "SET";
    protected static ArrayList<String> authorizedOperationValues;
    static {
        authorizedOperationValues = new ArrayList<String>();
        authorizedOperationValues.add(OPERATION_ADD);
        authorizedOperationValues.add(OPERATION_SET);
    }

    // content positions
    public static String POSITION_TOPRIGHT = "TOPRIGHT";
    public static String POSITION_TOPLEFT = "TOPLEFT";
    public static String POSITION_BOTTOMRIGHT = "BOTTOMRIGHT";
    public static String POSITION_BOTTOMLEFT = "BOTTOMLEFT";
    public static String POSITION_TAP = "TAP";
    protected static ArrayList<String> authorizedPositionValues;
    static {
        authorizedPositionValues = new ArrayList<String>();
        authorizedPositionValues.add(POSITION_TOPRIGHT);
        authorizedPositionValues.add(POSITION_TOPLEFT);
        authorizedPositionValues.add(POSITION_BOTTOMRIGHT);
        authorizedPositionValues.add(POSITION_BOTTOMLEFT);
        authorizedPositionValues.add(POSITION_TAP);
    }

    // content scale types
    public static String SCALE_TYPE_FILL = "FILL";
    public static String SCALE_TYPE_FIT = "FIT";
    public static String SCALE_TYPE_CROP = "CROP";
    protected static ArrayList<String> authorizedScaleTypeValues;
    static {
        authorizedScaleTypeValues = new ArrayList<String>();
        authorizedScaleTypeValues.add(SCALE_TYPE_FILL);
        authorizedScaleTypeValues.add(SCALE_TYPE_FIT);
        authorizedScaleTypeValues.add(SCALE_TYPE_CROP);
    }

    // tracking lost
    public static String TRACKING_LOST_STOP = "STOP";
    public static String TRACKING_LOST_PAUSE = "PAUSE";
    public static String TRACKING_LOST_CONTINUE = "CONTINUE";
    protected static ArrayList<String> authorizedTrackingLostValues;
    static {
        authorizedTrackingLostValues = new ArrayList<String>();
        authorizedTrackingLostValues.add(TRACKING_LOST_STOP);
        authorizedTrackingLostValues.add(TRACKING_LOST_PAUSE);
        authorizedTrackingLostValues.add(TRACKING_LOST_CONTINUE);
    }

    /**
     * Every JSON key that checkValidity accepts on an action. The alternate spellings that
     * importJson also reads ("zone", "frameasset", "points_id", ...) are not in this list, so
     * checkAuthorizedTags receives them as keys outside the list.
     */
    protected static  ArrayList<String> authorizedTags;
    static{
        authorizedTags=new ArrayList<String>();
        authorizedTags.add("type");
        authorizedTags.add("timer");
        authorizedTags.add("point_id");
        authorizedTags.add("operation");
        authorizedTags.add("zone_id");
        authorizedTags.add("asset");
        authorizedTags.add("frame_asset");
        authorizedTags.add("texture_asset");
        authorizedTags.add("position");
        authorizedTags.add("tracking_lost");
        authorizedTags.add("text");
        authorizedTags.add("scale_type");
        authorizedTags.add("points");
        authorizedTags.add("riddle_id");
        authorizedTags.add("riddle_id_back");
        authorizedTags.add("circuit_id");
        authorizedTags.add("max_instances");
        authorizedTags.add("auto_start");
        authorizedTags.add("replay_reset");
        authorizedTags.add("show_icons");
        authorizedTags.add("loop");
        authorizedTags.add("width");
        authorizedTags.add("height");
        authorizedTags.add("end_events");
        authorizedTags.add("overlay");
        authorizedTags.add("position_x");
        authorizedTags.add("position_y");
        authorizedTags.add("instances_index");
        authorizedTags.add("icons_scale");
        authorizedTags.add("post_scale");
        authorizedTags.add("id");
    }

    public String type;
    /**
     * Set only by solveReferences, and never by import or export. It stays null until
     * solveReferences runs with a zone_id that Core can resolve.
     */
    public ZoneDef zoneDef;
    public String zone_id;
    public String point_id;
    public String operation;
    public String asset;
    public String frame_asset;
    public String texture_asset;
    public String position;
    public String tracking_lost;
    public String text;
    public String scale_type;
    public int points;
    public int riddle_id;
    public int riddle_id_back;
    public int circuit_id;
    public int max_instances;
    public int auto_start;
    public int replay_reset;
    public int show_icons;
    public float icons_scale;
    public float post_scale;
    public int loop;
    public float width;
    public float height;
    public float timer;
    public JsonArray end_events;
    public int overlay;
    /**
     * Holds -1000000 when the JSON gives no position_x. Both getPositionX and exportJson read that
     * value as "not set". position_y works the same way.
     */
    protected float position_x;
    protected float position_y;
    public int instances_index;


    public String getAsset() {
        return asset;
    }
    public String getFrameAsset() {
        return frame_asset;
    }
    public String getTextureAsset() {
        return texture_asset;
    }
    public String getPosition() {
        return position;
    }
    public String getText() {
        return text;
    }
    public String getOperation() {
        return operation;
    }
    public int getPoints() {
        return points;
    }
    public int getRiddleId() {
        return riddle_id;
    }
    public int getRiddleIdBack() {
        return riddle_id_back;
    }
    public int getAutoStart() {
        return auto_start;
    }
    public int getReplayReset() {
        return replay_reset;
    }
    public int getShowIcons() {
        return show_icons;
    }
    public float getIconsScale() {
        return icons_scale;
    }
    public float getPostScale() {
        return post_scale;
    }
    public int getLoop() {
        return loop;
    }
    public float getWidth() {
        return width;
    }
    public float getHeight() {
        return height;
    }
    public int getOverlay() {
        return overlay;
    }
    public float getTimer() {
        return timer;
    }
    public int getCircuitId() {
        return circuit_id;
    }
    /**
     * Gets the x coordinate by priority. An explicit position_x wins. Otherwise, with a zone, the
     * value comes from the zone's rectangle and the position tag. Otherwise it is 0.5.
     */
    public float getPositionX(ZoneDef z) {
        float ret = 0.5f;
        if (position_x != -1000000) {
            ret = position_x;
        }
        else {
            // With z null and no explicit position_x, 0.5 is returned. TAP or any unlisted
            // position also keeps 0.5, because none of the branches below matches it.
            if (z != null) {
                if (position == null) {
                    // The centre of the zone. For example, tlx=0.2 and brx=0.6 give
                    // 0.5*(0.2+0.6)=0.4.
                    ret = 0.5f * (z.rectDef.tlx + z.rectDef.brx);
                }
                else if (position.equals(POSITION_TOPRIGHT)) {
                    // Both right-hand positions use the zone's right edge, brx, and both left-hand
                    // ones use tlx. Top versus bottom only matters in getPositionY.
                    ret = z.rectDef.brx;
                }
                else if (position.equals(POSITION_TOPLEFT)) {
                    ret = z.rectDef.tlx;
                }
                else if (position.equals(POSITION_BOTTOMRIGHT)) {
                    ret = z.rectDef.brx;
                }
                else if (position.equals(POSITION_BOTTOMLEFT)) {
                    ret = z.rectDef.tlx;
                }
            }
        }
        return ret;
    }
    /**
     * Mirrors getPositionX on the y axis. It uses tly for the top positions, bry for the bottom
     * ones, and the midpoint of tly and bry when position is null.
     */
    public float getPositionY(ZoneDef z) {
        float ret = 0.5f;
        if (position_y != -1000000) {
            ret = position_y;
        }
        else {
            if (z != null) {
                if (position == null) {
                    ret = 0.5f * (z.rectDef.tly + z.rectDef.bry);
                }
                else if (position.equals(POSITION_TOPRIGHT)) {
                    ret = z.rectDef.tly;
                }
                else if (position.equals(POSITION_TOPLEFT)) {
                    ret = z.rectDef.tly;
                }
                else if (position.equals(POSITION_BOTTOMRIGHT)) {
                    ret = z.rectDef.bry;
                }
                else if (position.equals(POSITION_BOTTOMLEFT)) {
                    ret = z.rectDef.bry;
                }
            }
        }
        return ret;
    }

    /**
     * Constructor
     */
    public ActionDef(JsonObject j) {
        super(j);
    }

    /**
     * Extract data from the Json Object. Data not present in json will be taken from defaults or null <br />
     */
    @Override
    protected void importJson() {
        // Base-class fields are imported first. The code below reads jsonObject, which the base
        // class holds.
        super.importJson();
        // Import reads type first, because it is compared below to choose
        // the point_id and overlay defaults.
        type = CommonJsonDef.getString(jsonObject, "type", null);
        // Zone_id is read first, and "zone" is tried only when zone_id is absent. When both keys
        // are present, zone_id wins.
        zone_id = CommonJsonDef.getString(jsonObject, "zone_id", null);
        if (zone_id == null) {
            zone_id = CommonJsonDef.getString(jsonObject, "zone", null);
        }
        operation = CommonJsonDef.getString(jsonObject, "operation", OPERATION_ADD);
        asset = CommonJsonDef.getString(jsonObject, "asset", null);
        // The inner call runs first and supplies the default for the outer one. So the underscored
        // key wins, then the unspaced spelling, and then null. The same nesting is used for
        // tracking_lost, scale_type, auto_start and the other paired keys.
        frame_asset = CommonJsonDef.getString(jsonObject, "frame_asset", CommonJsonDef.getString(jsonObject, "frameasset", null));
        texture_asset = CommonJsonDef.getString(jsonObject, "texture_asset", CommonJsonDef.getString(jsonObject, "textureasset", null));
        position = CommonJsonDef.getString(jsonObject, "position", null);
        tracking_lost = CommonJsonDef.getString(jsonObject, "tracking_lost", CommonJsonDef.getString(jsonObject, "trackinglost", TRACKING_LOST_STOP));
        scale_type = CommonJsonDef.getString(jsonObject, "scale_type", CommonJsonDef.getString(jsonObject, "scaletype", SCALE_TYPE_FIT));
        text = CommonJsonDef.getString(jsonObject, "text", null);
        points = CommonJsonDef.getInt(jsonObject, "points", 0);
        // -1 means "no riddle". exportJson skips riddle_id when it is -1, and skips circuit_id the
        // same way.
        riddle_id = CommonJsonDef.getInt(jsonObject, "riddle_id", -1);
        // Riddle_id_back defaults to the riddle_id just read. So it must be read after riddle_id,
        // or it would fall back to the field's previous value.
        riddle_id_back = CommonJsonDef.getInt(jsonObject, "riddle_id_back", riddle_id);
        // A RIDDLE action without point_id or points_id gets the default "riddle_<riddle_id>". For
        // example, riddle_id 3 gives "riddle_3". Any other type falls back to an empty string.
        // This depends on type and riddle_id already being read above.
        if (TYPE_RIDDLE.equals(type)) {
            point_id = CommonJsonDef.getString(jsonObject, "point_id", CommonJsonDef.getString(jsonObject, "points_id", "riddle_" + riddle_id));
        }
        else {
            point_id = CommonJsonDef.getString(jsonObject, "point_id", CommonJsonDef.getString(jsonObject, "points_id", ""));
        }
        circuit_id = CommonJsonDef.getInt(jsonObject, "circuit_id", -1);
        max_instances = CommonJsonDef.getInt(jsonObject, "max_instances", 1);
        auto_start = CommonJsonDef.getInt(jsonObject, "auto_start", CommonJsonDef.getInt(jsonObject, "autostart", 0));
        replay_reset = CommonJsonDef.getInt(jsonObject, "replay_reset", CommonJsonDef.getInt(jsonObject, "replayreset", 0));
        show_icons = CommonJsonDef.getInt(jsonObject, "show_icons", CommonJsonDef.getInt(jsonObject, "showicons", 1));
        icons_scale = CommonJsonDef.getFloat(jsonObject, "icons_scale", CommonJsonDef.getFloat(jsonObject, "iconsscale", 1.0f));
        post_scale = CommonJsonDef.getFloat(jsonObject, "post_scale", CommonJsonDef.getFloat(jsonObject, "postscale", 1.0f));
        loop = CommonJsonDef.getInt(jsonObject, "loop", 0);
        width = CommonJsonDef.getFloat(jsonObject, "width", 0.0f);
        height = CommonJsonDef.getFloat(jsonObject, "height", 0.0f);
        end_events = CommonJsonDef.getJsonArrayDefaultNull(jsonObject, "end_events");
        timer = CommonJsonDef.getFloat(jsonObject, "timer", 1.0f);
        // The default overlay is 1 for CHECK actions and 0 for every other type, so this line
        // needs type to be read first.
        overlay = CommonJsonDef.getInt(jsonObject, "overlay", TYPE_CHECK.equals(type) ? 1 : 0);
        position_x = CommonJsonDef.getFloat(jsonObject, "position_x", -1000000);
        position_y = CommonJsonDef.getFloat(jsonObject, "position_y", -1000000);
        instances_index = CommonJsonDef.getInt(jsonObject, "instances_index", 0);
    }

    /**
     * Exports data to a Json Object. Default values will not be exported <br />
     */
    @Override
    protected JsonObject exportJson() {
        // The stored jsonObject is replaced by a fresh object. Keys not written below, such as
        // alternate spellings, are dropped from it. checkAuthorizedTags in checkValidity later
        // reads this new object.
        jsonObject = new JsonObject();
        if (type != null) {
            jsonObject.add("type", type);
        }
        // Point_id is omitted when it equals the default that importJson would rebuild. For a
        // RIDDLE with riddle_id 3 and point_id "riddle_3", the key is left out, and re-import
        // derives "riddle_3" again.
        if (point_id != null) {
            if (TYPE_RIDDLE.equals(type)) {
                if (!point_id.equals("riddle_"+riddle_id)) {       // don't export point_id if it is the default riddle_<riddle_id>
                    jsonObject.add("point_id", point_id);
                }
            }
            else {
                if (!point_id.equals("")) {                     // don't export point_id when it is empty
                    jsonObject.add("point_id", point_id);
                }
            }
        }
        if (zone_id != null) {
            jsonObject.add("zone_id", zone_id);
        }
        if (asset != null) {
            jsonObject.add("asset", asset);
        }
        if (frame_asset != null) {
            jsonObject.add("frame_asset", frame_asset);
        }
        if (texture_asset != null) {
            jsonObject.add("texture_asset", texture_asset);
        }
        if (position != null) {
            jsonObject.add("position", position);
        }
        if ((tracking_lost != null) && (!tracking_lost.equals(TRACKING_LOST_STOP))) {
            jsonObject.add("tracking_lost", tracking_lost);
        }
        if (text != null) {
            jsonObject.add("text", text);
        }
        if ((scale_type != null) && (!scale_type.equals(SCALE_TYPE_FIT))) {
            jsonObject.add("scale_type", scale_type);
        }
        if (points != 0) {
            jsonObject.add("points", points);
        }
        if (riddle_id != -1) {
            jsonObject.add("riddle_id", riddle_id);
        }
        // Importing a missing riddle_id_back copies riddle_id. So the key is written only when the
        // two differ, and re-import restores the same pair.
        if (riddle_id_back != riddle_id) {      // don't export if equal to riddle_id as it assumes riddle_id
            jsonObject.add("riddle_id_back", riddle_id_back);
        }
        if (circuit_id != -1) {
            jsonObject.add("circuit_id", circuit_id);
        }
        if (max_instances != 1) {
            jsonObject.add("max_instances", max_instances);
        }
        if (auto_start != 0) {
            jsonObject.add("auto_start", auto_start);
        }
        if (replay_reset != 0) {
            jsonObject.add("replay_reset", replay_reset);
        }
        if (show_icons != 1) {
            jsonObject.add("show_icons", show_icons);
        }
        if (icons_scale != 1.0f) {
            jsonObject.add("icons_scale", icons_scale);
        }
        if (post_scale != 1.0f) {
            jsonObject.add("post_scale", post_scale);
        }
        if (loop != 0) {
            jsonObject.add("loop", loop);
        }
        if (width != 0) {
            jsonObject.add("width", width);
        }
        if (height != 0) {
            jsonObject.add("height", height);
        }
        if (end_events != null) {
            jsonObject.add("end_events", end_events);
        }
        // Overlay is the one value written with no default check. Its default depends on type, so
        // writing it always keeps the value the same after re-import.
        jsonObject.add("overlay", overlay); // overlay is always exported
        if (timer != 1.0f) {
            jsonObject.add("timer", timer);
        }
        if (position_x != -1000000) {
            jsonObject.add("position_x", position_x);
        }
        if (position_y != -1000000) {
            jsonObject.add("position_y", position_y);
        }
        if (instances_index != 0) {
            jsonObject.add("instances_index", instances_index);
        }
        // The filled object is handed to the base class's exportJson, and that call's result is
        // returned.
        return super.exportJson();
    }

    /**
     * Resolves the referenced zone definition.
     **/
    @Override
    public void solveReferences(Core c) {
        super.solveReferences(c);
        // The lookup runs only while zoneDef is still null. A repeated call keeps the zone found
        // the first time, even if zone_id has changed since then.
        if ((zoneDef == null) && (zone_id != null) ) {
            zoneDef = c.getZoneDef(zone_id);
        }
    }



    // helper methods
    public boolean isPositionTap() {
        // Returns false for a null position. isPositionCenter treats null as the centred case,
        // which matches the midpoint branch in getPositionX and getPositionY.
        return position == null ? false : position.equals(POSITION_TAP);
    }
    public boolean isPositionCenter() {
        return position == null;
    }
    public boolean isSizeDefined() {
        // Width and height both default to 0, so a size counts as defined once either one is
        // positive.
        return (width > 0) || (height > 0);
    }
    public boolean isScaleTypeFit() {
        // importJson defaults scale_type to FIT. These checks and the tracking-lost checks below
        // compare that stored string directly, without a null test.
        return scale_type.equals(SCALE_TYPE_FIT);
    }
    public boolean isScaleTypeFill() {
        return scale_type.equals(SCALE_TYPE_FILL);
    }
    public boolean isScaleTypeCrop() {
        return scale_type.equals(SCALE_TYPE_CROP);
    }
    public boolean getTrasckingLostStop() {
        return tracking_lost.equals(TRACKING_LOST_STOP);
    }
    public boolean getTrasckingLostPause() {
        return tracking_lost.equals(TRACKING_LOST_PAUSE);
    }
    public boolean getTrasckingLostContinue() {
        return tracking_lost.equals(TRACKING_LOST_CONTINUE);
    }
    public boolean isOperationAdd() {
        // A null operation counts as ADD and not as SET. This matches the ADD default that
        // importJson gives.
        return operation == null ? true : operation.equals(OPERATION_ADD);
    }
    public boolean isOperationSet() {
        return operation == null ? false : operation.equals(OPERATION_SET);
    }
    public boolean isTimer() {
        return isType(TYPE_TIMER);
    }
    public boolean isImage() {
        return isType(TYPE_IMAGE);
    }
    public boolean isCheck() {
        return isType(TYPE_CHECK);
    }
    public boolean isVideo() {
        return isType(TYPE_VIDEO);
    }
    public boolean isRiddle() {
        return isType(TYPE_RIDDLE);
    }
    public boolean isCircuit() {
        return isType(TYPE_CIRCUIT);
    }
    public boolean isSound() {
        return isType(TYPE_SOUND);
    }
    public boolean is3D() {
        return isType(TYPE_3D);
    }
    public boolean isPoints() {
        return isType(TYPE_POINTS);
    }
    public boolean isWin() {
        return isType(TYPE_WIN);
    }
    public boolean isFail() {
        return isType(TYPE_FAIL);
    }
    public boolean isPopup() {
        return isType(TYPE_POPUP);
    }
    /**
     * The null guard makes every isXxx helper return false when the JSON had no type.
     */
    protected boolean isType(String t) {
        return type== null ? false : type.equals(t);
    }
    /**
     * Returns a new list. It holds the asset if the type is IMAGE or CHECK, then frame_asset, then
     * texture_asset, each added only when not null.
     */
    public ArrayList<String> getTextures() {    // includes frame_asset and texture_asset
        // getAssets matches only the current type, so at most one of the IMAGE and CHECK calls
        // adds anything. The list therefore holds at most three names.
        ArrayList<String> ret = getAssets(TYPE_IMAGE);
        ret.addAll(getAssets(TYPE_CHECK));
        if (frame_asset != null) {
            ret.add(frame_asset);
        }
        if (texture_asset != null) {
            ret.add(texture_asset);
        }
        return ret;
    }
    public ArrayList<String> getTexturesToDisplay() {    // just assets to display, without frame_asset and texture_asset
        ArrayList<String> ret = getAssets(TYPE_IMAGE);
        ret.addAll(getAssets(TYPE_CHECK));
        return ret;
    }
    public ArrayList<String> getVideos() {
        return getAssets(TYPE_VIDEO);
    }
    public ArrayList<String> getAudios() {
        return getAssets(TYPE_SOUND);
    }
    public ArrayList<String> get3Ds () {
        return getAssets(TYPE_3D);
    }
    /**
     * Returns a new list with the asset only when this action's type equals the given type and
     * asset is not null. Otherwise the list is empty. For example, a VIDEO action with asset
     * "a.mp4" gives ["a.mp4"] from getVideos and [] from getAudios.
     */
    protected ArrayList<String> getAssets(String type) {
        ArrayList<String> ret = new ArrayList<String>();
        if (this.type != null) {
            if (this.type.equals(type)) {
                if (asset != null) {
                    ret.add(asset);
                }
            }
        }
        return ret;
    }
    public boolean canStartNewInstance(Core c, int currentInstancesCount) {
        boolean ret;

        // A limit of 0 allows any number of instances. For any other limit, the count must still
        // be below it: with max_instances 2, a count of 1 allows a new instance and a count of 2
        // does not.
        if (max_instances == 0) { // this means that there is no maximum number of instances
            ret = true;
        }
        else if (currentInstancesCount < max_instances) {   // this means that the maximum number of instances hasn't been yet reached
            ret = true;
        }
        else {
            ret = false;    // the maximum number of instances has been reached. Don't create any more!!
        }

        // actions win and fail are not allowed if the game is over
        if (ret) {
            // Even when the count allows it, a WIN or FAIL action is refused once c.getOver() is
            // non-zero. Other types are not affected by this check.
            if ((isWin() && (c.getOver() != 0)) || (isFail() && (c.getOver() != 0))) {
                ret = false;
            }
        }

        return ret;
    }


    // check
    public String checkValidity(Core c) {
        // Collects the text from every check into one string, each tagged with this action's id.
        // An empty result means no check added anything.
        String ret = "";
        String reference = "action \""+ id +"\"";

        ret += CommonJsonDef.checkAuthorizedTags(jsonObject, authorizedTags, reference);
        // Type is the only check that passes false here. The position, operation, scale_type and
        // tracking_lost checks pass true.
        ret += CommonJsonDef.checkAuthorizedTagValues("type", type, authorizedTypeValues, false, reference);
        ret += CommonJsonDef.checkAuthorizedTagValues("position", position, authorizedPositionValues, true, reference);
        ret += CommonJsonDef.checkAuthorizedTagValues("operation", operation, authorizedOperationValues, true, reference);
        ret += CommonJsonDef.checkAuthorizedTagValues("scale_type", scale_type, authorizedScaleTypeValues, true, reference);
        ret += CommonJsonDef.checkAuthorizedTagValues("tracking_lost", tracking_lost, authorizedTrackingLostValues, true, reference);
        ret += c.checkEventListValidiy(end_events, reference);


        // This is checked against Core directly rather than through zoneDef, so it reports a
        // missing zone even if solveReferences has not run. Without a zone_id, no zone is checked.
        if (zone_id != null) {
            ZoneDef zone = c.getZoneDef(zone_id);
            if (zone == null) {
                ret += "[ERROR] Zone \"" + zone_id + "\" not found (referenced in " + reference + ")\n";
            }
        }

        return ret;
    }
}
