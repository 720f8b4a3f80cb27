package com.dorratra.util.feedback;

import java.io.Serializable;

/**
 * Channel for log messages of the agent's modules.
 * <br>
 * A single message argument may be a String or a Throwable. Where two arguments are given the first
 * is either the Module the message belongs to, or the message followed by the Throwable to report.
 */
public interface IModuleFeedbackChannel {

	/**
	 * Serializable lets one method take either a String or a Throwable.
	 */
	void error(Serializable message);

	/**
	 * If the first argument is a Module, the second is the message. Otherwise a Throwable second
	 * is attached to the first, and any other second is appended after a space.
	 */
	void error(Object moduleOrMessage, Serializable messageOrThrowable);

	void error(Module module, String message, Throwable throwable);

	void warn(String message);

	void warn(Object moduleOrMessage, Serializable messageOrThrowable);

	void info(String message);

	void info(Object moduleOrMessage, Serializable messageOrThrowable);

	void verbose(Serializable message);

	void verbose(Object moduleOrMessage, Serializable messageOrThrowable);

	void verbose(Module module, String message, Throwable throwable);

	void debug(Serializable message);

	void debug(Object moduleOrMessage, Serializable messageOrThrowable);

	void debug(Module module, String message, Throwable throwable);

	void trace(String message);

	void trace(Module module, String message);

	/**
	 * This form accepts only an Exception, whereas error, verbose and debug take any Throwable.
	 */
	void trace(Module module, String message, Exception exception);

	/**
	 * Logs without a throwable; a null module means the default module.
	 */
	void log(SeverityLevel level, Module module, String message);

	/**
	 * A null module means the channel's default module.
	 */
	boolean isLogEnabled(SeverityLevel level, Module module);

	boolean isWarningEnabled(Module module);

	boolean isInfoEnabled(Module module);

	boolean isVerboseEnabled();

	boolean isVerboseEnabled(Module module);

	boolean isDebugEnabled();

	boolean isDebugEnabled(Module module);

	boolean isTraceEnabled();

	boolean isTraceEnabled(Module module);
}
