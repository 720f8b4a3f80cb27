/*
 * Resolves the socket metrics cache when a tracer is allocated, formatting the name in slot
 * kCacheOnAllocate. Only invocations whose receiver is a Socket are processed; any other receiver
 * leaves data unchanged. Finishing a trace does nothing.
 */
package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.net.Socket;

public class SocketFormatterCacheOnAllocateTracer extends SocketFormatterCache
{

    public SocketFormatterCacheOnAllocateTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe,
            Object sampleTracedObject)
    {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public final void ITracer_finishTrace(int tracerIndex, InvocationData data)
    {
        //do nothing
    }

    /**
     * The same instance is returned for every invocation, so it holds no per-call state.
     */
    public final ITracer ITracerFactory_allocateTracer(int tracerIndex, InvocationData data)
    {
        executeCache(data);
        return this;
    }

    private final void executeCache(InvocationData data)
    {
        Object invocationObject = data.getInvocationObject();
        if (invocationObject instanceof Socket)
        {
            Socket socket = (Socket) invocationObject;
            allocateTracerAndCache(data, invocationObject, socket);
        }
    }

    protected final int getMetricPosition()
    {
        return SocketFormatMetricsCache.kCacheOnAllocate;
    }

}
