/*
 * Loads drawables from URLs into ImageViews, caching each decoded drawable by its URL string.
 * bestFetchDrawableOnThread tries two local lookups first and falls back to a download.
 * fetchDrawableOnThread runs at most one tracked worker per ImageView, interrupting the previous
 * one, and the worker passes its result back through a Handler that sets the image. Both maps are
 * synchronized wrappers because worker threads and the calling thread use them at the same time.
 */
package common.utils;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.oblavan.base.Settings;
import com.oblavan.base.mapoverlay.AnnotationInfoView;
import com.oblavan.base.network.CircuitDownloader;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

public class DrawableManager {
	/**
	 * Decoded drawables keyed by exact URL string; the shown code only adds entries, so a URL is
	 * downloaded once per manager.
	 */
	private final Map<String, Drawable> drawableMap;
	/**
	 * Worker currently loading into each ImageView, kept so that a newer request can interrupt the
	 * older one.
	 */
	private final Map<ImageView, Thread> imageThreads;
	
	public DrawableManager() {
		drawableMap = Collections.synchronizedMap(new HashMap<String, Drawable>());
		imageThreads = Collections.synchronizedMap(new HashMap<ImageView, Thread>());
	}
	
	/**
	 * Returns the cached drawable, or downloads and decodes it. Failures are logged and return
	 * null, and a null result is not cached, so a later call tries again.
	 */
	public Drawable fetchDrawable(String urlString) throws InterruptedException {
		Drawable drawable = null;
		if(drawableMap.containsKey(urlString)) {
			drawable = drawableMap.get(urlString);
		} else {
			try {
				InputStream is = fetch(urlString);
				drawable = Drawable.createFromStream(is, "src");
				if(drawable != null) {
					drawableMap.put(urlString, drawable);					
				} else {
					Debug.error(Debug.DOWNLOAD, "Got a drawable: null");										
				}
			} catch (MalformedURLException e) {
				Debug.error(Debug.DOWNLOAD, "fetchDrawable failed e=" + e);
			} catch (IOException e) {
				Debug.error(Debug.DOWNLOAD, "fetchDrawable failed e=" + e);				
			}			
		}
		
		return drawable;
	}
	
	public void bestFetchDrawableOnThread(String fileUrl, ImageView imageView) {
		// Try local resources first, then the current circuit, before requesting a download
		Drawable d = null;
		try {
			d = Settings.getDrawable(fileUrl);
		} catch (Exception e) {
			// Not local
		}
		if(d == null) {
			try {
				d = Settings.getInstance().getCurrentCircuitDrawable(fileUrl);
			} catch(Exception e) {
				// Not Found
			}
		}
		if (d == null) {			
			// Not local 
			fetchDrawableOnThread(CircuitDownloader.serverBaseUrlString + "/" + fileUrl, imageView);
		} else {
			// Interrupt any previous thread downloading (even if on local, should be the same file)
			if(imageThreads.containsKey(imageView)) {
				Thread runner = imageThreads.get(imageView);
				// Interrupting a running worker stops it from later overwriting the local image
				// set below.
				runner.interrupt();		
			}
			imageView.setImageDrawable(d);
		}
	}
	public void cancelDrawableOnThread(ImageView imageView) {
		if(imageThreads.containsKey(imageView)) {
			Thread runner = imageThreads.get(imageView);
			runner.interrupt();		
		}		
	}
	public void fetchDrawableOnThread(final String urlString, final ImageView imageView) {
		// Interrupt any previous thread downloading
		if(imageThreads.containsKey(imageView)) {
			Thread runner = imageThreads.get(imageView);
			runner.interrupt();		
		}

		if(drawableMap.containsKey(urlString)) {
			// A cache hit is set synchronously, without starting a thread.
			imageView.setImageDrawable(drawableMap.get(urlString));
		} else {
			// The Handler binds to the calling thread's Looper, so this method must be called on a
			// thread that has one; the image is set on that thread.
			final Handler handler = new Handler() {
				@Override
				public void handleMessage(Message message) {
					if(message.obj != null) {
						imageView.setImageDrawable((Drawable) message.obj);	
						// If I'm here in a MarkerInfoWindow we need to 
						// recall GoogleMap to redraw the InfoWindow so that the image is reprinted 
						if(imageView.getParent() instanceof AnnotationInfoView) {
							((AnnotationInfoView)imageView.getParent()).rebuildMarkerInfoWindow();										
						}						
					}
					// Invalidates even when the download produced null.
					imageView.invalidate();
				}
			};
			// Create and start the new thread
			final Thread t = new Thread() {
				@Override
				public void run() {
					try {
						Drawable drawable = fetchDrawable(urlString);
						Thread.yield();
						// Drops the result of a superseded request so an old image cannot replace
						// a newer one; fetchDrawable has still cached it.
						if(Thread.currentThread().isInterrupted()) {
							throw new InterruptedException("Stopped in run by ifInterruptedStop()");
						}									
						Message message = handler.obtainMessage(1, drawable);
						handler.sendMessage(message);									
					} catch (Throwable t) { // Catching runtime exceptions, stopping everything if interrupted
						Debug.error(Debug.DOWNLOAD, "Interrupted t=" + t);					
					}
					finally {
						// Remove it from our list because we are done
						synchronized (imageThreads) {
							// Removes the entry only if it still points at this worker; a newer
							// request may have replaced it, and removing that entry would leave
							// the newer worker impossible to interrupt.
							if (imageThreads.get(imageView) == this) {
								imageThreads.remove(imageView);
							}
						}
					}
				}
			};
			// Registered before start so that the worker's finally block finds itself in the map.
			imageThreads.put(imageView, t);			
			t.start();
		}
	}

	// Downloads the whole binary resource into memory
	private InputStream fetch(String urlString) throws MalformedURLException, IOException, InterruptedException {
        // Reads the whole body into a byte array sized by the Content-Length header; responses
        // with no length (-1) or a text/ type are rejected.
        URL u = new URL(urlString);
        URLConnection uc = u.openConnection();
        String contentType = uc.getContentType();
        int contentLength = uc.getContentLength();
        if (contentType.startsWith("text/") || contentLength == -1) {
          throw new IOException("This is not a binary file.");
        }
        InputStream raw = uc.getInputStream();
        InputStream in = new BufferedInputStream(raw, 1024);
		byte[] data = new byte[contentLength];
		int bytesRead = 0;
		int offset = 0;
		try {
		while (offset < contentLength) {
			Thread.yield();
			// Checking for interruption on each chunk lets a superseded download stop partway
			// through.
			if(Thread.currentThread().isInterrupted()) {
				throw new InterruptedException("Stopped in fetch by ifInterruptedStop()");
			}			
		  bytesRead = in.read(data, offset, data.length - offset);
		  if (bytesRead == -1)
			 break;
		  offset += bytesRead;
		}		
		} finally {
			in.close();
		}
		// A stream that ends early leaves offset short, e.g. 600 of 1000 bytes, and is reported as
		// an IOException.
		if (offset != contentLength) {
		  throw new IOException("Only read " + offset + " bytes; Expected " + contentLength + " bytes");
		}
		return new ByteArrayInputStream(data);
	}
}
