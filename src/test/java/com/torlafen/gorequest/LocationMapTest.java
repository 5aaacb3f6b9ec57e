/*
 * Robolectric tests of the LocationMap screen, opened from a new request form that starts at the
 * Austin fix. They move the map by dispatching touch events and wait on the toast text the screen
 * posts for each address. They then check the title, the form's issue location and address, and
 * which geocoder answered: the device's Geocoder, or the site server's reverseGeocode API once
 * setGeocodeMethod(1) is set.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.location.Address;
import android.location.Geocoder;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The location map: GPS mode, dragging to a manual position, entering an address */
@RunWith(Device.Runner.class)
public class LocationMapTest {
	/**
	 * Set by openMap so the tests can reach the form's application state and hand results back to
	 * it.
	 */
	NewIssue form;

	ActivityController<LocationMap> openMap() throws Exception {
		form = NewIssueTest.openForm().get();
		return NewIssueTest.open(form, R.id.locationButton, LocationMap.class);
	}

	static GoogleMap map(LocationMap screen) {
		return ((SupportMapFragment) screen.getSupportFragmentManager().findFragmentById(R.id.map)).getMap();
	}

	/** A finger drag on the map view that moves the camera to lat, lng */
	static void drag(LocationMap screen, double lat, double lng) {
		View view = screen.findViewById(R.id.map);
		LatLng from = map(screen).getCameraPosition().target;
		// The finger moves opposite to the camera: a target west of the current center gives a
		// positive dx, and one to the north gives a positive dy. From 30.2637, -97.7437 to
		// 30.2747, -97.7404, dx is -0.0033 and dy is 0.011 degrees, each divided by
		// DEGREES_PER_PIXEL.
		float dx = (float) ((from.longitude - lng) / GoogleMap.DEGREES_PER_PIXEL);
		float dy = (float) ((lat - from.latitude) / GoogleMap.DEGREES_PER_PIXEL);
		long t = SystemClock.uptimeMillis();
		// Down at the origin, then move and up at the offset, 100 ms apart, make one drag gesture.
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 0, 0, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, dx, dy, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 200, MotionEvent.ACTION_UP, dx, dy, 0));
	}

	@Test
	public void gpsMode() throws Exception {
		LocationMap screen = openMap().get();
		assertEquals("Location - GPS Updates", screen.getTitle());
		// The camera starts on the fix that Device.start gave the form.
		assertEquals(30.2637, map(screen).getCameraPosition().target.latitude, 1e-6);
		Device.fix(30.2747, -97.7404);
		Device.runUntil("the map to follow", () -> Math.abs(map(screen).getCameraPosition().target.latitude - 30.2747) < 1e-6);
	}

	@Test
	public void dragToManualPosition() throws Exception {
		ActivityController<LocationMap> map = openMap();
		LocationMap screen = map.get();
		drag(screen, 30.2747, -97.7404);
		// The toast is the screen's sign that the reverse lookup of the dragged position has
		// finished.
		Device.runUntil("the address", () -> ("Location: 1100 Congress Ave, Austin").equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("Location - Manual Mode", screen.getTitle());
		assertTrue(form.ad.isLocationOverridden());
		assertEquals(-97.7404, form.ad.getIssueLocation().getLongitude(), 1e-6);
		NewIssueTest.back(form, map);
		assertEquals("1100 Congress Ave,Austin\nAddress manually set", NewIssueTest.text(form, R.id.locationButton));
	}

	@Test
	public void dragSouthOf15IsIgnored() throws Exception {
		LocationMap screen = openMap().get();
		drag(screen, 14.9, -97.7404);
		// Latitude 14.9 lies below 15, which the screen does not accept. The real-time sleep, then
		// one pass of the looper (its condition holds at once), give any pending lookup its chance
		// to run before the asserts.
		Thread.sleep(2500);
		Device.runUntil("the wait", () -> true);
		assertFalse(form.ad.isLocationOverridden());
		assertEquals("Location - GPS Updates", screen.getTitle());
	}

	@Test
	public void dragWithTheSiteServersGeocoder() throws Exception {
		MainGORequest main = Device.start(SiteTest.SPRINGFIELD[0], SiteTest.SPRINGFIELD[1]).get();
		GORequestApp ad = (GORequestApp) main.getApplication();
		ad.getSiteForLocation("springfield");
		// getSiteForLocation for springfield should switch the app to geocode method 1, the site
		// server's. The form is opened only after that.
		Device.runUntil("the city's site", () -> ad.getGeocodeMethod() == 1);
		form = Robolectric.buildActivity(NewIssue.class).setup().get();
		LocationMap screen = NewIssueTest.open(form, R.id.locationButton, LocationMap.class).get();
		// Counting the server's requests first lets the check below look only at those the drag
		// caused.
		int asked = Device.server().requests.size();
		drag(screen, 39.7987, -89.6530);
		Device.runUntil("the address", () -> ("Location: 300 S 2nd St, Springfield").equals(ShadowToast.getTextOfLatestToast()));
		List<String> lookups = Device.server().requests.subList(asked, Device.server().requests.size());
		assertTrue(lookups.toString(), lookups.stream().anyMatch(r -> r.startsWith("/api/springfield?cmd=reverseGeocode&lat=39.7987")));
	}

	@Test
	public void useGpsLocationAgain() throws Exception {
		LocationMap screen = openMap().get();
		drag(screen, 30.2747, -97.7404);
		Device.runUntil("manual mode", () -> "Location - Manual Mode".equals(screen.getTitle()));
		// Menu item 2 goes back to GPS updates, which restores the GPS address and moves the
		// camera back to the fix.
		shadowOf(screen).clickMenuItem(2);
		assertEquals("Location - GPS Updates", screen.getTitle());
		assertFalse(form.ad.isLocationOverridden());
		assertEquals("100 Congress Ave, Austin", form.ad.getIssueAddress());
		assertEquals(30.2637, map(screen).getCameraPosition().target.latitude, 1e-6);
	}

	@Test
	public void addressesInUtf8() throws Exception {
		LocationMap screen = openMap().get();
		drag(screen, 30.2900, -97.7500);
		// The first answer comes from the device's geocoder. After setGeocodeMethod(1), the
		// entered address and both drags go through the server, so the ñ must survive both
		// directions of that exchange.
		Device.runUntil("Google's address", () -> "Location: 2000 Cañada Dr, Austin".equals(ShadowToast.getTextOfLatestToast()));
		form.ad.setGeocodeMethod(1);
		enterAddress(screen, "2000 cañada dr");
		Device.runUntil("the server's place", () -> "2000 Cañada Dr, Austin".equals(ShadowToast.getTextOfLatestToast()));
		drag(screen, 30.2747, -97.7404);
		Device.runUntil("the server's address", () -> "Location: 1100 Congress Ave, Austin".equals(ShadowToast.getTextOfLatestToast()));
		drag(screen, 30.2900, -97.7500);
		Device.runUntil("the server's address", () -> "Location: 2000 Cañada Dr, Austin".equals(ShadowToast.getTextOfLatestToast()));
	}

	@Test
	public void reverseLookupWithoutASiteServer() throws Exception {
		LocationMap screen = openMap().get();
		// The server's geocoder asked for, but no server address, as read from a site's answer
		form.ad.setGeocodeMethod(1);
		form.ad.setBaseURL(new String(""));
		drag(screen, 30.2747, -97.7404);
		Device.runUntil("Google's address", () -> "Location: 1100 Congress Ave, Austin".equals(ShadowToast.getTextOfLatestToast()));
	}

	static void enterAddress(LocationMap screen, String address) {
		// Menu item 3 opens the address dialog; its one EditText takes the address before OK is
		// pressed.
		shadowOf(screen).clickMenuItem(3);
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		NewIssueTest.find(dlg.getWindow().getDecorView(), EditText.class).setText(address);
		NewIssueTest.press(AlertDialog.BUTTON_POSITIVE);
	}

	@Test
	public void enterAddressWithTheSiteServer() throws Exception {
		LocationMap screen = openMap().get();
		form.ad.setGeocodeMethod(1);
		enterAddress(screen, "1100 congress ave");
		Device.runUntil("the address", () -> "1100 Congress Ave, Austin".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1100 Congress Ave, Austin", form.ad.getIssueAddress());
		assertEquals(30.2747, map(screen).getCameraPosition().target.latitude, 1e-6);
		assertEquals("Location - Manual Mode", screen.getTitle());
		// An address the geocoder does not know ends in the Address not found toast instead of
		// moving the map.
		enterAddress(screen, "9 Nowhere Rd");
		Device.runUntil("the answer", () -> "Address not found".equals(ShadowToast.getTextOfLatestToast()));
	}

	/** The device's geocoder: it knows one address */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Static so the test can read, after the lookup, the name the screen passed.
		 */
		static String asked;

		@Implementation
		protected List<Address> getFromLocationName(String name, int max) {
			asked = name;
			List<Address> found = new ArrayList<Address>();
			// Matched case-insensitively on the prefix, because the screen appends the city and
			// state. Any other name gives an empty list, and max is not used.
			if (name.toLowerCase().startsWith("1100 congress ave")) {
				Address a = new Address(Locale.US);
				a.setLatitude(30.2747);
				a.setLongitude(-97.7404);
				a.setAddressLine(0, "1100 Congress Ave, Austin, TX 78701");
				found.add(a);
			}
			return found;
		}
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void enterAddressWithAndroidsGeocoder() throws Exception {
		LocationMap screen = openMap().get();
		enterAddress(screen, "1100 Congress Ave");
		Device.runUntil("the address", () -> "1100 Congress Ave, Austin, TX 78701".equals(ShadowToast.getTextOfLatestToast()));
		// The query the screen built: the typed address followed by the site's city and state.
		assertEquals("1100 Congress Ave,Austin,Texas", DeviceGeocoder.asked);
		assertEquals(-97.7404, map(screen).getCameraPosition().target.longitude, 1e-6);
		enterAddress(screen, "9 Nowhere Rd");
		Device.runUntil("the answer", () -> "Address not found".equals(ShadowToast.getTextOfLatestToast()));
	}
}
