// Stand-in for the Vuforia SDK's Trackable: a named target.
package com.qualcomm.vuforia;

public class Trackable
{
    private final String name;

    Trackable(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }
}
