/*
 * A File subclass whose constructors forward unchanged to File, plus a static test of whether a
 * path string is absolute here.
 */
package com.dorratra.util.io;

import java.io.File;

/** A File with a few path helpers. */
public class ExtendedFile extends File {

	private static final long serialVersionUID = 1L;

	public ExtendedFile(String path) {
		super(path);
	}

	public ExtendedFile(File parent, String child) {
		super(parent, child);
	}

	public static boolean isAbsolutePath(String path) {
		return new File(path).isAbsolute();
	}
}
