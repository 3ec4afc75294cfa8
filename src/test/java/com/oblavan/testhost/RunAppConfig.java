package com.oblavan.testhost;

import android.app.Application;

import org.robolectric.annotation.Config;
import org.robolectric.pluginapi.config.GlobalConfigProvider;

/** Robolectric's default Application class: the one named by the system property run.app (./run sets it). */
public class RunAppConfig implements GlobalConfigProvider {

	@Override
	public Config get() {
		String app = System.getProperty("run.app");
		try {
			return app == null ? new Config.Builder().build()
					: new Config.Builder().setApplication(Class.forName(app).asSubclass(Application.class)).build();
		} catch (ClassNotFoundException e) {
			throw new IllegalArgumentException(e);
		}
	}
}
