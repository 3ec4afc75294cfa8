/*
 * Shows a full-screen camera preview with a target image, a ring progress indicator and
 * instruction text, all read from the "calibrate" object of a panorama JSON, then opens
 * PanoramaActivity with yaw and pitch offsets. onCreate starts orientation tracking and posts
 * initRunnable one second later. That runnable builds the views and installs a touch listener.
 * Holding a finger down drives a 30 Hz NSTimer that fills the ring over two seconds;
 * launchPanorama then samples the sensor angles and finishes. The static entry point skips this
 * screen when the JSON parses without a "calibrate" key, and switchCamera restarts the activity
 * with a new "cameraId" extra.
 */
package com.oblavan.base.components.panorama;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.oblavan.base.Settings;
import com.oblavan.base.data.RiddleAnswer;
import com.github.lzyzsd.circleprogress.DonutProgress;
import com.panoramagl.PLSensorsManager;
import com.panoramagl.ios.NSTimer;

import common.utils.Debug;
import common.utils.MeasureUtils;
import common.utils.eventLogger.EventLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PanoramaCalibrageActivity extends Activity {
	
    // panorama
	RelativeLayout stack;
	DonutProgress mProgress;
	TextView instructions;
	ImageView mImageView;
	/**
	 * Panorama JSON from the "json" extra; buildStack reads its "calibrate" object and
	 * launchPanorama forwards the whole string unchanged.
	 */
	String jsonStr;
	/**
	 * Only a flag travels in the intent; the answer itself is read back from
	 * Settings.currentAnswer at launch time.
	 */
	boolean forAnswer = false;
	/**
	 * Shared singleton whose yaw and pitch are sampled once, in launchPanorama.
	 */
	PLSensorsManager sensorsManager = null;
	int cameraId = 0;
	/**
	 * Stays 0 below Gingerbread, where onCreate never queries the camera count.
	 */
	int camerasCount = 0;
	
	Preview mPreview;

	/**
	 * Seconds the finger has been held, advanced by 1/30 per timer tick; reaching 2.0 triggers the
	 * launch.
	 */
	float downCount = 0;
	boolean touchDown = false;
	/**
	 * Once set, lifting the finger no longer clears the ring, so it stays full during the 100 ms
	 * wait before launch.
	 */
	boolean progressCompleted = false;
	/**
	 * Runs on the main thread through postDelayed. If buildStack throws before mPreview is
	 * assigned, the same runnable is posted again one second later; a failure after that point
	 * logs and closes the screen.
	 */
	private Runnable initRunnable = new Runnable() {
		@SuppressLint("ClickableViewAccessibility")
		@Override
		public void run() {
			try {
				buildStack();
				
				stack.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						boolean consumed = false;
						switch (event.getAction() & MotionEvent.ACTION_MASK) {
				        case MotionEvent.ACTION_DOWN:
				        	touchDown = true;
				        	consumed = true;
				        	downCount = 0;
				        	// setDownTimer cancels any earlier timer, so only one hold is counted
				        	// at a time; the timer ticks every 1/30 s until it is cancelled.
				        	setDownTimer(NSTimer.scheduledTimerWithTimeInterval(1.0f / 30.0f,
				        			new NSTimer.Runnable() {
										@Override
										public void run(NSTimer target, Object[] userInfo) {
											downCount += 1.0f / 30.0f;
											
											// The view is updated through runOnUiThread, while
											// downCount and the completion check stay in the timer
											// callback.
											PanoramaCalibrageActivity.this.runOnUiThread(new Runnable() {
												@Override
												public void run() {

													if (touchDown) {
														// Maps 0 to 2 seconds onto 0 to 100. For example,
														// after 30 ticks downCount is about 1.0, which gives
														// 50. The clamp keeps any overshoot past 2.0 at 100.
														int progress = (int) (100 * downCount / 2.0f);
														if (progress > 100) {
															progress = 100;
														}
														mProgress.setProgress(progress);
													}
												}
											});
											
											// Reached after about 60 ticks. The timer is cancelled
											// first so it cannot schedule a second launch, and the
											// launch is posted 100 ms later on the stack's
											// handler.
											if (downCount >= 2.0f) {
												progressCompleted = true;
												setDownTimer(null);
												stack.postDelayed(new Runnable() {
													@Override
													public void run() {
														launchPanorama();
													}
												}, 100);
											}
										}
									}, null, true));
				        	break;
				        case MotionEvent.ACTION_UP:
				        case MotionEvent.ACTION_CANCEL:
				        	touchDown = false;
				        	consumed = true;
				        	// A release before two seconds empties the ring, so the next hold
				        	// starts again from zero.
				        	if (!progressCompleted) {
				        		mProgress.setProgress(0);
				        	}
				        	setDownTimer(null);
				        	break;
						}
						return consumed;
					}
				});
			} catch (Exception e) {
				if (mPreview == null) {
					stack.postDelayed(initRunnable, 1000);
				} else {
					e.printStackTrace();
					finish();
				}
			}
		}
	};

	/**
	 * Does nothing unless PanoramaActivity.checkGyro() returns true. If the JSON parses but has no
	 * "calibrate" key, the panorama opens directly with zero offsets. If parsing fails, the error
	 * is printed and the calibration screen is still started.
	 */
	public static void playPanoramaCalibrage(String json, RiddleAnswer answer) {
		Debug.log("PANORAMA", "json=" + json);
		if (PanoramaActivity.checkGyro()) {
			try {
				JSONObject root = new JSONObject(json);
				if (!root.has("calibrate")) {
					PanoramaActivity.playPanorama(json, 0, 0, answer, true);
					return;
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
			Intent intent = new Intent();
			intent.setClass(Settings.getInstance().engineActivity, PanoramaCalibrageActivity.class);
			Bundle bundle = new Bundle();
			bundle.putString("json", json);
			if (answer != null) {
				// A null answer leaves any earlier Settings.currentAnswer in place; the "answer"
				// flag tells the new activity whether to use it.
				Settings.getInstance().currentAnswer = answer;
			}
			bundle.putBoolean("answer", answer != null);
			intent.putExtras(bundle);
			EventLogger.getInstance().addEvent("Start EngineActivity from Panorama Calibrage");
			Settings.getInstance().engineActivity.startActivity(intent);
		}
	}

	/**
	 * Keeps the supported size with the smallest width times height. On equal areas the earlier
	 * entry is kept, and an empty list gives null.
	 */
	private Size getSmallestPictureSize(Camera.Parameters parameters) {
	  Size result = null;

	  for (Size size : parameters.getSupportedPictureSizes()) {
	    if (result == null) {
	      result = size;
	    } else {
	      int newArea = size.width * size.height;
	      int resultArea = result.width * result.height;

	      if (newArea < resultArea) result = size;
	    }
	  }

	  return result;
	}

	/**
	 * Same scan as getSmallestPictureSize but keeps the larger area. For example, between 640x480
	 * (307200) and 1280x720 (921600) it picks 1280x720.
	 */
	private Size getBiggestPictureSize(Camera.Parameters parameters) {
	  Size result = null;

	  for (Size size : parameters.getSupportedPictureSizes()) {
	    if (result == null) {
	      result = size;
	    } else {
	      int newArea = size.width * size.height;
	      int resultArea = result.width * result.height;

	      if (newArea > resultArea) result = size;
	    }
	  }

	  return result;
	}



	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected Camera getCamera() {
		Camera camera = null;
    	Log.d("DEBUGCAM","cameraId="+cameraId);
    	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
    		camera = Camera.open(cameraId);
    	} else {
    		camera = Camera.open();
    	}
		Parameters parameters = camera.getParameters();
		Camera.Size size = getBiggestPictureSize(parameters);
		if (size != null) {
			parameters.setPictureSize(size.width, size.height);
			camera.setParameters(parameters);
		}
	
		return camera;
	}
	/**
	 * Does nothing before buildStack has created mPreview, or while the preview still holds a
	 * camera. So a resume before initRunnable has run opens nothing, and repeated calls never open
	 * a second camera.
	 */
	protected void setCamera() {
		if (mPreview != null && mPreview.mCamera == null) {
			Camera camera = getCamera();
			mPreview.setCamera(camera);
		}
	}
	
	/**
	 * Target angles derived in buildStack from the calibrate x and y values; pitch stays 0 when y
	 * is absent.
	 */
	float calibrateYaw = 0;
	float calibratePitch = 0;

	/**
	 * Each offset is the target minus the current reading. For example, x = 0.75 gives
	 * calibrateYaw 90; with a sensor yaw of 30 the panorama gets a yaw offset of 60.
	 */
	protected void launchPanorama() {
		float yaw  = sensorsManager.yaw;
		float pitch  = sensorsManager.pitch;
		PanoramaActivity.playPanorama(jsonStr, calibrateYaw - yaw, calibratePitch - pitch, forAnswer ? Settings.getInstance().currentAnswer : null, false);
		finish();
	}

	/**
	 * Invalidates the running timer before storing the new one; passing null only cancels.
	 */
	protected void setDownTimer(NSTimer t) {
		if (downTimer != null) {
			downTimer.invalidate();
			downTimer = null;
		}
		downTimer = t;
	}
	
	NSTimer downTimer = null;
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	protected void switchCamera() {
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
			cameraId++;
			if (cameraId >= camerasCount) {
				cameraId = 0;
			}
			
			Intent intent = getIntent();
			Bundle bundle = intent.getExtras();
			if (bundle == null) {
				bundle = new Bundle();
			}
			bundle.putInt("cameraId", cameraId);
			
			intent.putExtras(bundle);
			
			overridePendingTransition(0, 0);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
			finish();
			overridePendingTransition(0, 0);
			
			EventLogger.getInstance().addEvent("Restart PanoramaCalibrage");
			startActivity(intent);
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops the hold timer and removes a pending initRunnable before releasing the preview, so
		// neither can run against a destroyed preview.
		setDownTimer(null);
		stack.removeCallbacks(initRunnable);
		if (mPreview != null) {
			mPreview.destroy();
		}
		super.onDestroy();
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
	    	// Camera.getNumberOfCameras needs API level 9, hence the version guard.
	    	camerasCount = Camera.getNumberOfCameras();
		}
		
		// panorama
		if (getIntent().getExtras() != null) {
			Bundle bundle = getIntent().getExtras();  
			jsonStr = bundle.getString("json");
			forAnswer = bundle.getBoolean("answer");
		}

        // requestWindowFeature has to come before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        sensorsManager = PLSensorsManager.getInstance();
        // Tracking starts here, before the views exist, so yaw and pitch are already updating when
        // the user first holds the screen.
        sensorsManager.startSensorialRotation(this);
        
		stack = new RelativeLayout(this);
		FrameLayout.LayoutParams params_relstack = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		stack.setLayoutParams(params_relstack);

        setContentView(stack);
        
		// The views are built one second after creation; initRunnable reposts itself with the same
		// delay on an early failure.
		stack.postDelayed(initRunnable, 1000);
    }

	/**
	 * Throws JSONException when "calibrate", "imgsrc", "x" or "text" is missing; initRunnable
	 * handles it. Views stack in the order added: preview, target image, ring, instructions, exit
	 * button.
	 */
	protected void buildStack() throws JSONException {
        // Create the camera preview and add it to the stack.
        mPreview = new Preview(this);
        setCamera();
        
		RelativeLayout.LayoutParams params_preview = new RelativeLayout.LayoutParams(LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT);
		params_preview.addRule(RelativeLayout.CENTER_IN_PARENT);
		stack.addView(mPreview, params_preview);

		MeasureUtils.refreshDeviceSize();
		float size = MeasureUtils.getDeviceMinSize();
		
		// A square half the smaller screen dimension, for example 540 px on a 1080 px wide
		// portrait screen.
		RelativeLayout.LayoutParams params_imageView = new RelativeLayout.LayoutParams((int) (size * 0.5f), (int) (size * 0.5f));
		params_imageView.addRule(RelativeLayout.CENTER_IN_PARENT);
		mImageView = new ImageView(this);
		JSONObject jsonRoot = new JSONObject(jsonStr);
		JSONObject jsonCalibrage = jsonRoot.getJSONObject("calibrate");
		String imgsrc = jsonCalibrage.getString("imgsrc");
		BitmapDrawable bitmapDrawabe = (BitmapDrawable) Settings.getInstance().getCurrentCircuitDrawable(imgsrc);
		mImageView.setImageDrawable(bitmapDrawabe);
		stack.addView(mImageView, params_imageView);

		float strokeSize = 40;
		
		mProgress = new DonutProgress(this);
		// Two stroke widths wider than the image, so the ring sits around it: 540 + 2 × 40 = 620
		// px.
		RelativeLayout.LayoutParams params_progress = new RelativeLayout.LayoutParams((int) (size * 0.5f + strokeSize * 2), (int) (size * 0.5f + strokeSize * 2));
		params_progress.addRule(RelativeLayout.CENTER_IN_PARENT);
		mProgress.setProgress(0);
		mProgress.setFinishedStrokeWidth(strokeSize);
		mProgress.setUnfinishedStrokeWidth(strokeSize);
		// -90 starts filling from the top, and the transparent text hides the percentage label.
		mProgress.setStartingDegree(- 90);
		mProgress.setTextColor(Color.TRANSPARENT);
		stack.addView(mProgress, params_progress);
		

		// x in 0..1 maps to yaw -180..180, so 0.5 gives 0. y maps to pitch 90..-90 with the sign
		// inverted, so y = 0.25 gives +45.
		calibrateYaw = ((float) jsonCalibrage.getDouble("x") - 0.5f) * 360.0f;
		if (jsonCalibrage.has("y")) {
			calibratePitch = -((float) jsonCalibrage.getDouble("y") - 0.5f) * 180.0f;
		}
		
		instructions = new TextView(this);
		instructions.setText(jsonCalibrage.getString("text"));
		instructions.setTextColor(Color.BLACK);
		instructions.setGravity(Gravity.CENTER);
		instructions.setBackgroundColor(Color.WHITE);
		RelativeLayout.LayoutParams params_instruction = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
		params_instruction.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		stack.addView(instructions, params_instruction);

		ImageButton exitButton = new ImageButton(this);
		// A 48 dp button in the top-right corner that closes the screen without launching the
		// panorama.
		exitButton.setImageDrawable(Settings.getDrawable("jdp_panoramaexit"));
		exitButton.setScaleType(ScaleType.FIT_CENTER);
		exitButton.setPadding(0, 0, 0, 0);
		exitButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		exitButton.setBackgroundColor(Color.TRANSPARENT);
		int sizeIcon = common.utils.MeasureUtils.dipToPixel(48);
		RelativeLayout.LayoutParams params_exit = new RelativeLayout.LayoutParams(sizeIcon, sizeIcon);
		params_exit.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		params_exit.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
		stack.addView(exitButton, params_exit);
	}
	
    @Override
    protected void onResume() {
        super.onResume();

        // FETCH THE NEW CAMERA
        setCamera();
    }


	@Override
    protected void onPause() {
        super.onPause();

        // Activity is not running, stop camera and preview
        if (mPreview != null && mPreview.mCamera != null) {
	        mPreview.mCamera.stopPreview();
        }
    }
}
