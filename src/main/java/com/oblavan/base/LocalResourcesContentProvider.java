package com.oblavan.base;

import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Serves the app's bundled images as files: content://<PACKAGE_BASE>.resources/<name>.png gives
 * the PNG of drawable <name>, copied to the cache folder. Created before the application, so it
 * uses nothing AppManager sets up.
 */
public class LocalResourcesContentProvider extends LocalContentProvider {

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		String name = uri.getLastPathSegment();
		if (name == null) {
			throw new FileNotFoundException(uri.toString());
		}
		int dot = name.lastIndexOf('.');
		if (dot >= 0) {
			name = name.substring(0, dot);
		}
		int id = getContext().getResources().getIdentifier(name, "drawable", getContext().getPackageName());
		if (id == 0) {
			throw new FileNotFoundException(uri.toString());
		}
		File dir = new File(getContext().getCacheDir(), "resources");
		dir.mkdirs();
		File file = new File(dir, name + ".png");
		// Written under another name first, so a reader never sees a half-written copy.
		File tmp = new File(dir, name + ".png.tmp" + Thread.currentThread().getId());
		try {
			InputStream in = getContext().getResources().openRawResource(id);
			FileOutputStream out = new FileOutputStream(tmp);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
				in.close();
			}
		} catch (IOException e) {
			tmp.delete();
			throw new FileNotFoundException(uri + ": " + e);
		}
		if (!tmp.renameTo(file)) {
			tmp.delete();
			throw new FileNotFoundException(uri.toString());
		}
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		return "image/png";
	}
}
