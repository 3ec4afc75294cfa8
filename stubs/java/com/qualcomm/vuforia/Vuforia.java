// Stand-in for the Vuforia SDK's Vuforia class: initialisation state and hints, no native engine.
package com.qualcomm.vuforia;

import java.util.HashMap;

public class Vuforia
{
    private static boolean initialized = false;
    private static final HashMap<Integer, Integer> hints = new HashMap<Integer, Integer>();

    /**
     * Returns the progress of the initialisation, 100 once done.
     */
    public static int init()
    {
        initialized = true;
        return 100;
    }

    public static void deinit()
    {
        initialized = false;
    }

    public static boolean requiresAlpha()
    {
        return false;
    }

    public static boolean setHint(int hint, int value)
    {
        hints.put(hint, value);
        return true;
    }
}
