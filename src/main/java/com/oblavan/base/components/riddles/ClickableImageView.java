/*
 * Shows a zoomable bitmap loaded from a file and overlays green and red mark images at positions
 * stored as fractions of the bitmap's size. A click on mapView reaches click(), which converts the
 * tap to image fractions and finds the first zone answer of the current answer in Settings whose
 * rectangles contain it. For OK or KO zones it adds a mark and reports the result to that answer
 * after 500 ms. Marks are read from and written to the current answer's controller state as JSON
 * [greens, reds]. Marks are repositioned whenever mapView updates or the view resizes, with a 100
 * ms retry for views not yet measured.
 */
package com.oblavan.base.components.riddles;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblavan.base.R;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.TouchImageView;
import com.oblavan.base.components.imagezoom.TouchImageViewDelegate;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.gamelogic.PointID;

import common.utils.Point2D;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ClickableImageView extends FrameLayout implements TouchImageViewDelegate{

	private static final String TAG = "ClickableImageView";
	
	/**
	 * Cleared while a new mark waits for its delayed rightAnswer call, so taps in those 500 ms are
	 * ignored.
	 */
	protected Boolean clickAllowed = true;
	TouchImageView mapView;

	/**
	 * Mark views and their positions are parallel lists: index i of greens shows
	 * greenPositions[i], and the same holds for reds, since addGreenMark and addRedMark append to
	 * both together.
	 */
	ArrayList<ImageView> greens = new ArrayList<ImageView>();
	ArrayList<ImageView> reds = new ArrayList<ImageView>();

	ArrayList<PointID> greenPositions = new ArrayList<PointID>();
	ArrayList<PointID> redPositions = new ArrayList<PointID>();

	public ClickableImageView(Context context,String _url,Matrix previousMatrix) {
		super(context);

		mapView = new TouchImageView(context,previousMatrix);
		
		String url = _url;
		BitmapDrawable bd = (BitmapDrawable) Drawable.createFromPath(Settings.getInstance().getFilesDirectory(url).getPath());
		Bitmap bitmap = bd.getBitmap();
		mapView.setBitmapWaitingLayout(bitmap);
		mapView.setScaleType(ImageView.ScaleType.MATRIX);
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		setLayoutParams(lp);
		lp = new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.CENTER);
		mapView.setLayoutParams(lp);
		// mapView is added first, so mark views added later by importState draw above it.
		addView(mapView);

		mapView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ClickableImageView.this.click(mapView.lastClickPos);
			}
		});
		mapView.delegate = this;

		importState();
	}

	/**
	 * Rebuilds marks from the current answer's stored state without exporting again; any parse
	 * error is swallowed, leaving whatever marks were added before it.
	 */
	protected void importState(){
		try {
			JSONArray data = new JSONArray(Settings.getInstance().currentAnswer.controller.state);
			JSONArray greensJson = data.getJSONArray(0);
			for(int i=0;i<greensJson.length();i++){
				JSONObject objJson = greensJson.getJSONObject(i);
				PointID p = new PointID(objJson.getInt("ID"),objJson.getDouble("x"),objJson.getDouble("y"));
				addGreenMark(p,false);
			}
			JSONArray redsJson = data.getJSONArray(1);
			for(int i=0;i<redsJson.length();i++){
				JSONObject objJson = redsJson.getJSONObject(i);
				PointID p = new PointID(objJson.getInt("ID"),objJson.getDouble("x"),objJson.getDouble("y"));
				addRedMark(p,false);
			}
		} catch (Exception e) {
		}
	}

	protected void exportState(){
		try {
			JSONArray data = new JSONArray();
			JSONArray greensJson = new JSONArray();
			data.put(greensJson);
			for (PointID p : greenPositions) {
				JSONObject objJson = new JSONObject();
				objJson.put("x",p.x);
				objJson.put("y",p.y);
				objJson.put("ID",p.ID);
				greensJson.put(objJson);
	        }
			JSONArray redsJson = new JSONArray();
			data.put(redsJson);
			for (PointID p : redPositions) {
				JSONObject objJson = new JSONObject();
				objJson.put("x",p.x);
				objJson.put("y",p.y);
				objJson.put("ID",p.ID);
				redsJson.put(objJson);
	        }
			// Writes the same [greens, reds] string that importState reads.
			Settings.getInstance().currentAnswer.controller.state = data.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private Boolean waitingLayout = false;

	/**
	 * The flag makes repeated calls within the 100 ms window schedule only one retry of
	 * updateOverlayPositions.
	 */
	private void waitLayout(){
		if(!waitingLayout){
			waitingLayout = true;
			this.postDelayed(new Runnable() {
				public void run() {
					waitingLayout = false;
					ClickableImageView.this.updateOverlayPositions();
				}
			}, 100);
		}
	}

	protected void addGreenMark(PointID p,boolean update){

		greenPositions.add(p);

		ImageView image = new ImageView(getContext());
		image.setImageResource(Settings.getDrawableId("jdp_greenclick"));
		LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		image.setScaleType(ImageView.ScaleType.MATRIX);
		image.setLayoutParams(lp);
		greens.add(image);
		addView(image);
		updateOverlayPositions();
		if(update)
			exportState();
	}

	protected void addRedMark(PointID p,boolean update){

		redPositions.add(p);

		ImageView image = new ImageView(getContext());
		image.setImageResource(Settings.getDrawableId("jdp_redclick"));
		LayoutParams lp = new LayoutParams(android.view.ViewGroup.LayoutParams.WRAP_CONTENT, android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
		image.setScaleType(ImageView.ScaleType.MATRIX);
		image.setLayoutParams(lp);
		reds.add(image);
		addView(image);
		updateOverlayPositions();
		if(update)
			exportState();
	}

	protected void click(PointF pos){
		if(!clickAllowed)
			return;
		// pos is in view coordinates; the inverse image matrix maps it to bitmap pixels, which are
		// divided by the bitmap's intrinsic size to give a fraction. For a 1000-pixel-wide bitmap,
		// a pixel x of 250 gives tx 0.25.
		Matrix m = mapView.getImageMatrix();
		Matrix inverse = new Matrix();
		m.invert(inverse);
		float[] coord = new float[2];
		coord[0] = pos.x;
		coord[1] = pos.y;
		inverse.mapPoints(coord);

		float tx = coord[0]/((BitmapDrawable)mapView.getDrawable()).getIntrinsicWidth();
		float ty = coord[1]/((BitmapDrawable)mapView.getDrawable()).getIntrinsicHeight();
		// Taps on or outside the image edge are ignored.
		if (!((tx>0)&&(tx<1)&&(ty>0)&&(ty<1)))
			return;


		Point2D position = new Point2D(tx, ty);
		
		// only the first zone hit is handled
		for(RiddleAnswer answer:Settings.getInstance().currentAnswer.controller.getZones()){
			if(answer.controller.zoneRectsHit(position)){
				// The zone's kind comes from its first description string; a hit zone whose kind
				// is neither OK nor KO ends the click with no effect.
				String type = answer.controller.getDescriptionFromIndex(0);
				if(type!=null){
					if(type.equals("OK")){
						ImageView already = null;
						int n = greenPositions.size();
						for(int i=0;i<n;i++){
							PointID p = greenPositions.get(i);
							// An OK zone counts as already found when a green mark carries this
							// answer's ID.
							if(answer.ID == p.ID){
								already = greens.get(i);
								break;
							}
						}
						if(already!=null){
							Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.checkalreadydone);
							anim.reset();
							already.clearAnimation();
							already.startAnimation(anim);
							// A repeated OK tap only replays the mark animation and, if the answer
							// is open, reports it again straight away.
							if(answer.controller.isOpened())
								answer.controller.rightAnswer(getContext(), true, true, -1, true);
						}
						else {
							if(answer.controller.isOpened()){
								// Clicks are blocked and the mark is saved at once; rightAnswer
								// then runs 500 ms later and unblocks clicks.
								clickAllowed = false;
								addGreenMark(new PointID(answer.ID,position.x,position.y),true);

								final RiddleAnswer finalAnswer = answer;
								postDelayed(new Runnable() {
									public void run() {
										finalAnswer.controller.rightAnswer(getContext(), true, true, -1, true);
										clickAllowed = true;
									}
								}, 500);
							}
						}
						return;
					}
					else if(type.equals("KO")){
						if(!answer.controller.isOpened())
							return;
						// try to find a nearby hit
						Boolean found = false;
						float[] p2 = new float[2];
						int n = redPositions.size();
						for(int i=0;i<n;i++){
							PointID p = redPositions.get(i);
							// Each red mark is mapped back to screen pixels with the current
							// matrix and compared with the tap. On a 1000 by 800 bitmap with an
							// identity matrix, a mark at (0.5, 0.5) sits at (500, 400), and a tap
							// at (510, 405) is about 11 px away, so that mark is replayed instead
							// of a new one added.
							p2[0] = (float)((BitmapDrawable)mapView.getDrawable()).getIntrinsicWidth()*(float)p.x;
							p2[1] = (float)((BitmapDrawable)mapView.getDrawable()).getIntrinsicHeight()*(float)p.y;
							m.mapPoints(p2);
							float distance = PointF.length((p2[0]-pos.x), (p2[1]-pos.y));
							if (distance<20){
								ImageView already = reds.get(i);
								Animation anim = AnimationUtils.loadAnimation(getContext(), R.anim.checkalreadydone);
								anim.reset();
								already.clearAnimation();
								already.startAnimation(anim);
								found = true;
								break;
							}
						}
						if(!found){
							clickAllowed = false;
							addRedMark(new PointID(answer.ID,position.x,position.y),true);
							final RiddleAnswer finalAnswer = answer;
							postDelayed(new Runnable() {
								public void run() {
									finalAnswer.controller.rightAnswer(getContext(), true, true, -1, false);
									clickAllowed = true;
								}
							}, 500);
						}
						return;
					}
				}
				return;
			}
		}
	}

	/**
	 * Places view so that its anchor point, given as a fraction of its own size, sits over the
	 * image point at fractions x and 1-y. With anchor 0.5, a 40-pixel-wide view over screen x 300
	 * gets a left margin of 280.
	 */
	protected void setPosition(View view,double x,double y,Point2D anchor){

		Matrix m = mapView.getImageMatrix();
		float l = view.getWidth();
		float h = view.getHeight();
		// A zero size means the view has not been measured yet, so it is hidden and positioned
		// again after the delayed retry.
		if((l==0.0f)||(h==0.0f)){
			view.setVisibility(View.INVISIBLE);
			waitLayout();
			return;
		}
		if(mapView.getDrawable()==null){
			view.setVisibility(View.INVISIBLE);
			return;
		}
		else 
			view.setVisibility(View.VISIBLE);

		float coord[] = new float[2];
		coord[0] = (float)((BitmapDrawable)mapView.getDrawable()).getIntrinsicWidth()*(float)x;
		coord[1] = (float)((BitmapDrawable)mapView.getDrawable()).getIntrinsicHeight()*(float)(1.0-y);
		m.mapPoints(coord);
		MarginLayoutParams params = (MarginLayoutParams) view.getLayoutParams();
		params.setMargins((int)(coord[0] - l*anchor.x), (int)(coord[1] - h*anchor.y), -1000, -1000);
		view.setLayoutParams(params);

	}

	protected void onSizeChanged  (int w, int h, int oldw, int oldh){
		super.onSizeChanged(w, h, oldw, oldh);
		updateOverlayPositions();
	}


	// TAG: TOUCHIMAGEVIEWDELEGATE
	@Override
	public void touchImageViewUpdated(boolean pinch) {
		// Keeps the marks aligned with the image each time mapView reports a change.
		updateOverlayPositions();
	}

	@Override
	public void unusedTouchMoveOffset(float ox, float oy) {
	}

	@Override
	public void touchMoveOver() {

	}
	
	@Override
	public void click(MotionEvent e) {
		
	}
	// TAG: END TOUCHIMAGEVIEWDELEGATE

	
	public TouchImageViewDelegate delegate;
	/**
	 * The stored y is passed as 1-y and setPosition flips it again, so a mark lands at its stored
	 * fraction: y 0.3 is passed as 0.7 and placed at 0.3 of the bitmap height. This view's own
	 * delegate is told afterwards.
	 */
	protected void updateOverlayPositions(){
		for(int i=0;i<greens.size();i++){
			Point2D position = greenPositions.get(i);
			ImageView view = greens.get(i);
			setPosition(view,position.x,1-position.y,new Point2D(0.5,0.5));		
		}
		for(int i=0;i<reds.size();i++){
			Point2D position = redPositions.get(i);
			ImageView view = reds.get(i);
			setPosition(view,position.x,1-position.y,new Point2D(0.5,0.5));		
		}

		invalidate();
		if(delegate!=null)
			delegate.touchImageViewUpdated(false);
	}
}
