/*
 * Application entry point that tags the shared AppManager with this app's id and sends crash
 * reports silently to a remote form.
 */
package com.oblavan.vds;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		formUri = "http://console.game-studio.example/index.php?r=webservices/androiderrorreport",
		mode = ReportingInteractionMode.SILENT,
		resToastText = R.string.jdp_Crash,
        formKey = ""
        )
public class VdsApplication extends BaseApplication
{
	@Override
	public void onCreate() 
	{
		// Set before super.onCreate() so the base setup already sees this id.
		AppManager.getInstance().application = AppManager.APPLICATION_VDS;
		
		super.onCreate();
	}
	
}
