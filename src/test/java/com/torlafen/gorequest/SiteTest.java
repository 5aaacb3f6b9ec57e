/*
 * Drives the main activity against a stub site server at fixed coordinates and checks how a site
 * is chosen. It covers a picker when several agencies serve a city, a fixed site with GPS off,
 * error dialogs for an unserved or foreign location, and a fatal dialog when no network answer
 * comes. It also covers the Information page and its hidden debug send, the access-key dialog
 * behind the logo, crash reports from uncaught exceptions, the registration-id upload after a
 * version change, and settings surviving an app restart. Shared helpers read the main screen's
 * text, make taps with explicit event times and find the logo, and other tests reuse the
 * coordinates and the screen helper.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.location.LocationManager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import stubserver.SiteServer;

/** Site from location, several sites, Information, access key, crash report, settings kept */
@RunWith(Device.Runner.class)
public class SiteTest {
	/**
	 * Latitude and longitude pairs, index 0 then 1, as passed to Device.start; the tests show
	 * AUSTIN leading to a single site and SPRINGFIELD to a choice of agencies.
	 */
	static final double[] AUSTIN = { 30.2637, -97.7437 }, SPRINGFIELD = { 39.7990, -89.6440 };

	/**
	 * All text under the main screen's top container; tests match it with contains to see which
	 * site's screen is up, e.g. "County Request" after the county is picked.
	 */
	static String screen(Activity main) {
		return Device.texts(main.findViewById(R.id.horizontalTop));
	}

	/**
	 * Sends a down event, then an up event 10 ms later, both at (1,1) with downTime and eventTime
	 * taken from time. Callers space the times (5000 then 5400, or 10000, 10300, 10600) so that
	 * repeated taps arrive at controlled intervals.
	 */
	static void tap(View v, long time) {
		v.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(time, time + 10, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	/** The logo: the one image of the main screen that isn't an icon */
	static ImageView logo(View v) {
		// Depth-first search in which an ImageView counts only if its parent is not a
		// RelativeLayout, which excludes the icon images; the first match in child order wins, and
		// null means none was found.
		if (v instanceof ImageView && !(v.getParent() instanceof RelativeLayout))
			return (ImageView) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			ImageView found = logo(((ViewGroup) v).getChildAt(i));
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void severalSitesForACity() throws Exception {
		ActivityController<MainGORequest> main = Device.start(SPRINGFIELD[0], SPRINGFIELD[1]);
		// With several agencies the main activity starts PickSite for a result instead of showing
		// a site screen.
		Intent pick = shadowOf(main.get()).getNextStartedActivityForResult().intent;
		assertEquals(PickSite.class.getName(), pick.getComponent().getClassName());
		PickSite picker = Robolectric.buildActivity(PickSite.class, pick).setup().get();
		// Item 1 of the picker's list is the county; clicking it and handing the picker's result
		// intent back to main as RESULT_OK completes the choice, and the county's screen then
		// loads asynchronously.
		assertEquals("Sangamon County", picker.getListAdapter().getItem(1));
		shadowOf(picker.getListView()).performItemClick(1);
		shadowOf(main.get()).receiveResult(pick, Activity.RESULT_OK, shadowOf(picker).getResultIntent());
		Device.runUntil("the county's screen", () -> screen(main.get()).contains("County Request"));

		// A fresh RoboMenu is filled by onCreateOptionsMenu so items can be read by id; item 3 is
		// Change Agency, and clicking it reopens PickSite.
		RoboMenu menu = new RoboMenu(main.get());
		main.get().onCreateOptionsMenu(menu);
		assertEquals("Change Agency", menu.findItem(3).getTitle());
		shadowOf(main.get()).clickMenuItem(3);
		assertEquals(PickSite.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void oneSiteHasNoChangeAgency() throws Exception {
		ActivityController<MainGORequest> main = Device.start(AUSTIN[0], AUSTIN[1]);
		RoboMenu menu = new RoboMenu(main.get());
		main.get().onCreateOptionsMenu(menu);
		// With one site for the city the menu holds only Information, so no Change Agency item
		// exists.
		assertEquals(1, menu.size());
		assertEquals("Information", menu.getItem(0).getTitle());
	}

	@Test
	public void fixedSiteBuildWithoutGps() throws Exception {
		// Sets up the server and Play Services but turns GPS off, then fixes the site before the
		// activity exists, so startup goes straight to fetching site information, as the first
		// dialog's message shows.
		Device.server();
		Device.playServices();
		Device.gps(false);
		GORequestApp ad = (GORequestApp) Device.app();
		ad.setOnlySite("springfield");
		ActivityController<MainGORequest> main = Robolectric.buildActivity(MainGORequest.class).setup();
		assertEquals("Initializing application...\nRetrieving site information",
				((TextView) ShadowDialog.getShownDialogs().get(0).findViewById(android.R.id.message)).getText().toString());
		Device.runUntil("the fixed site", () -> screen(main.get()).contains("Trash Day"));
		assertEquals("City of Springfield", ad.getCityName());
	}

	@Test
	public void aScreenRegisteredTwiceHearsOnce() throws Exception {
		GORequestApp ad = (GORequestApp) Device.app();
		// The counter lives in an array because the anonymous listener can only capture
		// effectively final locals, yet must change the count.
		int[] heard = { 0 };
		GOLocationListener screen = new GOLocationListener() {
			public void onLocationChanged(android.location.Location loc) {
				heard[0]++;
			}

			public void onAddressLookup(android.location.Location loc) {
			}

			public void onAddressChanged(android.location.Address address) {
			}

			public void onCityChanged(android.location.Address address) {
			}

			public void onSiteChanged(boolean cityChanged) {
			}

			public void onSiteSelectError(String title, String msg, boolean fatal) {
			}

			public void onSiteSelectPickSite() {
			}
		};
		// Registering the same listener twice still gives one callback per location change, and a
		// single remove stops all callbacks, so the listener list holds no duplicates.
		ad.addLocationNotification(screen);
		ad.addLocationNotification(screen);
		ad.onLocationChanged(Device.fix(AUSTIN[0], AUSTIN[1]));
		assertEquals(1, heard[0]);
		ad.removeLocationNotification(screen);
		ad.onLocationChanged(Device.fix(AUSTIN[0], AUSTIN[1]));
		assertEquals(1, heard[0]);
	}

	@Test
	public void cityWithoutSite() throws Exception {
		Device.start(32.7767, -96.7970);
		assertEquals("City is Not Available: No agency serves Dallas, Texas yet.", Device.dialogText());
	}

	@Test
	public void outsideTheUS() throws Exception {
		Device.start(43.6529, -79.3849);
		assertEquals("Unable to Run Application: This product is only for use in the United States.", Device.dialogText());
	}

	@Test
	public void noAnswerIsFatal() throws Exception {
		ActivityController<MainGORequest> main = Device.start(AUSTIN[0], AUSTIN[1]);
		GORequestApp ad = (GORequestApp) main.get().getApplication();
		// With the site flag cleared, a null location given to updateLocation ends in the fatal
		// network dialog checked below.
		ad.setDidSite(false);
		ad.updateLocation(null);
		assertEquals("Unable to Run Application: Network must be enabled to use this product", Device.dialogText());
	}

	@Test
	public void information() throws Exception {
		SiteServer server = Device.server();
		ActivityController<MainGORequest> main = Device.start(AUSTIN[0], AUSTIN[1]);
		shadowOf(main.get()).clickMenuItem(2);
		Information info = Robolectric.buildActivity(Information.class, shadowOf(main.get()).getNextStartedActivity()).setup().get();
		// The WebView's last loadData content carries the site's information text.
		assertTrue(shadowOf((WebView) info.findViewById(R.id.webkit)).getLastLoadData().data.contains("Austin 311"));
		assertEquals("Version: 1.0.0", ((TextView) info.findViewById(R.id.ver)).getText().toString());
		// Reports are counted before tapping so the new one sits at index reports; the tap at 5000
		// sends nothing, and the tap 400 ms later sends a manual report with a fixed stacktrace
		// text and shows a toast.
		int reports = server.crashReports.size();
		View footer = info.findViewById(R.id.footer);
		tap(footer, 5000);
		assertEquals(reports, server.crashReports.size());
		tap(footer, 5400);
		assertEquals("Debug Information sent", ShadowToast.getTextOfLatestToast());
		assertEquals("Manual send from Information footer", server.crashReports.get(reports).get("stacktrace"));
	}

	/**
	 * Opens the key dialog by tapping the logo three times 300 ms apart, types key and confirms.
	 * The city name is blanked first so the wait ends only when the lookup started by OK writes a
	 * name back; that name is returned, e.g. City of Austin for a wrong key.
	 */
	private String enterKey(ActivityController<MainGORequest> main, String key) {
		GORequestApp ad = (GORequestApp) main.get().getApplication();
		ImageView logo = logo(main.get().findViewById(R.id.horizontalTop));
		for (int i = 0; i < 3; i++)
			tap(logo, 10000 + i * 300);
		Dialog dl = ShadowDialog.getLatestDialog();
		assertEquals("Enter Key", shadowOf(dl).getTitle());
		((EditText) dl.findViewById(R.id.keyfield)).setText(key);
		ad.setCityName("");
		dl.findViewById(R.id.okButton).performClick();
		Device.runUntil("the answer", () -> !ad.getCityName().equals(""));
		return ad.getCityName();
	}

	@Test
	public void accessKey() throws Exception {
		ActivityController<MainGORequest> main = Device.start(AUSTIN[0], AUSTIN[1]);
		GORequestApp ad = (GORequestApp) main.get().getApplication();
		assertEquals("City of Austin", enterKey(main, "WRONG"));
		assertEquals("City of Austin", ad.getCityName());
		// A valid key switches to a different site with its own screen and city name.
		enterKey(main, "PILOT42");
		Device.runUntil("the pilot's screen", () -> screen(main.get()).contains("Pilot Request"));
		assertEquals("Austin Pilot", ad.getCityName());
	}

	@Test
	public void crashReport() throws Exception {
		SiteServer server = Device.server();
		int reports = server.crashReports.size();
		// The exception is left uncaught; the default handler runs on the dying thread before it
		// ends, so after join the report is already on the server at index reports.
		Thread t = new Thread(() -> {
			throw new IllegalStateException("crash on an app thread");
		});
		t.start();
		t.join();
		Map<String, String> report = server.crashReports.get(reports);
		assertTrue(report.get("stacktrace").contains("IllegalStateException: crash on an app thread"));
		assertTrue(report.get("filename").endsWith(".stacktrace"));
	}

	@Test
	public void registrationIdSentAfterVersionChange() throws Exception {
		SiteServer server = Device.server();
		// A stored id with an older version number mimics an upgrade; on restart the app registers
		// again and sends the old and new ids together as one token change.
		Device.app().getSharedPreferences("PREFS", 0).edit().putString("registrationId", "old-id")
				.putString("registrationVer", "0.9").commit();
		int changes = server.tokenChanges.size();
		GORequestApp ad = Device.restartApp();
		Device.runUntil("changetoken", () -> server.tokenChanges.size() > changes);
		assertArrayEquals(new String[] { "old-id", ad.getRegistrationId() }, server.tokenChanges.get(changes));
		assertEquals("YOUR_GCM_SENDER_ID:com.torlafen.embark", ad.getRegistrationId());
	}

	@Test
	public void settingsKept() throws Exception {
		ActivityController<MainGORequest> main = Device.start(AUSTIN[0], AUSTIN[1]);
		GORequestApp ad = (GORequestApp) main.get().getApplication();
		ad.setLastName("Ann Lee");
		ad.setTopic("Pothole");
		// Waits for the pick lists to load so the restarted app can be checked for the saved list
		// of three sizes.
		Device.runUntil("the pick lists", () -> ad.getPickList("potholeSizes") != null);
		ad.setAdditionalField("size", "Large");
		// Tears the activity down so the restart starts from stored state alone.
		main.pause().stop().destroy();

		// Clearing the passive provider's last known location leaves the restarted app no cached
		// fix.
		shadowOf((LocationManager) Device.app().getSystemService("location")).setLastKnownLocation(LocationManager.PASSIVE_PROVIDER, null);
		GORequestApp again = Device.restartApp();
		assertEquals("Ann Lee", again.getLastName());
		assertEquals("Pothole", again.getTopic());
		assertEquals("Large", again.getAdditionalField("size"));
		assertEquals(3, again.getPickList("potholeSizes").length);
		assertEquals(ad.getRegistrationId(), again.getRegistrationId());
		ActivityController<MainGORequest> next = Robolectric.buildActivity(MainGORequest.class).setup();
		// The new activity must run on the restarted application object, not on the old one.
		assertTrue(next.get().getApplication() == again);
		assertTrue(screen(next.get()).contains("New Request"));
		// Either the latest dialog is not a progress dialog or it is already dismissed, so
		// restored settings leave no startup wait showing.
		assertTrue(!(ShadowDialog.getLatestDialog() instanceof ProgressDialog) || !ShadowDialog.getLatestDialog().isShowing());
	}
}
