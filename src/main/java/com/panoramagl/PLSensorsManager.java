/*
 * Turns gyroscope readings into pitch and yaw angles for a panorama view, adjusted for how the
 * screen is rotated. startSensorialRotation(activity) registers this object for gyroscope and
 * orientation events, and stopSensorialRotation unregisters it. In between, each gyroscope event
 * integrates angular speed into mGyroscopeRotationX/Y and recomputes the public pitch and yaw in
 * degrees. Orientation events only prompt a re-read of the activity's screen orientation, and on a
 * change the accumulated rotation is remapped so the angles stay continuous.
 */
package com.panoramagl;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.view.Surface;

import com.panoramagl.enumerations.PLSensorialRotationType;
import com.panoramagl.ios.enumerations.UIDeviceOrientation;
import com.panoramagl.utils.PLLog;

public class PLSensorsManager implements SensorEventListener 
{
	static PLSensorsManager instance = null;
	
	Activity activity;
	
	private SensorManager mSensorManager;
	/**
	 * True from a successful startSensorialRotation until stopSensorialRotation; it prevents the
	 * listeners from being registered twice.
	 */
	private boolean mIsValidForSensorialRotation;	
	private PLSensorialRotationType mSensorialRotationType;
	private UIDeviceOrientation mCurrentDeviceOrientation;
	/**
	 * Accumulated rotation in radians about the device X and Y axes, integrated from gyroscope
	 * rates and remapped when the screen orientation changes.
	 */
	private float mGyroscopeRotationX, mGyroscopeRotationY;
	/**
	 * Nanosecond timestamp of the last gyroscope event; 0 means no sample has arrived yet, so the
	 * next event only sets the baseline.
	 */
	private long mGyroscopeLastTime;
	
	/**
	 * Angles in degrees, recomputed on every gyroscope event after the first one and read by other
	 * code through these public fields.
	 */
	public float pitch = 0;
	public float yaw = 0;
	
	int debugPitchYaw = 0;
	
	public static PLSensorsManager getInstance()
	{
		if (instance == null)
		{
			instance = new PLSensorsManager();
		}
		
		return instance;
	}
	
	public boolean isValidForSensorialRotation() { return mIsValidForSensorialRotation; }
	protected PLSensorialRotationType getSensorialRotationType() { return mSensorialRotationType; }
	
	public PLSensorsManager()
	{
		super();
		mSensorialRotationType = PLSensorialRotationType.PLSensorialRotationTypeUnknow;
		mCurrentDeviceOrientation = UIDeviceOrientation.UIDeviceOrientationPortrait;
	}
	
	protected boolean activateGyroscope()
	{
		// registerListener returns false when there is no gyroscope, because getDefaultSensor then
		// gives null; 33 is not one of the SENSOR_DELAY constants, so Android reads it as a
		// requested period in microseconds.
		return (mSensorManager != null && mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE), 33));
	}
	
	protected void deactivateGyroscope()
	{
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_GYROSCOPE));
	}
	
	protected boolean activateOrientation()
	{
        // The orientation sensor serves only as a trigger for checkOrientationChanged; its values
        // are never read.
        if (mSensorManager != null && mSensorManager.registerListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION), SensorManager.SENSOR_DELAY_GAME))
        {
        	return true;
        }
        else
        {
        	PLLog.debug("PLView::activateOrientation", "Orientation sensor is not available on the device!");
        	return false;
        }
	}
	
	protected void deactiveOrientation()
	{
		if (mSensorManager != null)
			mSensorManager.unregisterListener(this, mSensorManager.getDefaultSensor(Sensor.TYPE_ORIENTATION));
	}
	
	/**
	 * Orientation checks read the activity's resources and display, so a live Activity is needed.
	 * A repeat call while running only swaps the activity and re-checks orientation. A fresh start
	 * succeeds only if the gyroscope registers; the orientation sensor is optional.
	 */
	public boolean startSensorialRotation(Activity newActivity)
	{
		activity = newActivity;
		
		if (mIsValidForSensorialRotation)
		{
			checkOrientationChanged();
			
			return true;
		}
		
		mSensorManager = (SensorManager)activity.getSystemService(Context.SENSOR_SERVICE);
		
        if (activateGyroscope())
        {
        	// Zeroing the timestamp makes the first gyroscope event a baseline, so rotation starts
        	// from 0 without a false time gap.
        	mGyroscopeLastTime = 0;
    	    mGyroscopeRotationY = mGyroscopeRotationX = 0.0f;
    	    mSensorialRotationType = PLSensorialRotationType.PLSensorialRotationTypeGyroscope;
    	    mIsValidForSensorialRotation = true;
            // The result is ignored: rotation still works without this sensor, but screen
            // rotations are then noticed only when startSensorialRotation is called again.
            activateOrientation();
        }
        
        return mIsValidForSensorialRotation;
	}
	
	/**
	 * Returns false if not running; otherwise it unregisters both listeners and drops the activity
	 * and sensor manager, so the next start registers everything again.
	 */
	public boolean stopSensorialRotation()
	{
		if (mIsValidForSensorialRotation)
		{
			activity = null;
			mIsValidForSensorialRotation = false;
			if (mSensorialRotationType == PLSensorialRotationType.PLSensorialRotationTypeGyroscope)
				deactivateGyroscope();
			deactiveOrientation();
			mSensorManager = null;
			return true;
		}
		return false;
	}
	
	/**
	 * Remaps the accumulated X/Y rotation so that the formulas in onSensorChanged give the same
	 * angles under the new orientation. Example: portrait with X=0.1 and Y=0.2 gives pitch 5.73
	 * and yaw -11.46. Switching to landscape left sets X=0.2 and Y=-0.1, and the landscape-left
	 * formulas (pitch from -Y, yaw from -X) give 5.73 and -11.46 again. Unknown is handled like
	 * portrait.
	 */
	protected void updateGyroscopeRotationByOrientation(UIDeviceOrientation currentOrientation, UIDeviceOrientation newOrientation)
	{
		float tempRotation;
		
		switch (currentOrientation)
		{
			case UIDeviceOrientationUnknown:
			case UIDeviceOrientationPortrait:
                switch (newOrientation)
                {
					case UIDeviceOrientationPortraitUpsideDown:
						mGyroscopeRotationX = -mGyroscopeRotationX;
                        mGyroscopeRotationY = -mGyroscopeRotationY;
						break;
					case UIDeviceOrientationLandscapeLeft:
						tempRotation = mGyroscopeRotationX;
                        mGyroscopeRotationX = mGyroscopeRotationY; 
                        mGyroscopeRotationY = -tempRotation;
						break;
					case UIDeviceOrientationLandscapeRight:
						tempRotation = mGyroscopeRotationX;
                        mGyroscopeRotationX = -mGyroscopeRotationY; 
                        mGyroscopeRotationY = tempRotation;
						break;
					default:
						break;
				}
				break;
			case UIDeviceOrientationPortraitUpsideDown:
				switch (newOrientation)
	            {
					case UIDeviceOrientationPortrait:
						mGyroscopeRotationX = -mGyroscopeRotationX;
                        mGyroscopeRotationY = -mGyroscopeRotationY;
						break;
					case UIDeviceOrientationLandscapeLeft:
						tempRotation = mGyroscopeRotationX;
                        mGyroscopeRotationX = -mGyroscopeRotationY; 
                        mGyroscopeRotationY = tempRotation;
						break;
					case UIDeviceOrientationLandscapeRight:
						tempRotation = mGyroscopeRotationX;
                        mGyroscopeRotationX = mGyroscopeRotationY; 
                        mGyroscopeRotationY = -tempRotation;
						break;
					default:
						break;
	            }
				break;
			case UIDeviceOrientationLandscapeLeft:
				switch (newOrientation)
	            {
					case UIDeviceOrientationUnknown:
					case UIDeviceOrientationPortrait:
						tempRotation = mGyroscopeRotationX;
                        mGyroscopeRotationX = -mGyroscopeRotationY; 
                        mGyroscopeRotationY = tempRotation;
						break;
					case UIDeviceOrientationPortraitUpsideDown:
						tempRotation = mGyroscopeRotationX;
                        mGyroscopeRotationX = mGyroscopeRotationY; 
                        mGyroscopeRotationY = -tempRotation;
						break;
					case UIDeviceOrientationLandscapeRight:
						mGyroscopeRotationX = -mGyroscopeRotationX;
                        mGyroscopeRotationY = -mGyroscopeRotationY;
						break;
					default:
						break;
	            }
				break;
			case UIDeviceOrientationLandscapeRight:
				switch (newOrientation)
	            {
					case UIDeviceOrientationUnknown:
					case UIDeviceOrientationPortrait:
						tempRotation = mGyroscopeRotationX;
                        mGyroscopeRotationX = mGyroscopeRotationY; 
                        mGyroscopeRotationY = -tempRotation;
						break;
					case UIDeviceOrientationPortraitUpsideDown:
						tempRotation = mGyroscopeRotationX;
                        mGyroscopeRotationX = -mGyroscopeRotationY; 
                        mGyroscopeRotationY = tempRotation;
						break;
					case UIDeviceOrientationLandscapeLeft:
						mGyroscopeRotationX = -mGyroscopeRotationX;
                        mGyroscopeRotationY = -mGyroscopeRotationY;
						break;
					default:
						break;
	            }
				break;
			default:
				break;
		}
		
		
	}
	
	public boolean updateInitialSensorialRotation()
	{
		return false;
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) 
	{
		
	}
	
	/**
	 * Combines the configuration's portrait/landscape flag with the display rotation: ROTATION_0
	 * and ROTATION_90 give the normal variant, while 180 and 270 give the flipped one. Any other
	 * configuration keeps the current orientation, and activity must be non-null.
	 */
	protected UIDeviceOrientation getActivityOrientation()
	{
		switch(activity.getResources().getConfiguration().orientation)
		{
	        case Configuration.ORIENTATION_PORTRAIT:
	        	switch(activity.getWindowManager().getDefaultDisplay().getOrientation())
				{
		        	case Surface.ROTATION_0:
		        	case Surface.ROTATION_90:
		        		return UIDeviceOrientation.UIDeviceOrientationPortrait;
		    	
		        	case Surface.ROTATION_180:
		        	case Surface.ROTATION_270:
		        		return UIDeviceOrientation.UIDeviceOrientationPortraitUpsideDown;
		        	
		        	default:
		        		return mCurrentDeviceOrientation;
				}
	        case Configuration.ORIENTATION_LANDSCAPE:
	        	switch(activity.getWindowManager().getDefaultDisplay().getOrientation())
				{
		        	case Surface.ROTATION_0:
		        	case Surface.ROTATION_90:
		        		return UIDeviceOrientation.UIDeviceOrientationLandscapeLeft;
		    	
		        	case Surface.ROTATION_180:
		        	case Surface.ROTATION_270:
		        		return UIDeviceOrientation.UIDeviceOrientationLandscapeRight;
		        	
		        	default:
		        		return mCurrentDeviceOrientation;
				}
	        default:
	        	return mCurrentDeviceOrientation;
		}
	}
	
	/**
	 * Remapping happens only while gyroscope rotation is active; the new orientation is always
	 * recorded, so later remaps start from the right base.
	 */
	protected void checkOrientationChanged()
	{
		UIDeviceOrientation newOrientation = getActivityOrientation();
		if (mCurrentDeviceOrientation != newOrientation)
        {
			if (mIsValidForSensorialRotation && mSensorialRotationType == PLSensorialRotationType.PLSensorialRotationTypeGyroscope)
                updateGyroscopeRotationByOrientation(mCurrentDeviceOrientation, newOrientation);
            mCurrentDeviceOrientation = newOrientation;
        }
	}

	@Override
	public void onSensorChanged(SensorEvent event) 
	{
		float[] values = event.values;
        switch (event.sensor.getType())
        {
            case Sensor.TYPE_GYROSCOPE:
                if (mGyroscopeLastTime != 0)
                {
                    // timestamps are in nanoseconds
                    float timeDiff = (event.timestamp - mGyroscopeLastTime) * 1.0E-9f;
                    // A gap over one second, as after a pause, is replaced by 25 ms: at 0.5 rad/s
                    // a 3 s gap would add 1.5 rad, while the clamp adds only 0.0125 rad.
                    if (timeDiff > 1.0)
                        timeDiff = 0.025f;
                    
                    // Simple summation of angular speed (rad/s) times elapsed time about device X
                    // and Y; rotation about Z is ignored and drift is never corrected.
                    mGyroscopeRotationX += values[0] * timeDiff;
                    mGyroscopeRotationY += values[1] * timeDiff;
                    
	        		// 57.295776 is 180/π and converts radians to degrees; which axis feeds pitch
	        		// or yaw, and with which sign, depends on how the screen is rotated.
	        		switch (mCurrentDeviceOrientation)
	                {
	                    case UIDeviceOrientationUnknown:
	                    case UIDeviceOrientationPortrait:
	                    	pitch = mGyroscopeRotationX * 57.295776f;
	                    	yaw = -mGyroscopeRotationY * 57.295776f;
	                        break;
	                    case UIDeviceOrientationPortraitUpsideDown:
	                    	pitch = -mGyroscopeRotationX * 57.295776f;
	                    	yaw = mGyroscopeRotationY * 57.295776f;
	                        break;
	                    case UIDeviceOrientationLandscapeLeft:
	                    	pitch = -mGyroscopeRotationY * 57.295776f;
	                    	yaw = -mGyroscopeRotationX * 57.295776f;
	                        break;
	                    case UIDeviceOrientationLandscapeRight:
	                    	pitch = mGyroscopeRotationY * 57.295776f;
	                    	yaw = mGyroscopeRotationX * 57.295776f;
	                        break;
	                    default:
	                        break;
	                }
                }
                
                // Updated on the first event too, which sets the baseline for the next interval.
                mGyroscopeLastTime = event.timestamp;
                break;
            case Sensor.TYPE_ORIENTATION:
            	checkOrientationChanged();
            	break;
        }
	}
}
