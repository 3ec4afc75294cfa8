/*
 * Shows a riddle's background image in a zoomable TouchImageView and lays green and red marker
 * images over taps that the ClickableImageController judges right or wrong. A tap becomes a 0–1
 * ratio of the bitmap and goes to the controller. The controller then calls back through the
 * ClickableImageDelegate methods here to add or re-animate marks, award points, show a zone
 * message and check the win or fail limits. The greens and reds lists hold the marker views in the
 * same order as the controller's greenPositions and redPositions, and every pan, zoom or resize
 * repositions them from those ratios. Controller state is read from and written back to
 * Settings.getInstance().currentAnswer.controller.state.
 */
package com.oblavan.base.components.riddles;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblavan.base.R;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.TouchImageView;
import com.oblavan.base.components.imagezoom.TouchImageViewDelegate;
import com.oblavan.base.gamelogic.PointID;
import com.oblavan.base.gamelogic.RiddleAnswerController;

import common.utils.Point2D;

import java.io.File;
import java.util.ArrayList;

public class ClickableSimpleImageView extends FrameLayout  implements TouchImageViewDelegate, ClickableImageController.ClickableImageDelegate {

	TouchImageView mapView;
	/**
	 * When false, click(PointF) ignores taps before any coordinate mapping.
	 */
	protected Boolean clickAllowed = true;
	/**
	 * Marker views in the same order as _controller.greenPositions; updateOverlayPositions and
	 * retappedSameZoneOK look up a view by the index of its position, so both lists must grow
	 * together.
	 */
	ArrayList<ImageView> greens =new ArrayList<ImageView>();
	/**
	 * Red marker views, index-aligned with _controller.redPositions in the same way.
	 */
	ArrayList<ImageView> reds =new ArrayList<ImageView>();
	/**
	 * Optional listener told after each overlay repositioning, always with zoomChanged false.
	 */
	public TouchImageViewDelegate delegate;
	/**
	 * True while a delayed repositioning is queued, so repeated unmeasured views queue only one
	 * retry.
	 */
	private Boolean waitingLayout = false;
	
	ClickableImageController _controller;
	
	public ClickableSimpleImageView(Context context, Matrix mapMatrix) {
		super(context);
        mapView = new TouchImageView(context, mapMatrix);
		// Only the first correct answer configures the controller; the saved state restores
		// earlier marks.
		String p = Settings.getInstance().currentAnswer.correctAnswers.get(0);
		_controller = new ClickableImageController(p, Settings.getInstance().currentAnswer.controller.state);
		
		
	    // The controller's background names a file in the files directory; it is decoded as a
	    // drawable and cast to BitmapDrawable for its bitmap.
	    File f = Settings.getInstance().getFilesDirectory((String) _controller.getBackground());
	    BitmapDrawable bd = (BitmapDrawable) Drawable.createFromPath (f.getPath());
	    Bitmap b = bd.getBitmap();
	    mapView.setBitmapWaitingLayout(b);
	    
	    //Set correct scale mode
	    mapView.setScaleType(ImageView.ScaleType.MATRIX);
	    //set this view to fill the screen
	    FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
	    this.setLayoutParams(lp);
	    //set mapView to fill this completely
	    FrameLayout.LayoutParams lp1 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
	    mapView.setLayoutParams(lp1);
	    //add mapView
	    this.addView(mapView);
	    
	    
	    // TouchImageView records the last touch point in lastClickPos, and the listener forwards
	    // it in view coordinates.
	    mapView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                click(mapView.lastClickPos);
            }
        });
	    
	    // Receiving pan and zoom updates lets the marks follow the image.
	    mapView.delegate = this;
	    
	    importState();
	    
	}

	/**
	 * Creates one view per saved position without exporting state; the positions themselves come
	 * from the controller lists.
	 */
	protected void importState() {
		for (Object o: _controller.greenPositions) {
			PointID p = (PointID)o;
			addGreenMark(p, false);
		}
		for (Object o: _controller.redPositions) {
			PointID p = (PointID)o;
			addRedMark(p, false);
		}
		
		updateOverlayPositions();
	}
	
	/**
	 * Writes to the same Settings field the constructor reads, so marks survive this view being
	 * rebuilt.
	 */
	protected void exportState() {
		Settings.getInstance().currentAnswer.controller.state = _controller.exportState();
	}
	
	/**
	 * Retries updateOverlayPositions 100 ms later, once new marker views have been laid out and
	 * have a size.
	 */
	private void waitLayout() {
		if (!waitingLayout) {
			waitingLayout = true;
			postDelayed(new Runnable() {
				@Override
				public void run() {
					waitingLayout = false;
					updateOverlayPositions();
				}
			}, 100);
		}
	}
	
	/**
	 * The view gets its place later from updateOverlayPositions, which reads the position at the
	 * same index in _controller.greenPositions; updateState true also saves the controller state.
	 */
	protected void addGreenMark(PointID p, boolean updateState) {
		ImageView v = new ImageView(getContext());
		v.setImageResource(Settings.getDrawableId("jdp_greenclick"));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		v.setScaleType(ImageView.ScaleType.MATRIX);
		v.setLayoutParams(lp);
		greens.add(v);
		addView(v);
		if (updateState) {
			exportState();
		}
	}
	
	/**
	 * Same as addGreenMark, for the red list and red drawable.
	 */
	protected void addRedMark(PointID p, boolean updateState) {
		ImageView v = new ImageView(getContext());
		v.setImageResource(Settings.getDrawableId("jdp_redclick"));
		FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		v.setScaleType(ImageView.ScaleType.MATRIX);
		v.setLayoutParams(lp);
		reds.add(v);
		addView(v);
		if (updateState) {
			exportState();
		}
	}
	
	/**
	 * Maps a screen tap back through the inverted image matrix to bitmap pixels, then divides by
	 * the bitmap size. Example: with a 1000×800 bitmap, a tap mapping to (250, 200) gives ratios
	 * (0.25, 0.25). Taps on or outside the bitmap edge (a ratio ≤0 or ≥1) are dropped; the rest go
	 * to the controller with this view as delegate.
	 */
	protected void click(PointF pos)
	{
		if (clickAllowed) {	
			
			Matrix m = mapView.getImageMatrix();
			Matrix minv = new Matrix();
			m.invert(minv);
			float[] pt0 = {pos.x,pos.y};
			minv.mapPoints(pt0);
			
			float xRatio = pt0[0]/(float)((BitmapDrawable)mapView.getDrawable()).getIntrinsicWidth();
			float yRatio = pt0[1]/(float)((BitmapDrawable)mapView.getDrawable()).getIntrinsicHeight();
			
			if (xRatio > 0 && xRatio < 1 && yRatio >0 && yRatio<1) {
				Point2D posRatio = new Point2D(xRatio, yRatio);
				this._controller.tapDetected(posRatio, this);
			}
		}
	}

	
	/**
	 * Places a marker so its anchor point, a fraction of the marker's own size, sits on the bitmap
	 * point at the given ratios, with y measured from the bottom. Example: bitmap 1000×800, xRatio
	 * 0.25, yRatio 0.6 gives bitmap point (250, 320); after the image matrix maps it to the
	 * screen, a 40×40 marker with anchor (0.5, 0.5) gets left and top margins 20 px less, which
	 * centres it.
	 */
	protected void setPosition(View v, double xRatio, double yRatio, Point2D anchor) {		
		Matrix m = mapView.getImageMatrix();
		float wv = v.getWidth();
		float hv = v.getHeight();
		// An unmeasured view would be placed using a zero size, so it is hidden and a delayed
		// retry is queued.
		if (wv == 0 || hv == 0) {
			v.setVisibility(View.INVISIBLE);
			waitLayout();
		} else {
			if(mapView.getDrawable()==null){
				v.setVisibility(View.INVISIBLE);
			}else {
				v.setVisibility(View.VISIBLE);
				float[] pt0 = {(float) ((BitmapDrawable)mapView.getDrawable()).getIntrinsicWidth()*(float) xRatio, (float) ((BitmapDrawable)mapView.getDrawable()).getIntrinsicHeight()*(float) (1-yRatio)};
				m.mapPoints(pt0);
				
				ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams)v.getLayoutParams();
	 
				lp.setMargins((int)(pt0[0] - wv*anchor.x), (int)(pt0[1] - hv*anchor.y),-1000,-1000);
	            v.setLayoutParams(lp);
			}
		}
	}
	
	@Override 
	protected void onSizeChanged (int w, int h, int oldw, int oldh) {
		super.onSizeChanged(w, h, oldw, oldh);
		// A new size changes where the image sits on screen, so the markers are recomputed.
		updateOverlayPositions();
	}
	
	@Override
	public void touchImageViewUpdated(boolean zoomChanged) {
		updateOverlayPositions();
	}
	

	/**
	 * Passes 1 - y, which setPosition flips again, so the stored y ratio ends up measured from the
	 * top of the bitmap. The controller lists are indexed by the view lists' indexes, so each view
	 * needs its position at the same index.
	 */
	protected void updateOverlayPositions() {
		for (int i=0; i<greens.size(); i++) {
			Point2D position = _controller.greenPositions.get(i);
			ImageView view = greens.get(i);
			setPosition(view, position.x, 1 - position.y, new Point2D(.5,.5));
		}
		for (int i=0; i<reds.size(); i++) {
			Point2D position = _controller.redPositions.get(i);
			ImageView view = reds.get(i);
			setPosition(view, position.x, 1 - position.y, new Point2D(.5,.5));
		}
		this.invalidate();
		
		if (delegate != null) {
			delegate.touchImageViewUpdated(false);
		}
		
	}


	/**
	 * These overrides do nothing; taps reach click(PointF) through the click listener set in the
	 * constructor.
	 */
	@Override
	public void unusedTouchMoveOffset(float offsetX, float offsetY) {}

	@Override
	public void touchMoveOver() {}

	@Override
	public void click(MotionEvent rawEvent){
	}
	
	/**
	 * Zone whose tap outcome is being reported; it is set before showMessage reads it and cleared
	 * by showMessageOver.
	 */
	ClickableImageController.Zone _pendingZone = null;
	
	/**
	 * Awards the zone's points first. Then it either shows the zone's message in a dialog that
	 * only OK can close, or, with no message, continues after 100 ms; both paths end in
	 * showMessageOver.
	 */
	protected void showMessage() {
		if (_pendingZone.addPointsWhenTapped > 0) {
			Settings.getInstance().currentAnswer.circuitRiddle.controller.addPoints(_pendingZone.addPointsWhenTapped);
		}
		
		if (_pendingZone.showMessageWhenTapped != null) {
			AlertDialog.Builder alert = new AlertDialog.Builder(getContext());
			alert.setMessage(_pendingZone.showMessageWhenTapped);
			alert.setPositiveButton(Settings.getString("jdp_OK"),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							dialog.cancel();
							showMessageOver();
						}
					});
	
			alert.setCancelable(false);
			alert.show();
		} else {
			postDelayed(new Runnable() {
				@Override
				public void run() {
					showMessageOver();
				}
			}, 100);
		}
	}
	
	protected void showMessageOver() {
		this._pendingZone = null;
		checkRetryOver();
	}
	
	protected void checkRetryOver() {
		// The fail limit is checked before the win limit and is skipped if the riddle was already
		// solved when it started. Example: with maxfails 3, the third red mark triggers the
		// wrong-answer popup; a limit of 0 turns that check off.
		if (_controller.maxfails > 0 
				&& !Settings.getInstance().currentAnswer.circuitRiddle.controller.wasAlreadySolvedWhenStarted
				&& _controller.redPositions.size() >= _controller.maxfails
				) {
			Settings.getInstance().currentAnswer.controller.wrongAnswer(getContext(), RiddleAnswerController.WrongUserInterfaceType.POPUP_INFO, -1, null);
		} else if (_controller.maxwins > 0 
				&& _controller.greenPositions.size() >= _controller.maxwins
				) {
			Settings.getInstance().currentAnswer.controller.rightAnswer(getContext(), true, false, -1, true);
		}
	}
	
	@Override
	public void retappedSameZoneOK(int zoneIdx, ClickableImageController.Zone zone, Point2D p) {
		
		// Only the first green mark whose zone ID matches is re-animated.
		int n = _controller.greenPositions.size();
		for (int k=0;k<n;k++) {
			PointID pid = _controller.greenPositions.get(k);
			int zID = pid.ID;
			if (zoneIdx == zID) {
				ImageView v = greens.get(k);
				Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.checkalreadydone);
				a.reset();
				v.clearAnimation();
				v.startAnimation(a);
				break;
			}
		}
	}

	@Override
	public boolean tappedZoneOKFirstTime(int zoneIdx, ClickableImageController.Zone zone, Point2D p) {
		// The new view is added without saving state; the position it shows is read from
		// _controller.greenPositions at the same index.
		addGreenMark(new PointID(zoneIdx, p.x, p.y), false);
		//accrediti punti e contrassegno quello giusto
		_pendingZone = zone;
		showMessage();
		
		return true;
	}

	@Override
	public boolean tappedZoneKO(int zoneIdx, ClickableImageController.Zone zone, Point2D p) {
		// Returns false when the tap hits within 20 screen pixels of an existing red mark. That mark is
		// re-animated and no new one is added.
		boolean ret = true;
		Matrix m = mapView.getImageMatrix();
		Matrix minv = new Matrix();
		m.invert(minv);
		int n = _controller.redPositions.size();
		for (int k=0;k<n;k++) {
			PointID red = _controller.redPositions.get(k);
			//controllo prossimità
		
			float[] pt1 = {(float) ((BitmapDrawable)mapView.getDrawable()).getIntrinsicWidth()*(float) (red.x-p.x), (float) ((BitmapDrawable)mapView.getDrawable()).getIntrinsicHeight()*(float) (red.y-p.y)};
			m.mapVectors(pt1);
			float tooNear = 20;
			float dt = PointF.length(pt1[0], pt1[1]);
			if (dt < tooNear) {
				ImageView v = reds.get(k);
				Animation a = AnimationUtils.loadAnimation(getContext(), R.anim.checkalreadydone);
				a.reset();
				v.clearAnimation();
				v.startAnimation(a);

				ret = false;
				break;
			}
		}
		
		if (ret) {
			addRedMark(new PointID(zoneIdx, p.x, p.y), false);
			_pendingZone = zone;
			showMessage();
		}
		return ret;
	}

	@Override
	public void tappedZoneINACTIVE(int zoneIdx, ClickableImageController.Zone zone, Point2D p) {
		_pendingZone = zone;
		showMessage();
	}

	@Override
	public void updateMarks() {
		updateOverlayPositions();
		exportState();
	}
}
