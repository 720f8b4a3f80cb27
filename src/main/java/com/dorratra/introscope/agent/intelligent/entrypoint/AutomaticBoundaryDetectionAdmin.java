/*
 * Holds the process-wide entry point detection rule engine and stack trace recorder, each in an
 * AtomicReference that starts out holding a no-op implementation. The static block runs once, when
 * the class is first initialized. It reads the rule engine limits from the agent configuration and
 * registers a BasicRuleEngine built from them; if the agent is not available, the no-op engine
 * stays in place. Registration only replaces the no-op engine, so the first engine registered
 * wins, while the trace recorder can be replaced at any time.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.TraceRecorder;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.ExecutionStatus;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.IndexAwareTraceElement;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.Rule;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleEngine;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.StackTraceFilter;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicReference;

public class AutomaticBoundaryDetectionAdmin implements BoundaryDetectionAdmin {

	/**
	 * Field initializers run before this body whatever their position in the source, so both
	 * references and both no-op objects already exist here. The no-op engine set here is also the
	 * value that registration compares against.
	 */
	private AutomaticBoundaryDetectionAdmin() {
		// Start with no-op implementations
		traceRecorder.set(NO_OP_TRACE_RECORDER);
		entryPointDetectionRuleEngine.set(NO_OP_RULE_ENGINE);
	}

	private AtomicReference<RuleEngine> entryPointDetectionRuleEngine = new AtomicReference<RuleEngine>();

	private AtomicReference<TraceRecorder> traceRecorder = new AtomicReference<TraceRecorder>();


	@Override
	public RuleEngine getEntryPointDetectionRuleEngine() {
		return entryPointDetectionRuleEngine.get();
	}

	@Override
	public boolean registerEntryPointDetectionRuleEngine(RuleEngine ruleEngine) {
		Logger.logInfoMessage("BoundaryDetectionAdmin received request to register entry point detection rule engine");
		// compareAndSet succeeds only while the no-op engine is held, so a second registration
		// returns false and leaves the first engine in place.
		boolean regStatus = entryPointDetectionRuleEngine.compareAndSet(NO_OP_RULE_ENGINE, ruleEngine);
		if (!regStatus) {
			Logger.logDebugMessage("BoundaryDetectionAdmin could not register entry point detection rule engine");
		}
		return regStatus;
	}

	@Override
	public TraceRecorder getStrackTraceRecorder() {
		return traceRecorder.get();
	}

	@Override
	public void setTraceRecorder(TraceRecorder traceRecorder) {
		// Unlike the engine, the recorder is replaced unconditionally; a null argument is stored
		// as is, and the getter then returns null.
		this.traceRecorder.set(traceRecorder);
	}

	/**
	 * Holder idiom: INSTANCE is created when getInstance first touches this class, and JVM class
	 * initialization guarantees that happens once.
	 */
	private static class SingletonHolder {
		private static final AutomaticBoundaryDetectionAdmin INSTANCE = new AutomaticBoundaryDetectionAdmin();
	}

	public static AutomaticBoundaryDetectionAdmin getInstance() {
		return SingletonHolder.INSTANCE;
	}

	private final TraceRecorder NO_OP_TRACE_RECORDER = new TraceRecorder() {
		@Override
		public boolean record() {
			return false;
		}
	};

	/**
	 * Every method refuses or returns an empty result, so callers get no candidates until a real
	 * engine is registered.
	 */
	private final RuleEngine NO_OP_RULE_ENGINE = new RuleEngine() {

		@Override
		public boolean removeRule(Rule rule) {
			return false;
		}

		@Override
		public boolean removeFilter(StackTraceFilter filter) {
			return false;
		}

		@Override
		public boolean registerRules(Set<Rule> rules) {
			return false;
		}

		@Override
		public boolean registerRule(Rule rule) {
			return false;
		}

		@Override
		public boolean registerFilters(Set<StackTraceFilter> filters) {
			return false;
		}

		@Override
		public boolean registerFilter(StackTraceFilter filter) {
			return false;
		}

		@Override
		public IndexAwareTraceElement[] preExecute(IndexAwareTraceElement[] trace) {
			return EMPTY_TRACE;
		}

		@Override
		public void doExecuteNextRule(int currentElementIndex, IndexAwareTraceElement[] trace, ExecutionStatus status) {
			// Do nothing
		}

		@Override
		public IndexAwareTraceElement[] doExecuteNextFilter(IndexAwareTraceElement[] trace) {
			return EMPTY_TRACE;
		}

		@Override
		public List<IndexAwareTraceElement> execute(IndexAwareTraceElement[] trace) {
			return EMPTY_LIST;
		}

		private final IndexAwareTraceElement[] EMPTY_TRACE = new IndexAwareTraceElement[0];

		private final List<IndexAwareTraceElement> EMPTY_LIST = new ArrayList<>(0);

	};

	static {

		IAgent agent = null;

		try {
			agent = AgentShim.getAgent();

			RuleEngineConfiguration.init(agent);

			// The limits are read once here and passed as ints, so the engine keeps these values
			// unless its own setters are called later.
			RuleEngine defaultEngine = new BasicRuleEngine(
					RuleEngineConfiguration.getNumberOfInitialEntryPointCandidatesToDetect(),
					RuleEngineConfiguration.getMaxDepthToTraverseInStackTrace());

			AutomaticBoundaryDetectionAdmin.getInstance().registerEntryPointDetectionRuleEngine(defaultEngine);

		} catch (AgentNotAvailableException e) {
			AgentShim.handleDebug("Agent is not available while loading BoundaryDetectionAdmin", e);
		}

	}
}
