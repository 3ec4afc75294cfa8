package com.qualcomm.vuforia.samples.VideoPlayback.app.VideoPlayback;

import android.opengl.GLSurfaceView;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.oblavan.argame.engine.ActionInstanceDef;
import com.oblavan.argame.engine.Core;
import com.oblavan.argame.engine.TargetTap;
import com.oblavan.base.Settings;
import com.qualcomm.vuforia.CameraCalibration;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.ImageTarget;
import com.qualcomm.vuforia.Matrix34F;
import com.qualcomm.vuforia.Renderer;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.TrackableResult;
import com.qualcomm.vuforia.Vec2F;
import com.qualcomm.vuforia.Vec3F;
import com.qualcomm.vuforia.VideoMode;
import com.qualcomm.vuforia.samples.SampleApplication.SampleApplicationSession;
import com.qualcomm.vuforia.samples.SampleApplication.utils.Texture;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.opengles.GL10;

/**
 * Renders the AR view and plays the activity's core, one step per frame.
 *
 * Targets: with AR, each target the frame sees is mapped to its index by name, with its pose and
 * half size. Without AR, target 0 is a virtual target of getWithoutARTargetSize(), fitted to the
 * screen, panned by scroll and zoomed by zoomScaleFactor; its pose is made so that the activity's
 * projection (getScreenPoint) lands where it is shown. Target coordinates are centred, y up, in
 * target units; the core's are 0..1 from the top left, y down.
 *
 * Actions: an IDLE action in view (zoneless ones always are) is started once and handed on by type
 * (popup, sound, riddle, circuit, video). A done action (WAIT_END) is ended, running its end events,
 * once it has been in view for its timer. Every core call is made under coreDataAccessLock, and
 * calls to the activity's views are posted to the UI thread.
 *
 * Drawing: nothing is drawn.
 */
public class VideoPlaybackRenderer implements GLSurfaceView.Renderer
{
    private static final int NUM_TARGETS_MAX = VideoPlayback.NUM_TARGETS_MAX;
    private static final float ZOOM_MIN = 1.0f;
    private static final float ZOOM_MAX = 10.0f;

    public boolean mIsActive = false;

    public Lock coreDataAccessLock = new ReentrantLock();

    // CHECK action instance id -> its point in its target's coordinates, for the targets in view.
    public HashMap<String, Vec3F> checkPositions = new HashMap<String, Vec3F>();

    public Matrix34F[] poseMatrix = new Matrix34F[NUM_TARGETS_MAX];

    // Half the width and height of each target, in target units.
    public Vec2F[] targetPositiveDimensions = new Vec2F[NUM_TARGETS_MAX];

    // VIDEO action instance id -> its player. The activity releases and clears them on pause; they
    // are made again when needed.
    public ConcurrentHashMap<String, VideoPlayerHelper> videoPlayerHelpers = new ConcurrentHashMap<String, VideoPlayerHelper>();

    private final VideoPlayback mActivity;
    private final SampleApplicationSession vuforiaAppSession;
    private final boolean mWithoutAR;
    private final Handler mUiHandler = new Handler(Looper.getMainLooper());
    private Vector<Texture> mTextures;

    private final boolean[] mTracked = new boolean[NUM_TARGETS_MAX];
    private final boolean[] mAcquiredNow = new boolean[NUM_TARGETS_MAX];
    private HashMap<String, Long> mWaitEndSince = new HashMap<String, Long>();
    private ArrayList<ActionInstanceDef> mFullScreenImages = new ArrayList<ActionInstanceDef>();

    // Screen = mScreenOrigin + (matrix) * camera point; mScreenToCamera is the inverse matrix.
    private float[] mScreenOrigin = null;
    private float[] mScreenToCamera = null;

    // Without AR: the view of the virtual target.
    private float mPanX = 0;
    private float mPanY = 0;
    private float mZoom = 1.0f;

    public VideoPlaybackRenderer(VideoPlayback activity, SampleApplicationSession session, boolean withoutAR)
    {
        mActivity = activity;
        vuforiaAppSession = session;
        mWithoutAR = withoutAR;
        for (int i = 0; i < NUM_TARGETS_MAX; i++)
        {
            poseMatrix[i] = new Matrix34F();
            targetPositiveDimensions[i] = new Vec2F(0, 0);
        }
    }

    public void setTextures(Vector<Texture> textures)
    {
        mTextures = textures;
    }

    @Override
    public void onSurfaceCreated(GL10 gl, EGLConfig config)
    {
    }

    @Override
    public void onSurfaceChanged(GL10 gl, int width, int height)
    {
    }

    @Override
    public void onDrawFrame(GL10 gl)
    {
        if (!mIsActive)
            return;
        coreDataAccessLock.lock();
        try
        {
            updateTargets();
            driveActions();
        }
        finally
        {
            coreDataAccessLock.unlock();
        }
    }

    /**
     * Taps every target in view at the screen point, in its 0..1 coordinates. A video whose zone is
     * tapped is paused or played.
     */
    public void manageTap(float x, float y)
    {
        coreDataAccessLock.lock();
        try
        {
            if (!mIsActive)
                return;
            if (mWithoutAR && mTracked[0])
                updateVirtualTarget();
            ArrayList<TargetTap> taps = new ArrayList<TargetTap>();
            for (int index = 0; index < NUM_TARGETS_MAX; index++)
            {
                float[] point = mTracked[index] ? screenToTarget(index, x, y) : null;
                if (point != null)
                    taps.add(new TargetTap(index, point[0], point[1]));
            }
            if (taps.isEmpty())
                return;
            mActivity.core.tap(taps);
            for (TargetTap tap : taps)
            {
                for (ActionInstanceDef a : mActivity.core.getActionInstancesForTargetIndex(tap.target_index))
                {
                    if (a.isVideo() && a.isActive() && a.getZoneDef().getRect().tapInRect(tap.x, tap.y))
                        toggleVideo(a);
                }
            }
        }
        finally
        {
            coreDataAccessLock.unlock();
        }
    }

    // Without AR, moves the virtual target by the finger's move (dx, dy: previous minus current).
    public void scroll(float dx, float dy)
    {
        if (!mWithoutAR)
            return;
        coreDataAccessLock.lock();
        mPanX -= dx;
        mPanY -= dy;
        coreDataAccessLock.unlock();
    }

    // Without AR, zooms the virtual target about the screen centre by factor (relative to the last).
    public void zoomScaleFactor(float factor)
    {
        if (!mWithoutAR)
            return;
        coreDataAccessLock.lock();
        float zoom = Math.max(ZOOM_MIN, Math.min(ZOOM_MAX, mZoom * factor));
        mPanX *= zoom / mZoom;
        mPanY *= zoom / mZoom;
        mZoom = zoom;
        coreDataAccessLock.unlock();
    }

    /**
     * Finds the targets in view and their poses, and raises the tracking events when the first
     * target comes into view or the last one leaves it.
     */
    private void updateTargets()
    {
        updateScreenMapping();
        boolean[] seen = new boolean[NUM_TARGETS_MAX];
        if (mWithoutAR)
        {
            seen[0] = updateVirtualTarget();
        }
        else
        {
            State state = Renderer.getInstance().begin();
            for (int r = 0; r < state.getNumTrackableResults(); r++)
            {
                TrackableResult result = state.getTrackableResult(r);
                Integer index = mActivity.targetIndexesByName.get(result.getTrackable().getName());
                if (index == null || index < 0 || index >= NUM_TARGETS_MAX)
                    continue;
                seen[index] = true;
                poseMatrix[index] = result.getPose();
                if (result.getTrackable() instanceof ImageTarget)
                {
                    float[] size = ((ImageTarget) result.getTrackable()).getSize().getData();
                    targetPositiveDimensions[index].setData(new float[] {size[0] / 2, size[1] / 2});
                }
            }
            Renderer.getInstance().end();
        }

        boolean any = false;
        for (int i = 0; i < NUM_TARGETS_MAX; i++)
        {
            mAcquiredNow[i] = seen[i] && !mTracked[i];
            mTracked[i] = seen[i];
            any |= seen[i];
        }
        if (any && !mActivity.acquired)
        {
            mActivity.acquired = true;
            mActivity.core.executeTrackingAcquiredEvents();
        }
        else if (!any && mActivity.acquired)
        {
            mActivity.acquired = false;
            mActivity.core.executeTrackingLostEvents();
        }
    }

    /**
     * Steps every action instance, and lists the checks and full-screen images in view.
     */
    private void driveActions()
    {
        Core core = mActivity.core;
        long now = SystemClock.uptimeMillis();
        HashMap<String, Long> waitEndSince = new HashMap<String, Long>();
        ArrayList<ActionInstanceDef> fullScreenImages = new ArrayList<ActionInstanceDef>();
        checkPositions.clear();
        for (int index = -1; index < NUM_TARGETS_MAX; index++)
        {
            boolean inView = index < 0 || mTracked[index];
            for (ActionInstanceDef a : core.getActionInstancesForTargetIndex(index))
            {
                // An earlier step of this frame may have cleared it.
                if (!a.isActive())
                    continue;
                if (a.isVideo())
                    driveVideo(a, inView, index >= 0 && mAcquiredNow[index]);
                else if (inView && !a.isStarted())
                    start(a);
                if (!inView)
                    continue;
                if (a.isWaitingEnd())
                {
                    Long since = mWaitEndSince.get(a.id);
                    if (since == null)
                        since = now;
                    if (now - since >= a.getTimer() * 1000)
                        core.endEvent(a);
                    else
                        waitEndSince.put(a.id, since);
                }
                if (!a.isActive())
                    continue;
                if (a.isImage() && a.isOverlay())
                    fullScreenImages.add(a);
                if (a.isCheck() && index >= 0)
                    checkPositions.put(a.id, targetPoint(index, a.getPositionX(), a.getPositionY()));
            }
        }
        mWaitEndSince = waitEndSince;
        updateFullScreenImages(fullScreenImages);
    }

    private void start(final ActionInstanceDef a)
    {
        Core core = mActivity.core;
        core.setStarted(a);
        if (a.isPopup())
        {
            final String text = a.getActionDef().getText();
            post(new Runnable() { public void run() { mActivity.showPopup(text); } });
            core.doneWaitEnd(a);
        }
        else if (a.isSound())
        {
            // Done when the activity hears the sound is over.
            post(new Runnable() { public void run() { mActivity.playSound(a); } });
        }
        else if (a.isRiddle())
        {
            // Ended by the riddle's result when the activity is opened again.
            post(new Runnable() { public void run() { mActivity.startChallenge(a); } });
        }
        else if (a.isCircuit())
        {
            post(new Runnable() { public void run() { mActivity.startCircuit(a); } });
            core.doneWaitEnd(a);
        }
        else
        {
            core.doneWaitEnd(a);
        }
    }

    /**
     * A video starts when first in view and plays at once if auto_start. Out of view it stops,
     * pauses or goes on as its tracking_lost says; back in view, an auto_start video plays again.
     * It is done when its player reaches the end.
     */
    private void driveVideo(ActionInstanceDef a, boolean inView, boolean acquiredNow)
    {
        VideoPlayerHelper helper = videoPlayerHelpers.get(a.id);
        if (helper == null)
        {
            String asset = a.getActionDef().getAsset();
            helper = new VideoPlayerHelper();
            helper.load(asset == null ? "" : Settings.getInstance().getFilesDirectory(asset).getPath(),
                    a.getActionDef().getLoop() == 1);
            videoPlayerHelpers.put(a.id, helper);
            acquiredNow = true;
        }
        if (!inView)
        {
            if (a.getTrasckingLostStop())
                helper.stop();
            else if (a.getTrasckingLostPause())
                helper.pause();
            return;
        }
        boolean autoStart = a.getActionDef().getAutoStart() == 1;
        if (!a.isStarted())
        {
            mActivity.core.setStarted(a);
            if (autoStart)
                play(helper);
        }
        else if (acquiredNow && autoStart && !a.isDone() && helper.getStatus() != VideoPlayerHelper.MEDIA_STATE.PLAYING)
        {
            play(helper);
        }
        if (!a.isDone() && helper.getStatus() == VideoPlayerHelper.MEDIA_STATE.REACHED_END)
            mActivity.core.doneWaitEnd(a);
    }

    // An ended video plays again only if its action replays (replay_reset).
    private void toggleVideo(ActionInstanceDef a)
    {
        VideoPlayerHelper helper = videoPlayerHelpers.get(a.id);
        if (helper == null)
            return;
        if (helper.getStatus() == VideoPlayerHelper.MEDIA_STATE.PLAYING)
        {
            helper.pause();
            return;
        }
        if (a.isEnded())
            a.replay();
        if (!a.isDone())
            play(helper);
    }

    private void play(VideoPlayerHelper helper)
    {
        mActivity.pauseAll(helper);
        helper.play();
    }

    private void updateFullScreenImages(ArrayList<ActionInstanceDef> shown)
    {
        final ArrayList<ActionInstanceDef> add = new ArrayList<ActionInstanceDef>(shown);
        add.removeAll(mFullScreenImages);
        final ArrayList<ActionInstanceDef> remove = new ArrayList<ActionInstanceDef>(mFullScreenImages);
        remove.removeAll(shown);
        mFullScreenImages = shown;
        if (!add.isEmpty() || !remove.isEmpty())
            post(new Runnable() { public void run() { mActivity.showFullScreenImages(add, remove); } });
    }

    private void post(Runnable runnable)
    {
        mUiHandler.post(runnable);
    }

    /**
     * The activity maps camera pixels to the screen with an affine map (cameraPointToScreenPoint);
     * it is read from three camera points and inverted.
     */
    private void updateScreenMapping()
    {
        VideoMode vm = CameraDevice.getInstance().getVideoMode(CameraDevice.MODE.MODE_DEFAULT);
        float[] origin = mActivity.cameraPointToScreenPoint(new Vec2F(0, 0)).getData();
        float[] alongU = mActivity.cameraPointToScreenPoint(new Vec2F(vm.getWidth(), 0)).getData();
        float[] alongV = mActivity.cameraPointToScreenPoint(new Vec2F(0, vm.getHeight())).getData();
        float a = (alongU[0] - origin[0]) / vm.getWidth();
        float b = (alongV[0] - origin[0]) / vm.getHeight();
        float c = (alongU[1] - origin[1]) / vm.getWidth();
        float d = (alongV[1] - origin[1]) / vm.getHeight();
        float det = a * d - b * c;
        mScreenOrigin = origin;
        mScreenToCamera = det == 0 ? null : new float[] {d / det, -b / det, -c / det, a / det};
    }

    /**
     * The camera ray through a screen point, as the point it reaches at depth 1; null while the
     * screen has no size.
     */
    private float[] screenToRay(float x, float y)
    {
        if (mScreenToCamera == null)
            return null;
        float dx = x - mScreenOrigin[0];
        float dy = y - mScreenOrigin[1];
        float u = mScreenToCamera[0] * dx + mScreenToCamera[1] * dy;
        float v = mScreenToCamera[2] * dx + mScreenToCamera[3] * dy;
        CameraCalibration calibration = CameraDevice.getInstance().getCameraCalibration();
        float[] f = calibration.getFocalLength().getData();
        float[] c = calibration.getPrincipalPoint().getData();
        return new float[] {(u - c[0]) / f[0], (v - c[1]) / f[1], 1};
    }

    /**
     * Fits the virtual target to the screen, then pans and zooms it, and sets the pose that shows
     * it there. Returns false when there is no target size or screen.
     */
    private boolean updateVirtualTarget()
    {
        Vec2F targetSize = vuforiaAppSession.getWithoutARTargetSize();
        if (targetSize == null || targetSize.getData()[0] <= 0 || targetSize.getData()[1] <= 0)
            return false;
        float width = targetSize.getData()[0];
        float height = targetSize.getData()[1];
        targetPositiveDimensions[0].setData(new float[] {width / 2, height / 2});

        float scale = Math.min(vuforiaAppSession.getScreenWidth() / width, vuforiaAppSession.getScreenHeight() / height) * mZoom;
        float centreX = vuforiaAppSession.getScreenWidth() / 2.0f + mPanX;
        float centreY = vuforiaAppSession.getScreenHeight() / 2.0f + mPanY;
        // The screen points of the target's centre, one unit to its right and one unit up.
        float[] centre = screenToRay(centreX, centreY);
        float[] right = screenToRay(centreX + scale, centreY);
        float[] up = screenToRay(centreX, centreY - scale);
        if (centre == null || scale <= 0)
            return false;
        poseMatrix[0].setData(new float[] {
                right[0] - centre[0], up[0] - centre[0], 0, centre[0],
                right[1] - centre[1], up[1] - centre[1], 0, centre[1],
                0, 0, 1, 1});
        return true;
    }

    /**
     * The point of the target's plane seen at a screen point, in the target's 0..1 coordinates;
     * null when it cannot be found.
     */
    private float[] screenToTarget(int index, float x, float y)
    {
        float[] ray = screenToRay(x, y);
        float[] half = targetPositiveDimensions[index].getData();
        if (ray == null || half[0] <= 0 || half[1] <= 0)
            return null;
        // Solves X * column0 + Y * column1 - depth * ray = -translation (Cramer's rule).
        float[] m = poseMatrix[index].getData();
        float[] c0 = {m[0], m[4], m[8]};
        float[] c1 = {m[1], m[5], m[9]};
        float[] c2 = {-ray[0], -ray[1], -ray[2]};
        float[] rhs = {-m[3], -m[7], -m[11]};
        float det = determinant(c0, c1, c2);
        if (det == 0)
            return null;
        float targetX = determinant(rhs, c1, c2) / det;
        float targetY = determinant(c0, rhs, c2) / det;
        return new float[] {0.5f + targetX / (2 * half[0]), 0.5f - targetY / (2 * half[1])};
    }

    private static float determinant(float[] a, float[] b, float[] c)
    {
        return a[0] * (b[1] * c[2] - b[2] * c[1]) - b[0] * (a[1] * c[2] - a[2] * c[1]) + c[0] * (a[1] * b[2] - a[2] * b[1]);
    }

    // A point given in the core's 0..1 coordinates of a target, in the target's own coordinates.
    private Vec3F targetPoint(int index, float x, float y)
    {
        float[] half = targetPositiveDimensions[index].getData();
        return new Vec3F((x - 0.5f) * 2 * half[0], (0.5f - y) * 2 * half[1], 0);
    }
}
