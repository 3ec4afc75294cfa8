/*
 * Sends requests to a remote service through one shared asynchronous HTTP client, putting BASE_URL
 * in front of each relative path. requestForObjects posts a player id, an ack flag and a JSON list
 * of object ids. It parses the XML reply with Furet3XMLHandler and hands the parsed objects and
 * error text to Furet3Manager. Unless ack is 1, Furet3Manager is also told that the request
 * finished, whether it succeeded or failed.
 */
package com.oblavan.townplayers.api;

import android.util.Log;

import com.oblavan.base.data.BagObject;
import com.oblavan.base.data.Circuit;
import com.oblavan.townplayers.Furet3Manager;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.io.IOException;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class Furet3WebServices 
{
	private static final Furet3WebServices INSTANCE = new Furet3WebServices();

	/**
	 * Mutable base joined directly to the relative path by getAbsoluteUrl, so relative paths are
	 * appended right after its trailing slash.
	 */
	public static String BASE_URL = "http://console.game-studio.example/";

	/**
	 * Shared by get and post, so every request from this class goes through the same client
	 * instance.
	 */
	private static AsyncHttpClient client = new AsyncHttpClient();

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) 
	{
		String urlString = Furet3WebServices.getAbsoluteUrl(url);
		Log.d("BALADENIGM","url=" + urlString);
		client.get(urlString, params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) 
	{
		client.post(Furet3WebServices.getAbsoluteUrl(url), params, responseHandler);
	}

	private static String getAbsoluteUrl(String relativeUrl) 
	{
		return BASE_URL + relativeUrl;
	}
	
	public static Furet3WebServices getInstance()
	{
		return INSTANCE;
	}
	
	public static void requestForObjects(final Circuit requestCircuit, ArrayList<BagObject> objects, final int ack)
	{
		RequestParams rqParams = new RequestParams();
		
		rqParams.put("ack", "" + ack);
		rqParams.put("player_id", "" + requestCircuit.controller.f3PlayerId);
		
		// Builds the array by hand, with a comma before every entry except the first: ids 5 and 7
		// give [{"object_id":5},{"object_id":7}], and an empty list gives [].
		String objectsJson = "[";
		boolean firstPass = true;
    	for (BagObject o : objects) 
    	{
    			if (!firstPass)
    				objectsJson += ",";
    			objectsJson += "{\"object_id\":" + o.ID + "}";
    			
    			firstPass = false;
    	}
		objectsJson += "]";
		
		Log.d("Furet3", "send objectsJson=" + objectsJson + " ack=" + ack + " player_id=" + requestCircuit.controller.f3PlayerId);
		rqParams.put("objects", objectsJson);
		
		Furet3WebServices.post("index.php?r=f3Api/sndrcvobjects", rqParams, new AsyncHttpResponseHandler() 
		{
		    @Override
		    public void onSuccess(String response) 
		    {
		    	Log.d("Furet3","onSuccess " + response);
		        try
				{
		    		SAXParserFactory spf = SAXParserFactory.newInstance();
					SAXParser sp = spf.newSAXParser();
					XMLReader xr = sp.getXMLReader();
					Furet3XMLHandler XMLHandler = new Furet3XMLHandler(requestCircuit);
					xr.setContentHandler(XMLHandler);
					xr.parse(new InputSource(new StringReader(response)));
					
					// Reached only if parsing throws nothing; any exception is caught below and
					// printed, so the result callback is skipped while the completion step after
					// the catch blocks still runs.
					Furet3Manager.getInstance().requestForObjectsResult(requestCircuit, XMLHandler.objects, XMLHandler.error);
				}
				catch (UnsupportedEncodingException e)
				{
					e.printStackTrace();
				} 
				catch (ParserConfigurationException e) 
				{
					e.printStackTrace();
				} 
				catch (SAXException e)
				{
					e.printStackTrace();
				} 
				catch (IOException e) 
				{
					e.printStackTrace();
				}
		    	catch (Exception e)
		    	{
		    		e.printStackTrace();
		    	}
		        
		    	Log.d("Furet3","onSuccess " + response);
		    	
		        // When ack equals 1, neither success nor failure signals completion, so the caller
		        // gets only the result callback for that request.
		        if (ack != 1)
		        	Furet3Manager.getInstance().requestForObjectsCompleted(requestCircuit);
		    }
		    
		    @Override
		    public void onFailure(Throwable e, String response) 
		    {
		    	Log.d("Furet3","onFailure " + e + " " + response);
		        if (ack != 1)
		        	Furet3Manager.getInstance().requestForObjectsCompleted(requestCircuit);
		    }
		});
	}

}
