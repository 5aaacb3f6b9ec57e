package com.torlafen.gorequest;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.function.BooleanSupplier;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SiteServer;

/** The device's part in the tests and the start: Play Services, GPS, the server, the main looper */
public class Device {
	/**
	 * Robolectric with the app's HTTP client whole: org.apache.http comes from httpclient alone, not
	 * partly from the old classes that android-all keeps, which can't open an https connection
	 */
	public static class Runner extends RobolectricTestRunner {
		public Runner(Class<?> testClass) throws InitializationError {
			super(testClass);
		}

		@Override
		protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
			return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
					.doNotAcquirePackage("org.apache.http.").build();
		}
	}

	public static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	public static SiteServer server() throws Exception {
		SiteServer server = SiteServer.start();
		server.forgetPicks();
		return server;
	}

	public static void playServices() {
		PackageInfo gms = new PackageInfo();
		gms.packageName = "com.google.android.gms";
		shadowOf(app().getPackageManager()).installPackage(gms);
	}

	public static LocationManager gps(boolean on) {
		LocationManager lm = (LocationManager) app().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, on);
		return lm;
	}

	/** A GPS fix: the last known location, and an update to the app's listener */
	public static Location fix(double lat, double lng) {
		Location loc = new Location(LocationManager.GPS_PROVIDER);
		loc.setLatitude(lat);
		loc.setLongitude(lng);
		loc.setAccuracy(5);
		loc.setTime(System.currentTimeMillis());
		loc.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		LocationManager lm = gps(true);
		shadowOf(lm).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, loc);
		shadowOf(lm).simulateLocation(loc);
		return loc;
	}

	/** Starts the app with a fix at lat, lng and runs it until the site lookup ends */
	public static ActivityController<MainGORequest> start(double lat, double lng) throws Exception {
		server();
		playServices();
		fix(lat, lng);
		ActivityController<MainGORequest> main = Robolectric.buildActivity(MainGORequest.class).setup();
		GORequestApp ad = (GORequestApp) main.get().getApplication();
		runUntil("the site lookup", () -> ad.getDidSite() || dialogText() != null);
		return main;
	}

	/** Clicks the main screen's icon above the label */
	public static Intent clickIcon(Activity main, String label) {
		clickIcon(main.findViewById(R.id.horizontalTop), label);
		return shadowOf(main).getNextStartedActivity();
	}

	private static void clickIcon(View v, String label) {
		if (v instanceof TextView && ((TextView) v).getText().toString().equals(label))
			((ViewGroup) v.getParent()).getChildAt(0).performClick();
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			clickIcon(((ViewGroup) v).getChildAt(i), label);
	}

	/** A new start of the application over the same files and preferences */
	public static GORequestApp restartApp() {
		GORequestApp ad = new GORequestApp();
		ReflectionHelpers.callInstanceMethod(Application.class, ad, "attach",
				ClassParameter.from(Context.class, ((Application) app()).getBaseContext()));
		RuntimeEnvironment.application = ad;
		ad.onCreate();
		return ad;
	}

	/** Runs the main looper, with the app's background tasks, until the condition holds */
	public static void runUntil(String what, BooleanSupplier done) {
		long end = System.currentTimeMillis() + 20000;
		while (true) {
			shadowOf(Looper.getMainLooper()).idle();
			if (done.getAsBoolean())
				return;
			if (System.currentTimeMillis() > end)
				fail("timed out waiting for " + what + "; dialog: " + dialogText());
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
			}
		}
	}

	public static String dialogText() {
		Dialog d = ShadowDialog.getLatestDialog();
		if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing())
			return shadowOf((AlertDialog) d).getTitle() + ": " + shadowOf((AlertDialog) d).getMessage();
		return null;
	}

	/** The texts of the visible TextViews under a view, one a line */
	public static String texts(View v) {
		StringBuilder sb = new StringBuilder();
		if (v.getVisibility() != View.VISIBLE)
			return "";
		if (v instanceof TextView && ((TextView) v).getText().length() > 0)
			sb.append(((TextView) v).getText()).append('\n');
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				sb.append(texts(((ViewGroup) v).getChildAt(i)));
		return sb.toString();
	}

	/** Draws the activity's window to target/screens/NAME.png */
	public static File saveScreen(Activity a, String name) throws Exception {
		View root = a.getWindow().getDecorView();
		Bitmap bm = Bitmap.createBitmap(Math.max(root.getWidth(), 1), Math.max(root.getHeight(), 1), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bm));
		File f = new File("target/screens/" + name + ".png");
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.PNG, 100, out);
		out.close();
		return f;
	}
}
