package com.oblavan.base.mapoverlay;

import android.content.Context;
import android.view.View;

import com.oblavan.base.GameMapFragment;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Builds the info window of a marker as an AnnotationInfoView: of the game map when
 * gameMapFragment is set, else of the search map (context is then the Mapv2SearchActivity).
 * Markers with no data (e.g. the player's position) get the map's default window.
 */
public class AnnotationInfoWindowAdapter implements GoogleMap.InfoWindowAdapter {

	Context context;
	GameMapFragment gameMapFragment;

	public AnnotationInfoWindowAdapter(Context context, GameMapFragment gameMapFragment) {
		this.context = context;
		this.gameMapFragment = gameMapFragment;
	}

	@Override
	public View getInfoWindow(Marker marker) {
		AnnotationInfoView view = new AnnotationInfoView(context, gameMapFragment, null);
		if (view.renderMarker(marker)) {
			return view;
		}
		return null;
	}

	@Override
	public View getInfoContents(Marker marker) {
		return null;
	}
}
