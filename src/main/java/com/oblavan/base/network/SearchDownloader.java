/*
 * Runs a circuit search against a remote HTTP endpoint and turns the XML reply into a list of
 * CircuitShort using SearchXMLHandler. search builds a GET URL from the query, the app's current
 * best location, an optional count, the search application and the device language, then downloads
 * and parses the body on the calling thread. searchOnThread runs the same call on a new thread and
 * posts the list through a Handler to a CircuitSearchable listener. The shared request field and
 * the generation counter let a newer search abort an older one, and currentHandler makes sure
 * results of superseded searches are dropped.
 */
package com.oblavan.base.network;

import android.location.Location;
import android.os.Handler;
import android.os.Message;

import com.oblavan.base.AppManager;
import com.oblavan.base.data.CircuitShort;

import common.utils.Debug;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.InterruptedIOException;
import java.io.StringReader;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Locale;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.acra.ErrorReporter;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class SearchDownloader
{
	public static String serverBaseUrlStringSearch=	"http://console.search-service.example/index.php?r=search/query";

	/**
	 * The GET currently in flight, guarded by this; any newer search aborts it.
	 */
	HttpGet request;
	/**
	 * Raised under the lock by every search call; a call whose captured value no longer matches
	 * knows a later search has started.
	 */
	private int generation;
	/**
	 * Volatile so the Handler's check on the UI side sees the latest assignment made in
	 * searchOnThread.
	 */
	private volatile Handler currentHandler;

	public ArrayList<CircuitShort> search(String searchString) throws InterruptedIOException
	{
		return search(searchString, -1);
	}

	public ArrayList<CircuitShort> search(String searchString, int nb) throws InterruptedIOException
	{
		final int gen;
		// Aborting the previous request and taking a new generation happen under one lock, so two
		// concurrent calls cannot both believe they are the latest.
		synchronized(this)
		{
			if(request!=null)
			{
				request.abort();
				request=null;
			}
			gen=++generation;
		}

		HttpClient httpClient = new DefaultHttpClient();
		BufferedReader reader = null;
		try
		{
			Location l = AppManager.getInstance().currentBestLocation;

			String urlStr;

			// Without a known location, lat and lon are still sent, just with empty values.
			if(l!=null)
				urlStr=serverBaseUrlStringSearch+"&q="+URLEncoder.encode(searchString, "UTF-8")+"&lat="+l.getLatitude()+"&lon="+l.getLongitude()+"&version=1&device=Android";
			else
				urlStr=serverBaseUrlStringSearch+"&q="+URLEncoder.encode(searchString, "UTF-8")+"&lat=&lon=&version=1&device=Android";
			
			// The one-argument overload passes -1, and 0 behaves the same, so no count is sent;
			// nb=1 appends "&count=1".
			if(nb>0)
				urlStr+="&count="+nb;

			urlStr+="&app="+AppManager.getInstance().search_application;
			urlStr+="&lang="+Locale.getDefault().getLanguage();
			
			HttpGet get = new HttpGet(urlStr);
			get.addHeader("Cache-Control", "no-cache"); 
			// Re-checks the generation before publishing the request: if another search began
			// while the URL was built, this one quits with InterruptedIOException instead of
			// overwriting request.
			synchronized(this)
			{
				if(gen!=generation)
					throw new InterruptedIOException();
				request=get;
			}

			HttpResponse response = httpClient.execute(get);

			StringBuffer fileData = new StringBuffer(10000);
			reader = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));

			char[] buf = new char[1024];
			int numRead=0;
			while((numRead=reader.read(buf)) != -1)
			{
				String readData = String.valueOf(buf, 0, numRead);
				fileData.append(readData);
				buf = new char[1024];
			}

			// Clears request only if it is still this call's GET; a newer search may already have
			// replaced it.
			synchronized(this)
			{
				if(request==get)
					request=null;
			}
			
			String xml=fileData.toString();
			
		    SAXParserFactory spf = SAXParserFactory.newInstance();
		    SAXParser sp = spf.newSAXParser();
		    XMLReader xr = sp.getXMLReader();
		    SearchXMLHandler searchXMLHandler = new SearchXMLHandler();
		    xr.setContentHandler(searchXMLHandler);
		    xr.parse(new InputSource(new StringReader(xml)));

		    // The list is empty, not null, when the reply has no circuit elements.
		    return searchXMLHandler.circuits;
		}
		catch (Exception e)
		{
			// Every failure is reported silently and logged; only an exact InterruptedIOException
			// is rethrown, since the class is compared with equals, so subclasses such as
			// SocketTimeoutException fall through to return null.
			ErrorReporter.getInstance().handleSilentException(e);
			Debug.error("DOWNLOAD", e+"");
			if(e.getClass().equals(InterruptedIOException.class))
				throw (InterruptedIOException)e;
		}
		finally
		{
			if(reader!=null)
			{
				try
				{
					reader.close();
				}
				catch(IOException e)
				{
				}
			}
			// Each call creates its own client, so its connection manager is shut down here on
			// success and failure alike.
			httpClient.getConnectionManager().shutdown();
		}

		// Null means the search failed, as opposed to an empty list for no matches.
		return null;
	}

	public void searchOnThread(final String _searchString, Object listener)
	{
		searchOnThread(_searchString, -1, listener);
	}
	
	public void searchOnThread(final String _searchString, final int nb, final Object listener)
	{
		// Aborting makes the older search's I/O fail; its result, if it sends one, is then ignored
		// by the currentHandler check below.
		synchronized(this)
		{
			if(request!=null)
			{
				request.abort();
				request=null;
			}
		}

		// Created on the calling thread, so this Handler delivers there; searchOnThread must be
		// called from a thread that has a Looper, such as the UI thread.
		final Handler handler=new Handler()
		{
			@Override
			public void handleMessage(Message message)
			{
				// A Handler replaced by a later searchOnThread call drops its message.
				if(currentHandler!=this)
					return;
				if(listener instanceof CircuitSearchable)
					((CircuitSearchable)listener).setSearchResult((ArrayList<CircuitShort>)message.obj);				
			}
		};
		
		// Set before the thread starts so this Handler is already current when its message
		// arrives.
		currentHandler=handler;

		Thread thread = new Thread()
		{
			@Override
			public void run()
			{
				try
				{
					// A superseded search throws InterruptedIOException and sends no message;
					// other failures send a null result.
					ArrayList<CircuitShort> result=search(_searchString, nb);
					
					Message message = handler.obtainMessage(1, result);
					
					handler.sendMessage(message);
				}
				catch(InterruptedIOException e)
				{				
				}
			}
		};

		thread.start();
	}


}
