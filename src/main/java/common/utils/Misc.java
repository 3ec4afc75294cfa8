/*
 * Static Android helpers for the app's screens: send and email intents, WebView link routing,
 * opening bag objects, RSS date parsing, saving bitmaps to the media store, one-at-a-time sound
 * playback, accent stripping, tab colors and view snapshots. Link routing in
 * shouldOverrideUrlLoading feeds the bag helpers. These read the played circuit's controller from
 * the Settings singleton and push views onto the FlipperFragment the calling activity shows. Two
 * static fields carry state between calls: a lazily built date parser and the current MediaPlayer.
 */
package common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.MailTo;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TabHost;
import android.widget.TextView;

import com.oblavan.base.AppManager;
import com.oblavan.base.EngineActivity;
import com.oblavan.base.FlipperFragment;
import com.oblavan.base.JDPActivity;
import com.oblavan.base.PortalActivity;
import com.oblavan.base.Settings;
import com.oblavan.base.components.imagezoom.OfflineMapGallery;
import com.oblavan.base.components.objects.GenericBagObjectAcitivity;
import com.oblavan.base.data.BagObject;

import java.io.IOException;
import java.io.OutputStream;
import java.text.Normalizer;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

public class Misc {
	/**
	 * Built on the first dateFromEnglishRssFeed call and reused by every later one.
	 */
	protected static SimpleDateFormat dfIn = null;
	/**
	 * The single player started by playSound; stopSound releases it and resets this to null.
	 */
	static MediaPlayer soundMP = null;
	
	/**
	 * Each extra is added only when non-null and non-empty, so a mailto with no subject leaves
	 * EXTRA_SUBJECT absent.
	 */
	public static Intent newEmailIntent(Context context, String address, String subject, String body, String cc) {
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    if (address!=null && address.length()>0) intent.putExtra(Intent.EXTRA_EMAIL, new String[]{ address });
	    if (body!=null && body.length()>0) intent.putExtra(Intent.EXTRA_TEXT, body);
	    if (subject!=null && subject.length()>0) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    if (cc!=null && cc.length()>0) intent.putExtra(Intent.EXTRA_CC, new String[]{ cc });
	    intent.setType("message/rfc822");
	    return intent;
	}
	
	/**
	 * Only the subject is optional; the body is put as given, even when null.
	 */
	public static Intent newSendIntent(Context context,  String subject, String body) {
	    Intent intent = new Intent(Intent.ACTION_SEND);
	    intent.setType("text/plain");
	    if (subject!=null) intent.putExtra(Intent.EXTRA_SUBJECT, subject);
	    intent.putExtra(Intent.EXTRA_TEXT, body);
	    return intent;
	}
	
	/**
	 * Does nothing for an id not among the circuit's objects. If the bag tab isn't showing, it is
	 * selected and the object opened from the bag's root; otherwise the object is pushed onto the
	 * bag's current flipper.
	 */
	public static void showObjectInBag(int objectID){
		BagObject bagObject = Settings.getInstance().playedCircuit.controller.getObjectWithId(objectID);
		if (bagObject!=null){
			if (!Settings.getInstance().engineActivity.isBagTabAlreadySelected()){
				Settings.getInstance().engineActivity.selectBag(true);
				Settings.getInstance().bagActivity.showObjectFromRoot(bagObject, false);
			}else{
				Settings.getInstance().bagActivity.getEngineFlipperFragment().showObject(bagObject, true);
			}
		}
	}
	
	public static void pushObject(int objectID, Context context){
		pushObject(objectID, false, context);
	}
	
	/**
	 * An EngineActivity gives its currently shown flipper, a JDPActivity its engine flipper; any
	 * other context, or a JDPActivity without one, yields null.
	 */
	public static FlipperFragment getFlipperFragemnt(Context context){
		if (context instanceof EngineActivity){
			return ((EngineActivity)context).getCurrentlyShownFlipperFragment();
		}else if (context instanceof JDPActivity ){
			if (((JDPActivity)context).getEngineFlipperFragment()!=null){
				return ((JDPActivity)context).getEngineFlipperFragment();
			}
		}
		return null;
	}
	
	/**
	 * With evenIfItIsNotInBag set, the object comes from getXmlObjectWithId instead of the in-bag
	 * lookup.
	 */
	public static void pushObject(int objectID, boolean evenIfItIsNotInBag, Context context){
		BagObject bagObject = null;
		if (evenIfItIsNotInBag){
			bagObject= Settings.getInstance().playedCircuit.controller.getXmlObjectWithId(objectID);
		}else{
			bagObject= Settings.getInstance().playedCircuit.controller.getObjectWithId(objectID);
		}
			// Zero or less and Integer.MAX_VALUE mean no parent. A piece whose parent is a jigsaw
			// puzzle is swapped for the puzzle, so both the id and object used below become the
			// parent's.
			if (bagObject!= null && bagObject.parentID>0 && bagObject.parentID!=Integer.MAX_VALUE){
				final BagObject parent = Settings.getInstance().playedCircuit.controller.getObjectWithId(bagObject.parentID);
				if (parent != null && parent.type == BagObject.OBJECT_TYPE_JIGSAW_PUZZLE){
					objectID =  bagObject.parentID;
					bagObject = parent;
				}
			}
			if (bagObject!=null){
				final FlipperFragment flipperFragment = getFlipperFragemnt(context);
				if (flipperFragment!=null){
					final View v = bagObject.controller.launchActivityOrGetViewToPush(context);
					if (v!=null) {
						flipperFragment.push(v, true);
					}
				}else{
					// With no flipper from this context, the object opens through its own activity
					// by id, the puzzle's id after a jigsaw swap.
					GenericBagObjectAcitivity.launchBagObject(objectID);
				}
		
			}
		
		}

	/**
	 * Prefixes are checked in order: mailto, http, exthttp, furet, then anything else. Returning
	 * true every time keeps the WebView from loading links itself; only the last branch loads one,
	 * through view.loadUrl.
	 */
	public static boolean shouldOverrideUrlLoading(Activity activity, WebView view, String url){
    	if (url.startsWith("mailto:")) {
    		MailTo mt = MailTo.parse(url);
    		Intent i = newEmailIntent(activity, mt.getTo(), mt.getSubject(), mt.getBody(), mt.getCc());
    		activity.startActivity(i);
    	}else if(url.startsWith("http")){
    		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
    		i.setData(Uri.parse(url));
    		activity.startActivity(i);
    	}else if (url.startsWith("exthttp")){ // opened in the external browser
    		Intent i = new Intent(android.content.Intent.ACTION_VIEW);
    		i.setData(Uri.parse(url.substring(3)));
    		activity.startActivity(i);
    	}else if (url.startsWith("furet")){
    		String[] tokens = url.substring("furet://".length()).split("/");
    		if (tokens.length>=3){
    			if (tokens[0].equals("bag")){
    				if (tokens[1].equals("object")){
    					try{
    						// A non-numeric id throws here and is caught below, so the click is
    						// consumed with no effect.
    						int objectID = Integer.parseInt(tokens[2]);
    						BagObject object = Settings.getInstance().playedCircuit.controller.getObjectWithId(objectID);
    						if (object!=null) {
    							// Blending images go onto the current flipper; other types are
    							// shown in the bag tab.
    							if (object.type == BagObject.OBJECT_TYPE_BLENDING_IMAGE){
    								pushObject(objectID, activity);
    							}else{
    								showObjectInBag(objectID);
    							}
    						}
    					}catch (Exception ex){
    						ex.printStackTrace();
    					}
    				}
    			}else if (tokens[0].equals("push")){
    				if (tokens[1].equals("object")){
    					try{
    						int objectID = Integer.parseInt(tokens[2]);
    						pushObject(objectID, activity);
    					}catch (Exception ex){
    						
    					}
    				}else if(tokens[1].equals("img")){
    					FlipperFragment flipperFragment = getFlipperFragemnt(activity);
    					if (flipperFragment!=null){
    						ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition> imageUrls = new ArrayList<OfflineMapGallery.OfflineMapGalleryImageDefinition>();
    						imageUrls.add(new OfflineMapGallery.OfflineMapGalleryImageDefinition(url.substring("furet://push/img/".length()), false));
    						OfflineMapGallery galerry = new OfflineMapGallery(activity, imageUrls, null, 0,0);
    						flipperFragment.push(galerry, true);
    					}
    				}
    			}
    		}
    	}else{
    		// An empty scheme skips the PortalActivity launch; the page is loaded in the WebView
    		// either way.
    		String urlScheme = AppManager.getInstance().urlScheme;
    		if (!"".equals(urlScheme) && url.startsWith(urlScheme)){
    			Intent i = new Intent().setClass(activity, PortalActivity.class);
        		i.setData(Uri.parse(url));
    			activity.startActivity(i);
    		}
    		view.loadUrl(url);
    	}
		return true;
	  }
	
	/**
	 * Expects day name, day, month name, year, time and zone, with English names whatever the
	 * device locale; returns null when the string doesn't match.
	 */
	public static Date dateFromEnglishRssFeed(String dateStr) {
		Date ret = null;
		if (dfIn == null)
			dfIn = new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss Z",
					new Locale("en"));
		try {
			ret = dfIn.parse(dateStr);
		} catch (ParseException e) {
			e.printStackTrace();
		}
		return ret;
	}
	
	
	/**
	 * Returns two elements: the caught exception or null, then the stored Uri, which is null
	 * whenever an exception was caught. The bitmap is written as JPEG at quality 65; with
	 * showToast set, a success or failure dialog also appears.
	 */
	public static Object[] savePictureToLibrary(Context context, Bitmap bitmap, String title, Boolean showToast) {
	    ContentValues values = new ContentValues(3);
	    values.put("_display_name", title);
	    values.put("description", title + " / " + Settings.getString("jdp_app_name"));
	    values.put("mime_type", "image/jpeg");
	    Exception e = null;
	    Uri uri = null;
	    try {
	       if (e==null) {
	          try {
	             uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
	          } catch(Exception ee) {
	             ee.printStackTrace();
	          }
	       }
	       // The internal store is tried only when the external insert threw or returned null.
	       if (e==null && uri==null) {
	          try {
	             uri = context.getContentResolver().insert(MediaStore.Images.Media.INTERNAL_CONTENT_URI, values);
	          } catch(Exception ee) {
	             ee.printStackTrace();
	          }
	       }
	       if (e==null) {
	          // Any exception while opening or writing the stream reaches the outer catch and is
	          // reported as the failure.
	          OutputStream outstream = context.getContentResolver().openOutputStream(uri);
	          bitmap.compress(Bitmap.CompressFormat.JPEG, 65, outstream);
	          outstream.close();
	       }
	    } catch (Exception ex) {
	       e = ex;
	    }
	    if (showToast) {
	       AlertDialog.Builder alert = new AlertDialog.Builder(context);
	       if (e==null) {
		       alert.setTitle(Settings.getString("jdp_Success"));
		       alert.setMessage(Settings.getString("jdp_PictureSaved"));
		       alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener( ) {
		           public void onClick(DialogInterface dialog, int whichButton ) {
		               dialog.cancel();
		           }
		       });
		       alert.show();
	       } else {
	    	   alert.setTitle(Settings.getString("jdp_Oops"));
	    	   alert.setMessage(Settings.getString("jdp_PictureNotSaved")+ " : " + e.getLocalizedMessage());
		       alert.setPositiveButton(Settings.getString("jdp_OK"), new DialogInterface.OnClickListener( ) {
		           public void onClick(DialogInterface dialog, int whichButton ) {
		               dialog.cancel();
		           }
		       });
		       alert.show();
		       return new Object[] { e, null };
	       }
	    }
	    return new Object[] { e, e==null ? uri : null };
	}
	
	public static void playSound(Context context, String path, boolean looping) {
		playSound(context, path, looping, AudioManager.STREAM_MUSIC);
	}

	public static void playSound(Context context, String path, boolean looping, int streamType/* STREAM_VOICE_CALL, STREAM_SYSTEM, STREAM_RING,
	 STREAM_MUSIC*/) {
		// Releasing the previous player first keeps at most one sound playing.
		stopSound();
		try {
			soundMP = new MediaPlayer();
            // The path goes through Settings.getFilesDirectory and is served under a content URI
            // built on AppManager.PACKAGE_BASE.
            soundMP.setDataSource(context, Uri.parse("content://"+AppManager.PACKAGE_BASE+Settings.getInstance().getFilesDirectory(path)));
            soundMP.setLooping(looping);
            soundMP.setAudioStreamType(streamType);
            // prepare blocks until the source is ready; if it throws, soundMP stays set but silent
            // until the next stopSound.
            soundMP.prepare();
            soundMP.start();

        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
	}
	public static void stopSound() {
		 if (soundMP != null) {
			 if (soundMP.isPlaying()) {
				 soundMP.stop();
			 }
			 soundMP.release();
		 }
		 soundMP = null;
	}

	/**
	 * NFD splits é into e plus a combining accent, which the regex removes, so Café becomes Cafe.
	 */
	public static String removeDiacriticalMarks(String string) {
		return Normalizer.normalize(string, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
	}
	public static String stringforSearch(String s){
		// Also lowercases, so Été and ete compare equal.
		return Normalizer.normalize(s, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "").toLowerCase();
	}
	
	/**
	 * Set the background color for the current and non-current TabHost's tabs
	 */
	public static void setTabColor(TabHost tabhost) {

		int nb;
		int resID;
		String bgColor = "#AAAAAA";  // dark gray
		String bgSelectedColor = "#AAAAFF"; // bright blue-gray
		String txtColor = "#FFFFFF";
		String txtSelectedColor = "#FFFFFF";

		// Each default is replaced only when its string resource exists, meaning a nonzero id.
		if ((resID=Settings.getStringId("jdp_tab_item_bg_color"))!=0) {
			bgColor = Settings.getString(resID);
		}

		if ((resID=Settings.getStringId("jdp_tab_item_bg_selected_color"))!=0) {
			bgSelectedColor = Settings.getString(resID);
		}

		if ((resID=Settings.getStringId("jdp_tab_item_txt_color"))!=0) {
			txtColor = Settings.getString(resID);
		}
		if ((resID=Settings.getStringId("jdp_tab_item_txt_selected_color"))!=0) {
			txtSelectedColor = Settings.getString(resID);
		}

		ViewGroup tv;
		// Every tab first gets the unselected colors, then the current one is repainted. Each tab
		// view must be a ViewGroup with a TextView at child index 1, or the casts throw.
		nb = tabhost.getTabWidget().getChildCount();
		for(int i=0;i<nb;i++) {
			tabhost.getTabWidget().getChildAt(i).setBackgroundColor(Color.parseColor(bgColor));
			tv = (ViewGroup)tabhost.getTabWidget().getChildAt(i);
			TextView tvc = (TextView)tv.getChildAt(1);
			tvc.setTextColor(Color.parseColor(txtColor));
		}

		// Highlight the selected tab
		if (nb>1) {
			// With one tab nothing is highlighted.
			tabhost.getTabWidget().getChildAt(tabhost.getCurrentTab()).setBackgroundColor(Color.parseColor(bgSelectedColor));
			tv = (ViewGroup)tabhost.getCurrentTabView();
			TextView tvc = (TextView)tv.getChildAt(1);
			tvc.setTextColor(Color.parseColor(txtSelectedColor));
		}
	}

	/**
	 * The view must be laid out with nonzero size, since createBitmap rejects zero. Its
	 * background, or white without one, is painted first so transparent areas aren't empty.
	 */
	public static Bitmap getBitmapFromView(View view) {
        Bitmap returnedBitmap = Bitmap.createBitmap(view.getWidth(),view.getHeight(),Bitmap.Config.ARGB_8888); 
        Canvas canvas = new Canvas(returnedBitmap); 
		Drawable drawable =view.getBackground();
		if (drawable != null) 
			drawable.draw(canvas);
		else
			canvas.drawColor(Color.WHITE);
        view.draw(canvas); 
        return returnedBitmap;
    }
}
