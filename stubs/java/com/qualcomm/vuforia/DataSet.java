// Stand-in for the Vuforia SDK's DataSet: loading checks that the data set file can be read.
package com.qualcomm.vuforia;

import java.io.File;

public class DataSet
{
    public static final class STORAGE_TYPE
    {
        public static final int STORAGE_ABSOLUTE = 2;
    }

    private boolean loaded = false;

    /**
     * Only absolute paths are served by the stand-in.
     */
    public boolean load(String path, int storageType)
    {
        loaded = storageType == STORAGE_TYPE.STORAGE_ABSOLUTE && new File(path).canRead();
        return loaded;
    }

    boolean isLoaded()
    {
        return loaded;
    }
}
