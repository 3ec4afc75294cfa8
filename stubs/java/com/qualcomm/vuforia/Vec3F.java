// Stand-in for the Vuforia SDK's Vec3F (three floats); no native code.
package com.qualcomm.vuforia;

public class Vec3F
{
    private float[] data = new float[3];

    public Vec3F(float x, float y, float z)
    {
        data[0] = x;
        data[1] = y;
        data[2] = z;
    }

    public float[] getData()
    {
        return data;
    }
}
