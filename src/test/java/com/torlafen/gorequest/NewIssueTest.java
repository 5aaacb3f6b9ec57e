/*
 * Robolectric tests of the NewIssue form, started from the main screen's New Request icon at the
 * Austin fix. The form's buttons start sub-screens, which the tests build, edit and then hand back
 * with back; this repeats the pause, stop and result delivery the framework would do. Media serves
 * the content URIs that the photo code reads. Most tests then check the form's application state
 * or, after submit, the case the SiteServer recorded and the dialog the form shows.
 */
package com.torlafen.gorequest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import stubserver.SiteServer;

/** The new request form: its screens, photo, map and the submission */
@RunWith(Device.Runner.class)
public class NewIssueTest {
	/** The device's media store: the files it has scanned, by their content URIs */
	public static class Media extends ContentProvider {
		/**
		 * Static, so the URIs handed out by call and add stay readable by query and by camera. The
		 * next URI number is the map size plus one, so the first URI ends in /1.
		 */
		static final Map<Uri, String> files = new HashMap<Uri, String>();

		static Uri add(String path) {
			Uri uri = Uri.parse("content://media/external/images/media/" + (files.size() + 1));
			files.put(uri, path);
			return uri;
		}

		/**
		 * The path in arg gets a fresh URI, which is returned under EXTRA_STREAM.
		 */
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, add(arg));
			return out;
		}

		/**
		 * Returns one DATA row holding the path registered for the URI, or null for a URI it never
		 * handed out.
		 */
		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			MatrixCursor rows = new MatrixCursor(new String[] { MediaStore.Images.Media.DATA });
			rows.addRow(new Object[] { files.get(uri) });
			return rows;
		}

		public boolean onCreate() {
			// Emptied when the provider is built, so the numbering starts again at 1.
			files.clear();
			return true;
		}

		public String getType(Uri uri) {
			return "image/jpeg";
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static ActivityController<NewIssue> openForm() throws Exception {
		Robolectric.buildContentProvider(Media.class).create("media");
		MainGORequest main = Device.start(SiteTest.AUSTIN[0], SiteTest.AUSTIN[1]).get();
		// The form is built from the intent that the main screen's icon started, as the app would
		// start it.
		return Robolectric.buildActivity(NewIssue.class, Device.clickIcon(main, "New Request")).setup();
	}

	/** Clicks a form button and opens the screen it starts */
	static <T extends Activity> ActivityController<T> open(Activity form, int button, Class<T> screen) {
		// The click only records the started intent. Building the screen from that intent with
		// setup runs its create, start and resume.
		form.findViewById(button).performClick();
		return Robolectric.buildActivity(screen, shadowOf(form).getNextStartedActivity()).setup();
	}

	/** Leaves a screen and hands its result back to the form */
	static void back(Activity form, ActivityController<? extends Activity> screen) {
		// Pausing and stopping first lets a screen store what was typed before the form receives
		// the result.
		screen.pause().stop();
		// The result reaches the form under the intent the screen was started with, carrying the
		// code and data the screen set.
		shadowOf(form).receiveResult(screen.getIntent(), shadowOf(screen.get()).getResultCode(),
				shadowOf(screen.get()).getResultIntent());
	}

	static String text(Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	/** A JPEG photo with EXIF tags, name-value pairs */
	static File jpeg(File f, int w, int h, String... tags) throws Exception {
		Bitmap bm = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
		bm.eraseColor(Color.rgb(200, 120, 40));
		f.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(f);
		bm.compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		ExifInterface exif = new ExifInterface(f.getPath());
		for (int i = 0; i < tags.length; i += 2)
			exif.setAttribute(tags[i], tags[i + 1]);
		exif.saveAttributes();
		return f;
	}

	/** Takes a photo with the camera: the file where the capture intent asks, then RESULT_OK */
	static void camera(NewIssue form, int w, int h, String orientation) throws Exception {
		form.findViewById(R.id.photoButton).performClick();
		// The positive button of the photo dialog chooses the camera. The negative one, used in
		// photoFromGalleryWithPosition, chooses the gallery.
		press(AlertDialog.BUTTON_POSITIVE);
		Intent capture = shadowOf(form).getNextStartedActivity();
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
		Uri out = capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
		// The capture URI must have come from Media, since only its map turns a URI into a file
		// path.
		jpeg(new File(Media.files.get(out)), w, h, ExifInterface.TAG_ORIENTATION, orientation);
		// No data intent is sent, so the form has to read the photo from the file it named.
		shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
	}

	/** Presses a button of the dialog in front */
	static void press(int which) {
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(which).performClick();
		// Running the main looper lets any work the button posted finish before the test goes on.
		shadowOf(Looper.getMainLooper()).idle();
	}

	static String submit(NewIssue form) {
		form.findViewById(R.id.submitButton).performClick();
		// (?s) lets the dot cross newlines. The wait ends on a Fields Required, Issue Submitted or
		// Issue Submission Error dialog, and never on the disclaimer, whose text starts with a
		// colon.
		Device.runUntil("the answer", () -> Device.dialogText() != null && Device.dialogText().matches("(?s)(Issue|Fields).*"));
		return Device.dialogText();
	}

	@Test
	public void comments() throws Exception {
		NewIssue form = openForm().get();
		form.ad.setTopic("Pothole");
		ActivityController<Comments> comments = open(form, R.id.commentButton, Comments.class);
		// Before any comment is stored, the message line is hidden. Once a comment is stored, the
		// reopened screen shows the topic's hint as that message.
		assertEquals(View.GONE, comments.get().findViewById(R.id.commentMessage).getVisibility());
		assertEquals("Describe the pothole", ((EditText) comments.get().findViewById(R.id.commentField)).getHint());
		((EditText) comments.get().findViewById(R.id.commentField)).setText("Deep hole by the curb");
		back(form, comments);
		assertEquals("Deep hole by the curb", text(form, R.id.commentButton));
		comments = open(form, R.id.commentButton, Comments.class);
		assertEquals(View.VISIBLE, comments.get().findViewById(R.id.commentMessage).getVisibility());
		assertEquals("Describe the pothole", text(comments.get(), R.id.commentMessage));
	}

	@Test
	public void contact() throws Exception {
		NewIssue form = openForm().get();
		form.ad.setTopic("Graffiti");
		ActivityController<Contact> contact = open(form, R.id.contactButton, Contact.class);
		assertEquals("Email address for notifications *", ((EditText) contact.get().findViewById(R.id.emailField)).getHint());
		assertEquals("Your name", ((EditText) contact.get().findViewById(R.id.nameField)).getHint());
		// The asterisk marks a required field: it is shown for Graffiti and hidden for Pothole.
		// The phone number is stored formatted.
		assertEquals(View.VISIBLE, contact.get().findViewById(R.id.reqfld).getVisibility());
		((EditText) contact.get().findViewById(R.id.nameField)).setText("Ann Lee");
		((EditText) contact.get().findViewById(R.id.phoneField)).setText("5125550123");
		back(form, contact);
		assertEquals("(512) 555-0123", form.ad.getLastPhone());
		assertEquals("Name: Ann Lee, Phone: (512) 555-0123 *", text(form, R.id.contactButton));
		form.ad.setTopic("Pothole");
		contact = open(form, R.id.contactButton, Contact.class);
		assertEquals(View.GONE, contact.get().findViewById(R.id.reqfld).getVisibility());
	}

	@Test
	public void issueTypeRemembered() throws Exception {
		NewIssue form = openForm().get();
		ActivityController<IssuePicker> picker = open(form, R.id.issueButton, IssuePicker.class);
		ListView list = picker.get().getListView();
		assertEquals(4, list.getAdapter().getCount());
		assertEquals("Streetlight Out", list.getAdapter().getItem(2));
		assertEquals(Color.parseColor("#dde8f0"), ((ColorDrawable) list.getBackground()).getColor());
		((TextView) picker.get().findViewById(R.id.remember)).performClick();
		// Checking remember before picking item 2 keeps the topic after the submission below.
		// submitWithPhoto, which has no remember, shows the topic cleared to empty instead.
		shadowOf(list).performItemClick(2);
		back(form, picker);
		assertEquals("Streetlight Out", text(form, R.id.issueButton));
		form.ad.setDescription("Dark corner");
		form.ad.setAdditionalField("pole", "P-17");
		form.ad.setLastPhone("5125550123");
		submit(form);
		assertEquals("Streetlight Out", form.ad.getTopic());
	}

	@Test
	public void extraFields() throws Exception {
		NewIssue form = openForm().get();
		Button extra = (Button) form.findViewById(R.id.additionalButton);
		ActivityController<IssuePicker> picker = open(form, R.id.issueButton, IssuePicker.class);
		shadowOf(picker.get().getListView()).performItemClick(1);
		back(form, picker);
		// Until the pick lists arrive, the button shows a placeholder label and stays disabled.
		assertEquals("Surface , ... *", extra.getText().toString());
		assertFalse(extra.isEnabled());
		Device.runUntil("the pick lists", () -> extra.isEnabled());
		ActivityController<AdditionalInfo> info = open(form, R.id.additionalButton, AdditionalInfo.class);
		String labels = Device.texts(info.get().findViewById(android.R.id.content));
		assertTrue(labels, labels.startsWith("Surface (wall, sign)\nContent: *\nGang\nObscene\nOther\n"));
		ListView content = find(info.get().getWindow().getDecorView(), ListView.class);
		find(info.get().getWindow().getDecorView(), EditText.class).setText("brick wall");
		content.setItemChecked(0, true);
		// Items 0 and 2 are checked, and they are stored as their texts joined with a bar.
		content.setItemChecked(2, true);
		back(form, info);
		assertEquals("brick wall", form.ad.getAdditionalField("surface"));
		assertEquals("Gang|Other", form.ad.getAdditionalField("content"));
		info = open(form, R.id.additionalButton, AdditionalInfo.class);
		assertEquals("brick wall", find(info.get().getWindow().getDecorView(), EditText.class).getText().toString());
		content = find(info.get().getWindow().getDecorView(), ListView.class);
		// Reopening restores both the text and the exact checked items from the stored values.
		assertTrue(content.isItemChecked(0) && !content.isItemChecked(1) && content.isItemChecked(2));
	}

	@Test
	public void pickListValues() throws Exception {
		NewIssue form = openForm().get();
		form.ad.setTopic("Pothole");
		Device.runUntil("the pick lists", () -> !form.ad.isWaitingForPicklists());
		ActivityController<AdditionalInfo> info = open(form, R.id.additionalButton, AdditionalInfo.class);
		Spinner size = find(info.get().findViewById(android.R.id.content), Spinner.class);
		// Position 0 is the placeholder row. Choosing position 3 stores Large, and choosing
		// position 0 stores an empty string.
		assertEquals("(Please Select)", size.getItemAtPosition(0));
		size.setSelection(3);
		back(form, info);
		assertEquals("Large", form.ad.getAdditionalField("size"));
		info = open(form, R.id.additionalButton, AdditionalInfo.class);
		size = find(info.get().findViewById(android.R.id.content), Spinner.class);
		assertEquals(3, size.getSelectedItemPosition());
		size.setSelection(0);
		back(form, info);
		assertEquals("", form.ad.getAdditionalField("size"));
	}

	@Test
	public void extraFieldsWithoutTheirPickList() throws Exception {
		NewIssue form = openForm().get();
		form.ad.setTopic("Other");
		Device.runUntil("the pick lists", () -> !form.ad.isWaitingForPicklists());
		ActivityController<AdditionalInfo> info = open(form, R.id.additionalButton, AdditionalInfo.class);
		// Other has a field, where, with no pick list behind it. Its text must still be stored,
		// and onPause must log no exception.
		find(info.get().findViewById(android.R.id.content), EditText.class).setText("by the pool");
		back(form, info);
		assertEquals("by the pool", form.ad.getAdditionalField("where"));
		assertFalse(form.ad.getLogStr().contains("AdditionalInfo: onPause: exception"));
	}

	@Test
	public void requiredFieldMessages() throws Exception {
		GORequestApp ad = (GORequestApp) Device.start(SiteTest.AUSTIN[0], SiteTest.AUSTIN[1]).get().getApplication();
		ad.setIssueAddress("");
		ad.setTopic("Other");
		// Messages are joined by blank lines. Before a site is chosen, the location message asks
		// the user to wait for GPS; after setOnlySite, it asks only to select a location.
		assertEquals("Location not specified. Please wait a bit longer for an accurate GPS location or manually enter your location\n\n"
				+ "You must enter a comment\n\nYou must enter a comment if you do not add a photo\n\n"
				+ "You must enter your name on the contact form for this topic", ad.requiredFieldsNotEntered());
		ad.setOnlySite("austin");
		ad.setHasPhoto(true);
		ad.setDescription("See photo");
		ad.setLastName("Ann Lee");
		assertEquals("Location not specified. Please select a location.", ad.requiredFieldsNotEntered());
		ad.setIssueAddress("100 Congress Ave, Austin");
		ad.setTopic("Graffiti");
		assertEquals("You must enter an email address for this topic\n\n"
				+ "You must select at least one item for the field: Content", ad.requiredFieldsNotEntered());
		ad.setTopic("Pothole");
		// A pick-list field with no value gets a select message, while a free text field such as
		// Pole number gets an enter message.
		assertEquals("You must select an item for the field: Size of pothole", ad.requiredFieldsNotEntered());
		// The placeholder row's text as a value read back, not the literal itself
		ad.setAdditionalField("size", new String("(Please Select)"));
		assertEquals("You must select an item for the field: Size of pothole", ad.requiredFieldsNotEntered());
		ad.setTopic("Streetlight Out");
		assertEquals("You must enter a phone number for this topic\n\nYou must enter the field: Pole number",
				ad.requiredFieldsNotEntered());
		ad.setLastPhone("5125550123");
		ad.setAdditionalField("pole", "P-1");
		// An empty string means every required field is filled.
		assertEquals("", ad.requiredFieldsNotEntered());
	}

	@SuppressWarnings("unchecked")
	static <V extends View> V find(View v, Class<V> type) {
		// Searches depth-first, parent before children, and returns the first match in that order,
		// v itself included, or null when none is found.
		if (type.isInstance(v))
			return (V) v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			V found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null)
				return found;
		}
		return null;
	}

	@Test
	public void locationAndSameRequests() throws Exception {
		NewIssue form = openForm().get();
		// Device.fix gave an accuracy of 5 meters, about 16.4 feet, which is shown as 16.
		assertEquals("100 Congress Ave,Austin\nGPS accurate to 16 feet", text(form, R.id.locationButton));
		form.ad.setTopic("Pothole");
		form.ad.setDescription("Deep");
		form.ad.setAdditionalField("size", "Large");
		submit(form);
		form.ad.setTopic("Pothole");
		NewIssue again = Robolectric.buildActivity(NewIssue.class).setup().get();
		// A second form marks earlier requests on its map, so the submitted request's address
		// appears among the texts under the map view.
		Device.runUntil("the markers", () -> Device.texts(again.findViewById(R.id.map)).contains("100 Congress Ave, Austin"));
	}

	@Test
	public void photoFromCamera() throws Exception {
		NewIssue form = openForm().get();
		camera(form, 400, 300, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		assertTrue(form.ad.isHasPhoto());
		Bitmap shown = ((BitmapDrawable) form.findViewById(R.id.photoButton).getBackground()).getBitmap();
		// A 400x300 capture tagged ROTATE_90 must be turned upright, so the button's bitmap is
		// taller than it is wide.
		assertTrue("rotated upright", shown.getHeight() > shown.getWidth());

		form.findViewById(R.id.photoButton).performClick();
		press(AlertDialog.BUTTON_POSITIVE);
		// Cancelling a second capture while a photo is set asks whether to remove it. Confirming
		// clears the photo and restores the Add Photo label.
		shadowOf(form).receiveResult(shadowOf(form).getNextStartedActivity(), Activity.RESULT_CANCELED, null);
		AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("Remove Photo?", shadowOf(remove).getTitle());
		press(AlertDialog.BUTTON_POSITIVE);
		assertFalse(form.ad.isHasPhoto());
		assertEquals("Add Photo", text(form, R.id.photoButton));
	}

	@Test
	public void photoFromGalleryWithPosition() throws Exception {
		NewIssue form = openForm().get();
		form.findViewById(R.id.photoButton).performClick();
		press(AlertDialog.BUTTON_NEGATIVE);
		Intent pick = shadowOf(form).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		// The gallery: a photo taken at 1100 Congress Ave, 30.2747 N 97.7404 W
		File photo = jpeg(new File(Device.app().getCacheDir(), "IMG_0007.jpg"), 300, 200,
				ExifInterface.TAG_GPS_LATITUDE, "30/1,16/1,2892/100", ExifInterface.TAG_GPS_LATITUDE_REF, "N",
				ExifInterface.TAG_GPS_LONGITUDE, "97/1,44/1,2544/100", ExifInterface.TAG_GPS_LONGITUDE_REF, "W");
		// The EXIF GPS values are degrees, minutes and seconds written as fractions: 30 + 16/60 +
		// 28.92/3600 = 30.2747 and 97 + 44/60 + 25.44/3600 = 97.7404, made negative by the W
		// reference.
		Uri uri = Media.add(photo.getPath());
		shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(uri));
		assertTrue(form.ad.isHasPhoto());
		// A gallery photo that carries a position moves the request there and puts the form in
		// manual mode.
		assertTrue(form.ad.isLocationOverridden());
		assertEquals(30.2747, form.ad.getIssueLocation().getLatitude(), 0.0001);
		assertEquals(-97.7404, form.ad.getIssueLocation().getLongitude(), 0.0001);
		Device.runUntil("the photo's address", () -> form.ad.getIssueAddress().equals("1100 Congress Ave, Austin"));
		assertEquals("1100 Congress Ave,Austin\nAddress manually set", text(form, R.id.locationButton));
	}

	@Test
	public void disclaimerOncePerSite() throws Exception {
		ActivityController<NewIssue> form = openForm();
		// The disclaimer dialog has an empty title, so its text starts with a colon. A second form
		// for the same site shows no dialog.
		assertEquals(": For emergencies call 911.\nRequests are public.", Device.dialogText());
		ShadowDialog.getLatestDialog().dismiss();
		form.pause().stop().destroy();
		Robolectric.buildActivity(NewIssue.class).setup();
		assertNull(Device.dialogText());
	}

	@Test
	public void fieldsRequired() throws Exception {
		NewIssue form = openForm().get();
		form.findViewById(R.id.submitButton).performClick();
		// Validation runs on the click itself, so the dialog is already there without running the
		// looper.
		assertEquals("Fields Required: You must enter a comment if you do not add a photo\n\nYou must select an issue type",
				Device.dialogText());
	}

	@Test
	public void submitWithPhoto() throws Exception {
		SiteServer server = Device.server();
		NewIssue form = openForm().get();
		form.ad.setTopic("Streetlight Out");
		form.ad.setDescription("Dark corner");
		form.ad.setAdditionalField("pole", "P-17");
		form.ad.setLastPhone("5125550123");
		camera(form, 2000, 1500, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90));
		// 2000x1500 on a 100x120 button: min(2000/100, 1500/120)
		assertEquals(12, form.ad.getPhotoButtonSampleSize());
		// The cases recorded before the submission are counted, so the new case is found at index
		// n.
		int n = server.cases.size();
		String done = submit(form);
		SiteServer.Case c = server.cases.get(n);
		assertEquals("Issue Submitted: Your issue number is " + c.displayId, done);
		assertEquals("Streetlight Out", c.fields.get("classificationText"));
		assertEquals("Dark corner", c.fields.get("description"));
		assertEquals("P-17", c.fields.get("pole"));
		assertEquals("(512) 555-0123", c.fields.get("phone"));
		assertEquals("100 Congress Ave, Austin", c.fields.get("location"));
		// Longitude comes first, then latitude, then the fix's accuracy of 5.0.
		assertEquals("-97.7437,30.2637,5.0,1", c.fields.get("locationCoord"));
		// 2000x1500 turned upright and fitted into 640x480
		byte[] jpeg = c.files.get("attachments[100][name]");
		Bitmap sent = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
		// Upright, the photo is 1500x2000; scaling by 480/2000 gives 360x480.
		assertEquals(360, sent.getWidth());
		assertEquals(480, sent.getHeight());

		// The submission is also saved locally, as Open with a thumbnail file, and the form's
		// fields are reset for the next request.
		ExistingIssues issues = new ExistingIssues(form);
		Cursor all = issues.getAll();
		assertTrue(all.moveToFirst());
		assertEquals(c.displayId, issues.getDisplayId(all));
		assertEquals("Open", issues.getStatus(all));
		assertTrue(new File(form.getFilesDir(), issues.getThumbnailLocation(all)).isFile());
		all.close();
		assertEquals("", form.ad.getTopic());
		assertEquals("", form.ad.getDescription());
		assertFalse(form.ad.isHasPhoto());
		assertEquals("", form.ad.getAdditionalField("pole"));

		// The neutral button of the result dialog closes the form.
		press(AlertDialog.BUTTON_NEUTRAL);
		assertTrue(form.isFinishing());
	}

	@Test
	public void submissionError() throws Exception {
		NewIssue form = openForm().get();
		form.ad.setTopic("Bike Lane");
		form.ad.setDescription("Not a topic of this city");
		// An unknown topic ends in an error whose reason follows the fixed text. The neutral
		// button dismisses that dialog before the second submission.
		assertEquals("Issue Submission Error: Your issue could not be submitted. \nUnknown issue type Bike Lane", submit(form));
		press(AlertDialog.BUTTON_NEUTRAL);
		// A site with no address for its requests
		form.ad.setBaseURL("");
		// With no base URL the request cannot be sent, and this shows as Network error.
		assertEquals("Issue Submission Error: Your issue could not be submitted. \nNetwork error", submit(form));
	}
}
