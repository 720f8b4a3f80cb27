/*
 * Writes messages to standard output instead of log4j: isLogEnabled fixes the threshold at INFO
 * whatever the module, and write prints one stamped line plus any stack trace.
 */
package com.dorratra.util.feedback;

import java.text.DateFormat;
import java.util.Date;

/**
 * Feedback channel of console programs: writes INFO and above to System.out as
 * "&lt;date&gt; [LEVEL] [module] message".
 */
public class SystemOutFeedbackChannel extends AModuleFeedbackChannel {

	public SystemOutFeedbackChannel(String moduleName) {
		super(new Module(moduleName));
	}

	public void setModuleName(String moduleName) {
		setDefaultModule(new Module(moduleName));
	}

	public boolean isLogEnabled(SeverityLevel level, Module module) {
		return level.compareTo(SeverityLevel.INFO) >= 0;
	}

	protected void write(SeverityLevel level, Module module, String message, Throwable throwable) {
		final String stamp = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG).format(new Date());
		// Locking System.out keeps a message line and its stack trace together when several
		// threads write at once.
		synchronized (System.out) {
			System.out.println(stamp + " [" + level + "] [" + module + "] " + message);
			if (throwable != null) {
				throwable.printStackTrace(System.out);
			}
		}
	}
}
