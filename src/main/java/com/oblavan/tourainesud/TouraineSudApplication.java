/*
 * Application class for the Touraine Sud build. It records this app's identifier in the shared
 * AppManager before the base application starts. ACRA reports crashes silently to a web form.
 */
package com.oblavan.tourainesud;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
	formUri = "http://console.crashreports.example/index.php?r=webservices/androiderrorreport",
	mode = ReportingInteractionMode.SILENT,
	resToastText = R.string.jdp_Crash)
public class TouraineSudApplication extends BaseApplication {
	@Override
	public void onCreate() {
		// Assigned before super.onCreate() so that the identifier is already set when the base
		// startup code runs.
		AppManager.getInstance().application = AppManager.APPLICATION_TOURAINE_SUD;
		super.onCreate();
	}
}
