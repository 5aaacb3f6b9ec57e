/*
 * Stand-in for the Google Maps Android API (a host that can't be had here): a marker's icon, here only its hue.
 */
package com.google.android.gms.maps.model;

public class BitmapDescriptor {
	final float hue;

	BitmapDescriptor(float hue) {
		this.hue = hue;
	}
}
