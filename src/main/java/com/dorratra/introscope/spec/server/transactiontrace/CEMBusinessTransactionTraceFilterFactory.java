/*
 * Builds the filter for business transaction traces from a response name, a request name and a
 * latency. The name filters are assembled first, then an optional latency threshold is combined
 * with them.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import java.util.LinkedList;
import java.util.List;

public final class CEMBusinessTransactionTraceFilterFactory
{

    public static ITransactionTraceFilter newCEMBusinessTransactionTraceFilter(
    	String respBusinessTransactionName,
    	String reqBusinessTransactionName, 
    	int latencyValue)
    {
    	ITransactionTraceFilter fFilter;
        // With a response name, a trace passes if it matches either the response or the request
        // name; otherwise only the request name is used.
        if (respBusinessTransactionName != null)
        {
            List BTNamefilters = new LinkedList();
            BTNamefilters.add(new CEMBusinessTransactionTraceFilter(respBusinessTransactionName));
            BTNamefilters.add(new CEMBusinessTransactionTraceFilter(reqBusinessTransactionName));
            fFilter = 
            	new OrTransactionTraceFilter((ITransactionTraceFilter[])BTNamefilters.toArray(new ITransactionTraceFilter[0]));
        }
        else 
        	fFilter = new CEMBusinessTransactionTraceFilter(reqBusinessTransactionName);
            
        
    	// Zero or negative latency adds no threshold. For example, 500 yields And(Threshold(500),
    	// name filter), so both must pass.
    	if (latencyValue > 0)      
		{
            // if latency has been set, we need to append it.
    		List filters = new LinkedList();
    		filters.add(new ThresholdTransactionTraceFilter(latencyValue));
    		filters.add(fFilter);

    		fFilter = new AndTransactionTraceFilter((ITransactionTraceFilter[])filters.toArray(new ITransactionTraceFilter[0]));
		}
    	
        return fFilter;
    }

}
