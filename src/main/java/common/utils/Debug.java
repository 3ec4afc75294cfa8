package common.utils;

import android.util.Log;

// Debug Printing
public class Debug {
	public static final String CALL = "CALL";
	public static final String DUMP = "DUMP";	// Logs extraneous stuff, like dumping intent, etc...
	public static final String STAMP = "STAMP";	// Stamps like in/out of some function (or where app has jumped) go here
	public static final String ENTER = "ENTER";
	public static final String LEAVE = "LEAVE";
	public static final String UI = "UI";		// For stuff related to UI manipulation
	public static final String XML = "XML";		// For stuff related to parsing XML gives sequence info on XML files (update, download, ...)
	public static final String FILE = "FILE";	// For low level filesystem stuff
	public static final String CAMERA = "CAMERA";	// For low AR mode camera stuff
	public static final String DOWNLOAD = "DOWNLOAD";	// For download related stuff
	public static final String LOGIC = "LOGIC";	// For App Logic related logics
	
	// Choose your poison
	public static final int LOGLEVEL = 0;
	public static final boolean VERBOSE = false;
	public static final boolean DEBUG = false;
	public static final boolean WARN = false;
	public static final boolean ERROR = true;

	/**
	 * Log basic line info (debug)
	 * 
	 * @param: what - the first arg (tag) for the log
	 * @param: msg - the second arg (msg) for the log
	 */
	public static void log(String what, String msg) {
		// Index 3 is the direct caller of this overload, by the same stack layout as below.
		StackTraceElement sTrace = Thread.currentThread().getStackTrace()[3];
		Log.d("JDP_" + what, sTrace.getClassName() + "." + sTrace.getMethodName() + " - " + msg);
	}
	/**
	 * Log basic line info (debug)
	 * 
	 * @param: what - the first arg (tag) for the log
	 * @param: msg - the second arg (msg) for the log
	 * @param: dumpStack - to dump stack (ie to know who called)
	 */
	public static void log(String what, String msg, boolean dumpStack) {
	    // On Android, entries 0 to 2 are the VM stack helper, Thread.getStackTrace and this
	    // method, so index 3 is whoever called this method.
	    StackTraceElement sTrace = Thread.currentThread().getStackTrace()[3];
		// The tag is "JDP_" plus the category, for example "JDP_DOWNLOAD", so a log filter on the
		// prefix catches every category.
		Log.d("JDP_" + what, sTrace.getClassName() + "." + sTrace.getMethodName() + " - " + msg);
		if(dumpStack) {
			// Prints the full current stack to standard error.
			Thread.dumpStack();
		}
	}
	/**
	 * Log basic line info (error)
	 * 
	 * @param: what - the first arg (tag) for the log
	 * @param: msg - the second arg (msg) for the log
	 */
	public static void error(String what, String msg) {
	    // Index 3 is the direct caller of error(), by the same stack layout as log().
	    StackTraceElement sTrace = Thread.currentThread().getStackTrace()[3];
		Log.e("JDP_" + what, sTrace.getClassName() + "." + sTrace.getMethodName() + " - " + msg);
	}
	
}
