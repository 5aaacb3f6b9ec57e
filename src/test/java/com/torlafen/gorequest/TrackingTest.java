/*
 * Files requests through the NewIssue form against the stub server, then checks how they are
 * tracked. This covers the My Requests list, server status changes that raise a badge and an
 * Updated mark, deletion by long press, a site page opened from an icon, and push messages turned
 * into notifications. Each test calls start first, which fills the main and server fields the
 * other helpers use; file returns the server's display id, which tests pass on to setStatus and
 * push. Pushes go through the app's broadcast receiver and then GcmIntentService, and
 * notifications are checked by the intent each one would open.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.ExifInterface;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;

import stubserver.SiteServer;

/** Tracking, status updates, URL buttons and push notifications */
@RunWith(Device.Runner.class)
public class TrackingTest {
	/**
	 * Set by start, and null until it runs.
	 */
	ActivityController<MainGORequest> main;
	SiteServer server;

	/** Files a request through the form from the main screen; its display id */
	String file(String topic, String field, String value, boolean photo) throws Exception {
		// The form is built from the intent the New Request icon starts, and its app object holds
		// the request fields.
		NewIssue form = Robolectric.buildActivity(NewIssue.class, Device.clickIcon(main.get(), "New Request")).setup().get();
		form.ad.setTopic(topic);
		form.ad.setDescription(topic + " here");
		form.ad.setAdditionalField(field, value);
		form.ad.setLastEmail("ann@example.com");
		form.ad.setLastPhone("5125550123");
		// An optional 400x300 photo with normal orientation, which later shows as a thumbnail in
		// the tracking list.
		if (photo)
			NewIssueTest.camera(form, 400, 300, String.valueOf(ExifInterface.ORIENTATION_NORMAL));
		// The case count is taken before submit, so index n is the case this call filed.
		int n = server.cases.size();
		NewIssueTest.submit(form);
		NewIssueTest.press(AlertDialog.BUTTON_NEUTRAL);
		return server.cases.get(n).displayId;
	}

	void start() throws Exception {
		server = Device.server();
		Robolectric.buildContentProvider(NewIssueTest.Media.class).create("media");
		main = Device.start(SiteTest.AUSTIN[0], SiteTest.AUSTIN[1]);
	}

	ActivityController<TrackIssues> track() {
		return Robolectric.buildActivity(TrackIssues.class, Device.clickIcon(main.get(), "My Requests")).setup();
	}

	static String row(ListView list, int i) {
		// Renders row i with no recycled view; its texts are followed by [thumbnail] only when the
		// thumbnail image has a drawable, e.g. a Pothole filed with a photo.
		View row = list.getAdapter().getView(i, null, list);
		String texts = Device.texts(row);
		return texts + (((ImageView) row.findViewById(R.id.thumbnail)).getDrawable() == null ? "" : "[thumbnail]");
	}

	static WebView web(ViewIssue issue) {
		// The request page's content root holds the WebView as its first child.
		return (WebView) ((ViewGroup) issue.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Depth-first search for the first Badge in child order; null when there is none.
	 */
	static Badge badge(View v) {
		if (v instanceof Badge)
			return (Badge) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++)
			if (badge(((ViewGroup) v).getChildAt(i)) != null)
				return badge(((ViewGroup) v).getChildAt(i));
		return null;
	}

	/** Back on the main screen: it asks for the site again, with the tracked requests */
	void backToMain() {
		main.pause().resume();
		GORequestApp ad = (GORequestApp) main.get().getApplication();
		// Blanking the city name marks a start point; the wait ends once the site's answer writes
		// a name again, so the refreshed statuses are in place.
		ad.setCityName("");
		Device.runUntil("the site's answer", () -> !ad.getCityName().equals(""));
	}

	@Test
	public void trackTwoRequests() throws Exception {
		start();
		String first = file("Pothole", "size", "Large", true);
		String second = file("Streetlight Out", "pole", "P-9", false);
		ListView list = track().get().getListView();
		assertEquals(2, list.getCount());
		// Rows show the filing date as M/d/yy, so the expected text uses today's date.
		String date = android.text.format.DateFormat.format("M/d/yy", new java.util.Date()).toString();
		// Newest first: row 0 is the second filing, and only the first, filed with a photo, has a
		// thumbnail.
		assertEquals("Streetlight Out\n" + date + "\n100 Congress Ave, Austin\nOpen\n", row(list, 0));
		assertEquals("Pothole\n" + date + "\n100 Congress Ave, Austin\nOpen\n[thumbnail]", row(list, 1));
		// Display ids are numeric and grow with each filing.
		assertTrue(Integer.parseInt(second) > Integer.parseInt(first));
	}

	@Test
	public void statusUpdate() throws Exception {
		start();
		String id = file("Pothole", "size", "Small", false);
		// The status changes only on the server; going back to main picks it up, showing the badge
		// and an In Progress row marked Updated.
		server.setStatus("austin", id, "In Progress");
		backToMain();
		Badge badge = badge(main.get().findViewById(R.id.horizontalTop));
		assertEquals(View.VISIBLE, badge.getVisibility());
		ActivityController<TrackIssues> track = track();
		ListView list = track.get().getListView();
		assertEquals("Pothole\n" + android.text.format.DateFormat.format("M/d/yy", new java.util.Date()) + "\n100 Congress Ave, Austin\nIn Progress\nUpdated\n", row(list, 0));
		// Opening the row starts ViewIssue on the case URL built from the site and the display id,
		// titled with the topic.
		shadowOf(list).performItemClick(0);
		Intent view = shadowOf(track.get()).getNextStartedActivity();
		ViewIssue issue = Robolectric.buildActivity(ViewIssue.class, view).setup().get();
		assertEquals("http://reports.example/case/austin/" + id, shadowOf(web(issue)).getLastLoadedUrl());
		assertEquals("Pothole", issue.getTitle());
		// Once the updated request has been viewed, resuming main hides the badge.
		main.pause().resume();
		assertEquals(View.GONE, badge(main.get().findViewById(R.id.horizontalTop)).getVisibility());
	}

	@Test
	public void deleteByLongPress() throws Exception {
		start();
		file("Pothole", "size", "Small", false);
		ListView list = track().get().getListView();
		// The long-click listener is called directly with a null view, and confirming with the
		// positive button removes the only row.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, list.getItemIdAtPosition(0));
		NewIssueTest.press(AlertDialog.BUTTON_POSITIVE);
		assertEquals(0, list.getCount());
	}

	@Test
	public void urlButton() throws Exception {
		start();
		Intent in = Device.clickIcon(main.get(), "Parks");
		ActivityController<ViewIssue> page = Robolectric.buildActivity(ViewIssue.class, in).setup();
		assertEquals("Parks", page.get().getTitle());
		assertEquals("http://reports.example/site/pages/austin.html", shadowOf(web(page.get())).getLastLoadedUrl());
		// Menu item 1 finishes the page; handing its result code back to main makes main start a
		// NewIssue form.
		page.get().onOptionsItemSelected(new RoboMenuItem(1));
		assertTrue(page.get().isFinishing());
		shadowOf(main.get()).receiveResult(in, shadowOf(page.get()).getResultCode(), null);
		assertEquals(NewIssue.class.getName(), shadowOf(main.get()).getNextStartedActivity().getComponent().getClassName());
	}

	/** A push as GCM delivers it: a broadcast to the app's receiver, then the service it starts */
	static void push(String... extras) {
		Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("com.torlafen.embark")
				.setPackage("com.torlafen.embark");
		// Extras come as key and value pairs: each even index is a key and the next entry is its
		// value, e.g. push("site", "austin") sets site to austin.
		for (int i = 0; i < extras.length; i += 2)
			push.putExtra(extras[i], extras[i + 1]);
		Device.app().sendBroadcast(push);
		Device.runUntil("the receiver", () -> true);
		// The receiver must have started a service, and that intent is then handled directly by
		// GcmIntentService.
		Intent service = shadowOf((android.app.Application) Device.app()).getNextStartedService();
		assertNotNull(service);
		Robolectric.buildIntentService(GcmIntentService.class, service).handleIntent();
	}

	static List<Notification> notifications() {
		return shadowOf((NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
	}

	static Intent opens(Notification n) {
		// The intent saved in the notification's PendingIntent, which is what tapping the
		// notification would start.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	@Test
	public void pushNotifications() throws Exception {
		start();
		String id = file("Graffiti", "content", "Gang", false);
		// City staff close the request; the server pushes the news
		server.setStatus("austin", id, "Closed");
		// A push for a known request gives a notification that opens its case page, and the stored
		// request takes the pushed status with its changed flag set to 1.
		push("message", "Your request was closed", "site", "austin", "requestNum", id, "status", "Closed");
		Intent known = opens(notifications().get(0));
		assertEquals(ViewIssue.class.getName(), known.getComponent().getClassName());
		assertEquals("http://reports.example/case/austin/" + id, known.getStringExtra("URL"));
		ExistingIssues issues = new ExistingIssues(Device.app());
		android.database.Cursor c = issues.getAll();
		c.moveToFirst();
		assertEquals("Closed", issues.getStatus(c));
		assertEquals(1, issues.getStatusChanged(c));
		c.close();

		// Two requests' news side by side: each notification opens its own request
		String other = file("Pothole", "size", "Large", false);
		// Notifications are looked up by tag requestNum plus the request number, so the two pushes
		// keep separate notifications under the same NOTIFICATION_ID.
		push("message", "In progress", "site", "austin", "requestNum", id, "tag", id, "status", "In Progress");
		push("message", "In progress", "site", "austin", "requestNum", other, "tag", other, "status", "In Progress");
		NotificationManager nm = (NotificationManager) Device.app().getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals("http://reports.example/case/austin/" + id,
				opens(shadowOf(nm).getNotification("requestNum" + id, GcmIntentService.NOTIFICATION_ID)).getStringExtra("URL"));

		// A request number not filed in this test falls back to the plain requestNum tag and opens
		// the tracking list.
		push("message", "Update", "site", "austin", "requestNum", "99999", "status", "Open");
		assertEquals(TrackIssues.class.getName(),
				opens(shadowOf(nm).getNotification("requestNum", GcmIntentService.NOTIFICATION_ID)).getComponent().getClassName());

		// A general notice with a url opens ViewIssue on that url; it is found by scanning every
		// notification, since no tag is looked up for it.
		push("message", "Street fair Saturday", "site", "austin", "tag", "notify", "url", "http://reports.example/site/pages/austin.html");
		Intent notify = null;
		for (Notification n : notifications())
			if ("http://reports.example/site/pages/austin.html".equals(opens(n).getStringExtra("URL")))
				notify = opens(n);
		assertEquals(ViewIssue.class.getName(), notify.getComponent().getClassName());

		int posted = notifications().size();
		// A push without a message or a status adds no notification.
		push("site", "austin", "requestNum", id);
		assertEquals(posted, notifications().size());
	}
}
