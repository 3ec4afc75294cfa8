package common.utils;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Debug log of a file's bytes, 16 a line: offset, hex, then printable ASCII.
 */
public class HexDump {

	/**
	 * Only reads the file. Errors are logged, never thrown.
	 */
	public static void dumpFile(File file) {
		try {
			InputStream in = new FileInputStream(file);
			try {
				byte[] line = new byte[16];
				int offset = 0;
				int len;
				while ((len = in.read(line)) > 0) {
					StringBuilder hex = new StringBuilder(String.format("%08x ", offset));
					StringBuilder ascii = new StringBuilder();
					for (int i = 0; i < 16; i++) {
						if (i < len) {
							hex.append(String.format(" %02x", line[i] & 0xff));
							ascii.append(line[i] >= 32 && line[i] < 127 ? (char) line[i] : '.');
						} else {
							hex.append("   ");
						}
					}
					Log.d("HexDump", hex + "  " + ascii);
					offset += len;
				}
			} finally {
				in.close();
			}
		} catch (IOException e) {
			Log.d("HexDump", "cannot read " + file, e);
		}
	}
}
