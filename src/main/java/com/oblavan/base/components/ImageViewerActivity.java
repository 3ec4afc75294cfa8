/*
 * Full-screen activity that shows one image in one of two modes. In the first, the image comes
 * from a URI and an optional Share button can appear. In the second, a bitmap is handed over
 * through a static field and Confirm and Cancel buttons return a result. showImage starts the
 * first mode from Settings' engine activity, and confirmImage starts the second for a result from
 * the calling activity. onCreate reads the intent extras to pick the mode and builds its whole
 * layout in code.
 */
package com.oblavan.base.components;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;

import common.utils.Debug;
import common.utils.eventLogger.EventLogger;

public class ImageViewerActivity extends Activity {
	
	/**
	 * Carries the bitmap from confirmImage to onCreate because the bitmap is not placed in the
	 * intent; it holds only one pending bitmap at a time.
	 */
	public static Bitmap confirmBitmap = null;
	//--------------------------------------------------------------------------------------------------------------------------------
	public static void showImage(Uri uri, boolean share) {
		Debug.log("image","uri="+uri);
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity,ImageViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("share", share);
		intent.putExtras(bundle);
		// The URI travels as a parcelable extra next to the bundle; onCreate reads it back with
		// getParcelableExtra.
		intent.putExtra("imageUri", uri);
		EventLogger.getInstance().addEvent("Start ImageViewer");
		Settings.getInstance().engineActivity.startActivity(intent);		
	}
	//--------------------------------------------------------------------------------------------------------------------------------
	public static void confirmImage(Bitmap bitmap, Activity fromActivity, int requestCode) {
		// Must be set before the activity starts, because onCreate reads it.
		confirmBitmap = bitmap;
		AppManager.setRotationAnimation(fromActivity);
		Intent intent = new Intent();
		intent.setClass(Settings.getInstance().engineActivity,ImageViewerActivity.class);
		Bundle bundle = new Bundle();
		bundle.putBoolean("confirm", true);
		intent.putExtras(bundle);
		EventLogger.getInstance().addEvent("Start ImageViewer for result");
		// The answer comes back to fromActivity's onActivityResult under requestCode;
		// overridePendingTransition(0,0) turns off the transition animation.
		fromActivity.startActivityForResult(intent, requestCode);
		fromActivity.overridePendingTransition(0,0);
	}

	//--------------------------------------------------------------------------------------------------------------------------------
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, as requestWindowFeature requires.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Uri uri = getIntent().getParcelableExtra("imageUri");
		boolean share = false;
		// Without extras, both flags stay false and only the image is shown, with no buttons.
		if (getIntent().getExtras()!=null) {
			share = getIntent().getExtras().getBoolean("share");
		}
		boolean confirm = false;
		if (getIntent().getExtras()!=null) {
			confirm = getIntent().getExtras().getBoolean("confirm");
		}
		FrameLayout	layout = new FrameLayout(this);
		FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);
		layout.setLayoutParams(params);		
		this.setContentView(layout);
		
		FrameLayout.LayoutParams subParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);		
		ImageView imageView = new ImageView(this);
		// A URI takes priority. Without one, the static bitmap is shown and then cleared, so a
		// later launch cannot reuse it.
		if (uri != null) {
			imageView.setImageURI(uri);
		} else {
			imageView.setImageBitmap(confirmBitmap);
			confirmBitmap = null;
		}
		imageView.setLayoutParams(subParams);
		layout.addView(imageView);
		
		if (share) {
			Button button = new Button(this);
			button.setText(Settings.getString("jdp_Share"));
			button.setOnClickListener(new Button.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
					// The MIME type is always image/jpeg, and the shared stream is the same URI
					// that is on screen.
					sharingIntent.setType("image/jpeg");
					sharingIntent.putExtra(Intent.EXTRA_STREAM, uri);
					EventLogger.getInstance().addEvent("Send image from ImageViewer");
					startActivity(Intent.createChooser(sharingIntent, ""));
				}
			});
			// The Share button sits at the bottom-right, over the image.
			subParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM | Gravity.RIGHT);
			button.setLayoutParams(subParams);			
			layout.addView(button);
		}
		
		if (confirm) {
			// Confirm and Cancel sit side by side in a horizontal row at the bottom-right.
			subParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT,Gravity.BOTTOM | Gravity.RIGHT);
			LinearLayout	ll = new LinearLayout(this);
			ll.setLayoutParams(subParams);
			ll.setOrientation(LinearLayout.HORIZONTAL);
			
			layout.addView(ll);
			LinearLayout.LayoutParams subSubParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);	
			
			Button button = new Button(this);
			button.setText(Settings.getString("jdp_Confirm"));
			button.setOnClickListener(new Button.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					Intent returnIntent = new Intent();
			        returnIntent.putExtra("result","confirm");
			        // Both buttons return RESULT_OK, so the caller tells them apart by the
			        // "result" extra, "confirm" or "cancel". Leaving with Back instead gives
			        // RESULT_CANCELED with no data.
			        setResult(RESULT_OK,returnIntent);
			        finish();
				}
			});
			button.setLayoutParams(subSubParams);
			ll.addView(button);
					
			button = new Button(this);
			button.setText(Settings.getString("jdp_Cancel"));
			button.setOnClickListener(new Button.OnClickListener() 
			{
				@Override
				public void onClick(View v)
				{
					Intent returnIntent = new Intent();
			        returnIntent.putExtra("result","cancel");
			        setResult(RESULT_OK,returnIntent);
			        finish();
				}
			});
			button.setLayoutParams(subSubParams);
			ll.addView(button);			
		}		
	}
	
	@Override
	protected void onDestroy() {
		// Clearing the static here means the bitmap is not held after the activity ends.
		confirmBitmap = null;
		super.onDestroy();
	}
}
