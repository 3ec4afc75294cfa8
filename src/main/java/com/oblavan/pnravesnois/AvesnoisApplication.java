/*
 * Identifies this variant to the shared AppManager singleton, then runs the common BaseApplication
 * startup.
 */
package com.oblavan.pnravesnois;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Configures ACRA to send crash reports silently to the form URI.
 */
@ReportsCrashes(
formKey = "",
mode = ReportingInteractionMode.SILENT,
formUri = "http://crashreports.example/index.php?r=webservices/androiderrorreport", 
resToastText = R.string.jdp_Crash)


public class AvesnoisApplication extends BaseApplication
{

	@Override 
	public void onCreate()
	{
		AppManager appManager = AppManager.getInstance();
		appManager.application = AppManager.APPLICATION_AVESNOIS;		
		// Called after the assignment, so the base startup already sees this variant's id.
		super.onCreate();
	}
}
