package common.utils;

import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;

import java.lang.reflect.Field;

/**
 * Replaces one of Typeface's static system faces (DEFAULT, SERIF, SANS_SERIF, MONOSPACE...) by a
 * font from the assets, so every view that uses that face draws with it.
 */
public class FontsOverride {

	/**
	 * A missing font or a face that cannot be replaced is logged; the system face then stays.
	 */
	public static void setDefaultFont(Context context, String staticTypefaceFieldName, String fontAssetName) {
		try {
			Typeface regular = Typeface.createFromAsset(context.getAssets(), fontAssetName);
			Field field = Typeface.class.getDeclaredField(staticTypefaceFieldName);
			field.setAccessible(true);
			field.set(null, regular);
		} catch (Exception e) {
			Log.w("FontsOverride", "cannot set " + staticTypefaceFieldName + " to " + fontAssetName, e);
		}
	}
}
