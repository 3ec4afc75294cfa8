/*
 * Shows a map image that can be panned and zoomed, with a player-location marker, annotation
 * markers and a tap-opened callout placed on top as child views at image-relative positions. When
 * the constructor gets three geographic corners, each latitude/longitude is projected onto the
 * plane of the image corners to get a 0..1 ratio across the image, and setPosition turns that
 * ratio into layout margins through the inner image view's current matrix. Placement can fail
 * before layout or before a drawable exists, so every update returns a flag and a failed update is
 * retried on later layout passes. onStart and onStop must bracket use: they start and stop
 * location updates, the 50 ms refresh loop and the delegate link that delivers touch callbacks.
 */
package com.oblavan.base.components.imagezoom;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.oblavan.base.AppManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.oblavan.base.mapoverlay.AnnotationInfoView;
import com.google.android.gms.maps.model.LatLngBounds;

import common.utils.MeasureUtils;
import common.utils.Point2D;
import common.utils.Point3D;
import common.utils.PointLocation;

import java.util.ArrayList;
import java.util.List;

public class OfflineMapView extends FrameLayout implements TouchImageViewDelegate   {

	public TouchImageViewDelegate delegate;
	/**
	 * True only when the constructor got the seven parameters needed to georeference the image;
	 * every position update is skipped otherwise.
	 */
	Boolean map = false;
	/**
	 * Cleared when parameter 7 is "NOGEO"; the player marker and location listener are then never
	 * created.
	 */
	Boolean mapGeoloc = true;
	
	/**
	 * Player position as ratios from screenCoordinates: x runs from the bottom-left corner toward
	 * bottom-right, y from bottom-left toward top-left, so callers pass 1 - y for image rows that
	 * grow downward.
	 */
	Point2D playerPosition = new Point2D();
	Point2D calloutPosition = new Point2D();
	
	/**
	 * Corner points in 3D; tl is derived, not given.
	 */
	Point3D tl;
	Point3D tr;
	Point3D br;
	Point3D bl;
	
	LocationManager locationManager = null;
	LocationListener locationListener = null;
	
	LocationImageView locationView;
	TouchImageView mapView;
	AnnotationInfoView calloutView;
		
	/**
	 * Every annotation marker added as a child; visibleoverlays is the subset that clustering
	 * kept, and only that subset is repositioned on pan or zoom and hit-tested on click.
	 */
	ArrayList<LocationImageView> alloverlays = new ArrayList<LocationImageView>();
	ArrayList<LocationImageView> visibleoverlays = new ArrayList<LocationImageView>();

	private Boolean paused = true;
	
	public int indexInGallery = 0;
	/**
	 * Guards setNeedUpdate so at most one retry layout listener is registered at a time.
	 */
	protected boolean needUpdatePositions = false;
	
	public void setNeedUpdate(){
		if (!needUpdatePositions) {
			needUpdatePositions = true;
			
			// The listener runs on every layout pass and removes itself only once a full update
			// succeeds, so positions keep being retried until sizes and the drawable are known.
			this.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override 
				public void onGlobalLayout() {
	                if(needUpdatePositions){
	                	if(updateAllPositions()){
		                	needUpdatePositions = false;
			                getViewTreeObserver().removeGlobalOnLayoutListener(this);	                		
	                	}
	                }
	            }
	        });
		}
	}

	private Handler mHandler = null;	

	/**
	 * Reposts itself every 50 ms whether or not map is set; only stopRepeatingTask's
	 * removeCallbacks ends the loop.
	 */
	Runnable mStatusChecker = new Runnable() {
	    @Override 
	    public void run() {
	          if (map) {
	        	  updatePlayerLocationOnMap();
        		  dirty();
	          }	          
	          mHandler.postDelayed(mStatusChecker, 50);
	    }
    };
	
	public void setTouchActive(boolean status)
	{
		mapView.setTouchActive(status);
	}
	
    public OfflineMapView(Context context, String imageUrl) {
    	this(context, new String[]{imageUrl}, null);
    }
    
    public OfflineMapView(Context context, String[] params, Matrix savedMatrix) {
        super(context);
 
        // Parameter 0 is the image file name resolved in the files directory; parameters 1 to 6
        // are latitude/longitude pairs for bottom-left, bottom-right and top-right, in that order.
        String imageUrl = params[0];
        
        int nbParams = params.length;
        if(nbParams >= 7){
        	map = true;
            bottomLeft = new PointLocation(Double.valueOf(params[1]), Double.valueOf(params[2]));
            bottomRight = new PointLocation(Double.valueOf(params[3]), Double.valueOf(params[4]));
            topRight = new PointLocation(Double.valueOf(params[5]), Double.valueOf(params[6]));
            
            bl = bottomLeft.toPoint3D();
            br = bottomRight.toPoint3D();
            tr = topRight.toPoint3D();
            
            //Calculate top left point 3D by extending bottom right and bottom left
            tl = new Point3D();
            // Completes the parallelogram: tl = bl + (tr - br), so the top edge is parallel to and
            // as long as the bottom edge.
            tl.x = bl.x + (tr.x - br.x);
            tl.y = bl.y + (tr.y - br.y);
            tl.z = bl.z + (tr.z - br.z);
            
            if(nbParams >= 8){
                mapGeoloc = !"NOGEO".equals(params[7]);
            }
        }
        
        mapView = new TouchImageView(context,savedMatrix);
        
        BitmapDrawable bd = (BitmapDrawable)Drawable.createFromPath(Settings.getInstance().getFilesDirectory(imageUrl).getPath());
        Bitmap b = bd.getBitmap();

        mapView.setBitmapWaitingLayout(b);
        
    	FrameLayout.LayoutParams params2 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT,Gravity.CENTER);
    	this.setLayoutParams(params2);
    	
    	mapView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    	this.addView(mapView);
    	
	    // The location listener is only created here; updates are requested later in
	    // startListening, so nothing arrives before onStart.
	    if (map) {
	    	if(mapGeoloc){
		    	FrameLayout.LayoutParams params3 = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
		    	locationView = new LocationImageView(context,new PointLocation(0,0));
		    	locationView.setImageResource(Settings.getDrawableId("jdp_playerlocation"));
				locationView.setScaleType(ImageView.ScaleType.MATRIX);
				locationView.setLayoutParams(params3);
				this.addView(locationView);
		    	    	
		    	// Acquire a reference to the system Location Manager
		    	locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
	
		    	// Define a listener that responds to location updates
		    	locationListener = new LocationListener() {
		    	    public void onLocationChanged(Location location) {
		    	      // Called when a new location is found.
		    	      makeUseOfNewLocation(location);
		    	    }
		
		    	    public void onStatusChanged(String provider, int status, Bundle extras) {}
		
		    	    public void onProviderEnabled(String provider) {}
		
		    	    public void onProviderDisabled(String provider) {}
		    	  };
	    	}

	    	// Positions cannot be computed before the first layout, so the update is deferred to
	    	// the layout listener.
	    	setNeedUpdate();
	    }
	    
		annotationsChanged();
    }

	void startRepeatingTask() 
	{
		// The handler is created lazily on the calling thread, and the first run happens
		// immediately rather than after 50 ms.
		if (mHandler == null) mHandler = new Handler();
	    mStatusChecker.run(); 
	}

	void stopRepeatingTask() 
	{
		if (mHandler != null) mHandler.removeCallbacks(mStatusChecker);
	}	  
	
    @Override
    @TargetApi(11)
    public Matrix getMatrix()
    {
    	// View.getMatrix exists from API 11, so older devices get null instead of the inner view's
    	// matrix.
    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
    		return mapView.getMatrix();
    	}
    	return null;
    }
    
    public Boolean isPaused() {
		return paused;
	}

	public void onStart() {		
		paused = false;
		startListening();
		if (map) 
		{
			startRepeatingTask();
			// If views are not laid out yet the update is handed to the layout listener;
			// checkRecenter then waits until the image view is ready.
			if(!updateAllPositions()) setNeedUpdate();
			checkRecenter();
		}
	}

    public void onStop()
	{
		paused = true;
    	stopListening();
		if (map)
		{
			stopRepeatingTask();
		}
	}

	public void onDestroy() {
		onStop();
		mapView.onDestroy();
	}
	
	public void startListening()
	{
		// mapView.delegate doubles as the "listening" flag: it is set only here and cleared only
		// in stopListening, so repeated starts do not register the listener twice.
		if (mapView.delegate == null) {
			if (locationManager != null) {
				List<String> providers = locationManager.getProviders(true);
				for (String provider : providers) {
					try {
						// Every enabled provider is asked for updates with zero minimum time and
						// distance; an exception from one provider is swallowed so the rest are
						// still registered.
						locationManager.requestLocationUpdates(provider, 0, 0, locationListener);
					} catch (Exception e) {

					}
					// Seeds the marker with each provider's last fix; makeUseOfNewLocation keeps
					// whichever AppManager.isBetterLocation prefers.
					Location l = locationManager.getLastKnownLocation(provider);
					if (l != null) {
						makeUseOfNewLocation(l);
					}
				}
			}
			mapView.delegate = this;
		}
	}
	
	public void stopListening() {
		if (mapView.delegate != null) {
			if (locationManager != null) {
				locationManager.removeUpdates(locationListener);
			}
			mapView.delegate = null;
		}
	} 
	
	Location currentBestLocation = null;
	private void makeUseOfNewLocation(Location l) {
		if (AppManager.isBetterLocation(l, currentBestLocation)) {
			currentBestLocation = l;
			updatePlayerLocation(currentBestLocation);
			updatePlayerLocationOnMap();
		}
	}
	
	/**
	 * Finds x, y such that the point bl + x(br - bl) + y(tl - bl) lies on the line through the
	 * origin and the location's 3D point, using the x and z components of the cross product.
	 * Example: for n equal to br, A equals B and D equals E, so m.y is 0 and m.x is D/E = 1, the
	 * bottom-right corner.
	 */
	protected Point2D screenCoordinates(PointLocation l){
		Point3D n = l.toPoint3D();
		
		double A = -bl.z*n.y + bl.y*n.z;
		double B = br.z*n.y - bl.z*n.y - br.y*n.z + bl.y*n.z;
		double C = tl.z*n.y - bl.z*n.y - tl.y*n.z + bl.y*n.z;
		double D = -bl.y*n.x + bl.x*n.y;
		double E = br.y*n.x - bl.y*n.x - br.x*n.y + bl.x*n.y;
		double F = tl.y*n.x - bl.y*n.x - tl.x*n.y + bl.x*n.y;
		
		Point2D m = new Point2D(0,0);
		
		m.y = (A*E -D*B)/(C*E - F*B);
		m.x = (D - m.y*F)/E;
		
		return m;
	}
	
	protected void setViewInvisbleAndOutOfTheScreen(View view){
		view.setVisibility(View.INVISIBLE);
		MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		// Margins of 100000 place the view far outside the frame while it stays attached.
		layoutParams.setMargins(100000, 100000, -1000000, -1000000);
		view.setLayoutParams(layoutParams);
	}
		
	/**
	 * Returns true when the view was placed or the ratio lies outside 0..1 (the view is just
	 * hidden), and false when sizes or the drawable are not ready, which makes callers retry. The
	 * callout's anchor argument is overwritten here.
	 */
	protected boolean setPosition(View view, double xRatio, double yRatio, Point2D anchor){
		boolean ret = false;
	
		if(xRatio > 1 || xRatio < 0 || yRatio < 0 || yRatio > 1){
			view.setVisibility(View.INVISIBLE);
			return true;
		}
		
		Matrix m = mapView.getImageMatrix();
		float viewWidth = view.getWidth();
		float viewHeight = view.getHeight();
		// Before layout getWidth and getHeight are 0, so markers fall back to their own size; any
		// other view waits for a later pass.
		if(viewWidth == 0 || viewHeight == 0){
			if (view instanceof LocationImageView) {
				viewWidth = ((LocationImageView)view).getWidthCustom();
				viewHeight = ((LocationImageView)view).getHeightCustom();
			} 
			if(viewWidth == 0 || viewHeight == 0) {
				setViewInvisbleAndOutOfTheScreen(view);
				return false;				
			}
		}
		
		if(mapView == null){
			return false;
		}
		Drawable d = mapView.getDrawable();
		
		if(d == null){
			setViewInvisbleAndOutOfTheScreen(view);
			return false;
		}
		else
		{
			if(view != calloutView)
			{
				view.setVisibility(View.VISIBLE);
				if (view instanceof LocationImageView) {
					// A marker shown for the first time stays invisible for 150 ms, and is only
					// then made visible unless clustering has set it to GONE meanwhile.
					if (!((LocationImageView)view).initialized) {
						final LocationImageView fView = ((LocationImageView)view);
						
						fView.setVisibility(View.INVISIBLE);
						postDelayed(new Runnable() {
								@Override
								public void run() {
									if (fView.getVisibility() != GONE) {
										fView.setVisibility(View.VISIBLE);
										fView.initialized = true;
									}
								}
					      	}, 150);
					}
				}
			}
		}
		
		// Ratios are scaled to intrinsic bitmap pixels and then mapped through the image matrix to
		// view pixels, so the result follows the current pan and zoom.
		float [] pt0 = {(float)(((BitmapDrawable)d).getIntrinsicWidth())*(float)xRatio,(float)(((BitmapDrawable)d).getIntrinsicHeight())*(float)yRatio};
		
		m.mapPoints(pt0);
		
		int yOffset = 0;
		
		if (view == calloutView) {
			// A callout in the upper half points its arrow up and hangs below the point; in the
			// lower half the arrow points down and the callout sits above it, lifted a further 48
			// dp.
			if (pt0[1] < getHeight() * 0.5f) {
				calloutView.setArrowTop();
				anchor.y = 0;
			} else {
				calloutView.setArrowBottom();
				anchor.y = 1;	
				yOffset = -MeasureUtils.dipToPixel(48);
			}
			if (pt0[0] < getWidth() * 0.5f) {
				calloutView.setArrowWantedLeftOffset((int)pt0[0]);
			} else {
				calloutView.setArrowWantedRightOffset(getWidth() - (int)pt0[0]);
			}
			// The horizontal anchor becomes the arrow's position within the callout, so the arrow
			// tip lands on the point.
			anchor.x = (float)calloutView.getArrowOffsetPixelsLeft() / calloutView.getWidth();
		}
		
		MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)view.getLayoutParams();
		// Margins place the anchor on the point. Example: a 48 px marker with anchor (0.5, 1) at
		// mapped point (200, 300) gets left 176 and top 252, so its bottom centre touches the
		// point.
		layoutParams.setMargins((int)(pt0[0] - viewWidth*anchor.x), (int)(pt0[1] - viewHeight*anchor.y) + yOffset, -100000, -100000);
		view.setLayoutParams(layoutParams);
		
		if (view == calloutView) {
			Rect rectf = new Rect();
			view.getLocalVisibleRect(rectf);
		}
		
		ret = true;
				
		return ret;
	}
	
	public  Boolean isInBounds(PointLocation p)
	{
		Point2D p2D = screenCoordinates(p);
		
		// Bounds are inclusive, so a location exactly on an edge or corner counts as on the map.
		if(p2D.x >= 0 && p2D.x <= 1.0f && p2D.y >= 0 && p2D.y <= 1.0f)
		{
			return true;
		}
		else
		{
			return false;
		}
	} 
	
	private void updatePlayerLocation(Location l) 
	{
		playerPosition = screenCoordinates(new PointLocation(l.getLatitude(), l.getLongitude()));
	}
	
	private boolean updatePlayerLocationOnMap() {
		boolean ret = true;
	  	if(map && mapGeoloc){
			// The y ratio is flipped for image rows and the marker is centred on the position.
			if (ret && setPosition(locationView, playerPosition.x, 1-playerPosition.y, new Point2D(0.5,0.5))) {
				ret = true;
			} else {
	    		ret = false;
			}
			dirty();
		}
		return ret;
    }
	
	@Override
	protected void onSizeChanged (int xNew, int yNew, int xOld, int yOld) {
		super.onSizeChanged(xNew, yNew, xOld, yOld);
		if(!updateAllPositions()) setNeedUpdate();
	}
	
	protected boolean updateAllPositions() {
		boolean ret = true;
		if(map){
			// Each step runs only if all earlier ones succeeded, so a failure skips the later
			// steps until the next retry.
			if (ret && updatePlayerLocationOnMap()) {
				ret = true;
			} else {
				ret = false;
			}
			if (ret && updateAnnotationsPositions()) {
				ret = true;
			} else {
				ret = false;
			}
			if (ret && updateCalloutPosition()) {
				ret = true;
			} else {
				ret = false;
			}
		}
		return ret;
	}
	
	@Override
	public void touchImageViewUpdated(boolean zoomChanged) {
		if (zoomChanged) {
			// Only zoom changes trigger reclustering; panning keeps the current clustering.
			_zoomChangedClustering = true;
		}
		
		if(!updateAllPositions()) setNeedUpdate();
		this.dirty();
	}
	
	protected void dirty(){
		// Reports every change to the outer delegate with zoomChanged false.
		if(delegate != null) delegate.touchImageViewUpdated(false);
	}
	
	protected void clearOverlays()
	{
		for (ImageView view : alloverlays) {
			removeView(view);
		}

		visibleoverlays.clear();

		alloverlays.clear();
		
	}
	
	protected boolean _zoomChangedClustering = true;
	Runnable _delayedClusterAction = null;
	protected boolean _clusterAnnotationsDoneOnce = false;
	
	protected void clusterAnnotationsWithDelay() {
		if (AppManager.OFFLINE_MAPS_CLUSTERING) {
			if (_delayedClusterAction != null) {
				removeCallbacks(_delayedClusterAction);
			}
					
			// The first clustering after annotations are rebuilt runs at once; later ones are
			// debounced, each call cancelling the pending one and waiting 500 ms, so a run of zoom
			// updates clusters once.
			if (_clusterAnnotationsDoneOnce) {
				_delayedClusterAction = new Runnable() {
							@Override
							public void run() {
								clusterAnnotations();
							}
				};
				postDelayed(_delayedClusterAction, 500);
			} else {
				clusterAnnotations();
			}
		}
	}
	
	protected boolean viewsOverlap(LocationImageView v1, LocationImageView v2) {
			
		// Get anchor positions, onscreen of views v1,v2... we can use v1.position but at least it is inline with what clustering is based on
		MarginLayoutParams layoutParams = (ViewGroup.MarginLayoutParams)v1.getLayoutParams();
		
		int left1 = layoutParams.leftMargin;
		int top1 = layoutParams.topMargin;
		int right1 = left1 + v1.getWidthCustom();
		int bottom1 = top1 + v1.getHeightCustom();
		
		// Get anchor positions, onscreen of views v1,v2... we can use v1.position but at least it is inline with what clustering is based on
		MarginLayoutParams layoutParams2 = (ViewGroup.MarginLayoutParams)v2.getLayoutParams();
		int left2 = layoutParams2.leftMargin;
		int top2 = layoutParams2.topMargin;
		int right2 = left2 + v2.getWidthCustom();
		int bottom2 = top2 + v2.getHeightCustom();
		
		// Each box shrinks by a quarter of its size on every side, so only the central halves must
		// overlap. Example: a 48 px marker keeps a 24 px core from 12 to 36.
		int wmargin1 = (int)((float)(right1 - left1) * 0.25f);
		int hmargin1 = (int)((float)(bottom1 - top1) * 0.25f);
		left1 += wmargin1;
		right1 -= wmargin1;
		top1 += hmargin1;
		bottom1 -= hmargin1;

		int wmargin2 = (int)((float)(right2 - left2) * 0.25f);
		int hmargin2 = (int)((float)(bottom2 - top2) * 0.25f);
		left2 += wmargin2;
		right2 -= wmargin2;
		top2 += hmargin2;
		bottom2 -= hmargin2;
		
		// Edges compare inclusively, so touching cores count as overlapping.
		return !(top1 > bottom2 || bottom1 < top2 || left1 > right2 || right1 < left2);
	}
	
	protected void clusterAnnotations() {
	
		// Positions every marker first, which also makes hidden markers visible again; if any
		// cannot be placed yet, clustering stops before the visible list is changed.
		for (int mapIndex = alloverlays.size(); mapIndex-- > 0;) {
			LocationImageView _view = alloverlays.get(mapIndex);
			
			Point2D position = _view.position;
				
			boolean ret = setPosition(_view, position.x, 1-position.y,new Point2D(0.5, 1));
			
			if (!ret) {
				return;
			}
		}
		visibleoverlays.clear();
		
		
		// Greedy pass from the last marker backwards: a marker is kept unless its core overlaps
		// one already kept, and highlighted markers are always kept without checking.
		for (int mapIndex = alloverlays.size(); mapIndex-- > 0;) {
			LocationImageView _view = alloverlays.get(mapIndex);
			boolean hasClutter = false;
			
			if (!_view.annotation.toBeHighlighted) {
				for (LocationImageView _view2 : visibleoverlays) {
				
					if (viewsOverlap(_view, _view2)) {
						hasClutter = true;
						break;
					}
				}
			}
			
			if ( ! hasClutter) {
				visibleoverlays.add(_view);
			} else {
				_view.setVisibility(GONE);
			}
		}
		
		_zoomChangedClustering = false;
		_clusterAnnotationsDoneOnce = true;		
		dirty();
	}
	
	/**
	 * After the first failed placement the remaining markers are skipped; a pending zoom change
	 * then schedules reclustering.
	 */
	protected boolean updateAnnotationsPositions(){
		boolean ret = true;
		if(map){
			for (LocationImageView _view : visibleoverlays) {
					
				Point2D position = _view.position;
					
				if (ret && setPosition(_view, position.x, 1-position.y,new Point2D(0.5, 1))) {
					ret = true;
				} else {
					ret = false;
				}
			}
			dirty();
			
			if(_zoomChangedClustering) {
				 clusterAnnotationsWithDelay();
			}
		}
		return ret;
	}
	
	ArrayList<MapAnnotation> _latestMapAnnotations;
	protected void updateMapAnnotations(Circuit c ) {

		if(map){
			// Any callout and all markers are discarded before the filtered annotations are
			// rebuilt.
			removeCallout();
			
			clearOverlays();
			
			_clusterAnnotationsDoneOnce = false;
						
			if(c.controller.getFilteredMapAnnotationsCount() > 0) {
				_latestMapAnnotations = c.controller.getFilteredMapAnnotations();
				for (MapAnnotation annotationOverlayItem : _latestMapAnnotations) {
					// Annotations outside the calibrated image are skipped and never get a marker.
					if(isInBounds(annotationOverlayItem.getFakePointLocation())){
						
						PointLocation p = annotationOverlayItem.getFakePointLocation();
						LocationImageView item = new LocationImageView(getContext(),p);
						item.annotation = annotationOverlayItem;
						item.position = screenCoordinates(item.location);
						item.setImageDrawable(annotationOverlayItem.getMarker(0));
						
						FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(
								MeasureUtils.dipToPixel(48),
								MeasureUtils.dipToPixel(48));
						item.setLayoutParams(params);
						
						this.addView(item);
						alloverlays.add(item);
						// New markers start visible and unclustered; clustering runs once
						// positions can be computed.
						visibleoverlays.add(item);
					}
				}
				setNeedUpdate();
			}
					
			dirty();	
		}
	}
	
	public void annotationsChanged () {
		Circuit c = Settings.getInstance().playedCircuit;
		updateMapAnnotations(c);		
	}

	protected boolean updateCalloutPosition(){
		boolean ret = true;
		if(map){
			if(calloutView != null)
			{
				// The anchor passed here is replaced inside setPosition by one derived from the
				// callout's arrow.
				if (ret && setPosition(calloutView, calloutPosition.x, 1-calloutPosition.y, new Point2D(0.5, 1))) {
					ret = true;
				} else {
					ret = false;
				}
			}
			dirty();
		}
		return ret;
	}
	
	// Return true if removed callout
	public boolean removeCallout()
	{
		boolean removed = false;
		if(calloutView != null){
			this.removeView(calloutView);
			calloutView = null;
			removed = true;			
		}
		return removed;
	}
	
	protected void addCallout(LocationImageView locationImageView, final MapAnnotation annotationOverlayItem){
		
		if(map){
			// Only one callout exists at a time; a previous one is removed first.
			removeCallout();
			
			calloutView = new AnnotationInfoView(this.getContext(), null, null);
			calloutView.renderMapAnnotation(annotationOverlayItem);
			
			this.addView(calloutView);
			
			// The callout starts hidden off-screen so it is not seen before it has a size and a
			// position.
			setViewInvisbleAndOutOfTheScreen(calloutView);
					
			calloutPosition = screenCoordinates(locationImageView.location);
			setNeedUpdate();
			
			// Once the callout has been laid out, update its position and then show it
			calloutView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
				@Override
				public void onGlobalLayout() {
					// Each stage checks calloutView again because the callout may have been
					// removed, for example by another click, before the delayed step runs.
					if (calloutView != null) {
						calloutView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
						
						OfflineMapView.this.postDelayed(new Runnable() {
							@Override
							public void run() {
								if (calloutView != null) {
									updateCalloutPosition();
									OfflineMapView.this.postDelayed(new Runnable() {
										@Override
										public void run() {
											if (calloutView != null) {
												calloutView.setVisibility(View.VISIBLE);
											}
										}
									}, 100);
								}
							}
						}, 100);

					}
				}
			});
			
			calloutView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Tapping the callout runs the annotation's own okAction.
					annotationOverlayItem.okAction(getContext());
				}
			});
			
			dirty();
		}
	}
	
	protected void checkRecenter(){
		if(mapView == null || !mapView.isReady())
		{
			// Polls every 100 ms until the image view reports ready, then recenters only if still
			// requested.
			postDelayed(new Runnable() {
				@Override
				public void run() {
					checkRecenter();
				}
			},100);
		}
		else
		{
			if(needRecenter) recenterActually();				
		}
	}
	
	private Boolean needRecenter = false;
	
	protected void recenterActually()
	{
		if(map){
			needRecenter = false;
			Circuit c = Settings.getInstance().playedCircuit;
			LatLngBounds bounds = c.controller.getHighlightedAnnoationsOrAllBounds(0, true); 
			// The corners of the bounds from the circuit's controller become image ratios with y
			// flipped, and showRegion gets them with a 50 dp value.
			Point2D southWest = screenCoordinates(new PointLocation(bounds.southwest.latitude, bounds.southwest.longitude));
			southWest.y = 1 - southWest.y;
			Point2D northEast = screenCoordinates(new PointLocation(bounds.northeast.latitude, bounds.northeast.longitude));
			northEast.y = 1 - northEast.y;
			mapView.showRegion(southWest, northEast, MeasureUtils.dipToPixel(50));
		}
	}

	public void requestRecenter(){
		needRecenter = true;
		// While paused the request is only recorded; onStart picks it up through checkRecenter.
		if(!paused){
			checkRecenter();
		}
	}
	
	PointLocation bottomLeft;
	PointLocation bottomRight;
	PointLocation topRight;
	
	@Override
	public void unusedTouchMoveOffset(float x, float y) {
		if (delegate != null) {
			delegate.unusedTouchMoveOffset(x, y);
		}
	}


	@Override
	public void touchMoveOver() {
		if (delegate != null) {
			delegate.touchMoveOver();
		}
	}

	@Override
	public void click(MotionEvent ev) {
		// A tap first closes an open callout; only a tap with no callout open can open one.
		if (! removeCallout()) {
			if (_latestMapAnnotations != null) {
				// Markers are hit-tested from last to first, the same priority clustering uses,
				// and the first hit wins.
				for (int mapIndex = visibleoverlays.size(); mapIndex-- > 0;) {
					LocationImageView v = visibleoverlays.get(mapIndex);
	          		Rect rect = new Rect();
		          	v.getGlobalVisibleRect(rect);
		          	// Look for responding view
			        int x = Math.round(ev.getRawX());
					int y = Math.round(ev.getRawY());
					// Raw screen coordinates are compared strictly with the marker's global
					// rectangle, so a tap exactly on its border misses.
					if (x > rect.left && x < rect.right && y > rect.top && y < rect.bottom) {   	           
	    	           MapAnnotation a = v.annotation;
	    	           addCallout(v, a); 
	       	           return;
					}
				}
			}
		}
	}

}
