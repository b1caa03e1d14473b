/*
 * Collects a stream fully into memory and decodes it as UTF-8 text.
 */
package com.lanriro.ebookreader.subscribe;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IOUtilities {

	/** Reads the stream to its end and returns its whole text (UTF-8), closing it. */
	public static String streamToString(InputStream in) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int length;
		try {
			while ((length = in.read(buffer)) != -1)
				out.write(buffer, 0, length);
		} finally {
			in.close();
		}
		// Decoding once at the end keeps intact any multi-byte character split across two
		// 4096-byte reads. An empty stream gives an empty string.
		return out.toString("UTF-8");
	}
}
