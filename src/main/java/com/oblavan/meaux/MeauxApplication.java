/*
 * Records the Meaux application constant in AppManager, runs the common BaseApplication start-up,
 * then points every default typeface family at one bundled font file; ACRA crash reports are sent
 * silently.
 */
package com.oblavan.meaux;

import com.oblavan.base.AppManager;
import com.oblavan.base.BaseApplication;
import com.oblavan.base.R;

import common.utils.FontsOverride;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

@ReportsCrashes(formKey = "", 
formUri = "http://reports.example/index.php?r=webservices/androiderrorreport",
mode = ReportingInteractionMode.SILENT,
resToastText = R.string.jdp_Crash)
public class MeauxApplication extends BaseApplication {
	@Override
	public void onCreate() {
		// Set before super.onCreate(), so the value is already in place while the inherited
		// start-up runs.
		AppManager.getInstance().application = AppManager.APPLICATION_MEAUX;
		super.onCreate();
		// Custom font
		FontsOverride.setDefaultFont(this, "DEFAULT", "fonts/Nimbus-Roman-No9-L-OT.ttf");
		// The fonts are swapped only after super.onCreate() returns, and the same file is used for
		// MONOSPACE, SERIF and SANS_SERIF as for DEFAULT, so all four families render alike.
		FontsOverride.setDefaultFont(this, "MONOSPACE", "fonts/Nimbus-Roman-No9-L-OT.ttf");
		FontsOverride.setDefaultFont(this, "SERIF", "fonts/Nimbus-Roman-No9-L-OT.ttf");
		FontsOverride.setDefaultFont(this, "SANS_SERIF", "fonts/Nimbus-Roman-No9-L-OT.ttf");
	}
}
