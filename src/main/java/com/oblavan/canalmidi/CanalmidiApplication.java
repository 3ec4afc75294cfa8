/*
 * Application class that records its own application constant in the AppManager singleton before
 * base initialisation, and has ACRA send crash reports silently.
 */
package com.oblavan.canalmidi;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", formUri = "http://console.vendor.example/index.php?r=webservices/androiderrorreport", 
							mode = ReportingInteractionMode.SILENT,
	resToastText = R.string.jdp_Crash)
public class CanalmidiApplication extends BaseApplication {

	@Override
	public void onCreate() {
		// This must stay ahead of super.onCreate() so base initialisation runs with the value
		// already set.
		AppManager.getInstance().application = AppManager.APPLICATION_CANAL_MIDI;
		super.onCreate();
	}
}
