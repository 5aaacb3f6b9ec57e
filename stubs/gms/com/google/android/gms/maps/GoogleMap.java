/*
 * Stand-in for the Google Maps Android API (a host that can't be had here): the camera target, the markers and
 * the listeners. A drag of the map view moves the target by DEGREES_PER_PIXEL for each pixel.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Color;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

/**
 * Holds the camera target and listeners; each move, from a drag or moveCamera, updates a text
 * label and calls the camera listener.
 */
public class GoogleMap {
	public static final double DEGREES_PER_PIXEL = 0.00001;

	public interface OnCameraChangeListener {
		void onCameraChange(CameraPosition position);
	}

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	private CameraPosition position = new CameraPosition(new LatLng(0, 0));
	private OnCameraChangeListener cameraListener;
	private OnMarkerClickListener markerListener;
	private TextView targetView;
	private LinearLayout markerViews;
	private float lastX, lastY;

	View createView(Context context) {
		FrameLayout view = new FrameLayout(context) {
			@Override
			public boolean onTouchEvent(MotionEvent event) {
				if (event.getAction() == MotionEvent.ACTION_MOVE) {
					LatLng t = position.target;
					moveTo(new LatLng(t.latitude + (event.getY() - lastY) * DEGREES_PER_PIXEL,
							t.longitude - (event.getX() - lastX) * DEGREES_PER_PIXEL));
				}
				lastX = event.getX();
				lastY = event.getY();
				return true;
			}
		};
		view.setBackgroundColor(Color.rgb(0xdd, 0xee, 0xcc));
		targetView = new TextView(context);
		targetView.setTextColor(Color.DKGRAY);
		view.addView(targetView, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.WRAP_CONTENT,
				FrameLayout.LayoutParams.WRAP_CONTENT, android.view.Gravity.BOTTOM | android.view.Gravity.RIGHT));
		markerViews = new LinearLayout(context);
		markerViews.setOrientation(LinearLayout.VERTICAL);
		view.addView(markerViews);
		showTarget();
		return view;
	}

	private void showTarget() {
		if (targetView != null)
			targetView.setText(String.format("%.5f, %.5f", position.target.latitude, position.target.longitude));
	}

	private void moveTo(LatLng target) {
		position = new CameraPosition(target);
		showTarget();
		if (cameraListener != null)
			cameraListener.onCameraChange(position);
	}

	public void moveCamera(CameraUpdate update) {
		moveTo(update.target);
	}

	public CameraPosition getCameraPosition() {
		return position;
	}

	public void setOnCameraChangeListener(OnCameraChangeListener listener) {
		cameraListener = listener;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
		markerListener = listener;
	}

	public Marker addMarker(MarkerOptions options) {
		TextView label = new TextView(markerViews.getContext());
		final Marker marker = new Marker(options, label);
		label.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The boolean result is ignored here, while in the Maps API false lets the default
				// run: centring the camera and opening the info window.
				if (markerListener != null)
					markerListener.onMarkerClick(marker);
			}
		});
		markerViews.addView(label);
		return marker;
	}

	public void clear() {
		if (markerViews != null)
			markerViews.removeAllViews();
	}
}
