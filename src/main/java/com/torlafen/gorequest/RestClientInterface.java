package com.torlafen.gorequest;

import org.json.JSONObject;

/**
 * Callback of RestClient: the JSON answer, never null, on the UI thread, and the log of the
 * request's errors.
 */
public interface RestClientInterface {
	public void restResponse(JSONObject ret);

	public void GOLog(String str);
}
