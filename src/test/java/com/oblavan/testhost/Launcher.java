package com.oblavan.testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ConfigurationInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/**
 * The host's part of ./run: the app named by the system property run.app (RunAppConfig), started from its launcher intent
 * against the stand-in server; each screen it reaches is written to target/run as a PNG and its texts.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class Launcher {

	private final File out = new File("target/run");

	@Test
	public void run() throws Exception {
		out.mkdirs();
		// The device runs OpenGL ES 2, which the AR answers ask for.
		ConfigurationInfo gl = new ConfigurationInfo();
		gl.reqGlEsVersion = 0x20000;
		shadowOf((ActivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.ACTIVITY_SERVICE))
				.setDeviceConfigurationInfo(gl);
		Host.server();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		record(Host.startActivity(launch), "1-splash");
		Host.idle(2500);
		Activity portal = Host.startNext();
		// The catalogue arrives from the server.
		Host.waitFor(() -> false, 2000);
		record(portal, "2-portal");
	}

	private void record(Activity activity, String name) throws Exception {
		Host.screenshot(activity, new File(out, name + ".png"));
		Files.write(new File(out, name + ".txt").toPath(),
				String.join("\n", Host.texts(activity.getWindow().getDecorView())).getBytes(StandardCharsets.UTF_8));
		System.out.println(name + ": " + activity.getClass().getName() + " in " + RuntimeEnvironment.getApplication().getClass().getName());
	}
}
