/*
 * Runs an HTTP request or reads a stream off the UI thread and hands the body to a
 * RestClientInterface callback as a JSONObject. Each connect overload stores the callback and
 * starts a new AsyncTask, and the URL overload wraps the URL in an HttpGet first. A JSON array
 * body from an HTTP request is wrapped under "results". Failures are logged through the callback,
 * which then gets an empty JSONObject, so it is always given a non-null object. The callback field
 * is shared and read only when a task finishes, so a later connect or setCallback changes who gets
 * a pending result.
 */
package com.torlafen.gorequest;

import android.os.AsyncTask;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A generic asynchronous REST client.
 */
public class RestClient {

	private RestClientInterface callback = null;
	/**
	 * A new task is created on every connect because an AsyncTask can be executed only once.
	 */
	private AsyncExecuteRest asyncExecuteRest = null;
	private AsyncStreamRest asyncStreamRest = null;

	public void connect(String URL, RestClientInterface ca) {

		callback = ca;
        HttpGet httpget = new HttpGet(URL);
        asyncExecuteRest = new AsyncExecuteRest();
        asyncExecuteRest.execute(httpget);
    }

	public void connect(HttpUriRequest post, RestClientInterface ca) {

		callback = ca;
        asyncExecuteRest = new AsyncExecuteRest();
        asyncExecuteRest.execute(post);
    }

	public void connect(InputStream is, RestClientInterface ca) {

		callback = ca;
        asyncStreamRest = new AsyncStreamRest();
        asyncStreamRest.execute(is);
    }

	public void setCallback(RestClientInterface ca) {
		callback = ca;
	}
	
    /**
     * Reads line by line through an 8192-character buffer. On a read error it logs and returns
     * what was read so far, and the stream is always closed. The callback may be null, in which
     * case errors are not logged.
     */
    public static String convertStreamToString(InputStream is, RestClientInterface callback) {
    	BufferedReader reader = new BufferedReader(new InputStreamReader(is), 8192);
    	StringBuilder sb = new StringBuilder();
    	String line = null;
    	try {
    		while ((line = reader.readLine()) != null) {
    			// Every line gets "\n" appended, so "a\r\nb" becomes "a\nb\n".
    			sb.append(line + "\n");
    		}
    	} catch (IOException e) {
			if (callback != null)
				callback.GOLog("RestClient: convertStreamToString: IOException:" + e.toString());
		} finally {
    		try {
				is.close();
			} catch (IOException e) {
				if (callback != null)
					callback.GOLog("RestClient: convertStreamToString: Close IOException:" + e.toString());
			}
    	}
    	return sb.toString();
    }

	// Performs an asynchronous REST operation
    private class AsyncExecuteRest extends AsyncTask<HttpUriRequest, Void, HttpResponse> {

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(HttpResponse response) {
        	HttpEntity httpEntity = null;
        	// A null response, from a failure in doInBackground, leaves the entity null, so the
        	// callback gets an empty JSONObject.
        	if (response != null)
        		httpEntity = response.getEntity();
        	JSONObject json = new JSONObject();
        	if (httpEntity != null) {
        		String result = "";
                try {
            		InputStream instream = httpEntity.getContent();
            		result = convertStreamToString(instream, callback);
    				// A parse failure skips instream.close(), but convertStreamToString has
    				// already closed the stream.
    				json = new JSONObject(result);
    				instream.close();
       		    } catch (ClientProtocolException e) {
    					if (callback != null)
    						callback.GOLog("AsyncExecuteRest: onPostExecute: ClientProtocolException:" + e.toString());
    		    } catch (IOException e) {
						if (callback != null)
							callback.GOLog("AsyncExecuteRest: onPostExecute: IOException:" + e.toString());
    		    } catch (JSONException e) {
    		    	// maybe it is an array
    		    	try {
    		    		// Example: "[1,2]" becomes {"results":[1,2]}; text that is neither an
    		    		// object nor an array is logged and an empty object is delivered.
    		    		JSONArray jsonArray = new JSONArray(result);
    		    		json.put("results", jsonArray);
    		    	} catch (JSONException e2) {
    					if (callback != null)
    						callback.GOLog("AsyncExecuteRest: onPostExecute: JSONException:" + e.toString() +
    							": result:" + result);
    		    	}
    		    }
            }
            // Called on success and failure alike, so the caller always gets a reply.
            if (callback != null)
        		callback.restResponse(json);
        }

        @Override
        protected HttpResponse doInBackground(HttpUriRequest... parameter) {
        	HttpResponse response = null;
            // A new client for each request; shutting down its connection manager in finally
            // releases its connections.
            HttpClient uploadClient = new DefaultHttpClient();
	        try {
	            // This runs on a background thread and returns null on failure. onPostExecute then
	            // runs on the UI thread, so the body is read in full here.
	            response = uploadClient.execute(parameter[0]);
	            // Buffering copies the body into memory before the connection manager is shut down
	            // in finally.
	            if (response.getEntity() != null)
	            	response.setEntity(new BufferedHttpEntity(response.getEntity()));
	        } catch (ClientProtocolException e) {
				if (callback != null)
					callback.GOLog("AsyncExecuteRest: doInBackground: ClientProtocolException:" + e.toString());
		    } catch (IOException e) {
				if (callback != null)
					callback.GOLog("AsyncExecuteRest: doInBackground: IOException:" + e.toString());
				// Drops a response whose body failed to buffer, so onPostExecute treats it as no
				// response.
				response = null;
		    } finally {
		    	uploadClient.getConnectionManager().shutdown();
		    }
            return response;
        }
    }
    
	private class AsyncStreamRest extends AsyncTask<InputStream, Void, JSONObject> {

        @Override
        protected void onProgressUpdate(Void... progress) {
        }

        @Override
        protected void onPostExecute(JSONObject json) {
            // Never null here, since doInBackground always returns an object.
            if (callback != null)
                callback.restResponse(json);
        }

        @Override
        protected JSONObject doInBackground(InputStream... parameter) {
    		String result = convertStreamToString(parameter[0], callback);
    		JSONObject json = new JSONObject();
    		try {
				// Unlike AsyncExecuteRest, an array body is not wrapped; it is logged and an empty
				// object is returned.
				json = new JSONObject(result);
			} catch (JSONException e) {
				if (callback != null)
					callback.GOLog("AsyncStreamRest: doInBackground: JSONException:" + e.toString() + ", result:" + result);
			}
			try {
				parameter[0].close();
			} catch (IOException e) {
				if (callback != null)
					callback.GOLog("AsyncStreamRest: doInBackground: IOException:" + e.toString());
			}
			return json;
        }
    }
}
