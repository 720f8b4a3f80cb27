package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;

/**
 * 
 * Reads the configuration properties and updates the handler logic accordingly
 * to handle any possible changes.
 *
 */
public class RuleEngineConfiguration {

	/**
	 * This depends on Logger's static initialization, so loading this class also tries to look up
	 * the agent.
	 */
	private static final Module iiModule = Logger.getModule();

	/**
	 * This property creates a limitation for detecting max number of entry points
	 * for a stack trace. Once we hit this limit, we stop looking further and
	 * return,
	 * regardless of whether we hit limitation or not for
	 * "introscope.agent.deep.entrypoint.stackTrace.max.depth.traverse".
	 */
	public static final String ENTRYPOINT_DETECTION_CANDIDATES_LIMIT_PER_STACK_TRACE_PROPERTY_KEY = "introscope.agent.deep.entrypoint.candidatesLimitPerStackTrace";

	/**
	 * The default of 5 is within the range 0 to 10 that the candidate property accepts.
	 */
	public static final int ENTRYPOINT_DETECTION_CANDIDATES_LIMIT_PER_STACK_TRACE_PROPERTY_DEFAULT_VALUE = 5;

	public static final int ENTRYPOINT_DETECTION_MAX_INITIAL_CANDIDATE_COUNT_PROPERTY_DEFAULT_VALUE = 10;
	
	/**
	 * This property puts an upper hand on how much we want to go through a stack
	 * trace. Once we hit this limit, we stop looking and
	 * return, regardless of whether we hit limitation or not for
	 * "introscope.agent.deep.entrypoint.candidatesLimitPerStackTrace".
	 */
	public static final String ENTRYPOINT_DETECTION_STACKTRACE_MAX_DEPTH_TRAVERSE_PROPERTY_KEY = "introscope.agent.deep.entrypoint.stackTrace.max.depth.traverse";

	public static final int ENTRYPOINT_DETECTION_STACKTRACE_MAX_DEPTH_TRAVERSE_PROPERTY_DEFAULT_VALUE = 500;

	private static volatile boolean initCompleted = false;

	private static volatile int numInitialEntryPointCandidates;

	private static volatile int maxDepthToTraverseInStackTrace;

	static {
		// The defaults apply until init registers the hot properties, or if init is never called.
		numInitialEntryPointCandidates = ENTRYPOINT_DETECTION_CANDIDATES_LIMIT_PER_STACK_TRACE_PROPERTY_DEFAULT_VALUE;
		maxDepthToTraverseInStackTrace = ENTRYPOINT_DETECTION_STACKTRACE_MAX_DEPTH_TRAVERSE_PROPERTY_DEFAULT_VALUE;
	}

	public static void init(IAgent agent) {

		// Double-checked locking on the volatile flag runs init at most once, even when several
		// threads call it.
		boolean result = initCompleted;

		if (!result) {

			synchronized (RuleEngineConfiguration.class) {

				result = initCompleted;

				if (!result) {

					initializeInitialCandidateCount(agent);

					initializeMaxDepthToTraverse(agent);

					// The flag is set only after both properties are added. If either step throws,
					// a later init call retries both.
					initCompleted = true;
				}
			}
		}
	}

	private static void initializeInitialCandidateCount(IAgent agent) {

		ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

		IntegerConfigurationProperty maxInitialCandidatesProperty = new IntegerConfigurationProperty(
				ENTRYPOINT_DETECTION_CANDIDATES_LIMIT_PER_STACK_TRACE_PROPERTY_KEY,
				ENTRYPOINT_DETECTION_CANDIDATES_LIMIT_PER_STACK_TRACE_PROPERTY_DEFAULT_VALUE,
				"number of initial entry point candidates to detect", "", true, false,
				agent.IAgent_getModuleFeedback(), iiModule,
				agent.IAgent_getStringLocalizer()) {

			@Override
			public boolean validate(Object value) {
				int intValue = (Integer) value;
				// Values below 0 or above 10 are rejected. A value of 0 stops the engine's loop
				// before it examines any element.
				if (intValue < 0 || intValue > ENTRYPOINT_DETECTION_MAX_INITIAL_CANDIDATE_COUNT_PROPERTY_DEFAULT_VALUE) {
					return false;
				}
				return true;
			}

			@Override
			public void set(Object newValue) {
				RuleEngineConfiguration.setNumberOfInitialEntryPointCandidatesToDetect((Integer) newValue);
			}
		};

		// Changes to the property go through set() into the static fields. Engines that were
		// already built keep their own copies.
		configManager.add(maxInitialCandidatesProperty, true);
	}

	private static void initializeMaxDepthToTraverse(IAgent agent) {

		ConfigurationManager configManager = agent.IAgent_getConfigurationManager();

		// This property has no validate override, so it accepts any integer, including zero or
		// negative values.
		IntegerConfigurationProperty maxRulesProperty = new IntegerConfigurationProperty(
				ENTRYPOINT_DETECTION_STACKTRACE_MAX_DEPTH_TRAVERSE_PROPERTY_KEY,
				ENTRYPOINT_DETECTION_STACKTRACE_MAX_DEPTH_TRAVERSE_PROPERTY_DEFAULT_VALUE,
				"maximum depth at which agent will look in a stack trace for entry point", "", false, false,
				agent.IAgent_getModuleFeedback(), iiModule,
				agent.IAgent_getStringLocalizer()) {

			@Override
			public void set(Object newValue) {
				RuleEngineConfiguration.setMaxDepthToTraverseInStackTrace((Integer) newValue);
			}
		};

		configManager.add(maxRulesProperty, true);
	}

	public static int getNumberOfInitialEntryPointCandidatesToDetect() {
		return numInitialEntryPointCandidates;
	}

	public static void setNumberOfInitialEntryPointCandidatesToDetect(int numInitialCandidates) {
		RuleEngineConfiguration.numInitialEntryPointCandidates = numInitialCandidates;
	}

	public static int getMaxDepthToTraverseInStackTrace() {
		return maxDepthToTraverseInStackTrace;
	}

	public static void setMaxDepthToTraverseInStackTrace(int maxDepthToTraverseInStackTrace) {
		RuleEngineConfiguration.maxDepthToTraverseInStackTrace = maxDepthToTraverseInStackTrace;
	}

}
