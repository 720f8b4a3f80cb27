/*
 * Tracks concurrent writes on socket OutputStreams. Allocation accepts socket-required invocations
 * on an OutputStream and makes sure accumulators exist in slot 6. The base class then adds to the
 * cache's writer count at start and removes from it at finish.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.wilyassert.Assertion;

import java.io.OutputStream;

public class SocketConcurrentWriterCounter extends SocketConcurrentInvocationCounter {
	public SocketConcurrentWriterCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeId, Object sampleTracedObject) {
		super(agent, parameters, probeId, sampleTracedObject);
	}

	protected final int getMetricPosition() {
		return 6;
	}

	protected void decreaseCacheQuantity(SocketFormatMetricsCache cache) {
		cache.removeFromConcurrentWriters();
	}

	protected void increaseCacheQuantity(SocketFormatMetricsCache cache) {
		cache.addToConcurrentWriters();
	}

	/**
	 * Invocations not flagged socket-required get null silently; a required one on something other
	 * than an OutputStream asserts and also gets null.
	 */
	public final ITracer ITracerFactory_allocateTracer(int fieldIndex, InvocationData invocationData) {
		if (invocationData.isSocketRequired()) {
			Object invocationObject = invocationData.getInvocationObject();

			if (invocationObject instanceof OutputStream) {
				SocketFormatMetricsCache socketCache = (SocketFormatMetricsCache) invocationData.getPartialSocketFormattedName();

				// Slot 6 matches getMetricPosition, so the accumulator is set up only while that
				// slot is empty and the cache's existing one is reused after that.
				if (socketCache.getAccumulators(6) == null) {
					getAccumulator(invocationData);
					// this will set up the accumulators
					// if they do not exist yet
				}
				return this;
			}
			Assertion.wilyAssert("Instrumentation error: invocation object not an OutputStream");
		}
		return null;
	}
}
