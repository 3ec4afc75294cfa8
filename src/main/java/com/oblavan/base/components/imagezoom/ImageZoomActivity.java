/*
 * Shows one image from the files directory, full screen, in a pan-and-zoom view. When launched
 * with seven parameters, the image is treated as a map: three geographic corners are given, the
 * fourth is derived from them, and the player's location and the filtered map annotations are
 * projected onto the image as marker views. The touch view calls touchImageViewUpdated after each
 * pan or zoom, and that call moves the markers. Location updates and that callback are switched on
 * in onStart and off in onStop. In map mode two broadcasts are handled: one rebuilds the
 * annotation markers and the other closes the activity.
 */
package com.oblavan.base.components.imagezoom;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.ApplicationNotifiable;
import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.gamelogic.MapAnnotation;

import common.utils.MeasureUtils;
import common.utils.Point2D;
import common.utils.Point3D;
import common.utils.PointLocation;
import common.utils.eventLogger.EventLogger;

import java.util.ArrayList;

public class ImageZoomActivity extends Activity implements TouchImageViewDelegate, ApplicationNotifiable
{
	private static final String TAG = "ImageZoomActivity";
	
	FrameLayout layout;
	TouchImageView mapView;
	ImageView locationView;
	/**
	 * True only when seven launch parameters were given; every map-only step checks it.
	 */
	Boolean map = false;
	/**
	 * The y ratio is measured upward from the bottom edge, so callers pass 1.0 minus y to get a
	 * top-down image ratio.
	 */
	Point2D playerPosition = new Point2D(); //x,y from 0 to 1
	LocationManager locationManager = null;
	LocationListener locationListener = null;
	Point3D tl, bl, br, tr; //approximations of the map corners, from our input
	PointLocation topRight, bottomRight, bottomLeft;
	
	/**
	 * Annotation markers currently added to layout, kept so they can be removed before a rebuild.
	 */
	ArrayList<LocationImageView> overlays=new ArrayList<LocationImageView>();
	
	private ActivityReceiver receiver;
	
	/**
	 * Called only in map mode; onDestroy unregisters the receiver only when it was created.
	 */
	private void registerReceiver()
	{
		receiver=new ActivityReceiver(this);
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.ANNOTATIONS_CHANGED"));
		registerReceiver(receiver, new IntentFilter("com.oblavan.base.SHOW_ENGINE_TABS_INTENT"));
		
	}
	
	/**
	 * A single path carries no corners, so the image opens without map mode.
	 */
	public static void showImage(String imageUrl)
	{
		showImage(new String[] {imageUrl});
	}

	/**
	 * The first entry is the image path; six more entries give the corner coordinates that turn on
	 * map mode. The activity is started from the engine activity kept in Settings.
	 */
	public static void showImage(String[] imageUrlParams)
	{
		Intent i=new Intent();
		i.setClass(Settings.getInstance().engineActivity, ImageZoomActivity.class);
		Bundle b=new Bundle();
		b.putStringArray("imageUrlParams", imageUrlParams);
		i.putExtras(b);
		EventLogger.getInstance().addEvent("Start ImageZoomActivity");
		Settings.getInstance().engineActivity.startActivity(i);
		
	}
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        String imageUrl=null;
        String imageUrlParams[]=null;
        // Launch through showImage; with no extras imageUrlParams stays null and the length check
        // below throws.
        if (getIntent().getExtras()!=null) {
        	imageUrlParams=getIntent().getExtras().getStringArray("imageUrlParams");
        	imageUrl=imageUrlParams[0];
        }
        
        //image path followed by three corners (bottom left, bottom right, top right) as latitude/longitude pairs
        if (imageUrlParams.length==7) {
        	map=true;
        	registerReceiver();
        	// Each coordinate string must parse as a double, otherwise Double.valueOf throws
        	// NumberFormatException.
        	bottomLeft = new PointLocation(Double.valueOf(imageUrlParams[1]), Double.valueOf(imageUrlParams[2]));
        	bottomRight = new PointLocation(Double.valueOf(imageUrlParams[3]), Double.valueOf(imageUrlParams[4]));
    		topRight = new PointLocation(Double.valueOf(imageUrlParams[5]), Double.valueOf(imageUrlParams[6]));
        	
    		bl=bottomLeft.toPoint3D();
   			br=bottomRight.toPoint3D();
   			tr=topRight.toPoint3D();
   			// Completes a parallelogram from the three given corners: tl = bl + (tr - br), e.g. bl
   			// (0,0,0), br (1,0,0), tr (1,1,0) give tl (0,1,0).
   			tl=new Point3D();
   			tl.x = bl.x + (tr.x - br.x);
   			tl.y = bl.y + (tr.y - br.y);
   			tl.z = bl.z + (tr.z - br.z);
        }
        
		mapView=new TouchImageView(this, null);
		// The file must decode to a bitmap, because the result is cast to BitmapDrawable and
		// getBitmap is called on it.
		BitmapDrawable bd=(BitmapDrawable) Drawable.createFromPath(Settings.getInstance().getFilesDirectory(imageUrl).getPath());
    	Bitmap b=bd.getBitmap();
    	mapView.setBitmapWaitingLayout(b);
    	mapView.setScaleType(ImageView.ScaleType.MATRIX);
        
    	layout=new FrameLayout(this);
    	FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
    	layout.setLayoutParams(params);
    	this.setContentView(layout);
    	
    	params=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, FrameLayout.LayoutParams.FILL_PARENT, Gravity.CENTER);
    	mapView.setLayoutParams(params);
    	layout.addView(mapView);
    	
    	// The player marker is added after mapView, so it is drawn above the image.
    	if (map) {
            FrameLayout.LayoutParams params2=new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT);
            locationView=new ImageView(this);
            locationView.setImageResource(Settings.getDrawableId("jdp_playerlocation"));
            locationView.setScaleType(ImageView.ScaleType.MATRIX);
            locationView.setLayoutParams(params2);
            layout.addView(locationView);
            
            //create a LocationManager to get several updates a second
            locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE); 
            
            // Define a listener that responds to location updates
            locationListener = new LocationListener() {
            	public void onLocationChanged(Location location) {
                // Called when a new location is found by a location provider.
                	makeUseOfNewLocation(location);
            	}
            	
            	public void onStatusChanged(String provider, int status, Bundle extras) {}

            	public void onProviderEnabled(String provider) {}

            	public void onProviderDisabled(String provider) {}
            };
            
        }
    	
    	// Runs in both modes, but updateMapAnnotations does nothing unless map is true.
    	annotationsChanged();

        Toast.makeText(getBaseContext(), 
                Settings.getString("jdp_PinchZoom"), 
                Toast.LENGTH_SHORT).show();
    }
    
    @Override
    protected void onStart() {
    	startListening();
    	super.onStart();
    }
    
    @Override
    protected void onStop() {
    	stopListening();
    	super.onStop();
    }
    
    @Override
    protected void onDestroy() {
    	stopListening();
    	
		if (receiver!=null) unregisterReceiver(receiver);
		
    	super.onDestroy();
    }
    
    /**
     * Requests updates from the network and GPS providers that exist, with no minimum time or
     * distance. It seeds playerPosition from the last GPS fix, or else from the last network fix.
     * The seed only updates the stored ratios; the marker moves on the next location or touch
     * update. It also sets the delegate so that pans and zooms reposition the markers.
     */
    private void startListening() {
    	if (locationManager!=null) {
        	Location l=null;
        	if (locationManager.getAllProviders().contains(LocationManager.NETWORK_PROVIDER)) {
        		locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0.0F, locationListener);
        	}
        	if (locationManager.getAllProviders().contains(LocationManager.GPS_PROVIDER)) {
        		locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0.0F, locationListener);
        		l=locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
        	}
        	if (l==null) l=locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
        	if (l!=null) updatePlayerLocation(l);
    	}
		if (map) mapView.delegate=this;
    }
    
    /**
     * Runs from both onStop and onDestroy; it removes the location updates and detaches the touch
     * callback.
     */
    private void stopListening() {
		if (locationManager!=null)  locationManager.removeUpdates(locationListener);
		if (map) mapView.delegate=null;
    }
	
	private void makeUseOfNewLocation(Location l) {
		updatePlayerLocation(l);
		updatePlayerLocationOnMap();
    }
	
	//projects a location onto the plane of the map corners and returns its position as ratios of the map size
	protected Point2D screenCoordinates(PointLocation l) {
		// The line from the origin through the location is intersected with the plane bl + x(br -
		// bl) + y(tl - bl); A to F are the components that remain after eliminating one axis at a
		// time. Only ratios matter, so the length of n does not. Checked by hand, bl gives (0,0),
		// br gives (1,0) and tl gives (0,1); points outside the map give values outside 0..1.
		Point3D n = l.toPoint3D();
		double A = -bl.z * n.y + bl.y * n.z;
		double B = br.z * n.y - bl.z * n.y - br.y * n.z + bl.y * n.z;
		double C = tl.z * n.y - bl.z * n.y - tl.y * n.z + bl.y * n.z;
		double D = -bl.y * n.x + bl.x * n.y;
		double E = br.y * n.x - bl.y * n.x - br.x * n.y + bl.x * n.y;
		double F = tl.y * n.x - bl.y * n.x - tl.x * n.y + bl.x * n.y;

		Point2D m=new Point2D(0,0);
		m.y = (A * E - D * B) / (C * E - F * B);
		m.x = (D - m.y * F) / E;
		
		return m;
	}
	
	//centers the view on the image point given as ratios of the image size
	protected void setPosition(View view, double xRatio, double yRatio) {
        // The image-pixel point is mapped through the current zoom/pan matrix into view
        // coordinates. The left and top margins then centre the view on that point, using the
        // view's current width and height.
        Matrix m=mapView.getImageMatrix();
        float[] pt0={
        		((BitmapDrawable) mapView.getDrawable()).getIntrinsicWidth()*(float) xRatio, 
        		((BitmapDrawable) mapView.getDrawable()).getIntrinsicHeight()*(float) yRatio};
        m.mapPoints(pt0);
        float viewWidth=view.getWidth();
        float viewHeight=view.getHeight();
        ViewGroup.MarginLayoutParams layoutParams=(ViewGroup.MarginLayoutParams) view.getLayoutParams();
        layoutParams.setMargins((int)(pt0[0]-.5f*viewWidth), ((int)(pt0[1]-.5f*viewHeight)), -1000, -1000);
        view.setLayoutParams(layoutParams);
	}
    
    private void updatePlayerLocation(Location l) {
    	playerPosition=screenCoordinates(new PointLocation(l.getLatitude(), l.getLongitude()));
    }
    
    private void updatePlayerLocationOnMap() {
    	// Flips the bottom-up y ratio into the top-down direction of the image.
    	setPosition(locationView, playerPosition.x, 1.0-playerPosition.y);	
	}
	
	/**
	 * Called by the touch view after it changes the image matrix; the delegate is set only in map
	 * mode, where locationView exists.
	 */
	public void touchImageViewUpdated(boolean zoomChanged) {
		updatePlayerLocationOnMap();
		updateAnnotationsPositions();
	}
	
	/**
	 * Required by the delegate interface; this activity has no use for either callback.
	 */
	public void unusedTouchMoveOffset(float offx, float offy) {
	}
	
	public void touchMoveOver() {
	}
	
	protected void clearOverlays() {
		for (ImageView view : overlays) {
			layout.removeView(view);
		}
		overlays.clear();
	}
	
	protected void updateAnnotationsPositions() {
			if (map) {
				Point2D position;
				for (LocationImageView locationImageView : overlays) {
					position=screenCoordinates(locationImageView.location);
					setPosition(locationImageView, position.x, 1.0-position.y);
				}
			}
	}
	
	/**
	 * Rebuilds every annotation marker as a 48dip view whose click opens that annotation's dialog.
	 * New markers stay at the layout's top-left until the next touchImageViewUpdated places them.
	 */
	protected void updateMapAnnotations(Circuit c) {
		if (map) {
			clearOverlays();
			if (c.controller.getFilteredMapAnnotationsCount()>0) {
				for (final MapAnnotation annotationOverlayItem : c.controller.getFilteredMapAnnotations()) {
					PointLocation p=annotationOverlayItem.getPointLocation();
					LocationImageView item=new LocationImageView(this, p);
					item.setImageDrawable(annotationOverlayItem.getMarker(0));
					FrameLayout.LayoutParams params=new FrameLayout.LayoutParams(MeasureUtils.dipToPixel(48f), MeasureUtils.dipToPixel(48f));
					item.setLayoutParams(params);
					layout.addView(item);
					overlays.add(item);
					item.setOnClickListener(new android.view.View.OnClickListener(){
						@Override
						public void onClick(View v) {
							annotationOverlayItem.showDialog(ImageZoomActivity.this);
						}
					});
				}
			}
		}
	}
	
	public void annotationsChanged()
	{
		Circuit c = Settings.getInstance().playedCircuit;
		updateMapAnnotations(c);
	}

	@Override
	public void event(String eventName, Intent i) {
		// The event names match the two filters registered in registerReceiver.
		if (eventName.equals("com.oblavan.base.SHOW_ENGINE_TABS_INTENT"))
		{
			//close when showing the tabs
			finish();
		}
		else if (eventName.equals("com.oblavan.base.ANNOTATIONS_CHANGED"))
		{
			annotationsChanged();			
		}
	}

	@Override
	public void click(MotionEvent rawEvent) {}

}
