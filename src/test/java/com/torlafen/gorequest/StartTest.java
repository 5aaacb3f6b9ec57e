package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.pm.PackageInfo;
import android.location.LocationManager;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class StartTest {
	private void playServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(gms);
	}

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
