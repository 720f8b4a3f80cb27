package com.dorratra.util.feedback;

import com.dorratra.util.LogFileUtilities;
import com.dorratra.util.properties.IndexedProperties;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;
import org.apache.log4j.PropertyConfigurator;

import java.util.Enumeration;
import java.util.Iterator;

/**
 * Base of an application's root feedback channel: logs through log4j and configures log4j from the
 * "log4j.*" keys of the application's properties.
 */
public abstract class AApplicationFeedbackChannel extends AModuleFeedbackChannel implements IApplicationFeedbackChannel {

	private static final String kLog4jPrefix = "log4j.";

	/**
	 * Line layout used when no configuration exists: "&lt;date&gt; [LEVEL] [logger] message".
	 */
	private static final String kFallbackPattern = "%d{M/dd/yy hh:mm:ss a} [%p] [%c] %m%n";

	/**
	 * The root logger name is the default module, so getLogger keeps it unprefixed and messages
	 * without a module go to "IntroscopeAgent".
	 */
	protected AApplicationFeedbackChannel() {
		this(new Module(kRootLoggerName));
	}

	protected AApplicationFeedbackChannel(Module defaultModule) {
		super(defaultModule);
	}

	public boolean containsLoggingConfiguration(IndexedProperties properties) {
		for (Enumeration keys = properties.propertyNames(); keys.hasMoreElements();) {
			// String.valueOf lets non-String keys be compared by their text. The loop stops at the
			// first "log4j." key, and an empty property set gives false.
			if (String.valueOf(keys.nextElement()).startsWith(kLog4jPrefix)) {
				return true;
			}
		}
		return false;
	}

	public void setConfiguration(IndexedProperties properties) {
		// log4j does not create the directories of its log files.
		for (Iterator keys = LogFileUtilities.getAppendersBasedOnFile(properties).iterator(); keys.hasNext();) {
			LogFileUtilities.ensureLogFilePath(properties.getProperty((String) keys.next()));
		}
		// This call comes only after every file appender's directory exists, because log4j opens
		// the files while it configures.
		PropertyConfigurator.configure(properties);
	}

	public void setRootVerbose() {
		final Logger root = Logger.getRootLogger();
		// The console appender is added only when the root has none, so repeated calls never add a
		// second one.
		if (!root.getAllAppenders().hasMoreElements()) {
			root.addAppender(new ConsoleAppender(new PatternLayout(kFallbackPattern), ConsoleAppender.SYSTEM_OUT));
		}
		root.setLevel(SeverityLevel.VERBOSE.getLog4jLevel());
		// A level configured on the agent's root logger would otherwise hide the root's level from
		// every module logger below it.
		Logger.getLogger(kRootLoggerName).setLevel(SeverityLevel.VERBOSE.getLog4jLevel());
	}
}
