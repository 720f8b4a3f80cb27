/*
 * Method result rate tracer that ignores invocations marked socket-clamped and passes the start
 * and finish of every other call unchanged to MethodResultRateTracer. Both overrides are final, so
 * a subclass cannot drop the clamp check.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.MethodResultRateTracer;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class SocketClampAwareMethodResultRateTracer extends MethodResultRateTracer
{
	public SocketClampAwareMethodResultRateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracerFactoryMetadata)
	{
		super(agent, parameters, probeIdentification, tracerFactoryMetadata);
	}

	   /**
	    * Each hook tests the flag itself, so the superclass only sees the start or finish of calls
	    * that are not clamped at that moment.
	    */
	   public final void ITracer_startTrace(int probeIndex, InvocationData invocationData)
	   {
	      if (invocationData.isSocketClamped())
	      {
	         return; // do not record startTrace while the socket is clamped
	      }
	      else
	      {
	         super.ITracer_startTrace(probeIndex, invocationData);
	      }
	   }

	   public final void ITracer_finishTrace(int probeIndex, InvocationData invocationData)
	   {
	      if (invocationData.isSocketClamped())
	      {
	         return; // do not record finishTrace while the socket is clamped
	      }
	      else
	      {
	         super.ITracer_finishTrace(probeIndex, invocationData);
	      }
	   }
}
