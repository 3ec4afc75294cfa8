// Stand-in for the Vuforia SDK's ObjectTracker: keeps its data sets and the active one.
package com.qualcomm.vuforia;

import java.util.ArrayList;

public class ObjectTracker extends Tracker
{
    private final ArrayList<DataSet> dataSets = new ArrayList<DataSet>();
    private DataSet activeDataSet = null;

    public static int getClassType()
    {
        return 1;
    }

    public DataSet createDataSet()
    {
        DataSet dataSet = new DataSet();
        dataSets.add(dataSet);
        return dataSet;
    }

    /**
     * Only a loaded data set of this tracker can be active; it replaces the one active before.
     */
    public boolean activateDataSet(DataSet dataSet)
    {
        if (!dataSets.contains(dataSet) || !dataSet.isLoaded())
            return false;
        activeDataSet = dataSet;
        return true;
    }

    public boolean deactivateDataSet(DataSet dataSet)
    {
        if (activeDataSet != dataSet)
            return false;
        activeDataSet = null;
        return true;
    }

    public DataSet getActiveDataSet()
    {
        return activeDataSet;
    }

    public boolean destroyDataSet(DataSet dataSet)
    {
        if (activeDataSet == dataSet)
            return false;
        return dataSets.remove(dataSet);
    }
}
