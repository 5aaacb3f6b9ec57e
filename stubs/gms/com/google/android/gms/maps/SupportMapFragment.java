/*
 * Stand-in for the Google Maps Android API (a host that can't be had here): a fragment whose plain view stands
 * for the map: it shows the camera target and the markers' labels, and a finger drag moves the
 * camera.
 */
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class SupportMapFragment extends Fragment {
	private final GoogleMap map = new GoogleMap();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return map.createView(inflater.getContext());
	}

	public GoogleMap getMap() {
		return map;
	}
}
