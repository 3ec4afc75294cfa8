/*
 * Static helpers that depend on an app Context. init must run first, because it stores the Context
 * and its AssetManager, which the asset, resource-ID and alert helpers use. The helpers decode
 * asset images into nine-patch or plain drawables, resolve resource IDs from file names, build tab
 * indicator views, show a simple alert and collect views by tag recursively.
 */
package common.utils;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TabWidget;
import android.widget.TextView;

import com.oblavan.base.Settings;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.util.ArrayList;

public class GUIUtils {

	private static Context _context = null;
	private static AssetManager _am = null;
	
	public static void init(Context context) {
		_context = context;
		_am = _context.getAssets();
	}
	
    /**
     * A bitmap that carries nine-patch chunk data becomes a NinePatchDrawable with empty padding;
     * any other becomes a plain BitmapDrawable. An IOException is printed and null is returned.
     */
    public static Drawable getBitmapFromAssets(String url) {
		Drawable b = null;
		BufferedInputStream buf = null;
		try {
			buf = new BufferedInputStream(_am.open(url));
			Bitmap bitmap = BitmapFactory.decodeStream(buf);
			byte[] chunk = bitmap.getNinePatchChunk();
			boolean result = NinePatch.isNinePatchChunk(chunk);
			if (result) 
				b = new NinePatchDrawable(bitmap, chunk, new Rect(), null);
			else
				b = new BitmapDrawable(bitmap);
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (buf != null) {
				try {
					buf.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		return b;
    }		
	
	/**
	 * Drops everything from the first dot, e.g. "icon.png" becomes "icon"; getIdentifier returns 0
	 * when no drawable has that name.
	 */
	public static int getDrawableRessourceIDByName(String name) {
		if (name.contains("."))
			name = name.substring(0, name.indexOf("."));
		return _context.getResources().getIdentifier(name, "drawable", _context.getPackageName());
	}
    
	/**
	 * Same name handling as the drawable lookup, but searches raw resources.
	 */
	public static int getRawRessourceIDByName(String name) {
		if (name.contains("."))
			name = name.substring(0, name.indexOf("."));
		return _context.getResources().getIdentifier(name, "raw", _context.getPackageName());
	}
	
    /**
     * A null title or message is left off; the single neutral Ok button only dismisses the dialog.
     */
    public static void showAlert(String title, String message) {
    	AlertDialog.Builder alertDialog = new AlertDialog.Builder(_context);
    	if (title != null)
    		alertDialog.setTitle(title);
    	if (message != null)
    		alertDialog.setMessage(message);
    	alertDialog.setNeutralButton("Ok", null);
    	alertDialog.show();
    	
    }
    
	public static View getTabIndicatorView(Context context, TabWidget tab, String titlestringId, String iconName) {
		
		View tabIndicator = LayoutInflater.from(context).inflate(Settings.getLayoutId("jdp_tabindicator"), tab, false);
		TextView tabIndicatorTitle = (TextView) tabIndicator.findViewById(Settings.getResourceId("jdp_tabindicatortitle"));
		if (titlestringId != null)
			tabIndicatorTitle.setText(Settings.getStringId(titlestringId));
		else
			tabIndicatorTitle.setVisibility(View.GONE);
		
		ImageView tabIndicatorIcon = (ImageView) tabIndicator.findViewById(Settings.getResourceId("jdp_tabindicatoricon"));
		Drawable drawable = Settings.getDrawable(iconName);
		tabIndicatorIcon.setImageDrawable(drawable);
		tabIndicatorIcon.setScaleType(ImageView.ScaleType.FIT_CENTER);
		tabIndicatorIcon.setContentDescription(Settings.getString("jdp_descOptions"));
		
		// Without a title the text is hidden and the icon is stretched to fill the indicator.
		if (titlestringId == null)
			tabIndicatorIcon.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT));
		
		return tabIndicator;
	}
	
    public static void refreshActionBarMenu(Activity activity) {
      activity.invalidateOptionsMenu();
    }
	
	
	// Cherche une view dans un view group avec un certain tag et retourn la liste de pointeurs sur ces derniers 
    public static ArrayList<View> getViewsByTag(ViewGroup root, String tag){
        // Depth-first: a matching ViewGroup is listed after its matching descendants, and only
        // tags equal to the given string match.
        ArrayList<View> views = new ArrayList<View>();
        final int childCount = root.getChildCount();
        for (int i = 0; i < childCount; i++) {
            final View child = root.getChildAt(i);
            if (child instanceof ViewGroup) {
                views.addAll(getViewsByTag((ViewGroup) child, tag));
            }

            final Object tagObj = child.getTag();
            if (tagObj != null && tagObj.equals(tag)) {
                views.add(child);
            }

        }
        return views;
    }
    
}
