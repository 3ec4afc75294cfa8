package common.utils;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Looper;
import android.util.LruCache;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Process-wide URL to Bitmap cache. A miss is fetched on a background thread, once per URL however
 * many callers wait for it; callbacks run on the main thread.
 */
public class Cache {

	public interface Callback {
		void loaded(String url, Bitmap bitmap);
		void failure(String url, Throwable th);
	}

	private static Cache instance;

	public static synchronized Cache get() {
		if (instance == null) instance = new Cache();
		return instance;
	}

	private final LruCache<String, Bitmap> bitmaps = new LruCache<String, Bitmap>((int) Math.min(Runtime.getRuntime().maxMemory() / 8, Integer.MAX_VALUE)) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getRowBytes() * value.getHeight();
		}
	};
	private final HashMap<String, ArrayList<Callback>> waiting = new HashMap<String, ArrayList<Callback>>();
	private final Handler mainHandler = new Handler(Looper.getMainLooper());

	/**
	 * A cached bitmap is handed over at once; otherwise cb is called when the fetch ends.
	 */
	public void getImage(final String url, Callback cb) {
		Bitmap bitmap = bitmaps.get(url);
		if (bitmap != null) {
			cb.loaded(url, bitmap);
			return;
		}
		synchronized (waiting) {
			ArrayList<Callback> callbacks = waiting.get(url);
			if (callbacks != null) {
				callbacks.add(cb);
				return;
			}
			callbacks = new ArrayList<Callback>();
			callbacks.add(cb);
			waiting.put(url, callbacks);
		}
		new Thread(new Runnable() {
			public void run() {
				Bitmap result = null;
				Throwable error = null;
				try {
					InputStream in = new URL(url).openStream();
					try {
						result = BitmapFactory.decodeStream(in);
					} finally {
						in.close();
					}
					if (result == null) error = new IOException("not an image: " + url);
				} catch (Throwable th) {
					error = th;
				}
				deliver(url, result, error);
			}
		}).start();
	}

	private void deliver(final String url, final Bitmap bitmap, final Throwable error) {
		mainHandler.post(new Runnable() {
			public void run() {
				if (bitmap != null) bitmaps.put(url, bitmap);
				ArrayList<Callback> callbacks;
				synchronized (waiting) {
					callbacks = waiting.remove(url);
				}
				if (callbacks == null) return;
				for (Callback cb : callbacks) {
					if (bitmap != null) cb.loaded(url, bitmap);
					else cb.failure(url, error);
				}
			}
		});
	}

	/**
	 * cb gets no result from fetches still running.
	 */
	public void removeCallback(Callback cb) {
		synchronized (waiting) {
			for (ArrayList<Callback> callbacks : waiting.values()) {
				callbacks.remove(cb);
			}
		}
	}
}
