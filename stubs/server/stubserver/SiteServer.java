/*
 * Stand-in for the outside servers the app talks to, which can't be had here: the site server
 * (site lookup, pick lists, same-topic requests, new requests, geocoding), the Google geocoding
 * web service and the crash collector. One HTTP server on 127.0.0.1:80, and the same over TLS on
 * port 443, where alone the crash collector takes reports; stubs/hosts points the hostnames the app
 * names at it. It answers from its data in sites.json and from what it was sent.
 * Run alone: java -cp <test class path> stubserver.SiteServer
 */
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsExchange;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Loads sites.json once, when start() makes the single instance, then passes each request on
 * either port through one synchronized handle method, which picks the reply by path, so the stored
 * cases, the id counter and the remembered agency picks change one request at a time. The public
 * lists record requests, cases, crash reports and token changes for code in the same JVM to read,
 * and setStatus changes a case's status just as the operator path does.
 */
public class SiteServer {
	static final String HOST = "http://reports.example";
	static final File DIR = new File("stubs/server");
	// Gazetteer entries farther than this from a point don't answer for it
	static final double MAX_KM = 5;
	// The TLS key and certificate for reports.example, made by keytool on first start; the test JVM
	// trusts them as its trust store (pom.xml)
	static final File KEYSTORE = new File("target/stub-tls.p12");
	static final String PASS = "stubtls";

	/** A stored request, as city staff see it */
	public static class Case {
		public final String site, displayId;
		public volatile String status = "Open";
		public final Map<String, String> fields = new LinkedHashMap<String, String>();
		public final Map<String, byte[]> files = new LinkedHashMap<String, byte[]>();

		Case(String site, String displayId) {
			this.site = site;
			this.displayId = displayId;
		}
	}

	public final List<Case> cases = new ArrayList<Case>();
	public final List<Map<String, String>> crashReports = new ArrayList<Map<String, String>>();
	public final List<String[]> tokenChanges = new ArrayList<String[]>();
	// Every request's path and query, in order
	public final List<String> requests = new ArrayList<String>();
	// The agency each device last picked for a city that several serve
	private final Map<String, String> picked = new LinkedHashMap<String, String>();
	private final JSONObject data;
	private int nextId = 1001;
	private static SiteServer running;

	private SiteServer() throws Exception {
		data = new JSONObject(new String(Files.readAllBytes(new File(DIR, "sites.json").toPath()), StandardCharsets.UTF_8));
		HttpHandler handler = ex -> {
			try {
				handle(ex);
			} catch (Exception e) {
				e.printStackTrace();
				send(ex, 500, "text/plain", e.toString().getBytes(StandardCharsets.UTF_8));
			}
		};
		HttpServer http = HttpServer.create(new InetSocketAddress("127.0.0.1", 80), 0);
		http.createContext("/", handler);
		http.start();
		HttpsServer https = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(tls()));
		https.createContext("/", handler);
		https.start();
	}

	private static SSLContext tls() throws Exception {
		if (!KEYSTORE.isFile()) {
			KEYSTORE.getParentFile().mkdirs();
			new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair", "-keystore", KEYSTORE.getPath(),
					"-storetype", "PKCS12", "-storepass", PASS, "-alias", "reports.example", "-keyalg", "RSA", "-validity", "3650",
					"-dname", "CN=reports.example", "-ext", "SAN=dns:reports.example").inheritIO().start().waitFor();
		}
		KeyStore keys = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(KEYSTORE)) {
			keys.load(in, PASS.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(keys, PASS.toCharArray());
		SSLContext tls = SSLContext.getInstance("TLS");
		tls.init(kmf.getKeyManagers(), null, null);
		return tls;
	}

	/** The one server of this JVM, started on first use */
	public static synchronized SiteServer start() throws Exception {
		if (running == null)
			running = new SiteServer();
		return running;
	}

	public static void main(String[] args) throws Exception {
		start();
		System.out.println("stub server listening on 127.0.0.1:80 and 443");
	}

	/** Forgets the devices' picks of agencies, as for new devices */
	public synchronized void forgetPicks() {
		picked.clear();
	}

	/** The operator's command: city staff set a request's status */
	public synchronized boolean setStatus(String site, String displayId, String status) {
		for (Case c : cases)
			if (c.site.equals(site) && c.displayId.equals(displayId)) {
				c.status = status;
				return true;
			}
		return false;
	}

	private synchronized void handle(HttpExchange ex) throws Exception {
		String path = ex.getRequestURI().getPath();
		Map<String, List<String>> q = parse(ex.getRequestURI().getRawQuery());
		byte[] body = readAll(ex.getRequestBody());
		System.out.println("stub server: " + ex.getRequestMethod() + " " + ex.getRequestURI());
		requests.add(ex.getRequestURI().toString());
		if (path.equals("/site/getsite.php")) {
			if ("changetoken".equals(one(q, "cmd"))) {
				tokenChanges.add(new String[] { one(q, "old"), one(q, "new") });
				json(ex, new JSONObject());
			} else
				json(ex, siteForLocation(q));
		} else if (path.startsWith("/api/")) {
			JSONObject site = site(path.substring(5));
			String ctype = ex.getRequestHeaders().getFirst("Content-Type");
			if (ctype != null && ctype.startsWith("multipart/form-data"))
				json(ex, newCase(site, ctype, body));
			else
				api(ex, site, q);
		} else if (path.startsWith("/case/")) {
			String[] p = path.split("/");
			Case c = find(p[2], p[3]);
			if (c == null)
				send(ex, 404, "text/plain", "no such request".getBytes(StandardCharsets.UTF_8));
			else
				html(ex, "<h1>Request " + c.displayId + "</h1><p>" + c.fields.get("classificationText") + " at "
						+ c.fields.get("location") + "</p><p>Status: " + c.status + "</p>");
		} else if (path.startsWith("/site/pages/")) {
			html(ex, site(path.substring(12).replace(".html", "")).getString("siteInformation"));
		} else if (path.startsWith("/site/images/")) {
			File f = new File(DIR, "images/" + path.substring(13));
			if (f.isFile())
				send(ex, 200, "image/png", Files.readAllBytes(f.toPath()));
			else
				send(ex, 404, "text/plain", new byte[0]);
		} else if (path.equals("/maps/api/geocode/json")) {
			// Unlike the Google geocoding web service, no API key is checked and only latlng is
			// read; a missing latlng raises NumberFormatException here, which the handler turns
			// into a 500, where Google answers with status INVALID_REQUEST, and a point more than
			// MAX_KM from every gazetteer entry gives ZERO_RESULTS.
			String[] ll = one(q, "latlng").split(",");
			json(ex, googleReverse(nearest(Double.parseDouble(ll[0]), Double.parseDouble(ll[1]))));
		} else if (path.equals("/test1/androidcrash.php") && ex instanceof HttpsExchange) {
			Map<String, String> report = new LinkedHashMap<String, String>();
			for (Map.Entry<String, List<String>> e : parse(new String(body, StandardCharsets.UTF_8)).entrySet())
				report.put(e.getKey(), e.getValue().get(0));
			crashReports.add(report);
			send(ex, 200, "text/plain", "ok".getBytes(StandardCharsets.UTF_8));
		} else if (path.equals("/operator/status")) {
			boolean found = setStatus(one(q, "site"), one(q, "id"), one(q, "status"));
			send(ex, found ? 200 : 404, "text/plain", (found ? "ok" : "no such request").getBytes(StandardCharsets.UTF_8));
		} else
			send(ex, 404, "text/plain", new byte[0]);
	}

	private JSONObject siteForLocation(Map<String, List<String>> q) throws JSONException {
		String city = one(q, "city"), state = one(q, "state"), key = one(q, "key");
		List<JSONObject> served = new ArrayList<JSONObject>();
		JSONObject site = null;
		JSONArray sites = data.getJSONArray("sites");
		for (int i = 0; i < sites.length(); i++) {
			JSONObject s = sites.getJSONObject(i);
			if (s.getString("city").equalsIgnoreCase(city) && s.getString("state").equalsIgnoreCase(state)) {
				if (!s.has("key"))
					served.add(s);
				else if (s.getString("key").equals(key))
					site = s;
			}
		}
		String device = one(q, "deviceId") + "|" + city + "|" + state;
		if (one(q, "selectSite").length() > 0)
			picked.put(device, one(q, "selectSite"));
		if (one(q, "onlySite").length() > 0)
			site = site(one(q, "onlySite"));
		else if (picked.containsKey(device) && site == null)
			site = site(picked.get(device));
		else if (site == null && served.size() == 1)
			site = served.get(0);
		if (site == null && served.size() > 1)
			return new JSONObject().put("multipleSites", siteList(served));
		if (site == null)
			return new JSONObject().put("errorMsg", "No agency serves " + city + ", " + state + " yet.");

		JSONObject out = new JSONObject();
		for (String k : new String[] { "name", "tagline", "message", "siteInformation", "disclaimer", "iconColor",
				"iconLabelTextColor", "iconLabelBackgroundColor", "iconLabelBackgroundAlpha", "logoBackgroundColor",
				"logoBackgroundAlpha", "buttonColor", "buttonBorderColor", "buttonTextColor", "backgroundColor",
				"backgroundImage", "backgroundAlpha", "defaultLocation", "minimumGPSAccuracy", "lockGPSAccuracy",
				"geocodeMethod", "sendLogs" })
			if (site.has(k))
				out.put(k, site.get(k));
		out.put("buttons", new JSONArray(site.getJSONArray("buttons").toString()));
		out.put("logo", HOST + "/site/images/" + site.getString("logo"));
		out.put("url", HOST + "/api/" + site.getString("site"));
		JSONObject topics = site.getJSONObject("topics");
		String topicHash = Integer.toHexString(topics.toString().hashCode());
		if (topicHash.equals(one(q, "hash")))
			out.put("count", 0);
		else {
			out.put("count", topics.length());
			out.put("topicHash", topicHash);
			out.put("topics", topics.names());
			out.put("topicParms", topics);
		}
		served.clear();
		for (int i = 0; i < sites.length(); i++) {
			JSONObject s = sites.getJSONObject(i);
			if (!s.has("key") && s.getString("city").equals(site.getString("city")))
				served.add(s);
		}
		if (served.size() > 1)
			out.put("multipleSites", siteList(served));

		// The statuses of the requests the app tracks
		JSONArray requests = new JSONArray();
		Pattern p = Pattern.compile("requests\\[(\\d+)\\]\\[site\\]");
		for (String k : q.keySet()) {
			Matcher m = p.matcher(k);
			if (m.matches()) {
				Case c = find(q.get(k).get(0), one(q, "requests[" + m.group(1) + "][id]"));
				if (c != null)
					requests.put(new JSONObject().put("site", c.site).put("id", c.displayId).put("status", c.status));
			}
		}
		out.put("requests", requests);
		return out;
	}

	private JSONArray siteList(List<JSONObject> sites) throws JSONException {
		JSONArray list = new JSONArray();
		for (JSONObject s : sites)
			list.put(new JSONObject().put("name", s.getString("name")).put("site", s.getString("site")));
		return list;
	}

	private void api(HttpExchange ex, JSONObject site, Map<String, List<String>> q) throws Exception {
		String cmd = one(q, "cmd");
		if (cmd.equals("picklist")) {
			JSONObject out = new JSONObject();
			List<String> names = q.get("name[]");
			for (int i = 0; names != null && i < names.size(); i++)
				if (data.getJSONObject("pickLists").has(names.get(i)))
					out.put(names.get(i), data.getJSONObject("pickLists").getJSONArray(names.get(i)));
			json(ex, out);
		} else if (cmd.equals("samerequests")) {
			JSONArray out = new JSONArray();
			for (Case c : cases)
				if (c.site.equals(site.getString("site")) && !c.status.startsWith("Closed")
						&& one(q, "classificationText").equals(c.fields.get("classificationText"))
						&& c.fields.containsKey("locationCoord")) {
					String[] ll = c.fields.get("locationCoord").split(",");
					out.put(new JSONObject().put("location", c.fields.get("location")).put("locationCoord", ll[0] + "," + ll[1]));
				}
			send(ex, 200, "application/json", out.toString().getBytes(StandardCharsets.UTF_8));
		} else if (cmd.equals("geocode")) {
			String line = one(q, "location").split(",")[0].trim();
			JSONObject out = new JSONObject().put("status", "ZERO_RESULTS");
			JSONArray gaz = data.getJSONArray("gazetteer");
			for (int i = 0; i < gaz.length(); i++) {
				JSONObject g = gaz.getJSONObject(i);
				if (g.getString("line").equalsIgnoreCase(line)) {
					out = new JSONObject().put("status", "OK").put("latitude", g.getDouble("lat"))
							.put("longitude", g.getDouble("lng")).put("addressline", g.getString("line") + ", " + g.getString("city"));
					break;
				}
			}
			json(ex, out);
		} else if (cmd.equals("reverseGeocode")) {
			JSONObject g = nearest(Double.parseDouble(one(q, "lat")), Double.parseDouble(one(q, "lng")));
			if (g == null)
				json(ex, new JSONObject().put("status", "ZERO_RESULTS"));
			else
				json(ex, new JSONObject().put("status", "OK").put("country", g.getString("country"))
						.put("locality", g.getString("city")).put("subadminarea", g.getString("county"))
						.put("adminarea", g.getString("state")).put("addressline", g.getString("line")));
		} else
			json(ex, new JSONObject().put("error", 1).put("errorStr", "Unknown command " + cmd));
	}

	private JSONObject newCase(JSONObject site, String ctype, byte[] body) throws JSONException {
		Case c = new Case(site.getString("site"), String.valueOf(nextId));
		// multipart/form-data: the parts between the boundaries, each headers, a blank line, content
		String all = new String(body, StandardCharsets.ISO_8859_1);
		String boundary = "--" + ctype.substring(ctype.indexOf("boundary=") + 9);
		for (String part : all.split(Pattern.quote(boundary))) {
			int split = part.indexOf("\r\n\r\n");
			if (split < 0)
				continue;
			String headers = part.substring(0, split);
			String content = part.substring(split + 4, part.length() - 2);
			Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
			if (!name.find())
				continue;
			byte[] bytes = content.getBytes(StandardCharsets.ISO_8859_1);
			if (headers.contains("filename="))
				c.files.put(name.group(1), bytes);
			else
				c.fields.put(name.group(1), new String(bytes, StandardCharsets.UTF_8));
		}
		if (!c.fields.containsKey("classificationText") || c.fields.get("classificationText").length() == 0
				|| !c.fields.containsKey("description"))
			return new JSONObject().put("error", 1).put("errorStr", "An issue type and a description are required");
		if (!site.getJSONObject("topics").has(c.fields.get("classificationText")))
			return new JSONObject().put("error", 1).put("errorStr", "Unknown issue type " + c.fields.get("classificationText"));
		nextId++;
		cases.add(c);
		String url = HOST + "/case/" + c.site + "/" + c.displayId;
		JSONObject out = new JSONObject().put("error", 0).put("displayId", c.displayId).put("url", url)
				.put("site", c.site).put("status", c.status);
		if (site.optString("msg").length() > 0)
			out.put("msg", site.getString("msg") + c.displayId);
		out.put("fbName", site.getString("name")).put("fbCaption", c.fields.get("classificationText"))
				.put("fbDescription", c.fields.get("description")).put("fbPicture", HOST + "/site/images/" + site.getString("logo"))
				.put("fbLink", url).put("fbShareMsg", "");
		return out;
	}

	/**
	 * Builds a reply in the shape of Google's reverse geocoding JSON, but with at most one result
	 * and no geometry, place id or result types, where Google can list several results for one
	 * point.
	 */
	private JSONObject googleReverse(JSONObject g) throws JSONException {
		if (g == null)
			return new JSONObject().put("status", "ZERO_RESULTS").put("results", new JSONArray());
		JSONArray comps = new JSONArray();
		comps.put(component(g.getString("number"), g.getString("number"), "street_number"));
		comps.put(component(g.getString("street"), g.getString("street"), "route"));
		comps.put(component(g.getString("city"), g.getString("city"), "locality"));
		comps.put(component(g.getString("county"), g.getString("county"), "administrative_area_level_2"));
		comps.put(component(g.getString("state"), g.getString("stateCode"), "administrative_area_level_1"));
		comps.put(component(g.getString("country"), g.getString("country"), "country"));
		JSONObject result = new JSONObject().put("address_components", comps).put("formatted_address",
				g.getString("line") + ", " + g.getString("city") + ", " + g.getString("stateCode"));
		return new JSONObject().put("status", "OK").put("results", new JSONArray().put(result));
	}

	/**
	 * Every component here carries the type "political" besides its own, whereas Google tags
	 * street_number and route components with their own type alone.
	 */
	private JSONObject component(String longName, String shortName, String type) throws JSONException {
		return new JSONObject().put("long_name", longName).put("short_name", shortName)
				.put("types", new JSONArray().put(type).put("political"));
	}

	/** The gazetteer entry nearest to a point, null when none is within MAX_KM */
	private JSONObject nearest(double lat, double lng) throws JSONException {
		JSONArray gaz = data.getJSONArray("gazetteer");
		JSONObject best = null;
		double bestKm = MAX_KM;
		for (int i = 0; i < gaz.length(); i++) {
			JSONObject g = gaz.getJSONObject(i);
			double dy = (g.getDouble("lat") - lat) * 111.2;
			double dx = (g.getDouble("lng") - lng) * 111.2 * Math.cos(Math.toRadians(lat));
			double km = Math.sqrt(dx * dx + dy * dy);
			if (km <= bestKm) {
				best = g;
				bestKm = km;
			}
		}
		return best;
	}

	private JSONObject site(String code) throws JSONException {
		JSONArray sites = data.getJSONArray("sites");
		for (int i = 0; i < sites.length(); i++)
			if (sites.getJSONObject(i).getString("site").equals(code))
				return sites.getJSONObject(i);
		throw new JSONException("no site " + code);
	}

	private Case find(String site, String displayId) {
		for (Case c : cases)
			if (c.site.equals(site) && c.displayId.equals(displayId))
				return c;
		return null;
	}

	private static String one(Map<String, List<String>> q, String name) {
		List<String> v = q.get(name);
		return v == null ? "" : v.get(0);
	}

	private static Map<String, List<String>> parse(String query) {
		Map<String, List<String>> q = new LinkedHashMap<String, List<String>>();
		if (query == null)
			return q;
		for (String pair : query.split("&")) {
			if (pair.length() == 0)
				continue;
			int eq = pair.indexOf('=');
			String k = URLDecoder.decode(eq < 0 ? pair : pair.substring(0, eq), StandardCharsets.UTF_8);
			String v = eq < 0 ? "" : URLDecoder.decode(pair.substring(eq + 1), StandardCharsets.UTF_8);
			q.computeIfAbsent(k, x -> new ArrayList<String>()).add(v);
		}
		return q;
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	private static void json(HttpExchange ex, JSONObject o) throws IOException {
		send(ex, 200, "application/json", o.toString().getBytes(StandardCharsets.UTF_8));
	}

	private static void html(HttpExchange ex, String body) throws IOException {
		send(ex, 200, "text/html", ("<html><body>" + body + "</body></html>").getBytes(StandardCharsets.UTF_8));
	}

	private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
		OutputStream os = ex.getResponseBody();
		os.write(body);
		os.close();
	}
}
