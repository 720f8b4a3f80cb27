/*
 * Builds a merged configuration directory from an update tree and the current tree. doMerge checks
 * the directories, mergeTree walks the update tree and sends matching property files through
 * mergeProperties, and copyMissing then adds the current files the merge lacks. mergeProperties
 * streams the update file, using keyOf and endsWithContinuation to find entries and escape to
 * write current values. Any IOException surfaces from doMerge as a MergeException.
 */
package com.dorratra.introscope.agent.upgrade.merge;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Properties;
import java.util.Set;

/**
 * Merges the configuration of an agent upgrade. Every file of the update directory goes to the
 * merge directory. Profiles and property files that also exist in the current configuration are
 * merged: the update's file is the template (new keys, comments, order), and each key the current
 * configuration sets keeps the current value (unless update values are preferred); keys only the
 * current configuration has are appended. Files only the current configuration has are copied too.
 */
public class MergeAdministrator {
	private static final String kKeptHeader = "# Properties kept from the previous configuration";

	/**
	 * A null configDir is allowed: every update file is then copied unmerged, and copyMissing is
	 * skipped.
	 */
	public static void doMerge(String updateDir, String configDir, String mergeDir, boolean preferUpdateValues) throws MergeException {
		File update = new File(updateDir);
		File config = configDir == null ? null : new File(configDir);
		File merge = new File(mergeDir);
		if (!update.isDirectory()) {
			throw new MergeException("Update directory not found: " + update.getAbsolutePath());
		}
		if (!merge.isDirectory() && !merge.mkdirs()) {
			throw new MergeException("Unable to create the merge directory " + merge.getAbsolutePath());
		}
		try {
			mergeTree(update, config, merge, preferUpdateValues);
			// Must run after mergeTree: its exists check then skips every file the merge already
			// holds, so current files never overwrite merged ones.
			if (config != null && config.isDirectory()) {
				copyMissing(config, merge);
			}
		} catch (IOException e) {
			throw new MergeException("Configuration merge failed: " + e.getMessage(), e);
		}
	}

	private static void mergeTree(File update, File config, File merge, boolean preferUpdateValues) throws IOException {
		File[] files = update.listFiles();
		// listFiles gives null when the path cannot be listed, and the loop then does nothing.
		for (int i = 0; files != null && i < files.length; i++) {
			// The same-named current entry may be missing or of another kind; the isFile check
			// below sends such cases to a plain copy.
			File current = config == null ? null : new File(config, files[i].getName());
			File target = new File(merge, files[i].getName());
			if (files[i].isDirectory()) {
				target.mkdirs();
				mergeTree(files[i], current, target, preferUpdateValues);
			} else if (current != null && current.isFile() && isPropertyFile(files[i].getName())) {
				mergeProperties(files[i], current, target, preferUpdateValues);
			} else {
				copy(files[i], target);
			}
		}
	}

	private static void copyMissing(File config, File merge) throws IOException {
		File[] files = config.listFiles();
		for (int i = 0; files != null && i < files.length; i++) {
			File target = new File(merge, files[i].getName());
			if (files[i].isDirectory()) {
				target.mkdirs();
				copyMissing(files[i], target);
			} else if (!target.exists()) {
				copy(files[i], target);
			}
		}
	}

	private static boolean isPropertyFile(String name) {
		return name.endsWith(".profile") || name.endsWith(".properties");
	}

	/**
	 * Example with preferUpdateValues false: update line "port=80" and current port=8080 give
	 * "port=8080". A current key debug=true that the update lacks is appended after the header.
	 * Update keys absent from the current file keep their update lines.
	 */
	static void mergeProperties(File updateFile, File currentFile, File target, boolean preferUpdateValues) throws IOException {
		Properties current = load(currentFile);
		List lines = readLines(updateFile);
		Set updateKeys = new LinkedHashSet();
		PrintWriter out = new PrintWriter(new OutputStreamWriter(new FileOutputStream(target), "ISO-8859-1"));
		try {
			boolean continuation = false;
			boolean skipping = false;
			for (Iterator i = lines.iterator(); i.hasNext();) {
				String line = (String) i.next();
				// A continued line belongs to the previous entry's value, so it is dropped when
				// that entry was replaced by the current value and copied otherwise.
				if (continuation) {
					continuation = endsWithContinuation(line);
					if (!skipping) {
						out.println(line);
					}
					continue;
				}
				String key = keyOf(line);
				// Reset so that comment and blank lines after a replaced entry are printed.
				skipping = false;
				if (key != null) {
					updateKeys.add(key);
					continuation = endsWithContinuation(line);
					if (!preferUpdateValues && current.containsKey(key)) {
						out.println(escape(key, true) + "=" + escape(current.getProperty(key), false));
						skipping = true;
						continue;
					}
				}
				out.println(line);
			}
			boolean header = false;
			// Properties is a Hashtable, so the appended keys come out in no defined order.
			for (Iterator i = current.stringPropertyNames().iterator(); i.hasNext();) {
				String key = (String) i.next();
				if (!updateKeys.contains(key)) {
					if (!header) {
						out.println();
						out.println(kKeptHeader);
						header = true;
					}
					out.println(escape(key, true) + "=" + escape(current.getProperty(key), false));
				}
			}
		} finally {
			out.close();
		}
	}

	/** The key of a property line, null for blank, comment and malformed lines. */
	static String keyOf(String line) {
		String s = line.trim();
		if (s.length() == 0 || s.charAt(0) == '#' || s.charAt(0) == '!') {
			return null;
		}
		StringBuffer key = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// A backslash takes the next character literally: "my\ key=v" gives key "my key".
			if (c == '\\' && i + 1 < s.length()) {
				key.append(s.charAt(++i));
			} else if (c == '=' || c == ':' || Character.isWhitespace(c)) {
				break;
			} else {
				key.append(c);
			}
		}
		// A line such as "=v" yields an empty key and so null, and mergeProperties then copies it
		// unchanged.
		return key.length() == 0 ? null : key.toString();
	}

	private static boolean endsWithContinuation(String line) {
		int n = 0;
		// Counts trailing backslashes: an odd count means the last one escapes the line end, so
		// "a=x\" continues and "a=x\\" does not.
		for (int i = line.length() - 1; i >= 0 && line.charAt(i) == '\\'; i--) {
			n++;
		}
		return n % 2 == 1;
	}

	/** Escaped as Properties.store does: separators, a key's spaces, a value's leading space; control and non-ASCII chars as \\uXXXX. */
	private static String escape(String s, boolean key) {
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < s.length(); i++) {
			char c = s.charAt(i);
			// Spaces are escaped everywhere in a key but only at the start of a value: key "a b"
			// becomes "a\ b", and value " x" becomes "\ x".
			if ("\\=:#!".indexOf(c) >= 0 || c == ' ' && (key || i == 0)) {
				sb.append('\\').append(c);
			} else if (c < 0x20 || c > 0x7e) {
				sb.append("\\u").append(Integer.toHexString(0x10000 | c).substring(1));
			} else {
				sb.append(c);
			}
		}
		return sb.toString();
	}

	private static Properties load(File file) throws IOException {
		Properties p = new Properties();
		InputStream in = new FileInputStream(file);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	private static List readLines(File file) throws IOException {
		List lines = new ArrayList();
		BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), "ISO-8859-1"));
		try {
			String line;
			while ((line = in.readLine()) != null) {
				lines.add(line);
			}
		} finally {
			in.close();
		}
		return lines;
	}

	private static void copy(File from, File to) throws IOException {
		InputStream in = new FileInputStream(from);
		try {
			OutputStream out = new FileOutputStream(to);
			try {
				byte[] buffer = new byte[8192];
				int n;
				while ((n = in.read(buffer)) > 0) {
					out.write(buffer, 0, n);
				}
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}
}
