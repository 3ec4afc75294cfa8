/*
 * Caches an Activity's display metrics and visible window frame in static fields, then answers
 * dp/pixel conversions, device size and density checks from that cache. init must run first, since
 * the other methods read _metrics or _deviceBounds and would hit null before it. refreshDeviceSize
 * recomputes only the frame, using the context stored by init.
 */
package common.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Rect;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Window;

public class MeasureUtils {
    private static DisplayMetrics _metrics;
    private static Rect _deviceBounds;
    private static Context _context;
    
    /* initialization; context must be an Activity */
    public static void init(Context context) {
        // Stored first because both helpers read it.
        _context = context;
        _initMetrics();
        _initDeviceSize();
    }
    private static void _initMetrics() {
        
        _metrics = _context.getResources().getDisplayMetrics();    
    }
    
    /* pixel functions */
    public static int dipToPixel(float dips) {
        // Rounds to the nearest pixel, e.g. 10dp at density 1.5 gives 15.
        return Math.round(dips * _metrics.density);
    }
    public static int pixelToDip(float pixels) {
        return Math.round(pixels / _metrics.density);
    }
    
    
    /* device functions */
    private static void _initDeviceSize() {
            Rect bounds = new Rect();
            // The cast throws ClassCastException if init was given a non-Activity context.
            Window window = ((Activity) _context).getWindow();
            window.getDecorView().getWindowVisibleDisplayFrame(bounds);
            _deviceBounds = bounds;
            Log.d("DEVICE","device size="+_deviceBounds);
    }
    public static void refreshDeviceSize() {
        _initDeviceSize();
    }
    public static int getDeviceWidth() {
        return _deviceBounds.width();
    }
    public static int getDeviceHeight() {
        return _deviceBounds.height();
    }
    public static int getDeviceMinSize() {
        return Math.min(_deviceBounds.width(),_deviceBounds.height());
    }
    public static int getDeviceMaxSize() {
        return Math.max(_deviceBounds.width(),_deviceBounds.height());
    }
        
    /* screen density functions */
    public static boolean isLDPI() {
        return _metrics.densityDpi <= DisplayMetrics.DENSITY_LOW;
    }
    public static boolean isMDPI() {
        // True for medium and any higher density, so an HDPI screen also passes.
        return _metrics.densityDpi >= DisplayMetrics.DENSITY_MEDIUM;
    }
    public static boolean isHDPI() {
        return _metrics.densityDpi >= DisplayMetrics.DENSITY_HIGH;
    }    
}
