/*
 * Identifies this variant to the shared AppManager singleton, then runs the common BaseApplication
 * startup.
 */
package com.oblavan.onfarboguide;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Silent ACRA crash reporting; the toast text resolves through this package's own R, since base R
 * is not imported.
 */
@ReportsCrashes(
formKey = "",
mode = ReportingInteractionMode.SILENT,
formUri = "http://crashreports.example/index.php?r=webservices/androiderrorreport", 
resToastText = R.string.jdp_LongOperation)


public class OnfarboguideApplication extends BaseApplication
{

	@Override 
	public void onCreate()
	{
		AppManager appManager = AppManager.getInstance();
		appManager.application = AppManager.APPLICATION_ONFARBOGUIDE;		
		// Called after the assignment, so the base startup already sees this variant's id.
		super.onCreate();
	}
}
