/*
 * Contract for registering and reading the entry point rule engine and for reading or replacing
 * the trace recorder; registration reports whether the engine was accepted.
 */
package com.dorratra.introscope.agent.intelligent.entrypoint;

import com.dorratra.introscope.agent.TraceRecorder;
import com.dorratra.introscope.agent.intelligent.entrypoint.apis.RuleEngine;

public interface BoundaryDetectionAdmin {

	boolean registerEntryPointDetectionRuleEngine(RuleEngine strackTraceRuleEngine);

	RuleEngine getEntryPointDetectionRuleEngine();

	TraceRecorder getStrackTraceRecorder();

	void setTraceRecorder(TraceRecorder strackTraceRecorder);

}
