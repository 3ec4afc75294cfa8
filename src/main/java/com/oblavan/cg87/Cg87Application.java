/*
 * Application class that marks the AppManager singleton with its own constant and then performs
 * base setup, with ACRA reporting crashes silently.
 */
package com.oblavan.cg87;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
		formUri = "http://console.vendor.example/index.php?r=webservices/androiderrorreport",
		mode = ReportingInteractionMode.SILENT,
		resToastText = R.string.jdp_Crash)
public class Cg87Application extends BaseApplication {

	@Override
	public void onCreate() {
		// Set before super.onCreate() so the base setup starts with this constant in place.
		AppManager.getInstance().application = AppManager.APPLICATION_CG87;

		super.onCreate();
	}
}
