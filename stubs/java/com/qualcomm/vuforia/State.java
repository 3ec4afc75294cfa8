// Stand-in for the Vuforia SDK's State: the targets seen in one frame.
package com.qualcomm.vuforia;

import java.util.List;

public class State
{
    private final List<TrackableResult> results;

    State(List<TrackableResult> results)
    {
        this.results = results;
    }

    public int getNumTrackableResults()
    {
        return results.size();
    }

    public TrackableResult getTrackableResult(int index)
    {
        return results.get(index);
    }
}
