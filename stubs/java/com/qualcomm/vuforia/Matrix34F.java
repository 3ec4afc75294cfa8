// Stand-in for the Vuforia SDK's Matrix34F: a 3x4 pose [R|t] stored by rows; no native code.
package com.qualcomm.vuforia;

public class Matrix34F
{
    private float[] data = new float[12];

    public float[] getData()
    {
        return data;
    }

    public void setData(float[] values)
    {
        data = values.clone();
    }
}
