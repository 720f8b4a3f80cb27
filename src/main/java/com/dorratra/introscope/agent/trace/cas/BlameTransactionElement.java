/*
 * Transaction tree node for a blame point, a component named by a string and marked frontend,
 * backend or neither. It links back to the previous blame point and to the blame point that
 * started the trace, so a walk can follow the chain of blame points or leave the whole span.
 * Metric storage and lookup are handed to an IMetricHolder, which can be new, built from a map or
 * shared. An elapsed-time auto-trace threshold is set or cleared by scanning the held metric
 * arrays against a map of threshold triggers.
 */
package com.dorratra.introscope.agent.trace.cas;

import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.spec.agent.beans.autotracing.AgentMetricThresholdTrigger;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.util.Iterator;
import java.util.Map;

public class BlameTransactionElement extends AMixedTransactionElement implements IBlameTransactionElement, IMetricHolder
{

	/**
	 * These are the values of fBlameStatus, which is passed to each constructor as isFront.
	 */
	public static final int kFrontend = 1;
	public static final int kBackend = 2;
	public static final int kNone = 0;
	private final int fBlameStatus;
	private final int fPosition;

	private final IBlameTransactionElement fStartTrace; 
	private final IBlameTransactionElement fPrevious;
	private final IMetricHolder metricHolder;
	protected final String fComponentName;
	private long fElapsedTimeAutoTraceThreshold = 0L; 
	
	/**
	 * This constructor sets no previous or start-trace link and gives the node a new, empty
	 * ABlameMetricHolder.
	 */
	public BlameTransactionElement(String componentName, boolean isStartTrace, int isFront, ITransactionElement parent)
	{
		super(parent, isStartTrace);
		fBlameStatus = isFront;
		fStartTrace = null;
		fPrevious = null;
		metricHolder = new ABlameMetricHolder();  
		fComponentName = componentName;	
		// Stores the index of the last ':' in the name: 0 for a null name and -1 when there is no
		// colon. getResourceName uses it to cut the name.
		fPosition = componentName == null ? 0 : componentName.lastIndexOf(":");
	}
	
	/**
	 * This constructor builds a new metric holder from the agentMetrics map.
	 */
	public BlameTransactionElement(String componentName, boolean isStartTrace, int isFront, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement startTrace, Map agentMetrics)
	{
		super(parent, isStartTrace);
		fBlameStatus = isFront;
		fPrevious = previous;
		fStartTrace = startTrace;
		metricHolder = new ABlameMetricHolder(agentMetrics);  
		fComponentName = componentName;
		fPosition = componentName == null ? 0 : componentName.lastIndexOf(":");
	}

	/**
	 * This constructor uses the holder it is given as it is, so it may be shared with other
	 * elements.
	 */
	public BlameTransactionElement(String componentName, boolean isStartTrace, int isFront, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement startTrace, IMetricHolder holder)
	{
		super(parent, isStartTrace);
		fBlameStatus = isFront;
		fPrevious = previous;
		fStartTrace = startTrace;
		metricHolder = holder;
		fComponentName = componentName;	
		fPosition = componentName == null ? 0 : componentName.lastIndexOf(":");
	}
	
	/**
	 * A node without a start-trace link is treated as the start of its own trace.
	 */
	public IBlameTransactionElement getStartTraceBlamePoint()
	{ 
		if (fStartTrace!=null)
		{
			return fStartTrace;
		}
		else
		{
			return this;
		}
	}

	public IBlameTransactionElement getPreviousBlamePoint()
	{
		return fPrevious;
	}

	public boolean isBackend()
	{
		if (getBlameStatus()==kBackend)
		{
			return true;
		}
		else
		{
			return false; 
		}
	}

	public boolean isFrontend()
	{
		if (getBlameStatus()==kFrontend)
		{
			return true;
		}
		else
		{
			return false; 
		}
	}
	
	
	
	protected int getBlameStatus() 
	{
		return fBlameStatus;  
	}

	public String toString()
	{
		return getParent()+"-->(BTE);"+(isBackend()?"[B]":(isFrontend()?"[F]":"[N]"));
	}

	public void addMetric(AgentMetric[] addedMetric, IRepository structure)
	{
		getMetricHolder().addMetric(addedMetric, structure);
	}
	

	public void addMetric(AgentMetric addedMetrics, IRepository structure)
	{
		getMetricHolder().addMetric(addedMetrics, structure);
	}

    public Iterator getMetrics()
    {
    	return getMetricHolder().getMetrics();
    }

	/**
	 * Goes to the parent of the start-trace blame point, so the end-of-transaction walk steps out
	 * of the whole blame span rather than one level.
	 */
	public ITransactionElement getNextOnEndTransaction()
	{  
		return this.getStartTraceBlamePoint().getParent();   
	}

	/**
	 * Follows the previous links one by one and stops at the first backend node or at a null link,
	 * where the answer is false.
	 */
	public boolean hasBackendInStack()
	{
		if (isBackend())
		{
			return true;
		}
		else
		{
			return fPrevious==null?false:fPrevious.hasBackendInStack();
		} 
	}

	public IMetricHolder getMetricHolder() {
		return metricHolder;
	}

	public String getComponentName() {
		return fComponentName;
	}

   
    /**
     * For example, "A:B:C" has its last colon at 3 and gives "A:B". A name with no colon, with a
     * colon only at index 0, or a null name is returned whole.
     */
    public String getResourceName() {
        return fComponentName==null||fPosition<=0? fComponentName:fComponentName.substring(0, fPosition);
    }

	public long getElapsedTimeAutoTraceThreshold() {
		return fElapsedTimeAutoTraceThreshold;
	}

	public void setElapsedTimeAutoTraceThreshold(long elapsedTimeAutoTraceThreshold) {
		fElapsedTimeAutoTraceThreshold = elapsedTimeAutoTraceThreshold;
	}
	
	/**
	 * Each entry value from the metric holder is cast to AgentMetric[] and checked against the
	 * triggers. The first array with a matching trigger sets the threshold from that trigger and
	 * returns true. A null iterator is handled like an empty one, and nothing changes when there
	 * is no match.
	 */
	public boolean setElapsedTimeAutoTraceThreshold(Map<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> autoTraceThresholdTriggers, IModuleFeedbackChannel moduleLogger, Module whichModule) {
        if (moduleLogger != null) 
        {
        	moduleLogger.trace(whichModule, "Auto trace threshold set : checking " + this.toString());
        }        		
		Iterator<Map.Entry> it = getMetrics();
		while(it != null && it.hasNext()) {
			Map.Entry entry = it.next();
			AgentMetric[] artMetrics = (AgentMetric[])entry.getValue();
			AgentMetricThresholdTrigger th = WilyTransactionStructure.findArtMetricInArrayForThresholdTrigger(artMetrics, autoTraceThresholdTriggers, moduleLogger, whichModule);
			if (th != null) {
				fElapsedTimeAutoTraceThreshold = th.getElapsedTimeThreshold(); 
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Uses the same search as the setter but resets the threshold to 0 on the first match. The
	 * threshold stays as it is when no metric matches.
	 */
	public boolean clearElapsedTimeAutoTraceThreshold(Map<AgentMetric.AgentMetricKey, AgentMetricThresholdTrigger> autoTraceThresholdTriggers, IModuleFeedbackChannel moduleLogger, Module whichModule) {
        if (moduleLogger != null) 
        {
        	moduleLogger.trace(whichModule, "Auto trace threshold clear: checking " + this.toString());
        }        		
		Iterator<Map.Entry> it = getMetrics();
		while(it != null && it.hasNext()) {
			Map.Entry entry = it.next();
			AgentMetric[] artMetrics = (AgentMetric[])entry.getValue();
			AgentMetricThresholdTrigger th = WilyTransactionStructure.findArtMetricInArrayForThresholdTrigger(artMetrics, autoTraceThresholdTriggers, moduleLogger, whichModule);
			if (th != null) {
				fElapsedTimeAutoTraceThreshold = 0; 
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Clears the threshold unconditionally and always returns true.
	 */
	public boolean clearElapsedTimeAutoTraceThreshold() {
		fElapsedTimeAutoTraceThreshold =0;
		return true;
	}

}
