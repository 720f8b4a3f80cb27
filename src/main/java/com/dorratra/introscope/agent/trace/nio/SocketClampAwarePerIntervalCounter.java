/*
 * Per interval counter that ignores invocations marked socket-clamped and forwards the start and
 * finish of all other calls to PerIntervalCounter. Both overrides are final, so a subclass cannot
 * bypass the clamp check.
 */
package com.dorratra.introscope.agent.trace.nio;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.PerIntervalCounter;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

public class SocketClampAwarePerIntervalCounter extends PerIntervalCounter
{
	public SocketClampAwarePerIntervalCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object tracerFactoryMetadata)
	{
		super(agent, parameters, probeIdentification, tracerFactoryMetadata);
	}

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

	   /**
	    * Checked again at finish rather than relying on the start check, since each hook receives
	    * the call's InvocationData and decides on its own.
	    */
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
