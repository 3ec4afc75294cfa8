// Stand-in for the Vuforia SDK's Vec2I (two ints); no native code.
package com.qualcomm.vuforia;

public class Vec2I
{
    private int[] data = new int[2];

    public Vec2I(int x, int y)
    {
        data[0] = x;
        data[1] = y;
    }

    public int[] getData()
    {
        return data;
    }
}
