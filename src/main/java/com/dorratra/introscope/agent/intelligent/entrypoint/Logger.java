package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

public class Logger {

	private final static Module module = new Module("EntryPointDetection");

	/**
	 * The agent is cached once found. getAgent keeps retrying while it is still null, and a race
	 * may fetch it twice.
	 */
	private volatile static IAgent agent = null;

	private volatile static com.dorratra.introscope.agent.trace.intelligent.Logger.LoggingHandler delegate;

	static {
		// This local shadows the static field but calls getAgent, which also fills the static
		// cache.
		IAgent agent = getAgent();

		if (agent != null) {
			// If no agent exists when the class loads, delegate stays null for good and every log
			// call is silently dropped.
			delegate = new com.dorratra.introscope.agent.trace.intelligent.Logger.LoggingHandler(module, agent);
		}
	}

	public static void logException(Exception e) {
		if (delegate != null) {
			delegate.logException(e);
		}
	}

	public static void logException(String message, Exception e) {
		if (delegate != null) {
			delegate.logException(message, e);
		}
	}

	public static void logWarningMessage(String message) {
		if (delegate != null) {
			delegate.logWarningMessage(message);
		}
	}

	public static void logInfoMessage(String message) {
		if (delegate != null) {
			delegate.logInfoMessage(message);
		}
	}

	/**
	 * Logs the debug message.
	 * 
	 * @param message
	 */
	public static void logDebugMessage(String message) {
		if (delegate != null) {
			delegate.logDebugMessage(message);
		}
	}

	/**
	 * Logs the debug message.
	 * 
	 * @param message
	 */
	public static void logDebugMessage(String message, Throwable e) {
		if (delegate != null) {
			delegate.logDebugMessage(message, e);
		}
	}

	/**
	 * Logs the trace message.
	 * 
	 * @param message
	 */
	public static void logTraceMessage(String message) {
		if (delegate != null) {
			delegate.logTraceMessage(message);
		}
	}

	/**
	 * Logs the message at the given severity level.
	 * 
	 * @param message
	 * @param level
	 */
	public static void logMessage(String message, SeverityLevel level) {
		if (delegate != null) {
			delegate.logMessage(message, level);
		}
	}

	/**
	 * 
	 * 
	 * @return boolean flag indicating if warning level is enabled.
	 */
	public static boolean isWarningEnabled() {
		// With no delegate, every level reports as disabled.
		if (delegate != null && delegate.isWarningEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @return boolean flag indicating if info level is enabled.
	 */
	public static boolean isInfoEnabled() {
		if (delegate != null && delegate.isInfoEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @return boolean indicating if debug level is enabled.
	 */
	public static boolean isDebugEnabled() {
		if (delegate != null && delegate.isDebugEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * 
	 * @return boolean flag indicating is trace level is enabled.
	 */
	public static boolean isTraceEnabled() {
		if (delegate != null && delegate.isTraceEnabled()) {
			return true;
		} else {
			return false;
		}
	}

	public static IAgent getAgent() {
		if (agent == null) {
			try {
				agent = AgentShim.getAgent();
			} catch (AgentNotAvailableException e) {
				// An unavailable agent is reported as an error on each failed attempt, and null is
				// returned.
				AgentShim.handleError("Error while getting Agent instance for Intelligent Boundary Detection Logger", e);
			}
		}
		return agent;
	}

	public static Module getModule() {
		return module;
	}

}
