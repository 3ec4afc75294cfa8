/*
 * Runs a full-screen camera preview with fading overlay images on top, and turns a capture into a
 * composite picture. onCreate reads the launch extras and schedules initRunnable, which builds the
 * view stack and the control buttons one second later; the stack holds the preview, then the
 * captured still, then the overlay. takePicture hands the JPEG to the jpeg callback. That callback
 * decodes and rotates the image, shows it under the overlay and calls captureStack, which
 * snapshots, crops and rotates the stack into _bitmap and sends it to ImageViewerActivity for
 * confirmation. onActivityResult routes a confirm to confirmImage, while accelerometer and
 * magnetometer readings keep currentOrientation current for the crop's rotation.
 */
package com.oblavan.base.components.objects;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.hardware.Camera;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.Gravity;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView.ScaleType;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.components.FadingImagesView;
import com.oblavan.base.components.ImageViewerActivity;
import com.oblavan.base.components.SliderWithTitleView;

import common.utils.CustomImageView;
import common.utils.CustomTextView;
import common.utils.MeasureUtils;
import common.utils.Misc;
import common.utils.animations.AnimationHelper;
import common.utils.eventLogger.EventLogger;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Acts as its own sensor listener; registration follows onResume and onPause.
 */
public class OverlayCameraObjectActivity extends Activity implements SensorEventListener{

	/**
	 * Latest composite of the stack. captureStack recycles the old one before replacing it, and
	 * confirmImage reads it after the viewer returns, so it must stay alive until then; onDestroy
	 * releases it.
	 */
	Bitmap _bitmap;
	private Preview mPreview;
	RelativeLayout uiLayout;
	SliderWithTitleView slider;
	CustomImageView picture;
	FrameLayout stack;
	TextView result;
	FadingImagesView overlayImagesView;
	/**
	 * Launch options read in onCreate. showReality decides whether a preview is created, and
	 * takePicture whether the capture button is shown. userParam sends the composite to the
	 * current answer's controller instead of saving it. overlayCrop makes the overlay fill the
	 * stack and keeps the snapshot whole.
	 */
	boolean takePicture, userParam, showReality, overlayCrop;
	/**
	 * Parsed from '#'-separated extras.
	 */
	protected ArrayList<String> assets, titles;
	
	
	
	Camera.ShutterCallback shutter = new Camera.ShutterCallback() {
        public void onShutter() {
             Log.d("Camera", "onShutter");
	      }
	 };
	 
	 /**
	  * Decodes the data into a mutable RGB_565 copy and draws the current overlay image onto it at
	  * the top-left with an identity matrix. It then saves the result to the library and shows the
	  * outcome in result with a 10 s fade; an OutOfMemoryError while decoding or drawing is
	  * reported as not saved.
	  */
	 Camera.PictureCallback raw = new Camera.PictureCallback() {
		 public void onPictureTaken(byte[] data, Camera camera) {
 			 if(data==null){
			   	Log.d("Camera", "onPictureTaken (raw) null");
			 }else{
			   	Log.d("Camera", "onPictureTaken (raw) " + data.length);
 				Throwable error = null;

			 	try{
			 		 Bitmap overlay = ((BitmapDrawable)overlayImagesView.getCurrentImageView().getDrawable()).getBitmap();
		        	 Bitmap shot = BitmapFactory.decodeByteArray(data, 0, data.length, new BitmapFactory.Options()).copy( Bitmap.Config.RGB_565, true);
		        	 Canvas comboImage = new Canvas(shot);
		        	 Matrix flipHorizontalMatrix = new Matrix(); 
		        	 comboImage.drawBitmap(overlay, flipHorizontalMatrix, null);
		        	 
		        	 // Element 0 of the returned array is the save error, null on success.
		        	 error = (Throwable) Misc.savePictureToLibrary(OverlayCameraObjectActivity.this, shot, Settings.getInstance().playedCircuit.title, false)[0];
		        	 shot.recycle();

		        	 
			 	}catch(OutOfMemoryError exe){
			 		error = exe;
			 	}


		    	// Stops any animation left on result from an earlier message before the new text
		    	// is shown.
		    	result.clearAnimation();
				result.setVisibility(View.VISIBLE);
				if (error!=null){
					Log.d("DEBUG", "error="+error);
					result.setText(Settings.getString("jdp_PictureNotSaved"));
				}else
					result.setText(Settings.getString("jdp_PictureSaved"));
			    	
				AnimationHelper.fadeOut(result, 10000);
			   	if(mPreview!=null)
			   		mPreview.mCamera.startPreview();
			 }
		 }
	 };
	 /**
	  * Writes the JPEG to a temporary file so its EXIF orientation can be read, then decodes and
	  * rotates it and shows it in picture with the preview hidden. It then snapshots the stack
	  * through captureStack and restores the live view. Any throwable on the way is caught and
	  * reported as not saved.
	  */
	 Camera.PictureCallback jpeg = new Camera.PictureCallback() {
		 @TargetApi(Build.VERSION_CODES.GINGERBREAD)
		 public void onPictureTaken(byte[] data, Camera camera) {
			 
			 if(data==null){
			   	Log.d("Camera", "onPictureTaken (jpeg) null");
			 }else{
			   	Log.d("Camera", "onPictureTaken (jpeg) " + data.length);
			   	try{
					// ExifInterface is built from a file path here, hence the temporary file,
					// which is deleted once decoded.
					String fileName =Settings.getInstance().applicationContext.getCacheDir().toString() + "tmp.jpg";
					FileOutputStream file = new FileOutputStream(fileName);
					try{
						file.write(data);
					}finally{
						file.close();
					}
					Bitmap screenshot = BitmapFactory.decodeByteArray(data, 0, data.length);

					ExifInterface exif = new ExifInterface(fileName);
					// Maps the EXIF orientation tag to degrees; any tag other than the four
					// handled leaves 0.
					int rotation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
					Log.d("EXIF", "Exif: " + rotation);
					float degrees =0;
					if (rotation == ExifInterface.ORIENTATION_NORMAL) { 
					    degrees=0;
					} else if (rotation == ExifInterface.ORIENTATION_ROTATE_90) { 
					    degrees=90;
					} else if (rotation == ExifInterface.ORIENTATION_ROTATE_180) {
						degrees=180;
					}else if (rotation == ExifInterface.ORIENTATION_ROTATE_270) {
						degrees=270;
					}
					
					// For the front camera 180 is subtracted: a tag of 90 gives -90, a normal tag
					// gives -180 and ROTATE_180 gives 0.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				        Camera.CameraInfo info = new Camera.CameraInfo();
				        Camera.getCameraInfo(cameraId, info);
				        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					        degrees-=180;
				        }
				    }
					
					screenshot.recycle();
					
					// Decodes again from the file; the rotation below is applied with filtering
					// only when degrees is nonzero.
					screenshot = BitmapFactory.decodeFile(fileName);

					if (degrees!=0){
				        Matrix matrix = new Matrix();
				        matrix.postRotate(degrees);
				        screenshot = Bitmap.createBitmap(screenshot, 0, 0, screenshot.getWidth(), screenshot.getHeight(), matrix, true);
					}
					
					Log.d("Camera", "onPictureTaken (jpeg) screenshot size=" + screenshot.getWidth() + " , " + screenshot.getHeight());
					
					(new File(fileName)).delete();
					picture.setImageBitmap(screenshot);
					picture.setVisibility(View.VISIBLE);
					
					// mySetScaleX gets -1 for the front camera and 1 otherwise, so a value from
					// the previous capture never carries over to this one.
					if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
				        Camera.CameraInfo info = new Camera.CameraInfo();
				        Camera.getCameraInfo(cameraId, info);
				        if (info.facing == Camera.CameraInfo.CAMERA_FACING_FRONT) {
					        picture.mySetScaleX(-1);
					        Log.d("DEBUG", "scaleY=-1");
				        }else{
					        picture.mySetScaleX(1);
					        Log.d("DEBUG", "scaleY=1");
				        }				        
				        picture.invalidate();
				    }
					
					
					// Order matters: picture must be visible and the preview hidden while
					// captureStack builds the drawing cache, so the snapshot holds the still image
					// under the overlay.
					if(mPreview!=null)
						mPreview.setVisibility(View.INVISIBLE);
					
					captureStack();
					
					// The view gets a 1x1 placeholder so it no longer holds the full-size still,
					// then the preview is shown again.
					picture.setImageBitmap(Bitmap.createBitmap(1, 1, Bitmap.Config.RGB_565));	
					picture.setVisibility(View.INVISIBLE);
					if(mPreview!=null)
						mPreview.setVisibility(View.VISIBLE);
					
			   	}catch(Throwable t){
			  		t.printStackTrace();
					Log.d("DEBUG", "error="+t);
			    	result.clearAnimation();
					result.setVisibility(View.VISIBLE);
					result.setText(Settings.getString("jdp_PictureNotSaved"));
					AnimationHelper.fadeOut(result, 10000);

			   	}
			   	// The camera stops previewing after a capture, so it is restarted whether or not
			   	// the capture succeeded.
			   	if(mPreview!=null)
			   		mPreview.mCamera.startPreview();
			 }
			}
	 };

	 
	 
	 
	 /**
	  * Index of the open camera; restored from the "cameraId" extra after switchCamera restarts
	  * the activity.
	  */
	 int cameraId = 0;
	 /**
	  * Stays 0 below Gingerbread, so the swap button never appears there.
	  */
	 int camerasCount = 0;
	 
	    

	   /**
	    * Picks from the supported picture sizes with the preview's size-matching helper, passing
	    * device height first and width second. mPreview must be non-null, which setCamera ensures
	    * before getCamera runs.
	    */
	   private Camera.Size getBestPictureSize(Camera.Parameters parameters) {
	        return mPreview.getOptimalPreviewSize(parameters.getSupportedPictureSizes(), MeasureUtils.getDeviceHeight(), MeasureUtils.getDeviceWidth());
	    }
	   
	 
	 
	 /**
	  * Opens the selected camera, or the default one before Gingerbread, and applies the chosen
	  * picture size when one is found. The caller hands the returned camera to the preview.
	  */
	 @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	 protected Camera getCamera(){
			Log.d("DEBUGCAM", "cameraId=" + cameraId);

		 Camera camera;
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			camera = Camera.open(cameraId);
		 }else{
			camera = Camera.open();
		 }
         Camera.Parameters parameters = camera.getParameters();
         Camera.Size size = getBestPictureSize(parameters);
         if (size!=null){
        	 parameters.setPictureSize(size.width, size.height);
        	 camera.setParameters(parameters);
         }

		 return camera;
	 }
	 
	 /**
	  * Opens a camera only when a preview exists without one, so calls from both initRunnable and
	  * every onResume don't open it twice. Before initRunnable runs, mPreview is null and this
	  * does nothing.
	  */
	 protected void setCamera(){
		 if(mPreview!=null && mPreview.mCamera==null){
		 	 Camera camera = getCamera();
			 mPreview.setCamera(camera);
		 }
	 }
	 	 
	 /**
	  * Shows the camera warning instead of starting when no camera is available. Otherwise it
	  * packs the options under the keys onCreate reads, with assets and titles as '#'-separated
	  * lists. lauchingActivity is cast to Activity, so it must be one.
	  */
	 public static void launch(Context lauchingActivity, String assets, String titles, boolean showReality, boolean takePicture, boolean userParam, boolean overlayCrop){
		 if (!AppManager.getInstance().isCameraAvailable()){
			 AppManager.getInstance().warnCamera(lauchingActivity);
		 }else{
			 AppManager.setRotationAnimation((Activity) lauchingActivity);
		
			 Intent intent = new Intent();
			 intent.setClass(lauchingActivity, OverlayCameraObjectActivity.class);
			 Bundle b = new Bundle();
			 b.putString("imageUrl", assets);
			 b.putString("titlesChain", titles);
			 b.putBoolean("showReality", showReality);
			 b.putBoolean("takePicture", takePicture);
			 b.putBoolean("userParam", userParam);
			 b.putBoolean("overlayCrop", overlayCrop);
	
	
			 intent.putExtras(b);
			 
			 ((Activity) lauchingActivity).overridePendingTransition(0, 0);
			 
			 EventLogger.getInstance().addEvent("Start OverlayCameraObject");
			 lauchingActivity.startActivity(intent);
		 }
	 }
	 	 
	 /**
	  * Advances cameraId cyclically: with two cameras 0 becomes 1 and 1 wraps to 0. It stores the
	  * index in this activity's own intent and restarts the activity, so the new instance opens
	  * that camera. Below Gingerbread it does nothing.
	  */
	 @TargetApi(Build.VERSION_CODES.GINGERBREAD)
	 protected void switchCamera(){
		 if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
			 cameraId ++;
			 if (cameraId >= camerasCount) 
				 cameraId = 0;
			 
			 Intent thisIntent = getIntent();
			 Bundle b = thisIntent.getExtras();
			 if (b==null)
				 b = new Bundle();
			 b.putInt("cameraId", cameraId);
			 thisIntent.putExtras(b);

			 
	    	 // Transitions are disabled on both sides of finish so the restart shows no animation.
	    	 overridePendingTransition(0, 0);
	    	 thisIntent.addFlags(Intent.FLAG_ACTIVITY_NO_ANIMATION);
	    	 finish();
	    	 overridePendingTransition(0, 0);
	    	 
	    	 EventLogger.getInstance().addEvent("Restart OverlayCameraObject");
	    	 startActivity(thisIntent);
		 }
	 }
	 
		@Override
	  public void onDestroy() {
			// Stops a pending build, then releases the preview and the last composite bitmap.
			initHandler.removeCallbacks(initRunnable);
			if(mPreview!=null)
				mPreview.destroy();


			if (_bitmap!=null){
				_bitmap.recycle();
				_bitmap=null;
			}
		    super.onDestroy();
	  }
	 
		
		
		
		
	/**
	 * Snapshots the stack into _bitmap, crops it to the overlay's aspect ratio unless overlayCrop
	 * is set, and rotates it by the sensed orientation. The result goes to ImageViewerActivity
	 * with request code 1, which onActivityResult checks.
	 */
	public void captureStack(){
		// n'oubliez pas d'activer le CacheDrawing.
		
		stack.setDrawingCacheEnabled(true);
		stack.buildDrawingCache(true);
		if (_bitmap!=null){
			_bitmap.recycle();
		}
		_bitmap = stack.getDrawingCache();
		
		
		Log.d("captureStack", "currentOrientation=" + currentOrientation);
	    // PORTRAIT rotates by 90, PORTRAIT_UPSIDEDOWN by -90 and LANDSCAPE_RIGHT by 180.
	    // LANDSCAPE_LEFT, or null before both sensors have reported, leaves the snapshot
	    // unrotated.
	    Matrix matrix = new Matrix();
		if (currentOrientation==Orientation.PORTRAIT_UPSIDEDOWN)
			matrix.postRotate(-90);
        else if (currentOrientation==Orientation.PORTRAIT)
        	matrix.postRotate(90);
		else if (currentOrientation==Orientation.LANDSCAPE_RIGHT)
			matrix.postRotate(180);


		Bitmap pictureBitmap = ((BitmapDrawable)overlayImagesView.getCurrentImageView().getDrawable()).getBitmap();
		Log.d("captureStack", "overlay pictureBitmap=" + pictureBitmap + " " + pictureBitmap.getWidth() + "," + pictureBitmap.getHeight());
		Log.d("captureStack", "before _bitmap=" + _bitmap + " " + _bitmap.getWidth() + "," + _bitmap.getHeight());
		float w, h;
		// Without overlayCrop the overlay is fitted, so the kept area is the largest centered
		// rectangle with the overlay's aspect ratio. With a 1080x1920 cache and an 800x600
		// overlay, 800*1920 is not below 1080*600, so w=1080 and h=600*1080/800=810. The crop then
		// starts at y=(1920-810)/2=555.
		if (!overlayCrop){
			if ((float)pictureBitmap.getWidth()*_bitmap.getHeight() < (float)_bitmap.getWidth()*pictureBitmap.getHeight()){
				h = _bitmap.getHeight();
				w = pictureBitmap.getWidth()*h/pictureBitmap.getHeight();
			}else{
				w = _bitmap.getWidth();
				h = pictureBitmap.getHeight()*w/pictureBitmap.getWidth();
			}
		}else{
			w = _bitmap.getWidth();
			h = _bitmap.getHeight();
		}
		

		
		// Keeps the uncropped snapshot so it can be recycled after the crop.
		Bitmap tmpbitmap = _bitmap;
		_bitmap = Bitmap.createBitmap(_bitmap, (int)( (_bitmap.getWidth()-w)*.5f), (int) ((_bitmap.getHeight()-h)*.5f), (int)w, (int)h, matrix, true); 
		tmpbitmap.recycle();
		
		Log.d("captureStack", "after _bitmap=" + _bitmap + " " + _bitmap.getWidth() + "," + _bitmap.getHeight());


	    stack.setDrawingCacheEnabled(false);
	    stack.destroyDrawingCache();
	   
				    
		ImageViewerActivity.confirmImage(_bitmap, this, 1);	    
	}
	
	
	
	
	/**
	 * Request code 1 is the one captureStack passes to ImageViewerActivity. Only an OK result
	 * whose "result" extra equals "confirm", ignoring case, leads to confirmImage.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	    if (requestCode==1){
	    // Make sure the request was successful
	        if (resultCode == RESULT_OK) {
	        	if (data.getStringExtra("result").equalsIgnoreCase("confirm")){
	        		confirmImage();
		        }
	        	
	        }
    	}
	}	
	/**
	 * With userParam the composite goes to the current answer's controller and the activity
	 * closes. Otherwise it is saved to the library under the played circuit's title, with the
	 * error at index 0 of the returned array and the saved Uri at index 1. On success the saved
	 * image opens in the viewer 2 s later, after the message has appeared.
	 */
	protected void confirmImage(){
		if (userParam){			
			Settings.getInstance().currentAnswer.controller.userParamImage(_bitmap);
			finish();
		}else{
			
			Object[] ret = Misc.savePictureToLibrary(this, _bitmap, Settings.getInstance().playedCircuit.title, false);
			Throwable error = (Throwable) ret[0];
			final Uri uri = (Uri) ret[1];
			result.clearAnimation();
			result.setVisibility(View.VISIBLE);
			if (error!=null){
				error.printStackTrace();
				Log.d("DEBUG", "error="+error);
				result.setText(Settings.getString("jdp_PictureNotSaved"));
			}else{
				result.setText(Settings.getString("jdp_PictureSaved"));
				picture.postDelayed(new Runnable(){					
					public void run(){
						 ImageViewerActivity.showImage(uri, true);
					}
				}, 2000);
			}
			AnimationHelper.fadeOut(result, 10000);
		}
	}
	
	/**
	 * Registers only the jpeg callback, and any exception from the camera is shown as a toast with
	 * its message. Does nothing without a preview.
	 */
	public void takePicture(){
	   if(mPreview!=null){
		   
		   Camera.PictureCallback jpegToUse = jpeg; 
		   
			try{
	    	   mPreview.mCamera.takePicture(null, null, jpegToUse);
			}catch ( Exception e){
				  	Toast.makeText(Settings.getInstance().applicationContext, e.getMessage(), Toast.LENGTH_SHORT).show();

			}
	   }
	   
	  
	}
	
	
	
	
	
	/**
	 * Created during construction on the main thread, so initRunnable and its retries run on the
	 * UI thread, and onDestroy can cancel them through it.
	 */
	private final Handler initHandler = new Handler();
	/**
	 * Builds the whole UI. It runs 1 second after onCreate, and onCreate shows a wait message in
	 * the meantime. On an exception it is posted again after 1 second, but only while mPreview or
	 * its camera is null.
	 */
	private Runnable initRunnable = new Runnable(){
		@Override
		public void run(){
		  try{
			  // Without showReality no preview is made and setCamera does nothing, so the stack
			  // holds only the still view and the overlay.
			  if (showReality)
		  		mPreview = new Preview(OverlayCameraObjectActivity.this);
		   	
			  setCamera();	
			  
			  // Once the camera instance exists,
			  // create a FrameLayout and add a preview and a picture to it
			  setContentView(stack);
			  
			  // Children are added in drawing order: preview at the bottom, then the captured
			  // still, then the overlay on top. This is the layering captureStack snapshots.
			  if(mPreview!=null){
				  FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				  		FrameLayout.LayoutParams.MATCH_PARENT,
				  		FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
				  
				  stack.addView(mPreview, params);
			  }
			  	
			  picture = new CustomImageView(OverlayCameraObjectActivity.this);
			  picture.setVisibility(View.INVISIBLE);
			  
			  picture.setScaleType(ScaleType.CENTER_CROP);
			  
			  
			  FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
				  		FrameLayout.LayoutParams.MATCH_PARENT,
				  		FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			   stack.addView(picture, params);
			   
			   params = new FrameLayout.LayoutParams(
				  		FrameLayout.LayoutParams.MATCH_PARENT,
				  		FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
			   stack.addView(overlayImagesView, params);
			   
			   // result and uiLayout are full-screen layers added outside stack, so messages and
			   // buttons stay out of the snapshot.
			   addContentView(result, new LayoutParams(
				  		LayoutParams.MATCH_PARENT, 
				  		LayoutParams.MATCH_PARENT));
			   
			   uiLayout = new RelativeLayout(OverlayCameraObjectActivity.this);
			   addContentView(uiLayout, new LayoutParams(
				  		LayoutParams.MATCH_PARENT, 
				  		LayoutParams.MATCH_PARENT));
			   
			   
				// Buttons are 60 dp squares: capture at bottom right, camera swap at bottom left
				// and exit at top right.
				int buttonSize = MeasureUtils.dipToPixel(60);
				RelativeLayout.LayoutParams params2;
				if (takePicture){
					ImageButton b = new ImageButton(OverlayCameraObjectActivity.this);			
					b.setImageDrawable(Settings.getDrawable("jdp_camera"));
					b.setScaleType(ScaleType.FIT_CENTER);
					b.setPadding(0, 0, 0, 0);
					b.setBackgroundColor(Color.TRANSPARENT);
					
					params2 = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
					params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					uiLayout.addView(b, params2);
					b.setOnClickListener(new View.OnClickListener(){
						@Override
						public void onClick(View arg0){
							takePicture();
						}
					});
				}

				if (camerasCount>1){
							ImageButton b = new ImageButton(OverlayCameraObjectActivity.this);			
							b.setImageDrawable(Settings.getDrawable("jdp_cameraswap"));
							b.setScaleType(ScaleType.FIT_CENTER);
							b.setPadding(0, 0, 0, 0);
							b.setBackgroundColor(Color.TRANSPARENT);
							
							params2 = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
							params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
							params2.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
							uiLayout.addView(b, params2);
	
							b.setOnClickListener(new View.OnClickListener(){
								@Override
								public void onClick(View arg0){
									switchCamera();
								}
							});
				}	
					ImageButton b = new ImageButton(OverlayCameraObjectActivity.this);			
					b.setImageDrawable(Settings.getDrawable("jdp_panoramaexit"));
					b.setScaleType(ScaleType.FIT_CENTER);
					b.setPadding(0, 0, 0, 0);
					b.setBackgroundColor(Color.TRANSPARENT);					
					
					params2 = new RelativeLayout.LayoutParams(buttonSize,buttonSize);
					params2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
					params2.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
					uiLayout.addView(b, params2);
	
								b.setOnClickListener(new View.OnClickListener(){
									@Override
									public void onClick(View arg0){
														finish();
																}
															});					
					
					// The slider appears only with more than one title, and its side margins of
					// one button width keep it between the two bottom buttons. Its relative
					// position drives the overlay crossfade.
					if (titles.size()>1){
						slider = new SliderWithTitleView(OverlayCameraObjectActivity.this, null, titles);
						params2 = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT,buttonSize*2);
						params2.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
						params2.addRule(RelativeLayout.CENTER_HORIZONTAL);
						params2.setMargins(buttonSize, 0, buttonSize, 0);
						uiLayout.addView(slider, params2);
						
						slider.listener = new SliderWithTitleView.SliderWithTitleListener() {
							@Override
							public void progresssChanged(float relativePos){
								overlayImagesView.setProgress(relativePos);
							}
						};
					}

			  
		  } catch (Exception e){
			    Log.d("DEBUG", "error="+e);
			    // A failure is retried after 1 s only while no camera is attached; otherwise the
			    // UI stays as far as it was built.
			    if(mPreview==null || mPreview.mCamera==null){
					  	initHandler.postDelayed(initRunnable, 1000);
			    }
		  }
	}
	};
	
	
	
    /**
     * Shows a wait message, reads the options and prepares stack, result, the overlay view and the
     * sensors. It then schedules initRunnable after 1 s.
     */
    @Override
	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.GINGERBREAD) {
        	camerasCount = Camera.getNumberOfCameras();
        }

        String imageUrl = null;
        String titles = null;
		takePicture = false;
		userParam=false;
		showReality=true;
		overlayCrop=false;
		// When extras exist, every flag is read from them with a false default, so showReality
		// stays true only when the intent has no extras.
		if (getIntent().getExtras()!=null){
        	Bundle extras = getIntent().getExtras();
            imageUrl = extras.getString("imageUrl");
            titles = extras.getString("titlesChain");
            takePicture = extras.getBoolean("takePicture");
            userParam = extras.getBoolean("userParam");
            cameraId = extras.getInt("cameraId", 0); 
            showReality = extras.getBoolean("showReality");
            overlayCrop = extras.getBoolean("overlayCrop");
		}
        
        
        
        // Window features must be requested before setContentView, which follows.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        
        TextView wait = new CustomTextView(OverlayCameraObjectActivity.this, 0);
        wait.setText(Settings.getString("jdp_Wait"));
        wait.setGravity(Gravity.CENTER);
        setContentView(wait);
        stack = new FrameLayout(this);
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
		  		FrameLayout.LayoutParams.MATCH_PARENT,
		  		FrameLayout.LayoutParams.MATCH_PARENT, Gravity.CENTER);
        stack.setLayoutParams(params);
        	
        result = new CustomTextView(OverlayCameraObjectActivity.this, 0);
        result.setText("");
        result.setGravity(Gravity.CENTER);
        result.setBackgroundColor(0xEE000000);

        result.setVisibility(View.INVISIBLE);

	    MeasureUtils.refreshDeviceSize();
        // On a portrait-shaped screen result is padded on each side by half the height-width
        // difference plus 10 px. A 1080x1920 screen gives a difference of 840 and 430 px per side.
        if (MeasureUtils.getDeviceWidth() <MeasureUtils.getDeviceHeight()){
        	float around = (MeasureUtils.getDeviceHeight() - MeasureUtils.getDeviceWidth());
        	result.setPadding((int)(around/2 +10), 0, (int)(around/2 +10), 0);
        }

        assets = new ArrayList<String>();
        if (imageUrl!=null && imageUrl.length()>0){
	    	String[] pictures = imageUrl.split("#");  
	    	assets.addAll(Arrays.asList(pictures));
        }
        
        
        this.titles = new ArrayList<String>();
        if (titles!=null && titles.length()>0){
	    	String[] pictures = titles.split("#");  
	    	this.titles.addAll(Arrays.asList(pictures));
	    	// Titles are padded with empty strings up to the asset count, so assets "a#b#c" with
	    	// titles "x" give [x, "", ""]. With no titles the list stays empty and no slider is
	    	// made.
	    	for (int i=this.titles.size();i<assets.size();i++)
	    		this.titles.add("");
        }

        
        // overlayCrop chooses CENTER_CROP so the overlay fills the screen, which is why
        // captureStack keeps the whole snapshot in that case.
        overlayImagesView = new FadingImagesView(this, assets, overlayCrop ? ScaleType.CENTER_CROP : ScaleType.FIT_CENTER);
        
        mSensorManager = (SensorManager)getSystemService(SENSOR_SERVICE);
        mAccelerometer = mSensorManager.getDefaultSensor(Sensor.TYPE_ACCELEROMETER);
        mMagnetometer = mSensorManager.getDefaultSensor(Sensor.TYPE_MAGNETIC_FIELD);

    	  	// initRunnable builds the UI; the wait message shows until then.
    	  	initHandler.postDelayed(initRunnable, 1000);
    }
    

    
    @Override
    protected void onResume() {
            super.onResume();
            // Flags are cleared so orientation is computed only from fresh readings of both
            // sensors.
            mLastAccelerometerSet = false;
            mLastMagnetometerSet = false;
            mSensorManager.registerListener(this, mAccelerometer, SensorManager.SENSOR_DELAY_NORMAL);
            mSensorManager.registerListener(this, mMagnetometer, SensorManager.SENSOR_DELAY_NORMAL);
            // Attaches a camera on resume when the preview holds none.
            setCamera();
    }
    
    @Override
    protected void onPause() {
            super.onPause();
            // Sensors are listened to only between onResume and onPause.
            mSensorManager.unregisterListener(this);
    }
    
    private SensorManager mSensorManager;
    private Sensor mAccelerometer;
    private Sensor mMagnetometer;
    
    /**
     * Latest raw readings; each Set flag tells whether its sensor has reported since onResume.
     */
    private float[] mLastAccelerometer = new float[3];
    private float[] mLastMagnetometer = new float[3];
    private boolean mLastAccelerometerSet = false;
    private boolean mLastMagnetometerSet = false;
    
    /**
     * Rotation matrix and the azimuth, pitch and roll radians that SensorManager fills in.
     */
    private float[] mR = new float[9];
    private float[] mOrientation = new float [3];
    /**
     * Read by captureStack; null until both sensors have reported.
     */
    private Orientation currentOrientation = null;
    
    
    @Override
    public void onAccuracyChanged(Sensor sensor, int accuracy) {
    }
    
    /**
     * Four classes of device pose, which captureStack turns into a rotation.
     */
    enum Orientation{
    	PORTRAIT, PORTRAIT_UPSIDEDOWN, LANDSCAPE_LEFT, LANDSCAPE_RIGHT;
    }
    
    @Override
    public void onSensorChanged(SensorEvent event) {

            // Each event updates only its own sensor's copy, and the pose is recomputed from the
            // latest pair.
            if (event.sensor == mAccelerometer) {
                    System.arraycopy(event.values, 0, mLastAccelerometer, 0, event.values.length);
                    mLastAccelerometerSet = true;
            } else if (event.sensor == mMagnetometer) {
                    System.arraycopy(event.values, 0, mLastMagnetometer, 0, 
                    	event.values.length);
                    mLastMagnetometerSet = true;
            }
            if (mLastAccelerometerSet && mLastMagnetometerSet) {
            	SensorManager.getRotationMatrix(mR, null, mLastAccelerometer, mLastMagnetometer);
            	
            	int rotation = ((WindowManager) this.getApplicationContext().getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getRotation();

            	SensorManager.getOrientation(mR, mOrientation);

        		// Radians from getOrientation are converted to degrees.
        		float pitch =(float) (mOrientation[1] * 180 / Math.PI);
        		float roll =(float) (mOrientation[2] * 180 / Math.PI);
        		
        		// Pitch between -135 and -45 means PORTRAIT, and between 45 and 135
        		// PORTRAIT_UPSIDEDOWN. Otherwise roll above 45 means LANDSCAPE_RIGHT, below -45
        		// LANDSCAPE_LEFT, and anything flatter falls back to PORTRAIT.
        		if (pitch<-45 && pitch>-135 ){
        			currentOrientation = Orientation.PORTRAIT;
        		}else if (pitch>45 && pitch<135){
        			currentOrientation = Orientation.PORTRAIT_UPSIDEDOWN;
        		}else{
        			if (roll>45)
        				currentOrientation=Orientation.LANDSCAPE_RIGHT;
        			else if (roll<-45)
        				currentOrientation=Orientation.LANDSCAPE_LEFT;
        			else
        			{
        				currentOrientation=Orientation.PORTRAIT;
        			}
        		}

    			// adjust the device orientation to the current display rotation
    			if (rotation==Surface.ROTATION_270){
        			// With ROTATION_270 each class steps one place: PORTRAIT to LANDSCAPE_RIGHT to
        			// PORTRAIT_UPSIDEDOWN to LANDSCAPE_LEFT and back to PORTRAIT. ROTATION_90
        			// leaves the class as computed.
        			if (currentOrientation == Orientation.PORTRAIT)
        				currentOrientation = Orientation.LANDSCAPE_RIGHT;
        			else if (currentOrientation == Orientation.LANDSCAPE_RIGHT)
        				currentOrientation = Orientation.PORTRAIT_UPSIDEDOWN;
        			else if (currentOrientation == Orientation.PORTRAIT_UPSIDEDOWN)
        				currentOrientation = Orientation.LANDSCAPE_LEFT;
        			else if (currentOrientation == Orientation.LANDSCAPE_LEFT)
        				currentOrientation = Orientation.PORTRAIT;
        		}else if (rotation==Surface.ROTATION_180){
        			// ROTATION_180 swaps each class with its opposite.
        			if (currentOrientation == Orientation.PORTRAIT)
        				currentOrientation = Orientation.PORTRAIT_UPSIDEDOWN;
        			else if (currentOrientation == Orientation.LANDSCAPE_RIGHT)
        				currentOrientation = Orientation.LANDSCAPE_LEFT;
        			else if (currentOrientation == Orientation.PORTRAIT_UPSIDEDOWN)
        				currentOrientation = Orientation.PORTRAIT;
        			else if (currentOrientation == Orientation.LANDSCAPE_LEFT)
        				currentOrientation = Orientation.LANDSCAPE_RIGHT;
        			
        		}else if (rotation==Surface.ROTATION_0){
        			// On an unrotated display, pitch -80 first gives PORTRAIT, which becomes
        			// LANDSCAPE_LEFT here, so captureStack applies no rotation.
        			if (currentOrientation == Orientation.PORTRAIT)
        				currentOrientation = Orientation.LANDSCAPE_LEFT;
        			else if (currentOrientation == Orientation.LANDSCAPE_RIGHT)
        				currentOrientation = Orientation.PORTRAIT;
        			else if (currentOrientation == Orientation.PORTRAIT_UPSIDEDOWN)
        				currentOrientation = Orientation.LANDSCAPE_RIGHT;
        			else if (currentOrientation == Orientation.LANDSCAPE_LEFT)
        				currentOrientation = Orientation.PORTRAIT_UPSIDEDOWN;
        		}
            	
            	
            	
            }
    }
}
