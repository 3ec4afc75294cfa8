/*
 * Base application for all variants. It runs AppManager's startup, then the platform's, logs the
 * start, and only then publishes itself for static access through getInstance. On termination, it
 * tears AppManager down before the platform.
 */
package com.oblavan.base;

import android.app.Application;

import common.utils.eventLogger.EventLogger;

public class BaseApplication extends Application {

	private static BaseApplication instance = null;

	public BaseApplication() {
		super();
	}

	public static BaseApplication getInstance() {
    // Throws IllegalStateException until onCreate has finished, including calls made during
    // AppManager startup.
    checkInstance();
    return instance;
	}

	private static void checkInstance() {
			if (instance == null)
				throw new IllegalStateException("Application not created yet!");
	}

	@Override
  public void onCreate() {  	
  	AppManager.getInstance().onCreate(this);  	
  	
  	super.onCreate();
		
		EventLogger.getInstance().addEvent("Base Application started");
		
		// Assigned last, so getInstance fails during AppManager.onCreate and the logging above
		// rather than returning a half-started application.
		instance = this;
  }
  
	
	@Override
  public void onTerminate() {
		AppManager.getInstance().onTerminate();
		super.onTerminate();
  }
}
