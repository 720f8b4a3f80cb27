/*
 * Reads the raw bytes of a class file as a resource, through a class's own loader, a supplied
 * loader or the system loader. Each public entry point turns the class name into a path such as
 * com/x/Foo.class and passes the stream to one private reader, which copies it in 2048-byte chunks
 * under a size cap. A missing resource surfaces as an IOException and an oversized one as a null
 * result.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ByteClassUtil {

	/**
	 * The four leading bytes of a Java class file; byteArrayToInt(bytes, 0) on a real class file
	 * yields this value.
	 */
	public final static int CLASS_MAGIC = 0xcafebabe;
	private static char kDotSeparator = '.';
	private static char kJarSeparator = '/';
	private static String kClassExtension = ".class";
	
	public static byte[] getBytesForClass(Class clazz, int classFileLimit, IModuleFeedbackChannel fFeedback) throws IOException {
		return getBytesForClass(clazz, classFileLimit, fFeedback, false);
	}
	
	public static byte[] getBytesForClass(Class clazz, int classFileLimit, IModuleFeedbackChannel fFeedback, boolean doSimpleClassNameSearch) throws IOException {

		fFeedback.debug("getting bytes for class -" + clazz.getName());
		
		InputStream is = null;		
		ClassLoader classLoader = clazz.getClassLoader();

		// Classes from the bootstrap loader report a null loader, so the lookup falls back to the
		// system loader instead.
		if (classLoader == null) {
			return getBytesForClassUsingClass(clazz, classFileLimit, fFeedback);
		}

		String path = clazz.getName().replace(kDotSeparator, kJarSeparator) + kClassExtension;
		fFeedback.debug("searching for path -" + path);

		try {
			is = classLoader.getResourceAsStream(path);
			
			// Only when the full path misses and the flag is set, retry with just the simple name
			// at the loader root, e.g. Foo.class for com.x.Foo.
			if (is == null && doSimpleClassNameSearch) {
				URL url = classLoader.getResource(clazz.getSimpleName() + kClassExtension);
				if (url != null) {
					fFeedback.debug("Simple ClassName search succcessful. URL Path is: " + url.getPath());
					is = url.openStream();
				}
			}
			
			if (is == null) {
				throw new IOException("input stream null");
			}

			return getBytesForClass(is, classFileLimit, fFeedback);
		} finally {
			try {
				is.close();
			} catch (Exception e) {}
		}
	}

	public static byte[] getBytesForClass(ClassLoader classLoader, String className, int classFileLimit,
			IModuleFeedbackChannel fFeedback) throws IOException {
		fFeedback.debug("getting bytes for class -" + className);
		
		InputStream is = null;

		if (classLoader == null) {
			classLoader = ClassLoader.getSystemClassLoader();
		}

		String path = className.replace(kDotSeparator, kJarSeparator) + kClassExtension;
		fFeedback.debug("searching for path -" + path);

		try {
			is = classLoader.getResourceAsStream(path);

			if (is == null) {
				throw new IOException("input stream null");
			}

			return getBytesForClass(is, classFileLimit, fFeedback);
		} finally {
			try {
				is.close();
			} catch (Exception e) {}
		}
	}

	public static byte[] getBytesForClassUsingClass(Class clazz, int limit, IModuleFeedbackChannel fFeedback) throws IOException {

		fFeedback.debug("getting bytes for class -" + clazz.getName());
		InputStream is = null;
		ClassLoader cl = ClassLoader.getSystemClassLoader();

		String path = clazz.getName().replace(kDotSeparator, kJarSeparator) + kClassExtension;
		fFeedback.debug("searching for path -" + path);

		try {
			is = cl.getResourceAsStream(path);

			if (is == null) {
				throw new IOException("input stream null");
			}

			return getBytesForClass(is, limit, fFeedback);
		} finally {
			try {
				is.close();
			} catch (Exception e) {}
		}
	}

	/**
	 * Big-endian: the byte at offset fills the top 8 bits. Masking with 0xFF stops a negative byte
	 * from sign-extending, so bytes CA FE BA BE give CLASS_MAGIC. Needs offset+4 to fit in the
	 * array.
	 */
	public static int byteArrayToInt(byte[] b, int offset) {
		int value = 0;
		
		for (int i = 0; i < 4; i++) {
			int shift = (4 - 1 - i) * 8;
			value += (b[i + offset] & 0x000000FF) << shift;
		}
		
		return value;
	}

	/**
	 * The limit counts reads, not bytes, and each read returns at most 2048 bytes; the message
	 * reports limit/512 as megabytes because 512 full reads make 1 MB. With limit 0 the first read
	 * is kept and a second read with data returns null, so a limit of N allows up to N+1 reads.
	 */
	private static byte[] getBytesForClass(InputStream is, int classFileSizeLimit, IModuleFeedbackChannel fFeedback)
			throws IOException {
		ByteArrayOutputStream baos = null;

		try {
			baos = new ByteArrayOutputStream();

			byte[] byteArray = new byte[2048];
			int bytesRead = is.read(byteArray);
			// number of buffer reads, compared against the limit
			int counter = 0;

			while (bytesRead > 0) {
				if (counter > classFileSizeLimit) {
					fFeedback.debug("Cannot read Class File bigger than configured size - "
							+ (classFileSizeLimit / 512) + "MB");
					return null;
				}

				baos.write(byteArray, 0, bytesRead);
				counter += 1;
				bytesRead = is.read(byteArray);
			}
		} finally {
			try {
				is.close();
			} catch (Exception e) {}
		}

		// The finally block has already closed the stream here, and it also runs on the oversized
		// path that returns null.
		byte[] retArray = baos.toByteArray();
		fFeedback.trace("returning byte array of length ->" + retArray.length);
		return retArray;
	}
}
