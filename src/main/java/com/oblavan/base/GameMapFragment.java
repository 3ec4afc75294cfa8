package com.oblavan.base;

import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.ViewFlipper;

import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.imagezoom.LocationImageView;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.gamelogic.MapAnnotation;
import com.oblavan.base.mapoverlay.AnnotationInfoWindowAdapter;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.GoogleMap.OnInfoWindowClickListener;
import com.google.android.gms.maps.GoogleMap.OnMapLoadedCallback;
import com.google.android.gms.maps.GoogleMap.SnapshotReadyCallback;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import common.utils.MeasureUtils;
import common.utils.animations.MarkerAnimator;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class GameMapFragment extends EngineFlipperFragment implements LocationListener {

	private GoogleMap googleMap;
	private RelativeLayout mapContainer;
	
	ArrayList<MapAnnotation> overlayItems;
	HashMap<Marker, MapAnnotation> markerData;
	HashMap<Marker, MarkerAnimator> markerAnims;
	
	protected LocationManager locationManager;
	protected Boolean paused = false;
	
	LatLng lastRecenterPosition = null;
	
	Marker lastInfoWindowMarker = null;
	
	private Boolean googleMapLoaded = false;
	
	@Override
	public boolean canShowNavBarRiddlesList() {
		return AppManager.SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP; 
	}
	
	public boolean canShowNabBarOptions() {
		return AppManager.SHOW_NAVBAR_OPTIONS_BUTTON_IN_MAP;
	}

	
	@Override
	public void initNavBar(NavBarView navBar) {
		super.initNavBar(navBar);
		
		if (!AppManager.BACK_GAME_MENU_QUIT && !Settings.getInstance().engineActivity.hasRiddleTab() && !Settings.getInstance().engineActivity.hasBagTab()) {
			navBar.hideBackButton();
		}
		
		updateMapBackButton(navBar);
	}
	
	@Override
	protected void updateNavBarButtons(NavBarView navBar) { 
		super.updateNavBarButtons(navBar);
		navBarCheckShowHomeButtonOnMap(navBar);
		updateMapBackButton(navBar);
	}
	
	@Override
	protected void registerReceiver() {
		super.registerReceiver();
		if (receiver == null) {
			receiver = new ActivityReceiver(this);
		}
		getActivity().registerReceiver(receiver,new IntentFilter("com.oblavan.base.ANNOTATIONS_CHANGED"));
		getActivity().registerReceiver(receiver,new IntentFilter("com.oblavan.base.MAP_RECENTER_INTENT"));
		getActivity().registerReceiver(receiver,new IntentFilter("com.oblavan.base.MAP_SET_MAP_ANNOTATIONS_REGION_INTENT"));
		getActivity().registerReceiver(receiver,new IntentFilter("com.oblavan.base.MAP_TAB_SHOWN_INTENT"));
		getActivity().registerReceiver(receiver,new IntentFilter("com.oblavan.base.MAP_TAB_HIDDEN_INTENT"));
	}
	
	private void pause() {
		paused = true;
		activateLocation(false);
	}
	
	private void resume() {
		paused = false;
		activateLocation(true);
		checkRecenter();
	}
	
	@Override
	public void onPause() {
		pause();
		super.onPause();
	}

	@Override
	public void onResume() {
		resume();
		super.onResume();
	}

	@Override
	public void onDestroyView() {
		pause();
		clearOverlays();
		super.onDestroyView();
	}

	
	protected void goToMyPosition() {
	     Location l;

		Circuit c = Settings.getInstance().playedCircuit;
		
		l = null;
		if(locationManager.getAllProviders().contains("gps")) {
			l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		}
		if (l == null) {
			if(locationManager.getAllProviders().contains("network")) {
				l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
			}
		}
        LatLng p;
        if (l == null) {
        	p = new LatLng(c.latitude,c.longitude);
        }
        else {
          	p = new LatLng(l.getLatitude(), l.getLongitude());
        }
    	lastRecenterPosition = p;
		googleMap.animateCamera(CameraUpdateFactory.newLatLngZoom(p, 10));
        
	}
	
	private ImageButton recenterOnMyPosition;
	
	public void setAnnotationsRegion() {
		
		Circuit c = Settings.getInstance().playedCircuit;
		
		if (c.controller.hasHighlitedAnnoations()) {
			LatLngBounds b = c.controller.getHighlightedAnnoationsOrAllBounds(0.025,false);
			
			if (b != null) {
				lastRecenterPosition = b.getCenter();
				googleMap.animateCamera(CameraUpdateFactory.newLatLngBounds(b, MeasureUtils.dipToPixel(50)));
			}
		}
		else {
		  goToMyPosition();
		}
	}
	

	@Override
	public void push(final View addView, final boolean animated) {
		View topView;
		topView = flipper.getChildAt(topLevel);
		if (topView == mapContainer) {
			SnapshotReadyCallback callback = new SnapshotReadyCallback() {
	            @Override
	            public void onSnapshotReady(Bitmap snapshot) {
	            	try {
	            		
	            		setAnimationBitmapBeforeAnimation(mapContainer, snapshot);
	            		GameMapFragment.super.push(addView, animated);
	            	}
	            	catch (Exception e){
	            		e.printStackTrace();
	            	}
	            }
	        };
	        googleMap.snapshot(callback);
		}
		else {
			super.push(addView, animated);
		}
		
	}

	
	
	@Override
	public View onCreateView(LayoutInflater inflater,
			ViewGroup container,
			Bundle savedInstanceState) {
		
		return(inflater.inflate(Settings.getLayoutId("jdp_mapv2"), container,
				false));
	}	
	
	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		markerData = new HashMap<Marker, MapAnnotation>();
		markerAnims = new HashMap<Marker, MarkerAnimator>();
		
		annotationsToAddToMap = new ArrayList<MapAnnotation> ();
		closeAnnotationsToAddToMap  = new ArrayList<MapAnnotation> ();
		
		locationManager = (LocationManager) getActivity().getSystemService(Context.LOCATION_SERVICE);
		
		flipper = (ViewFlipper)getView().findViewById(Settings.getResourceId("jdp_mapviewflipper"));
		checkStartngView();
			
		this.recenterOnMyPosition = (ImageButton)getView().findViewById(Settings.getResourceId("jdp_mypositionbutton"));
		
		recenterOnMyPosition.setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						GameMapFragment.this.goToMyPosition();
					}
				}
				);
		MapFragment mapFragment = (MapFragment) getFragmentManager()
                .findFragmentById(Settings.getResourceId("jdp_mapfragmentv2"));
		googleMap = mapFragment.getMap();
		googleMap.setMyLocationEnabled(false);
		googleMap.setMapType(GoogleMap.MAP_TYPE_NORMAL);
		googleMap.setInfoWindowAdapter(new AnnotationInfoWindowAdapter(getActivity(), this));
		googleMap.setOnInfoWindowClickListener(
				new OnInfoWindowClickListener() {
					@Override
					public void onInfoWindowClick(Marker marker) {
						lastInfoWindowMarker = marker;
						MapAnnotation overlayItem = getData(marker);
						if (overlayItem != null)
							overlayItem.okAction(getActivity());
					}
				}
				);
		mapContainer = (RelativeLayout)getView().findViewById(Settings.getResourceId("jdp_mapv2container"));
		
		
		Circuit c = Settings.getInstance().playedCircuit;
		
	
		updateMapAnnotations(c);
		
		activateLocation(true);
	
		googleMap.setOnMapLoadedCallback(new OnMapLoadedCallback() {
			
			@Override
			public void onMapLoaded() {
				googleMapLoaded = true;
				checkRecenter();
				startMarkerIntroAnim();
			}
		});
		
	}
	
	private void activateLocation(boolean b) {
		if (locationManager != null) {
			Location l;

			if (b) {
				l = null;
				if(locationManager.getAllProviders().contains("network")) {
					locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, this);
				}
				if(locationManager.getAllProviders().contains("gps")) {
					locationManager.requestLocationUpdates( LocationManager.GPS_PROVIDER, 0, 0, this);
					l = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
				}
				if (l == null) {
					l = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				}
				if (l != null) {
					onLocationChanged(l);
				}
			}
			else {
				locationManager.removeUpdates(this);
			}
		}
		
	}
	
	protected void clearOverlays() {
		stopMarkerIntroAnim();
		
		Iterator<Marker> i = markerAnims.keySet().iterator();
		while (i.hasNext())  {
			markerAnims.get(i.next()).stop();
		}
		markerAnims.clear();
		googleMap.clear();

		markerData.clear();
		locationMarker = null;
	}
	
	protected void updateMapAnnotations(Circuit c) {
		clearOverlays();
		if (c.controller.getFilteredMapAnnotationsCount() > 0 || locationManager != null) {

		
			overlayItems = c.controller.getFilteredMapAnnotations();
			
			for (MapAnnotation annotationOverlayItem : overlayItems) {
				if (annotationOverlayItem.toBeHighlighted) {
					addMarker(annotationOverlayItem);
				}
			}
			
			if (googleMapLoaded) {
				startMarkerIntroAnim();
			}
			
			if (locationManager != null) {
				if (lastLocation != null) {
					onLocationChanged(lastLocation);
				}
			}
		}
	}

	int markerIntroAnimIndex = 0;
	Boolean stopMarkerIntroAnimRequest = false;
	Boolean markerIntroPostDelayedPending = false;
	ArrayList<MapAnnotation> annotationsToAddToMap;
	ArrayList<MapAnnotation> closeAnnotationsToAddToMap;
	protected Location mapCenterForIntroAnimation = new Location("gps");
	protected void stopMarkerIntroAnim() {
		markerIntroAnimIndex = 0;
		stopMarkerIntroAnimRequest = true;
		
		annotationsToAddToMap.clear();
		closeAnnotationsToAddToMap.clear();
	}
	
	protected void initBeforeIntroAnim() {
		LatLng mapCenter;
		
		if (lastRecenterPosition != null) {
			mapCenter = lastRecenterPosition;
		}
		else {
			mapCenter = googleMap.getCameraPosition().target;
		}
		
		mapCenterForIntroAnimation.setLatitude(mapCenter.latitude);
		mapCenterForIntroAnimation.setLongitude(mapCenter.longitude);
		
		ArrayList<MapAnnotation> highlightedAnnotations = new ArrayList<MapAnnotation>();
		
		
		for (Marker m : markerData.keySet()) {
			highlightedAnnotations.add(markerData.get(m));
		}
		
		ArrayList<MapAnnotation> toRemove = new ArrayList<MapAnnotation>();
		
		closeAnnotationsToAddToMap.clear();
		
		// Annotations near the map center are added first; those overlapping an already shown marker are skipped
		for (MapAnnotation toAdd : annotationsToAddToMap) {
			if (toAdd.getDistance(mapCenterForIntroAnimation) < 100000.0F) {
				closeAnnotationsToAddToMap.add(toAdd);
			}
			for (MapAnnotation a : highlightedAnnotations) {
				if (toAdd.getDistance(a.getLocation()) < 20.0F) {
					toRemove.add(toAdd);
				}
			}
		}
		
		for (MapAnnotation a : toRemove) {
			annotationsToAddToMap.remove(a);
			closeAnnotationsToAddToMap.remove(a);
		}
		
		
	}
	
	protected void startMarkerIntroAnim() {
		stopMarkerIntroAnimRequest = false;
		markerIntroAnimIndex = 0;
		annotationsToAddToMap.clear();
		annotationsToAddToMap.addAll(overlayItems);
		
		if (!markerIntroPostDelayedPending) {
			markerIntroPostDelayedPending = true;
			mapContainer.postDelayed(
					new Runnable() {
						
						@Override
						public void run() {
							initBeforeIntroAnim();
							markerIntroAnimLoop();
						}
					},
					1500L
					
					);
		}
		else {
			initBeforeIntroAnim();
		}
	}
	
	protected void markerIntroAnimLoop() {
		
		if (stopMarkerIntroAnimRequest) {
			markerIntroPostDelayedPending = false;
			
		}
		else {
		
			if (annotationsToAddToMap.size() == 0) {
				markerIntroPostDelayedPending = false;
			}
			else {
				
				if (closeAnnotationsToAddToMap.size() > 0) {
					addMarker(closeAnnotationsToAddToMap.get(closeAnnotationsToAddToMap.size() - 1));
				}
				else {
					addMarker(annotationsToAddToMap.get(annotationsToAddToMap.size() - 1));
				}
				
				markerIntroAnimIndex ++;
				
				mapContainer.postDelayed(
						new Runnable() {
							
							@Override
							public void run() {
								markerIntroAnimLoop();
							}
						},
						10L
						
						);
			}
		}
	}
	
	protected void addMarker(MapAnnotation a) {
		new LocationImageView(getActivity(),a.getPointLocation());
		MarkerAnimator anim = a.getMarkerAnimator();
		
		MarkerOptions markerOptions = new MarkerOptions()
		.position(a.getLatLng())
		.icon(anim.getInitialBitmapDescriptor());
		
		Marker m = googleMap.addMarker(markerOptions);
		anim.setMarker(m);
		
		if (anim.isAnimation()) {
			if (markerAnims.containsKey(m)) {
				markerAnims.get(m).stop();
			}
			anim.start(getActivity());
			markerAnims.put(m, anim);
		}
		
		markerData.put(m, a);
		
		annotationsToAddToMap.remove(a);
		closeAnnotationsToAddToMap.remove(a);
	}
	
	
	
	
	public void annotationsChanged() {
		Circuit c = Settings.getInstance().playedCircuit;
		updateMapAnnotations(c);
	}
	
	@Override
	public void event(String eventName, Intent intent) {
		if (eventName.equals("com.oblavan.base.ANNOTATIONS_CHANGED")) {
			annotationsChanged();
		}
		else if (eventName.equals("com.oblavan.base.MAP_RECENTER_INTENT")) {
			requestRecenter();
		}
		else if (eventName.equals("com.oblavan.base.MAP_SET_MAP_ANNOTATIONS_REGION_INTENT")) {
			setAnnotationsRegion();
		}
		else if (eventName.equals("com.oblavan.base.MAP_TAB_HIDDEN_INTENT")) {
			if (lastInfoWindowMarker != null) {
				lastInfoWindowMarker.hideInfoWindow();
			}
			pause();
		}
		else if (eventName.equals("com.oblavan.base.MAP_TAB_SHOWN_INTENT")) {
			resume();
		}
	}
	
	private Boolean needRecenter = true;

	
	protected void checkRecenter() {
		if (googleMapLoaded) {
			if (needRecenter) {
				recenterActually();
			}
		}
	}
	
	protected void recenterActually() {
		needRecenter = false;
		setAnnotationsRegion();
	}
	
	public void requestRecenter() {
		needRecenter = true;
		if (!paused) {
			checkRecenter();
		}
	}
	
	public MapAnnotation getData(Marker m) {
		return (markerData.get(m));
	}
	
	Marker locationMarker;
	Location lastLocation = null;
	
	@Override
	public void onLocationChanged(Location location) {
		lastLocation = location;
		if (locationMarker == null) {
			locationMarker = googleMap.addMarker(new MarkerOptions()
			.position(new LatLng(location.getLatitude(),
					location.getLongitude())).anchor(0.5f, 0.5f).icon(
 				    	BitmapDescriptorFactory
                    .fromResource(Settings
                            .getDrawableId("jdp_playerlocation"))));
		}
		locationMarker.setPosition(new LatLng(location.getLatitude(), location.getLongitude()));
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {}

	@Override
	public void onProviderEnabled(String provider) {}

	@Override
	public void onProviderDisabled(String provider) {}

}
