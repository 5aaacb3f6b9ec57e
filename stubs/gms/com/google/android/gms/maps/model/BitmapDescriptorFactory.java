/*
 * Stand-in for the Google Maps Android API (a host that can't be had here): the default marker icon in a hue.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptorFactory {
	public static final float HUE_YELLOW = 60.0f;

	public static BitmapDescriptor defaultMarker(float hue) {
		return new BitmapDescriptor(hue);
	}
}
