// Stand-in for the Vuforia SDK's Tracker: started and stopped, it tracks nothing.
package com.qualcomm.vuforia;

public class Tracker
{
    private boolean started = false;

    public boolean start()
    {
        started = true;
        return true;
    }

    public void stop()
    {
        started = false;
    }
}
