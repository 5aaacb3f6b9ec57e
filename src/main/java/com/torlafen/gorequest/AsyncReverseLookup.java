/*
 * Resolves a latitude and longitude to an Address off the UI thread and hands it, or null, to a
 * callback. The constructor starts an AsyncTask at once. doInBackground chooses between the Google
 * geocode JSON service and the GO server reverseGeocode command. onPostExecute logs the result and
 * calls whichever callback is set at that moment. Both lookups read the whole response body, parse
 * it as JSON and fill a new Address in the default locale. Network and JSON errors are caught and
 * either ignored or logged, not thrown to the caller.
 */
package com.torlafen.gorequest;

import android.content.Context;
import android.location.Address;
import android.location.Location;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncReverseLookup
 * 
 * Asynchronously resolve a location's address
 *  
 * Uses the Google geocode REST service, or the GO server reverseGeocode
 * command when the geocode method is set to 1. The result is handed to the
 * AsyncReverseLookupInterface callback.
 **/
 

public class AsyncReverseLookup {
	
	/**
	 * Supplies the geocode method, base URL, device identifier and logging used by the task.
	 */
	private GORequestApp ad;
	/**
	 * Read only when the task finishes, so setCallback called before then redirects the result,
	 * and null drops it.
	 */
	private AsyncReverseLookupInterface callback; // interface to connect to calling class
	private AsyncReverseLookupTask asyncReverseLookupTask;
	private Context context; // who is calling this code

	/**
	 * The task starts here, with latitude at index 0 and longitude at index 1 of the task
	 * parameters; loc must be non-null because its toString is logged first.
	 */
	public AsyncReverseLookup(Context rcontext, GORequestApp rad, AsyncReverseLookupInterface rcallback, Location loc) {
		context = rcontext;
		ad = rad;
		callback = rcallback;
		
		ad.GOLog("AsyncReverseLookup: ctor: Reverse geocode on: "+loc.toString());
		asyncReverseLookupTask = new AsyncReverseLookupTask();
		asyncReverseLookupTask.execute(new Double[] {loc.getLatitude(),loc.getLongitude()} );
	}
	
	public void setCallback(AsyncReverseLookupInterface rcallback) {
		callback = rcallback;
	}

	/**
	 * Reverse geocodes in the background and passes the result to the
	 * callback, if any
	 */

	private class AsyncReverseLookupTask extends AsyncTask<Double, Void, Address>{

		protected void onProgressUpdate(Void... progress) {
		}

		/**
		 * Runs on the UI thread after doInBackground, so the callback may touch views.
		 */
		protected void onPostExecute(final Address result) {
	        
			if (result != null) {
				ad.GOLog("AsyncReverseLookup: onPostExecute: Geocode returns with "+result.toString());
			} else {
				ad.GOLog("AsyncReverseLookup: onPostExecute: Geocode returns with null");
			}
			if (callback != null) {
				callback.updateLocation(result); // result may be null
			}
		}	

		/**
		 * With method 2 and a base URL set, the REST service is tried first and the GO server only
		 * if it yields null. With method 1 and a base URL set, only the GO server is asked. With
		 * an empty base URL, only the REST service is used, whatever the method.
		 */
		protected Address doInBackground(Double ... parameter) {
			Address retAddress = null;
			
			// geocode method == 1, means use GORequest API, else try the REST service first
			if(ad.getGeocodeMethod() != 1 || ad.getBaseURL().equals("")) {
				// Null here covers a non-OK status, an unreadable body and a failed request alike.
				retAddress = backupReverseGeocode(parameter[0],parameter[1]);
				// A REST hit ends the work; otherwise control falls through to the GO server step.
				if(retAddress != null)
					return retAddress;
			}
			
			// fall back to the GO server when a base URL is set
			retAddress = ad.getBaseURL().equals("") ? null : goReverseGeocode(parameter[0],parameter[1]);
			return retAddress;
		}
			
		
		/**
		 * Fills country code, locality, sub-admin area, admin area and a street line from the
		 * first result's address components.
		 */
		protected Address backupReverseGeocode(double latitude, double longitude ) {
			// Coordinates are appended as Java doubles, so 47.6 and -122.3 give
			// latlng=47.6,-122.3.
			String url = "http://maps.google.com/maps/api/geocode/json?latlng="+latitude + "," + longitude+ "&sensor=false";
			HttpGet httpGet = new HttpGet(url);
			
			HttpClient httpclient = new DefaultHttpClient();
			
			// Execute the GET call and obtain the response
			HttpResponse getResponse;
			
			StringBuilder builder = new StringBuilder();
			
			// Request errors are ignored and leave the builder empty; new JSONObject("") then
			// throws JSONException, which the parse block below logs, returning null.
			try {
				getResponse = httpclient.execute(httpGet);
		        HttpEntity entity = getResponse.getEntity();
				
		        // The body is decoded as UTF-8 and copied one char at a time.
		        Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
		        int b;
		        while ((b = stream.read()) != -1) {
		            builder.append((char) b);
		        }
		        stream.close();
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			// Runs whether the read succeeded or hit a caught exception, releasing the client's
			// connections.
			httpclient.getConnectionManager().shutdown();
			        
			JSONObject json = new JSONObject();
			Address retAddress = null;
			
			try {
				json = new JSONObject(builder.toString());
				String status = json.getString("status");
				// Any other status, such as ZERO_RESULTS, is logged and gives null.
				if(status.compareTo("OK")==0) {
					JSONArray results = json.getJSONArray("results");
					ad.GOLog("AsyncReverseLookup: backupReverseGeocode: REST API returned with "+results.length()+" items");
					// An empty results array throws here and ends in the null path below.
					JSONObject item = results.getJSONObject(0);
					retAddress = new Address(Locale.getDefault());
					String streetNumber = "";
					String streetName = "";
					
					JSONArray address_components = item.getJSONArray("address_components");
					for(int i=0; i < address_components.length(); i++) {
						JSONObject compObject = address_components.getJSONObject(i);
							// Only the first type decides the field: a component typed
							// ["locality","political"] sets the locality.
							JSONArray typeArray = compObject.getJSONArray("types"); // only grab the first match
							String type = typeArray.getString(0);
							if(type.equals("country")) {
								retAddress.setCountryCode(compObject.getString("short_name"));
							} else if(type.equals("locality")) {
								retAddress.setLocality(compObject.getString("short_name"));
							} else if(type.equals("administrative_area_level_2")) {
							    	retAddress.setSubAdminArea(compObject.getString("short_name"));
							} else if(type.equals("administrative_area_level_1")) {
								// The state-level area keeps long_name; the other fields except
								// street number take short_name.
								retAddress.setAdminArea(compObject.getString("long_name"));
							} else if(type.equals("street_number")) {
								streetNumber = compObject.getString("long_name");
							} else if(type.equals("route")) {
								streetName = compObject.getString("short_name");
							}																				
					}
					
					// Number 12 and route Main St give "12 Main St"; with no number, " Main St" is
					// trimmed to "Main St"; with neither, the line is empty.
					String adressStr = streetNumber + " " + streetName;
					adressStr = adressStr.trim();
					retAddress.setAddressLine(0,adressStr);
					ad.GOLog("AsyncReverseLookup: backupReverseGeocode: Rest API returns address:"+retAddress);
				} else {
					ad.GOLog("AsyncReverseLookup: backupReverseGeocode: REST Return status "+json.getString("status"));
				}	
 			} catch (JSONException e1) {
 				ad.GOLog("AsyncReverseLookup: backupReverseGeocode: REST returned exception: "+e1.toString()); 	 
 				// Discards an Address that was created before a later key was missing, so a parse
 				// failure yields null.
 				retAddress = null;
			}
			return retAddress;
		}
		
		/**
		 * Asks the GO server, which returns a flat JSON object with status, country, locality,
		 * subadminarea, adminarea and addressline keys.
		 */
		protected Address goReverseGeocode(double latitude, double longitude ) {
			
			String url = null;
			Address retAddress = null;
			
			ad.GOLog("AsyncReverseLookup: goReverseGeocode: trying GO server");
			try {
				url = ad.getBaseURL() + "?cmd=reverseGeocode&lat=" + latitude+"&lng=" +longitude+"&deviceId=" +
						URLEncoder.encode(ad.getDeviceIdentifier(),"UTF-8");
			} catch (UnsupportedEncodingException e) {
				ad.GOLog("AsyncReverseLookup: goReverseGeocode: urlencode failed: "+e.getMessage());
				// Gives null without making any request.
				return(retAddress);
			}
			HttpGet httpGet = new HttpGet(url);
			
			HttpClient httpclient = new DefaultHttpClient();
			
			// Execute the GET call and obtain the response
			HttpResponse getResponse;
			
			StringBuilder builder = new StringBuilder();
			
			try {
				getResponse = httpclient.execute(httpGet);
		        HttpEntity entity = getResponse.getEntity();
				
		        Reader stream = new InputStreamReader(entity.getContent(), "UTF-8");
		        int b;
		        while ((b = stream.read()) != -1) {
		            builder.append((char) b);
		        }
		        stream.close();
			} catch (ClientProtocolException e) {
			} catch (IOException e) {
			}
			httpclient.getConnectionManager().shutdown();
			        
			JSONObject json = new JSONObject();
			
			try {
				// As in the REST lookup, an empty body from a failed request makes this throw and
				// be logged.
				json = new JSONObject(builder.toString());
				String status = json.getString("status");
				if(status.compareTo("OK")==0) {
					retAddress = new Address(Locale.getDefault());
					retAddress.setCountryCode(json.getString("country"));
					retAddress.setLocality(json.getString("locality"));
					retAddress.setSubAdminArea(json.getString("subadminarea"));
					retAddress.setAdminArea(json.getString("adminarea"));
					retAddress.setAddressLine(0,json.getString("addressline"));
					ad.GOLog("AsyncReverseLookup: goReverseGeocode: GO Reverse Lookup returns address:"+retAddress);
				}	
 			} catch (JSONException e1) {
				ad.GOLog("AsyncReverseLookup: goReverseGeocode: GO reverse geocode returned exception:"+e1.toString());
 			}
			

			return retAddress;
		}
	}

}
