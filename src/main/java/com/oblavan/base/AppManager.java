package com.oblavan.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.os.Build;
import android.os.Bundle;
import android.view.WindowManager;

import com.oblavan.base.SideMenuTabActivity.DrawerMenuItem;

import java.util.ArrayList;
import java.util.HashMap;

import org.acra.ACRA;
import org.openudid.OpenUDID_manager;

/**
 * Which application runs, and its configuration. Each Application class sets application before
 * BaseApplication calls onCreate, which starts the shared services and sets every flag below
 * for that application.
 */
public class AppManager {

	public static final int APPLICATION_JEUDEPISTE = 1;
	public static final int APPLICATION_ATLANTIC = 2;
	public static final int APPLICATION_AVANT_SCENE = 3;
	public static final int APPLICATION_AVENTURES_LEGENDAIRES = 4;
	public static final int APPLICATION_BALADAZUR = 5;
	public static final int APPLICATION_BOXCHATEAU = 6;
	public static final int APPLICATION_CANAL_MIDI = 7;
	public static final int APPLICATION_CASA = 8;
	public static final int APPLICATION_CG62 = 9;
	public static final int APPLICATION_CG87 = 10;
	public static final int APPLICATION_CHAPEAU_A_PLUMES = 11;
	public static final int APPLICATION_CHARANCE = 12;
	public static final int APPLICATION_DINANT = 13;
	public static final int APPLICATION_EIFFAGE = 14;
	public static final int APPLICATION_ELF = 15;
	public static final int APPLICATION_EUROPARIS = 16;
	public static final int APPLICATION_FURET2 = 17;
	public static final int APPLICATION_FALAEN = 18;
	public static final int APPLICATION_FANTOME_DINANT = 19;
	public static final int APPLICATION_FLORE = 20;
	public static final int APPLICATION_FURETVENT = 21;
	public static final int APPLICATION_GENETHON = 22;
	public static final int APPLICATION_GRANDEMOTTE = 23;
	public static final int APPLICATION_GRASSE = 24;
	public static final int APPLICATION_HASTIERE = 25;
	public static final int APPLICATION_MARQUEYSSAC = 26;
	public static final int APPLICATION_MEAUX = 27;
	public static final int APPLICATION_MERVILLE = 28;
	public static final int APPLICATION_MICROPOLIS = 29;
	public static final int APPLICATION_MICROPOLISEN = 30;
	public static final int APPLICATION_ONFARBOGUIDE = 31;
	public static final int APPLICATION_PETV = 32;
	public static final int APPLICATION_PILAT = 33;
	public static final int APPLICATION_PLAISIR = 34;
	public static final int APPLICATION_AVESNOIS = 35;
	public static final int APPLICATION_7PIERRES_FR = 36;
	public static final int APPLICATION_7PIERRES_NL = 37;
	public static final int APPLICATION_SETE = 38;
	public static final int APPLICATION_SOCGE = 39;
	public static final int APPLICATION_TOURAINE_SUD = 40;
	public static final int APPLICATION_FURET3 = 41;
	public static final int APPLICATION_VDS = 42;
	public static final int APPLICATION_VERSAILLES = 43;
	public static final int APPLICATION_WELCOMEAPP = 44;
	public static final int APPLICATION_YVOIR = 45;
	public static final int APPLICATION_QUAVADEX = 46;
	public static final int APPLICATION_POITIERS = 47;

	// Configuration, all set by onCreate (configure).

	/** Content provider authority: the running application's package. */
	public static String PACKAGE_BASE;

	public static float APP_SPLASHSCREEN_DURATION_SECONDS;

	// portal
	public static boolean SHOW_SEARCH;
	public static boolean SHOW_SEARCH_MAP;
	public static boolean CAN_QUIT_APP_WITH_BACK;
	public static boolean SHOW_ABOUT;
	public static boolean SHOW_PORTAL_MENU_RESTART;
	public static boolean SHOW_PORTAL_MENU_UPDATE;
	public static boolean SHOW_PORTAL_MENU_DELETE;
	public static boolean SHOW_PORTAL_MENU_SHARE;
	public static boolean SHOW_LEGEND_IN_CIRCUIT_LIST;
	public static boolean SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED;
	public static boolean DOWNLOAD_STARTING_CIRCUIT_DIRECLTY;
	public static boolean PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED;
	public static boolean FURET3_APP;
	public static boolean FURET3_SHOW_MYGAMES;
	public static boolean FURET3_SHOW_JOIN;
	public static boolean FURET3_SHOW_CATALOG;
	public static boolean FURET3_SHOW_JOIN_BUTTON;

	// game
	public static boolean GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME;
	public static boolean BACK_GAME_MENU_QUIT;
	public static boolean BACK_GAME_PASS_THROUGH_FIRST_TAB;
	public static boolean CHECK_CIRCUIT_UPDATE_WHEN_LAUNCHED;
	public static boolean SHOW_GAME_TABBAR;
	public static boolean SHOW_GAME_MENU_RESTART;
	public static boolean SHOW_GAME_MENU_UPDATE;
	public static boolean SHOW_GAME_MENU_SHARE;
	public static boolean SHOW_GAME_MENU_QUIT;
	public static boolean MODE_DIVERSITY_SCAN;
	public static boolean INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY;
	public static boolean SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP;
	public static boolean SHOW_NAVBAR_OPTIONS_BUTTON_IN_MAP;
	public static boolean WHEN_LAUNCH_MAP_FROM_BAG_SHOW_ONLY_MARKERS_FROM_CURRENT_LIST_SHOWN_IN_BAG;
	public static boolean OFFLINE_MAPS_CLUSTERING;

	// bag
	public static boolean SHOW_SEARCH_BAR_IN_BAG;
	public static boolean BAG_SEARCH_RETURNS_OBJECTS_CONTAINING_ALL_KEYWORDS;
	public static boolean BAG_SEARCH_FROM_FOLDER_SEARCH_THE_FOLDER_OBJECTS_ONLY;
	public static boolean DONT_SHOW_LINK_RIDDLE_STATE;

	// sizes in dp
	public static int OPTIONS_ITEM_HEIGHT;
	public static int SHOW_RIDDLES_ITEM_HEIGHT;
	public static int NAV_BAR_HEIGHT;
	public static int NAV_BAR_BUTTONS_HEIGHT;
	public static int LIST_CIRCUIT_CELL_HEIGHT;
	public static int LIST_CELL_HEIGHT;
	public static int GAME_PAGE_MARGIN;
	public static int GAME_PAGE_MAP_BUTTON_WIDTH;
	public static int GAME_PAGE_MAP_BUTTON_HEIGHT;
	public static int WAIT_PROGRESSBAR_HEIGHT;
	/** Width of the download progress bar, as a share of the screen width. */
	public static float WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO;

	private static final AppManager INSTANCE = new AppManager();

	private static final int TWO_MINUTES = 2 * 60 * 1000;

	/** One of the APPLICATION_* ids, set by the Application class before onCreate; 0 = unknown. */
	public int application = 0;

	/** Links starting with it open the portal (deep link); "" = none. */
	public String urlScheme = "";

	/** The application code sent with every search, so the server lists this app's games. */
	public int search_application;

	/** The game of a single-game application; -1 gives the multi-game portal. */
	public int singleGameID = -1;

	/** The best recent position, null until one is known. */
	public Location currentBestLocation = null;

	/** Set once the audio was forced to the loudspeaker; the earpiece choice is then hidden. */
	public boolean forceAudioModeNormal = false;

	private Context context;
	private LocationManager locationManager;
	private HashMap<String, String> customWebViewFonts;
	private String defaultFontFamilyWebView;

	private LocationListener locationListener = new LocationListener() {
		@Override
		public void onLocationChanged(Location location) {
			if (isBetterLocation(location, currentBestLocation)) {
				currentBestLocation = location;
			}
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onProviderDisabled(String provider) {
		}
	};

	private AppManager() {
	}

	public static AppManager getInstance() {
		return INSTANCE;
	}

	/**
	 * Called by BaseApplication before anything else runs. BaseApplication.getInstance still
	 * throws here.
	 */
	public void onCreate(Application app) {
		context = app;
		Settings.getInstance().applicationContext = app;
		// Reads the application's @ReportsCrashes; ErrorReporter.getInstance throws until then.
		ACRA.init(app);
		LocalLoginManager.getInstance().init(app);
		OpenUDID_manager.sync(app);

		String className = app.getClass().getName();
		PACKAGE_BASE = className.substring(0, className.lastIndexOf('.'));
		configure();

		startLocationUpdates();
	}

	public void onTerminate() {
		if (locationManager != null) {
			locationManager.removeUpdates(locationListener);
		}
	}

	/**
	 * The plain multi-game portal, with what the code ties to an application: Furet2 (factory)
	 * and Quavadex through isFuret2/isAppQuavadex, Furet3 (townplayers) its join view and tabs,
	 * Meaux and Welcomeapp their font in the web pages.
	 */
	private void configure() {
		boolean furet3 = application == APPLICATION_FURET3;

		APP_SPLASHSCREEN_DURATION_SECONDS = 2;

		SHOW_SEARCH = true;
		SHOW_SEARCH_MAP = true;
		CAN_QUIT_APP_WITH_BACK = true;
		SHOW_ABOUT = true;
		SHOW_PORTAL_MENU_RESTART = true;
		SHOW_PORTAL_MENU_UPDATE = true;
		SHOW_PORTAL_MENU_DELETE = true;
		SHOW_PORTAL_MENU_SHARE = true;
		SHOW_LEGEND_IN_CIRCUIT_LIST = false;
		SINGLE_GAME_MODE_SHOW_CIRCUIT_ONLY_WHEN_NOT_DOWNLOADED = true;
		DOWNLOAD_STARTING_CIRCUIT_DIRECLTY = true;
		PROPOSE_RETRY_WHEN_CIRCUIT_DOWNLOAD_FAILED = true;
		FURET3_APP = furet3;
		FURET3_SHOW_MYGAMES = furet3;
		FURET3_SHOW_JOIN = furet3;
		FURET3_SHOW_CATALOG = furet3;
		FURET3_SHOW_JOIN_BUTTON = furet3;

		GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME = false;
		BACK_GAME_MENU_QUIT = true;
		BACK_GAME_PASS_THROUGH_FIRST_TAB = true;
		CHECK_CIRCUIT_UPDATE_WHEN_LAUNCHED = true;
		SHOW_GAME_TABBAR = true;
		SHOW_GAME_MENU_RESTART = true;
		SHOW_GAME_MENU_UPDATE = true;
		SHOW_GAME_MENU_SHARE = true;
		SHOW_GAME_MENU_QUIT = true;
		MODE_DIVERSITY_SCAN = false;
		INVITE_RATE_APPLICATION_ON_GOOGLE_PLAY = false;
		SHOW_NAVBAR_RIDDLES_LSIT_BUTTON_ON_MAP = true;
		SHOW_NAVBAR_OPTIONS_BUTTON_IN_MAP = true;
		WHEN_LAUNCH_MAP_FROM_BAG_SHOW_ONLY_MARKERS_FROM_CURRENT_LIST_SHOWN_IN_BAG = false;
		OFFLINE_MAPS_CLUSTERING = true;

		SHOW_SEARCH_BAR_IN_BAG = true;
		BAG_SEARCH_RETURNS_OBJECTS_CONTAINING_ALL_KEYWORDS = true;
		BAG_SEARCH_FROM_FOLDER_SEARCH_THE_FOLDER_OBJECTS_ONLY = false;
		DONT_SHOW_LINK_RIDDLE_STATE = false;

		OPTIONS_ITEM_HEIGHT = 62;
		SHOW_RIDDLES_ITEM_HEIGHT = 62;
		NAV_BAR_HEIGHT = 50;
		NAV_BAR_BUTTONS_HEIGHT = 40;
		LIST_CIRCUIT_CELL_HEIGHT = 90;
		LIST_CELL_HEIGHT = 70;
		GAME_PAGE_MARGIN = 10;
		GAME_PAGE_MAP_BUTTON_WIDTH = 50;
		GAME_PAGE_MAP_BUTTON_HEIGHT = 50;
		WAIT_PROGRESSBAR_HEIGHT = 10;
		WAIT_PROGRESSBAR_WIDTH_SCREEN_RATIO = 0.8f;

		search_application = application;
		urlScheme = "jdp://";
		singleGameID = -1;

		customWebViewFonts = null;
		defaultFontFamilyWebView = null;
		if (application == APPLICATION_MEAUX || application == APPLICATION_WELCOMEAPP) {
			// The same file the application sets as the default typeface of its views.
			customWebViewFonts = new HashMap<String, String>();
			customWebViewFonts.put("Nimbus Roman No9 L", "Nimbus-Roman-No9-L-OT.ttf");
			defaultFontFamilyWebView = "Nimbus Roman No9 L";
		}
	}

	public boolean isFuret2() {
		return application == APPLICATION_FURET2;
	}

	public boolean isAppQuavadex() {
		return application == APPLICATION_QUAVADEX;
	}

	/**
	 * The app splash is over: the portal opens.
	 */
	public void proceedAfterAppSplashScreen() {
		Intent intent = new Intent(context, PortalActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	public int getSingleGameID() {
		return getSingleGameID(true);
	}

	/**
	 * In diversity scan mode the last downloaded circuit takes the place of the single game,
	 * unless useDynamic is false.
	 */
	public int getSingleGameID(boolean useDynamic) {
		if (useDynamic && MODE_DIVERSITY_SCAN) {
			int dynamicID = Settings.getInstance().getDynamicStartingCircuitId();
			if (dynamicID > 0) {
				return dynamicID;
			}
		}
		return singleGameID;
	}

	public boolean isMainStartingCircuit(int circuitID) {
		return circuitID == getSingleGameID(false);
	}

	/**
	 * Items this application adds to the end of the engine's side menu.
	 */
	public ArrayList<DrawerMenuItem> getMenuItems(Activity activity) {
		return new ArrayList<DrawerMenuItem>();
	}

	/**
	 * Font family name to font file under assets/fonts, declared in every page; null for none.
	 */
	public HashMap<String, String> getCustomWebViewFonts() {
		return customWebViewFonts;
	}

	public String getDefaultFontFamilyWebView() {
		return defaultFontFamilyWebView;
	}

	public boolean isPluginAbuDabi() {
		return false;
	}

	public void terminatePlugin() {
	}

	/**
	 * The maps run on the plain stand-in (stubs/), which needs no Google Play services on the
	 * device: there is nothing to check or to install.
	 */
	public void checkGooglePlayServicesOnDevice(Activity activity) {
	}

	public int defaultAudioMode() {
		return AudioManager.STREAM_MUSIC;
	}

	public boolean isCameraAvailable() {
		return Camera.getNumberOfCameras() > 0;
	}

	public void warnCamera(Context lauchingActivity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(lauchingActivity);
		alert.setMessage(Settings.getString("jdp_NoCamera"));
		alert.setPositiveButton(Settings.getString("jdp_OK"), null);
		alert.show();
	}

	public boolean isLocationAvailable() {
		LocationManager lm = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		try {
			return lm.isProviderEnabled(LocationManager.GPS_PROVIDER) || lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Says location is off; OK opens the location settings.
	 */
	public void warnLocation(final Context lauchingActivity) {
		AlertDialog.Builder alert = new AlertDialog.Builder(lauchingActivity);
		alert.setMessage(Settings.getString("jdp_LocationOff"));
		alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				lauchingActivity.startActivity(new Intent(android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS));
			}
		});
		alert.setNegativeButton(Settings.getString("jdp_Cancel"), null);
		alert.show();
	}

	/**
	 * Before a full-screen camera or image screen opens: the screen turns at once, with no
	 * rotation animation.
	 */
	public static void setRotationAnimation(Activity activity) {
		if (Build.VERSION.SDK_INT >= 18) {
			WindowManager.LayoutParams params = activity.getWindow().getAttributes();
			params.rotationAnimation = WindowManager.LayoutParams.ROTATION_ANIMATION_JUMPCUT;
			activity.getWindow().setAttributes(params);
		}
	}

	/**
	 * Whether location should replace currentBestLocation: a fix more than two minutes newer
	 * always does, one more than two minutes older never; otherwise accuracy decides, and a
	 * newer fix from the same provider may be up to 200 m less accurate.
	 */
	public static boolean isBetterLocation(Location location, Location currentBestLocation) {
		if (location == null) {
			return false;
		}
		if (currentBestLocation == null) {
			return true;
		}
		long timeDelta = location.getTime() - currentBestLocation.getTime();
		if (timeDelta > TWO_MINUTES) {
			return true;
		}
		if (timeDelta < -TWO_MINUTES) {
			return false;
		}
		boolean isNewer = timeDelta > 0;
		int accuracyDelta = (int) (location.getAccuracy() - currentBestLocation.getAccuracy());
		if (accuracyDelta < 0) {
			return true;
		}
		if (isNewer && accuracyDelta == 0) {
			return true;
		}
		boolean sameProvider = location.getProvider() == null ? currentBestLocation.getProvider() == null : location.getProvider().equals(currentBestLocation.getProvider());
		return isNewer && accuracyDelta <= 200 && sameProvider;
	}

	/**
	 * Keeps currentBestLocation from the GPS and network providers, starting from their last
	 * known fixes. A provider the device lacks or may not use is skipped.
	 */
	private void startLocationUpdates() {
		locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
		String[] providers = { LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER };
		for (String provider : providers) {
			try {
				Location last = locationManager.getLastKnownLocation(provider);
				if (isBetterLocation(last, currentBestLocation)) {
					currentBestLocation = last;
				}
				locationManager.requestLocationUpdates(provider, 30000, 20, locationListener);
			} catch (SecurityException e) {
			} catch (IllegalArgumentException e) {
			}
		}
	}
}
