package com.dorratra.util.feedback;

import org.apache.log4j.Logger;

import java.io.Serializable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Base of the feedback channels: every form of message ends in {@link #write}, which logs to the log4j
 * logger named after the module (prefix "IntroscopeAgent."), once {@link #isLogEnabled} allows the level.
 * Subclasses may override both, e.g. to hold messages back or to write elsewhere.
 */
public abstract class AModuleFeedbackChannel implements IModuleFeedbackChannel {

	/**
	 * Root of the agent's logger names; the profile configures it as log4j.logger.IntroscopeAgent.
	 */
	public static final String kRootLoggerName = "IntroscopeAgent";

	/**
	 * Loggers by module name; log4j keeps one logger per name, so they can be held (lookups in log4j
	 * itself are synchronized).
	 */
	private static final Map<String, Logger> sLoggers = new ConcurrentHashMap<String, Logger>();

	/**
	 * This is not final because setDefaultModule replaces it.
	 */
	private Module fDefaultModule;

	protected AModuleFeedbackChannel(Module defaultModule) {
		fDefaultModule = defaultModule;
	}

	protected Module getDefaultModule() {
		return fDefaultModule;
	}

	protected void setDefaultModule(Module module) {
		fDefaultModule = module;
	}

	/**
	 * The log4j logger of a module: "IntroscopeAgent.<module name>" (the root logger name stays as is).
	 */
	protected static Logger getLogger(Module module) {
		// The cache key is the module's plain name, not the full logger name. ConcurrentHashMap
		// takes no null key, so a module with a null name fails here.
		final String name = module.getName();
		Logger logger = sLoggers.get(name);
		if (logger == null) {
			// For example, "Transport" becomes "IntroscopeAgent.Transport", while
			// "IntroscopeAgent.Transport" is kept as is. Two threads may both miss the cache, but
			// log4j returns the same logger for one name, so both puts store the same object.
			logger = Logger.getLogger(name.startsWith(kRootLoggerName) ? name : kRootLoggerName + "." + name);
			sLoggers.put(name, logger);
		}
		return logger;
	}

	public boolean isLogEnabled(SeverityLevel level, Module module) {
		// A null module means the channel's default module.
		return getLogger(module == null ? fDefaultModule : module).isEnabledFor(level.getLog4jLevel());
	}

	/**
	 * Writes one message that is enabled at its level.
	 */
	protected void write(SeverityLevel level, Module module, String message, Throwable throwable) {
		// This has no level check of its own. Callers must have asked isLogEnabled first, and the
		// module is never null when report calls it.
		getLogger(module).log(level.getLog4jLevel(), message, throwable);
	}

	private void report(SeverityLevel level, Module module, String message, Throwable throwable) {
		// The module is resolved before both the level check and write, so overrides of either see
		// the same non-null module.
		final Module target = (module == null) ? fDefaultModule : module;
		if (isLogEnabled(level, target)) {
			write(level, target, message, throwable);
		}
	}

	private void report(SeverityLevel level, Serializable message) {
		// A Throwable is logged with its toString as the text and its stack trace attached. A null
		// message is logged as "null" with no throwable.
		if (message instanceof Throwable) {
			report(level, null, message.toString(), (Throwable) message);
		} else {
			report(level, null, String.valueOf(message), null);
		}
	}

	/**
	 * (Module, message or Throwable) or (message, Throwable or more text).
	 */
	private void report(SeverityLevel level, Object first, Serializable second) {
		// For example, (module, ex) logs ex.toString() with ex attached, ("Saving failed", ex)
		// logs the text with ex, and ("Port", 5001) logs "Port 5001".
		final Throwable throwable = (second instanceof Throwable) ? (Throwable) second : null;
		if (first instanceof Module) {
			report(level, (Module) first, String.valueOf(second), throwable);
		} else if (throwable != null) {
			report(level, null, String.valueOf(first), throwable);
		} else {
			// A null first argument is written as the text "null".
			report(level, null, first + " " + second, null);
		}
	}

	public void error(Serializable message) {
		report(SeverityLevel.ERROR, message);
	}

	public void error(Object moduleOrMessage, Serializable messageOrThrowable) {
		report(SeverityLevel.ERROR, moduleOrMessage, messageOrThrowable);
	}

	public void error(Module module, String message, Throwable throwable) {
		report(SeverityLevel.ERROR, module, message, throwable);
	}

	public void warn(String message) {
		report(SeverityLevel.WARN, null, message, null);
	}

	public void warn(Object moduleOrMessage, Serializable messageOrThrowable) {
		report(SeverityLevel.WARN, moduleOrMessage, messageOrThrowable);
	}

	public void info(String message) {
		report(SeverityLevel.INFO, null, message, null);
	}

	public void info(Object moduleOrMessage, Serializable messageOrThrowable) {
		report(SeverityLevel.INFO, moduleOrMessage, messageOrThrowable);
	}

	public void verbose(Serializable message) {
		report(SeverityLevel.VERBOSE, message);
	}

	public void verbose(Object moduleOrMessage, Serializable messageOrThrowable) {
		report(SeverityLevel.VERBOSE, moduleOrMessage, messageOrThrowable);
	}

	public void verbose(Module module, String message, Throwable throwable) {
		report(SeverityLevel.VERBOSE, module, message, throwable);
	}

	public void debug(Serializable message) {
		report(SeverityLevel.DEBUG, message);
	}

	public void debug(Object moduleOrMessage, Serializable messageOrThrowable) {
		report(SeverityLevel.DEBUG, moduleOrMessage, messageOrThrowable);
	}

	public void debug(Module module, String message, Throwable throwable) {
		report(SeverityLevel.DEBUG, module, message, throwable);
	}

	/**
	 * Trace messages are text only; a Throwable needs the three-argument form with a module.
	 */
	public void trace(String message) {
		report(SeverityLevel.TRACE, null, message, null);
	}

	public void trace(Module module, String message) {
		report(SeverityLevel.TRACE, module, message, null);
	}

	public void trace(Module module, String message, Exception exception) {
		report(SeverityLevel.TRACE, module, message, exception);
	}

	/**
	 * No throwable travels with this form.
	 */
	public void log(SeverityLevel level, Module module, String message) {
		report(level, module, message, null);
	}

	/**
	 * These checks go through isLogEnabled so that overrides, such as caching or a fixed
	 * threshold, apply to them too.
	 */
	public boolean isWarningEnabled(Module module) {
		return isLogEnabled(SeverityLevel.WARN, module);
	}

	public boolean isInfoEnabled(Module module) {
		return isLogEnabled(SeverityLevel.INFO, module);
	}

	public boolean isVerboseEnabled() {
		return isLogEnabled(SeverityLevel.VERBOSE, null);
	}

	public boolean isVerboseEnabled(Module module) {
		return isLogEnabled(SeverityLevel.VERBOSE, module);
	}

	public boolean isDebugEnabled() {
		return isLogEnabled(SeverityLevel.DEBUG, null);
	}

	public boolean isDebugEnabled(Module module) {
		return isLogEnabled(SeverityLevel.DEBUG, module);
	}

	public boolean isTraceEnabled() {
		return isLogEnabled(SeverityLevel.TRACE, null);
	}

	public boolean isTraceEnabled(Module module) {
		return isLogEnabled(SeverityLevel.TRACE, module);
	}
}
