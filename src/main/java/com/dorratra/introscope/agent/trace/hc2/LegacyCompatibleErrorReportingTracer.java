/*
 * Reports a method's thrown exception when the method finishes; nothing is done at start and no
 * accumulator is created. The message combines the formatted resource with the error text
 * ErrorFeature fetches for the invocation. When the transaction qualifies the error and the
 * virtual stack has a top element, four steps run: the repository under the formatted name is
 * updated, the upstream error metric is incremented, a snapshot is sent and transactions are
 * decorated.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.stat.IDataAccumulator;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

/**
 * Reports a thrown exception as an error on the element at the top of the virtual stack.
 */
public class LegacyCompatibleErrorReportingTracer extends com.dorratra.introscope.agent.trace.ASingleMetricTracerFactory {

    public LegacyCompatibleErrorReportingTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }

    public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
        // Calls that return normally are ignored entirely.
        if (data.hasInvocationThrownException()) {
            Throwable error = data.getInvocationThrownException();
            String errMsg = buildErrorMessage(data);
            // The stack is peeked before qualification. A null top element skips reporting even
            // for a qualifying error.
            IStackElement topElement = VirtualStack.peek();
            
            // Unlike a message-only check, the Throwable itself is passed to qualification.
            if (ErrorFeature.evalErrorQualificationForCurrTxn(this.getAgent(), error, errMsg) && topElement != null) {
            	
                ErrorFeature.createAndUpdateErrorRepository(getFormattedName(), getDataAccumulatorFactory(), data, this.getAgent());
                
                ErrorFeature.incrementUpstreamErrorMetric(data);
                
                ErrorFeature.constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(data, errMsg, 
                		this.getAgent(), topElement);
               
                ErrorFeature.decorateTransactionsWithErrorOnOtherStackElement(data, errMsg, topElement);
            }
        }
    }

    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    }

    protected IDataAccumulator createDataAccumulator(String formattedMetricName) {
        return null;
    }

    private String buildErrorMessage(InvocationData data) {
        // For example, resource "Backends|DB" with fetched text "timeout" gives
        // "Backends|DB:timeout"; a null resource prints as "null".
        String errMsg = new StringBuilder(String.valueOf(getFormattedResource())).append(":").append(ErrorFeature.fetchErrorMessage(data)).toString();
        return errMsg;
    }

}
