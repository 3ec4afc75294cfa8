// Stand-in for the Vuforia sample framework's SampleApplicationException: an error code and its text.
package com.qualcomm.vuforia.samples.SampleApplication;

public class SampleApplicationException extends Exception
{
    public static final int INITIALIZATION_FAILURE = 0;
    public static final int LOADING_TRACKERS_FAILURE = 1;
    public static final int UNLOADING_TRACKERS_FAILURE = 2;
    public static final int TRACKERS_INITIALIZATION_FAILURE = 3;
    public static final int TRACKERS_DEINITIALIZATION_FAILURE = 4;
    public static final int CAMERA_INITIALIZATION_FAILURE = 5;

    private final int mCode;
    private final String mString;

    public SampleApplicationException(int code, String description)
    {
        super(description);
        mCode = code;
        mString = description;
    }

    public int getCode()
    {
        return mCode;
    }

    public String getString()
    {
        return mString;
    }
}
