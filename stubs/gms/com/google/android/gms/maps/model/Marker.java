/*
 * Stand-in for the Google Maps Android API (a host that can't be had here): a marker, shown as a small label of
 * its snippet in the map view; its info window adds the title.
 */
package com.google.android.gms.maps.model;

import android.graphics.Color;
import android.widget.TextView;

public class Marker {
	private final MarkerOptions options;
	private final TextView label;

	public Marker(MarkerOptions options, TextView label) {
		this.options = options;
		this.label = label;
		label.setText(options.snippet);
		label.setTextSize(10);
		label.setTextColor(Color.BLACK);
		label.setBackgroundColor(Color.HSVToColor(new float[] { options.icon == null ? 0 : options.icon.hue, 0.6f, 1f }));
	}

	public void showInfoWindow() {
		label.setText(options.title + "\n" + options.snippet);
	}
}
