/*
 * Process-wide singleton that holds the app's shared state and its persistence: the application
 * context, the live activities, the circuit being played, and a list of owned circuit summaries
 * kept in step with applicationData.circuitIDs. Static helpers look up resources by name through
 * the context. Per-circuit helpers map a circuit's file names to paths under circuit<ID>/files,
 * falling back to bundled drawables or content URLs when a name is empty. load reads the settings
 * once, rebuilds the summaries and installs starting circuits from assets, and save writes
 * basesettings.data plus duplicate copies. Full circuits are read through a cache, and their
 * progress lives in separate controller files; applicationContext must be set before any call, and
 * load must run before the ownership methods.
 */
package com.oblavan.base;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import com.oblavan.base.components.NavBarView;
import com.oblavan.base.components.ReassembledImageFactory;
import com.oblavan.base.components.SplashViewActivity;
import com.oblavan.base.data.ApplicationData;
import com.oblavan.base.data.Circuit;
import com.oblavan.base.data.CircuitRiddle;
import com.oblavan.base.data.CircuitShort;
import com.oblavan.base.data.FilesMD5Manager;
import com.oblavan.base.data.RiddleAnswer;
import com.oblavan.base.network.CircuitDownloader;
import com.oblavan.base.network.CircuitXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLHandler;
import com.longevitysoft.android.xml.plist.PListXMLParser;
import com.longevitysoft.android.xml.plist.domain.Dict;
import com.longevitysoft.android.xml.plist.domain.PListObject;

import common.utils.Debug;
import common.utils.DrawableManager;
import common.utils.Files;
import common.utils.HexDump;
import common.utils.SerializeTools;
import common.utils.eventLogger.EventLogger;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

import javax.xml.parsers.SAXParserFactory;

import net.lingala.zip4j.core.ZipFile;

import org.acra.ErrorReporter;
import org.xml.sax.InputSource;
import org.xml.sax.XMLReader;

public class Settings {
	/**
	 * Summaries of owned circuits. load fills it in the order of applicationData.circuitIDs,
	 * skipping IDs whose summary file cannot be read, and circuitOwned, circuitDownloaded and
	 * deleteCircuit add or remove entries alongside that ID list. getLibraryShortCircuits hands
	 * out this same list, so callers see later changes.
	 */
	public ArrayList<CircuitShort> circuitShorts;
	
	public static final int PRODUCTION=1;
	public static final String BUTTON_STYLE="font-size:14px;color:#ffffff;white-space:nowrap;";
	public static final boolean TRANSPARENT_BACKGROUND_WEBVIEWS=true;
	
	/**
	 * getVersion appends this to the package versionName as " xV25".
	 */
	public static final int XML_MAX_FORMAT_VERSION=25;
	/**
	 * Hold time in ms used by the button script built in getHtmlHead: a press held longer than
	 * this reverts the button, and its action does not run.
	 */
	public static final long BAGOBJECTS_DOUBLECLICK_DELAY=2000; // in ms
	public static int STANDALONE_ENGINE_CIRCUITID=16;
	/**
	 * When true, getHtmlLog emits JeuDePiste.Log calls into the page scripts; when false they are
	 * left out entirely.
	 */
	public static boolean HTML_LOGS=false;
	
	// settings are duplicated into basesettings2.data .. basesettings<N>.data
	private static int duplicateMaxFileSuffix=5;

    /**
     * Created eagerly when the class loads. Its applicationContext stays null until assigned, and
     * the static resource helpers dereference it.
     */
    private static final Settings INSTANCE = new Settings();
    public Context applicationContext;
    
    /**
     * Within this class these are only read, except that launchGame finishes and clears
     * engineActivity; topActivity, getSideMenuActivity and toggleTestMode prefer engineActivity
     * over portalActivity.
     */
    public EngineActivity engineActivity;
    public PortalActivity portalActivity;
	public RiddlesActivity riddlesActivity;
    public BagActivity bagActivity;
    public Mapv2SearchActivity mapv2SearchActivity;
	public static Settings getInstance() {
        return INSTANCE;
    }
	/**
	 * Same choice as topActivity: the engine when one exists, otherwise the portal, which may also
	 * be null.
	 */
	public SideMenuTabActivity getSideMenuActivity() {
	    return engineActivity != null ? engineActivity : portalActivity;
	}
	
	private Settings() {
		
	}
	
	/**
	 * Set at the start of load, before any reading, so a second call returns at once even if the
	 * first one failed part way.
	 */
	private boolean loaded = false;
	
	public boolean testMode=false;
	public Circuit playedCircuit = null;
	public CircuitShort playedCircuitShort = null;
	
	public void launchNewGameReset() {
		
	}
	
	public RiddleAnswer currentAnswer;
	
	public DrawableManager drawableManager = new DrawableManager();
    
    /**
     * Only the presence of a key matters. The map lives in memory only, so each proposal counts as
     * shown for the rest of the process run.
     */
    protected HashMap<Integer, Boolean>	circuitUpdateProposalAlreadyShown = new HashMap<Integer, Boolean>();

    
    /**
     * Built lazily from playedCircuit by the getters near the end of the class and dropped by
     * resetCircuitCache when a new game is launched.
     */
    protected Bitmap circuitListCellBackgroundImage=null;
    protected Bitmap circuitNavBarBackgroundImage=null;
    
    /**
     * Full circuits by ID, filled by loadCircuit and saveCircuitBase. A hit returns the same
     * instance, so progress is read from disk only on the first load; deleteCircuit removes the
     * entry.
     */
    protected HashMap<Integer, Circuit>	circuitsCache = new HashMap<Integer, Circuit>();
	
    /**
     * Null until load runs; load falls back to an empty instance when no settings can be read.
     */
    public ApplicationData applicationData;
    
    
    public boolean isCircuitUpdateAlreadyShown(int circuitID)	{ return circuitUpdateProposalAlreadyShown.containsKey(circuitID); }
    public void circuitUpdateShown(int circuitID)			{ circuitUpdateProposalAlreadyShown.put(circuitID, true); }
	
	/**
	 * Combines the installed package's versionName with the XML format version, giving
	 * "<versionName> xV25"; returns null if the package lookup fails.
	 */
	public String getVersion() {
		String ret=null;
		
		try {
		PackageManager pm = applicationContext.getPackageManager();
		PackageInfo pi=pm.getPackageInfo(applicationContext.getPackageName(), 0); 
		ret=pi.versionName+" xV"+XML_MAX_FORMAT_VERSION;
	    } catch (PackageManager.NameNotFoundException e) {
	    }
	    
		return ret;
	}
	
	/**
	 * Lets callers test a name before calling getString(String), which throws for unknown names;
	 * any exception, including a null context, yields false.
	 */
	public static boolean isStringResourceExists(String id) {
		boolean ret=false;
		
		try
		{
			// getIdentifier returns 0 when no such resource exists
			ret=INSTANCE.applicationContext.getResources().getIdentifier(id, "string", INSTANCE.applicationContext.getPackageName())!=0;
		 }
		 catch(Exception e)
		 {
		 }
		 
		 return ret;
	 }
	
	public static String getString(int id) {
		return INSTANCE.applicationContext.getResources().getString(id);
	}
	
	/**
	 * An unknown name gives id 0, and getString then throws Resources.NotFoundException, so check
	 * with isStringResourceExists first when the name may be missing.
	 */
	public static String getString(String id) {
		return INSTANCE.applicationContext.getResources().getString(INSTANCE.applicationContext.getResources().getIdentifier(id, "string", INSTANCE.applicationContext.getPackageName()));
	}
	
	/**
	 * This and the other get*Id helpers below return 0 when the app package has no resource of
	 * that type and name.
	 */
	public static int getStringId(String id) {
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "string", INSTANCE.applicationContext.getPackageName());
	}
	
	public static int getStyleableId(String id) {
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "styleable", INSTANCE.applicationContext.getPackageName());
	}
	
	/**
	 * Throws for an unknown name, unlike getDrawableOrNull.
	 */
	public static Drawable getDrawable(String id) {
		return INSTANCE.applicationContext.getResources().getDrawable(INSTANCE.applicationContext.getResources().getIdentifier(id, "drawable", INSTANCE.applicationContext.getPackageName()));
	}
	
	/**
	 * Any lookup or decode failure, including an unknown name, yields null.
	 */
	public static Drawable getDrawableOrNull(String id) {
		Drawable ret=null;

		try {
		    ret=INSTANCE.applicationContext.getResources().getDrawable(INSTANCE.applicationContext.getResources().getIdentifier(id, "drawable", INSTANCE.applicationContext.getPackageName()));
		} catch (Exception e) {
		}
		
		return ret;
	}
	
	/**
	 * Decodes the named drawable resource as a Bitmap; any exception yields null.
	 */
	public static Bitmap getBitmapOrNull(String id) {
		Bitmap ret=null;

		try {
		    ret=BitmapFactory.decodeResource(INSTANCE.applicationContext.getResources(),INSTANCE.applicationContext.getResources().getIdentifier(id, "drawable", INSTANCE.applicationContext.getPackageName()));
		} catch (Exception e) {
		}

		return ret;
	}
	
	public static int getDrawableId(String id) {
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "drawable", INSTANCE.applicationContext.getPackageName());
	}
	
	public static int getMenuId(String id) {
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "menu", INSTANCE.applicationContext.getPackageName());
	}
	
	public static int getLayoutId(String id) {
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "layout", INSTANCE.applicationContext.getPackageName());
	}
	
	public static int getAnimId(String id) {
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "anim", INSTANCE.applicationContext.getPackageName());
	}
	
	public static int getResourceId(String id) {
		return INSTANCE.applicationContext.getResources().getIdentifier(id, "id", INSTANCE.applicationContext.getPackageName());
	}
	
	/**
	 * Returns true when the riddle was handed off for display, not when it has appeared. The
	 * display happens later and needs playedCircuit set, and riddlesActivity and engineActivity
	 * still alive when the timer fires.
	 */
	public Boolean showRiddle(int riddleID) {
		final CircuitRiddle riddle=getInstance().playedCircuit.controller.getRiddleWithId(riddleID);
		
		Boolean ret=false;
		
		if (riddlesActivity!=null && !riddlesActivity.getEngineFlipperFragment().checkRiddleLocked(riddle)) {
			ret=true;
			
			// show the riddle after a 100 ms delay
			final Timer myTimer=new Timer();
			myTimer.schedule(new TimerTask() {
			  @Override
			  public void run() {
				  // Cancelling inside the task ends the Timer's background thread after this
				  // single run.
				  myTimer.cancel();
				  // Timer tasks run on the Timer's own thread, so the view work is posted to the
				  // UI thread, where the riddles tab is selected before the riddle is shown.
				  engineActivity.runOnUiThread(new Runnable() {
					    @Override
					    public void run() {
							engineActivity.selectRiddles(true);
							riddlesActivity.getEngineFlipperFragment().showRiddle(riddle);
					    }
					  });
			  }
			}, 100);
			
			
		}
		
		return ret;
	}
	
	/**
	 * Example: getHtmlLog("'i='+i") returns "JeuDePiste.Log('i='+i); " when HTML_LOGS is true, and
	 * an empty string otherwise, so the log call disappears from the script.
	 */
	public String getHtmlLog(String log)
	{
		return HTML_LOGS ? "JeuDePiste.Log("+log+"); " : "";
	}
	
	/**
	 * Builds the whole <head> element for a circuit's HTML pages: button CSS classes pointing at
	 * the circuit's button images, the press and release script, a script that swaps video tags
	 * for clickable images, optional custom fonts and a viewport tag.
	 */
	public String getHtmlHead(Circuit circuit)
	{
		String head="<head>";
		
		// The three classes share size and text style and differ only in their background image
		// URL, so the scripts change a button's state by swapping its className.
		head+="<style type=\"text/css\">\n"+
				".activebutton {display:block; background-size:100%; background-image:url("+Settings.getInstance().getButtonNormalImageProviderUrl(circuit)+");"+
				"width:162px;height:42px;line-height:42px;"+
				BUTTON_STYLE+"}\n"+
				".pressedbutton {display:block; background-size:100%; background-image:url("+Settings.getInstance().getButtonPressedImageProviderUrl(circuit)+");"+
				"width:162px;height:42px;line-height:42px;"+
				BUTTON_STYLE+"}\n"+
				".unactivebutton {display:block; background-size:100%; background-image:url("+Settings.getInstance().getButtonDisabledImageProviderUrl(circuit)+");"+
				"width:162px;height:42px;line-height:42px;"+
				BUTTON_STYLE+"}\n"+
				"</style>";
		
		// pressed stores a timeout handle in elem.alt that calls cancel after
		// BAGOBJECTS_DOUBLECLICK_DELAY ms, and released evals the code held in elem.lang only
		// while the element is still 'pressedbutton'. Example: releasing after 500 ms runs the
		// action, while releasing after 2500 ms finds 'activebutton' and does nothing.
		head+="<script language=\"javascript\">function pressed(elem) { elem.className='pressedbutton'; elem.alt=setTimeout(function(){cancel(elem)}, "+
				Settings.BAGOBJECTS_DOUBLECLICK_DELAY+"); }\n"+
				"function released(elem) { if (elem.className=='pressedbutton') { clearTimeout(elem.alt); elem.className='activebutton'; eval(elem.lang); } }\n"+
				"function cancel(elem) { if (elem.className=='pressedbutton') { clearTimeout(elem.alt); elem.className='activebutton';} }\n"+
				"</script>";
		
		// initPage reads videos[0] on each pass because getElementsByTagName returns a live
		// collection, and replaceChild removes the current video from it, so the next video moves
		// to index 0 while the loop runs the original length. Each video becomes an img that shows
		// a play icon, or a play overlay over the poster when one is set, and clicking it passes
		// the original src to JeuDePiste.video through the closure over v.
		head+="<script language=\"javascript\">function initPage() { var videos=document.getElementsByTagName('video'); var videosLength=videos.length; "+
		getHtmlLog("'videosLength='+videosLength")+" for (i=0;i<videosLength;i++) {var video=videos[0]; "+
		getHtmlLog("'i='+i+' video.src='+video.src")+
		" var videoImg=document.createElement('img'); var videoPosterDefined=false; try {videoPosterDefined=((video.poster!==undefined)&&(video.poster!=''));} catch(err) {} "+
		getHtmlLog("'videoPosterDefined='+videoPosterDefined+';'")+
		" if (!videoPosterDefined) { videoImg.setAttribute('src', 'content://"+AppManager.PACKAGE_BASE+".resources/jdp_videoplay.png'); } else { videoImg.setAttribute('src', "+
		"'content://"+AppManager.PACKAGE_BASE+".resources/jdp_videoplayoverlay.png'); videoImg.style.setProperty('background-image','url('+video.poster+')'); "+
		"videoImg.style.setProperty('background-repeat','no-repeat');  videoImg.style.setProperty('background-position','center'); } video.parentNode.replaceChild(videoImg, video); "+
		"videoImg.onclick=(function(v){return function(){JeuDePiste.video(v.src);};})(video);} }</script>";
		
		// domready polls every 9 ms while document.readyState contains "in", which matches
		// "loading" and "interactive" but not "complete", then calls f once.
		head+="<script language=\"javascript\">function domready(f){/in/.test(document.readyState)?setTimeout('domready('+f+')',9):f()}</script>";
		
		head+="<script language=\"javascript\">domready(initPage);</script>";

        // Each map entry maps a font family name to a file under the app's assets/fonts. The body
        // default font is added only when the map itself is non-null.
        HashMap<String, String> customFonts = AppManager.getInstance().getCustomWebViewFonts();
        if (customFonts != null) {
            head += "<style>";
            for (String fontFamilyName : customFonts.keySet()) {
                String fontName = customFonts.get(fontFamilyName);
                head += " @font-face { font-family: '" + fontFamilyName + "'; src: url('file:///android_asset/fonts/" + fontName + "'); }";
            }
            String defaultfontFamily = AppManager.getInstance().getDefaultFontFamilyWebView();
            if (defaultfontFamily != null)
                head += " body {font-family: '" + defaultfontFamily + "';}";
            head += "</style>";
        }


        // Makes the page lay out at the device width instead of a wide desktop viewport.
        head+="<meta name=\"viewport\" content=\"width=device-width, initial-scale=1\">";

		head+="</head>";
		
		return head;
	}
	
	
	/**
	 * Engine first, then portal; null when neither is set.
	 */
	public Activity topActivity() {
		if (engineActivity!=null) return engineActivity;
		return portalActivity;
	}
    
    /**
     * Resolves to <files dir>/circuit<ID>/files/<path>; for ID 16 and "img/a.png" that is
     * .../circuit16/files/img/a.png. Nothing checks that the file exists.
     */
    public File getFilesDirectory(CircuitShort c, String path) {
    	File baseDirectory = applicationContext.getFileStreamPath("circuit"+c.ID);
    	return new File(baseDirectory, "files/"+path);
    }
    
    /**
     * Uses playedCircuit, so a game must be loaded; a Circuit is accepted wherever a CircuitShort
     * is expected.
     */
    public File getFilesDirectory(String path) {
		return getFilesDirectory(playedCircuit, path);
    }
    
    public File getFilesDirectory(CircuitShort c) {
    	File baseDirectory = applicationContext.getFileStreamPath("circuit"+c.ID);
    	return new File(baseDirectory, "files");
    }
    
    public File getFilesDirectory() {
		return getFilesDirectory(playedCircuit);
    }
    
    /**
     * An empty backgroundImageScreen0 selects the bundled jdp_defaultbackgroundscreen. Otherwise
     * the file is decoded from the circuit folder, and Drawable.createFromPath gives null if it
     * cannot be decoded.
     */
    public Drawable getBackgroundScreen0(Circuit c) {
    	Drawable d;
    	if (!c.backgroundImageScreen0.equals("")) {
            d=Drawable.createFromPath(getFilesDirectory(c, c.backgroundImageScreen0).getPath());
    	} else {
            d=applicationContext.getResources().getDrawable(getDrawableId("jdp_defaultbackgroundscreen"));
    	}
        return d;
    }

    public Drawable getBackgroundScreen0() {
    	return getBackgroundScreen0(playedCircuit);
    }
    
    public String getBackgroundScreen0ProviderUrl(Circuit c) {
    	String s;
    	if (!c.backgroundImageScreen0.equals("")) {
            s="content://"+AppManager.PACKAGE_BASE+getFilesDirectory(c, c.backgroundImageScreen0);
    	} else {
            s="content://"+AppManager.PACKAGE_BASE+".resources/jdp_defaultbackgroundscreen.png";
    	}
        return s;
    }
    
    public String getBackgroundScreen0ProviderUrl() {
    	return getBackgroundScreen0ProviderUrl(playedCircuit);
    }
    
    /**
     * Same rule as screen 0, but driven by backgroundImageScreen1; both screens share the one
     * default drawable.
     */
    public Drawable getBackgroundScreen1(Circuit c) {
    	Drawable d;
    	if (!c.backgroundImageScreen1.equals("")) {
            d=Drawable.createFromPath(getFilesDirectory(c, c.backgroundImageScreen1).getPath());
    	} else {
            d=applicationContext.getResources().getDrawable(getDrawableId("jdp_defaultbackgroundscreen"));
    	}
        return d;
    }

    public Drawable getBackgroundScreen1() {
    	return getBackgroundScreen1(playedCircuit);
    }


    /**
     * Loads and launches through portalActivity, or the engine when the process was restored without a portal.
     * A load failure leaves fullCircuit null and fails below.
     */
    public void launchGame(int circuitID, Circuit fullCircuit, boolean firstLaunch) {
    	Activity from = portalActivity != null ? portalActivity : topActivity();
    	if (fullCircuit==null) {
    		fullCircuit=getInstance().loadCircuit(circuitID, from);
    	}

    	playedCircuit = fullCircuit;
    	playedCircuitShort=new CircuitShort(fullCircuit);

    	// Drops the bitmaps cached for the previous circuit so the nav bar and list cell
    	// backgrounds are rebuilt from the new playedCircuit.
    	resetCircuitCache();
    	
		Intent intent = new Intent();
		// A first launch of the single-game build with no openingImage goes straight to
		// EngineActivity. With GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME set, a missing
		// openingImage also skips the splash. Every other case opens SplashViewActivity with
		// gameScreen=true.
		if (firstLaunch && AppManager.getInstance().getSingleGameID() > 0 && getInstance().playedCircuit.openingImage.length() == 0 ) {
			// Single game in Portal.APK
			EventLogger.getInstance().addEvent("Start Engine from Settings");
			intent.setClass(from, EngineActivity.class);
		} else if (AppManager.GAME_SPLASH_SCREEN_DONT_SHOW_IF_NOT_DEFINED_IN_GAME && getInstance().playedCircuit.openingImage.length() == 0 ) {
			EventLogger.getInstance().addEvent("Start Engine from Settings");
			intent.setClass(from, EngineActivity.class);
		} else {
			intent.putExtra("gameScreen", true);
			EventLogger.getInstance().addEvent("Start SplashView from Settings");
			intent.setClass(from, SplashViewActivity.class);
		}
		
		// Any running engine is finished and forgotten before the new start, so topActivity falls
		// back to the portal until engineActivity is set again.
		if (engineActivity != null) {
			engineActivity.finish();
			engineActivity = null;
		}
		from.startActivity(intent);
    }
    
    /**
     * Uses the same backgroundImageRow file and default as getBackgroundRow; each call returns a
     * separate Drawable instance.
     */
    public Drawable getNavBar(Circuit c) {
    	Drawable d;
    	if (!c.backgroundImageRow.equals("")) {
            d=Drawable.createFromPath(getFilesDirectory(c, c.backgroundImageRow).getPath());
    	} else {
            d=applicationContext.getResources().getDrawable(getDrawableId("jdp_defaultbackgroundrow"));
    	}
        return d;
    }
    
    public Drawable getBackgroundRow(Circuit c) {
    	Drawable d;
    	if (!c.backgroundImageRow.equals("")) {
            d=Drawable.createFromPath(getFilesDirectory(c, c.backgroundImageRow).getPath());
    	} else {
            d=applicationContext.getResources().getDrawable(getDrawableId("jdp_defaultbackgroundrow"));
    	}
        return d;
    }

    public Drawable getBackgroundRow() {
    	return getBackgroundRow(playedCircuit);
    }
    
    /**
     * Reads an asset as text in the platform default charset, ending every line with '\n', so a
     * file without a trailing newline gains one. Returns null when the asset is missing or cannot
     * be read.
     */
    public String getAssetTextFile(String path) {
    	AssetManager am = applicationContext.getAssets();
    	try {
			InputStream is = am.open(path);
			if(is != null) {
			    StringBuilder text = new StringBuilder();
			    BufferedReader br = new BufferedReader(new InputStreamReader(is));
			    try {
			    String line;
			    while((line = br.readLine()) != null) {
			        text.append(line);
			        text.append('\n');
			    }
				return text.toString();
			    } finally {
			    	br.close();
			    }
			}
		} catch (FileNotFoundException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}
    	return null;
    }
    
    /**
     * Same line joining as getAssetTextFile, but reads from the circuit's files folder; a missing
     * file returns null without logging.
     */
    public String getCircuitTextFile(Circuit c, String circuitPath) {
		File file=new File(getFilesDirectory(c, circuitPath).getPath());
		

		if(file.exists()) {
    		try {
    			BufferedReader br = new BufferedReader(new FileReader(file));
    			try {
			    StringBuilder text2 = new StringBuilder();
			    String line;
			    while((line = br.readLine()) != null) {
			        text2.append(line);
			        text2.append('\n');
			    }
			    return text2.toString();
    			} finally {
    				br.close();
    			}
    		} catch (FileNotFoundException e) {
    			e.printStackTrace();
    		} catch (IOException e) {
    			e.printStackTrace();
    		}
		}
		
    	return null;
    }
    
    public String getCurrentCircuitTextFile(String circuitPath) {
    	return getCircuitTextFile(playedCircuit, circuitPath);
    }
    
    /**
     * No default here: a missing or undecodable file gives null.
     */
    public Drawable getCircuitDrawable(Circuit c, String circuitPath) {
    	return Drawable.createFromPath(getFilesDirectory(c, circuitPath).getPath());
    }
    
    public Drawable getCurrentCircuitDrawable(String circuitPath) {
    	return getCircuitDrawable(playedCircuit, circuitPath);
    }

    public Drawable getButtonNormalImage(Circuit c) {
    	Drawable d;
    	if (!c.buttonNormalImage.equals("")) {
            d=Drawable.createFromPath(getFilesDirectory(c, c.buttonNormalImage).getPath());
    	} else {
            d=applicationContext.getResources().getDrawable(getDrawableId("jdp_button0"));
    	}
        return d;
    }

    public Drawable getButtonNormalImage() {
    	return getButtonNormalImage(playedCircuit);
    }
    
    /**
     * Falls back first to the normal button image, then to the bundled jdp_button1.
     * getButtonPressedImageProviderUrl skips the middle step and goes straight to jdp_button1.png.
     */
    public Drawable getButtonPressedImage(Circuit c) {
    	Drawable d;
    	if (!c.buttonPressedImage.equals("")) {
            d=Drawable.createFromPath(getFilesDirectory(c, c.buttonPressedImage).getPath());
    	} else if (!c.buttonNormalImage.equals("")) {
    		d=Drawable.createFromPath(getFilesDirectory(c, c.buttonNormalImage).getPath());
    	} else {
            d=applicationContext.getResources().getDrawable(getDrawableId("jdp_button1"));
    	}
        return d;
    }
    
    public Drawable getButtonPressedImage() {
    	return getButtonPressedImage(playedCircuit);
    }
    
    /**
     * Same fallback order as the pressed image, with jdp_button2 as the last resort.
     */
    public Drawable getButtonDisabledImage(Circuit c) {
    	Drawable d;
    	if (!c.buttonDisabledImage.equals("")) {
            d=Drawable.createFromPath(getFilesDirectory(c, c.buttonDisabledImage).getPath());
    	} else if (!c.buttonNormalImage.equals("")) {
    		d=Drawable.createFromPath(getFilesDirectory(c, c.buttonNormalImage).getPath());
    	} else {
            d=applicationContext.getResources().getDrawable(getDrawableId("jdp_button2"));
    	}
        return d;
    }
    
    public Drawable getButtonDisabledImage() {
    	return getButtonDisabledImage(playedCircuit);
    }
    
    /**
     * Feeds the activebutton CSS class in getHtmlHead; the URL has the same form as in
     * getBackgroundScreen0ProviderUrl.
     */
    public String getButtonNormalImageProviderUrl(Circuit c) {
    	String s;
    	if (!c.buttonNormalImage.equals("")) {
            s="content://"+AppManager.PACKAGE_BASE+getFilesDirectory(c, c.buttonNormalImage);
    	} else {
            s="content://"+AppManager.PACKAGE_BASE+".resources/jdp_button0.png";
    	}
        return s;
    }
    
    public String getButtonNormalImageProviderUrl() {
    	return getButtonNormalImageProviderUrl(playedCircuit);
    }
    
    /**
     * Feeds the pressedbutton CSS class; an empty name goes straight to the bundled image without
     * trying buttonNormalImage.
     */
    public String getButtonPressedImageProviderUrl(Circuit c) {
    	String s;
    	if (!c.buttonPressedImage.equals("")) {
            s="content://"+AppManager.PACKAGE_BASE+getFilesDirectory(c, c.buttonPressedImage);
    	} else {
            s="content://"+AppManager.PACKAGE_BASE+".resources/jdp_button1.png";
    	}
        return s;
    }
    
    public String getButtonPressedImageProviderUrl() {
    	return getButtonPressedImageProviderUrl(playedCircuit);
    }
    
    /**
     * Feeds the unactivebutton CSS class, with the same rule and jdp_button2.png as the default.
     */
    public String getButtonDisabledImageProviderUrl(Circuit c) {
    	String s;
    	if (!c.buttonDisabledImage.equals("")) {
            s="content://"+AppManager.PACKAGE_BASE+getFilesDirectory(c, c.buttonDisabledImage);
    	} else {
            s="content://"+AppManager.PACKAGE_BASE+".resources/jdp_button2.png";
    	}
        return s;
    }
    
    public String getButtonDisabledImageProviderUrl() {
    	return getButtonDisabledImageProviderUrl(playedCircuit);
    }
    
    /**
     * Takes a CircuitShort, so it works before the full circuit is loaded.
     */
    public Drawable getDPIDrawable(CircuitShort c, String imageDPIName) {
    	return Drawable.createFromPath(getFilesDirectory(c, imageDPIName).getPath());
    }
  
    /**
     * Runs its body once per process. It migrates an old settings file, reads the first usable
     * settings copy, rebuilds circuitShorts from per-circuit summary files, then installs the
     * starting circuits from jdp_startingcircuits.plist that are not yet owned.
     */
    public void load() {
    	if (loaded) return;
    	loaded = true;
    	try {
            File baseDirectory = applicationContext.getFilesDir();

            // CHANGE PACKAGE
            File file = new File(baseDirectory, "settings.data");
            if (file.exists())
            {
            	// Java serialization stores fully qualified class names, so rewriting the old
            	// package prefix lets readObject find the classes. The converted bytes are saved
            	// as basesettings.data and settings.data is removed.
            	byte[] convertedBytes=SerializeTools.changePathInSerializedFile(file, "com.oblavan.jeudepiste.data", "com.oblavan.base.data");
                File basefile = new File(baseDirectory, "basesettings.data");
                FileOutputStream fos = new FileOutputStream(basefile);
                fos.write(convertedBytes);
                fos.flush();
                fos.close();
                file.delete();
            }
            
        // Reset before reading so the list holds only summaries from this load.
        circuitShorts = new ArrayList<CircuitShort>();
            
        File file1;
        boolean MyveryfirstTime=false;

        // The presence of basesettings2.data, which save writes, is taken to mean the files hold
        // the myWriteExternal format. Without it only basesettings.data is tried, and it is read
        // with readObject.
        file1 = new File(baseDirectory, "basesettings2.data");            
        if (file1.exists())
        {
        	MyveryfirstTime=true;
        }        
        else file1 = new File(baseDirectory, "basesettings.data");
        
        // Example: with duplicates the loop tries suffixes 2, 3, 4 and 5 and stops at the first
        // existing file that reads without IOException; without them it tries basesettings.data
        // once. basesettings.data itself is never tried when duplicates exist.
        int duplicateFileSuffix=MyveryfirstTime?2:1;
        int maxFileSuffix=MyveryfirstTime?duplicateMaxFileSuffix:1;
            
        // read the first settings copy that exists and can be read
        while(true) { 	
        	try {
				if (file1.exists())
				{
					Log.d("Settings", "load basesettings" + duplicateFileSuffix + ".data");
					Log.d("Settings", "basesettings" + duplicateFileSuffix + ".data length=" + file1.length());
					HexDump.dumpFile(file1);

					FileInputStream fis = new FileInputStream(file1);
					try {
				    ObjectInputStream in = new ObjectInputStream(fis);
				    if (MyveryfirstTime)
				    {
				    	applicationData = new ApplicationData();
				    	applicationData.myReadExternal(in);
				    }
				    else applicationData = (ApplicationData)in.readObject();
				    in.close();
					} finally {
				    fis.close();
					}
	
					// A circuit with no readable basecircuitshort file gets no entry, because
					// loadCircuitShort returns null.
					int nb=applicationData.circuitIDs.size();
					for(int i=0;i<nb; i++) {
						int circuitID=applicationData.circuitIDs.get(i);
						CircuitShort circuitShort=loadCircuitShort(circuitID);
						if (circuitShort!=null) circuitShorts.add(circuitShort);
					}
					break;
				} else
				{
					// A missing copy leaves an empty ApplicationData, so when no copy exists at
					// all the loop ends with empty settings.
					applicationData = new ApplicationData();
				}
	           
			} catch (IOException e) {
				// A failure while reading or closing also resets to empty before the next copy is
				// tried, so a partly read object is not kept.
				applicationData = new ApplicationData();
	            e.printStackTrace();
			}
			
			// Advances to the next duplicate; without duplicates maxFileSuffix is 1, so this ends
			// the loop after one try.
			if (++duplicateFileSuffix<=maxFileSuffix)
				file1 = new File(baseDirectory, "basesettings"+duplicateFileSuffix+".data");
			else break;
			
    	}
    	
            AssetManager assetManager = applicationContext.getAssets();
            // load startingCircuits to ApplicationData 
            
            InputStream ims = null;
            try {
            	// A missing asset is ignored, and the starting-circuit step is skipped.
            	ims=assetManager.open("jdp_startingcircuits.plist");
            } catch (Exception e) {
            }
            if (null!=ims) {
            	try {
	                PListXMLParser parser = new PListXMLParser();
	                PListXMLHandler handler = new PListXMLHandler();
	                parser.setHandler(handler);
	                parser.parse(ims);
	                PListObject root = ((PListXMLHandler) parser.getHandler()).getPlist().getRootElement();
	                Dict rootDict = (Dict) root;
	                // Each entry may hold a circuit_id, an inline xml circuit and a zip archive.
	                // An entry whose circuit_id is already owned is skipped whole; otherwise the
	                // xml and zip parts are each checked on their own.
	                for (PListObject obj : rootDict.getConfigurationArray("Circuits")) {
	                	Dict startingCircuit = (Dict) obj;
	                	boolean goOn=true;
	                	
	                	// check if already owned
	                	com.longevitysoft.android.xml.plist.domain.String plistObj = (com.longevitysoft.android.xml.plist.domain.String)startingCircuit.getConfiguration("circuit_id");
	                	if (null!=plistObj) {
	                		// A non-numeric value makes parseInt throw NumberFormatException,
	                		// which ends the whole load in the outer handler.
	                		int circuitId=Integer.parseInt(plistObj.getValue());
	                		if (isCircuitOwned(circuitId)) goOn=false;
	                	}
	                	
	                    if (goOn) {
	                    	// XML circuit
	                    	plistObj = (com.longevitysoft.android.xml.plist.domain.String)startingCircuit.getConfiguration("xml");
	                    	if (null!=plistObj) {
	                    		String xml = plistObj.getValue();
	                             
	                            // parse XML text into instance of Circuit type
	                             XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
	                             CircuitXMLHandler circuitXMLHandler = new CircuitXMLHandler();
	                             xr.setContentHandler(circuitXMLHandler);
	                             xr.parse(new InputSource(new StringReader(xml)));
	                             
	                            // Only the summary is stored here, not the full circuit, through
	                            // circuitOwned, which writes the summary file and saves the
	                            // settings.
	                            CircuitShort c=new CircuitShort(circuitXMLHandler.circuit);
	                             if (!isCircuitOwned(c.ID)) {
	                            	 // put circuit in applicationData.circuitIDs list, add circuit to circuitShorts ArrayList, save circuitShort
	                            	 circuitOwned(c);
	                             }
	                    	}
	                    	
	                    	plistObj = (com.longevitysoft.android.xml.plist.domain.String)startingCircuit.getConfiguration("zip");
	                    	if (null!=plistObj) {
	                    		String zipFileName = plistObj.getValue();
	                            
	                         // Format: circuit<ID>.zip
	                            int circuitID = Integer.parseInt(zipFileName.split("\\.")[0].substring(7));
	                            
	                            if (!isCircuitOwned(circuitID)) {
		                 		  // The archive is copied out of assets to tmp_zip/archive.zip,
		                 		  // because ZipFile opens a path on disk, and it is extracted into
		                 		  // that same tmp_zip folder.
		                 		  final String tmpBaseUnzipDirectoryString = "tmp_zip";
		
		                 		  final File tmpBaseUnzipDirectory = applicationContext.getFileStreamPath(tmpBaseUnzipDirectoryString);
		                 		  File zipFile = new File(tmpBaseUnzipDirectory, "archive.zip");
		                 		 
		
		                 		  final File parent = zipFile.getParentFile();
		                          if (!parent.exists() && !parent.mkdirs()) {
		                              throw new IllegalStateException("Couldn't create dir: " + parent);
		                          }
		                          
		                          // An archive left from an earlier run is removed first so the
		                          // copy starts clean.
		                          if (zipFile.exists()) zipFile.delete();
		                          final String zipPath = zipFile.getAbsolutePath();
		                          Files.copyAsset(assetManager, zipFileName, zipPath);
		                          
		                          if (!new File(zipPath).exists()) {
			                            throw new IllegalStateException("Zip file at path " + zipPath + " doesn't exists.");
			                      }
			
			                        final ZipFile zipFileObject = new ZipFile(zipPath);
			
			                        zipFileObject.extractAll(tmpBaseUnzipDirectory.getAbsolutePath()); 
			
			        				// The circuit folder is wiped and recreated. The archive's
			        				// file_downloads folder then moves in as files, and
			        				// circuit<ID>.xml becomes circuit.xml, matching the layout
			        				// getFilesDirectory expects.
			        				final String baseDirectoryString = "circuit" + circuitID;
			        				final File fileDownloadsBaseDirectory = applicationContext.getFileStreamPath(baseDirectoryString);
			        				Files.deleteDirectory(fileDownloadsBaseDirectory);
			        				fileDownloadsBaseDirectory.mkdirs();
			
			        				final File fileDownloadsTmp = new File(tmpBaseUnzipDirectory, "file_downloads");
			        				fileDownloadsTmp.renameTo(new File(fileDownloadsBaseDirectory, "files"));
			
			        				final File copyToXmlFile = new File(fileDownloadsBaseDirectory, "circuit.xml");
			        				final File xmlFile = new File(tmpBaseUnzipDirectory, "circuit" + circuitID + ".xml");
			                    
		                          xmlFile.renameTo(copyToXmlFile);
		
			                     // parse XML text into instance of Circuit type
			                     XMLReader xr = SAXParserFactory.newInstance().newSAXParser().getXMLReader();
			                     CircuitXMLHandler circuitXMLHandler = new CircuitXMLHandler();
			                     xr.setContentHandler(circuitXMLHandler);
					             // The XML is read back from its new location, so it can be parsed
					             // only if the rename above succeeded.
					             xr.parse(new InputSource(new StringReader(Files.getStringFromFile(copyToXmlFile.getAbsolutePath()))));
					
					             // put circuit in applicationData.circuitIDs list, add circuit to circuitShorts ArrayList, save circuit
					             circuitDownloaded(circuitXMLHandler.circuit);
					             
					             // Removing tmp_zip also removes archive.zip and any extracted
					             // leftovers, so the next zip entry starts from an empty folder.
					             Files.deleteDirectory(tmpBaseUnzipDirectory);
	                            }
	                    	}
	
	                    }
	                    
	                }
                } catch (IOException e) {
                	// An IOException here stops the remaining plist entries but keeps the settings
                	// already read; other exception types fall through to the outer handler.
                	ErrorReporter.getInstance().handleSilentException(e);
                    e.printStackTrace();
                }
	                
            }
        } catch (Exception e) {
        	// Any exception reaching here keeps applicationData as already read; an empty one is
        	// set only when none was read.
        	ErrorReporter.getInstance().handleSilentException(e);
        	if (applicationData==null) applicationData = new ApplicationData();
            Debug.error("FILE", "e="+e);
            e.printStackTrace();
        }
    }
    
    /**
     * Writes applicationData with myWriteExternal to basesettings.data, then copies it to
     * basesettings2.data through basesettings5.data, which makes the next load take the duplicate
     * path. A failure is only logged; if the main write fails, the copies are not refreshed and
     * keep their older content.
     */
    public void save() {
        try {
            File baseDirectory = applicationContext.getFilesDir();
            File file = new File(baseDirectory, "basesettings.data");
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(fos);
	    	applicationData.myWriteExternal(out);
            out.flush();            
            out.close(); 
            fos.flush(); 
            fos.close(); 
            
            for (int i=2; i<=duplicateMaxFileSuffix; i++)
            {
            	CopyFile("basesettings.data", "basesettings"+i+".data");
            }
            
        } catch (Exception e) {
            Debug.error("FILE", "e="+e);
            e.printStackTrace();
        }
    }
        
    /**
     * Copies one byte per read and write call between two names in the app files folder. A failure
     * is printed and swallowed, and the target may be left partly written.
     */
    public void CopyFile(final String source, final String target) {    
    	File baseDirectory = applicationContext.getFilesDir();
        File fileSource = new File(baseDirectory, source);
        File fileTarget = new File(baseDirectory, target);

		try {
			FileInputStream reader = new FileInputStream(fileSource);
			FileOutputStream writer = new FileOutputStream(fileTarget);
			int ch = reader.read();
			while (ch != -1) {
				writer.write(ch);
				ch = reader.read();
			}
			writer.close();
			reader.close();
		} catch (Exception e) {
			e.printStackTrace();	
		}             
    }
    
    /**
     * Saves progress only when a game is loaded.
     */
    public void doThingsBeforeExitingGame() {
    	if (playedCircuit != null) savePlayedCircuitProgress();
    }
    
    /**
     * Records a newly downloaded or updated circuit. For an owned ID every matching summary is
     * replaced; otherwise the ID and a new summary are appended. The settings are saved before the
     * circuit itself.
     */
    public void circuitDownloaded(Circuit c) {
    	if (applicationData.circuitIDs.contains(c.ID)) {
    		int i=circuitShorts.size();
    		// i-- > 0 walks the indexes from size-1 down to 0. The loop does not stop at the first
    		// match, so duplicate entries are all replaced.
    		for (; i-->0; ) {
    			if (circuitShorts.get(i).ID==c.ID) {
    				circuitShorts.set(i, new CircuitShort(c));
    			}
    		}
    	} else {
	    	applicationData.circuitIDs.add(c.ID);
	    	circuitShorts.add(new CircuitShort(c));
    	}

    	save();
    	saveCircuit(c);
    	
		// In diversity-scan mode the latest downloaded circuit becomes the dynamic starting
		// circuit.
		if (AppManager.MODE_DIVERSITY_SCAN) {
    		setDynamicStartingCircuitId(c.ID);
    	}
    }
    
    /**
     * -1 means no value has been stored.
     */
    public int getDynamicStartingCircuitId() {
    	final SharedPreferences settings = applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		return settings.getInt("dynamicStartingCircuitId", -1);
    }
    
	public void setDynamicStartingCircuitId(int v) {
		final SharedPreferences settings = applicationContext.getSharedPreferences("settings", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = settings.edit();
		editor.putInt("dynamicStartingCircuitId", v);
		// commit writes synchronously, so the value is on disk when this returns.
		editor.commit();
	}
	
	/**
	 * These helpers open the named SharedPreferences file in private mode and commit each change
	 * at once; the read helpers return null when the key is absent.
	 */
	public void sharedPreferencesWriteString(String v, String key, String folder) {
		SharedPreferences sp = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putString(key, v);
		editor.commit();
	}
	public void sharedPreferencesWriteInt(int v, String key, String folder) {
		SharedPreferences sp = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.putInt(key, v);
		editor.commit();
	}
	public void sharedPreferencesClearFolder(String folder) {
		SharedPreferences sp = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.clear();
		editor.commit();
	}
	public void sharedPreferencesRemoveKey(String key, String folder) {
		SharedPreferences sp = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = sp.edit();
		editor.remove(key);
		editor.commit();
	}
	public String sharedPreferencesReadString(String key, String folder) {
		SharedPreferences sp = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
		return sp.getString(key, null);
	}
	public Integer sharedPreferencesReadInt(String key, String folder) {
		SharedPreferences sp = applicationContext.getSharedPreferences(folder, Context.MODE_PRIVATE);
		// Returns null rather than 0 for an absent key, so a stored 0 and a missing key stay
		// distinct.
		return sp.contains(key) ? sp.getInt(key, 0) : null;
	}
  	
	/**
	 * The full circuit is written only when SAVE_ALL_XML_IN_DATA is set; progress, and with it the
	 * summary, is always written.
	 */
	public void saveCircuit(Circuit c) {
		if (Circuit.SAVE_ALL_XML_IN_DATA) saveCircuitBase(c);
		saveCircuitProgress(c);
	}
	
	/**
	 * Searches a copy of the list from the end and returns the last summary with that ID, or null.
	 * Scanning the array copy keeps the search apart from any change to the list.
	 */
	public CircuitShort GetCircuitShort(int circuitId) {
		CircuitShort ret=null;
		
		CircuitShort[] cds= circuitShorts.toArray(new CircuitShort[]{});
			
		for (int i = cds.length; i-->0;) {
			CircuitShort c = cds[i];
			
			if (c.ID==circuitId) {
				ret=c;
				break;
			}
		}
		return ret;
	}
	
    public ArrayList<CircuitShort> getLibraryShortCircuits() {
    	return circuitShorts;
    }
    
    /**
     * Returns a new list, so reordering it leaves circuitShorts untouched; the elements themselves
     * are shared.
     */
    public ArrayList<CircuitShort> getLibraryShortCircuitsReverse() {   	
    	ArrayList<CircuitShort> ret=new ArrayList<CircuitShort>(circuitShorts.size());
    	
    	for (int i = circuitShorts.size(); i-->0;) {
    		
    		 ret.add(circuitShorts.get(i)); 
    		 
    	}
    	
    	return ret;
    }
	
   /**
    * Migrates an old circuitshort<ID>.data the same way load migrates the settings, then
    * deserializes basecircuitshort<ID>.data. A missing file or any exception, including a class
    * mismatch, returns null.
    */
   public CircuitShort loadCircuitShort(int circuitID) {
		CircuitShort c=null;
		try {
            File baseDirectory = applicationContext.getFilesDir();
            File file = new File(baseDirectory, "circuitshort"+circuitID+".data");
            if (file.exists())
            {
            	byte[] convertedBytes=SerializeTools.changePathInSerializedFile(file, "com.oblavan.jeudepiste.data", "com.oblavan.base.data");
                File basefile = new File(baseDirectory, "basecircuitshort"+circuitID+".data");
                FileOutputStream fos = new FileOutputStream(basefile);
                fos.write(convertedBytes);
                fos.close();
                file.delete();
            }

           File file1 = new File(baseDirectory, "basecircuitshort"+circuitID+".data");
            if (file1.exists())
            {
				Log.d("Settings", "basecircuitshort"+circuitID+".data");
            	FileInputStream fis = new FileInputStream(file1);
            	try {
            	ObjectInputStream in = new ObjectInputStream(fis);
            	c = (CircuitShort)in.readObject();
            	} finally {
            	fis.close();
            	}
            }
        } catch (Exception e) {
            Debug.error("FILE", "circuitID="+circuitID+" e="+e);
    	}
		return c;
	}
    
   /**
    * Does nothing for an ID that is already owned. Otherwise the summary file is written first,
    * then the settings.
    */
   public void circuitOwned(CircuitShort c) {
	   if (!applicationData.circuitIDs.contains(c.ID)) {
		   applicationData.circuitIDs.add(c.ID);
		   circuitShorts.add(c);
		   saveCircuitShort(c);
		   save();
	   }
   }
   
	/**
	 * Reads only applicationData.circuitIDs, so load must have run.
	 */
	public boolean isCircuitOwned(int circuitID) {
		boolean ret=false;
		if (applicationData.circuitIDs.contains(circuitID)) {
			ret=true;
		}
		return ret;
	}
	
	/**
	 * Downloaded means here that the progress file circuit<ID>.controller.data exists; the circuit
	 * folder is not checked.
	 */
	public boolean isCircuitOwnedAndDownloaded(int circuitID) {
		boolean ret=false;
		if (applicationData.circuitIDs.contains(circuitID)) {
			ret=canRestoreCircuit(circuitID);
		}
		return ret;
	}
	
	public boolean canRestoreCircuit(int circuitID) {
		boolean ret=false;
    	File baseDirectory = applicationContext.getFilesDir();
    	File file = new File(baseDirectory, "circuit"+circuitID+".controller.data");
    	if (file.exists()) {
    		ret=true;
    	}
		return ret;
	}
    
    /**
     * Removes the circuit folder, its progress and full-circuit data files, its ID, its cached
     * circuit and its summaries, then saves the settings and calls FilesMD5Manager.clearCircuitId
     * for the ID.
     */
    public void deleteCircuit(final int circuitID) {
    	// downloaded files: circuit.xml, files/*
  	  	String baseDirectoryString = "circuit" + circuitID;
  	  	File baseDirectory = applicationContext.getFileStreamPath(baseDirectoryString);
  	  	Files.deleteDirectory(baseDirectory);
 	  
 	  	// circuit.controller
  	  	baseDirectory = applicationContext.getFilesDir();
  	  	File file = new File(baseDirectory, "circuit" + circuitID + ".controller.data");
  	  	if (file.exists()) file.delete();
 	  
 	  	// datadir
  	  	file = new File(baseDirectory, "circuit" + circuitID + ".data");
  	  	if (file.exists()) file.delete();
 	  
 	  	if (applicationData.circuitIDs.contains(circuitID)) {
 		  	// Removal goes by position: with an int argument List.remove treats the value as an
 		  	// index, so the index is looked up first.
 		  	int indexOfCircuitID = applicationData.circuitIDs.indexOf(circuitID);
 		  	applicationData.circuitIDs.remove(indexOfCircuitID);
 	  	}
 	  	circuitsCache.remove(circuitID);
 	  	
 	  	// Walking backwards lets entries be removed without skipping the one after a removed
 	  	// entry.
 	  	for (int i = circuitShorts.size(); i-->0;) {
 	  		CircuitShort c = circuitShorts.get(i);
 	  		if (c.ID == circuitID) {
 	  			circuitShorts.remove(i);
 	  		}
 	  	}
 	  	save();
 	  	FilesMD5Manager.getInstance().clearCircuitId(circuitID);
    }

	/**
	 * Uses portalActivity as the context for re-parsing when full circuits are not stored in data
	 * files.
	 */
	public Circuit loadCircuit(int circuitID) {
		return loadCircuit(circuitID,portalActivity);
	}
	
	/**
	 * A cache hit returns the stored instance without touching disk. Otherwise the circuit comes
	 * from circuit<ID>.data when SAVE_ALL_XML_IN_DATA is set, or is re-parsed from the downloaded
	 * XML, then it is cached and its progress applied. Exceptions are logged, and a failure after
	 * caching still returns the cached circuit, without its progress.
	 */
	public Circuit loadCircuit(int circuitID, Context context)	{
		Circuit c = null;
		if (circuitsCache.containsKey(circuitID)) {
			c = circuitsCache.get(circuitID);
		} else try {
				
				if (Circuit.SAVE_ALL_XML_IN_DATA) {
					File baseDirectory = applicationContext.getFilesDir();
	            	File file = new File(baseDirectory, "circuit" + circuitID + ".data");
					if (file.exists()) {
						FileInputStream fis = new FileInputStream(file);
						try {
						ObjectInputStream in = new ObjectInputStream(fis);
						c = (Circuit)in.readObject();
						} finally {
						fis.close();
						}
						c.controller.init();
					}
				} else {
					// re-parsing circuit #(circuitID) because SAVE_ALL_XML_IN_DATA == false
					CircuitDownloader downloader=new CircuitDownloader(context, circuitID, 0, -1);
			        downloader.reParseXML(false, null);
					c=downloader.getCircuit();
		
					if (Circuit.SAVE_ALL_XML_IN_DATA) saveCircuitBase(c);
				}
	
				if (c != null) {
					circuitsCache.put(c.ID, c);
					loadCircuitProgress(c);
				}
			} catch (Exception e) {
				Debug.error("FILE", "circuitID=" + circuitID + " e=" + e);
				e.printStackTrace();
			}
		return c;
	}
	
	/**
	 * Applies saved controller state from circuit<ID>.controller.data; without that file the
	 * circuit keeps its freshly loaded state. Errors propagate to loadCircuit.
	 */
	private void loadCircuitProgress(Circuit c)
			throws IOException, ClassNotFoundException {
		if (c != null) {
            File baseDirectory = applicationContext.getFilesDir();
            File file = new File(baseDirectory, "circuit"+c.ID+".controller.data");
            if (file.exists()) {
            	Log.d("Settings", "read circuit"+c.ID+".controller.data");
                FileInputStream fis = new FileInputStream(file);
                try {
                ObjectInputStream in = new ObjectInputStream(fis);
                c.readControllers(in);
                } finally {
                fis.close();
                }
            }
        }
	}
	
	/**
	 * Serializes the whole Circuit to circuit<ID>.data and then caches it, so a later loadCircuit
	 * returns this instance. A failure is only logged and leaves the cache unchanged.
	 */
	public void saveCircuitBase(Circuit c) {
		try {

			File baseDirectory = applicationContext.getFilesDir();
			File file = new File(baseDirectory, "circuit" + c.ID + ".data");
			FileOutputStream fos = new FileOutputStream(file);
			ObjectOutputStream out = new ObjectOutputStream(fos);
			out.writeObject(c);
			out.flush();
			out.close();
			fos.flush();
			fos.close();
			circuitsCache.put(c.ID, c);
		} catch (Exception e) {
			Debug.error("FILE", "e=" + e);
		}
	}
	
	public void savePlayedCircuitProgress() {
		saveCircuitProgress(playedCircuit);
	}
	
	/**
	 * Writes the controller state, then always writes a summary built from the circuit, even when
	 * the controller write failed.
	 */
	public void saveCircuitProgress(Circuit c) {
		try {
			
	        File baseDirectory = applicationContext.getFilesDir();
	        File file = new File(baseDirectory, "circuit"+c.ID+".controller.data");
	        FileOutputStream fos = new FileOutputStream(file);
	        ObjectOutputStream out = new ObjectOutputStream(fos);
        	c.writeControllers(out);
	    	out.flush(); fos.flush(); fos.close(); 
	    	Log.d("Settings", "write circuit"+c.ID+".controller.data");
		} catch (Exception e){
	        Debug.error("FILE", "e="+e);
		}
		
		// progress => dynamic fields in circuitShort
		saveCircuitShort(new CircuitShort(c));
	}

	/**
	 * Overwrites basecircuitshort<ID>.data, the file that load and loadCircuitShort read. The
	 * matching circuitShorts entry in memory is not updated here.
	 */
	public void saveCircuitShort(CircuitShort c) {
		try {				
			File baseDirectory = applicationContext.getFilesDir();
            File file = new File(baseDirectory, "basecircuitshort"+c.ID+".data");
            FileOutputStream fos = new FileOutputStream(file);
            ObjectOutputStream out = new ObjectOutputStream(fos);
            out.writeObject(c);
            out.flush();            
            out.close(); 
            fos.flush(); 
            fos.close(); 
        } catch (Exception e) {
            Debug.error("FILE", "e="+e);
        }
	}
	
	/**
	 * Order of choice: a reassembled background bitmap for the played circuit, else the circuit's
	 * topColor when it is not the default. Otherwise the bar is left as it is, as it also is when
	 * no game is loaded.
	 */
	public static void initEngineNavBar(NavBarView navBar) {
		if (getInstance().playedCircuit!=null) {
			Bitmap navBarBackground=getInstance().getCircuitNavBarBackgroundImage();
			if (navBarBackground!=null) {
				navBar.setCustomBackgroundDrawable(new BitmapDrawable(navBarBackground));
			} else if (!getInstance().playedCircuit.controller.isTopColorDefault()) {
				navBar.setBackgroundColor(getInstance().playedCircuit.topColor);
			}
		}
	}
	
	/**
	 * Passes null instead of a circuit to get the portal's own nav bar image; nothing changes when
	 * none is returned.
	 */
	public static void initPortalNavBar(NavBarView navBar) {
		Bitmap navBarBackground=ReassembledImageFactory.getInstance().getNavBarBackgroundImage(null);
		if (navBarBackground!=null) {
			navBar.setCustomBackgroundDrawable(new BitmapDrawable(navBarBackground));
		}
	}
	
	/**
	 * Called by launchGame. Only the two bitmaps are dropped; the full-circuit cache stays.
	 */
	public void resetCircuitCache() {
		circuitListCellBackgroundImage = null;
		circuitNavBarBackgroundImage = null;
	}
	
	/**
	 * Built on first use from playedCircuit and reused until resetCircuitCache. A null result is
	 * not kept, so it is rebuilt on each call.
	 */
	public Bitmap getCircuitListCellBackgroundImage(){
		if (circuitListCellBackgroundImage==null) {
			circuitListCellBackgroundImage=ReassembledImageFactory.getInstance().getListCellBackgroundImage(playedCircuit);
		}
		return circuitListCellBackgroundImage;
	}
	public Bitmap getCircuitNavBarBackgroundImage() {
		if (circuitNavBarBackgroundImage==null) {
			circuitNavBarBackgroundImage=ReassembledImageFactory.getInstance().getNavBarBackgroundImage(playedCircuit);
		}
		return circuitNavBarBackgroundImage;
	}
	
	/**
	 * Flips the flag first, then shows a notice on the engine or portal activity; the dialog's
	 * button only dismisses it.
	 */
	public void toggleTestMode() {
		testMode=!testMode;
		
		Activity a=engineActivity!=null ? engineActivity : portalActivity;

		AlertDialog.Builder alert = new AlertDialog.Builder(a);
		alert.setMessage(testMode?"Test mode activated, fly you fool.":"Test mode deactivated, warp speed Mr Sulu.");
		alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.cancel();
			}
		});
		alert.show();
	}
}
