// Stand-in for the Vuforia SDK's TrackerManager: holds the initialised trackers by type.
package com.qualcomm.vuforia;

import java.util.HashMap;

public class TrackerManager
{
    private static final TrackerManager instance = new TrackerManager();

    private final HashMap<Integer, Tracker> trackers = new HashMap<Integer, Tracker>();

    public static TrackerManager getInstance()
    {
        return instance;
    }

    /**
     * Only the object tracker type exists; a tracker already initialised is returned again.
     */
    public Tracker initTracker(int type)
    {
        if (type != ObjectTracker.getClassType())
            return null;
        if (!trackers.containsKey(type))
            trackers.put(type, new ObjectTracker());
        return trackers.get(type);
    }

    public Tracker getTracker(int type)
    {
        return trackers.get(type);
    }

    public boolean deinitTracker(int type)
    {
        return trackers.remove(type) != null;
    }
}
