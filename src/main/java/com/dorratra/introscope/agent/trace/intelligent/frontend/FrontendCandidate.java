package com.dorratra.introscope.agent.trace.intelligent.frontend;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.intelligent.entrypoint.Logger;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationMethodTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;

import java.util.concurrent.atomic.AtomicLong;

/**
 * Tracks one entry-point candidate per deep stack: nesting depth, whether it reached a back-end,
 * and when it was initialized.
 */
public class FrontendCandidate implements IIntelligentInstrumentationMethodTracer
{
	public enum FrontEndCandidateState
	{
		IDENTIFIED("IDENTIFIED"),
		INSTRUMENTED("INSTRUMENTED"),
		MONITORED("MONITORED"),
		REJECTED("REJECTED"),
		PSEUDOFRONTEND("PSEUDOFRONTEND");
		
		private final String fType;
		
		private FrontEndCandidateState(String type)
		{
			fType = type;
		}
		
		@Override
		public String toString()
		{
			return fType;
		}
	}
	
	/**
	 * indicates no probe is attached to this stack entry
	 */
	volatile int fProbeInfoIndex = -1; 
	
	/**
	 * Set to MONITORED by initialize; reset leaves it unchanged, so a reused candidate keeps its
	 * last state until the next initialize.
	 */
	FrontEndCandidateState fState; 
	
	/**
	 * number of stack entries from this front end
	 */
	int fStackEntryCount = 0; 
	
	/**
	 * whether a transaction through this front end candidate was completed
	 */
	volatile boolean fCompletedTransaction = false;
	
	/**
	 * indicates whether this candidate has touched any back-end; its data is only reported on completion if so
	 */
	volatile boolean fHasTouchedBackend = false;
	
	/** timestamp from when this candidate was initialized, zero after a reset */
	AtomicLong fTimestamp = new AtomicLong(0);

	/** the Agent, used to look up the instrumentation service */
	IAgent fAgent;
	
	HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack fDeepStack;
	
	private static IIntelligentInstrumentationTracerHelper fIntelligentInstrumentationService;

	public FrontendCandidate(HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack, IAgent agent)
	{
		fDeepStack = deepStack;
		fAgent = agent;
	}

	public int getProbeInfoIndex()
	{
		return fProbeInfoIndex;
	}
	
	/**
	 * Call before tracing starts; until then fProbeInfoIndex is -1 and finishTrace ignores exits.
	 */
	public void initialize(int probeHashCode)
	{
		fProbeInfoIndex = probeHashCode;
		fState = FrontEndCandidateState.MONITORED;
		fCompletedTransaction = false;
		fHasTouchedBackend = false;
		fTimestamp.set(System.currentTimeMillis());
	}

	/**
	 * fCompletedTransaction and fHasTouchedBackend survive a reset so callers can still read the
	 * outcome; initialize clears them.
	 */
	public void reset()
	{
		fTimestamp.set(0);
		fProbeInfoIndex = -1;
		fStackEntryCount = 0;
	}
	
	public FrontEndCandidateState getState()
	{
		return fState;
	}

	public void setState(FrontEndCandidateState state)
	{
		fState = state;
	}

	public int getStackEntryCount()
	{
		return fStackEntryCount;
	}
	
	/**
	 * Saturates at Integer.MAX_VALUE instead of wrapping negative.
	 */
	public void push()
	{
		if(fStackEntryCount < Integer.MAX_VALUE)
		{
			++fStackEntryCount;
		}
	}

	/**
	 * Only the pop that brings the depth to exactly zero completes a transaction; a pop below zero
	 * goes negative and completes nothing.
	 */
	public void pop()
	{
		--fStackEntryCount;
		if(fStackEntryCount==0)
		{
			// finished a transaction
			markCompletedTransaction();
		}
	}
	
	public boolean hasCompletedTransaction() {
		return fCompletedTransaction;
	}
	
	/**
	 * Order matters: report while the probe index and timestamp are still set, then reset clears
	 * them.
	 */
	private void markCompletedTransaction()
	{
		fCompletedTransaction = true;
		
		if (fHasTouchedBackend)
		{
			fDeepStack.reportFrontEndCandidateData();
		}
		
		reset();
	}
	
	public void setHasTouchedBackend() {
		fHasTouchedBackend = true;
	}
	
	public long getTimestamp() 
	{
		return fTimestamp.get();
	}
	

	@Override
	public void IMethodTracer_startTrace() 
	{
		// Push only when fProbeInfoIndex is not -1, matching finishTrace, which only pops then.
		if(fProbeInfoIndex != -1)
		{
			push();
		}
		
		if(Logger.isTraceEnabled())
		{
			String probeIdentifiers[] = getHelper().getIntelligentInstrumentationInfoForSequentialHashCode(fProbeInfoIndex);
			Logger.logTraceMessage("Entry Point Candidate startTrace:" + fProbeInfoIndex+" " + probeIdentifiers[0]+":" + probeIdentifiers[1]+probeIdentifiers[2]);
		}
	}

	@Override
	public void IMethodTracer_setInvocationObject(Object invocationObject) 
	{
		// nothing to do here
	}


	@Override
	public void IMethodTracer_finishTrace() {
		// After reset sets the index to -1, exits that arrive later are ignored and the count
		// stays at zero.
		if(fProbeInfoIndex != -1)
		{
			// exiting an active entry point candidate
			if(Logger.isTraceEnabled())
			{
				String probeIdentifiers[] = getHelper().getIntelligentInstrumentationInfoForSequentialHashCode(fProbeInfoIndex);
				Logger.logTraceMessage("Entry Point Candidate finishTrace:" + fProbeInfoIndex+" " + probeIdentifiers[0]+":" + probeIdentifiers[1]+probeIdentifiers[2]);
			}
			
			pop();
		}
	}
	
	/**
	 * The service is cached in a static field, so the first agent that resolves it serves every
	 * instance; a failed lookup is logged and retried on the next call.
	 */
	private IIntelligentInstrumentationTracerHelper getHelper()
	{
		if (null == fIntelligentInstrumentationService && null != fAgent)
		{
			try
			{
				fIntelligentInstrumentationService = fAgent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
			}
			catch(Exception e)
			{
				Logger.logException(e);
			}
		}
		return fIntelligentInstrumentationService;
	}
	
	@Override
	public void IMethodTracer_startTrace(IMethodTracer parent) {
		// nothing to do here
	}

	@Override
	public void IMethodTracer_finishTrace(IMethodTracer child) {
		// nothing to do here
	}
	

	@Override
	public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception) {
		// nothing to do here
	}
	
	@Override
	public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception, IMethodTracer methodTracer) {
		// nothing to do here
	}
	
	@Override
	public Object IIntelligentInstrumentationMethodTracer_getExceptionElement() {
		// nothing to do here
		return null;
	}

	@Override
	public boolean IMethodTracer_shouldStub() {
		// nothing to do here
		return false;
	}

	@Override
	public void IMethodTracer_setShouldStub(boolean shouldStub) {
		// nothing to do here
	}

	@Override
	public void IMethodTracer_setReentrancyOverwrite(boolean isReentrancyIgnored) {
		// nothing to do here
	}

	@Override
	public void IMethodTracer_finishTrace(int probeHashCodeOfException) {
		// nothing to do here
	}
}
