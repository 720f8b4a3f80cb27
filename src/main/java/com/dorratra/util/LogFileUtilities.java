package com.dorratra.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

/**
 * Utility for the Log File functionality.
 * <br>
 * 
 */
public final class LogFileUtilities {
	//
	// Shared Constants.
	//
	/**
	 * Used to replace illegal characters in identifiers appended to log file names, and as the
	 * separator for unique suffixes.
	 * <br>
	 * <br>Currently the replacement is a simple underscore. 
	 */
	public static final char kIllegalCharReplacement = '_';
	/**
	 * Extension used by logfiles.
	 */
	public static final String kLogExtension = "log";
	/**
	 * Constant value, the well known appender prefix prepended to the logfile appender
	 * configurations.
	 */
	public static final String kWellKnownLog4jAppenderPrefix = "log4j.appender";

	/**
	 * the well known log4j logfile appender configuration suffix.
	 * (constant value)
	 */
	public static final String kWellKnownLog4jAppenderSuffix = "File";

	/**
	 * the log4j logfile appender default configuration key.
	 * (constant value)
	 */
	public static final String kWellKnownLog4jLogFilePropKey = kWellKnownLog4jAppenderPrefix + ".logfile."
			+ kWellKnownLog4jAppenderSuffix;

	/**
	 * the log4j logfile appender pbdlog configuration key.
	 * (constant value)
	 */
	public static final String kInheritanceLog4jLogFilePropKey = kWellKnownLog4jAppenderPrefix + ".pbdlog."
			+ kWellKnownLog4jAppenderSuffix;

	/**
	 * The timestamp format string.
	 * <br>
	 * <br>Format is [YYYYMMDD-HHMMSS].
	 */
	private static final String kTimestampFormatString = "yyyyMMdd-HHmmss";

	/**
	 * The timestamp format instance, used in <code>appendUniqueTimestampToLogFileName</code>.
	 */
	private static final SimpleDateFormat kTimestampFormat = new SimpleDateFormat(kTimestampFormatString);

	/**
	 * Default maximum size in bytes of a log file that may still be appended to an existing log file
	 * when renaming.
	 */
	public static final int kMaxRenameAppendFileLengthInBytes = 256 * 1024;

	/**
	 * Used by <code>renameLogFile</code> in order to append 'old' to an append file that is too long.
	 * <br>
	 * <br>Currently just the string "old".
	 */
	private static final String kAppendFileTooLongSuffix = "old";

	//
	// Private Constructor.
	//
	/**
	 * Sole constructor.  This class is not meant to be instantiated.
	 */
	private LogFileUtilities() {
		// Dont allow instantiation.
	}

	//
	// Public Static Methods.
	//

	/**
	 * Takes a given file path and concatenates a timestamp prior to its log extension.
	 * <br>
	 * <br>So filepath arg 'C:\one.two.log' will end up 'C:\one.two.YYYYMMDD-HHMMSS.log'.
	 * <br>
	 * <br>If the putative path already exists, <code>appendUniqueIdentifierToLogFile</code> is
	 * called to add some uniqueness to it.
	 * <br>
	 * 
	 * @param path The system path to the logfile.
	 * 
	 * @return Returns a reference to a newly created <code>String</code> object containing the newly constructed path.
	 */
	public static String appendUniqueTimestampToLogFileName(final String path) throws IOException {
		Calendar rightNow;
		String timestamp;
		String result;

		rightNow = Calendar.getInstance();
		// The shared SimpleDateFormat is not thread safe, so calls from several threads at once
		// can garble the timestamp.
		timestamp = kTimestampFormat.format(rightNow.getTime());
		// Passing false keeps the hyphen in the timestamp. For example 'C:\one.two.log' becomes
		// 'C:\one.two.20240102-030405.log'.
		result = appendIdentifierToLogFileName(path, timestamp, false);
		// This also creates the file on disk, so the returned path already exists as an empty
		// file.
		result = appendUniqueIdentifierToLogFile(result);

		return (result);
	}

	/**
	 * A common problem with using log file paths is having paths that are not unique.
	 * <br>
	 * <br>So if filepath arg 'C:\one.two.log' already exists, it will end up 'C:\one.two_1.log'.  Finally, upon
	 * finding that the filepath is logfile unique, its disk entry is created (erroring if necessary)
	 * and path is returned.  Please note that invalid filenames are not guaranteed to be caught here.
	 * <br>
	 * 
	 * @param path The system path to the logfile.
	 * 
	 * @return Returns a reference to a newly created <code>String</code> object containing the newly constructed path.
	 */
	public static String appendUniqueIdentifierToLogFile(final String path) throws IOException {
		int suffixIndex;
		File testFilepath;
		boolean success;
		String result;

		//
		// Null input, returns null.
		//
		if (path == null) {
			// A null path creates no file.
			result = null;
		} else {
			suffixIndex = 1;
			testFilepath = new File(path);
			result = path;

			//
			// Keep on trying to create disk entries for our unique path until
			// we succeed.
			//
			for (success = testFilepath.createNewFile(); (success == false); success = testFilepath.createNewFile()) {
				//
				// Simple.  If the original filepath is of the format 'path.extension',
				// we change te result to be 'path_uniquesuffix.extension'.
				//
				if (result.toLowerCase().endsWith("." + kLogExtension)) {
					// Each retry builds on the previous result, so suffixes stack up. For example
					// 'a.log' becomes 'a_1.log', then 'a_1_2.log', then 'a_1_2_3.log'.
					result = result.substring(0, result.lastIndexOf('.')) + kIllegalCharReplacement + suffixIndex + '.' + kLogExtension;
				} else {
					// Without a '.log' ending, the suffix goes at the very end. For example
					// 'a.txt' becomes 'a.txt_1'.
					result = result + kIllegalCharReplacement + suffixIndex;
				}

				// createNewFile returns false only when the entry already exists. Other failures,
				// such as a missing directory, throw IOException out of this method.
				testFilepath = new File(result);

				suffixIndex++;

			}
		}

		return (result);
	}

	/**
	 * Builds an filename with a suffix identifier (unique or otherwise).
	 * <br>
	 * <br>This may be more generally useful for some file naming strategies.  Notice that
	 * the caller is responsible for ensuring the suffix identifier is uniquely appropriate.
	 * 
	 * @param filename The filename to concatenate with the identifier suffix.
	 * @param suffixIdentifier The identifier to suffix.
	 * @param ensureValidCharacters Boolean indicator used if we need to ensure that only valid logfile characters are produced with the new filename.
	 * 
	 * @return Returns a reference to a newly created <code>String</code> object containing the newly constructed filename.
	 */
	private static String appendIdentifierToLogFileName(final String filename, final String suffixIdentifier,
			final boolean ensureValidCharacters) {
		String result;
		String localSuffixIdentifier;

		//
		// Null input, returns null.
		//
		if (filename == null) {
			result = null;
		} else {
			result = filename;
			localSuffixIdentifier = suffixIdentifier;

			//
			// Since we're using this as a filepath component, let's
			// keep it valid.
			//
			if (ensureValidCharacters) {
				// Every non-alphanumeric character in the identifier becomes '_', so a value such
				// as 'x-1' would become 'x_1'.
				localSuffixIdentifier = StringUtils.replaceNonAlphaNumericCharacters(localSuffixIdentifier, kIllegalCharReplacement);

			}

			//
			// The result is 'path.identifier.log', whether or not the original
			// filepath already ends with the log extension.
			//
			if (result.toLowerCase().endsWith("." + kLogExtension)) {
				// The '.log' match ignores case, but the result always ends in lowercase '.log'.
				// For example 'A.LOG' with 'id' becomes 'A.id.log'.
				result = result.substring(0, result.lastIndexOf('.')) + '.' + localSuffixIdentifier + '.' + kLogExtension;
			} else {
				// For example 'a.txt' with 'id' becomes 'a.txt.id.log'.
				result = result + '.' + localSuffixIdentifier + '.' + kLogExtension;
			}
		}

		return (result);
	}

	/**
	 * Builds an filename with a suffix identifier (unique or otherwise).
	 * <br>
	 * <br>This may be more generally useful for some file naming strategies.  Notice that
	 * the caller is responsible for ensuring the suffix identifier is uniquely appropriate.
	 * 
	 * @param filename The filename to concatenate with the identifier suffix.
	 * @param suffixIdentifier The identifier to suffix.
	 * 
	 * @return Returns a reference to a newly created <code>String</code> object containing the newly constructed filename.
	 */
	public static String appendIdentifierToLogFileName(final String filename, final String suffixIdentifier) {
		// The public form always replaces non-alphanumeric characters in the identifier.
		return appendIdentifierToLogFileName(filename, suffixIdentifier, true);
	}

	/**
	 * If a given log file already exists, i.e. from a previous session, this method
	 * will rename the file to avoid mixing data from different sessions.
	 * 
	 * @param oldLogFileName <tt>String</tt> representing the old log filepath.
	 * @param newLogFileName <tt>String</tt> representing the new log filepath.  If the appender
	 * is in append mode (true), if this filepath exists, and the old file size is greater
	 * than maxFileLengthInBytes, the existing file is moved to a unique path with kAppendFileTooLongSuffix
	 * appended and the old file is renamed to this path; otherwise the old file's contents are appended to it.
	 * If the new filepath already exists (if append flag is false) it is destroyed
	 * first and then the rename occurs.
	 * @param appendFlag boolean flag if the appender will be in append mode.
	 * @param maxFileLengthInBytes maximum file size allowed in append mode.
	 * 
	 * @return boolean true if the rename or append succeeded. false if oldLogFileName doesn't exist
	 * or for disk IO and file IO errors.
	 */
	public static boolean renameLogFile(final String oldLogFileName, final String newLogFileName, final boolean appendFlag,
			final int maxFileLengthInBytes) {
		FileOutputStream fos = null;
		byte[] bytes;
		FileInputStream fis = null;
		File old;
		File newfile;
		boolean result;

		result = false; // default to failure

		// A null name makes new File throw NullPointerException, which is not caught here.
		old = new File(oldLogFileName);
		newfile = new File(newLogFileName);

		if (old.exists()) {
			// From here on the result is true unless a rename fails or an IOException is raised.
			result = true; // assume success

			try {
				if (newfile.exists()) {

					if (appendFlag) {
						// The size checked is that of the old file, not the file that already
						// exists at the new path.
						if (old.length() > maxFileLengthInBytes) {
							// Old log is too long. Move the existing new log aside with an identifier
							String renamedLogFileName = appendIdentifierToLogFileName(newLogFileName, kAppendFileTooLongSuffix);
							// This step creates an empty file at the unique path, and it can throw
							// IOException.
							renamedLogFileName = appendUniqueIdentifierToLogFile(renamedLogFileName);
							final File renamedFile = new File(renamedLogFileName);

							// The empty placeholder is deleted so that renameTo can move the
							// existing file onto its path. The results of delete and renameTo are
							// not checked.
							renamedFile.delete();
							newfile.renameTo(renamedFile);

							result = old.renameTo(newfile);
						} else {
							// old is smaller so just append!
							fos = new FileOutputStream(newLogFileName, true);
							fis = new FileInputStream(old);
							// The whole old file is read into one array, so its size must fit in
							// an int and in memory.
							bytes = new byte[(int) old.length()];
							// A single read may return fewer bytes than the length. The count is
							// not checked, so the rest of the array stays zero.
							fis.read(bytes);
							fos.write(bytes);
							fis.close();
							fos.close();
							// The append path leaves the result true, even if this delete fails.
							old.delete(); // cleanup
						}
					} else {
						// just delete whatever is there - not appending
						newfile.delete();
						// The result of the delete is ignored, but a failed rename still yields
						// false.
						result = old.renameTo(newfile);

					}
				} else {
					result = old.renameTo(newfile);
				}
			} catch (final IOException ex) {
				result = false;

			} finally {

				// The streams are closed again here so they are released even if an exception was
				// thrown. Closing an already closed stream has no effect.
				try {
					if (fis != null) {
						fis.close();
					}
				} catch (final IOException e) {
				}

				try {
					if (fos != null) {
						fos.close();
					}
				} catch (final IOException e) {
				}
			}
		}
		return (result);
	}

	/**
	 * Forces the creation of the parent directories of a file path.
	 * 
	 * It will create all the parts required. For example if desiredPath was
	 * "a/b/c/d" then the directories "a/b/c" would be created if needed.
	 */
	public static void ensureLogFilePath(final String desiredPath) {
		// No feedback channel is given, so there is no debug output.
		ensureLogFilePath(desiredPath, null);
	}

	/**
	 * Forces the creation of the parent directories of a file path.
	 * 
	 * It will create all the parts required. For example if desiredPath was
	 * "a/b/c/d" then the directories "a/b/c" would be created if needed.
	 * 
	 * @param feedback
	 *            Optional feedback channel to use for debug output.
	 */
	public static void ensureLogFilePath(final String desiredPath, final IModuleFeedbackChannel feedback) {
		if (desiredPath != null) {
			try {
				// A path with no parent component, such as "file.log", gives null, and nothing is
				// created.
				final File f = new File(desiredPath).getParentFile();

				if ((f != null) && (f.exists() == false)) {
					// The result of mkdirs is ignored, and the debug message is written even if
					// the directories could not be made.
					f.mkdirs();

					if ((feedback != null) && feedback.isDebugEnabled()) {
						feedback.debug("Making directories for path: " + f.getAbsolutePath());
					}
				}
			} catch (final Exception ex) {
				// Allows us to fail silently.
			}
		}
	}

	/**
	 * Parses a log4j properties instance and returns a list of property keys that
	 * start with the appender prefix and end with 'File'.
	 * 
	 * @param newProps <tt>Properties</tt> to be read
	 * @return <tt>List</tt> of properties that match the appender pattern.
	 */
	public static List getAppendersBasedOnFile(final Properties newProps) {
		String pstr = null;
		final List result = new ArrayList();
		// propertyNames includes keys from the defaults, and the cast assumes every key is a
		// String.
		for (final Enumeration enumeration = newProps.propertyNames(); enumeration.hasMoreElements();) {
			pstr = (String) enumeration.nextElement();
			// The match is case sensitive. It catches the keys of both the logfile and the pbdlog
			// appenders, and also a key like "log4j.appenderFile".
			if (pstr.startsWith(kWellKnownLog4jAppenderPrefix) && pstr.endsWith(kWellKnownLog4jAppenderSuffix)) {
				result.add(pstr);
			}
		}
		return result;
	}
}
