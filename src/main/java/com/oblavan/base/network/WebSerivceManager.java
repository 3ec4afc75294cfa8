/*
 * Singleton client for the game web service: circuit ratings, play and completion notices, a
 * user's created games, login and session renewal, plus an update check for a circuit via
 * SearchDownloader. Each request uses an AndroidHttpClient with up to three retries and an
 * asynchronous callback, and reports through WebServiceHandler.result(value, error), where failure
 * gives a null value and an error message. Login state is shared through _loginPending and
 * _lastLoginRenew: login sets the flag while running and stamps the time on success, and
 * loginRenew uses both to skip, wait for, or repeat a login.
 */
package com.oblavan.base.network;

import android.app.Activity;
import android.util.Xml;

import com.oblavan.base.LocalLoginManager;
import com.oblavan.base.Settings;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitShort;
import com.turbomanage.httpclient.AsyncCallback;
import com.turbomanage.httpclient.HttpResponse;
import com.turbomanage.httpclient.ParameterMap;
import com.turbomanage.httpclient.android.AndroidHttpClient;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.openudid.OpenUDID_manager;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class WebSerivceManager {

	private static final WebSerivceManager INSTANCE = new WebSerivceManager();
	
	public static String FURET2_WEBSERVICE_BASE_URL="http://factory.game-service.example/service/";
	
	/**
	 * Volatile because the waiting thread started by loginRenew polls it while login callbacks
	 * change it.
	 */
	protected volatile boolean _loginPending=false;
	
	private WebSerivceManager() {
	}
	
	public static WebSerivceManager getInstance() {
		return INSTANCE;
	}
	
	/**
	 * Epoch milliseconds of the last successful login; starting at 0 makes the first loginRenew
	 * always log in again.
	 */
	private long _lastLoginRenew=0;
	
	
	/**
	 * Advances one event; if it is text, returns it and moves on to the element's end tag,
	 * otherwise returns "" (an empty <rating/> gives "", which Integer.parseInt then rejects).
	 */
	private String readText(XmlPullParser parser) throws IOException, XmlPullParserException {
	    String result = "";
	    if (parser.next() == XmlPullParser.TEXT) {
	        result = parser.getText();
	        parser.nextTag();
	    }
	    return result;
	}
	
	
	/**
	 * Only a body of exactly "OK" counts as success, reported as 1; any other body, including
	 * "KO", reports the connection error message.
	 */
	private AsyncCallback getOKKOAsyncCallback(final WebServiceHandler handler) {
		return new AsyncCallback() {
			@Override
			public void onError(Exception e) {
				e.printStackTrace();
				
				handler.result(null, Settings.getString("jdp_ServerError"));
			}
			
			@Override
			public void onComplete(HttpResponse httpResponse) {
				if(httpResponse.getBodyAsString().equals("OK")) {
					handler.result(1, null);
				}
				else {
					handler.result(null, Settings.getString("jdp_ConnexionError"));
				}
			}
		};
	}
	
	
	public void getUserCreatedGames(int userid, final WebServiceHandler handler) {
		// The reply is parsed with the same SearchXMLHandler as a search, so it must use circuit
		// elements; the list passed on may be empty.
		AndroidHttpClient httpClient = new AndroidHttpClient(FURET2_WEBSERVICE_BASE_URL+"user/"+userid);
		httpClient.setMaxRetries(3);
		
		ParameterMap params = null;
        
		httpClient.get("", params, new AsyncCallback() {
	        @Override
	        public void onError(Exception e) {
				e.printStackTrace();

				handler.result(null, Settings.getString("jdp_ServerError"));
	        }

	        @Override
	        public void onComplete(HttpResponse httpResponse) {
	        	try {
	        		SAXParserFactory spf = SAXParserFactory.newInstance();
	    		    SAXParser sp = spf.newSAXParser();
	    		    XMLReader xr = sp.getXMLReader();
	    		    SearchXMLHandler searchXMLHandler = new SearchXMLHandler();
	    		    xr.setContentHandler(searchXMLHandler);
	    		    xr.parse(new InputSource(new StringReader(httpResponse.getBodyAsString())));
	    		    
	    		    handler.result(searchXMLHandler.circuits, null);
	        	}
	        	catch(Exception e)
	        			
	        	{
					e.printStackTrace();
					
					handler.result(null, Settings.getString("jdp_ServerError"));
	        	}
	        }
	    });		
		
	}
	
	
	protected void rateType(int _type, float value, final int circuitId, final WebServiceHandler handler) {
		// All parameters go in the URL; value is truncated, so 3.7 is sent as 3.
		AndroidHttpClient httpClient = new AndroidHttpClient(FURET2_WEBSERVICE_BASE_URL+"rate/"+circuitId+"?type="+_type+"&device_id="+OpenUDID_manager.getOpenUDID()+"&value="+(int)value+"&dumy=0");
		httpClient.setMaxRetries(3);
		
		ParameterMap params = null;
        
		httpClient.get("", params, new AsyncCallback() {
	        @Override
	        public void onError(Exception e) {
				e.printStackTrace();

				handler.result(null, Settings.getString("jdp_ServerError"));
	        }

	        @Override
	        public void onComplete(HttpResponse httpResponse) {
	        	boolean alreadyVoted=false;
	        	int rating=-1;
	        	int ratingsCount=-1;
	        	
	        	try {
	        		XmlPullParser parser = Xml.newPullParser();
	                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
	                parser.setInput(new ByteArrayInputStream(httpResponse.getBodyAsString().getBytes()), null);
	                
	                // Stops at the first END_TAG returned by next(); readText consumes the end tag
	                // of each element it reads, so the loop normally ends on the root's end tag,
	                // but an unrecognised child ends it at its own end tag.
	                while (parser.next() != XmlPullParser.END_TAG) {
	                	if(parser.getEventType() == XmlPullParser.START_TAG) {
		                    String name = parser.getName();
		                    // An error element ends handling at once with the server error
		                    // message.
		                    if (name.equals("error")) {
		        				handler.result(null, Settings.getString("jdp_ServerError"));
		        				return;
		                    }
		                    else if (name.equals("warning")) {
		                        // "ALREADY_VOTED" is noted but does not stop the rating values
		                        // from being read and returned.
		                        String _st=readText(parser);
		                        if(_st.equals("ALREADY_VOTED")) {
		                        	alreadyVoted=true;
		                        }
		                    } else if (name.equals("rating")) {
		                        String _st=readText(parser);
		                        rating=Integer.parseInt(_st);
		                    } else if (name.equals("ratings_count")) {
		                        String _st=readText(parser);
		                        ratingsCount=Integer.parseInt(_st);
		                    }
	                	}
	                }
	        	}
	        	catch(Exception e)
	        	{
					e.printStackTrace();

					handler.result(null, Settings.getString("jdp_ServerError"));
					return;
	        	}
	        	
	        	// Both values must have been parsed and be non-negative; e.g. rating 4 and
	        	// ratings_count 12 give a map with those numbers plus the alreadyVoted flag.
	        	if(rating>=0 && ratingsCount>=0) {
	        		HashMap<String, Object> res=new HashMap<String, Object>();
        			res.put("rating", rating);
        			res.put("ratingsCount", ratingsCount);
        			res.put("alreadyVoted", alreadyVoted);
        			
	        		handler.result(res, null);
	        	}
	        	else {
					handler.result(null, Settings.getString("jdp_ServerError"));
	        	}
	        }
	    });
	}
	
	public void rateQuality(float value, final int circuitId, final WebServiceHandler handler) {
		// Type 1 is used for quality and type 2 for difficulty.
		rateType(1, value, circuitId, handler);
	}

	public void rateDifficulty(float value, final int circuitId, final WebServiceHandler handler) {
		rateType(2, value, circuitId, handler);
	}
	

	/**
	 * The reply goes through the OK/KO callback, so success is reported as 1.
	 */
	public void gamePlayed(int circuitId, final WebServiceHandler handler) {
		AndroidHttpClient httpClient = new AndroidHttpClient(FURET2_WEBSERVICE_BASE_URL+"gamePlayed/"+circuitId);
		httpClient.setMaxRetries(3);
		
		ParameterMap params = null;
        
		httpClient.get("", params, getOKKOAsyncCallback(handler));
	}

	public void gameCompleted(int circuitId, final WebServiceHandler handler) {
		AndroidHttpClient httpClient = new AndroidHttpClient(FURET2_WEBSERVICE_BASE_URL+"gameCompleted/"+circuitId);
		httpClient.setMaxRetries(3);
		
		ParameterMap params = null;
        
		httpClient.get("", params, getOKKOAsyncCallback(handler));
	}
	
	
	
	public void login(String id, String pwd, final WebServiceHandler handler) {
		// Set before the request so loginRenew calls made meanwhile wait instead of starting a
		// second login; both callbacks clear it.
		_loginPending=true;
		
		AndroidHttpClient httpClient = new AndroidHttpClient(FURET2_WEBSERVICE_BASE_URL+"login/");
		httpClient.setMaxRetries(3);

		// Credentials are posted as form fields named for the server-side models.
		ParameterMap params = httpClient.newParams()
	    		.add("F2User[name]", id)
	    		.add("F2AuthPwd[password]", pwd);
        
		httpClient.post("", params, new AsyncCallback() {
	        @Override
	        public void onError(Exception e) {
				e.printStackTrace();

				handler.result(null, Settings.getString("jdp_ServerError"));
				
				_loginPending=false;
	        }

	        @Override
	        public void onComplete(HttpResponse httpResponse) {
	        	if(httpResponse.getBodyAsString().equals("OK")) {
	        		// The renewal time is stamped only on success, so a failed login leaves
	        		// loginRenew due again.
	        		_lastLoginRenew=new Date().getTime();
	        		
					handler.result(1, null);
	        	}
	        	else {
		        	// An explicit "KO" also logs the user out locally; any other unexpected body
		        	// keeps the local login state.
		        	if(httpResponse.getBodyAsString().equals("KO")) {
		        		LocalLoginManager.getInstance().loggedOut();
		        	}
		        	handler.result(null, Settings.getString("jdp_ConnexionError"));
	        	}
				
				// Cleared after the handler runs, so code inside the handler still sees a login as
				// pending.
				_loginPending=false;
	        }
	    });
	}

	
	/**
	 * Relogin if it has been more than 5 minutes since last Login.
	 * Can call handler() even if renew did not work (returns success = 2).
	 */
	public void loginRenew(final WebServiceHandler handler) {
		if(LocalLoginManager.getInstance().isLoggedIn()) {
			long today=new Date().getTime();
			long delay=today-_lastLoginRenew;
			
			// 1000*60*5 is 300000 ms; a login 4 minutes ago gives 240000, so the handler gets 2
			// with no request.
			if(delay>1000*60*5) { // More than 5min
				if(_loginPending) { // A login is already pending, so, queue it
					// Polls every 5 seconds on a worker thread until the pending login ends, then
					// reports on the UI thread: 2 if still logged in, otherwise an error.
					Runnable check=new Runnable() {
						@Override
						public void run() {
							// Waiting for loggin to be over
							while(_loginPending) {
								try {
									Thread.sleep(5000); // 5sec
								} catch (InterruptedException e) {
									e.printStackTrace();
								}
							}
							
							// Logged, must check result
							Activity a=Settings.getInstance().portalActivity;
							// Falls back to the engine activity when no portal activity is set;
							// the result is posted through whichever one is found.
							if(a==null)
								a=Settings.getInstance().engineActivity;
							
							a.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									if(LocalLoginManager.getInstance().isLoggedIn()) {
										handler.result(2, null);
									}
									else {
										handler.result(null, "Not logged in");
									}
								}
							});
						}
					};
					
					Thread worker = new Thread(check);
					worker.start();
				}
				else { // Let's renew manually

					// Logs in again with the stored credentials and passes the outcome straight
					// through, so success here is 1 rather than 2.
					login(LocalLoginManager.getInstance().getId(), LocalLoginManager.getInstance().getPwd(), new WebServiceHandler() {
						@Override
						public void result(Object res, String error) {
							handler.result(res, error);
						}
					});
				}
			}
			else {
				handler.result(2, null);
			}
		}
		else {
			// Not logged in locally, so no request is made.
			handler.result(null, "Not logged in");
		}
	}

	
	public void circuitCheckUpdate(Circuit c, CircuitUpdateCheckResult l) {
		// The check object is not kept here; it stays reachable only through the pending search's
		// callback.
		new CircuitUpdateCheck(c, l).checkUpdate();
	}
	
	/**
	 * Checks whether a newer version of a circuit exists, storing the answer in the circuit's
	 * controller and telling the listener.
	 */
	static private class CircuitUpdateCheck implements CircuitSearchable {
	
		protected SearchDownloader searchDownloader;

		Circuit circuit;
		CircuitUpdateCheckResult listener;
		
		public CircuitUpdateCheck(Circuit c, CircuitUpdateCheckResult l) {
			circuit=c;
			listener=l;
		}
		
		public void checkUpdate() {
			// An update already flagged is reported at once, with no network call.
			if(circuit.controller.updateAvailable>0) { // update ready to be downloaded
				if(listener!=null) {
					listener.circuitUpdateCheckResult(circuit);
				}
			}
			else {
				searchDownloader=new SearchDownloader();
				// Searches for "@ID" plus the circuit ID with count 1; the result comes back
				// through setSearchResult on the calling thread.
				searchDownloader.searchOnThread("@ID"+circuit.ID, 1, this);
			}
		}
		
		@Override
		public void setSearchResult(ArrayList<CircuitShort> list) {
			if(list!=null && list.size()>0) {
				CircuitShort cS=list.get(0);
				
				// Only a match with the same ID and a higher versionNb flags an update, which is
				// then saved.
				if(cS.ID==circuit.ID && cS.versionNb>circuit.versionNb) {
					circuit.controller.updateAvailable=1;
					circuit.controller.save();
				}
			}
			
			// The listener is called only when an update is available; a failed search, a null or
			// empty list, or no newer version gives no callback.
			if(listener!=null && circuit.controller.updateAvailable>0) {
				listener.circuitUpdateCheckResult(circuit);
			}
			
			// The downloader is released after its single result.
			searchDownloader=null;
		}
	}

	/**
	 * Receives the circuit whose update flag has been set.
	 */
	public interface CircuitUpdateCheckResult {
		void circuitUpdateCheckResult(Circuit container);
	}
	
}
