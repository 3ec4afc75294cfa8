/*
 * Shows a spherical panorama described by JSON and turned by the device's sensors, and can also
 * act as a riddle answer where the user taps zones. playPanorama checks for a gyroscope, puts the
 * answer in Settings and starts the activity with extras. onCreate reads the extras, sets the gyro
 * offset, can start horizon calibration from the accelerometer, loads the panorama, and in answer
 * mode builds a ClickableImageController and redraws its saved marks. A tap's view angles become
 * normalized image coordinates for the controller, which calls back the tapped methods. These add
 * marks, set _pendingZone and show a message, and checkRetryOver may then end the answer.
 */
package com.oblavan.base.components.panorama;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.Settings;
import com.oblavan.base.components.riddles.ClickableImageController;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.PointID;
import com.oblavan.base.gamelogic.RiddleAnswerController;
import com.panoramagl.PLIView;
import com.panoramagl.PLImage;
import com.panoramagl.PLSpherical2Panorama;
import com.panoramagl.PLView;
import com.panoramagl.PLViewListener;
import com.panoramagl.computation.PLVector3;
import com.panoramagl.hotspots.PLHotspot;
import com.panoramagl.hotspots.PLIHotspot;
import com.panoramagl.ios.structs.CGPoint;
import com.panoramagl.loaders.PLILoader;
import com.panoramagl.structs.PLPosition;
import com.panoramagl.transitions.PLITransition;

import common.utils.Debug;
import common.utils.MeasureUtils;
import common.utils.Point2D;
import common.utils.eventLogger.EventLogger;

import org.json.JSONArray;
import org.json.JSONObject;

public class PanoramaActivity
extends PLView
implements ApplicationNotifiable, ClickableImageController.ClickableImageDelegate, SensorEventListener{

	protected ActivityReceiver receiver;

	protected ImageButton exitButton;
	
	String jsonStr;
	RelativeLayout mainView;
	boolean forAnswer = false;
	boolean autoCalibrateHorizon = false;
	
	private SensorManager senSensorManager;
	private Sensor senAccelerometer;

	/**
	 * When no gyroscope is found, a warning dialog is shown on the engine activity before false is
	 * returned, so callers only need to check the boolean.
	 */
	public static boolean checkGyro() {
		//check gyro presence
		SensorManager sensorManager = (SensorManager)Settings.getInstance().applicationContext.getSystemService(Context.SENSOR_SERVICE);
		boolean hasGyro = sensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE) != null;
		
		if (!hasGyro) {
			AlertDialog.Builder alert = new AlertDialog.Builder(Settings.getInstance().engineActivity);
			alert.setTitle("");
			alert.setMessage(Settings.getString("jdp_WarningPanoramaHardware"));
			alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.cancel();
				}
			});
			alert.show();
		}
		return hasGyro;
	}
	
	/**
	 * Nothing starts without a gyroscope. The answer is not put in the bundle: it goes in
	 * Settings.currentAnswer and only the flag "answer" travels, so onCreate reads the answer back
	 * from Settings. A null answer sets the flag to false and leaves the earlier currentAnswer as
	 * it was.
	 */
	public static void playPanorama(String json, float calibrageOffsetX, float calibrageOffsetY, RiddleAnswer answer, boolean autoCalibrateHorizon) {
		Debug.log("PANORAMA", "json=" + json + " calibrageOffsetX=" + calibrageOffsetX + " calibrageOffsetY=" + calibrageOffsetY);
		if (checkGyro()) {

			Intent intent = new Intent();
			intent.setClass(Settings.getInstance().engineActivity, PanoramaActivity.class);

			Bundle bundle = new Bundle();
			bundle.putString("json", json);
			bundle.putFloat("calibrageOffsetX", calibrageOffsetX);
			bundle.putFloat("calibrageOffsetY", calibrageOffsetY);
			if (answer != null) {
				Settings.getInstance().currentAnswer = answer;
			}
			bundle.putBoolean("answer", answer != null);
			bundle.putBoolean("calibrateHorizon", autoCalibrateHorizon);
			intent.putExtras(bundle);

			EventLogger.getInstance().addEvent("Start PanoramaActivity");
			Settings.getInstance().engineActivity.startActivity(intent);
		}
	}

	/**
	 * Created only in answer mode, and only used when forAnswer is true.
	 */
	ClickableImageController _controller = null;
	/**
	 * Filled by loadPanorama; addHotSpot divides by bgWidth, so hotspots need the background
	 * loaded first.
	 */
	float bgWidth = 0, bgHeight = 0;
	
	@Override 
    public void onCreate(Bundle friendlybundle) { 
    	super.onCreate(friendlybundle); 
    	registerReceiver();
    	setListener(new PLViewListener()
        {
            @Override
            public void onDidClickHotspot(PLIView view, PLIHotspot hotspot, CGPoint screenPoint, PLPosition scene3DPoint)
            {
            }
            
            @Override
            public void onDidBeginLoader(PLIView view, PLILoader loader)
            {
                //Disable all controls
                setControlsEnabled(false);
            }
            
            @Override
            public void onDidCompleteLoader(PLIView view, PLILoader loader)
            {
                //Show all controls
                setControlsEnabled(true);
            }
            
            @Override
            public void onDidErrorLoader(PLIView view, PLILoader loader, String errorMessage)
            {
                //Show all controls
                setControlsEnabled(true);
            }

            @Override
            public void onDidBeginTransition(PLIView view, PLITransition transition)
            {
                //Disable all controls
                setControlsEnabled(false);
            }
            
            @Override
            public void onDidStopTransition(PLIView view, PLITransition transition, int progressPercentage)
            {
                //Show all controls
                setControlsEnabled(true);
            }
            
            @Override
            public void onDidEndTransition(PLIView view, PLITransition transition)
            {
                //Show all controls
                setControlsEnabled(true);
            }

			@Override
			public void onDidTapScreenPoint(PLIView view,
					CGPoint screenPoint, PLPosition scene3dPoint,
					float angleTopVertical, float angleLeftHorizontal) {
				if (forAnswer) {
		        	//detect tap
					float x = angleLeftHorizontal / 360f + 0.5f;
					float y = 0.5f - angleTopVertical / 180f;
					// Taps are ignored while a zone's message is pending, so marks and dialogs
					// cannot pile up before showMessageOver clears it.
					if (_pendingZone == null) {
						_controller.tapDetected(new Point2D(x, y), PanoramaActivity.this);
					}
		        }
			}
        });
    	if(getIntent().getExtras() != null){
    		Bundle bundle = getIntent().getExtras();
    		jsonStr = bundle.getString("json");
    		autoCalibrateHorizon = bundle.getBoolean("calibrateHorizon");
    		forAnswer = bundle.getBoolean("answer");
    		// When the extras lack them, the offsets default to 0 horizontally and 0.5 vertically.
    		setGyroOffset(bundle.getFloat("calibrageOffsetX", 0), bundle.getFloat("calibrageOffsetY", 0.5f));
    		// In this mode onSensorChanged keeps replacing the offset set just above until
    		// calibration stops.
    		if (autoCalibrateHorizon) {
    			autoCalibrateHorizonStart();
    		}
    		loadPanorama();
    		if (forAnswer) {
				_controller = new ClickableImageController(Settings.getInstance().currentAnswer.correctAnswers.get(0), Settings.getInstance().currentAnswer.controller.state);
				// Must run after loadPanorama, because the marks become hotspots on panorama and
				// are sized by bgWidth.
				importState();
    		}
    	}
    }
    
	boolean rotateMessageShownOnce = false;
    /**
     * Non-null exactly while the overlay is on screen; show and hide use this as their flag, so
     * repeated sensor events add no second overlay.
     */
    RelativeLayout _rotateMessage = null;
    
    protected void hideRotateMessage() {
		if (_rotateMessage != null) {
			mainView.removeView(_rotateMessage);
			_rotateMessage = null;
		}
    }
    
    /**
     * Covers mainView with a half-transparent white layer and centres a 256 dp prompt image on it.
     */
    protected void showRotateMessage() {
    	if (!rotateMessageShownOnce && _rotateMessage == null) {
    		//create layout
    		_rotateMessage = new RelativeLayout(this);
			_rotateMessage.setPadding(0, 0, 0, 0);
			_rotateMessage.setBackgroundColor(Color.argb(0x7f, 255, 255, 255));
    		
    		RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.FILL_PARENT, RelativeLayout.LayoutParams.FILL_PARENT);

    		params.addRule(RelativeLayout.ALIGN_PARENT_TOP);
    		params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
    		params.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
    		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
    		mainView.addView(_rotateMessage, params);
    		
    		ImageView message = new ImageView(this);
    		message.setImageDrawable(Settings.getDrawable("jdp_rotationmessage"));
    		message.setScaleType(ImageView.ScaleType.FIT_CENTER);
    		message.setBackgroundColor(Color.TRANSPARENT);
    		
    		int messageSize = MeasureUtils.dipToPixel(256f);
    		RelativeLayout.LayoutParams params1 = new RelativeLayout.LayoutParams(messageSize, messageSize);
    		params1.addRule(RelativeLayout.CENTER_IN_PARENT);
    		_rotateMessage.addView(message, params1);
    	}
    }
    
    private void autoCalibrateHorizonStart() {
    	// The null check blocks a second registration; onSensorChanged sets the manager back to
    	// null after it unregisters.
    	if (senSensorManager == null) {
    	// get sensorManager and initialise sensor listeners
    	senSensorManager = (SensorManager) getSystemService(Context.SENSOR_SERVICE);
    	senAccelerometer = senSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
    	senSensorManager.registerListener(this, senAccelerometer , SensorManager.SENSOR_DELAY_NORMAL);
    	}
    }

    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }

    @Override
    public void onSensorChanged(SensorEvent sensorEvent) {
        Sensor mySensor = sensorEvent.sensor;
        
        if (mySensor.getType() == Sensor.TYPE_ACCELEROMETER) {
            float x = sensorEvent.values[0];
            float y = sensorEvent.values[1];
            float z = sensorEvent.values[2];
            
            //compute angle between the X,Y,Z vector and the X,Y plane:
            if (x != 0 || y != 0) {
            	PLVector3 v1 = new PLVector3(x, y, z);
            	PLVector3 v2 = new PLVector3(x, y, 0);
                if (x < 0) {
                	v1.x *= -1;
                	v2.x *= -1;
                }
            	// The dot product equals x² + y², which is never negative, so the angle lies
            	// between 0 and 90°. Example: x=0, y=6.93, z=6.93 gives magnitudes 9.8 and 6.93, a
            	// cosine of about 0.707, and 45°, so the offset becomes (0, −45).
            	float cosangle = v1.dot(v2) / (v1.magnitude() * v2.magnitude());
            	float angle = (float)Math.acos(cosangle);
            	float angleDeg = (float)((double)angle * 360.0 / (2.0 * Math.PI));
            	
            	Log.d("TMPTEST", "x=" + x + " y=" + y + " z=" + z + " angle=" + angleDeg);
            	setGyroOffset(0, -angleDeg);
            }

            // The prompt stays while |x| < |y|. Once |x| >= |y| the listener is removed, calibration
            // stops, and the last computed offset remains.
            if (Math.abs(x) < Math.abs(y)) {
            	showRotateMessage();
            }
            else {
            	hideRotateMessage();
            	senSensorManager.unregisterListener(this);
            	// Clearing the manager lets autoCalibrateHorizonStart register again if it is
            	// called later.
            	senSensorManager = null;
            }
        }
    }

	@Override
	public void onDestroy(){ 
		// Undoes the registration made in onCreate through registerReceiver.
		if(receiver != null)
			unregisterReceiver(receiver);
		super.onDestroy();
	}

	protected void registerReceiver() {
		
		receiver = new ActivityReceiver(this);
		// One receiver is registered under two actions; event() tells them apart by name.
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.RIDDLE_OVER_INTENT"));
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANSWER_OVER_INTENT"));
	}
	
	protected void importState() {
		// Draws the green and red marks saved in the controller's state as hotspots again.
		for(PointID p:_controller.greenPositions) {
			addGreenMark(p);
		}
		for(PointID p:_controller.redPositions) {
			addRedMark(p);
		}
	}
	protected void exportState() {
		// Writes the controller state back into the shared answer, so the marks return when the
		// panorama is opened again.
		Settings.getInstance().currentAnswer.controller.state = _controller.exportState();
	}

	protected void addGreenMark(PointID p) {
		addHotSpot((float)p.x, (float)p.y, (BitmapDrawable)Settings.getDrawable("jdp_greenclick"), 1);
	}
	protected void addRedMark(PointID p) {
		addHotSpot((float)p.x, (float)p.y, (BitmapDrawable)Settings.getDrawable("jdp_redclick"), 1);
	}
	protected void addHotSpot(float x, float y, BitmapDrawable hotspotBitmapDrawabe, float scale) {
		// Maps normalized image coordinates to angles: x from 0 to 1 gives −180° to 180°, and y
		// from 0 to 1 gives 90° to −90°. Example: (0.75, 0.25) gives ath 90 and atv 45.
		float ath = (float)((x - 0.5) * 360.0);
		float atv = (float)((0.5 - y) * 180.0);
		float hotspotWidth = hotspotBitmapDrawabe.getBitmap().getWidth();
		float hotspotHeight = hotspotBitmapDrawabe.getBitmap().getHeight();
		// Hotspot size is the bitmap size times scale, as a fraction of the background width.
		panorama.addHotspot(new PLHotspot(1, new PLImage(hotspotBitmapDrawabe.getBitmap(), false), atv, ath, scale * hotspotWidth / bgWidth, scale * hotspotHeight / bgWidth));
	}
	
	@Override
	protected View onContentViewCreated(View contentView) 
    {
		requestWindowFeature(Window.FEATURE_NO_TITLE); 
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
        mainView = (RelativeLayout)getLayoutInflater().inflate(Settings.getLayoutId("jdp_panorama"), null);
        // The panorama view goes in at index 0, so the layout's exit button is drawn above it.
        mainView.addView(contentView, 0);
        
        exitButton = (ImageButton)mainView.findViewById(Settings.getResourceId("jdp_panoramaexitbutton"));
        exitButton.setImageDrawable(Settings.getDrawable("jdp_panoramaexit"));
        exitButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
        	
        });
        
        return super.onContentViewCreated(mainView);
    }

	PLSpherical2Panorama panorama = null;
	
	private void setControlsEnabled(final boolean isEnabled)
    {
        runOnUiThread(new Runnable(){

			@Override
			public void run() {
			}
        });
    }
	
    private void loadPanorama(){
        try
        {
        	// Any failure below, such as a missing key or a wrong drawable type, is caught at the
        	// end and shown as a short toast with no retry.
        	JSONObject jsonRoot = new JSONObject(jsonStr);
            
            // Only the first entry of backgroundimages is used as the sphere image.
            String bgImageUrl = jsonRoot.getJSONArray("backgroundimages").getJSONObject(0).getString("imgsrc");
            BitmapDrawable bgBitmapDawble = (BitmapDrawable)Settings.getInstance().getCurrentCircuitDrawable(bgImageUrl);
            
            PLImage bgPLImage = new PLImage(bgBitmapDawble.getBitmap(), false);
            bgWidth = bgBitmapDawble.getBitmap().getWidth();
            bgHeight = bgBitmapDawble.getBitmap().getHeight();

            getApplicationContext();
            panorama = null;
            // The view stays locked while the panorama is built and attached, and is unlocked once
            // setup is done.
            setLocked(true);
            panorama = new PLSpherical2Panorama();
            panorama.setImage(bgPLImage);
        	// fov_android is optional; without it the camera keeps its default field of view.
        	if (jsonRoot.has("fov_android")) { 
        		panorama.getCamera().setFov((float)(jsonRoot.getDouble("fov_android")));
        	}

            JSONArray hotspots = jsonRoot.getJSONArray("hotspots");
            
            for (int i =0; i<hotspots.length(); i++){
            	JSONObject jsonHotspot = hotspots.getJSONObject(i);
            	// Each hotspot needs size, x, y and imgsrc; one missing key stops the loop and
            	// skips the rest of the setup.
            	float scale = (float)jsonHotspot.getDouble("size");
            	double x = jsonHotspot.getDouble("x");
            	double y = jsonHotspot.getDouble("y");
            	String imgsrc = jsonHotspot.getString("imgsrc");
            	BitmapDrawable hotspotBitmapDrawabe = (BitmapDrawable)Settings.getInstance().getCurrentCircuitDrawable(imgsrc);
            	addHotSpot((float)x, (float)y, hotspotBitmapDrawabe, scale);
            }
            
            reset();
            setPanorama(panorama);
            setResetEnabled(false);
            setShakeResetEnabled(false);
            
            setScrollingEnabled(false);
            
            setLocked(false);
            
            // Sensor rotation starts last, after scrolling is turned off, so the view follows only
            // the device's motion.
            startSensorialRotation();
        	
        }catch(Throwable e){
            Toast.makeText(getApplicationContext(), new StringBuilder().append("Error: ").append(e).toString(), Toast.LENGTH_SHORT).show();
        }
    }
    
  //MARK this method is protected in order to be redefinable by inheriting classes
    protected void showMessage() {
		// Points for the zone are added first. The message then comes either from a dialog whose
		// OK calls showMessageOver or from a call 100 ms later. Both paths end in showMessageOver,
		// which clears _pendingZone and lets taps through again.
		if (_pendingZone.addPointsWhenTapped > 0) {
			Settings.getInstance().currentAnswer.circuitRiddle.controller.addPoints(_pendingZone.addPointsWhenTapped);
		}
		if (_pendingZone.showMessageWhenTapped != null) {
		    AlertDialog.Builder alert = new AlertDialog.Builder(this);
		    alert.setMessage(_pendingZone.showMessageWhenTapped);
		    alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
			    dialog.cancel();
			    showMessageOver();
			}
		    });
		    // Not cancelable, so OK is the only way out and showMessageOver is sure to run.
		    alert.setCancelable(false);
		    alert.show();
		}
		else {
			mainView.postDelayed(new Runnable() {
				
				@Override
				public void run() {
					showMessageOver();
				}
			}, 100);
		}
    }
    
    protected void showMessageOver() {
    	_pendingZone = null;
    	checkRetryOver();
    }
    
    protected void checkRetryOver() {
		// The fail limit is checked first. Example: with maxfails 3, the third red mark reports a
		// wrong answer and closes the activity, unless the riddle was already solved at start. A
		// limit of 0 turns its check off.
		if (_controller.maxfails > 0 && !Settings.getInstance().currentAnswer.circuitRiddle.controller.wasAlreadySolvedWhenStarted && _controller.redPositions.size() >= _controller.maxfails) {
			Settings.getInstance().currentAnswer.controller.wrongAnswer(Settings.getInstance().engineActivity, RiddleAnswerController.WrongUserInterfaceType.POPUP_INFO, -1, null);
			finish();
		}
		else if (_controller.maxwins > 0 && _controller.greenPositions.size() >= _controller.maxwins) {
			Settings.getInstance().currentAnswer.controller.rightAnswer(Settings.getInstance().engineActivity, true, false, -1, true);
			finish();
		}
    }

	@Override
	public void retappedSameZoneOK(int zoneIdx, ClickableImageController.Zone zone, Point2D p) {
		//MARK nothing to do (what if ratio/unlimited and already validated? someone wants to see again picture?)
	}

	@Override
	public boolean tappedZoneOKFirstTime(int zoneIdx, ClickableImageController.Zone zone, Point2D p) {
		// The zone index and tap point are stored in the mark, so importState can redraw it later.
		addGreenMark(new PointID(zoneIdx, p.x, p.y));
		_pendingZone = zone;
		showMessage();
		return true;
	}

	@Override
	public boolean tappedZoneKO(int zoneIdx, ClickableImageController.Zone zone, Point2D p) {
		boolean ret = true;
		if (ret) {
			addRedMark(new PointID(zoneIdx, p.x, p.y));
			_pendingZone = zone;
			showMessage();
		}
		return ret;
	}

	ClickableImageController.Zone _pendingZone = null;
	
	@Override
	public void tappedZoneINACTIVE(int zoneIdx, ClickableImageController.Zone zone, Point2D p) {
		_pendingZone = zone;
		showMessage();
	}
	
	@Override
	public void updateMarks() {
		// The controller calls this after its marks change; the state is saved through
		// exportState.
		exportState();
	}
	
	@Override
	public void event(String eventName, Intent intent) {
		// Events matter only in answer mode. ANSWER_OVER closes the activity only when paramInt0
		// matches the ID of the current answer.
		if(forAnswer == true){
			if(eventName.equals("com.oblavan.base.RIDDLE_OVER_INTENT")){
				finish();
			}else if(eventName.equals("com.oblavan.base.ANSWER_OVER_INTENT")){
				if(intent.getExtras() != null){
					int answerId = intent.getExtras().getInt("paramInt0");
					if(Settings.getInstance().currentAnswer.ID == answerId)
						finish();
				}
			}
		}
	}
}
