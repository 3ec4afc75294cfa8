/*
 * Records the Hastiere application constant in the shared AppManager singleton, then runs the
 * common BaseApplication start-up, with ACRA crash reports sent silently.
 */
package com.oblavan.hastiere;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", 
formUri = "http://reports.example/index.php?r=webservices/androiderrorreport",
mode = ReportingInteractionMode.SILENT,
resToastText = R.string.jdp_Crash)
public class HastiereApplication extends BaseApplication {
	@Override
	public void onCreate() {
		// Set before super.onCreate(), so the value is already in place while the inherited
		// start-up runs.
		AppManager.getInstance().application = AppManager.APPLICATION_HASTIERE;
		super.onCreate();
	}
}
