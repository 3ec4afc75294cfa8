/*
 * Application class for one app variant; it reports crashes silently through ACRA and tags the
 * shared AppManager with its variant.
 */
package com.oblavan.atlantic;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
		formUri = "http://console.example/index.php?r=webservices/androiderrorreport", mode = ReportingInteractionMode.SILENT, resToastText = R.string.jdp_Crash)
public class AtlanticApplication extends BaseApplication {
	@Override
	public void onCreate() {
		// Set before super.onCreate, because the base startup calls AppManager.onCreate, which
		// then sees this variant.
		AppManager.getInstance().application = AppManager.APPLICATION_ATLANTIC;
		super.onCreate();
	}
}
