/*
 * Application entry point that tags the shared AppManager with this app's id, reports crashes
 * silently to a remote form, and replaces the default typefaces.
 */
package com.oblavan.welcomeapp;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import common.utils.FontsOverride;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(
		formUri = "http://console.game-studio.example/index.php?r=webservices/androiderrorreport",
		mode = ReportingInteractionMode.SILENT,
		resToastText = R.string.jdp_Crash,
        formKey = ""
        )
public class WelcomeappApplication extends BaseApplication
{
	@Override
	public void onCreate() 
	{
		// Set before super.onCreate() so the base setup already sees this id.
		AppManager.getInstance().application = AppManager.APPLICATION_WELCOMEAPP;
		
		super.onCreate();
		
		// Runs after the base setup; all four default typeface slots point to the same bundled
		// font asset, so every system font family renders with it.
		FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/Nimbus-Roman-No9-L-OT.ttf");
	    FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Nimbus-Roman-No9-L-OT.ttf");
	    FontsOverride.setDefaultFont(this, "SERIF", "fonts/Nimbus-Roman-No9-L-OT.ttf");
	    FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/Nimbus-Roman-No9-L-OT.ttf");
	}
	
}
