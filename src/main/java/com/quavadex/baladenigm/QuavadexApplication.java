/*
 * Application entry point that tags the shared AppManager with this app's identifier before the
 * base startup runs, with ACRA crash reports sent silently.
 */
package com.quavadex.baladenigm;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
    formKey = "",
    formUri = "http://console.crashreports.example/index.php?r=webservices/androiderrorreport",
    mode = ReportingInteractionMode.SILENT,
    resToastText = R.string.jdp_Crash
)
public class QuavadexApplication  extends BaseApplication { 

    @Override
    public void onCreate() {
    	// Set before super.onCreate so the value is already in place while the base class's
    	// startup runs.
    	AppManager.getInstance().application = AppManager.APPLICATION_QUAVADEX;
    	
        super.onCreate();
     }
}
