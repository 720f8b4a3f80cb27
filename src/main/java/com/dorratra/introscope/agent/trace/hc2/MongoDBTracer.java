/*
 * Acts as a blame point tracer and also supplies invocation parameters for the transaction. On
 * start it registers itself as the invocation's parameter callback, unless a callback is already
 * set. When called back, it adds the first invocation argument under the "Query" key, but only
 * when that argument is a String.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.util.properties.AttributeListing;

import java.util.Map;

/**
 * this tracer acts a as a blame point tracer, that can decorate transaction
 */
public class MongoDBTracer extends BlamePointTracer implements IInvocationDataParameterCallback {

	public static final String kSQLAgentRawSQL = "Query";
    
    public MongoDBTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
        super(agent, parameters, probe, sampleTracedObject);
    }
	
    public void ITracer_startTrace(int tracerIndex, InvocationData data) {
        super.ITracer_startTrace(tracerIndex, data);
        // An existing callback is left in place, so when several tracers run on one invocation the
        // first to register supplies the parameters.
        if(!data.isParameterCallbackInitialized()) {
            data.setParameterCallback(this);
        }
    }
	
	/**
	 * Adds the query string passed as the first invocation argument to the parameters.
	 */
	public void IInvocationDataParameterCallback_addParameters(InvocationData data, Map parameters) {
		String queryStr = null;
		// With no invocation arguments, nothing is added to the map.
		if (data.getInvocationParameterCount() > 0) {
			Object queryStrObj = data
					.getInvocationParameterAsObject(0);
			// A null or non-String first argument leaves queryStr null, so no entry is written.
			if (queryStrObj != null && queryStrObj instanceof String )
				queryStr = (String) queryStrObj;
			if (queryStr != null) {
				parameters.put(kSQLAgentRawSQL, queryStr);
			}
		}
	}

}
