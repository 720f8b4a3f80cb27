/*
 * Checks an element popped from the thread's virtual deep-trace stack. An InvocationData built by
 * a ProbeInformation with no tracer factories is pushed between the start and finish of its trace,
 * then popped. The popped element must report the probe's method name and no score level. The
 * agent is forced unavailable for the whole class.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/** The deep trace stack's elements as the trace harvesters read them. */
public class HighPerformanceIntelligenceStackElementTest {

	/**
	 * Runs once before the class's tests, so every test sees no agent.
	 */
	@BeforeClass
	public static void noAgent() {
		((AgentShim) AgentShim.getAgentShim()).debug_forceAgentNotAvailable(true);
	}

	/**
	 * Undoes the forced state so later test classes see the agent again.
	 */
	@AfterClass
	public static void agentAgain() {
		((AgentShim) AgentShim.getAgentShim()).debug_forceAgentNotAvailable(false);
	}

	@Test
	public void anInvocationDataElementHasNoScoreLevel() {
		// The empty ITracerFactory array gives the probe no tracers of its own.
		ProbeInformation probe = new ProbeInformation(null, new ProbeIdentification("demo.Shop", "checkout", "()V", null), new ITracerFactory[0]);
		InvocationData data = probe.getExternalTracer(null, null, false);
		HighPerformanceIntelligenceStackElementVirtualStack stack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
		data.IMethodTracer_startTrace();
		// Push and pop sit inside startTrace and finishTrace, matching the order of a traced call.
		stack.myPush(data);
		HighPerformanceIntelligenceStackElement element = stack.myPop(data);
		data.IMethodTracer_finishTrace();
		assertEquals("checkout", element.getProbeMethodName());
		assertNull(element.getProbeMethodScoreLevel());
	}
}
