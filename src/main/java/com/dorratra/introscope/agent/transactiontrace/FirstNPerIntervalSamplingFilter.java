package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;

import java.io.DataOutput;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

/**
 * This class is responsible for sampling the first few samples in each interval.
 */
public class FirstNPerIntervalSamplingFilter extends ASamplingFilter {
	
    private ITransactionEnvironment fTransactionEnv;

    
    /** The ThreadLocal used to indicate that the sampling filter has indeed passed this sample */
    private static ThreadLocal sFilterPassIndicator = new ThreadLocal() {
         @Override
         protected Object initialValue() {
             return Boolean.FALSE;
        }
    };


    public FirstNPerIntervalSamplingFilter(IntervalHeartbeat hb, IndexedProperties indexedProperties, ITransactionEnvironment transactionEnv, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
        
        fTransactionEnv = transactionEnv;

        // Sampling interval and count are handled through static SamplingHelper calls, not
        // instance fields. The update methods below act the same way.
        SamplingHelper.initIfNeccessary();
    }

    public void updateSamplingInteval(long newInterval) {
        SamplingHelper.updateSamplingDuration(newInterval);
    }

    public void updateSamplesPerInterval(int newValue) {
        SamplingHelper.updateSamplesPerInterval(newValue);
    }

    public boolean isSamplingSetInAgentProperties() {
        return SamplingHelper.isSamplingSetInAgentProperties();
    }

    public int ITransactionTraceFilter_getFilterType() {
        return -1;
    }

    public String ITransactionTraceFilter_getLocalizedDescription(IStringLocalizer localizer) {
        return null;
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer) {
        return null;
    }

    public String ITransactionTraceFilter_getLocalizedStatusMessage(IStringLocalizer localizer, Locale locale) {
        return null;
    }

    
    public boolean ITransactionTraceFilter_passesFilter(TransactionComponentData root) {
        
        // The flag is read and then cleared, so one passing shouldCollect yields at most one true
        // here. A second call on the same thread returns false until shouldCollect passes again.
        boolean passes = ((Boolean)sFilterPassIndicator.get()).booleanValue();
        
        // Clear the indicator since we have already consumed the information.
        sFilterPassIndicator.set(Boolean.FALSE);
        
        return passes;
    }

    public void ITransactionTraceFilter_write(DataOutput out) throws IOException {
    }
    
    

    public boolean isHeadFilter() {
        return true;
    }
    
	/**
	 * Returns <code>true</code> iff the current context is a URL tracing context
     * and the sampling countdown for this interval has not expired.
     * 
	 * @param arg0 unused
	 * @return <code>true</code> if this request is sampled, otherwise <code>false</code>
	 */
    public boolean shouldCollect(Map arg0) {
        // Because && short-circuits, samplingCountdownNotExpired is not called for contexts that
        // are not URL tracing contexts.
        boolean passes = fTransactionEnv.isURLTracingContext() && SamplingHelper.samplingCountdownNotExpired();
        if (passes) {
            setPassedFilter();
        }
        return passes;
    }

    private void setPassedFilter() {
        sFilterPassIndicator.set(Boolean.TRUE);
    }


    @Override
    public Set getFilterTypes() {
        return Collections.EMPTY_SET;
    }

    @Override
    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
    }

    @Override
    public void writeExternal(ObjectOutput out) throws IOException {
    }
}
