/*
 * Wraps another agent and, for probes whose tracer encoding names BlamePointTracer, hands out
 * tracers that report method calls and returns over a TCP data connection. All other probes get
 * one shared tracer that does nothing. Tracers built here call back into getNextSequence and
 * getThreadId when they are constructed, and into sendEventMessage when they report, so these
 * three methods are shared by every traced thread. Both counters come from the delegate's atomic
 * number factory and start at zero.
 */
package com.dorratra.introscope.agent.remote;

import com.dorratra.introscope.agent.AgentAdapter;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.remote.arf.AArfTransport;
import com.dorratra.introscope.agent.remote.arf.ArfCommandConnection;
import com.dorratra.introscope.agent.remote.arf.ArfDataConnection;
import com.dorratra.introscope.agent.remote.arf.TCPArfTransport;
import com.dorratra.introscope.agent.trace.EmptyMethodTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.util.adt.IAtomicNumber;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class RemoteAgent extends AgentAdapter implements IRemoteAgent
{
    private final IModuleFeedbackChannel fFeedback;
    private final ArfCommandConnection fCmdConn;
    private final ArfDataConnection fDataConn;
    private final IAtomicNumber fArfSequence;
    private final IAtomicNumber fThreadSequence;
    private final ThreadLocal fThreadId = new ThreadLocal();
    private static final IParameterizedMethodTracer sNoOpTracer = new EmptyMethodTracer();
	
    public RemoteAgent(IAgent delegate, String args)
    {
        super(delegate);
        fFeedback = delegate.IAgent_getModuleFeedback();
        
        // Both connections come from the same transport with the same arguments; the second entry
        // of the delegate's triplet is passed in two positions.
        AArfTransport transport = new TCPArfTransport(delegate);
        String[] agentInfo = delegate.IAgent_getHostProcessAgentTriplet();
        
        fCmdConn = transport.getCommandConnection(args, agentInfo[1], "java", "123", agentInfo[1]); 
        fDataConn = transport.getDataConnection(args, agentInfo[1], "java", "123", agentInfo[1]);
        fArfSequence = delegate.IAgent_getAtomicNumberFactory().getInstance(0L);
        fThreadSequence = delegate.IAgent_getAtomicNumberFactory().getInstance(0L);
    }
    
	@Override
	public IMethodTracer IAgent_loadTracer(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding) 
	{
		// indexOf must be greater than zero, so the name has to appear after the first character;
		// an encoding that begins with BlamePointTracer takes the no-op branch.
		if (tracerEncoding.indexOf("BlamePointTracer") > 0)
		{
			// The plain tracer is started here, so its call message goes out before the tracer is
			// returned.
			IMethodTracer tracer = new RemoteMethodTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding, this);
            tracer.IMethodTracer_startTrace();
            return tracer;
		}
		else
		{
			// other tracers are not sent remotely
			return sNoOpTracer;
		}
	}
	
    @Override
    public IParameterizedMethodTracer IAgent_loadParameterizedTracer(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding) 
    {
        if (tracerEncoding.indexOf("BlamePointTracer") > 0)
        {
            // Unlike IAgent_loadTracer, this tracer is returned unstarted; no call message is sent
            // until the caller invokes IMethodTracer_startTrace.
            return new RemoteMethodTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding, this);
        }
        else
        {
            // other tracers are not sent remotely
            return sNoOpTracer;
        }
    }

    @Override
    public void IAgent_noticeEvent(String probeClassName, String probeMethodName, String probeMethodDescriptor,
            String eventNoticingClass, String eventType, Object eventSpecificReference, String eventSpecificData,
            String eventSpecificData2) 
    {
        super.IAgent_noticeEvent(probeClassName, probeMethodName, probeMethodDescriptor, eventNoticingClass, eventType, eventSpecificReference,
                eventSpecificData, eventSpecificData2);
    }

    /**
     * Pre-increments the shared counter, so the first tracer gets 1, the next 2, and so on across
     * all threads.
     */
    public long getNextSequence() 
    {
        return this.fArfSequence.incrementLongAndGet();
    }

    /**
     * Each thread is numbered once, on first use, and keeps that number: the first thread to ask
     * gets "1", the second "2", and later calls from the same thread read the cached value.
     */
    public String getThreadId() 
    {
        Integer id = (Integer)this.fThreadId.get();
        if (id == null)
        {
            id = new Integer(this.fThreadSequence.incrementIntAndGet());
            this.fThreadId.set(id);
        }
        return id.toString();
    }
    
    /**
     * Statements are dropped silently when no data connection was obtained.
     */
    public void sendEventMessage(String statement)
    {
        if (this.fDataConn != null)
        {
            this.fDataConn.send(statement);
        }
    }
}
