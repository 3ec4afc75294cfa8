/*
 * Keeps object-list membership in memory and in shared preferences, and queues a log of each add
 * or remove for upload to a web service. addObjectToList and removeObjectFromList update a list's
 * cached contents and replace any queued log for the same object and list. They can also persist
 * the list and the queue. A 60-second Timer calls tick, which posts at most 20 queued logs; an
 * "OK" reply drops those logs from the queue, and the request's finish reschedules the timer.
 * tick, the add and remove methods and the success callback guard the shared queue with the
 * instance monitor.
 */
package com.oblavan.base.gamelogic;

import android.util.Log;

import com.oblavan.base.ActivityReceiver;
import com.oblavan.base.Settings;
import com.oblavan.base.data.BagObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Timer;
import java.util.TimerTask;

import org.openudid.OpenUDID_manager;

public class DynamicListManager {
	
	/**
	 * action is 1 for an add and 0 for a remove; time is in seconds since the epoch, with a
	 * fractional part.
	 */
	public static class DynamicListLog {
		public int objectID;
		public int circuitID;
		public int action;
		public int listObjectID;
		public double time;
		
		public DynamicListLog() {
			time = ((double)System.currentTimeMillis())/1000;
		}
	}
	
	public static String BASE_URL = "http://webservice.example/";
	 
	private static final DynamicListManager INSTANCE = new DynamicListManager();

	private static AsyncHttpClient client = new AsyncHttpClient();
	
	ArrayList<DynamicListLog> logstoBeSent = null;
	/**
	 * The batch in flight, or null when no request is pending; tick sends nothing while it is set.
	 */
	ArrayList<DynamicListLog> currentlySentLogs = null;
	Timer tickTimer;
	
	/**
	 * The constructor's call sets this, so later init calls restore and schedule nothing.
	 */
	private boolean inited = false;
	
	private DynamicListManager() {
		init();
	}
	
	public static DynamicListManager getInstance() {
		return INSTANCE;
	}
	
	public void init() {
		if (!inited) {
			inited = true;
			restoreLogsToBeSent();
			scheduleNextTick();
		}
	}
	
	private static String getAbsoluteUrl(String relativeUrl) {
	    return BASE_URL + relativeUrl;
	}

	public static void get(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
		String absoluteUrl = getAbsoluteUrl(url);
	    client.get(absoluteUrl, params, responseHandler);
	}

	public static void post(String url, RequestParams params, AsyncHttpResponseHandler responseHandler) {
	    client.post(getAbsoluteUrl(url), params, responseHandler);
	}
	
	/**
	 * Reads the format written by getLogsToBesEntSerializedString. A missing fifth field leaves
	 * listObjectID at 0, and a malformed number throws NumberFormatException.
	 */
	void restoreLogsToBeSent() {
		logstoBeSent = new ArrayList<DynamicListManager.DynamicListLog>();
		//read from settings
		String logsStr = Settings.getInstance().sharedPreferencesReadString("dynamicLogsToBeSent","dynamiclists");
		if (logsStr != null && logsStr.length() > 0) {
			String[] logs = logsStr.split("\\|");
			for (String logStr : logs) {
				String[] logParams = logStr.split("#");
				DynamicListLog log = new DynamicListLog();
				log.objectID = Integer.parseInt(logParams[0]);
				log.circuitID = Integer.parseInt(logParams[1]);
				log.action = Integer.parseInt(logParams[2]);
				log.time = Double.parseDouble(logParams[3]);
				if (logParams.length > 4)
					log.listObjectID = Integer.parseInt(logParams[4]);
				logstoBeSent.add(log);
			}
		}
	}
	
	/**
	 * Joins entries with "|" and fields with "#" and cuts time to whole seconds. An add of object
	 * 7 in circuit 3 to list 12 at time 1234.9 gives "7#3#1#1234#12".
	 */
	String getLogsToBesEntSerializedString(ArrayList<DynamicListLog> logs) {
		String ret = "";
		for (DynamicListLog log : logs) {
			if (ret.length() > 0)
				ret += "|";
			ret += log.objectID;
			ret += "#";
			ret += log.circuitID;
			ret += "#";
			ret += log.action;
			ret += "#";
			ret += (long)log.time;
			ret += "#";
			ret += log.listObjectID;
		}
		
		return ret;
	}
	
	synchronized void saveLogsToBeSent() {
		Settings.getInstance().sharedPreferencesWriteString(getLogsToBesEntSerializedString(logstoBeSent), "dynamicLogsToBeSent", "dynamiclists");
	}
	
	/**
	 * Cancels any pending timer first so at most one tick stays scheduled, then runs tick once
	 * after 60 seconds on the Timer's thread.
	 */
	protected void scheduleNextTick() {
		if (tickTimer != null) {
			tickTimer.cancel();
			tickTimer.purge();
			tickTimer= null;
		}
		tickTimer = new Timer();
		tickTimer.schedule(
			new TimerTask() {
				@Override
				public void run() {
					tick();
				}
			}, 60 * 1000);
	}

	protected void sendLogsToBeSent() {
		// Sends the oldest entries, up to 20: with 45 queued, entries 0 to 19 go now and the other
		// 25 wait for later ticks.
		int sendCount = logstoBeSent.size();
		if (sendCount > 20) {
			//maximum of 20 logs to be sent at once
			sendCount = 20;
		}
		currentlySentLogs = new ArrayList<DynamicListManager.DynamicListLog>(sendCount);
		//take the first 20 logs
		for (int i = 0; i < sendCount; i++) {
			currentlySentLogs.add(logstoBeSent.get(i));
		}
		
		RequestParams params = new RequestParams();
		params.put("logs", getLogsToBesEntSerializedString(currentlySentLogs));
		params.put("UDID", OpenUDID_manager.getOpenUDID());
		
		// Only an "OK" body removes the batch from the queue; any other reply, or a failure,
		// leaves it queued to be sent again.
		DynamicListManager.post("index.php?r=Webservices/snddynamiclistlogs", params, new AsyncHttpResponseHandler() {
			@Override
			public void onSuccess(String responseString) {
				Log.d("DynamicLists", "onSuccess " + responseString);
			    synchronized (DynamicListManager.this) {
			    try {
			    	if (responseString.equals("OK")) {
			    		//the server has successfully registered the logs, we can forget about them
			    		for (int i = currentlySentLogs.size(); i > 0; i--) {
			    			DynamicListLog sentLog = currentlySentLogs.get(i - 1);
			    			for (int j = logstoBeSent.size(); j > 0; j--) {
			    				DynamicListLog logToSend = logstoBeSent.get(j - 1);
			    				//equality of a log at the server stage and one to send
			    				if (logToSend.objectID == sentLog.objectID &&
			    						logToSend.listObjectID == sentLog.listObjectID&&
			    						logToSend.time == sentLog.time &&
			    						logToSend.action == sentLog.action) {
			    					
			    					logstoBeSent.remove(j - 1);
			    					break;
			    				}
			    			}
			    		}
			    		saveLogsToBeSent();
			    	}
			    } catch (Exception e) {
			    	e.printStackTrace();
			    }
			    currentlySentLogs = null;
			    }
			}
			@Override
			public void onFailure(Throwable e, String response) {
			    // Response failed :(
				Log.d("DynamicLists", "onFailure " + e + " " + response);
			}
			// Clearing the batch and rescheduling here keep the cycle running after both outcomes,
			// since tick does not reschedule when it sends.
			@Override
			public void onFinish() {
			    // Completed the request (either success or failure)
				currentlySentLogs = null;
				scheduleNextTick();
			}
			});

	}
	/**
	 * Runs on the timer thread. It sends only when logs are queued and no batch is in flight;
	 * otherwise it reschedules, so an idle queue is checked every minute.
	 */
	protected synchronized void tick() {
		if (tickTimer != null) {
			tickTimer.cancel();
			tickTimer.purge();
			tickTimer= null;
		}
		if (logstoBeSent.size() > 0 && currentlySentLogs == null) {
			sendLogsToBeSent();
		}
		else {
			scheduleNextTick();
		}
	}
	
	/**
	 * Returns false and queues nothing if an object with the same ID is already listed. Otherwise
	 * the object is inserted at its proximity index or appended, and an add log replaces any
	 * earlier log for this object and list. A queued remove followed by this add therefore leaves
	 * only the add. With saveOnPermanentStorage false, neither the list nor the queue is written
	 * here.
	 */
	public synchronized boolean addObjectToList(BagObject objectToAdd, BagObject listObject, boolean saveOnPermanentStorage) {
		boolean result = true;
		
		getListObjects(listObject);
		
		//check if object is already in the list
		for (BagObject o : listObject.controller.objectsListCache) {
			if (o.ID == objectToAdd.ID) {
				result = false;
				break;
			}
		}

		if (result) {
			//check if we have to order this object in place within list
			if (listObject.circuit.bagOrderPoiDistance > 0) {
				int index = BagObjectController.getOrderedInsertIndexOjObject(objectToAdd, listObject.controller.objectsListCache);
				listObject.controller.objectsListCache.add(index, objectToAdd);
			}
			else {
				listObject.controller.objectsListCache.add(objectToAdd);
			}
			
			//remove a previous similar log 
			for (int i = logstoBeSent.size(); i > 0; i--) {
				DynamicListLog log = logstoBeSent.get(i - 1);
				if (log.objectID == objectToAdd.ID && log.listObjectID == listObject.ID) {
					logstoBeSent.remove(i - 1);
				}
			}
			DynamicListLog log = new DynamicListLog();
			log.objectID = objectToAdd.ID;
			log.circuitID = objectToAdd.circuit.ID;
			log.action = 1;
			log.listObjectID = listObject.ID;
			
			logstoBeSent.add(log);
			
			//save list to permanent memory
			if (saveOnPermanentStorage)
				saveObjectsList(listObject);
			
			//warn everyone interested about this insertion whithin a list
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
		return result;
	}
	
	/**
	 * Removes the last cache entry with a matching ID and queues a remove log, action 0. If no
	 * entry matches, it returns false and queues nothing.
	 */
	public synchronized boolean removeObjectFromList(BagObject objectToRemove, BagObject listObject, boolean saveOnPermanentStorage) {
		boolean result = false;
		
		getListObjects(listObject);
		//remove the object from cache (from main array memory)
		for (int i = listObject.controller.objectsListCache.size(); i > 0; i--) {
			BagObject o = listObject.controller.objectsListCache.get(i - 1);
			if (o.ID == objectToRemove.ID) {
				listObject.controller.objectsListCache.remove(i - 1);
				result = true;
				break;
			}
		}
		if (result) {
			//remove a previous similar log 
			for (int i = logstoBeSent.size(); i > 0; i--) {
				DynamicListLog log = logstoBeSent.get(i - 1);
				if (log.objectID == objectToRemove.ID && log.listObjectID == listObject.ID) {
					logstoBeSent.remove(i - 1);
				}
			}
			DynamicListLog log = new DynamicListLog();
			log.objectID = objectToRemove.ID;
			log.circuitID = objectToRemove.circuit.ID;
			log.action = 0;
			log.listObjectID = listObject.ID;
			logstoBeSent.add(log);
			
			//save list to permanent memory
			if (saveOnPermanentStorage)
				saveObjectsList(listObject);
			
			//warn everyone interested about this removal from a list
			ActivityReceiver.fireEvent("com.oblavan.base.OBJECT_CHANGED");
		}
		
		return result;
	}
	
	/**
	 * The list is written only when its cache is loaded, but the queue is written in every case.
	 */
	public void saveObjectsList(BagObject listObject) {
		if (listObject.controller.objectsListCache != null) {
			String key = "dynamiclist_" + listObject.ID;
			//write to permanent memory
			writeObjectList(listObject.controller.objectsListCache, key);
		}
		saveLogsToBeSent();
	}
	
	
	// modifications to this object list are mre storable
	public ArrayList<BagObject> getListObjects(BagObject listObject) {
		// Builds the cache once per list object. Static lists come from objectIds. Dynamic lists
		// use any non-null stored string, including the empty one written for an emptied list;
		// otherwise storage is seeded from objectIds. Stored IDs that no longer resolve set
		// needUpdate, and the list is rewritten without them.
		if (listObject.controller.objectsListCache == null) {
			//first instanciate
			//depending if object is in a dynamic or static list
			boolean dynamic = listObject.controller.isDynamicList();
			
			//certainly the natural default array 
			boolean needOriginalList = true;
			ArrayList<BagObject> originalList = null;
			String key = "dynamiclist_" + listObject.ID;
			String currentObjectsStrStorage = null;
			if (dynamic) {
				currentObjectsStrStorage = Settings.getInstance().sharedPreferencesReadString(key,  "dynamiclists");
				if (currentObjectsStrStorage != null) {
					//there is a storaged array, we do not need to compute the default natural one
					needOriginalList = false;
				}
			}
			NeedUpdate needUpdate = new NeedUpdate();
			if (needOriginalList) {
				originalList = getObjectListFromString(listObject.objectIds, listObject, needUpdate);				
			}

			if (dynamic) {
				if (currentObjectsStrStorage == null) {
					//write the original list as the first dynamic list
					writeObjectList(originalList, key);
					listObject.controller.objectsListCache = originalList;
				}
				else {
					//get the current list stored
					listObject.controller.objectsListCache = getObjectListFromString(currentObjectsStrStorage, listObject, needUpdate);
					if (needUpdate.update) {
						//need to update this list
						saveObjectsList(listObject);
					}
				}
			}
			else {
				listObject.controller.objectsListCache = originalList;
			}
			//if circuit is ordered by proximity, order this list (but do not change the storage list memory order)
			if (listObject.circuit.bagOrderPoiDistance > 0)
				listObject.circuit.controller.reorderObjectsInArray(listObject.controller.objectsListCache);
		}
		
		return listObject.controller.objectsListCache;
	}

	public String exportList(BagObject listObject, String objectSeparator) {
		String ret = "";
		
		for (BagObject o : getListObjects(listObject)) {
			if (ret.length() > 0) {
				ret += objectSeparator;
			}
			ret += o.shortTitle;
		}
		
		return ret;
	}
	
	/**
	 * Objects 4 and 9 are stored as "4|9", and an empty list as an empty string.
	 */
	private void writeObjectList(ArrayList<BagObject> objectsList, String key) {
		String toWrite = "";
		for (BagObject o : objectsList) {
			if (toWrite.length() > 0)
				toWrite += "|";
			toWrite += o.ID;
		}
		Settings.getInstance().sharedPreferencesWriteString(toWrite, key, "dynamiclists");
	}
	
	/**
	 * Out-parameter through which getObjectListFromString reports unresolved IDs.
	 */
	public static class NeedUpdate {
		public boolean update;
	}
	/**
	 * Skips empty segments, so "4||9" yields objects 4 and 9 if both resolve. An unresolved ID is
	 * left out and sets update; a non-numeric segment throws NumberFormatException.
	 */
	private ArrayList<BagObject> getObjectListFromString(String objectIdsStr, BagObject listObject, NeedUpdate needUpdate) {
		needUpdate.update = false;
		ArrayList<BagObject> ret = new ArrayList<BagObject>();
		if (objectIdsStr.length() > 0) {
			String[] ids = objectIdsStr.split("\\|");
			for (String idStr : ids) {
				if (idStr.length() > 0) {
					BagObject o = listObject.circuit.controller.getObjectWithId(Integer.parseInt(idStr));
					if (o != null) {
						ret.add(o);
					}
					else {
						//sthing wrong here, we will need to rewrite this list
						needUpdate.update = true;
					}
				}
			}
		}
		
		return ret;
	}
	
	/**
	 * Chooses add or remove from current membership, and both paths persist the change.
	 */
	public void toggleObject(BagObject o, BagObject listObject) {
		if (o.controller.isInList(listObject)) {
			this.removeObjectFromList(o, listObject, true);
		}
		else {
			this.addObjectToList(o, listObject, true);
		}
	}

}
