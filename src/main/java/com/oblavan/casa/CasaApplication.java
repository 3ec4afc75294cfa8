/*
 * Application class that tags the AppManager singleton with its own constant and then runs base
 * setup, with ACRA reporting crashes silently.
 */
package com.oblavan.casa;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
		formUri = "http://console.vendor.example/index.php?r=webservices/androiderrorreport",
		mode = ReportingInteractionMode.SILENT,
		resToastText = R.string.jdp_Crash)
public class CasaApplication extends BaseApplication {

	@Override
	public void onCreate() {
		// Set first so that everything super.onCreate() runs already sees this application
		// constant.
		AppManager.getInstance().application = AppManager.APPLICATION_CASA;

		super.onCreate();
	}
}
