/*
 * Sends requests to the puzzle-walk web service through one shared asynchronous HTTP client and
 * turns the JSON replies into calls on a BaladenigmWebServicesHandler. Callers use the singleton
 * from getInstance. checkCode verifies an access code, and connectAndGetGames logs in and fetches
 * the user's walks. Both build a slash-separated path ending with the device's OpenUDID. The
 * static get and post prepend BASE_URL, and get logs only the first path segment.
 */
package com.quavadex.baladenigm.logic;

import android.util.Log;

import com.oblavan.base.Settings;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.openudid.OpenUDID_manager;

public class BaladenigmWebServices {
	private static final BaladenigmWebServices INSTANCE = new BaladenigmWebServices();

	public static String BASE_URL = "http://www.puzzle-walks.example/";

 	/**
 	 * One client shared by every request from both static helpers.
 	 */
 	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		String final_url = getAbsoluteUrl(url);
		// path segments may carry credentials, so only the endpoint is logged
		String endpoint = String.valueOf(url);
		// Keeps the text before the first slash, so for "iphoneconnec/a%40b/pw/id" the log shows
		// BASE_URL followed by "iphoneconnec"; a url without a slash is logged whole.
		int end = endpoint.indexOf('/');
		if (end >= 0) {
			endpoint = endpoint.substring(0, end);
		}
		Log.d("BALADENIGM", "url="+BASE_URL+endpoint);
	    client.get(final_url, params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
	    client.post(getAbsoluteUrl(url), params, responseHandler);
	}

	
	private static String getAbsoluteUrl(String relativeUrl) {
	    // Plain concatenation: BASE_URL already ends with a slash, so relative urls are given
	    // without a leading one.
	    return BASE_URL + relativeUrl;
	}

	private static String encodePathSegment(String segment) {
		try {
			// URLEncoder uses form encoding, where a space becomes "+"; swapping it for %20 suits
			// a path segment, e.g. "a b@c" becomes "a%20b%40c". A literal plus was already turned
			// into %2B, so only spaces are affected.
			return URLEncoder.encode(String.valueOf(segment), "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return String.valueOf(segment);
		}
	}
	
	public static BaladenigmWebServices getInstance() {
		return INSTANCE;
	}

	public void checkCode(final String code, final BaladenigmWebServicesHandler handler) {
		BaladenigmWebServices.get("iphoneverif/"+code+"/"+OpenUDID_manager.getOpenUDID(), null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
            	String error = null;
            	try {
            		error = response.getString("error");
            	} catch (JSONException e) {
            		
            	}
            	// Only a reply without an "error" key counts as success; a missing or non-numeric
            	// balade_id falls through to the -1 result with the exception's message.
            	if (error == null) {
            		try {
            			int code = Integer.parseInt(response.getString("balade_id"));
            			handler.resultCode(code,  null);
            		} catch (Exception e) {
            			error = e.getMessage();
            		}
            	}
            	if (error != null) {
            		handler.resultCode(-1, error);
            	}
            }
        });
	}
	
	public void connectAndGetGames(String email, String password, final BaladenigmWebServicesHandler handler) {
		BaladenigmWebServices.get("iphoneconnec/"+encodePathSegment(email)+"/"+encodePathSegment(password)+"/"+OpenUDID_manager.getOpenUDID(), null, new JsonHttpResponseHandler() {

            @Override
            public void onSuccess(JSONObject response) {
            	int connexion = 0;
            	try {
            		connexion = Integer.parseInt(response.getString("connexion"));
            	} catch (Exception e) {
            		
            	}
            	if (connexion != 0) {
            		try {
            			JSONArray balads = response.getJSONArray("balades_new");
            			handler.resultGames(balads, null);
            		} catch (JSONException e) {
						// A reply that claims success but lacks the walk array is reported with
						// the same connection error as a refused login.
						connexion = 0;
            		}
            	} 
            	if (connexion == 0) {
            		handler.resultGames(null, Settings.getString("jdp_ConnexionError"));
            	}
            }
            
            @Override
            public void onFailure(Throwable arg0) {
            	handler.resultGames(null, Settings.getString("jdp_ConnexionError"));
            	super.onFailure(arg0);
            }
        });
		
	}
}
