package com.qualcomm.vuforia.samples.SampleApplication;

import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Vec2F;

/**
 * What the session calls back on the activity that runs it. The tracker calls are made only in AR
 * mode; without AR the session asks for the size of the virtual target instead.
 */
public interface SampleApplicationControl
{
    boolean doInitTrackers();

    boolean doLoadTrackersData();

    boolean doStartTrackers();

    boolean doStopTrackers();

    boolean doUnloadTrackersData();

    boolean doDeinitTrackers();

    // Called on the UI thread once initialisation ends, with null on success.
    void onInitARDone(SampleApplicationException e);

    void onQCARUpdate(State state);

    // The size of the virtual target shown without AR, in target units.
    Vec2F getWithoutARTargetSize();
}
