/*
 * Holds the application-wide state and settings, restores them from SharedPreferences in onCreate,
 * and writes them back in saveData. Callers that need location call requireLocationUpdate, which
 * starts or stops GPS updates; each fix is stored and passed to the registered GOLocationListener
 * objects, then may trigger a reverse-geocode lookup whose address arrives in updateLocation. When
 * the geocoded city differs from the last site city, getSiteForLocation sends device, location and
 * open-request details to the server, and restResponse applies the returned topics, theme colors,
 * images and request statuses before notifying the listeners again. Topic helpers read the
 * per-topic field descriptions in allTopicsParms to build labels, validate the issue form and
 * download missing picklists through the inner PickListServerHelper. An uncaught-exception handler
 * and sendCrashToServer post stack traces, device details and the in-memory log to a crash server.
 */
package com.torlafen.gorequest;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.location.Address;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.media.ExifInterface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.WindowManager;

import com.google.android.gms.gcm.GoogleCloudMessaging;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.Serializable;
import java.io.StringWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.concurrent.TimeUnit;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.ByteArrayBuffer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Application class for GORequest application.
 * Used for all application level data tracking and storage
 * in saved settings
 *
 */
public class GORequestApp extends Application implements LocationListener, AsyncReverseLookupInterface,
		RestClientInterface {

	/**
	 * Charset name passed to URLEncoder.encode for request parameters and used when re-encoding
	 * query strings built for the server.
	 */
	private static final String UTF8 = "UTF-8";

	// Sender ID used for push notification registration
	private static final String PROJECT_NUMBER = "YOUR_GCM_SENDER_ID";

	/**
	 * Created lazily on the background thread of registerInBackground, the first time registration
	 * runs.
	 */
	GoogleCloudMessaging gcm;

	/**
	 * Replaced by each non-null fix in onLocationChanged; the previous value is read there first
	 * to measure how far the device moved.
	 */
	private Location gpsLocation = null; // Last GPS location save
	/**
	 * Built in onLocationChanged as longitude, latitude, accuracy and a literal 1, for example
	 * "-122.419400,37.774900,12.000000,1", and sent without URL encoding as locationCoord in the
	 * site request.
	 */
	private String gpsLongLat = ""; // Location formatted as longlat for server
									// request
	private String gpsAddress = ""; // Last geocode location text
	/**
	 * This field and the next two are filled by updateLocation from the geocoded Address; their
	 * setters store null as "".
	 */
	private String gpsCity = ""; // City of last geocoding
	private String gpsCounty = ""; // County of last geocoding
	private String gpsState = ""; // State of last geocoding

	private Location siteLocation = null; // Location used to lookup the site
	private String siteAddress = ""; // Last site location text
	/**
	 * Last city a site lookup was started for; updateLocation compares it with gpsCity to detect a
	 * city change. It starts as "", so the first geocoded address that has a locality counts as a
	 * change.
	 */
	private String siteCity = ""; // City of last site lookup of location
	private String siteCounty = ""; // County of last site lookup of location
	private String siteState = ""; // State of last site lookup of location
	/**
	 * Set to the current time in milliseconds at the start of each getSiteForLocation call.
	 */
	private long siteTime = 0; // What time did we last look up the site

	/**
	 * Cleared by restResponse when its accuracy radius is larger than minimumGPSAccuracy, so it
	 * has to be set again.
	 */
	private Location issueLocation = null; // Location that was issue location
	private String issueAddress = ""; // Issue location text

	/**
	 * Persisted under LAST_DESCRIPTION, so a comment being typed survives a restart;
	 * requiredFieldsNotEntered requires it when there is no photo or the topic is "Other".
	 */
	private String description; // Description that the user entered
	/**
	 * Set true by every restResponse, including error replies. Once true, onLocationChanged
	 * repeats the address lookup only after a move of more than 5 m with good accuracy, and a null
	 * address no longer reports a network error.
	 */
	private boolean didSite; // Did we do a site for location
	/**
	 * Accuracy limit in meters, the unit of Location.getAccuracy; a fix is good enough when its
	 * accuracy value is below this. The server may replace it, and the value is persisted.
	 */
	private int minimumGPSAccuracy = 1500; // What is the minimum GPS
											// accuracy to use the location for
											// the request
	private int gpsLocked = 0;
	/**
	 * Copied from the server reply key of the same name and persisted; the shown code only stores
	 * and returns it.
	 */
	private int lockGPSAccuracy = 0; // GPS accuracy lock setting from server

	/**
	 * Copied from the server reply and persisted with the other settings.
	 */
	private int geocodeMethod = 0; // The method to use to reverse geocode the
									// phone GPS locations

	/* Site specific parameters, from server */
	private String siteInformation; // Help information about the site
	/**
	 * Site name from the reply key "name"; restResponse compares it before and after the update to
	 * decide whether the city changed, and getSiteForLocation sends it as curCity.
	 */
	private String cityName; // Name of the site for display on screen
	/**
	 * Copied from the server reply "defaultLocation" and persisted.
	 */
	private String defaultLocation; // Default location setting from server

	/**
	 * Any '|' in the server text is turned into a newline before it is stored here.
	 */
	private String message = ""; // Small message to display on main screen from
									// server
	private String tagline; // Tagline for main screen from server
	private String disclaimer; // Disclaimer from server
	/**
	 * Color fields hold "#rrggbb" strings; the server sends them without '#', and restResponse
	 * adds it before storing.
	 */
	private String iconColor; // Color for text and icons
	/**
	 * Combined with no alpha; the ...WithAlpha getters build "#aarrggbb" only for the icon label
	 * and logo backgrounds.
	 */
	private String iconLabelTextColor;
	private String iconLabelBackgroundColor; // Background color for text of
												// icon labels
	private int iconLabelBackgroundAlpha; // Alpha for background of
											// labels
	private String logoBackgroundColor; // Background color for logo box
	/**
	 * Alpha values are 0 to 255 and are turned into two hex digits by the ...WithAlpha getters.
	 */
	private int logoBackgroundAlpha; // Alpha for logo box
	private String buttonColor; // Button background color
	private String buttonBorderColor; // Button border color
	private String buttonTextColor; // Button text color
	private String backgroundColor; // Background color of main screen
	/**
	 * Holds a local file name made by makeImageLocal, or "" when the screen should use
	 * backgroundColor instead.
	 */
	private String backgroundImage; // Background image of main screen
	private int backgroundAlpha; // Background image Alpha

	/*************/

	private String appDirectory; // Directory for photos and anything else
	/**
	 * Filled in initData when the app version changed since the last registration;
	 * registerInBackground sends it with the new id so the server can replace the old token.
	 */
	private String oldRegistrationId; // Old registration ID from last time, in
										// case it changed with new version of
										// the app

	private GOSite[] multipleSites; // Array of possible sites for the location

	/**
	 * Opened in initData; saveData writes through it, so saveData depends on initData having run.
	 */
	private SharedPreferences prefs;
	private static String PREF_NAME = "PREFS";
	/**
	 * Preference key strings: initData reads and saveData writes by these exact values, so
	 * changing a value loses whatever was stored under the old key.
	 */
	private static final String SEND_LOGS = "sendLogs";
	private static final String BASE_URL = "baseURL";
	private static final String TOPIC_HASH = "topicHash";
	private static final String TOPIC_ROW = "topicRow";
	private static final String TOPIC = "topic";
	private static final String ACCESS_KEY = "accessKey";

	private static final String LOGO_FILENAME = "logoFilename";
	private static final String TAGLINE = "tagline";
	private static final String CITY_NAME = "cityName";
	private static final String LAST_DESCRIPTION = "lastDescription";
	private static final String LAST_EMAIL = "lastEmail";
	private static final String LAST_NAME = "lastName";
	private static final String LAST_PHONE = "lastPhone";
	private static final String LOG_STR = "logStr";
	private static final String REGISTRATION_ID = "registrationId";
	private static final String REGISTRATION_VER = "registrationVer";

	private static final String SITE_INFORMATION = "siteInformation";
	private static final String MESSAGE = "message";
	private static final String DISCLAIMER = "disclaimer";
	private static final String LOCK_GPS_ACCURACY = "lockGPSAccuracy";
	private static final String GEOCODE_METHOD = "geocodeMethod";
	private static final String MINIMUM_GPS_ACCURACY = "minimumGPSAccuracy";
	private static final String REMEMBER_TOPIC = "rememberTopic";
	private static final String ALL_TOPICS = "allTopics";
	private static final String ALL_TOPICS_PARMS = "allTopicsParms";
	private static final String ADDITIONAL_FIELDS = "additionalFields";
	private static final String PICK_LISTS = "pickLists";

	private static final String ICON_COLOR = "iconColor";
	private static final String ICON_LABEL_TEXT_COLOR = "iconLabelTextColor";
	private static final String ICON_LABEL_BACKGROUND_COLOR = "iconLabelBackgroundColor";
	private static final String ICON_LABEL_BACKGROUND_ALPHA = "iconLabelBackgroundAlpha";
	private static final String LOGO_BACKGROUND_COLOR = "logoBackgroundColor";
	private static final String LOGO_BACKGROUND_ALPHA = "logoBackgroundAlpha";
	private static final String BUTTON_COLOR = "buttonColor";
	private static final String BUTTON_BORDER_COLOR = "buttonBorderColor";
	/**
	 * The stored key is the literal string here, not the constant's name; saved button text colors
	 * are found only under this exact value.
	 */
	private static final String BUTTON_TEXT_COLOR = "buttonTextColorColor";
	private static final String BACKGROUND_COLOR = "backgroundColor";
	private static final String BACKGROUND_IMAGE = "backgroundImage";
	private static final String BACKGROUND_ALPHA = "backgroundAlpha";
	private static final String BUTTONS = "buttons";
	private static final String DEFAULT_LOCATION = "defaultLocation";

	/**
	 * Prefix of the in-memory log; resetGOLog builds a new buffer from it.
	 */
	private static String initialDebugMsg = "Debug 1-";

	/**
	 * Maps each topic name to an array of field objects with keys "o" (field name), "l" (label),
	 * "r" (1 when required), "d" (display type) and "p" (picklist name). It stays null when the
	 * stored text does not parse, so its readers wrap access in try blocks.
	 */
	private JSONObject allTopicsParms;
	/**
	 * Maps a picklist name to its choices. It is filled by PickListServerHelper, persisted in
	 * serialized form, and emptied when the server sends a new topic set.
	 */
	private Map<String, ArrayList<String>> pickLists;
	/**
	 * Maps a field name to the value the user chose. Entries are created with "" on first read or
	 * when a topic is selected, and the map is persisted in serialized form.
	 */
	private Map<String, String> additionalFields;

	private int photoExifOrientation = 0;

	/**
	 * Debug log kept across restarts through LOG_STR, trimmed by GOLog and included in crash
	 * reports.
	 */
	private StringBuffer logStr;
	/**
	 * True only for debuggable builds, as detected in onCreate; it decides whether GOLog also
	 * writes to logcat.
	 */
	private boolean outputLog = false;
	/**
	 * Read from a string resource. When it is non-empty, updateLocation skips the site lookup and
	 * the location error message asks the user to pick a location.
	 */
	private String onlySite;

	/**
	 * Set from the reply key "sendLogs", true only when that value is 1.
	 */
	private boolean sendLogs;

	/**
	 * Static, so the dump of last-known locations in startLocation happens once per process, not
	 * once per start.
	 */
	static boolean dumpedAllProviders = false; // Have we dumped locations from
												// all providers?

	private int debugVersion;
	/**
	 * Reset to false in restResponse when the site name changes, so the disclaimer is shown again
	 * for a new city.
	 */
	private boolean displayedDisclaimer; // Have we ever displayed disclaimer?

	private boolean locationOverridden; // Has user typed in address?

	/**
	 * versionName of the package; initData compares it with registrationVer to decide whether push
	 * registration must be redone.
	 */
	private String appVersion;
	/**
	 * Line number reported by the telephony service, or "" when it is null or the lookup throws.
	 */
	private String realPhone = "";
	/**
	 * Device id and phone number joined by "-", or the phone number alone when the telephony
	 * lookup throws.
	 */
	private String deviceId;

	/**
	 * Server base URL from the reply key "url". saveData does nothing while it is empty, and
	 * picklist requests are built on it.
	 */
	private String baseURL;
	private String accessKey;
	/**
	 * Reset to 0 when the server sends a new topic set.
	 */
	private int topicRow;
	private String topic;
	private boolean rememberTopic;
	/**
	 * Icon size and logo height in pixels, computed from the screen density at the end of initData
	 * and sent with the site request.
	 */
	private int iconSize;
	private int logoHeight;
	private String lastName;
	private String lastEmail;
	private String lastPhone;
	/**
	 * Sent as hash in the site request. initData clears it when no additional-field data was
	 * saved, so that request then carries an empty hash.
	 */
	private String topicHash;
	/**
	 * Push registration id and the app version it was obtained under; initData clears the id when
	 * the version no longer matches.
	 */
	private String registrationId;
	private String registrationVer;
	/**
	 * Persisted as a single '|'-joined string, so topic names must not contain '|'.
	 */
	private String[] allTopics;
	/**
	 * Set while a picklist download is in progress and cleared when its response arrives.
	 */
	private boolean waitingForPicklists;

	private String appName;

	private String logoFilename;
	/**
	 * Button definitions from the server; after restResponse each "icon" entry holds a local file
	 * name, not a URL.
	 */
	private JSONArray buttons;

	private boolean hasPhoto; // Does this request have a photo
	private int photoOrgWidth; // Width of photo before resize and crop if
								// applicable, before the exif orientation
	private int photoOrgHeight; // Height of photo before resize and crop if
								// applicable, before the exif orientation
	private int photoButtonSampleSize; // If a photo button was hit that
										// displayed this photo, this is the
										// sample size used
	private String videoFileName = ""; // If user selected a video, this is the
										// file name

	private NewIssue newIssueActivity; // If not null, this is the activity for
										// the NewIssue screen. Useful for
										// picklist processing

	@Override
	public final void onCreate() {
		// The crash handler is installed before initData so failures while loading settings are
		// still reported; the null local path means stack traces go only to the server.
		super.onCreate();
		Thread.setDefaultUncaughtExceptionHandler(new CustomExceptionHandler(null, crashURL));

		// Are we in debug mode?
		try {
			// Reads the debuggable flag of this package; any failure leaves outputLog false.
			PackageInfo pi = getPackageManager().getPackageInfo(getPackageName(), 0);

			int flags = pi.applicationInfo.flags;
			if ((flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0)
				outputLog = true;

		} catch (Exception e) {
		}

		// Created before any location callback can reach getSiteForLocation or restResponse, both
		// of which read and update it.
		helper = new ExistingIssues(this);

		// initData creates logStr, so GOLog can only run after it.
		initData();

		GOLog("In APP onCreate");
	}

	/**
	 * Turns an uncaught throwable into a stack-trace string, optionally saves it to a file and
	 * posts it to the server, then hands it to the handler that was the default before this one.
	 */
	public class CustomExceptionHandler implements Thread.UncaughtExceptionHandler {
		private Thread.UncaughtExceptionHandler defaultUEH;

		private String localPath;
		private String url;

		/*
		 * if any of the parameters is null, the respective functionality will
		 * not be used
		 */
		public CustomExceptionHandler(String localPath, String url) {
			this.localPath = localPath;
			this.url = url;
			// Captures whatever default handler was installed when this object is built; in
			// onCreate that is the handler in place before this one is set.
			this.defaultUEH = Thread.getDefaultUncaughtExceptionHandler();
		}

		public void uncaughtException(Thread t, Throwable e) {

			// The pattern uses a 12-hour hour with no AM/PM marker; the same text also forms the
			// report file name.
			SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yyyy hh:mm:ss");
			Date currentTime = new Date();
			String timestamp = formatter.format(currentTime);

			final Writer result = new StringWriter();
			final PrintWriter printWriter = new PrintWriter(result);
			e.printStackTrace(printWriter);
			String stacktrace = result.toString();
			printWriter.close();
			// For example the timestamp followed by ".stacktrace"; the server post receives this
			// as its filename field.
			String filename = timestamp + ".stacktrace";

			if (localPath != null) {
				writeToFile(stacktrace, filename);
			}
			if (url != null) {
				sendCrashToServer(stacktrace, filename);
			}

			// Delegated last; sendCrashToServer waits for its post to finish, so the report is
			// sent before the previous handler ends the process.
			defaultUEH.uncaughtException(t, e);
		}

		/**
		 * Writes the trace as localPath/filename; errors are printed and swallowed so crash
		 * handling continues.
		 */
		private void writeToFile(String stacktrace, String filename) {
			try {
				BufferedWriter bos = new BufferedWriter(new FileWriter(localPath + "/" + filename));
				bos.write(stacktrace);
				bos.flush();
				bos.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Resets session-only state, loads the saved settings, decides whether push registration must
	 * be redone, creates the photo directory, derives the device identifier, and computes icon
	 * sizes from the screen density.
	 */
	private void initData() {
		// Don't let HTTP connections be reused
		System.setProperty("http.keepAlive", "false");

		// The values set from here down are session-only defaults; most are overwritten by the
		// preference reads below.
		appName = getString(R.string.app_name);

		didSite = false;
		sendLogs = false;
		// The buffer starts with the prefix; the log saved by the previous run is appended to it
		// further down.
		logStr = new StringBuffer(initialDebugMsg);
		debugVersion = 0;
		onlySite = getString(R.string.onlySite);
		displayedDisclaimer = false;
		locationOverridden = false;
		tagline = "";
		description = "";
		lastEmail = "";
		lastPhone = "";
		lastName = "";
		topic = "";
		oldRegistrationId = "";
		pickLists = new HashMap<String, ArrayList<String>>();
		additionalFields = new HashMap<String, String>();

		try {
			TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			// setRealPhone turns a null line number into "", and any exception leaves the field at
			// its initial "".
			setRealPhone(tMgr.getLine1Number());
		} catch (Exception e) {
		}

		// Load topic information
		prefs = getSharedPreferences(PREF_NAME, MODE_PRIVATE);
		// First-run defaults come from the second argument of each read; the color defaults below
		// give the built-in theme until a server reply supplies one.
		topicHash = prefs.getString(TOPIC_HASH, "");
		baseURL = prefs.getString(BASE_URL, "");
		logoFilename = prefs.getString(LOGO_FILENAME, "");
		tagline = prefs.getString(TAGLINE, "");
		cityName = prefs.getString(CITY_NAME, "");
		lastEmail = prefs.getString(LAST_EMAIL, "");
		lastPhone = prefs.getString(LAST_PHONE, "");
		description = prefs.getString(LAST_DESCRIPTION, "");
		lastName = prefs.getString(LAST_NAME, "");
		siteInformation = prefs.getString(SITE_INFORMATION, "");
		accessKey = prefs.getString(ACCESS_KEY, "");
		topicRow = prefs.getInt(TOPIC_ROW, 0);
		topic = prefs.getString(TOPIC, "");
		rememberTopic = prefs.getBoolean(REMEMBER_TOPIC, false);
		disclaimer = prefs.getString(DISCLAIMER, "");
		message = prefs.getString(MESSAGE, "");
		lockGPSAccuracy = prefs.getInt(LOCK_GPS_ACCURACY, 0);
		// Default of 1500 m matches the field's initializer, so a missing preference does not
		// change behavior.
		minimumGPSAccuracy = prefs.getInt(MINIMUM_GPS_ACCURACY, 1500);
		geocodeMethod = prefs.getInt(GEOCODE_METHOD, 0);
		sendLogs = prefs.getBoolean(SEND_LOGS, false);
		// Appending the saved log keeps history across restarts; GOLog trims it once it grows past
		// 30000 characters.
		logStr.append(prefs.getString(LOG_STR, ""));
		iconColor = prefs.getString(ICON_COLOR, "#007e7a");
		iconLabelTextColor = prefs.getString(ICON_LABEL_TEXT_COLOR, "#007e7a");
		iconLabelBackgroundColor = prefs.getString(ICON_LABEL_BACKGROUND_COLOR, "#000000");
		// 0xff is 255, fully opaque, whereas the logo background defaults to 0, fully transparent.
		iconLabelBackgroundAlpha = prefs.getInt(ICON_LABEL_BACKGROUND_ALPHA, 0xff);
		logoBackgroundColor = prefs.getString(LOGO_BACKGROUND_COLOR, "#000000");
		logoBackgroundAlpha = prefs.getInt(LOGO_BACKGROUND_ALPHA, 0);
		buttonColor = prefs.getString(BUTTON_COLOR, "#c8e2e2");
		buttonBorderColor = prefs.getString(BUTTON_BORDER_COLOR, "#007e7a");
		buttonTextColor = prefs.getString(BUTTON_TEXT_COLOR, "#007e7a");
		backgroundColor = prefs.getString(BACKGROUND_COLOR, "#ffffff");
		backgroundImage = prefs.getString(BACKGROUND_IMAGE, "");
		backgroundAlpha = prefs.getInt(BACKGROUND_ALPHA, 0xff);
		defaultLocation = prefs.getString(DEFAULT_LOCATION, "");
		registrationId = prefs.getString(REGISTRATION_ID, "");
		registrationVer = prefs.getString(REGISTRATION_VER, "");

		// Empty or unparseable stored text yields an empty array, so saveData's buttons.toString()
		// has an array to work with.
		String buttonsStr = prefs.getString(BUTTONS, "");
		try {
			buttons = new JSONArray(buttonsStr);
		} catch (Exception e) {
			buttons = new JSONArray();
		}

		try {
			// With nothing stored, an empty serialized map is used as the default; if
			// deserializing fails, the empty HashMap assigned above stays.
			pickLists = (Map<String, ArrayList<String>>) ObjectSerializer.deserialize(prefs.getString(PICK_LISTS,
					ObjectSerializer.serialize(new HashMap<String, ArrayList<String>>())));
		} catch (Exception e) {
		}

		try {
			// With no saved field values, the topic hash is cleared so the next site request
			// carries an empty hash.
			String serAddlFields = prefs.getString(ADDITIONAL_FIELDS, "");
			if (serAddlFields.length() == 0)
				topicHash = "";
			else
				additionalFields = (Map<String, String>) ObjectSerializer.deserialize(serAddlFields);
		} catch (Exception e) {
		}

		// Splits on a literal '|' (escaped because split takes a regex); for example
		// "Pothole|Graffiti" gives two topics, and "" gives an empty array.
		String implodedTopics = prefs.getString(ALL_TOPICS, "");
		if (implodedTopics.length() > 0)
			allTopics = implodedTopics.split("\\|");
		else
			allTopics = new String[0];

		// When parsing fails, for example on the empty first-run value, allTopicsParms stays null.
		String topicParmStr = prefs.getString(ALL_TOPICS_PARMS, "");
		try {
			allTopicsParms = new JSONObject(topicParmStr);
		} catch (Exception e1) {
		}

		try {
			PackageManager manager = this.getBaseContext().getPackageManager();
			PackageInfo info = manager.getPackageInfo(this.getBaseContext().getPackageName(), 0);
			// The app version, used to detect upgrades and sent with server requests.
			appVersion = info.versionName;
		} catch (PackageManager.NameNotFoundException e) {
			GOLog("Package Manager exception " + e.toString());
			appVersion = "";
		}

		// Example: registered under "1.2", now running "1.3". The old id is kept for the
		// change-token request and the current id is cleared, which triggers registerInBackground
		// below. An empty registrationVer means there was never a registration, so there is no old
		// id to report.
		if (!appVersion.equals(registrationVer)) {
			if (!registrationVer.equals(""))
				oldRegistrationId = registrationId;
			registrationId = "";
		}

		/**
		 * Create all our directories
		 */
		setAppDirectory(Environment.getExternalStorageDirectory().toString() + "/Android/data/"
				+ this.getBaseContext().getPackageName() + "/files");
		// The return value of mkdirs is not checked; only a SecurityException is logged.
		File f = new File(getAppDirectory());
		try {
			f.mkdirs();
		} catch (SecurityException e) {
			GOLog("Unable to create directory of photos: " + e.toString() + ", directory: " + getAppDirectory());
		}

		try {
			// Use device ID if available, with phone number appended
			TelephonyManager tManager = (TelephonyManager) this.getBaseContext().getSystemService(
					Context.TELEPHONY_SERVICE);
			// For example a device id "123456" with no phone number gives "123456-".
			deviceId = tManager.getDeviceId() + "-" + realPhone;
		} catch (Exception e) {
			deviceId = realPhone;
		}

		/**
		 * Try to register for notifications
		 */
		if (registrationId.equals(""))
			registerInBackground();

		// Calculate icon size based on screen density
		DisplayMetrics metrics = new DisplayMetrics();
		// Metrics come from the default display and are used only for the two size calculations
		// below.
		WindowManager wmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		wmgr.getDefaultDisplay().getMetrics(metrics);

		// Truncated products of the density, for example 2.0 gives 128 and 266 (133.3 × 2 =
		// 266.6), and 1.5 gives 96 and 199.
		iconSize = (int) (64 * metrics.density);
		logoHeight = (int) (133.3f * metrics.density);
	}

	@Override
	public void onTerminate() {
		// Logs, then saves the state through done before letting the platform finish.
		GOLog("In App onTerminate");

		done();

		super.onTerminate();
	}

	// It is better to call done() so we second guess the system not
	// terminating the activity
	public void done() {
		// Persists the current state; the comment above says callers should invoke this themselves
		// rather than rely on onTerminate.
		GOLog("In application done");
		saveData();
	}

	public void saveData() {
		// Nothing is written until a server reply has supplied a base URL, so defaults are not
		// persisted on a device that has never reached a site.
		if (baseURL.length() == 0)
			return;

		// Need to save stuff, and finish

		SharedPreferences.Editor editor = prefs.edit();
		// Each value written here has a matching read in initData; a new persisted field needs
		// both.
		editor.putString(TOPIC_HASH, topicHash);
		editor.putString(BASE_URL, baseURL);

		editor.putString(LOGO_FILENAME, logoFilename);
		editor.putString(TAGLINE, tagline);
		editor.putString(CITY_NAME, cityName);
		editor.putString(LAST_EMAIL, lastEmail);
		editor.putString(LAST_PHONE, lastPhone);
		editor.putString(LAST_NAME, lastName);
		editor.putString(LAST_DESCRIPTION, description);
		editor.putString(SITE_INFORMATION, siteInformation);
		editor.putString(ACCESS_KEY, accessKey);
		editor.putInt(TOPIC_ROW, topicRow);
		editor.putBoolean(REMEMBER_TOPIC, rememberTopic);
		editor.putInt(TOPIC_ROW, topicRow);
		editor.putString(TOPIC, topic);
		// A failed serialization skips this key, so the previously stored value stays in the
		// preferences.
		try {
			String pickListSerial = ObjectSerializer.serialize((Serializable) pickLists);
			editor.putString(PICK_LISTS, pickListSerial);
		} catch (Exception ex) {
		}

		try {
			String additionalFieldsSerial = ObjectSerializer.serialize((Serializable) additionalFields);
			editor.putString(ADDITIONAL_FIELDS, additionalFieldsSerial);
		} catch (Exception ex) {
		}

		editor.putString(DISCLAIMER, disclaimer);
		editor.putString(MESSAGE, message);
		editor.putInt(LOCK_GPS_ACCURACY, lockGPSAccuracy);
		editor.putInt(GEOCODE_METHOD, geocodeMethod);
		editor.putInt(MINIMUM_GPS_ACCURACY, minimumGPSAccuracy);
		editor.putBoolean(SEND_LOGS, sendLogs);
		editor.putString(LOG_STR, logStr.toString());
		editor.putString(ICON_COLOR, iconColor);
		editor.putString(ICON_LABEL_TEXT_COLOR, iconLabelTextColor);
		editor.putString(ICON_LABEL_BACKGROUND_COLOR, iconLabelBackgroundColor);
		editor.putInt(ICON_LABEL_BACKGROUND_ALPHA, iconLabelBackgroundAlpha);
		editor.putString(LOGO_BACKGROUND_COLOR, logoBackgroundColor);
		editor.putInt(LOGO_BACKGROUND_ALPHA, logoBackgroundAlpha);
		editor.putString(BUTTON_COLOR, buttonColor);
		editor.putString(BUTTON_BORDER_COLOR, buttonBorderColor);
		editor.putString(BUTTON_TEXT_COLOR, buttonTextColor);
		editor.putString(BACKGROUND_COLOR, backgroundColor);
		editor.putString(BACKGROUND_IMAGE, backgroundImage);
		editor.putInt(BACKGROUND_ALPHA, backgroundAlpha);
		editor.putString(DEFAULT_LOCATION, defaultLocation);
		editor.putString(BUTTONS, buttons.toString());
		editor.putString(REGISTRATION_ID, registrationId);
		editor.putString(REGISTRATION_VER, registrationVer);

		// Inverse of the split in initData, for example {"A","B"} gives "A|B" and an empty array
		// gives "".
		String implodedAllTopics = "";
		if (allTopics.length > 0) {
			StringBuffer sb = new StringBuffer();
			sb.append(allTopics[0]);
			for (int i = 1; i < allTopics.length; i++) {
				sb.append("|");
				sb.append(allTopics[i]);
			}
			implodedAllTopics = sb.toString();
		}
		editor.putString(ALL_TOPICS, implodedAllTopics);

		// Skipped when null, so an older stored value is left in place.
		if (allTopicsParms != null)
			editor.putString(ALL_TOPICS_PARMS, allTopicsParms.toString());
		// commit writes synchronously, blocking the calling thread until the file is saved.
		editor.commit();
	}

	/**
	 * Register for push notifications in the background, process response
	 * inline
	 */
	private void registerInBackground() {
		// gcm.register blocks, so it runs on an AsyncTask worker thread; the new id reaches the
		// preferences only at the next saveData.
		new AsyncTask<Void, Void, String>() {
			@Override
			protected String doInBackground(Void... params) {
				String msg = "";
				try {
					if (gcm == null) {
						gcm = GoogleCloudMessaging.getInstance(getApplicationContext());
					}
					// register throws IOException on failure, which is logged and leaves
					// registrationId unchanged.
					String regid = gcm.register(PROJECT_NUMBER);
					msg = "Device registered";
					// Also stamps registrationVer with the current app version, so the next start
					// does not register again.
					setRegistrationId(regid);
					GOLog(msg);

					// Only when there was an earlier id and the new one differs is a change-token
					// request sent; a null listener means the reply is ignored.
					if (!oldRegistrationId.equals("") && !regid.equals(oldRegistrationId)) {
						// Let the server know the registration ID changed
						try {
							String url = String
									.format("%s?cmd=changetoken&&ver=%s&currentProcess=Android&osVer=%s&deviceId=%s&old=%s&new=%s",
											getString(R.string.getSiteURL), getAppVersion(),
											URLEncoder.encode(Build.VERSION.RELEASE, UTF8),
											URLEncoder.encode(getDeviceIdentifier(), UTF8),
											URLEncoder.encode(oldRegistrationId, UTF8), URLEncoder.encode(regid, UTF8));

							GOLog("App: registerInBackground: sending changetoken request");

							RestClient client = new RestClient();
							client.connect(url, null);
						} catch (UnsupportedEncodingException e) {
							e.printStackTrace();
						}
					}

				} catch (IOException ex) {
					msg = "Error :" + ex.getMessage();
					GOLog("registerInBackground: " + msg);
				}
				return msg;
			}

			// Nothing is done with the result; the outcome has already been logged in
			// doInBackground.
			@Override
			protected void onPostExecute(String msg) {

			}
		}.execute(null, null, null);
	}

	/**
	 * Rotate the bitmap according to its exif orientation
	 */
	public Bitmap rotateBitmap(Bitmap bm, int photoExifOrientation) {
		// Only the three rotation orientations give a nonzero angle; normal, flipped or unknown
		// values leave the bitmap as passed in.
		int rotateDegrees = 0;
		switch (photoExifOrientation) {
		case ExifInterface.ORIENTATION_ROTATE_90:
			rotateDegrees = 90;
			break;
		case ExifInterface.ORIENTATION_ROTATE_180:
			rotateDegrees = 180;
			break;
		case ExifInterface.ORIENTATION_ROTATE_270:
			rotateDegrees = 270;
			break;
		}

		if (rotateDegrees != 0) {
			try {
				Matrix matrix = new Matrix();
				matrix.postRotate(rotateDegrees);

				// Produces a new bitmap with width and height swapped for 90 and 270 degrees. An
				// Exception from createBitmap is logged and the unrotated input is returned; this
				// method does not recycle the input.
				bm = Bitmap.createBitmap(bm, 0, 0, bm.getWidth(), bm.getHeight(), matrix, false);
			} catch (Exception ex) {
				GOLog("GORequestApp: rotateBitmap: exception: " + ex.toString());
			}
		}
		return bm;
	}

	/**
	 * Each entry is "timestamp - text" plus a newline. Once the buffer passes 30000 characters the
	 * oldest 10000 are cut, so 30050 becomes 20050; the cut may fall mid-entry.
	 */
	public void GOLog(String str) {
		SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yyyy hh:mm:ss");
		Date currentTime = new Date();
		String dateString = formatter.format(currentTime);

		logStr.append(dateString + " - " + str + "\n");
		// Keep this from getting too long since it gets saved and
		// reloaded from the pref file
		if (logStr.length() > 30000)
			logStr.delete(0, 10000);
		if (outputLog)
			Log.d("GORequest", str);
	}

	/**
	 * Replaces the buffer and drops all earlier entries, including the log restored from
	 * preferences.
	 */
	public void resetGOLog() {
		logStr = new StringBuffer(initialDebugMsg + " recreated - ");
	}

	public void setLastEmail(String lastEmail) {
		this.lastEmail = lastEmail;
	}

	public String getLastEmail() {
		return lastEmail;
	}

	public void setDidSite(boolean didSite) {
		this.didSite = didSite;
	}

	public boolean getDidSite() {
		return didSite;
	}

	public Location getGpsLocation() {
		return gpsLocation;
	}

	public void setGpsLocation(Location gpsLocation) {
		this.gpsLocation = gpsLocation;
	}

	public String getGpsLongLat() {
		return gpsLongLat;
	}

	public void setGpsLongLat(String gpsLongLat) {
		// This setter and the other string setters below store null as "", so getters return a
		// string callers can test with length or equals.
		if (gpsLongLat == null)
			this.gpsLongLat = "";
		else
			this.gpsLongLat = gpsLongLat;
	}

	public String getGpsAddress() {
		return gpsAddress;
	}

	public void setGpsAddress(String gpsAddress) {
		if (gpsAddress == null)
			this.gpsAddress = "";
		else
			this.gpsAddress = gpsAddress;
	}

	public String getGpsCity() {
		return gpsCity;
	}

	public void setGpsCity(String gpsCity) {
		if (gpsCity == null)
			this.gpsCity = "";
		else
			this.gpsCity = gpsCity;
	}

	public String getGpsCounty() {
		return gpsCounty;
	}

	public void setGpsCounty(String gpsCounty) {
		if (gpsCounty == null)
			this.gpsCounty = "";
		else
			this.gpsCounty = gpsCounty;
	}

	public String getGpsState() {
		return gpsState;
	}

	public void setGpsState(String gpsState) {
		if (gpsState == null)
			this.gpsState = "";
		else
			this.gpsState = gpsState;
	}

	public Location getSiteLocation() {
		return siteLocation;
	}

	public void setSiteLocation(Location siteLocation) {
		this.siteLocation = siteLocation;
	}

	public String getSiteAddress() {
		return siteAddress;
	}

	public void setSiteAddress(String siteAddress) {
		if (siteAddress == null)
			this.siteAddress = "";
		else
			this.siteAddress = siteAddress;
	}

	public String getSiteCity() {
		return siteCity;
	}

	public void setSiteCity(String siteCity) {
		if (siteCity == null)
			this.siteCity = "";
		else
			this.siteCity = siteCity;
	}

	public String getSiteCounty() {
		return siteCounty;
	}

	public void setSiteCounty(String siteCounty) {
		if (siteCounty == null)
			this.siteCounty = "";
		else
			this.siteCounty = siteCounty;
	}

	public String getSiteState() {
		return siteState;
	}

	public void setSiteState(String siteState) {
		if (siteState == null)
			this.siteState = "";
		else
			this.siteState = siteState;
	}

	public Location getIssueLocation() {
		return issueLocation;
	}

	public void setIssueLocation(Location issueLocation) {
		this.issueLocation = issueLocation;
	}

	public String getIssueAddress() {
		return issueAddress;
	}

	public void setIssueAddress(String issueAddress) {
		if (issueAddress == null)
			this.issueAddress = "";
		else
			this.issueAddress = issueAddress;
	}

	/**
	 * Listeners are notified in the order they were added; registration refuses a second listener
	 * of the same class.
	 */
	private ArrayList<GOLocationListener> locationNotifications = new ArrayList<GOLocationListener>();

	public void addLocationNotification(GOLocationListener n) {
		// Matches on the class's simple name, not on identity, so a second instance of an already
		// registered class is refused and logged.
		for (int i = 0; i < locationNotifications.size(); i++) {
			if (n.getClass().getSimpleName().equals(locationNotifications.get(i).getClass().getSimpleName())) {
				GOLog("App: addLocationNotification: ERROR: class " + n.getClass().getSimpleName()
						+ " already present");
				return;
			}
		}

		locationNotifications.add(n);

		GOLog("App: addLocationNotification - " + n.getClass().getSimpleName() + ", #" + locationNotifications.size());
	}

	/**
	 * Reference count of callers that currently want GPS updates.
	 */
	private int locationUpdateCount = 0; // Number of locations being requested

	// Location updates can drain the battery, so callers tell the app whether
	// they still need location. If no one needs it, location is stopped
	public void requireLocationUpdate(boolean need) {
		// Calls must be paired. Example: A asks (count 1, GPS starts), B asks (2), A releases (1),
		// B releases (0, GPS stops). A release at 0 keeps the count at 0 and calls stopLocation
		// again.
		if (need == true) {
			locationUpdateCount++;
			if (locationUpdateCount == 1)
				startLocation();
		} else {
			if (locationUpdateCount > 0)
				locationUpdateCount--;
			if (locationUpdateCount == 0)
				stopLocation();
		}
		GOLog("App: requireLocationUpdate: need:" + need + ", count:" + locationUpdateCount);
	}

	/**
	 * Removal uses the listener object itself, so a listener that was never added leaves the list
	 * unchanged.
	 */
	public void removeLocationNotification(GOLocationListener n) {
		locationNotifications.remove(n);

		GOLog("App: removeLocationNotification - " + n.getClass().getSimpleName() + ", #"
				+ locationNotifications.size());
	}

	private LocationManager lm;

	/**
	 * If the GPS provider is off this returns without requesting updates, while the caller's count
	 * stays incremented; a later request retries only after the count has dropped back to zero.
	 */
	private void startLocation() {
		GOLog("App: startLocation");

		if (lm == null)
			lm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (lm == null || !lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
			GOLog("App: startLocation: no location manager. exiting");
			return;
		}

		// The last-known locations of the GPS, passive and network providers are only logged here,
		// not stored into gpsLocation.
		if (dumpedAllProviders == false) {
			dumpedAllProviders = true;

			// And also, dump last known from all to get some debug and to get
			// last available location quickly
			long curClock = System.currentTimeMillis();
			// The age in the log is the current clock minus the fix time, for example 120000 ms
			// gives 120 seconds ago.
			Location loc = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER);
			if (loc != null)
				GOLog("App: startLocation: GPS_PROVIDER: "
						+ loc.toString()
						+ " at: "
						+ TimeUnit.MILLISECONDS.toSeconds(curClock - loc.getTime()) + " seconds ago");
			else
				GOLog("App: startLocation: GPS_PROVIDER: null");

			try {
				Location ploc = lm.getLastKnownLocation(LocationManager.PASSIVE_PROVIDER);
				if (ploc != null)
					GOLog("App: startLocation: PASSIVE_PROVIDER: "
							+ ploc.toString()
							+ " at: "
							+ TimeUnit.MILLISECONDS.toSeconds(curClock - ploc.getTime()) + " seconds ago");
				else
					GOLog("App: startLocation: PASSIVE_PROVIDER: null");
			} catch (Exception ex) {
				GOLog("App: startLocation: PASSIVE_PROVIDER: exception: " + ex.toString());
			}

			try {
				Location nloc = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
				if (nloc != null)
					GOLog("App: startLocation: NETWORK_PROVIDER: "
							+ nloc.toString()
							+ " at: "
							+ TimeUnit.MILLISECONDS.toSeconds(curClock - nloc.getTime()) + " seconds ago");
				else
					GOLog("App: startLocation: NETWORK_PROVIDER: null");
			} catch (Exception ex) {
				GOLog("App: startLocation: NETWORK_PROVIDER: exception: " + ex.toString());
			}

		}

		// Updates at most every 5 seconds or 5 meters
		lm.requestLocationUpdates(LocationManager.GPS_PROVIDER, 5000/* ms */, 5/* m */, this);
	}

	/**
	 * lm is null when startLocation never ran, in which case there is nothing to remove.
	 */
	private void stopLocation() {
		if (lm != null) {
			GOLog("App: stopLocation");
			lm.removeUpdates(this);
		}
	}

	@Override
	public void onLocationChanged(Location loc) {
		// Listeners hear about every fix first; the address lookup and its notifications then
		// follow only when the movement test below allows.
		GOLog("App: onLocationChanged: " + loc);

		if (loc != null) {
			// Captured before the overwrite so the distance test compares the new fix with the
			// previous one.
			Location lastGpsLocation = gpsLocation;
			setGpsLocation(loc);
			setGpsLongLat(String.format("%f,%f,%f,%d", loc.getLongitude(), loc.getLatitude(), loc.getAccuracy(), 1));

			// Notify any listeners that we have a new location
			int i;
			for (i = 0; i < locationNotifications.size(); i++) {
				GOLog("App: onLocationChanged: calling onLocationChanged for "
						+ locationNotifications.get(i).getClass().getSimpleName());
				locationNotifications.get(i).onLocationChanged(loc);
			}

			// If we have already done a site, only look the address up again
			// if we moved and the accuracy is good
			if (getDidSite() && lastGpsLocation != null) {
				// Example with the default 1500 m limit: a move of 12 m at 30 m accuracy continues
				// to a lookup, while a move of 3 m, or any move at 2000 m accuracy, returns.
				// Before the first site reply or without an earlier fix, every fix continues.
				if (loc.distanceTo(lastGpsLocation) > 5.0 && loc.getAccuracy() < minimumGPSAccuracy) {
					// Moved with good accuracy, look up the address
				} else {
					return;
				}
			}

			// At this point, we know:
			// GPS location changed
			// We haven't done a site or we did but location is different and
			// accuracy is good enough

			if (lastGpsLocation != null)
				GOLog("App: OnLocationChanged: Distance from last geocode = " + loc.distanceTo(lastGpsLocation));

			// onAddressLookup goes out before the asynchronous lookup starts, so listeners can
			// show that an address is pending.
			for (i = 0; i < locationNotifications.size(); i++) {
				GOLog("App: onLocationChanged: calling onAddressLookup for "
						+ locationNotifications.get(i).getClass().getSimpleName());
				locationNotifications.get(i).onAddressLookup(loc);
			}

			// This application is passed as the lookup's target; updateLocation is the method here
			// that handles a looked-up address.
			new AsyncReverseLookup(this.getBaseContext(), this, this, loc);
		}
	}

	@Override
	public void onProviderDisabled(String provider) {
		GOLog("App: onProviderDisabled");
	}

	@Override
	public void onProviderEnabled(String provider) {
		GOLog("App: onProviderEnabled");
	}

	@Override
	public void onStatusChanged(String provider, int status, Bundle extras) {
		// Provider status changes are accepted but not acted on.
		switch (status) {
		case LocationProvider.AVAILABLE:
			break;
		case LocationProvider.OUT_OF_SERVICE:
			break;
		case LocationProvider.TEMPORARILY_UNAVAILABLE:
			break;
		}
	}

	@Override
	public void updateLocation(Address address) {
		// From background thread to update our location
		if (address != null) {
			// Example: address line "100 Main St" with locality "Springfield" gives "100 Main St,
			// Springfield"; with no first address line the street text is "".
			String locality;
			if (address.getLocality() == null)
				locality = "";
			else
				locality = address.getLocality();

			String fullStreet = "";
			if (address.getAddressLine(0) != null)
				fullStreet = address.getAddressLine(0) + ", " + locality;

			setGpsAddress(fullStreet);
			GOLog("Main: updateLocation: fullStreet: " + fullStreet);

			// The setters store a null locality, county or state as "".
			setGpsCity(address.getLocality());
			setGpsCounty(address.getSubAdminArea());
			setGpsState(address.getAdminArea());

			// Notify any listeners that we have a new address
			int i;
			for (i = 0; i < locationNotifications.size(); i++) {
				GOLog("App: updateLocation: calling onAddressChanged for "
						+ locationNotifications.get(i).getClass().getSimpleName());
				locationNotifications.get(i).onAddressChanged(address);
			}

			// The site city holds the city last looked up, so a new geocode such as "Shelbyville"
			// after "Springfield" notifies onCityChanged and records it. A null locality also
			// differs from a stored city and counts as a change.
			if (getSiteCity().equals(getGpsCity()) == false) {
				// Notify any listeners that our selected city may have changed
				for (i = 0; i < locationNotifications.size(); i++) {
					GOLog("App: updateLocation: calling onCityChanged for "
							+ locationNotifications.get(i).getClass().getSimpleName());
					locationNotifications.get(i).onCityChanged(address);
				}

				// New city, remember it for the site lookup
				setSiteCity(address.getLocality());
				setSiteCounty(address.getSubAdminArea());
				setSiteState(address.getAdminArea());

				// A null country code becomes "", which then fails the US check below.
				String countryCode;
				if (address.getCountryCode() == null)
					countryCode = "";
				else
					countryCode = address.getCountryCode();

				GOLog("App: updateLocation: Reverse Geocode back with " + address.toString() + " -- city "
						+ getSiteCity() + "," + getSiteCounty() + " " + getSiteState() + "," + countryCode);

				// With a fixed site configured, the city is recorded but no site request is sent.
				if (getOnlySite().length() <= 0) {
					// Only look up the site when the app is not fixed to a
					// single site

					if (countryCode.equals("US") == false) {
						// Not in the US
						setSiteCity("");
						// With the site fields cleared, the next geocoded US city again differs
						// and re-runs the check.
						setSiteCounty("");
						setSiteState("");

						// Notify any listeners that the site can't be used
						for (i = 0; i < locationNotifications.size(); i++) {
							GOLog("App: updateLocation: calling onSiteSelectError for "
									+ locationNotifications.get(i).getClass().getSimpleName());
							locationNotifications.get(i).onSiteSelectError("Unable to Run Application",
									"This product is only for use in the United States.", true);
						}

						return;
					}

					// actually try to find a site
					getSiteForLocation();
				}
			}
		} else {
			// Tell main, can't get through
			if (didSite == false) {
				// Notify any listeners that the site can't be selected
				for (int i = 0; i < locationNotifications.size(); i++) {
					// A null address is treated as a network failure; listeners are told only
					// while no site has been chosen yet.
					GOLog("App: updateLocation: calling onSiteSelectError for "
							+ locationNotifications.get(i).getClass().getSimpleName());
					locationNotifications.get(i).onSiteSelectError("Unable to Run Application",
							"Network must be enabled to use this product", true);
				}
			}
			GOLog("App: updateLocation: Address null, returning");
		}
	}

	/**
	 * An empty site value means the server picks the site itself rather than using one the user
	 * selected.
	 */
	public void getSiteForLocation() {
		// Call without pick site parameter
		getSiteForLocation("");
	}

	public void getSiteForLocation(String site) {
		// Stays "" if encoding fails in the format call, and that empty URL is then sent.
		String url = "";

		// Stamped before the request is built, so it records when the lookup started, not when it
		// answered.
		setSiteTime(System.currentTimeMillis());

		try {
			DisplayMetrics metrics = new DisplayMetrics();
			WindowManager wmgr = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
			wmgr.getDefaultDisplay().getMetrics(metrics);

			// Twenty placeholders filled in order, so a new parameter needs both a placeholder and
			// an argument in the same position. gpsLongLat, onlySite and site are inserted without
			// encoding, so they must contain only URL-safe characters.
			url = String
					.format(
							"%s?cmd=siteForLocation&ver=%s&currentProcess=Android&osVer=%s&phoneModel=%s&manufacturer=%s&carrier=%s&screen=%s&mobileDebugVersion=%d&deviceId=%s&city=%s&county=%s&state=%s&locationCoord=%s&curCity=%s&onlySite=%s&selectSite=%s&hash=%s&key=%s&iconSize=%d&logoHeight=%d",
							getString(R.string.getSiteURL), getAppVersion(), URLEncoder.encode(Build.VERSION.RELEASE,
									UTF8), URLEncoder.encode(Build.MODEL, UTF8), URLEncoder.encode(
									Build.MANUFACTURER, UTF8), URLEncoder.encode(Build.BRAND, UTF8),
									URLEncoder.encode(metrics.toString()), getDebugVersion(), URLEncoder
											.encode(getDeviceIdentifier(), UTF8), URLEncoder.encode(getSiteCity(), UTF8),
											URLEncoder.encode(getSiteCounty(), UTF8), URLEncoder
													.encode(getSiteState(), UTF8), getGpsLongLat(), URLEncoder
													.encode(getCityName(), UTF8), getOnlySite(), site, getTopicHash(),
													URLEncoder.encode(getAccessKey(), UTF8), iconSize, logoHeight);

			// Add existing requests to check status, at most 100
			Cursor c = helper.getAll();
			// Walks the stored requests and adds the ones whose status does not start with
			// "Closed", at most 100. For id 42 this appends
			// "&requests[42][site]=...&requests[42][id]=...".
			c.moveToFirst();
			int numSent = 0;
			while (!c.isAfterLast()) {
				String status = helper.getStatus(c);
				if (status.startsWith("Closed") == false) {
					if (numSent >= 100)
						break;
					numSent++;
					long id = helper.getId(c);
					url = url.concat("&requests[" + id + "][site]=" + URLEncoder.encode(helper.getSite(c), UTF8)
							+ "&requests[" + id + "][id]=" + URLEncoder.encode(helper.getDisplayId(c), UTF8));
				}

				c.moveToNext();
			}
			c.close();

			GOLog("App: getSiteForLocation: sending URL " + url);
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}

		// Replaces any earlier client reference; restResponse clears it when a reply arrives.
		restClient = new RestClient();
		restClient.connect(url, this);
	}

	private RestClient restClient = null;

	@Override
	public void restResponse(JSONObject ret) {
		// Processes in order: error reply, alternative sites, topic set, optional settings,
		// request statuses, then listener notification. Error and missing-count paths return
		// early.
		restClient = null; // Make sure I know that there is no one listening

		getMessage();

		GOLog("App: restResponse: Returned: " + ret.toString());

		// Set even for error replies, which makes onLocationChanged stop repeating lookups until
		// the device moves.
		setDidSite(true);

		// getString throws JSONException when "errorMsg" is absent, so the catch is the path for a
		// successful reply.
		try {
			// Error case, did not match a site
			String errorMsg = ret.getString("errorMsg");

			// Notify any listeners that there was an error selecting the site
			for (int i = 0; i < locationNotifications.size(); i++) {
				GOLog("App: restResponse: calling onSiteSelectError for "
						+ locationNotifications.get(i).getClass().getSimpleName());
				locationNotifications.get(i).onSiteSelectError("City is Not Available", errorMsg, false);
			}

			return;
		} catch (JSONException ex) {
			// Good case, try to process it
		}

		// Each entry needs "name" and "site"; one bad entry makes the whole list null.
		try {
			// Try to get array of multiple sites, if not don't worry
			JSONArray jsonSites = ret.getJSONArray("multipleSites");
			GOSite[] allSites = new GOSite[jsonSites.length()];
			for (int i = 0; i < jsonSites.length(); i++) {
				JSONObject curItem = jsonSites.getJSONObject(i);
				String lname = curItem.getString("name");
				String lsite = curItem.getString("site");
				allSites[i] = new GOSite(lname, lsite);
			}
			setMultipleSites(allSites);
		} catch (JSONException ex) {
			// Just no site, we can look this up. Carry on
			setMultipleSites(null);
		}

		// Try to get the site information records
		try {
			// A missing "count" goes to the catch below, which offers the site list or reports an
			// error. A count of 0 keeps the current topics, and a positive count replaces them.
			int count = ret.getInt("count");

			if (count > 0) {
				// Parse the new topic array and parameters
				try {
					allTopicsParms = ret.getJSONObject("topicParms");

					String topicHash = ret.getString("topicHash");
					JSONArray jsonTopics = ret.getJSONArray("topics");
					String[] allTopics = new String[jsonTopics.length()];
					for (int i = 0; i < jsonTopics.length(); i++)
						allTopics[i] = jsonTopics.getString(i);

					setTopicHash(topicHash);
					setAllTopics(allTopics);
					// A new topic set invalidates loaded picklists, stored field values and the
					// chosen topic and row.
					pickLists = new HashMap<String, ArrayList<String>>();
					additionalFields = new HashMap<String, String>();

					setTopicRow(0);
					// An empty topic does not trigger checkTopicForAdditionalFields.
					setTopic("");
				} catch (JSONException ex) {
					GOLog("Main: restResponse: Unable to fetch topicParms, exception - " + ex.toString());
					// A malformed topic set returns before any theme or settings are applied.
					return;
				}
			}
		} catch (JSONException ex) {
			if (getMultipleSites() != null) {
				// Let listeners pick one of the sites
				for (int i = 0; i < locationNotifications.size(); i++) {
					GOLog("App: restResponse: calling onSiteSelectPickSite for "
							+ locationNotifications.get(i).getClass().getSimpleName());
					locationNotifications.get(i).onSiteSelectPickSite();
				}
			} else {
				// Report to the crash server
				sendCrashToServer("restResponse, no count and no sites", ret.toString());

				// Notify any listeners that there was an error
				for (int i = 0; i < locationNotifications.size(); i++) {
					GOLog("App: restResponse: calling onSiteSelectError need network for "
							+ locationNotifications.get(i).getClass().getSimpleName());
					locationNotifications.get(i).onSiteSelectError("Unable to Run Application",
							"Network must be enabled to use this product", true);
				}
			}
			return;
		}

		try {
			// Each optional key is read separately, so a missing key keeps the current value of
			// that setting.
			setMinimumGPSAccuracy(ret.getInt("minimumGPSAccuracy"));
		} catch (JSONException ex) {
		}

		try {
			setLockGPSAccuracy(ret.getInt("lockGPSAccuracy"));
		} catch (JSONException ex) {
		}
		try {
			setGeocodeMethod(ret.getInt("geocodeMethod"));
		} catch (JSONException ex) {
		}

		// These strings need new lines in them, replace any passed in | with
		// new line
		try {
			String newDisclaimer = ret.getString("disclaimer");
			// The server marks line breaks with '|', for example "Line one|Line two" becomes two
			// lines.
			newDisclaimer = newDisclaimer.replace("|", "\n");

			setDisclaimer(newDisclaimer);
		} catch (JSONException ex) {
		}

		try {
			String newMessage = ret.getString("message");
			newMessage = newMessage.replace("|", "\n");

			setMessage(newMessage);
		} catch (JSONException ex) {
		}

		try {
			// The server sends colors without '#', for example "007e7a" becomes "#007e7a".
			setIconColor("#" + ret.getString("iconColor"));
		} catch (JSONException ex) {
		}

		try {
			setIconLabelTextColor("#" + ret.getString("iconLabelTextColor"));
		} catch (JSONException ex) {
		}

		try {
			setIconLabelBackgroundColor("#" + ret.getString("iconLabelBackgroundColor"));
		} catch (JSONException ex) {
		}

		try {
			setIconLabelBackgroundAlpha(ret.getInt("iconLabelBackgroundAlpha"));
		} catch (JSONException ex) {
		}

		try {
			setLogoBackgroundColor("#" + ret.getString("logoBackgroundColor"));
		} catch (JSONException ex) {
		}

		try {
			setLogoBackgroundAlpha(ret.getInt("logoBackgroundAlpha"));
		} catch (JSONException ex) {
		}

		try {
			setButtonColor("#" + ret.getString("buttonColor"));
		} catch (JSONException ex) {
		}

		try {
			setButtonBorderColor("#" + ret.getString("buttonBorderColor"));
		} catch (JSONException ex) {
		}

		try {
			setButtonTextColor("#" + ret.getString("buttonTextColor"));
		} catch (JSONException ex) {
		}

		try {
			setBackgroundAlpha(ret.getInt("backgroundAlpha"));
		} catch (JSONException ex) {
		}

		try {
			// A non-empty image is downloaded and used. An empty value changes nothing, and only
			// when the key is absent does the color path run, clearing the image only if a color
			// is present.
			String backgroundImageURL = ret.getString("backgroundImage");
			if (!backgroundImageURL.equals(""))
				setBackgroundImage(makeImageLocal(backgroundImageURL));
		} catch (JSONException ex) {
			// If there wasn't a image, we can do a color instead, use it if we
			// have
			try {
				setBackgroundColor("#" + ret.getString("backgroundColor"));

				// Only if we have a color will we remove the image
				setBackgroundImage("");
			} catch (JSONException exx) {
			}
		}

		try {
			// Each icon name is appended to a fixed icon URL, downloaded, and replaced in the JSON
			// with its local file name. If any entry lacks "icon" the exception skips setButtons
			// and the previous array stays.
			JSONArray allButtons = ret.getJSONArray("buttons");
			for (int i = 0; i < allButtons.length(); i++) {
				JSONObject cur = allButtons.getJSONObject(i);
				String iconURL = cur.getString("icon");
				iconURL = "http://reports.example/site/images/icons/" + iconURL;

				// Download the file locally, and update the JSON object to
				// that file
				String localName = makeImageLocal(iconURL);
				cur.put("icon", localName);
			}

			// This all got downloaded okay, lets put in the buttons in the
			// array
			setButtons(allButtons);
		} catch (JSONException ex) {
		}

		try {
			setDefaultLocation(ret.getString("defaultLocation"));
		} catch (JSONException ex) {
		}

		try {
			// Supplying a base URL here is what lets saveData persist the state.
			setBaseURL(ret.getString("url"));
		} catch (JSONException ex) {
		}

		try {
			String newLogo = ret.getString("logo");
			// The logo is cached under a local name made from its last two URL path parts.
			setLogoFilename(makeImageLocal(newLogo));
		} catch (JSONException ex) {
		}

		try {
			String newTagLine = ret.getString("tagline");
			newTagLine = newTagLine.replace("|", "\n");

			setTagline(newTagLine);
		} catch (JSONException ex) {
		}

		try {
			setSiteInformation(ret.getString("siteInformation"));
		} catch (JSONException ex) {
		}

		// Captured before the reply's name is applied so a change of site can be detected below.
		String oldCityName = getCityName();
		try {
			setCityName(ret.getString("name"));
		} catch (JSONException ex) {
		}

		// Used to set the log state
		try {
			int sl = ret.getInt("sendLogs");
			setSendLogs(sl == 1);
		} catch (JSONException ex) {
		}

		/** Get notifications for statuses of all other requests */
		try {
			// Each entry updates one stored request's status; an entry missing a key stops the
			// remaining updates.
			JSONArray jsonResults = ret.getJSONArray("requests");
			for (int i = 0; i < jsonResults.length(); i++) {
				JSONObject cur = jsonResults.getJSONObject(i);
				/** Update DB with status for each */
				helper.updateStatus(cur.getString("site"), cur.getString("id"), cur.getString("status"));
			}
		} catch (JSONException ex) {
		}

		// Compared against the limit that may have just been changed by this reply.
		if (getIssueLocation() != null && getIssueLocation().getAccuracy() > getMinimumGPSAccuracy()) {
			// If the issue location is not accurate enough, clear it so it
			// gets set again
			setIssueLocation(null);
			setIssueAddress("");
		}

		// Set so activities will display proper message if different

		boolean hasNewCity = getCityName().equals(oldCityName) == false;
		// On first run the old name is "", so the first named reply counts as a new city.
		if (hasNewCity) {
			// We have a new city, so we will display the disclaimer again
			setDisplayedDisclaimer(false);
		}

		// Notify any listeners that the site changed
		for (int i = 0; i < locationNotifications.size(); i++) {
			// Sent last, after every setting from the reply has been stored.
			GOLog("App: restResponse: calling onSiteChanged for " + locationNotifications.get(i).getClass().getSimpleName());
			locationNotifications.get(i).onSiteChanged(hasNewCity);
		}
	}

	/**
	 * Builds the local name from the last two path parts, so ".../site/images/logo.png" becomes
	 * "images_logo.png"; the URL must have at least two '/'-separated parts. An existing file is
	 * reused without downloading, so a changed image at the same path is not fetched again.
	 */
	public String makeImageLocal(String imageURL) {
		String[] parts = imageURL.split("/");
		String localFilename = parts[parts.length - 2] + "_" + parts[parts.length - 1];

		// Now see if it exists
		try {
			// getFileStreamPath points into the app's private files directory, the same place
			// openFileOutput writes.
			File localFile = getBaseContext().getFileStreamPath(localFilename);
			if (localFile.exists() == false) {
				// Download the image
				URL theURL = new URL(imageURL);
				URLConnection ucon = theURL.openConnection();
				InputStream is = ucon.getInputStream();
				BufferedInputStream bis = new BufferedInputStream(is, 8192);

				// Bytes are read one at a time into a growing buffer; the file is created only
				// after the whole download succeeds.
				ByteArrayBuffer baf = new ByteArrayBuffer(50);
				while (true) {
					int current = bis.read();
					if (current == -1) {
						break;
					}
					baf.append((byte) current);
				}
				bis.close();

				// Create local file
				FileOutputStream fos = openFileOutput(localFilename, MODE_PRIVATE);
				try {
					fos.write(baf.toByteArray());
				} finally {
					fos.close();
				}
			}
		} catch (IOException e) {
			// The name is returned even after a failure, so callers may receive a name with no
			// file behind it.
			GOLog("Main: makeImageLocal: Unable to copy file " + imageURL + " to " + localFilename + " : "
					+ e.toString());
		}

		return localFilename;
	}

	public boolean isLocationOverridden() {
		return locationOverridden;
	}

	public void setLocationOverridden(boolean locationOverridden) {
		this.locationOverridden = locationOverridden;
	}

	public String getTopicHash() {
		return topicHash;
	}

	public void setTopicHash(String topicHash) {
		this.topicHash = topicHash;
	}

	public int getTopicRow() {
		return topicRow;
	}

	public void setTopicRow(int topicRow) {
		this.topicRow = topicRow;
	}

	public boolean isRememberTopic() {
		return rememberTopic;
	}

	public void setRememberTopic(boolean rememberTopic) {
		this.rememberTopic = rememberTopic;
	}

	public String getBaseURL() {
		return baseURL;
	}

	public void setBaseURL(String baseURL) {
		this.baseURL = baseURL;
	}

	public String getAccessKey() {
		return accessKey;
	}

	public void setAccessKey(String accessKey) {
		this.accessKey = accessKey;
	}

	public String getOnlySite() {
		return onlySite;
	}

	public void setOnlySite(String onlySite) {
		this.onlySite = onlySite;
	}

	public boolean isSendLogs() {
		return sendLogs;
	}

	public void setSendLogs(boolean sendLogs) {
		this.sendLogs = sendLogs;
	}

	public String getLogStr() {
		return logStr.toString();
	}

	public int getDebugVersion() {
		return debugVersion;
	}

	public String getAppVersion() {
		return appVersion;
	}

	public String getAppName() {
		return appName;
	}

	public int getIconSize() {
		return iconSize;
	}

	public int getLogoHeight() {
		return logoHeight;
	}

	public void setDebugVersion(int debugVersion) {
		this.debugVersion = debugVersion;
	}

	// The device id with the phone number appended, as the server knows this device
	public String getDeviceIdentifier() {
		return deviceId;
	}

	public String getSiteInformation() {
		return siteInformation;
	}

	public void setSiteInformation(String siteInformation) {
		this.siteInformation = siteInformation;
	}

	public String getDisclaimer() {
		return disclaimer;
	}

	public void setDisclaimer(String disclaimer) {
		this.disclaimer = disclaimer;
	}

	public boolean isDisplayedDisclaimer() {
		return displayedDisclaimer;
	}

	public void setDisplayedDisclaimer(boolean displayedDisclaimer) {
		this.displayedDisclaimer = displayedDisclaimer;
	}

	public String getCityName() {
		return cityName;
	}

	public void setCityName(String cityName) {
		this.cityName = cityName;
	}

	public int getMinimumGPSAccuracy() {
		return minimumGPSAccuracy;
	}

	public void setMinimumGPSAccuracy(int minimumGPSAccuracy) {
		this.minimumGPSAccuracy = minimumGPSAccuracy;
	}

	public int getLockGPSAccuracy() {
		return lockGPSAccuracy;
	}

	public void setLockGPSAccuracy(int lockGPSAccuracy) {
		this.lockGPSAccuracy = lockGPSAccuracy;
	}

	public int getGeocodeMethod() {
		return geocodeMethod;
	}

	public void setGeocodeMethod(int geocodeMethod) {
		this.geocodeMethod = geocodeMethod;
	}

	public int getGPSLocked() {
		return gpsLocked;
	}

	public void setGPSLocked(int gpsLocked) {
		this.gpsLocked = gpsLocked;
	}

	public String getLastPhone() {
		return lastPhone;
	}

	public void setLastPhone(String lastPhone) {
		// Reformats by digit count: "5551234" becomes "555-1234" and "5551234567" becomes "(555)
		// 123-4567". Other lengths, such as an 11-digit number with a country code, are stored as
		// typed, not stripped.
		if (lastPhone == null)
			this.lastPhone = "";
		else {
			String justDigits = lastPhone.replaceAll("[^0-9]", "");
			if (justDigits.length() == 7)
				lastPhone = justDigits.substring(0, 3) + '-' + justDigits.substring(3, 7);
			else if (justDigits.length() == 10)
				lastPhone = "(" + justDigits.substring(0, 3) + ") " + justDigits.substring(3, 6) + "-"
						+ justDigits.substring(6, 10);

			this.lastPhone = lastPhone;
		}
	}

	public String getLastName() {
		return lastName;
	}

	public void setLastName(String lastName) {
		this.lastName = lastName;
	}

	public void setMultipleSites(GOSite[] multipleSites) {
		this.multipleSites = multipleSites;
	}

	public GOSite[] getMultipleSites() {
		return this.multipleSites;
	}

	public void setAllTopics(String[] allTopics) {
		this.allTopics = allTopics;
	}

	public String[] getAllTopics() {
		return allTopics;
	}

	public String getIconColor() {
		return iconColor;
	}

	public void setIconColor(String iconColor) {
		this.iconColor = iconColor;
	}

	public String getIconLabelTextColor() {
		return iconLabelTextColor;
	}

	public void setIconLabelTextColor(String iconLabelTextColor) {
		this.iconLabelTextColor = iconLabelTextColor;
	}

	public String getIconLabelBackgroundColor() {
		return iconLabelBackgroundColor;
	}

	/**
	 * Turns the alpha into two hex digits and puts it before the color, for example alpha 10 gives
	 * "0a" and "#000000" becomes "#0a000000". The color must start with '#', and the alpha must be
	 * 0 to 255 to stay two digits.
	 */
	public String getIconLabelBackgroundColorWithAlpha() {
		int alpha = iconLabelBackgroundAlpha;
		String strAlpha = Integer.toHexString(alpha);
		if (strAlpha.length() < 2)
			strAlpha = "0" + strAlpha;

		String clr = "#" + strAlpha + iconLabelBackgroundColor.substring(1);

		return clr;
	}

	public void setIconLabelBackgroundColor(String iconLabelBackgroundColor) {
		this.iconLabelBackgroundColor = iconLabelBackgroundColor;
	}

	public int getIconLabelBackgroundAlpha() {
		return iconLabelBackgroundAlpha;
	}

	public void setIconLabelBackgroundAlpha(int iconLabelBackgroundAlpha) {
		this.iconLabelBackgroundAlpha = iconLabelBackgroundAlpha;
	}

	public String getLogoBackgroundColor() {
		return logoBackgroundColor;
	}

	/**
	 * Same construction as the icon label version, for example alpha 0 with "#000000" gives
	 * "#00000000".
	 */
	public String getLogoBackgroundColorWithAlpha() {
		int alpha = logoBackgroundAlpha;
		String strAlpha = Integer.toHexString(alpha);
		if (strAlpha.length() < 2)
			strAlpha = "0" + strAlpha;

		String clr = "#" + strAlpha + logoBackgroundColor.substring(1);

		return clr;
	}

	public void setLogoBackgroundColor(String logoBackgroundColor) {
		this.logoBackgroundColor = logoBackgroundColor;
	}

	public int getLogoBackgroundAlpha() {
		return logoBackgroundAlpha;
	}

	public void setLogoBackgroundAlpha(int logoBackgroundAlpha) {
		this.logoBackgroundAlpha = logoBackgroundAlpha;
	}

	public String getButtonColor() {
		return buttonColor;
	}

	public void setButtonColor(String buttonColor) {
		this.buttonColor = buttonColor;
	}

	public String getButtonBorderColor() {
		return buttonBorderColor;
	}

	public void setButtonBorderColor(String buttonBorderColor) {
		this.buttonBorderColor = buttonBorderColor;
	}

	public String getButtonTextColor() {
		return buttonTextColor;
	}

	public void setButtonTextColor(String buttonTextColor) {
		this.buttonTextColor = buttonTextColor;
	}

	public String getBackgroundColor() {
		return backgroundColor;
	}

	public void setBackgroundColor(String backgroundColor) {
		this.backgroundColor = backgroundColor;
	}

	/**
	 * Used to set title to same color as used in the actionbar items
	 */
	public void setTitleColor(Activity activity) {
		// Needs a window that has the standard title view; its parent gets the button color and
		// the title text gets the button text color. Color.parseColor throws on a malformed
		// string.
		View title = activity.getWindow().findViewById(android.R.id.title);
		View titleBar = (View) title.getParent();
		titleBar.setBackgroundColor(Color.parseColor(getButtonColor()));

		activity.setTitleColor(Color.parseColor(getButtonTextColor()));
	}

	/**
	 * Used to set individual button or other view details as if they were
	 * styled by the web
	 * 
	 * @param view
	 */
	public void setBorderColor(View view) {

		// Pressed or focused views get a white box with the theme border; other states get a gray
		// border. The empty state set must be added last, because StateListDrawable uses the first
		// state that matches.
		GradientDrawable selGD = new GradientDrawable();
		selGD.setColor(0xffffffff);
		selGD.setCornerRadius(5);
		selGD.setStroke(2, Color.parseColor(getButtonBorderColor()));

		GradientDrawable normalGD = new GradientDrawable();
		normalGD.setColor(0xffffffff);
		normalGD.setCornerRadius(5);
		normalGD.setStroke(2, Color.parseColor("#d0d0d0"));

		StateListDrawable states = new StateListDrawable();
		states.addState(new int[] { android.R.attr.state_pressed }, selGD);
		states.addState(new int[] { android.R.attr.state_focused }, selGD);
		states.addState(new int[] {}, normalGD);
		view.setBackgroundDrawable(states);
	}

	public String getBackgroundImage() {
		return backgroundImage;
	}

	public void setBackgroundImage(String backgroundImage) {
		this.backgroundImage = backgroundImage;
	}

	public int getBackgroundAlpha() {
		return backgroundAlpha;
	}

	public void setBackgroundAlpha(int backgroundAlpha) {
		this.backgroundAlpha = backgroundAlpha;
	}

	public JSONArray getButtons() {
		return buttons;
	}

	public void setButtons(JSONArray buttons) {
		this.buttons = buttons;
	}

	public String getDefaultLocation() {
		return defaultLocation;
	}

	public void setDefaultLocation(String defaultLocation) {
		this.defaultLocation = defaultLocation;
	}

	public String getRegistrationId() {
		return registrationId;
	}

	public void setRegistrationId(String registrationId) {
		// Stamping the version here lets initData detect when a new app version needs a fresh
		// registration.
		this.registrationId = registrationId;
		this.registrationVer = getAppVersion();
	}

	public String getOldRegistrationId() {
		return oldRegistrationId;
	}

	public JSONArray getCurrentTopicAdditionalParameters() throws Exception {
		// Throws when allTopicsParms is null or has no entry for the current topic.
		return allTopicsParms.getJSONArray(topic);
	}

	/**
	 * The five built-in fields are held in their own state (description, name, email and phone),
	 * not in additionalFields.
	 */
	public boolean isSpecialParm(String obj) {
		// Built in options are not outputed unless they are needed (i.e. in the
		// list)
		return obj.equals("Message") || obj.equals("FirstName") || obj.equals("LastName") || obj.equals("Email")
				|| obj.equals("Phone");
	}

	public boolean topicHasParms(String topic) {
		// Counts fields that are not built-in, for example [Email, Phone] gives false and [Email,
		// Size] gives true; any exception, including a null allTopicsParms, gives false.
		try {
			JSONArray allAdditional;
			allAdditional = allTopicsParms.getJSONArray(topic);
			if (allAdditional != null) {
				int numParms = 0;
				for (int i = 0; i < allAdditional.length(); i++) {
					if (isSpecialParm(allAdditional.getJSONObject(i).getString("o")) == false)
						numParms++;
				}
				return numParms > 0;
			}
		} catch (Exception ex) {
		}
		return false;
	}

	public String getTopicAdditionalLabel(String topic) {
		// Shows the first non-built-in label cut at '(', adds ", ..." when another follows, and "
		// *" when one is required. For labels "Size (ft)" and "Color" the result is "Size , ...".
		// A label starting with '(' is kept whole because the cut needs an index above 0.
		if (topicHasParms(topic)) {
			JSONArray allAdditional;
			try {
				allAdditional = allTopicsParms.getJSONArray(topic);
			} catch (Exception e) {
				return "";
			}
			StringBuilder retStr = new StringBuilder("");
			for (int i = 0; i < allAdditional.length(); i++) {
				try {
					JSONObject curObj = allAdditional.getJSONObject(i);

					if (isSpecialParm(curObj.getString("o")) == false) {
						if (retStr.length() > 0) {
							retStr.append(", ...");
							break;
						}
						retStr.append(curObj.getString("l"));

						// Skip text beyond ( in a label
						int paranIndex = retStr.indexOf("(");
						if (paranIndex > 0)
							retStr.setLength(paranIndex);
					}

				} catch (Exception e) {
				}
			}

			if (topicHasAdditionalRequiredFields(topic))
				retStr.append(" *");

			return retStr.toString();
		}
		return "";
	}

	/**
	 * Looks up the label in the current topic, not one passed in; returns the first match, or ""
	 * when there is none or the topic has no fields.
	 */
	public String getAdditionalFieldLabel(String objName) {
		JSONArray allAdditional;
		try {
			allAdditional = allTopicsParms.getJSONArray(topic);
		} catch (Exception e) {
			return "";
		}
		String retStr = "";
		for (int i = 0; i < allAdditional.length(); i++) {
			try {
				JSONObject curObj = allAdditional.getJSONObject(i);

				if (curObj.getString("o").equals(objName)) {
					retStr = curObj.getString("l");
					break;
				}
			} catch (Exception e) {
			}
		}

		return retStr;
	}

	/**
	 * True only when the first matching field has "r" equal to 1; a missing topic or field gives
	 * false.
	 */
	public boolean getAdditionalFieldRequired(String objName) {
		JSONArray allAdditional;
		try {
			allAdditional = allTopicsParms.getJSONArray(topic);
		} catch (Exception e) {
			return false;
		}
		boolean ret = false;
		for (int i = 0; i < allAdditional.length(); i++) {
			try {
				JSONObject curObj = allAdditional.getJSONObject(i);

				if (curObj.getString("o").equals(objName)) {
					ret = (curObj.getInt("r") == 1);
					break;
				}
			} catch (Exception e) {
			}
		}

		return ret;
	}

	/**
	 * Only fields that are not built-in count, so a required Email alone gives false.
	 */
	public boolean topicHasAdditionalRequiredFields(String topic) {
		if (topicHasParms(topic)) {
			JSONArray allAdditional;
			try {
				allAdditional = allTopicsParms.getJSONArray(topic);
			} catch (Exception e) {
				return false;
			}
			if (allAdditional != null) {
				for (int i = 0; i < allAdditional.length(); i++) {
					try {
						JSONObject curObj = allAdditional.getJSONObject(i);

						if (isSpecialParm(curObj.getString("o")) == false && curObj.getInt("r") == 1)
							return true;

					} catch (Exception e) {
					}
				}

			}
		}
		return false;
	}

	/**
	 * Returns "" when nothing is missing. The TreeSet drops duplicates and sorts messages
	 * alphabetically, so they appear in text order, not check order, separated by blank lines.
	 */
	public String requiredFieldsNotEntered() {

		Set<String> errors = new TreeSet<String>();

		/** 
		 * Assorted generic checks that always apply for implied needed fields
		 */
		if (getTopic().length() == 0)
			errors.add("You must select an issue type");
		// The wording depends on whether a fixed site is configured.
		if (getIssueAddress().length() == 0) {
			if (getOnlySite().length() != 0)
				errors.add("Location not specified. Please select a location.");
			else
				errors.add("Location not specified. Please wait a bit longer for an accurate GPS location or manually enter your location");
		}
		// Either a photo or a comment is enough, except that the "Other" topic needs a comment in
		// any case.
		if (isHasPhoto() == false && getDescription().length() == 0)
			errors.add("You must enter a comment if you do not add a photo");
		if (getTopic().equals("Other") && getDescription().length() == 0)
			errors.add("You must enter a comment");

		/** 
		 * Check additional fields selected to see if any are missing
		 */
		JSONArray allAdditional = null;
		try {
			allAdditional = allTopicsParms.getJSONArray(topic);
		} catch (Exception e) {
		}
		if (allAdditional != null) {
			for (int i = 0; i < allAdditional.length(); i++) {
				try {
					JSONObject curObj = allAdditional.getJSONObject(i);

					if (curObj.getInt("r") == 1) {
						String objName = curObj.getString("o");
						// FirstName and LastName both check the single saved name, and the set
						// keeps just one message if both are required.
						if (objName.equals("FirstName") || objName.equals("LastName")) {
							if (getLastName().length() == 0)
								errors.add("You must enter your name on the contact form for this topic");
						} else if (objName.equals("Email")) {
							if (getLastEmail().length() == 0)
								errors.add("You must enter an email address for this topic");
						} else if (objName.equals("Phone")) {
							if (getLastPhone().length() == 0)
								errors.add("You must enter a phone number for this topic");
						} else {
							// getAdditionalField inserts "" for an unseen name as a side effect;
							// the "(Please Select)" placeholder also counts as empty.
							if (getAdditionalField(objName).length() == 0
									|| getAdditionalField(objName).equals("(Please Select)")) {

								// Colons are removed from the label, so "Size:" becomes "Size"; an
								// empty label gives a generic message.
								String curLabel = curObj.getString("l").replace(":", "");
								if (curLabel.length() == 0)
									errors.add("You must enter a required field");
								else {
									// An entry without a "d" key throws here and adds no message.
									int displayType = curObj.getInt("d");
									switch (displayType) {
									case 0:
										// Just a field, no picklist
										errors.add("You must enter the field: " + curLabel);
										break;
									case 1:
										// Picklist with single selection
										errors.add("You must select an item for the field: " + curLabel);
										break;
									default:
										// Picklist with multiple selection
										errors.add("You must select at least one item for the field: " + curLabel);
										break;
									}
								}
							}
						}
					}
				} catch (Exception e) {
				}
			}
		}
		// Messages are joined with a blank line between them.
		StringBuilder errStr = new StringBuilder("");
		for (Iterator<String> iterator = errors.iterator(); iterator.hasNext();) {
			if (errStr.length() > 0)
				errStr.append("\n\n");
			errStr.append(iterator.next());
		}
		/** 
		 * Return list of missing fields
		 */
		return errStr.toString();
	}

	/**
	 * Gets array of choices for named list, null if not loaded
	 */
	public String[] getPickList(String name) {
		// Returns a new array of the choices, or null when the list has not been downloaded yet.
		ArrayList<String> curList = pickLists.get(name);
		if (curList == null)
			return null;
		else {
			return curList.toArray(new String[0]);
		}
	}

	/**
	 * Gets the map of all additional field values
	 */
	public Map<String, String> getAllAdditionalFields() {
		// Returns the map itself, so changes made by the caller are what saveData persists.
		return additionalFields;
	}

	/**
	 * Returns the last chosen parameter value for the given parameter name. An
	 * empty string is stored and returned if none has been set
	 * 
	 * @param objName
	 *            : Parameter name to get
	 * @return String value set as a default
	 */
	public String getAdditionalField(String objName) {
		// An unseen name is stored with "" so later reads and saveData see the entry.
		if (additionalFields.containsKey(objName) == false)
			additionalFields.put(objName, "");
		return additionalFields.get(objName);
	}

	/**
	 * Sets the given parameter name to the passed in value
	 * 
	 * @param objName
	 *            : Parameter name to set
	 * @param value
	 *            : The parameter value to set
	 */
	public void setAdditionalField(String objName, String value) {
		additionalFields.put(objName, value);
	}

	/**
	 * Runs only when the topic has non-built-in fields. It gives every field of the topic an
	 * entry, collects the picklist names of non-built-in fields that are not loaded, and starts
	 * one download for all of them.
	 */
	public void checkTopicForAdditionalFields() {

		if (topicHasParms(topic)) {
			JSONArray allAdditional;
			try {
				allAdditional = allTopicsParms.getJSONArray(topic);
			} catch (Exception e) {
				return;
			}
			Set<String> listsNeeded = new TreeSet<String>();
			for (int i = 0; i < allAdditional.length(); i++) {
				try {
					JSONObject curObj = allAdditional.getJSONObject(i);

					// The field entry is created before "p" is read, so an entry without "p" still
					// gets its empty value.
					String curObjName = curObj.getString("o");
					if (additionalFields.containsKey(curObjName) == false)
						additionalFields.put(curObjName, "");

					String curPickName = curObj.getString("p");
					if (isSpecialParm(curObj.getString("o")) == false && curPickName.length() > 0
							&& pickLists.containsKey(curPickName) == false)
						listsNeeded.add(curPickName);

				} catch (Exception e) {
				}
			}

			/**
			 * Download any picklists this topic needs that are not loaded yet.
			 * The download is done in the background.
			 */
			if (listsNeeded.isEmpty() == false)
				new PickListServerHelper(listsNeeded);
		}
	}

	/**
	 * Looks through the list of picklists requested and if any are not loaded,
	 * get them
	 * 
	 * @param names
	 *            : Array of picklist names (may not need getting)
	 */
	public void needPickLists(String[] names) {
		// The set removes repeated names, so each missing list is requested once.
		Set<String> listsNeeded = new TreeSet<String>();
		for (int i = 0; i < names.length; i++) {
			if (pickLists.containsKey(names[i]) == false)
				listsNeeded.add(names[i]);
		}

		if (listsNeeded.isEmpty() == false)
			new PickListServerHelper(listsNeeded);
	}

	/**
	 * Private class used to download the picklists when they are needed.
	 * 
	 */
	private class PickListServerHelper implements RestClientInterface {
		/**
		 * The request is sent from the constructor. For {"Colors","Sizes"} the URL is
		 * baseURL?cmd=picklist&location=&name[]=Colors&name[]=Sizes.
		 */
		public PickListServerHelper(Set<String> needed) {

			StringBuilder url = new StringBuilder(getBaseURL() + "?cmd=picklist&location=");

			try {
				for (Iterator<String> iterator = needed.iterator(); iterator.hasNext();) {
					url.append("&name[]=");
					url.append(URLEncoder.encode(iterator.next(), UTF8));
				}
			} catch (UnsupportedEncodingException e) {
				e.printStackTrace();
			}

			// Set before sending and cleared in restResponse; the NewIssue screen can poll it
			// through isWaitingForPicklists.
			setWaitingForPicklists(true);

			RestClient getTopics = new RestClient();
			getTopics.connect(url.toString(), this);
		}

		@Override
		public void restResponse(JSONObject ret) {
			// The reply maps list names to arrays; each key is stored separately, and a key whose
			// value is not an array is skipped.
			for (Iterator<String> iterator = ret.keys(); iterator.hasNext();) {
				String curKey = iterator.next();
				try {
					JSONArray Jvalues = ret.getJSONArray(curKey);
					ArrayList<String> values = new ArrayList<String>(Jvalues.length());
					for (int i = 0; i < Jvalues.length(); i++) {
						values.add(Jvalues.getString(i));
					}
					pickLists.put(curKey, values);
				} catch (Exception ex) {
				}
			}

			setWaitingForPicklists(false);

			// Lets an open NewIssue screen rebuild its fields now that lists have arrived.
			NewIssue newIssueActivity = getNewIssueActivity();
			if (newIssueActivity != null) {
				newIssueActivity.onAdditionalInfoReady();
			}
		}

		@Override
		public void GOLog(String str) {
			// Forwards to the application's log so picklist messages share the same buffer.
			GORequestApp.this.GOLog(str);
		}
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public String getMessage() {
		return message;
	}

	public void setTagline(String tagline) {
		this.tagline = tagline;
	}

	public String getTagline() {
		return tagline;
	}

	public void setLogoFilename(String logoFilename) {
		this.logoFilename = logoFilename;
	}

	public String getLogoFilename() {
		return logoFilename;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDescription() {
		return description;
	}

	/**
	 * A non-empty topic seeds its field values and starts any needed picklist download.
	 */
	public void setTopic(String topic) {
		this.topic = topic;

		if (topic.equals("") == false)
			checkTopicForAdditionalFields();
	}

	public String getTopic() {
		return topic;
	}

	private ExistingIssues helper = null;

	public void setAppDirectory(String appDirectory) {
		this.appDirectory = appDirectory;
	}

	public String getAppDirectory() {
		return appDirectory;
	}

	public void setMainRunning(boolean mainRunning) {
		this.mainRunning = mainRunning;
	}

	public boolean isMainRunning() {
		return mainRunning;
	}

	private boolean mainRunning = false;

	/**
	 * Shared by the uncaught-exception handler installed in onCreate and by sendCrashToServer.
	 */
	private String crashURL = "https://reports.example/test1/androidcrash.php";

	/**
	 * Builds a form of time, file name, build details, location-provider state, phone number,
	 * email, versions, stack trace and log, then posts it. The system-service reads run on the
	 * calling thread, and only the post runs on the separate thread.
	 */
	public void sendCrashToServer(String stacktrace, String filename) {
		DefaultHttpClient httpClient = new DefaultHttpClient();

		HttpPost httpPost = new HttpPost(crashURL);

		List<NameValuePair> nvps = new ArrayList<NameValuePair>();

		SimpleDateFormat formatter = new SimpleDateFormat("MM.dd.yyyy hh:mm:ss");
		Date currentTime = new Date();
		String timestamp = formatter.format(currentTime);
		nvps.add(new BasicNameValuePair("time", timestamp));
		nvps.add(new BasicNameValuePair("filename", filename));
		nvps.add(new BasicNameValuePair("onlysite", onlySite));

		nvps.add(new BasicNameValuePair("build version", Build.VERSION.RELEASE));
		nvps.add(new BasicNameValuePair("build model", Build.MODEL));
		nvps.add(new BasicNameValuePair("build manufacturer", Build.MANUFACTURER));
		nvps.add(new BasicNameValuePair("build brand", Build.BRAND));
		nvps.add(new BasicNameValuePair("device id", getDeviceIdentifier()));

		// Each block has its own try, so a failure in one, such as no GPS provider, does not drop
		// the other fields.
		LocationManager mylm = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
		if (mylm != null) {
			try {
				@SuppressWarnings("deprecation")
				String allProviders = mylm.getProviders(true).toString();
				LocationProvider pro = mylm.getProvider(LocationManager.GPS_PROVIDER);
				String providerName = pro.getName();
				int accuracy = pro.getAccuracy();
				boolean requireCell = pro.requiresCell();
				boolean requireNet = pro.requiresNetwork();
				boolean requireSat = pro.requiresSatellite();
				String providerInfo = "All providers:" + allProviders + ", GPS Provider Name:" + providerName
						+ ", accuracy:" + accuracy + ", requireCell:" + requireCell + ", requireNet:" + requireNet
						+ ", requireSat:" + requireSat;
				nvps.add(new BasicNameValuePair("location providers", providerInfo));
			} catch (Exception ex) {
			}

			try {
				@SuppressWarnings("deprecation")
				List<String> allProviders = mylm.getProviders(true);
				int numProviders = allProviders.size();
				for (int i = 0; i < numProviders; i++) {
					// Adds each enabled provider's last fix together with its extras flattened as
					// "key:value, key:value"; an extra that is not a string reads as null and is
					// written as "null".
					Location l = mylm.getLastKnownLocation(allProviders.get(i));
					String res;
					if (l != null) {
						res = l.toString();
						Bundle b = l.getExtras();
						String bStr = "";
						if (b != null) {
							for (Iterator<String> si = b.keySet().iterator(); si.hasNext();) {
								String curKey = si.next();
								if (bStr.length() > 0)
									bStr += ", ";
								String bValue = b.getString(curKey);
								if (bValue == null)
									bValue = "null";
								bStr += curKey + ":" + bValue;
							}
						}
						res += ", bundle=" + bStr;
					} else
						res = "null";

					nvps.add(new BasicNameValuePair("location provider " + allProviders.get(i), res));
				}
			} catch (Exception ex) {
			}
		}

		String ph = "";
		try {
			TelephonyManager tMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			ph = tMgr.getLine1Number();
		} catch (Exception ex) {
		}
		nvps.add(new BasicNameValuePair("phone number", ph));
		nvps.add(new BasicNameValuePair("email", getLastEmail()));
		nvps.add(new BasicNameValuePair("app version", getAppVersion()));
		nvps.add(new BasicNameValuePair("debug version", String.valueOf(getDebugVersion())));
		nvps.add(new BasicNameValuePair("stacktrace", stacktrace));
		nvps.add(new BasicNameValuePair("log", logStr.toString()));

		// The post runs on a thread of its own, since callers may be on the UI thread, where the
		// network is refused; the caller waits for it, so a crash is sent before the process ends
		Thread sender = new Thread() {
			public void run() {
				try {
					// The form is URL-encoded as UTF-8 before the blocking execute.
					httpPost.setEntity(new UrlEncodedFormEntity(nvps, "UTF-8"));
					// execute is blocking
					httpClient.execute(httpPost);
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		};
		// join makes the caller wait until the post finishes or fails; an interrupt ends the wait
		// early.
		sender.start();
		try {
			sender.join();
		} catch (InterruptedException ex) {
		}
	}

	/**
	 * Store the phone number reported by the device, empty if none
	 * 
	 * @param realPhone
	 */
	public void setRealPhone(String realPhone) {
		// Stores null as "", so deviceId and crash reports use an empty phone number rather than
		// null.
		if (realPhone == null)
			this.realPhone = "";
		else
			this.realPhone = realPhone;
	}

	public String getRealPhone() {
		return realPhone;
	}

	/**
	 * Does the issue we are building have a photo associated with it
	 * 
	 * @param hasPhoto
	 *            : value to remember
	 */
	public void setHasPhoto(boolean hasPhoto) {
		this.hasPhoto = hasPhoto;
	}

	public boolean isHasPhoto() {
		return hasPhoto;
	}

	public void setPhotoOrgWidth(int photoOrgWidth) {
		this.photoOrgWidth = photoOrgWidth;
	}

	public int getPhotoOrgWidth() {
		return photoOrgWidth;
	}

	public void setPhotoOrgHeight(int photoOrgHeight) {
		this.photoOrgHeight = photoOrgHeight;
	}

	public int getPhotoOrgHeight() {
		return photoOrgHeight;
	}

	/**
	 * Remember the exif orientation for this photo
	 * 
	 * @param photoExifOrientation
	 */
	public void setPhotoExifOrientation(int photoExifOrientation) {
		// Stored for the issue being built; rotateBitmap takes the orientation as a parameter, not
		// from this field.
		this.photoExifOrientation = photoExifOrientation;
	}

	public int getPhotoExifOrientation() {
		return photoExifOrientation;
	}

	/**
	 * Set an int value that gets saved along with the photo orientation and
	 * width and height
	 * 
	 * @param photoButtonSampleSize
	 */
	public void setPhotoButtonSampleSize(int photoButtonSampleSize) {
		this.photoButtonSampleSize = photoButtonSampleSize;
	}

	public int getPhotoButtonSampleSize() {
		return photoButtonSampleSize;
	}

	/**
	 * If a video is being used, the file name of the video file
	 * 
	 * @param videoFileName
	 */
	public void setVideoFileName(String videoFileName) {
		this.videoFileName = videoFileName;
	}

	public String getVideoFileName() {
		return videoFileName;
	}

	/**
	 * When was the last time we did a site lookup?
	 * 
	 * @param siteTime
	 *            : milliseconds when site lookup happened
	 */
	public void setSiteTime(long siteTime) {
		// Written by getSiteForLocation before each request.
		this.siteTime = siteTime;
	}

	public long getSiteTime() {
		return siteTime;
	}

	/** 
	 * Are we still waiting to get additional information for the new issue form
	 */
	public boolean isWaitingForPicklists() {
		return waitingForPicklists;
	}

	public void setWaitingForPicklists(boolean waiting) {
		waitingForPicklists = waiting;
	}

	public NewIssue getNewIssueActivity() {
		return newIssueActivity;
	}

	public void setNewIssueActivity(NewIssue newIssueActivity) {
		// PickListServerHelper calls back the screen stored here; with null, picklist replies
		// notify no screen.
		this.newIssueActivity = newIssueActivity;
	}
}
