// Stand-in for the Vuforia SDK's TrackableResult: one target seen in a frame, with its pose.
package com.qualcomm.vuforia;

public class TrackableResult
{
    private final Trackable trackable;
    private final Matrix34F pose;

    TrackableResult(Trackable trackable, Matrix34F pose)
    {
        this.trackable = trackable;
        this.pose = pose;
    }

    public Trackable getTrackable()
    {
        return trackable;
    }

    public Matrix34F getPose()
    {
        return pose;
    }
}
