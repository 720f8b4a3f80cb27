package com.dorratra.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * Base64 (standard alphabet, no line breaks) of optionally compressed bytes. Option bits:
 * {@link #GZIP} compresses with gzip, {@link #COMPRESS} with zlib deflate (the stand-in for the
 * "lzma" choice of the cross-process data property); 0 means no compression. Decoding recognises
 * the compression from the data itself, so it does not depend on the options of the sender.
 */
public final class Base64 {

	public static final int NO_OPTIONS = 0;

	public static final int GZIP = 2;

	public static final int COMPRESS = 64;

	private Base64() {
	}

	public static String encodeBytes(byte[] bytes, int options) {
		byte[] data = bytes;
		try {
			// COMPRESS wins when both bits are set.
			if ((options & COMPRESS) != 0) {
				data = compress(data, false);
			} else if ((options & GZIP) != 0) {
				data = compress(data, true);
			}
		} catch (IOException e) {
			// In-memory streams do not fail; fall back to the plain bytes.
			data = bytes;
		}
		return java.util.Base64.getEncoder().encodeToString(data);
	}

	/**
	 * @throws IllegalArgumentException if the text is not Base64
	 */
	public static byte[] decode(String text, int options) {
		// The MIME decoder accepts line breaks and skips characters outside the alphabet.
		final byte[] data = java.util.Base64.getMimeDecoder().decode(text);
		if (data.length > 1) {
			try {
				// Every gzip stream starts with 0x1f 0x8b.
				if ((data[0] & 0xff) == 0x1f && (data[1] & 0xff) == 0x8b) {
					return readAll(new GZIPInputStream(new ByteArrayInputStream(data)));
				}
				// In a zlib header the low nibble is method 8, and the first two bytes read
				// big-endian are a multiple of 31. For example, 0x78 0x9c is 30876, which is 31 *
				// 996.
				if ((data[0] & 0x0f) == 8 && (((data[0] & 0xff) << 8) | (data[1] & 0xff)) % 31 == 0) {
					return readAll(new InflaterInputStream(new ByteArrayInputStream(data)));
				}
			} catch (IOException e) {
				// Not compressed after all: the plain bytes are the answer.
			}
		}
		return data;
	}

	private static byte[] compress(byte[] data, boolean gzip) throws IOException {
		// This is only a starting capacity; the buffer grows as needed.
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream(data.length / 2 + 16);
		final OutputStream out = gzip ? new GZIPOutputStream(bytes) : new DeflaterOutputStream(bytes);
		out.write(data);
		out.close();
		return bytes.toByteArray();
	}

	private static byte[] readAll(InputStream in) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buffer = new byte[4096];
		for (int n = in.read(buffer); n >= 0; n = in.read(buffer)) {
			out.write(buffer, 0, n);
		}
		in.close();
		return out.toByteArray();
	}
}
