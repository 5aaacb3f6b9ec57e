/*
 * Stand-in for the Google Maps Android API (a host that can't be had here): where the camera looks.
 */
package com.google.android.gms.maps.model;

public class CameraPosition {
	public final LatLng target;

	public CameraPosition(LatLng target) {
		this.target = target;
	}

	@Override
	public String toString() {
		return "CameraPosition{target=" + target + "}";
	}
}
