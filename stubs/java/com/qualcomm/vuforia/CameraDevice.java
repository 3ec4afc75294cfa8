// Stand-in for the Vuforia SDK's CameraDevice: a camera that opens and runs without delivering images.
package com.qualcomm.vuforia;

public class CameraDevice
{
    public static final class CAMERA
    {
        public static final int CAMERA_DEFAULT = 0;
    }

    public static final class MODE
    {
        public static final int MODE_DEFAULT = -1;
    }

    public static final class FOCUS_MODE
    {
        public static final int FOCUS_MODE_CONTINUOUSAUTO = 2;
    }

    private static final CameraDevice instance = new CameraDevice();

    // The stand-in camera has one landscape video mode of 640x480.
    private final VideoMode videoMode = new VideoMode(640, 480);
    private int camera = -1;
    private boolean started = false;
    private int focusMode = 0;

    public static CameraDevice getInstance()
    {
        return instance;
    }

    public boolean init(int camera)
    {
        this.camera = camera;
        return true;
    }

    public boolean deinit()
    {
        camera = -1;
        started = false;
        return true;
    }

    public boolean start()
    {
        started = camera >= 0;
        return started;
    }

    public boolean stop()
    {
        boolean wasStarted = started;
        started = false;
        return wasStarted;
    }

    /**
     * Refused while no camera is open, as there is nothing to focus.
     */
    public boolean setFocusMode(int focusMode)
    {
        if (camera < 0)
            return false;
        this.focusMode = focusMode;
        return true;
    }

    public VideoMode getVideoMode(int mode)
    {
        return videoMode;
    }

    /**
     * The principal point is the image centre and the focal length is the image width.
     */
    public CameraCalibration getCameraCalibration()
    {
        return new CameraCalibration(new Vec2F(videoMode.getWidth(), videoMode.getWidth()),
                new Vec2F(videoMode.getWidth() / 2.0f, videoMode.getHeight() / 2.0f));
    }
}
