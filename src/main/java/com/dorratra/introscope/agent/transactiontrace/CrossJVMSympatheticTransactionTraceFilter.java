/*
 * Decides whether this JVM should trace a request by reading the sympathetic cross-JVM mark from
 * the agent's cross-process data cache. The private isMarked lookup yields three states: null when
 * the agent is unavailable or has no cache, otherwise the cache's own mark. shouldCollectHead
 * returns that state as is, while shouldCollectFinal turns null into false, and both passesFilter
 * and shouldCollect go through shouldCollectFinal. No decision is cached, so every call reads the
 * agent state again.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.spec.server.transactiontrace.ATransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.IFailFastTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Locale;
import java.util.Map;

/**
 * This trace filter will identify whether or not an upstream JVM is tracing the
 * request and force this JVM to trace the request
 */
public class CrossJVMSympatheticTransactionTraceFilter extends ATransactionTraceFilter implements IFailFastTransactionTraceFilter {

	private IModuleFeedbackChannel 		fFeedback;
	private ITransactionEnvironment 		fTransactionEnv;

	public CrossJVMSympatheticTransactionTraceFilter(IModuleFeedbackChannel feedback, ITransactionEnvironment transactionEnv) {
		fFeedback = feedback;
		fTransactionEnv = transactionEnv;
	}

	public int ITransactionTraceFilter_getFilterType() {
		return -1;
	}

    /**
     * Leaves the result null when the agent throws AgentNotAvailableException or when the
     * component tracer has no cross-process data, so callers can tell an unknown state from an
     * explicit false.
     */
    private Boolean isMarked() {
        Boolean isMarked = null;
        try {
            SharedCrossProcessData cppd = AgentShim.getAgent().IAgent_getComponentTracer().getCrossProcessDataCache();
            if (cppd != null) {
                isMarked = cppd.isMarkedForSympatheticCrossJVMTracing();
            }
        }
        catch(AgentNotAvailableException ex) {}
        // The guard skips building the trace string when tracing is off; when it is on, an unknown
        // state is logged as "isMarked null".
        if(fFeedback.isTraceEnabled()) {
            fFeedback.trace("CrossJVMSympatheticTransactionTraceFilter: isMarked " + isMarked);
        }
        return isMarked;
    }
    
	/**
	 * The root component is ignored, so the outcome depends only on the current mark and not on
	 * the finished transaction.
	 */
	public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {

            // passesFilter is delegated to shouldCollectFinal
            return shouldCollectFinal();
    }

	/**
	 * The parameter map is ignored; this gives the same answer as passesFilter for the same mark
	 * state.
	 */
	public boolean shouldCollect(Map parameters) {
            return shouldCollectFinal();
	}

	public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
		return null;
	}

	public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
		return null;
	}

	public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
		return null;
	}

    public boolean isHeadFilter() {
        return true;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
    }

    // Returns null when the mark state is unknown.
    public Boolean shouldCollectHead(Map parameters) {
        return isMarked();
    }

    /**
     * Unknown counts as not marked: with the agent unavailable, isMarked gives null and this
     * returns false, so no trace is forced.
     */
    public boolean shouldCollectFinal() {
        Boolean isMarked = isMarked();
        return (isMarked == null) ? false : isMarked.booleanValue();
    }
}
