/*
 * Drives one AR session through initAR, then startAR, with pauseAR and resumeAR in between and
 * stopAR at the close, and keeps the screen size and orientation that callers read through the
 * getters. initAR must come first, because it stores the activity that updateScreen reads. Two
 * flags tie the calls together: mStarted records that startAR ran, so resumeAR knows whether to
 * reopen the camera, and mCameraRunning keeps stopCamera from stopping a camera twice. The
 * without-AR flag is fixed at construction and turns the Vuforia, tracker and camera start and
 * stop calls into no-ops or plain success, while the video background is still configured.
 */
package com.qualcomm.vuforia.samples.SampleApplication;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.Renderer;
import com.qualcomm.vuforia.Vec2F;
import com.qualcomm.vuforia.Vec2I;
import com.qualcomm.vuforia.VideoBackgroundConfig;
import com.qualcomm.vuforia.VideoMode;
import com.qualcomm.vuforia.Vuforia;

/**
 * Runs the AR life cycle for its control: Vuforia, the trackers and the camera. Without AR no
 * camera or tracker is used, and initialisation still ends with onInitARDone(null), so the scene is
 * played on a virtual target of the control's getWithoutARTargetSize(). In both modes the video
 * background is laid over the screen, as the projection of targets to the screen goes through it.
 */
public class SampleApplicationSession
{
    private static final String LOGTAG = "SampleAppSession";

    private final SampleApplicationControl mSessionControl;
    private final boolean mWithoutAR;

    /**
     * Set by initAR; updateScreen, and so onConfigurationChanged, dereference it, so neither may
     * run before initAR.
     */
    private Activity mActivity;
    /**
     * True from startAR until stopAR; pauseAR leaves it set, so the next resumeAR can restart the
     * camera.
     */
    private boolean mStarted = false;
    /**
     * True only once the camera has started and doStartTrackers has been called; it guards
     * stopCamera against a second stop and resumeAR against a second start.
     */
    private boolean mCameraRunning = false;
    /**
     * Remembered by startAR so that resumeAR reopens the same camera.
     */
    private int mCamera = CameraDevice.CAMERA.CAMERA_DEFAULT;
    private int mScreenWidth = 0;
    private int mScreenHeight = 0;
    /**
     * Any orientation other than landscape counts as portrait, including an undefined one.
     */
    private boolean mIsPortrait = true;

    public SampleApplicationSession(SampleApplicationControl sessionControl, boolean withoutAR)
    {
        mSessionControl = sessionControl;
        mWithoutAR = withoutAR;
    }

    /**
     * Initialises off the UI thread (loading the data set reads a file) and reports on the UI
     * thread.
     */
    public void initAR(Activity activity, int screenOrientation)
    {
        mActivity = activity;
        mActivity.setRequestedOrientation(screenOrientation);
        mActivity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,
                WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        updateScreen();

        if (mWithoutAR)
        {
            // Posted rather than called directly, so the control gets the callback on the UI
            // thread after initAR has returned, as it does in AR mode.
            new Handler(Looper.getMainLooper()).post(new Runnable()
            {
                @Override
                public void run()
                {
                    mSessionControl.onInitARDone(null);
                }
            });
            return;
        }

        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                SampleApplicationException error = null;
                int progress;
                // The loop ends once init returns 100 or more, or a negative value, which is
                // treated as failure.
                do
                {
                    progress = Vuforia.init();
                } while (progress >= 0 && progress < 100);
                // The steps run in order and stop at the first failure: trackers are initialised
                // only after Vuforia is, and data is loaded only into initialised trackers. The
                // error reported is the first one met.
                if (progress < 0)
                    error = new SampleApplicationException(SampleApplicationException.INITIALIZATION_FAILURE,
                            "Failed to initialize Vuforia.");
                else if (!mSessionControl.doInitTrackers())
                    error = new SampleApplicationException(SampleApplicationException.TRACKERS_INITIALIZATION_FAILURE,
                            "Failed to initialize trackers.");
                else if (!mSessionControl.doLoadTrackersData())
                    error = new SampleApplicationException(SampleApplicationException.LOADING_TRACKERS_FAILURE,
                            "Failed to load tracker data.");
                // A final copy is needed because the inner Runnable captures it.
                final SampleApplicationException result = error;
                mActivity.runOnUiThread(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        mSessionControl.onInitARDone(result);
                    }
                });
            }
        }, LOGTAG).start();
    }

    public void startAR(int camera) throws SampleApplicationException
    {
        mCamera = camera;
        // Set even without AR, and before the camera can fail to open. After such a failure
        // mCameraRunning stays false, so a later resumeAR retries startAR with the same camera.
        mStarted = true;
        if (mWithoutAR)
            return;

        if (!CameraDevice.getInstance().init(camera))
            throw new SampleApplicationException(SampleApplicationException.CAMERA_INITIALIZATION_FAILURE,
                    "Unable to open camera device: " + camera);
        // Configured between opening and starting the camera, from the opened camera's default
        // video mode.
        configureVideoBackground();
        if (!CameraDevice.getInstance().start())
            throw new SampleApplicationException(SampleApplicationException.CAMERA_INITIALIZATION_FAILURE,
                    "Unable to start camera device: " + camera);
        // Its result is ignored; the camera counts as running once it has started.
        mSessionControl.doStartTrackers();
        mCameraRunning = true;
    }

    public void stopAR() throws SampleApplicationException
    {
        if (mWithoutAR)
        {
            mStarted = false;
            return;
        }
        // The camera and trackers stop before the tracker data is unloaded and the trackers are
        // torn down.
        stopCamera();
        mStarted = false;

        // Both teardown steps and Vuforia.deinit run before either failure is thrown, so a failed
        // unload still deinitialises Vuforia. When both steps fail, only the unload error is
        // reported.
        boolean unloaded = mSessionControl.doUnloadTrackersData();
        boolean deinitialized = mSessionControl.doDeinitTrackers();
        Vuforia.deinit();
        if (!unloaded)
            throw new SampleApplicationException(SampleApplicationException.UNLOADING_TRACKERS_FAILURE,
                    "Failed to unload trackers' data");
        if (!deinitialized)
            throw new SampleApplicationException(SampleApplicationException.TRACKERS_DEINITIALIZATION_FAILURE,
                    "Failed to deinitialize trackers");
    }

    // The camera restarts on resume only if the session was started.
    public void resumeAR() throws SampleApplicationException
    {
        // mCameraRunning keeps a resume that follows no pause from opening the camera again.
        if (!mWithoutAR && mStarted && !mCameraRunning)
            startAR(mCamera);
    }

    public void pauseAR() throws SampleApplicationException
    {
        // mStarted stays set, so the next resumeAR restarts the camera.
        if (!mWithoutAR)
            stopCamera();
    }

    public void onConfigurationChanged()
    {
        updateScreen();
    }

    private void stopCamera()
    {
        // Trackers stop before the camera, and only if startAR got far enough to start them.
        if (mCameraRunning)
        {
            mSessionControl.doStopTrackers();
            CameraDevice.getInstance().stop();
            CameraDevice.getInstance().deinit();
            mCameraRunning = false;
        }
    }

    private void updateScreen()
    {
        DisplayMetrics metrics = new DisplayMetrics();
        mActivity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        mScreenWidth = metrics.widthPixels;
        mScreenHeight = metrics.heightPixels;
        mIsPortrait = mActivity.getResources().getConfiguration().orientation != Configuration.ORIENTATION_LANDSCAPE;
        configureVideoBackground();
    }

    /**
     * The camera image, turned upright in portrait, is scaled to cover the screen, keeping its
     * aspect, and centred.
     */
    private void configureVideoBackground()
    {
        VideoMode vm = CameraDevice.getInstance().getVideoMode(CameraDevice.MODE.MODE_DEFAULT);
        // In portrait the camera's width and height are swapped, because the image is shown turned
        // upright.
        float imageWidth = mIsPortrait ? vm.getHeight() : vm.getWidth();
        float imageHeight = mIsPortrait ? vm.getWidth() : vm.getHeight();
        // The larger ratio covers the screen and lets the overflow be cropped. For example, a
        // 1280x720 image on a 1080x1920 portrait screen becomes 720x1280, and max(1.5, 1.5) gives
        // 1080x1920. On a 1080x2160 screen, max(1.5, 1.6875) gives 1215x2160, which is 135 pixels
        // wider than the screen.
        float scale = Math.max(mScreenWidth / imageWidth, mScreenHeight / imageHeight);

        VideoBackgroundConfig config = new VideoBackgroundConfig();
        // The position is an offset, so zero keeps the scaled image centred on the screen.
        config.setPosition(new Vec2I(0, 0));
        config.setSize(new Vec2I(Math.round(imageWidth * scale), Math.round(imageHeight * scale)));
        Renderer.getInstance().setVideoBackgroundConfig(config);
    }

    public int getScreenWidth()
    {
        return mScreenWidth;
    }

    public int getScreenHeight()
    {
        return mScreenHeight;
    }

    public boolean isPortrait()
    {
        return mIsPortrait;
    }

    // The control's virtual target size without AR, null with AR.
    public Vec2F getWithoutARTargetSize()
    {
        return mWithoutAR ? mSessionControl.getWithoutARTargetSize() : null;
    }
}
