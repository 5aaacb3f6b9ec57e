/*
 * Checks startup of the main activity under different device conditions: Play Services installed
 * or not, GPS enabled or not, and a first run that reaches a site's main screen. Two private
 * helpers set those conditions through Robolectric shadows before the activity is built, and each
 * test reads the dialog or screen the activity leaves behind.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(Device.Runner.class)
public class StartTest {
	/**
	 * Installing a package under the Play Services name lets the app find Play Services;
	 * needsPlayServices leaves it out.
	 */
	private void playServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

	/**
	 * Switches the GPS provider on the shadow location manager; with it off the app shows its
	 * enable-GPS alert.
	 */
	private void gps(boolean on) {
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService("location");
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
	}

	@Test
	public void waitsForGpsFix() {
		playServices();
		gps(true);
		Robolectric.buildActivity(MainGORequest.class).setup();
		// NeverGPS's own alert may follow at once: SystemClock.sleep doesn't wait here
		ProgressDialog dlg = (ProgressDialog) ShadowDialog.getShownDialogs().get(0);
		assertTrue(dlg.isShowing());
		assertEquals("Initializing application...\nWaiting for GPS",
				((TextView) dlg.findViewById(android.R.id.message)).getText().toString());
	}

	@Test
	public void mainScreenOfTheSiteFound() throws Exception {
		MainGORequest main = Device.start(30.2637, -97.7437).get();
		Device.runUntil("the screen", () -> SiteTest.screen(main).contains("New Request"));
		// Exact screen text in view order: the site title, two taglines and the two icon labels.
		assertEquals("Parks\nReport it\nWe fix it\nNew Request\nMy Requests\n", SiteTest.screen(main));
		// The title bar is the parent of the window's title view, and its background is a
		// ColorDrawable in the site's colour.
		View titleBar = (View) main.getWindow().findViewById(android.R.id.title).getParent();
		assertEquals(Color.parseColor("#1f5f8b"), ((ColorDrawable) titleBar.getBackground()).getColor());
		assertEquals(View.VISIBLE, main.findViewById(R.id.pageIndicator).getVisibility());
		GORequestApp ad = (GORequestApp) main.getApplication();
		// saveData writes the registration id into the PREFS preferences, which are read back
		// below.
		ad.saveData();
		assertEquals("YOUR_GCM_SENDER_ID:com.torlafen.embark",
				ad.getSharedPreferences("PREFS", 0).getString("registrationId", ""));
	}

	@Test
	public void needsPlayServices() {
		gps(true);
		Robolectric.buildActivity(MainGORequest.class).setup();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertTrue(shadowOf(dlg).getMessage().toString().contains("Google Play Services"));
	}

	@Test
	public void needsGps() {
		playServices();
		gps(false);
		Robolectric.buildActivity(MainGORequest.class).setup();
		AlertDialog dlg = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("This product requires the use of the GPS.  You must enable the GPS.",
				shadowOf(dlg).getMessage().toString());
	}
}
