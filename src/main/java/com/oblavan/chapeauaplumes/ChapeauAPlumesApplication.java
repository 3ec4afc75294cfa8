/*
 * Application class that stores its application constant in the AppManager singleton before base
 * initialisation, with ACRA sending crash reports silently and never prompting the user.
 */
package com.oblavan.chapeauaplumes;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
		formUri = "http://console.vendor.example/index.php?r=webservices/androiderrorreport",
		mode = ReportingInteractionMode.SILENT,
		resToastText = R.string.jdp_Crash)
public class ChapeauAPlumesApplication extends BaseApplication {

	@Override
	public void onCreate() {
		// Assigned ahead of super.onCreate() so base initialisation already finds this value set.
		AppManager.getInstance().application = AppManager.APPLICATION_CHAPEAU_A_PLUMES;

		super.onCreate();
	}
}
