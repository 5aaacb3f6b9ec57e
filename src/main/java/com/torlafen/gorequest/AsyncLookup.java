package com.torlafen.gorequest;

import android.content.Context;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * AsyncLookup
 * 
 * Geocode an address
 *  
 * Uses the built in Android geocoder, or the GO server geocode command
 * when the geocode method is set to 1. The result is handed to the
 * AsyncLookupInterface callback.
 **/
 

public class AsyncLookup {

	private GORequestApp ad;
	private AsyncLookupInterface callback; // interface to connect to calling class
	private AsyncLookupTask asyncLookupTask;
	private Context context; // who is calling this code

	/**
	 * The lookup starts in the constructor. The result goes to whichever callback is set when it
	 * finishes.
	 */
	public AsyncLookup(Context rcontext, GORequestApp rad, AsyncLookupInterface rcallback, String addressStr) {
		context = rcontext;
		ad = rad;
		callback = rcallback;

		ad.GOLog("AsyncLookup: ctor:  geocode on: "+addressStr);
		asyncLookupTask = new AsyncLookupTask();
		asyncLookupTask.execute(new String[] {addressStr} );
	}

	/**
	 * Replacing or nulling the callback before completion redirects or drops the result.
	 */
	public void setCallback(AsyncLookupInterface rcallback) {
		callback = rcallback;
	}

	/**
	 * Geocodes in the background and passes the result to the callback, if any
	 */

	private class AsyncLookupTask extends AsyncTask <String, Void, Address> {

		protected void onProgressUpdate(Void... progress) {
		}

		/**
		 * Runs on the UI thread. result is null when nothing was found or a step failed.
		 */
		protected void onPostExecute(Address result) {

			if (result != null) {
				ad.GOLog("AsyncReverseLookup: onPostExecute: Geocode returns with " + result.toString());
			} else {
				ad.GOLog("AsyncReverseLookup: onPostExecute: Geocode returns with null");
			}
			
			if (callback != null) {
				callback.updateAddress(result); // result may be null
			}
		}

		protected Address doInBackground(String ... parameter) {
			Address retAddress = null;
			
			// geocode method == 1, means use GORequest API, else by default use the Android built in geocoder
			if(ad.getGeocodeMethod() != 1) {
				Geocoder gc = new Geocoder(context);
				String fullAddress = parameter[0];
				// A comma-free address gets a city appended. "12 Main St" becomes "12 Main St,"
				// plus the city name when only one site is set, or plus the site city and state
				// otherwise.
				if(!fullAddress.contains(","))
					if(ad.getOnlySite().length()>0)
						fullAddress = fullAddress + "," + ad.getCityName();
					else
						fullAddress = fullAddress + "," + ad.getSiteCity()+","+ad.getSiteState();
				ad.GOLog("AsyncLookup: doInBackground: calling built-in geocoder for " + fullAddress);

				try {
					// Asks for at most one match.
					List<Address> addresses = gc.getFromLocationName(fullAddress, 1);
					if (addresses.size() > 0) {
						retAddress = addresses.get(0);
						ad.GOLog("AsyncLookup: doInBackground: geocode returned: " + retAddress.toString());
					} else {
						ad.GOLog("AsyncLookup: doInBackground: Address not found with lookup of '"+fullAddress+"' return 0 hits");
					}
				} catch (Exception e) {
					ad.GOLog("AsyncLookup: doInBackground: Address lookup, geocode exception:" + e.toString());
				}
			} else {
				String url = null;
				try {
					// The location and device id are both URL-encoded as UTF-8.
					url = (ad.getBaseURL() + "?cmd=geocode&location=" +
						URLEncoder.encode(parameter[0], "UTF-8") + "&deviceId=" +
						URLEncoder.encode(ad.getDeviceIdentifier(),"UTF-8"));
				} catch (UnsupportedEncodingException e) {
					e.printStackTrace();
				}
				ad.GOLog("AsyncLookup: doInBackground: calling GO server for " + parameter[0]+", url:"+url);
			
				HttpGet httpGet = new HttpGet(url);
				
				HttpClient httpclient = new DefaultHttpClient();
				
				// Execute the GET call and obtain the response
				HttpResponse getResponse;
				
				StringBuilder builder = new StringBuilder();
				// Network errors are ignored. The empty body then fails JSON parsing below and is
				// only logged. The body is read as UTF-8.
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
					json = new JSONObject(builder.toString());
					String status = json.getString("status");
					// Only status "OK" builds an address, from the latitude, longitude and
					// addressline keys.
					if(status.compareTo("OK")==0) {
						retAddress = new Address(Locale.getDefault());
						retAddress.setLatitude(json.getDouble("latitude"));
						retAddress.setLongitude(json.getDouble("longitude"));
						retAddress.setAddressLine(0,json.getString("addressline"));
						ad.GOLog("AsyncLookup: doInBackground: GO Lookup returns address:"+retAddress);
					}	
	 			} catch (JSONException e1) {
	 				ad.GOLog("AsyncLookup: doInBackground: GO  geocode returned exception:"+e1.toString()+", for json:"+builder.toString());
				}
			}
			
			return retAddress;
		}

	}

}
