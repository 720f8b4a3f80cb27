package com.dorratra.introscope.agent.upgrade.merge;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * The status file of an upgrade validation: "INFO: ..." and "ERROR: ..." lines, then a last line
 * "STATUS: OK" or "STATUS: FAILED" (failed when any error was logged). Written by save().
 */
public class StatusErrorLogger {
	private final File fFile;
	private final List fLines = new ArrayList();
	/**
	 * Set by error() and never cleared; it decides the STATUS line.
	 */
	private boolean fHasError;

	/** Throws IOException when the status file cannot be written. */
	public StatusErrorLogger(String statusFile) throws IOException {
		fFile = new File(statusFile);
		// Creates or empties the file at once, so an unwritable path fails here and not in save(),
		// which only prints its errors.
		new FileOutputStream(fFile).close();
	}

	/**
	 * Synchronized with the other methods, so lines keep the order of the calls across threads.
	 */
	public synchronized void info(String message) {
		fLines.add("INFO: " + message);
	}

	public synchronized void error(String message) {
		fLines.add("ERROR: " + message);
		fHasError = true;
	}

	public synchronized boolean hasError() {
		return fHasError;
	}

	/** Writes the status file anew; a failure to write is printed to System.err. */
	public synchronized void save() {
		PrintWriter out = null;
		try {
			// The whole file is rewritten on each call, so save may be called again and the last
			// call wins.
			out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(fFile), "UTF-8"));
			for (int i = 0; i < fLines.size(); i++) {
				out.println(fLines.get(i));
			}
			out.println(fHasError ? "STATUS: FAILED" : "STATUS: OK");
		} catch (IOException e) {
			System.err.println("Unable to write the status file " + fFile + ": " + e);
		} finally {
			if (out != null) {
				out.close();
			}
		}
	}
}
