package common.utils;

import android.content.res.AssetManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * File helpers: whole-file reads, MD5, recursive delete and asset copy.
 */
public class Files {

	/**
	 * Lower-case hex MD5 of the file's bytes.
	 */
	public static String md5(File file) throws IOException, NoSuchAlgorithmException {
		MessageDigest digest = MessageDigest.getInstance("MD5");
		InputStream in = new FileInputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int len;
			while ((len = in.read(buffer)) > 0) {
				digest.update(buffer, 0, len);
			}
		} finally {
			in.close();
		}
		return Strings.hex(digest.digest());
	}

	/**
	 * Deletes dir with everything under it, dir included. Does nothing when it does not exist.
	 */
	public static void deleteDirectory(File dir) {
		File[] children = dir.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteDirectory(child);
			}
		}
		dir.delete();
	}

	/**
	 * Copies the asset assetName to destPath, replacing any file there.
	 */
	public static void copyAsset(AssetManager assetManager, String assetName, String destPath) throws IOException {
		InputStream in = assetManager.open(assetName);
		try {
			OutputStream out = new FileOutputStream(destPath);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * The whole file as UTF-8 text.
	 */
	public static String getStringFromFile(String path) throws IOException {
		InputStream in = new FileInputStream(path);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			copy(in, out);
			return out.toString("UTF-8");
		} finally {
			in.close();
		}
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int len;
		while ((len = in.read(buffer)) > 0) {
			out.write(buffer, 0, len);
		}
	}
}
