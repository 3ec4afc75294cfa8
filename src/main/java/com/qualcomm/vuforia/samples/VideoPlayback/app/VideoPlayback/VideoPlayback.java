/*
 * Runs an augmented-reality screen for one riddle answer. The static launcher checks the hardware
 * and starts the activity. onCreate builds a game-logic Core from the answer's JSON or saved state
 * and loads textures. The AR session, which receives this activity as its
 * SampleApplicationControl, drives the tracker hooks and onInitARDone, which creates the GL view
 * and the renderer. While running, a 200 ms timer reads renderer-computed 3D positions under the
 * renderer's lock, projects them to screen pixels to place overlay images, and polls Core for a
 * win or loss that restyles the close button. On pause the result is reported to the answer
 * controller, and finish writes Core's state back into the answer so a later launch resumes from
 * it.
 */
package com.qualcomm.vuforia.samples.VideoPlayback.app.VideoPlayback;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ConfigurationInfo;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PointF;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Switch;
import android.widget.Toast;

import com.oblavan.argame.engine.ActionInstanceDef;
import com.oblavan.argame.engine.Core;
import com.oblavan.base.AppManager;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.AudioPlayerManager;
import com.oblavan.base.components.AudioPlayerManagerListener;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.RiddleAnswerController;
import com.oblavan.base.network.CircuitDownloader;
import com.qualcomm.vuforia.CameraCalibration;
import com.qualcomm.vuforia.CameraDevice;
import com.qualcomm.vuforia.DataSet;
import com.qualcomm.vuforia.Matrix34F;
import com.qualcomm.vuforia.ObjectTracker;
import com.qualcomm.vuforia.Renderer;
import com.qualcomm.vuforia.State;
import com.qualcomm.vuforia.Tool;
import com.qualcomm.vuforia.Tracker;
import com.qualcomm.vuforia.TrackerManager;
import com.qualcomm.vuforia.Vec2F;
import com.qualcomm.vuforia.Vec3F;
import com.qualcomm.vuforia.VideoBackgroundConfig;
import com.qualcomm.vuforia.VideoMode;
import com.qualcomm.vuforia.Vuforia;
import com.qualcomm.vuforia.samples.SampleApplication.SampleApplicationControl;
import com.qualcomm.vuforia.samples.SampleApplication.SampleApplicationException;
import com.qualcomm.vuforia.samples.SampleApplication.SampleApplicationSession;
import com.qualcomm.vuforia.samples.SampleApplication.utils.LoadingDialogHandler;
import com.qualcomm.vuforia.samples.SampleApplication.utils.SampleApplicationGLView;
import com.qualcomm.vuforia.samples.SampleApplication.utils.Texture;

import common.utils.Files;
import common.utils.M;
import common.utils.eventLogger.EventLogger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Vector;

// The AR activity for the VideoPlayback sample.
public class VideoPlayback extends Activity implements
        SampleApplicationControl, AudioPlayerManagerListener, CircuitDownloader.ResultCircuit
{
    private static final String LOGTAG = "VideoPlayback";
    
    /**
     * Created in onCreate with the withoutAR flag and given this activity as its control object;
     * it owns the AR lifecycle (initAR, resumeAR, pauseAR, stopAR) and supplies the screen size
     * and orientation used for projection.
     */
    SampleApplicationSession vuforiaAppSession;
    
    /**
     * Always this activity; onActivityResult uses it to force portrait orientation again.
     */
    Activity mActivity;
    
    // Helpers to detect scroll, tap and pinch gestures:
    private GestureDetector mGestureDetector = null;
    private ScaleGestureDetector mScaleGestureDetector = null;
    
    // The view we add video texture to:
    private SampleApplicationGLView mGlView;
    
    /**
     * Null until onInitARDone succeeds and calls initApplicationAR, so every method that can run
     * earlier (onResume, onPause, onDestroy, pauseAll) checks it before use.
     */
    private VideoPlaybackRenderer mRenderer;

    /**
     * initApplicationAR zeroes targetPositiveDimensions for indices 0 to 19, so the renderer's
     * array must hold at least this many entries.
     */
    public static final int NUM_TARGETS_MAX = 20;

    /**
     * The order is fixed and the renderer receives it by index: 7 built-in assets, then Core's
     * textures, then JDPempty padding up to 100 entries.
     */
    private Vector<Texture> mTextures;

    /**
     * The single data set created and activated in doLoadTrackersData and torn down in
     * doUnloadTrackersData.
     */
    DataSet dataSetStonesAndChips = null;

    private boolean mFlash = false;
    /**
     * Becomes true only when onInitARDone gets continuous autofocus from the camera; onResume then
     * asks for that focus mode again.
     */
    private boolean mContAutofocus = false;
    private boolean mExtendedTracking = false;
    private boolean mPlayFullscreenVideo = false;

    private View mFlashOptionView;

    /**
     * Overlay inflated in startLoadingAnimation; it hosts the loading indicator, the close button,
     * the check images and the full-screen images, and it is brought in front of the GL view.
     */
    private RelativeLayout mUILayout;
    
    /**
     * Its container view is set in startLoadingAnimation before the first show message is sent.
     */
    private LoadingDialogHandler loadingDialogHandler = new LoadingDialogHandler(this);
    
    boolean mIsDroidDevice = false;

    /**
     * Set only after a successful onInitARDone; onResume uses it so that the focus mode is not
     * requested before the camera has started.
     */
    boolean mIsInitialized = false;

    /**
     * Rebuilt by doLoadTrackersData from the name attributes of the data set XML in file order,
     * plus an extra "" key mapped to -2.
     */
    protected  HashMap<String, Integer> targetIndexesByName = new HashMap<String, Integer>();

    protected boolean acquired = false;
    
    /**
     * Holds the game state built in initFromAnswer; the timer, the check views and finish all read
     * it, so it must exist before any of them run.
     */
    public Core core = null;

    /**
     * Filled only when withoutAR is true, from the answer controller; it stays null otherwise.
     */
    protected Vec2F withoutARTargetSize;
    
    /**
     * Read from the intent extras; when false, onPause never reports a right or wrong answer.
     */
    protected boolean validate = true;

    /**
     * Read from the intent extras and passed to both the session and the renderer; it also lets
     * canLaunch skip the camera check.
     */
    protected boolean withoutAR  = false;
    
    /**
     * Requires OpenGL ES 2.0 or later, an armeabi-v7a primary or secondary ABI, and, unless
     * withoutAR_ is set, a camera. For example, a device reporting 0x30000 with CPU_ABI arm64-v8a
     * and CPU_ABI2 armeabi-v7a passes.
     */
    public static boolean canLaunch(boolean withoutAR_)
    {
        // Check if device supports the Vuforia AR settings
        ActivityManager activityManager = (ActivityManager) Settings.getInstance().engineActivity.getSystemService(Context.ACTIVITY_SERVICE);
        ConfigurationInfo configurationInfo = activityManager.getDeviceConfigurationInfo();
        // reqGlEsVersion keeps the major version in the upper 16 bits, so 0x20000 means 2.0 and
        // 0x30000 (3.0) also satisfies the test.
        final boolean supportsEs2 = configurationInfo.reqGlEsVersion >= 0x20000;
        return supportsEs2 && 
                (android.os.Build.CPU_ABI.equalsIgnoreCase("armeabi-v7a") || android.os.Build.CPU_ABI2.equalsIgnoreCase("armeabi-v7a"))
                && (withoutAR_ || AppManager.getInstance().isCameraAvailable());
    }

    /**
     * Shows a warning dialog on the engine activity when canLaunch fails. Otherwise it starts this
     * activity with the two flags as extras.
     */
    public static void launch(RiddleAnswer answer, boolean validate_ , boolean withoutAR_)
    {
        if (!canLaunch(withoutAR_))
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);

            alert.setTitle("");
            alert.setMessage(Settings.getString("jdp_WarningRAHardware"));

            alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.cancel();
                }
            });

            alert.show();
        }
        else
        {

            Intent intent = new Intent();
            intent.setClass(Settings.getInstance().engineActivity, VideoPlayback.class);
            Bundle bundle = new Bundle();
            bundle.putBoolean("validate", validate_);
            bundle.putBoolean("withoutAR", withoutAR_);
            intent.putExtras(bundle);
            // The intent carries only the two booleans, so the answer is handed over through this
            // shared Settings field, which onCreate reads back.
            Settings.getInstance().currentAnswer = answer;
            EventLogger.getInstance().addEvent("Start VideoPlayback");
            Settings.getInstance().engineActivity.startActivity(intent);
        }
    }

    /**
     * Returns null unless the activity was started with withoutAR.
     */
    @Override public Vec2F getWithoutARTargetSize()
    {
        return withoutARTargetSize;
    }

    /**
     * Picks the Core script from one of three sources. An AR-check answer gets a fixed script
     * built around its image asset. A non-empty saved state restores a previous session. Anything
     * else uses the answer's first description. It then credits riddle challenges already
     * concluded and loads textures, which must come after Core because loadTextures reads
     * core.getTextures.
     */
    protected void initFromAnswer(RiddleAnswer answer)
    {
        if (withoutAR)
        {
            withoutARTargetSize = answer.controller.getWithoutARTargetSize();
        }
        String json;
        boolean firstTime = true;
        if (answer.type == RiddleAnswer.ANSWER_TYPE_AR_CHECK)
        {
            String imageAsset = answer.controller.getDescriptionFromIndex(0);
            String nextPriceButtonAsset = answer.controller.getDescriptionFromIndex(1);
            String previousPriceButtonAsset = answer.controller.getDescriptionFromIndex(2);
            // Fixed script: a single zone covering all of target 0 in normalized coordinates
            // (0,0)-(1,1), an IMAGE action fit-scaled from imageAsset, and an AUTO event that
            // shows the image and, when that action ends, fires eventWIN, which starts the WIN
            // action.
            json = "{ \"zones\":[{\"id\":\"zonefull\", \"target_index\":0 , \"rect\":{ \"tlx\":0,\"tly\":0 , \"brx\":1.0,\"bry\":1.0}}] , \"actions\":[" +
                    "  {\"id\":\"showimage\",\"zone_id\":\"zonefull\",\"type\":\"IMAGE\",\"scale_type\":\"FIT\",\"asset\":\"" + imageAsset + "\"}," +
                    "{\"id\":\"actionWIN\",\"type\":\"WIN\"}],\"events\":[ " +
                    " {\"id\":\"autoshowimage\",\"trigger\":\"AUTO\",\"start_actions\":[ " +
                    "{\"action_id\":\"showimage\" , \"end_events\":[\"eventWIN\"]} ]},{\"id\":\"eventWIN\",\"start_actions\":[\"actionWIN\"]}] }";
        }
        else if (answer.controller.state != null && answer.controller.state.length() > 0)
        {
            json = answer.controller.state;
            // firstTime false tells Core it is restoring exported state rather than starting
            // fresh.
            firstTime = false;
        }
        else
        {
            json = answer.controller.getDescriptionFromIndex(0);
        }
        core = new Core(json,firstTime );

        ArrayList<ActionInstanceDef> riddlechallenges = core.getRiddleActionInstanceDefList();
        // For every riddle challenge in the script whose riddle is already concluded, such as one
        // finished after startChallenge left this screen, Core is given its points and the
        // challenge is closed, so the script continues past it.
        for (ActionInstanceDef actionInstanceDef : riddlechallenges)
        {
            CircuitRiddle riddle = answer.circuitRiddle.circuit.controller.getRiddleWithId(actionInstanceDef.getActionDef().getRiddleId());
            if (riddle.controller.isConcluded())
            {
                core.pointsExecuteAndEndEvent(actionInstanceDef, answer.circuitRiddle.circuit.controller.getARChallengePointsForRiddleId(riddle.ID));
                answer.circuitRiddle.circuit.controller.closeARChallenge(riddle.ID,answer.circuitRiddle.ID,answer.ID);
            }
        }

        loadTextures();
    }
    /**
     * Builds the texture list the renderer indexes. For example, with 3 Core textures, they land
     * at indices 7, 8 and 9, and j then runs from 10 to 99, adding 90 empty textures for 100 in
     * total. With more than 93 Core textures the padding loop adds none and the list grows past
     * 100.
     */
    protected void loadTextures()
    {

        mTextures = new Vector<Texture>();
        mTextures.add(Texture.loadTextureFromApk("jdp_play.png",
                getAssets()));
        mTextures.add(Texture.loadTextureFromApk("jdp_busy.png",
                getAssets()));
        mTextures.add(Texture.loadTextureFromApk("jdp_error.png",
                getAssets()));
        mTextures.add(Texture.loadTextureFromApk("jdp_paused.png",
                getAssets()));
        mTextures.add(Texture.loadTextureFromApk("JDPgreenclick.png" ,
                getAssets()));

        mTextures.add(Texture.loadTextureFromApk("JDPredclick.png" ,
                getAssets()));
        mTextures.add(Texture.loadTextureFromApk("JDPempty.png" ,
                getAssets()));

        int i = mTextures.size();
        for (String textureName : core.getTextures())
        {
            // Core textures are read from the app's files directory by name, not from the APK
            // assets.
            mTextures.add(Texture.loadTextureFromAbsolutePath(Settings.getInstance().getFilesDirectory(textureName).getPath(),
                    textureName));
            ++i;
        }

        for (int j = i ; j < 100 ; ++j)
        {
            mTextures.add(Texture.loadTextureFromApk("JDPempty.png" ,
                    getAssets()));
        }
    }

    
    // Called when the activity first starts or the user navigates back
    // to an activity.
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d(LOGTAG, "onCreate");
        super.onCreate(savedInstanceState);

        // launch always puts both flags into the extras, so the bundle is expected here.
        Bundle extras = getIntent().getExtras();
        validate = extras.getBoolean("validate");
        withoutAR = extras.getBoolean("withoutAR");

        // Window features must be requested before any content is added, which is why this
        // precedes startLoadingAnimation's addContentView.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
            WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // Create an instance of the Video Playback session. This initializes
        // Vuforia
        vuforiaAppSession = new SampleApplicationSession(this, withoutAR);
        
        mActivity = this;
        // Must run before initAR so that mTextures exists when onInitARDone hands it to the
        // renderer.
        initFromAnswer(Settings.getInstance().currentAnswer);

        startLoadingAnimation();

        vuforiaAppSession
                .initAR(this, ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        
        // Scroll distances and single taps are forwarded straight to the renderer, which
        // interprets them in its own coordinates.
        mGestureDetector = new GestureDetector(getApplicationContext(),
            new GestureDetector.SimpleOnGestureListener()
        {
            // Process Scrolling events
            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2,
                float distanceX, float distanceY)
            {

                mRenderer.scroll(distanceX,distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent ev)
            {
                mRenderer.manageTap(ev.getX(), ev.getY());
                return true;
            }
        
        });
        
        mScaleGestureDetector = new ScaleGestureDetector(getApplicationContext(), new ScaleGestureDetector.SimpleOnScaleGestureListener()
        {
            private PointF focus = new PointF();

            @Override
            public boolean onScaleBegin(ScaleGestureDetector scaleGestureDetector) {
                focus.x = scaleGestureDetector.getFocusX();
                focus.y = scaleGestureDetector.getFocusY();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector scaleGestureDetector)
            {
                // The factor is relative to the previous scale event, e.g. 1.05 while fingers
                // spread and 0.95 while they close, so the renderer applies it cumulatively.
                float scaleFactor = scaleGestureDetector.getScaleFactor();
                mRenderer.zoomScaleFactor(scaleFactor);
                return true;
            }
        });
    }


    /**
     * Created while the activity is constructed on the main thread, so its runnable posts to the
     * UI thread and may touch views.
     */
    Handler timerHandler = new Handler();
    /**
     * Runs every 200 ms until onPause removes it. It reads the renderer's checkPositions under
     * coreDataAccessLock so the GL thread cannot change them mid-update. It then polls
     * core.getOver while the result is still 0, and restyles the close button once when it becomes
     * non-zero.
     */
    Runnable timerRunnable = new Runnable() {

        @Override
        public void run() {
            mRenderer.coreDataAccessLock.lock();
            if (mRenderer != null)
            {
                updateCheckViews(mRenderer.checkPositions);
            }
            mRenderer.coreDataAccessLock.unlock();
            if (over ==0)
            {
                over = core.getOver();
                if (over != 0)
                {
                    UpdateCloseButton();
                }
            }

            timerHandler.postDelayed(this, 200);
        }
    };
    
    
    // Called when the activity will start interacting with the user.
    @Override
    protected void onResume()
    {
        Log.d(LOGTAG, "onResume");
        super.onResume();
        
        // This is needed for some Droid devices to force portrait
        if (mIsDroidDevice)
        {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        
        try
        {
            // The focus mode is requested again only when AR initialization has finished and
            // continuous autofocus was accepted then.
            vuforiaAppSession.resumeAR();
            if (mIsInitialized && mContAutofocus)
                CameraDevice.getInstance().setFocusMode(
                        CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
        }
        catch (SampleApplicationException e)
        {
            Log.e(LOGTAG, e.getString());
        }
        
        // Resume the GL view:
        if (mGlView != null)
        {
            mGlView.setVisibility(View.VISIBLE);
            mGlView.onResume();
        }

        // The first start of the timer comes from initApplicationAR; here it restarts only on
        // later resumes, once a renderer exists.
        if (mRenderer != null) {
            timerHandler.postDelayed(timerRunnable, 100);
        }
    }


    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        // Coming back from a played movie: force the activity back to Portrait.
        if (requestCode == 1)
        {
            mActivity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
            if (resultCode == Activity.RESULT_OK)
            {
                // The name of the movie that was being played is returned, but not used here
                String movieBeingPlayed = data.getStringExtra("movieName");
            }
        }
    }
    
    // Called when the device configuration changes.
    @Override
    public void onConfigurationChanged(
            Configuration newConfig)
    {
        Log.d(LOGTAG, "onConfigurationChanged");
        super.onConfigurationChanged(newConfig);
        
        // The session handles the new screen size and orientation for the AR view.
        vuforiaAppSession.onConfigurationChanged();
    }


    
    // Called when the system is about to put the activity to sleep.
    @Override
    protected void onPause()
    {
        Log.d(LOGTAG, "onPause");
        super.onPause();
        
        // The timer stops first so that it makes no UI or Core updates while the views are paused.
        timerHandler.removeCallbacks(timerRunnable);
        
        if (mGlView != null)
        {
            mGlView.setVisibility(View.INVISIBLE);
            mGlView.onPause();
        }

        // Every video is paused before its helper is released and the map is cleared, so a later
        // resume starts with no helpers.
        pauseAll(null);

        if (mRenderer != null)
        {
            for (String key : mRenderer.videoPlayerHelpers.keySet())
            {
                VideoPlayerHelper value = mRenderer.videoPlayerHelpers.get(key);
                value.deinit();
            }
            mRenderer.videoPlayerHelpers.clear();
        }

        // Reports the outcome only when validation was requested, Core has decided (over non-zero)
        // and the answer is still open: a positive value counts as a right answer and a negative
        // one as a wrong answer shown in an info popup.
        if (validate && over != 0 && Settings.getInstance().currentAnswer != null && Settings.getInstance().currentAnswer.controller.isOpened())
        {
            if (over > 0)
            {
                Settings.getInstance().currentAnswer.controller.rightAnswer(Settings.getInstance().engineActivity, true, false, 1, true);
            }
            else
            {
                Settings.getInstance().currentAnswer.controller.wrongAnswer(Settings.getInstance().engineActivity, RiddleAnswerController.WrongUserInterfaceType.POPUP_INFO, 2,null);
            }
        }

        if (mFlashOptionView != null && mFlash)
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1)
                ((Switch) mFlashOptionView).setChecked(false);
            else
                ((CheckBox) mFlashOptionView).setChecked(false);

        
        try
        {
            // The AR session is paused last, after videos and result reporting.
            vuforiaAppSession.pauseAR();
        } catch (SampleApplicationException e)
        {
            Log.e(LOGTAG, e.getString());
        }


    }

    /**
     * Every exit path (close button, challenge launch, circuit launch, init failure) goes through
     * here, and the exported Core state becomes the non-empty state initFromAnswer resumes from
     * next time.
     */
    @Override
    public void finish()
    {
        Settings.getInstance().currentAnswer.controller.state = core.exportToJsonString();
        super.finish();
    }
    
    // The final call you receive before your activity is destroyed.
    @Override
    protected void onDestroy()
    {
        Log.d(LOGTAG, "onDestroy");
        super.onDestroy();

        // onPause normally clears this map already, so it is usually empty here; the loop releases
        // any helper created after the last pause.
        if (mRenderer != null)
        {
            for (String key : mRenderer.videoPlayerHelpers.keySet())
            {
                VideoPlayerHelper value = mRenderer.videoPlayerHelpers.get(key);
                value.deinit();
            }
            mRenderer.videoPlayerHelpers.clear();
        }
        
        try
        {
            vuforiaAppSession.stopAR();
        } catch (SampleApplicationException e)
        {
            Log.e(LOGTAG, e.getString());
        }
        
        // Unload texture:
        mTextures.clear();
        // Texture memory is then left to the garbage collector, which is requested explicitly
        // below.
        mTextures = null;

        System.gc();
    }

    // Pause all movies except one
    // if the value of 'except' is null, then
    // do a blanket pause
    public void pauseAll(VideoPlayerHelper except)
    {
        // And pause all the playing videos:
        if (mRenderer != null)
        {
            for (String key : mRenderer.videoPlayerHelpers.keySet())
            {
                VideoPlayerHelper value = mRenderer.videoPlayerHelpers.get(key);
                if (value != except) {
                    value.pause();
                }
            }
        }
    }

    // Pause all videos before leaving
    @Override
    public void onBackPressed()
    {
        // Videos are paused before super handles the back press, which finishes the activity and
        // so also exports Core's state.
        pauseAll(null);
        super.onBackPressed();
    }

    /**
     * Inflates the overlay with a black background and the loading indicator shown until AR is
     * ready. It then adds the overlay as content and places a centered close button at the bottom
     * that finishes the activity.
     */
    private void startLoadingAnimation()
    {
        LayoutInflater inflater = LayoutInflater.from(this);
        mUILayout = (RelativeLayout) inflater.inflate(
                Settings.getLayoutId("jdp_camera_overlay"), null, false);

        mUILayout.setVisibility(View.VISIBLE);
        mUILayout.setBackgroundColor(Color.BLACK);

        // Gets a reference to the loading dialog
        loadingDialogHandler.mLoadingDialogContainer = mUILayout
                .findViewById(Settings.getResourceId("jdp_loading_indicator"));
        
        // Shows the loading indicator at start
        loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.SHOW_LOADING_DIALOG);

        // The overlay is added before the GL view; onInitARDone later brings it to the front so it
        // stays above the camera image.
        addContentView(mUILayout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        close =new Button(this);
        close.setText(Settings.getString("jdp_Close"));

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(M.d(122.0f),M.d(42.0f));
        params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        params.addRule(RelativeLayout.CENTER_HORIZONTAL);
        params.setMargins(M.d(10.0f),M.d(10.0f),M.d(10.0f),M.d(10.0f));
        mUILayout.addView(close,params);

        close.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v)
            {
                VideoPlayback.this.finish();
            }
        });
        // At this point over is 0, so the button starts half transparent with the bad-state
        // background.
        UpdateCloseButton();

    }

    Button close;


    /**
     * One ImageView per action instance id, created lazily by getCheckView and kept until Core no
     * longer knows the id.
     */
    protected HashMap<String, View> checkViews = new HashMap<String, View>();
    /**
     * Caches drawables by asset name so check views that share an asset load it once.
     */
    protected HashMap<String, Drawable> checkDrawable = new HashMap<String, Drawable>();

    /**
     * Returns the cached view or creates an ImageView from the action's first display texture,
     * sized from the action definition's width and height. The huge negative horizontal margins
     * keep a new view off-screen until updateCheckViews positions it.
     */
    protected View getCheckView(String actionInstanceId)
    {
        View ret = checkViews.get(actionInstanceId);
        if ( ret == null)
        {

            ActionInstanceDef actionInstance = core.getActionInstanceDef(actionInstanceId);
            String asset = actionInstance.getTexturesToDisplay().get(0);
            Drawable d  = checkDrawable.get(asset);
            if (d == null)
            {
                d = Settings.getInstance().getDPIDrawable(Settings.getInstance().playedCircuit, asset);
                checkDrawable.put(asset,d);
            }

            ret = new ImageView(this);
            ((ImageView)ret).setImageDrawable(d);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(M.d(actionInstance.getActionDef().getWidth()),M.d(actionInstance.getActionDef().getHeight()));
            params.leftMargin = -1000000;
            params.rightMargin = -1000000;
            mUILayout.addView(ret,params);
            checkViews.put(actionInstanceId,ret);
        }
        return ret;
    }
    /**
     * Hides every known check view and then shows only those with a current position. Each one is
     * centered on the screen projection of its 3D point, using the pose of the target its zone
     * refers to. For example, a projected point (540, 960) and a 100 by 60 view give leftMargin
     * 490 and topMargin 930. Before the first layout, getWidth and getHeight return 0, so the
     * view's corner sits on the point.
     */
    public void updateCheckViews(HashMap<String, Vec3F> checkPositions)
    {
        for (String key : checkViews.keySet())
        {
            View view = checkViews.get(key);
            view.setVisibility(View.GONE);
        }
        for (String actionInstanceId : checkPositions.keySet())
        {
            View view = getCheckView(actionInstanceId);
            Vec3F targetPos = checkPositions.get(actionInstanceId);
            ActionInstanceDef actionInstance = core.getActionInstanceDef(actionInstanceId);
            if ( actionInstance != null)
            {
                // target_index selects which tracked target's pose matrix to use, so each zone's
                // check image follows its own target.
                Vec2F arPosition = getScreenPoint(targetPos, mRenderer.poseMatrix[actionInstance.getZoneDef().target_index]);
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams)view.getLayoutParams();
                params.leftMargin = (int) (arPosition.getData()[0] - view.getWidth() * 0.5f);
                params.topMargin = (int) (arPosition.getData()[1] - view.getHeight() * 0.5f);
                view.setLayoutParams(params);
                view.setVisibility(View.VISIBLE);
            }
            else
            {
                ((ViewGroup)view.getParent()).removeView(view);
                checkViews.remove(actionInstanceId);
            }
        }
    }

    /**
     * Game result polled from Core: 0 while undecided, positive after a win, negative after a
     * loss; onPause and the close button both read it.
     */
    int over = 0;
    /**
     * Resets the text first, then picks the background and alpha from over; a custom label
     * replaces the default only when its string resource exists.
     */
    protected void UpdateCloseButton()
    {
        close.setText(Settings.getString("jdp_Close"));
        if (over == 0)
        {
            close.setBackgroundResource(Settings.getDrawableId("jdp_button_ra_bad"));
            close.setAlpha(0.5f);
            if (Settings.isStringResourceExists("jdp_AdvancedARQuitButtonRed")) close.setText(Settings.getString("jdp_AdvancedARQuitButtonRed"));
        }
        else
        {
            close.setAlpha(1.0f);
            if (over > 0)
            {
                close.setBackgroundResource(Settings.getDrawableId("jdp_button_ra_good"));
                if (Settings.isStringResourceExists("jdp_AdvancedARQuitButtonGreen")) close.setText(Settings.getString("jdp_AdvancedARQuitButtonGreen"));
            }
            else
            {
                close.setBackgroundResource(Settings.getDrawableId("jdp_button_ra_bad"));
                if (Settings.isStringResourceExists("jdp_AdvancedARQuitButtonRed")) close.setText(Settings.getString("jdp_AdvancedARQuitButtonRed"));
            }
        }
    }


    public void showPopup(String text)
    {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(text);

        alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
            }
        });

        alert.show();

    }

    /**
     * Asks for confirmation using the action's text, or a default message. On OK it launches the
     * AR challenge for the action's riddle, tagged with the current answer's riddle and answer
     * ids, and finishes so Core's state is saved for the return trip.
     */
    public void startChallenge(ActionInstanceDef actionInstance)
    {
        String text = actionInstance.getActionDef().getText();
        if (text == null)
        {
            text = Settings.getString("jdp_ConfirmAdvancedARChallenge");
        }
        final int goRiddleId = actionInstance.getActionDef().getRiddleId();


        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setMessage(text);
        alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                dialog.cancel();
            }
        });
        alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {

                dialog.cancel();
                Settings.getInstance().playedCircuit.controller.launchARChallenge(goRiddleId,Settings.getInstance().currentAnswer.circuitRiddle.ID,Settings.getInstance().currentAnswer.ID);
                VideoPlayback.this.finish();
            }
        });

        alert.show();
    }

    /**
     * Confirms only when the action has non-empty text; otherwise it launches the target circuit
     * at once.
     */
    public void startCircuit(ActionInstanceDef actionInstance)
    {
        String text = actionInstance.getActionDef().getText();
        final int goCircuitId = actionInstance.getActionDef().getCircuitId();

        if (text != null && text.length() > 0)
        {
            AlertDialog.Builder alert = new AlertDialog.Builder(this);

            alert.setMessage(text);
            alert.setNegativeButton(Settings.getString("jdp_Cancel"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.cancel();
                }
            });
            alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {

                    dialog.cancel();
                    launchCircuit(goCircuitId);
                }
            });

            alert.show();
        }
        else
        {
            launchCircuit(goCircuitId);
        }
    }


    /**
     * An owned circuit is launched right away. In diversity-scan mode it is first stored as the
     * dynamic starting circuit, and the previous engine activity, read before launchGame, is then
     * finished. An unowned circuit is downloaded asynchronously, and resultCircuit continues once
     * the download completes.
     */
    protected void launchCircuit(int circuitId)
    {
        if (Settings.getInstance().isCircuitOwned(circuitId))
        {
            finish();
            if (AppManager.MODE_DIVERSITY_SCAN)
                Settings.getInstance().setDynamicStartingCircuitId(circuitId);

            EngineActivity previousEngineActiity = Settings.getInstance().engineActivity;
            Settings.getInstance().launchGame(circuitId,null,false);
            if ( previousEngineActiity != null)
            {
                previousEngineActiity.finish();
            }
        }
        else
        {
            finish();
            CircuitDownloader downloader = new CircuitDownloader(Settings.getInstance().applicationContext , circuitId, 0, -1);
            downloader.asyncCircuitDownload(Settings.getInstance().engineActivity , 1, this);
        }
    }

    /**
     * Download callback: a null circuit ends here with only this activity finished. A circuit that
     * arrives triggers the library-changed broadcast before the game is launched and the old
     * engine activity is closed.
     */
    @Override
    public void resultCircuit(Circuit c)
    {
        finish();
        if ( c != null)
        {

            Intent broadcastIntent = new Intent();
            broadcastIntent.setAction("com.oblavan.base.LIBRARY_CHANGED");
            sendBroadcast(broadcastIntent);

            EngineActivity previousEngineActiity = Settings.getInstance().engineActivity;
            Settings.getInstance().launchGame(c.ID, null, false);
            if (previousEngineActiity != null) {
                previousEngineActiity.finish();
            }
        }
    }

    /**
     * Removals are applied before additions, both keyed by action id, so an action listed in both
     * ends up shown with a fresh view. An action already shown is not added twice. The scale type
     * is crop, fit or stretch to fill, taken from the action definition.
     */
    public void showFullScreenImages(ArrayList<ActionInstanceDef> fullScreenImagesToAdd,ArrayList<ActionInstanceDef> fullScreenImagesToRemove)
    {
        if (fullScreenImagesToRemove != null)
        {
            for (ActionInstanceDef a : fullScreenImagesToRemove)
            {
                View v = fullScreenViews.get(a.getActionId());
                if (v != null)
                {
                    ViewGroup vG = ((ViewGroup)v.getParent());
                    // A view may already be detached, so it is removed only when it still has a
                    // parent.
                    if (vG != null) vG.removeView(v);
                    fullScreenViews.remove(a.getActionId());
                }
            }
        }
        if (fullScreenImagesToAdd != null)
        {
            for (ActionInstanceDef a : fullScreenImagesToAdd)
            {
                View v = fullScreenViews.get(a.getActionId());
                if (v == null)
                {
                    String asset = a.getTexturesToDisplay().get(0);
                    Drawable d = Settings.getInstance().getDPIDrawable(Settings.getInstance().playedCircuit, asset);
                    ImageView iV = new ImageView(this);
                    iV.setImageDrawable(d);
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
                    params.addRule(RelativeLayout.CENTER_IN_PARENT);
                    if (a.getActionDef().isScaleTypeCrop()) iV.setScaleType(ImageView.ScaleType.CENTER_CROP);
                    else if (a.getActionDef().isScaleTypeFit()) iV.setScaleType(ImageView.ScaleType.FIT_CENTER);
                    else iV.setScaleType(ImageView.ScaleType.FIT_XY);
                    mUILayout.addView(iV,params);
                    fullScreenViews.put(a.getActionId(),iV);
                }
            }
        }
    }
    protected HashMap<String, View> fullScreenViews = new HashMap<String, View>();

    /**
     * Only the latest sound action is tracked; a new playSound replaces it, and soundOver reports
     * and clears only that one.
     */
    ActionInstanceDef playinSoundActionInstance = null;
    public void playSound(ActionInstanceDef actionInstance)
    {
        playinSoundActionInstance = actionInstance;
        // A new manager is made for every sound, with this activity as listener so soundOver fires
        // when playback ends.
        AudioPlayerManager aPM = new AudioPlayerManager(true);
        aPM.audioPlayerManagerListener = this;
        aPM.playSound(actionInstance.getActionDef().getAsset(),this,false);
    }

    /**
     * Tells Core the waiting sound action has ended so its follow-up events can run, then clears
     * the reference so a second callback does nothing.
     */
    @Override public void soundOver()
    {
        if (playinSoundActionInstance != null)
        {
            core.doneWaitEnd(playinSoundActionInstance);
            playinSoundActionInstance = null;
        }
    }


    /**
     * Projects a point in target coordinates through the target's pose into camera-image pixels,
     * then maps those pixels onto the screen.
     */
    public Vec2F getScreenPoint(Vec3F targetPos, Matrix34F pose)
    {
        Vec2F cameraPoint = getCameraPoint(targetPos,pose);
        Vec2F ret = cameraPointToScreenPoint(cameraPoint);
        return ret;
    }

    public Vec2F getCameraPoint(Vec3F targetPos,Matrix34F pose)
    {

        CameraDevice cameraDevice = CameraDevice.getInstance();
        CameraCalibration cameraCalibration = cameraDevice.getCameraCalibration();
        // Uses the camera's calibration, so the result is in the camera image's pixel space, not
        // screen space.
        Vec2F cameraPoint = Tool.projectPoint(cameraCalibration, pose, targetPos);
        return cameraPoint;
    }

    /**
     * Maps camera-image pixels to screen pixels. The video background is centered on the screen
     * and then shifted by its configured position, which gives the offsets. In portrait the
     * landscape camera image is rotated: x becomes videoHeight minus camera y, and y becomes
     * camera x. For example, with a 1280x720 video, a 1080x1920 background and screen, and no
     * offset, the camera point (640,360) maps to (540,960), the screen center.
     */
    public Vec2F cameraPointToScreenPoint(Vec2F cameraPoint)
    {
        // Here we calculate how the camera is mapped to screen coordinates
        int screenWidth = vuforiaAppSession.getScreenWidth();
        int screenHeight = vuforiaAppSession.getScreenHeight();

        // Config data contains e.g. viewport size and video size, the video size
        // is always the camera image resolution and never changes (rotating the
        // screen does not change the camera image)
        VideoMode vm = CameraDevice.getInstance().getVideoMode(CameraDevice.MODE.MODE_DEFAULT);

        VideoBackgroundConfig config = Renderer.getInstance()
                .getVideoBackgroundConfig();

        // For example, a 1080-wide screen with a 1200-wide background and no position shift gives
        // xOffset -60; the y position is subtracted because it is measured in the opposite
        // direction.
        int xOffset = (int) (((screenWidth - config.getSize().getData()[0]) / 2.0f) + config.getPosition().getData()[0]);
        int yOffset = (int) (((screenHeight - config.getSize().getData()[1]) / 2.0f) - (config
                .getPosition().getData()[1]));

        // take into account if the screen is rotated (in that case camera and screen have
        // different orientations, and width and height must be inversed)
        Vec2F vf;
        if (vuforiaAppSession.isPortrait())
        {
            // These casts truncate to whole camera pixels before scaling.
            int rotatedX = (int) (vm.getHeight() - cameraPoint.getData()[1]);
            int rotatedY = (int) cameraPoint.getData()[0];
            float cX =  (float) (config.getSize().getData()[0] * rotatedX) / vm.getHeight() + xOffset;
            float cY =  (float) (config.getSize().getData()[1] * rotatedY) / vm.getWidth() + yOffset;


            vf = new Vec2F(cX,cY);
        }
        else
        {
            float cX = cameraPoint.getData()[0] * config.getSize().getData()[0] / vm.getWidth() + xOffset;
            float cY = cameraPoint.getData()[1] * config.getSize().getData()[1] / vm.getHeight() + yOffset;

            vf = new Vec2F(cX,cY);
        }
        return vf;
    }

    /**
     * Builds the GL view with a 16-bit depth buffer, no stencil buffer, and translucency when
     * Vuforia needs alpha. It creates the renderer with the loaded textures, zeroes the dimensions
     * of every target slot, and starts the UI timer.
     */
    private void initApplicationAR()
    {
        // Do application initialization
        int depthSize = 16;
        int stencilSize = 0;
        boolean translucent = Vuforia.requiresAlpha();
                
        // Initialize the GLView with proper flags
        mGlView = new SampleApplicationGLView(this);
        mGlView.init(translucent, depthSize, stencilSize);
        
        // Setups the Renderer of the GLView
        mRenderer = new VideoPlaybackRenderer(this, vuforiaAppSession, withoutAR);
        mRenderer.setTextures(mTextures);

        mGlView.setRenderer(mRenderer);

        for (int i = 0; i < NUM_TARGETS_MAX; i++)
            mRenderer.targetPositiveDimensions[i].setData(new float[] {0.0f, 0.0f});

        timerHandler.postDelayed(timerRunnable, 100);
    }

    // We do not handle the touch event here, we just forward it to the
    // gesture detector
    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        // Process the Gestures
        mScaleGestureDetector.onTouchEvent(event);
        boolean result = mScaleGestureDetector.isInProgress();
        if (!result)
            result = mGestureDetector.onTouchEvent(event);
        return result;
    }


    @Override
    public boolean doInitTrackers()
    {
        // Indicate if the trackers were initialized correctly
        boolean result = true;

        TrackerManager trackerManager = TrackerManager.getInstance();
        // Only the object tracker is used; a null result fails session initialization.
        Tracker tracker = trackerManager.initTracker(ObjectTracker.getClassType());
        if (tracker == null)
        {
            Log.d(LOGTAG, "Failed to initialize ImageTracker.");
            result = false;
        }
        
        return result;
    }
    
    
    /**
     * The name must be a key of targetIndexesByName: a missing one returns null from the map,
     * which cannot unbox to int. "" gives -2.
     */
    public int getTargetIndex( String targetName )
    {
        return targetIndexesByName.get(targetName);
    }

    /**
     * Includes the extra "" entry, so a data set with 3 named targets gives 4.
     */
    public int getTargetsCount()
    {
        return targetIndexesByName.size();
    }
    
    /**
     * Loads the data set XML named by the current answer's first correct answer. Before loading,
     * it scans the raw text for every name attribute and numbers the names in order, so the
     * renderer can map target names to indices. A read or parse error is only printed, and the
     * data set load still proceeds with whatever names were collected.
     */
    @Override
    public boolean doLoadTrackersData()
    {
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker imageTracker = (ObjectTracker) tManager.getTracker(ObjectTracker.getClassType());
        if (imageTracker == null)
        {
            Log.d(
                LOGTAG,
                "Failed to load tracking data set because the ImageTracker has not"
                    + " been initialized.");
            return false;
        }
        
        // Create the data sets:
        dataSetStonesAndChips = imageTracker.createDataSet();
        if (dataSetStonesAndChips == null)
        {
            Log.d(LOGTAG, "Failed to create a new tracking data.");
            return false;
        }


        String xmlPathStr = Settings.getInstance().getFilesDirectory(
                Settings.getInstance().currentAnswer.correctAnswers.get(0)).getPath();
        targetIndexesByName = new HashMap<String,Integer>();
        //get all targets name in xml file :
        try
        {
            String xmlStr = Files.getStringFromFile(xmlPathStr);
            // The empty name is reserved for -2, outside the 0-based range real targets get.
            targetIndexesByName.put("", -2);
            int index = 0;
            // Any element with a name attribute counts, in file order. For example, name="a"
            // followed by name="b" gives a to 0 and b to 1, and a repeated name keeps its last
            // index.
            int indexName = xmlStr.indexOf("name=\"");
            while (indexName >= 0)
            {
                // Skips the six characters of the name=" prefix so the substring starts at the
                // value.
                indexName+=6;
                int indexEndQuote = xmlStr.indexOf("\"", indexName);
                if (indexEndQuote >= 0)
                {
                    String targetName = xmlStr.substring(indexName , indexEndQuote);
                    targetIndexesByName.put(targetName, index);
                    ++index;
                    indexName = xmlStr.indexOf("name=\"", indexEndQuote+1);
                }
                else
                {
                    // No closing quote: stop parsing
                    indexName = -1;
                }
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }



        // The path is absolute, not an APK asset, because the file comes from the app's files
        // directory.
        if (!dataSetStonesAndChips.load(xmlPathStr, DataSet.STORAGE_TYPE.STORAGE_ABSOLUTE))
        {
            Log.d(LOGTAG, "Failed to load data set "+xmlPathStr);
            return false;
        }
        
        // Activate the data set:
        if (!imageTracker.activateDataSet(dataSetStonesAndChips))
        {
            Log.d(LOGTAG, "Failed to activate data set "+xmlPathStr);
            return false;
        }


        Log.d(LOGTAG, "Successfully loaded and activated data set.");
        return true;
    }





    @Override
    public boolean doStartTrackers()
    {
        // Indicate if the trackers were started correctly
        boolean result = true;

        // Fails only when no object tracker was initialized.
        Tracker imageTracker = TrackerManager.getInstance().getTracker(
                ObjectTracker.getClassType());
        if (imageTracker != null)
        {
            imageTracker.start();

            Vuforia.setHint(0,2);
        } else
            result = false;

        return result;
    }
    
    @Override
    public boolean doStopTrackers()
    {
        // Indicate if the trackers were stopped correctly
        boolean result = true;
        
        Tracker imageTracker = TrackerManager.getInstance().getTracker(
            ObjectTracker.getClassType());
        if (imageTracker != null)
            imageTracker.stop();
        else
            result = false;
        
        return result;
    }
    
    
    /**
     * Deactivates the data set only if it is the active one, and destroys it only if that step did
     * not fail. The field is cleared in every case, so a second call does nothing and returns
     * true.
     */
    @Override
    public boolean doUnloadTrackersData()
    {
        // Indicate if the trackers were unloaded correctly
        boolean result = true;
        
        TrackerManager tManager = TrackerManager.getInstance();
        ObjectTracker imageTracker = (ObjectTracker) tManager.getTracker(ObjectTracker.getClassType());
        if (imageTracker == null)
        {
            Log.d(
                LOGTAG,
                "Failed to destroy the tracking data set because the ImageTracker has not"
                    + " been initialized.");
            return false;
        }
        
        if (dataSetStonesAndChips != null )
        {
            if (imageTracker.getActiveDataSet() == dataSetStonesAndChips &&
                !imageTracker.deactivateDataSet(dataSetStonesAndChips))
            {
                Log
                    .d(
                        LOGTAG,
                        "Failed to destroy the tracking data set StonesAndChips because the data set "
                            + "could not be deactivated.");
                result = false;
            } else if (!imageTracker.destroyDataSet(dataSetStonesAndChips))
            {
                Log.d(LOGTAG, "Failed to destroy the tracking data set StonesAndChips.");
                result = false;
            }
            
            dataSetStonesAndChips = null;
        }
        
        return result;
    }
    
    
    @Override
    public boolean doDeinitTrackers()
    {
        // Indicate if the trackers were deinitialized correctly
        boolean result = true;

        TrackerManager tManager = TrackerManager.getInstance();
        // The return value is not checked, so this step always reports success.
        tManager.deinitTracker(ObjectTracker.getClassType());
        
        return result;
    }


    // Called when the Vuforia initialization is done
    @Override
    public void onInitARDone(SampleApplicationException e)
    {
        if (e == null)
        {
            initApplicationAR();
            
            mRenderer.mIsActive = true;
            
            // Now add the GL surface view. It is important
            // that the OpenGL ES surface view gets added
            // BEFORE the camera is started and video
            // background is configured.
            addContentView(mGlView, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            
            // Sets the UILayout to be drawn in front of the camera
            mUILayout.bringToFront();

            // Hides the Loading Dialog
            loadingDialogHandler.sendEmptyMessage(LoadingDialogHandler.HIDE_LOADING_DIALOG);
            
            // The overlay was black during loading; making it transparent lets the camera image
            // behind it show through.
            mUILayout.setBackgroundColor(Color.TRANSPARENT);
            
            try
            {
                vuforiaAppSession.startAR(CameraDevice.CAMERA.CAMERA_DEFAULT);
            } catch (SampleApplicationException ex)
            {
                Log.e(LOGTAG, ex.getString());
            }
            
            // A failed request is only logged; mContAutofocus stays false, and onResume then does
            // not ask for this mode again.
            boolean result = CameraDevice.getInstance().setFocusMode(CameraDevice.FOCUS_MODE.FOCUS_MODE_CONTINUOUSAUTO);
            
            if (result)
                mContAutofocus = true;
            else
                Log.e(LOGTAG, "Unable to enable continuous autofocus");
            
            mIsInitialized = true;
            
        } else
        {
            Log.e(LOGTAG, e.getString());
            finish();
        }
    }
    
    
    @Override
    public void onQCARUpdate(State state)
    {
    }
    
    
    private void showToast(String text)
    {
        Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
    }

}
