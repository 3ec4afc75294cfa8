// Stand-in for the Google Maps Android API (com.google.android.gms.maps.MapFragment): a fragment whose view is the
// plain stand-in map (no tiles, markers drawn on a flat background).
package com.google.android.gms.maps;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class MapFragment extends Fragment {

	private GoogleMap map;

	public GoogleMap getMap() {
		if (map == null) {
			map = new GoogleMap();
		}
		return map;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getMap().createView(inflater.getContext());
	}

	@Override
	public void onDestroyView() {
		getMap().destroyView();
		super.onDestroyView();
	}
}
