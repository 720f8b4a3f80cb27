/*
 * Serializes one Serializable object to bytes with ObjectOutputStream, or to Base64 text over
 * those bytes, and reads objects back the same way. Reading applies a shared filter that admits
 * only the listed classes and rejects every other class through the trailing !*. A stream naming
 * any other class therefore fails in readObject instead of yielding an object.
 */
package com.dorratra.isengard.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputFilter;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Base64;

/** Java serialization of single objects to bytes, and to Base64 text. */
public class SerializationUtils {
	/** Reads back only what the correlation ids write: maps and lists of strings. */
	private static final ObjectInputFilter kFilter = ObjectInputFilter.Config.createFilter(
			"java.util.HashMap;java.util.ArrayList;java.lang.String;java.util.Map$Entry;java.lang.Object;!*");

	public static byte[] serializableObjectToByteArray(Serializable object) throws IOException {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(object);
		// Closing flushes the object stream's buffer into the byte array; without it toByteArray
		// could miss the trailing bytes.
		out.close();
		return bytes.toByteArray();
	}

	public static Object getSerializableObjectFromByteArray(byte[] data) throws IOException, ClassNotFoundException {
		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(data));
		// The filter has to be in place before readObject; a rejected class makes readObject throw
		// InvalidClassException.
		in.setObjectInputFilter(kFilter);
		try {
			return in.readObject();
		} finally {
			in.close();
		}
	}

	public static String serializableObjectToString(Serializable object) throws IOException {
		return Base64.getEncoder().encodeToString(serializableObjectToByteArray(object));
	}

	public static Object getSerializableObjectFromString(String text) throws IOException, ClassNotFoundException {
		byte[] data;
		try {
			data = Base64.getDecoder().decode(text);
		} catch (IllegalArgumentException e) {
			// The decoder's IllegalArgumentException becomes an IOException, so callers handle bad
			// text and bad streams through the same checked exception.
			throw new IOException("Not Base64: " + e.getMessage());
		}
		return getSerializableObjectFromByteArray(data);
	}
}
