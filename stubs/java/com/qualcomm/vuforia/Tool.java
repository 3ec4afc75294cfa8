// Stand-in for the Vuforia SDK's Tool: the pinhole projection of a point of a target into camera pixels.
package com.qualcomm.vuforia;

public class Tool
{
    /**
     * Moves the point into camera space with the pose (rows of [R|t]) and divides by depth.
     */
    public static Vec2F projectPoint(CameraCalibration calibration, Matrix34F pose, Vec3F point)
    {
        float[] m = pose.getData();
        float[] p = point.getData();
        float x = m[0] * p[0] + m[1] * p[1] + m[2] * p[2] + m[3];
        float y = m[4] * p[0] + m[5] * p[1] + m[6] * p[2] + m[7];
        float z = m[8] * p[0] + m[9] * p[1] + m[10] * p[2] + m[11];
        float[] f = calibration.getFocalLength().getData();
        float[] c = calibration.getPrincipalPoint().getData();
        return new Vec2F(f[0] * x / z + c[0], f[1] * y / z + c[1]);
    }
}
