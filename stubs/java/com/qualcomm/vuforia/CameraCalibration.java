// Stand-in for the Vuforia SDK's CameraCalibration: the intrinsics of a pinhole camera (pixels).
package com.qualcomm.vuforia;

public class CameraCalibration
{
    private final Vec2F focalLength;
    private final Vec2F principalPoint;

    CameraCalibration(Vec2F focalLength, Vec2F principalPoint)
    {
        this.focalLength = focalLength;
        this.principalPoint = principalPoint;
    }

    public Vec2F getFocalLength()
    {
        return focalLength;
    }

    public Vec2F getPrincipalPoint()
    {
        return principalPoint;
    }
}
