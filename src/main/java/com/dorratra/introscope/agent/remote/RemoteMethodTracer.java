/*
 * Builds call and return event messages for one probed method invocation and sends them through an
 * IRemoteAgent. The constructor reserves a sequence number and a thread label from the agent.
 * IMethodTracer_startTrace sends an "fnC" message, and IMethodTracer_finishTrace sends an "fnR"
 * message that repeats that number as cseq, so both messages share one number. Parameter values,
 * return values and thrown exceptions handed to the tracer are ignored, and stubbing is never
 * requested.
 */
package com.dorratra.introscope.agent.remote;

import com.dorratra.introscope.agent.remote.arf.ArfMessage;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

public class RemoteMethodTracer implements IMethodTracer, IParameterizedMethodTracer
{
	private final IRemoteAgent fAgent;
	private Object fInvocationObject;
	private final Object fSampleTrObject;
	private final String fProbeClassName;
	private final String fProbeMethodName;
	private final String fProbeMethodDescriptor;
	private final String fTid;
	private final long fSequenceNumber;
	
    /**
     * Construct a new tracer.
     */
    public RemoteMethodTracer(int probeHashCode, String probeClassName, String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding, IRemoteAgent agent)
    {
        this.fAgent = agent;
        IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
        // The encoding is appended to the debug message only when a traced object was supplied.
        if( feedback.isDebugEnabled() )
        {
            String msg = "Remote Method Tracer: load trace ";
            if( tracedObject != null )
            {
                msg += tracerEncoding;
            }
            feedback.debug( msg );
        }
        this.fSampleTrObject = tracedObject;
        this.fProbeClassName = probeClassName;
        this.fProbeMethodName = probeMethodName;
        this.fProbeMethodDescriptor = probeMethodDescriptor;
        // The sequence number and thread label are fixed at construction, so the start and finish
        // messages carry the constructing thread's label even if they are sent from another
        // thread. With id 3 on a thread named main, the label is "3: main".
        this.fSequenceNumber = agent.getNextSequence();
        this.fTid = new StringBuilder(String.valueOf(agent.getThreadId())).append(": ").append(Thread.currentThread().getName()).toString();
    }
    
    /**
     * All parameter, return value and exception setters discard their input; only timing and
     * identity reach the remote side.
     */
    public void IParameterizedMethodTracer_setParameter(int parameterNumber, byte value)
    {}

    public void IParameterizedMethodTracer_setParameter(int parameterNumber, char value)
    {}

    public void IParameterizedMethodTracer_setParameter(int parameterNumber, double value)
    {}

    public void IParameterizedMethodTracer_setParameter(int parameterNumber, float value)
    {}

    public void IParameterizedMethodTracer_setParameter(int parameterNumber, int value)
    {}
    
    public void IParameterizedMethodTracer_setParameter(int parameterNumber, long value)
    {}

    public void IParameterizedMethodTracer_setParameter(int parameterNumber, short value)
    {} 

    public void IParameterizedMethodTracer_setParameter(int parameterNumber, boolean value)
    {}

    public void IParameterizedMethodTracer_setParameter(int parameterNumber, Object value)
    {}

    public void IParameterizedMethodTracer_setReturnValue(byte value)
    {}

    public void IParameterizedMethodTracer_setReturnValue(char value)
    {}

    public void IParameterizedMethodTracer_setReturnValue(double value)
    {}

    public void IParameterizedMethodTracer_setReturnValue(float value)
    {}

    public void IParameterizedMethodTracer_setReturnValue(int value)
    {}
    
    public void IParameterizedMethodTracer_setReturnValue(long value)
    {}

    public void IParameterizedMethodTracer_setReturnValue(short value)
    {} 

    public void IParameterizedMethodTracer_setReturnValue(boolean value)
    {}

    public void IParameterizedMethodTracer_setReturnValue(Object value)
    {}

    public void IParameterizedMethodTracer_setThrownException(Object exception)
    {}

    /**
     * Sends a function call message for this tracer.
     */
    public void IMethodTracer_startTrace()
    {
        ArfMessage m = new ArfMessage("fnC");
	    // The function field joins the class, method and descriptor, for example pkg.Foo.bar (I)V.
	    m.setFn(new StringBuilder(String.valueOf(this.fProbeClassName)).append(".").append(this.fProbeMethodName).append(" ").append(this.fProbeMethodDescriptor).toString());
	    m.setTs(System.currentTimeMillis());
	    m.setSeq(this.fSequenceNumber);
	    m.setTid(this.fTid);
	    this.fAgent.sendEventMessage(m.writeMessage());
    }

    public void IMethodTracer_setInvocationObject(Object obj)
    {
        this.fInvocationObject = obj;
    }

    /**
     * Sends a function return message for this tracer.
     */
    public void IMethodTracer_finishTrace()
    {
        ArfMessage m = new ArfMessage("fnR");
        // The return message carries the call's sequence number in the cseq field instead of seq,
        // which ties it to the fnC message sent by IMethodTracer_startTrace.
        m.setCseq(fSequenceNumber);
        m.setTs(System.currentTimeMillis());
        m.setTid(this.fTid);
        this.fAgent.sendEventMessage(m.writeMessage());
    }
    
    /**
     * This method always returns false.
     */
    public boolean IMethodTracer_shouldStub()
    {
        return false;
    }
    
    /**
     * This method does nothing.
     */
	public void IMethodTracer_setShouldStub(boolean shouldStub)
	{}
	
	 /**
     * This method does nothing.
     */
	public void IMethodTracer_setReentrancyOverwrite(boolean overwrite)
	{}
}
