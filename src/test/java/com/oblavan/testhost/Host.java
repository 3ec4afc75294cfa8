package com.oblavan.testhost;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityThread;
import android.content.ContextWrapper;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.oblavan.base.EngineActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.portal.GameRowView;
import com.oblavan.base.gamelogic.DynamicListManager;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.SearchDownloader;
import com.oblavan.base.network.WebSerivceManager;
import com.oblavan.stubserver.GameServer;
import com.oblavan.townplayers.api.Furet3WebServices;
import com.quavadex.baladenigm.logic.BaladenigmWebServices;

import org.acra.ACRA;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The host's part, shared by the tests and the launcher: the stand-in server, the app pointed at it, the
 * launcher intent, the activities the app starts, the main looper, and what a screen shows.
 */
public final class Host {

	private static GameServer server;

	/** Classes whose singleton outlives a test in Robolectric's JVM; the next app start gets fresh ones. */
	private static final String[] SINGLETONS = { "com.oblavan.base.AppManager", "com.oblavan.base.Settings",
			"com.oblavan.base.LocalLoginManager", "com.oblavan.base.PopupManager", "com.oblavan.base.BaseApplication",
			"com.oblavan.base.network.WebSerivceManager",
			"com.oblavan.base.data.FilesMD5Manager", "com.oblavan.factory.Furet2Manager",
			"com.oblavan.townplayers.Furet3Manager", "com.oblavan.townplayers.api.Furet3WebServices",
			"com.quavadex.baladenigm.logic.BaladenigmWebServices", "common.utils.eventLogger.EventLogger", "common.utils.Cache",
			"common.utils.animations.ResizedBitmapDescriptors", "common.utils.animations.Animator",
			"common.utils.animations.MarkerAnimator", "com.panoramagl.PLSensorsManager" };

	private Host() {
	}

	/** Starts the stand-in server once and points the app's seven server URLs at it. */
	public static GameServer server() {
		if (server == null) {
			try {
				server = GameServer.start(new File("stubs/server/data"));
			} catch (Exception e) {
				throw new IllegalStateException(e);
			}
		}
		String base = server.baseUrl();
		CircuitDownloader.serverBaseUrlString = base + "/upload/";
		CircuitDownloader.serverCircuitBaseUrlString = base + "/special/circuit.php?";
		SearchDownloader.serverBaseUrlStringSearch = base + "/index.php?r=search/query";
		WebSerivceManager.FURET2_WEBSERVICE_BASE_URL = base + "/service/";
		DynamicListManager.BASE_URL = base + "/";
		Furet3WebServices.BASE_URL = base + "/";
		BaladenigmWebServices.BASE_URL = base + "/";
		ACRA.getConfig().setFormUri(base + "/index.php?r=webservices/androiderrorreport");
		// Tab contents are launched by the ActivityThread, which reads its system context.
		ReflectionHelpers.setField(ActivityThread.currentActivityThread(), "mSystemContext",
				((ContextWrapper) RuntimeEnvironment.getApplication()).getBaseContext());
		return server;
	}

	/** The launcher intent, the app's splash, and the portal it passes to. */
	public static Activity launch() {
		server();
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
		startActivity(launch);
		idle(2500);
		return startNext();
	}

	/**
	 * From the portal of the running app: the game row titled title, its action button (download, then play),
	 * the game's opening splash, and the engine it passes to.
	 */
	public static Activity play(Activity portal, String title) {
		View screen = portal.getWindow().getDecorView();
		waitFor(() -> row(screen, title) != null, 20000);
		row(screen, title).findViewById(Settings.getResourceId("jdp_actionbutton")).performClick();
		// The circuit XML and its files come from the server; then the game starts on its splash.
		waitFor(() -> Settings.getInstance().playedCircuit != null, 20000);
		Activity splash = startNext();
		if (splash == null || splash instanceof EngineActivity) {
			return splash;
		}
		idle(5000);
		return startNext();
	}

	/** The game row under root that shows title, or null. */
	public static GameRowView row(View root, String title) {
		if (root instanceof GameRowView && texts(root).contains(title)) {
			return (GameRowView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				GameRowView found = row(((ViewGroup) root).getChildAt(i), title);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	@SuppressWarnings("unchecked")
	public static Activity startActivity(Intent intent) {
		try {
			Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The activity the app started last is created, as the system would; null if none was started. */
	public static Activity startNext() {
		Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		return next == null ? null : startActivity(next);
	}

	/** Runs the main looper for ms of its clock, letting background threads post their results. */
	public static void idle(long ms) {
		for (long t = 0; t < ms; t += 50) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			// Timers and threads of the app run on real time: each step gives them a little.
			sleep(5);
		}
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		}
	}

	/** Runs the main looper until the condition holds (background work finishes on real threads). */
	public static boolean waitFor(BooleanSupplier condition, long timeoutMs) {
		long end = System.currentTimeMillis() + timeoutMs;
		do {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (condition.getAsBoolean()) {
				return true;
			}
			sleep(20);
		} while (System.currentTimeMillis() < end);
		return false;
	}

	/** The texts of the visible text views under root, in order. */
	public static List<String> texts(View root) {
		List<String> texts = new ArrayList<String>();
		collect(root, texts);
		return texts;
	}

	private static void collect(View view, List<String> texts) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				collect(((ViewGroup) view).getChildAt(i), texts);
			}
		}
	}

	/** Finds the first visible view of that class under root, or null. */
	public static <T extends View> T find(View root, Class<T> type) {
		if (root.getVisibility() != View.VISIBLE) {
			return null;
		}
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** Writes the screen as a PNG (the window drawn on a bitmap). */
	public static void screenshot(Activity activity, File png) throws Exception {
		View root = activity.getWindow().getDecorView();
		Bitmap bitmap = Bitmap.createBitmap(Math.max(1, root.getWidth()), Math.max(1, root.getHeight()), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		try (FileOutputStream out = new FileOutputStream(png)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		}
	}

	/** Called after each test: singletons that outlive it in this JVM are renewed for the next app start. */
	public static void reset() throws Exception {
		// The next app's crash reporter hands on to the JVM's own handler, not to this app's reporter: a timer of
		// this app that fires later would otherwise be reported again by every app after it.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> e.printStackTrace());
		for (String name : SINGLETONS) {
			Class<?> type = Class.forName(name);
			for (Field field : type.getDeclaredFields()) {
				if (!Modifier.isStatic(field.getModifiers()) || field.getType() != type) {
					continue;
				}
				field.setAccessible(true);
				if (!Modifier.isFinal(field.getModifiers())) {
					field.set(null, null);
				} else {
					Constructor<?> constructor = type.getDeclaredConstructor();
					constructor.setAccessible(true);
					Object fresh = constructor.newInstance();
					for (Field member : type.getDeclaredFields()) {
						if (!Modifier.isStatic(member.getModifiers())) {
							member.setAccessible(true);
							Object value = member.get(fresh);
							// A listener of the singleton's own stays: the fresh one would act on the discarded instance.
							if (value == null || value.getClass().getEnclosingClass() != type) {
								member.set(field.get(null), value);
							}
						}
					}
				}
			}
		}
	}
}
