package com.dorratra.wilyassert;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Internal consistency checks. A failed assertion is reported in the agent's debug output, once per
 * call site, and execution goes on. With the system property com.dorratra.wilyassert.enabled=true
 * (strict mode, for testing) a failed assertion throws AssertionFailureException instead.
 */
public final class Assertion {

	public static final String kEnabledPropertyName = "com.dorratra.wilyassert.enabled";

	/**
	 * Read once at class load, so setting the property later has no effect.
	 */
	private static final boolean kEnabled = Boolean.getBoolean(kEnabledPropertyName);

	private static final Logger kLogger = Logger.getLogger("IntroscopeAgent.Assertion");

	/**
	 * Call sites ("class.method:line") already reported.
	 */
	private static final Set<String> sReportedSites = ConcurrentHashMap.<String>newKeySet();

	private Assertion() {
	}

	/**
	 * Whether strict assertion checking is on.
	 */
	public static boolean isEnabled() {
		return kEnabled;
	}

	public static void wilyAssert(boolean condition) {
		if (!condition) {
			fail("Assertion failed");
		}
	}

	public static void wilyAssert(boolean condition, String message) {
		if (!condition) {
			fail(message);
		}
	}

	/**
	 * Reports a failed assertion with the given message.
	 */
	public static void wilyAssert(String message) {
		fail(message);
	}

	public static void wilyFail(String message) {
		fail(message);
	}

	public static void unimplemented() {
		fail("Unimplemented");
	}

	public static void unimplemented(String message) {
		fail("Unimplemented: " + message);
	}

	/** False until log4j has an appender for the assertion logger (before the agent configured logging). */
	private static boolean isLoggingConfigured() {
		// Checks the ancestors too, because under log4j's default additivity an appender on an
		// ancestor such as the root logger also gets this logger's events.
		for (Category c = kLogger; c != null; c = c.getParent()) {
			if (c.getAllAppenders().hasMoreElements()) {
				return true;
			}
		}
		return false;
	}

	private static void fail(String message) {
		if (kEnabled) {
			// In strict mode every failure throws, not just the first at each site.
			throw new AssertionFailureException(message);
		}
		// The caller of the public method is two frames up from here.
		final Throwable where = new Throwable();
		// stack[0] is fail, stack[1] the public method and stack[2] its caller. A shorter stack
		// gives "unknown".
		final StackTraceElement[] stack = where.getStackTrace();
		final String site = (stack.length > 2) ? stack[2].toString() : "unknown";
		// The logging check comes first, so a failure before logging is set up is not recorded,
		// and that site can still report once logging is configured.
		if (isLoggingConfigured() && sReportedSites.add(site)) {
			// Logged at debug level, so it shows only where debug is enabled. Passing where adds
			// the stack trace.
			kLogger.debug(message + " at " + site, where);
		}
	}
}
