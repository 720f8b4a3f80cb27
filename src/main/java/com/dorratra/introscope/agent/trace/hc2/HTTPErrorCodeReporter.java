/*
 * Turns a traced call whose first argument is an Integer HTTP status of 400 or more into an error
 * report; calls with lower codes or other arguments are ignored. At finish, buildErrorMessage
 * produces the message text, and a null result ends all work. A non-null message adds one to a
 * shared "<name>:Errors Per Interval" counter, which is registered once in the global gatherer and
 * reused by later calls. If the current transaction also qualifies the error and the virtual stack
 * has a top element, the error is counted, sent as a snapshot and added to transactions on that
 * top element. Nothing happens at start.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure4;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;

public class HTTPErrorCodeReporter extends com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory {
	
	/**
	 * Status codes below this are never reported; 400 and up are the standard client and server
	 * error ranges.
	 */
	public static final int FirstRealHttpError = 400;
	
	protected final WilyTransactionStructure fStructure = WilyTransactionStructure.getInstance();
	/**
	 * Taken from the agent's feedback channel in the constructor and used here only for debug
	 * output.
	 */
	protected final IModuleFeedbackChannel logger;

    public HTTPErrorCodeReporter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);   
        logger = agent.IAgent_getModuleFeedback();
    }

    /**
     * Left empty because all reporting happens at finish.
     */
    public final void ITracer_startTrace(int tracerIndex, InvocationData data) {
    }

    /**
     * Returns null when there are no parameters, the first is not an Integer (null included), or
     * the code is below 400. For example, (404, "Not Found") gives "HTTP Error Code: 404: Not
     * Found", (500, null) gives "HTTP Error Code: 500", and (302, "x") gives null.
     */
    private String buildErrorMessage(InvocationData data) {
    	
        if (!data.hasInvocationParametersAvailable() || data.getInvocationParameterCount() == 0) {
            return null;
        }
        
        Object firstParam = data.getInvocationParameterAsObject(0);
        if (!(firstParam instanceof Integer)) {
        	return null;
        }
        
        Integer httpErrorCode = (Integer) firstParam;
        if (httpErrorCode.intValue() < FirstRealHttpError) {
        	return null;
        }
        
        StringBuffer answer = new StringBuffer("HTTP Error Code: ");
        answer.append(httpErrorCode.toString());
        
        // The second argument is optional and is appended through toString, so it can be any
        // non-null object.
        if (data.getInvocationParameterCount() >= 2 &&
        	data.getInvocationParameterAsObject(1) != null) {
        	answer.append(": ");
        	answer.append(data.getInvocationParameterAsObject(1).toString());
        }

        // The size limit applies to the whole text, prefix included.
        return InvocationData.limitSize(answer.toString());
    }

    public final void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    	
    	// A null message means the call is not an error, so the counter, the snapshot and the
    	// decoration below are all skipped.
    	String errorMessage = buildErrorMessage(data);
    	
    	if (null != errorMessage) {
    		
        	logger.debug("HTTPErrorCodeReporter::Got error message as:" + errorMessage);

    		try {
    			
			    // Resolves the agent metric for the errors-per-interval name, passing the type
			    // code given and the message used for an invalid name.
			    AgentMetric errorMetric = RepositoryFactory.unSafeGetMetricOfType(
		                getAgent(),
		                getErrorsMetricName(getFormattedName()),
		                8194,
		                "Invalid Names:Invalid name given for a long interval counter metric");
		            
		        // A fresh repository is built on every call but is kept only if none is registered
		        // for this metric yet.
		        IRepository newError = new SharedDataStructure4(CountMetricGathererWrapper.getFactory(true));
		        
		        // Returns the repository already registered, or null when newError was stored. The
		        // update below goes to whichever one is registered, so concurrent calls share one
		        // counter.
		        IRepository prevError = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(errorMetric, newError);
		        
                long endTime = data.getWallClockStartTime();	
                endTime = data.getWallClockFinishTime();
                
                int hashCode = data.hashCode();
                
                if (null != prevError) {
                	prevError.update(BlamePointTracer.getIncreaser(), 0L, endTime, hashCode);
                }
                else {
                	newError.update(BlamePointTracer.getIncreaser(), 0L, endTime, hashCode);
                }
                
    		}
    		catch (TransactionTransitionException e) {
    			// A failed transition is logged and swallowed, so the stack-based reporting below
    			// still runs.
    			logger.debug(e);
    		}
    		
            // The error is charged to the element at the top of the virtual stack, not to this
            // invocation.
            IStackElement topElement = VirtualStack.peek();
    	
            // Qualification gets only the message and no Throwable. A null top element skips all
            // three reporting steps even when the error qualifies.
            if (ErrorFeature.evalErrorQualificationForCurrTxn(getAgent(), null, errorMessage) && topElement != null) {   
            	
                ErrorFeature.incrementErrorMetric(topElement);
                
                ErrorFeature.constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(data, 
                		errorMessage, getAgent(), topElement);
               
                ErrorFeature.decorateTransactionsWithErrorOnOtherStackElement(data, errorMessage, topElement);

            }
	    }
    }

    /**
     * No per-tracer accumulator is created, because counting goes through the global gatherer
     * above.
     */
    protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
        return null;
    }
    
    /**
     * For example, component "Apps|Shop" gives "Apps|Shop:Errors Per Interval"; a null component
     * gives "null:Errors Per Interval" through String.valueOf.
     */
    protected String getErrorsMetricName(String component) {
        return new StringBuilder(String.valueOf(component)).append(":").append("Errors Per Interval").toString();
    }

}
