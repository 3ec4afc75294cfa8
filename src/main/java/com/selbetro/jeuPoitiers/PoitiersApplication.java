/*
 * Application class that marks the running app as the Poitiers variant before base startup, with
 * crash reports sent silently to a configured form URI.
 */
package com.selbetro.jeuPoitiers;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "",
	formUri = "http://console.example/index.php?r=webservices/androiderrorreport", mode = ReportingInteractionMode.SILENT, resToastText = R.string.jdp_Crash )
public class PoitiersApplication extends BaseApplication {
  @Override
  public void onCreate() {
	  // The field is set before super.onCreate() so that base startup code reading it already sees
	  // the Poitiers value.
	  AppManager.getInstance().application = AppManager.APPLICATION_POITIERS;
      super.onCreate();
      
  }
}
