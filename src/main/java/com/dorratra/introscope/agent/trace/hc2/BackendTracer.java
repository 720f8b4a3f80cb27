/*
 * Blame-point tracer for calls into backends, whose component names are put under the "Backends|"
 * category. When a trace starts, the base class builds the element and this class looks for the
 * frontend above it through the blame-point chain, or failing that an older-mode front boundary
 * name. If one is found, "Called" timer and per-interval metrics, plus stalls and errors when
 * standard blame metrics are forced, are added under "<frontend>|Called " and grouped with the
 * recording administrator. Elements that got these metrics set an end boundary on the invocation
 * data at start and clear it at end. An optional static switch adds similar metrics under the
 * current business transaction. Each create method asks RepositoryFactory for one metric of a
 * fixed type and wraps it in a one-element array.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.connection.IsengardServerConnectionManager;
import com.dorratra.introscope.agent.stat.IIntegerAverageDataAccumulator;
import com.dorratra.introscope.agent.stat.ILongIntervalCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.ArrayList;
import java.util.List;

public class BackendTracer extends BlamePointTracer
{
	/**
	 * Pattern used by getAppMapName whenever a custom name formatter is present.
	 */
	protected final static String appMapFormatter = "{database}";

	public static final String kBackendsCategoryPrefix = "Backends|";

	private static final String kCalledBackendsMetricPrefix = "Called ";
	private static final String kCalledBackendsCategoryPrefix = "Called Backends|";
	
	private static final boolean kDefaultDoBackendForTransactionComponents = false;
	
	private boolean fDoBackendForTransactionComponents = kDefaultDoBackendForTransactionComponents;

	public BackendTracer(IAgent agent, AttributeListing parameters,	ProbeIdentification probe, Object sampleTracedObject)
	{
		super(agent, parameters, probe, sampleTracedObject);
    }

	public boolean ITracerFactory_isShutoff()
	{
		return false;
	}

    /**
     * Reentrancy is tracked per instance.
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kInstance;
	}

	protected final boolean hasContextualMetrics()
	{
		return true;
	}
	
    protected String getComponentName(InvocationData data)
	{
    	String name = formatParameterizedName(data);
    	
    	// Any name that already contains "Backends" anywhere is returned unchanged; others get the
    	// prefix, so "Orders DB" becomes "Backends|Orders DB".
    	if (name.contains("Backends")) return name;
    	
    	return kBackendsCategoryPrefix + name;
    }
    
	public void doOnStartTrace(int tracerIndex, IStackElement elementData, ITransactionElement element)
	{
		super.doOnStartTrace(tracerIndex, elementData, element);
		
		// Only elements that received Called metrics in getElementOnStartTrace set the end
		// boundary, so the unset in doOnEndTrace stays matched.
		if (((WilyTransactionElement)element).isHasCalledBackendMetrics())
		{
			((InvocationData)elementData).setEndBoundary(tracerIndex);
		}
		
	}
	
	public void doOnEndTrace(int tracerIndex, IStackElement elementData,	ITransactionElement element)
	{
		super.doOnEndTrace(tracerIndex, elementData, element);
		
		// Tests the same flag as doOnStartTrace, so each boundary set at start is unset here.
		if (((WilyTransactionElement)element).isHasCalledBackendMetrics())
		{
			((InvocationData)elementData).unsetEndBoundary(tracerIndex);
		}
	}
	
    public IIntegerAverageDataAccumulator getResponseTimeAccumulator(String name)
    {
        return getDataAccumulatorFactory().safeGetIntegerAverageDataAccumulator(name);
    }
	
    public ILongIntervalCounterDataAccumulator getPerIntervalAccumulator(String name)
    {
    	return getDataAccumulatorFactory().safeGetLongIntervalCounterDataAccumulator(name);
    }
    
    
    /**
     * Metric type codes are fixed per metric kind; the text is the message RepositoryFactory uses
     * when the name is invalid.
     */
    protected AgentMetric[] createTimerMetric(String formattedMetricName)
    {
    	int metricType = 536871937;
    	AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer duration metric");
    	
         return new AgentMetric[] { metric };
    }

    
	protected AgentMetric[] createPerIntervalMetric(String formattedMetricName)
	{
		int metricType = 536879106;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");
		
		return new AgentMetric[] { metric};
	}
	
	protected AgentMetric[] createConcurrentInvocationMetric(String formattedMetricName)
	{
		int metricType = 536871169;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an integer fluctuating counter metric");
		
		return new AgentMetric[] {metric};
	}
	
	
	protected AgentMetric[] createErrorsMetric(String formattedMetricName)
	{
		//Same metric type as createPerIntervalMetric
		int metricType = 536879106;
		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for a long interval counter metric");

		return new AgentMetric[] {metric};
	}

	protected AgentMetric[] createStallsMetric(String formattedMetricName)
	{
		int metricType = 536871297;

		AgentMetric metric = RepositoryFactory.unSafeGetMetricOfType(getAgent(), formattedMetricName, metricType, "Invalid Names:Invalid name given for an aggregating integer fluctuating counter metric");
		
		return new AgentMetric[] {metric};
	}
	
	public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement dataElement, ITransactionElement parent)
	{
		InvocationData data =  (InvocationData)dataElement;
		
		WilyTransactionElement result = (WilyTransactionElement)super.getElementOnStartTrace(key, tracerIndex, data, parent);
		
		// Nearest frontend's start blame point, found by walking back from the new element; null
		// when the chain has no frontend.
		IBlameTransactionElement previous = getFrontendElementForCalledBackendMetrics(result);
		
		data.getEndBoundary();
		
		if (previous != null)
		{
			createCalledMetrics(tracerIndex, data, result, previous);
			result.setHasCalledBackendMetrics(true);
		}
		else
		{
			// Older-mode fallback: a front boundary name stored on the invocation data serves as
			// the prefix source instead.
			String currentFrontendFromOldMode = data.getFrontBoundary();
			if (currentFrontendFromOldMode != null)
			{
				createCalledMetrics(tracerIndex, data, result, getCalledPrefix(currentFrontendFromOldMode));
				result.setHasCalledBackendMetrics(true);
			}
		}

		
		// Controlled by a static flag on WilyTransactionStructure; a null business transaction
		// from the cache skips these metrics.
		if (WilyTransactionStructure.fDoBackendForTransactionComponents)
		{
			IBizTrx trx = VirtualStack.getTransactionCache().getBizTrx();
			if (trx != null)
			{
				createCalledBusinessMetrics(tracerIndex, data, result, trx);
			}
		}
		
		return result;
	}

	
	
	/**
	 * We put a summary metric of backend metrics under called business transactions, to give a summary of how much
	 * of this backend might be contributed to that business transaction.
	 * @param data
	 * @param result
	 * @param previous
	 */
	protected void createCalledBusinessMetrics(int tracerIndex, InvocationData data, WilyTransactionElement result, IBizTrx previous)
	{
		
		AgentMetric[] metrics;
		// Unlike createCalledMetrics, this path uses the Btc metric creators, keeps the component
		// name as it is and registers no metric group.
		String metricName = data.getComponentNameAt(tracerIndex);
		
		String previousKey = previous.getBizFullName();
		
		String calledPrefix = getCalledPrefix(previousKey);
		
		//Setup Timer
		metrics = createTimerMetricBtc(calledPrefix+getTimerMetricName(metricName));
		result.addMetric(metrics, result.getTimerRepository());
		
		
		//Setup Per Interval
		metrics = createPerIntervalMetricBtc(calledPrefix+getPerIntervalMetricName(metricName));
		result.addMetric(metrics, result.getPerIntervalRepository());
		
		// Stalls and errors are added only together, and only when standard blame metrics are
		// forced.
		if (shouldForceStandardBlameMetrics())
		{
	   		metrics = createStallsMetricBtc(calledPrefix+getStallsMetricName(metricName));
			result.addMetric(metrics, result.getStallsRepository());
			
			//Every addition to the Stalls Repository has an associated addition to the Errors Repository.
			metrics = createErrorsMetricBtc(calledPrefix+getErrorsMetricName(metricName));
			result.addMetric(metrics, result.getErrorsRepository());
		}		
		
	}
	
	protected void createCalledMetrics(int tracerIndex, InvocationData data,	WilyTransactionElement result, IBlameTransactionElement previous)
	{
		String calledPrefix = getCalledPrefix(previous);
		createCalledMetrics(tracerIndex, data, result, calledPrefix);
	}

	private void createCalledMetrics(int tracerIndex, InvocationData data, WilyTransactionElement result, String calledPrefix)
	{
		AgentMetric[] metrics;
		String metricName = data.getComponentNameAt(tracerIndex);
		
		// Strips the bridge routing prefix so the Called metric names use the bare component name.
		metricName = IsengardServerConnectionManager.cleanBridgeRoutingPrefix(metricName);
		
		// Collects the first metric of each array so the whole set can be registered as one group
		// keyed by calledPrefix.
		List metricsForGrouping = new ArrayList();
		
		//Setup Timer
		metrics = createTimerMetric(calledPrefix+getTimerMetricName(metricName));
		result.addMetric(metrics, result.getTimerRepository());
		metricsForGrouping.add(metrics[0]);
		  
		//Setup Per Interval
		metrics = createPerIntervalMetric(calledPrefix+getPerIntervalMetricName(metricName));
		result.addMetric(metrics, result.getPerIntervalRepository());
		metricsForGrouping.add(metrics[0]);
		
	   if (shouldForceStandardBlameMetrics())
	   {
			metrics = createStallsMetric(calledPrefix+getStallsMetricName(metricName));
			result.addMetric(metrics, result.getStallsRepository());
			metricsForGrouping.add(metrics[0]);
			
			//Every addition to the Stalls Repository has an associated addition to the Errors Repository.
			metrics = createErrorsMetric(calledPrefix+getErrorsMetricName(metricName));
			result.addMetric(metrics, result.getErrorsRepository());
			metricsForGrouping.add(metrics[0]);  

	   }
	   
	   getAgent().IAgent_getMetricRecordingAdministrator().addMetricGroup(calledPrefix, metricsForGrouping);

	}
	
	protected boolean subscribeToDownstreamErrors()
	{
		return true;
	}
	
	protected boolean subscribeToDownstreamStalls()
	{
		return true;
	}
	
	public static String getCalledPrefix(IBlameTransactionElement frontend)
	{
		// The frontend must be a WilyTransactionElement; any other implementation fails here with
		// a ClassCastException.
		String previousKey = ((WilyTransactionElement)frontend).getBlameName();
		
		String calledPrefix = getCalledPrefix(previousKey);
		return calledPrefix;
	}
	
	public static String getCalledPrefix(String previousKey)
	{
		// A null key yields a null prefix; otherwise "Frontends|Apps|Shop" becomes
		// "Frontends|Apps|Shop|Called ", and the metric name is appended to that.
		if (previousKey == null)  return null;
		String calledPrefix = previousKey + "|" + kCalledBackendsMetricPrefix;
		return calledPrefix;
	}

	public static IBlameTransactionElement getFrontendElementForCalledBackendMetrics(IBlameTransactionElement result)
	{
		// Returns the frontend's start-trace blame point, not the frontend element itself.
		for (IBlameTransactionElement cursor = result; cursor != null; cursor = cursor.getPreviousBlamePoint())
		{
			if(cursor.isFrontend()) {
				return cursor.getStartTraceBlamePoint();
			}
		}
		
		return null;
	}
	
	public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement dataElement, ITransactionElement parent)
	{
		InvocationData data =  (InvocationData)dataElement;
		
		WilyTransactionElement result = (WilyTransactionElement)super.getElementOnEndTrace(key, tracerIndex, data, parent);
		
		// Reads the element stored at trace start for this tracer index and uses its immediate
		// previous blame point, with no search for a frontend.
		IBlameTransactionElement start = (IBlameTransactionElement)data.getStartCursorAt(tracerIndex);
		IBlameTransactionElement previous = start.getPreviousBlamePoint();

		if (previous != null)
		{
			String metricName = data.getComponentNameAt(tracerIndex);

			String calledPrefix = getCalledPrefix(previous);
			if(shouldForceStandardBlameMetrics()) {
				AgentMetric[] metrics = createStallsMetric(calledPrefix+getStallsMetricName(metricName));
				// The stalls metric goes into fStallsDataStructure on the end element rather than
				// the stalls repository used at start.
				result.addMetric(metrics, result.fStallsDataStructure);
			}
		}
		
		return result;	
	}
	
	protected String getAppMapName(Object key, InvocationData data, int tracerIndex, String fallBack)
	{
		// With a custom formatter the name always comes from the fixed pattern; without one the
		// caller's fallback is returned.
		INameFormatter myFormatter = getCustomNameFormatter();
		if (myFormatter != null)
		{
			//Always format with '{database}'
			String result = myFormatter.INameFormatter_format(appMapFormatter, data);
			return result;
		}
		
		//Otherwise use the fallback name.
	 	return fallBack;
	}
	
	protected int getBlameStatus()
	{
		return 2;
	}

}
