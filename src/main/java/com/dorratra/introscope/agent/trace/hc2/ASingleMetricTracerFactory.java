package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IMetricHolder;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ISharedMetricHolder;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.properties.AttributeListing;

import java.util.Collections;
import java.util.Iterator;
import java.util.Map;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Factory that can create BlamePointTracers.
 */
public abstract class ASingleMetricTracerFactory extends ASingleInstanceTracerFactoryHC implements ITransactionElementProvider {

	/*
	 * Flags to indicate concurrency
	 */
	private static final String kHighConcurrency = "highconcurrency";
	
	/*
	 * Invocation Factory Flags
	 */
	
	/**
	 * Reentrancy Level
	 */
	private final ReentrancyLevel fReentrancyLevel;
	
	/*
	 * Invocation Factory Flags
	 */	
	
	/**
	 * Flag indicating high concurrency
	 */
	protected final boolean fHighConcurrency;
	
    /**
     * Flag indicating whether the tracer should create transaction elements, thus
     * create a blame element in the transaction structure
     */
	private final boolean fUseBlame;
	
	// this will always be the first element in the array updated by this tracer
	// this means the new metrics have to be added in order or we need to do an hy map
	public interface ISingleMetricHolder {
		/**
		 * This is the first metric of the holder's array, so the repository has to register the
		 * single metric first.
		 */
		public AgentMetric getSingleMetric();
		public IRepository getRepository();
	}
	
	class ASingleSharedMetricHolder implements ISharedMetricHolder, ISingleMetricHolder {

		AAgentMetricArray metric;
		IRepository rep;
		
		public AgentMetric getSingleMetric() {
			if (metric == null)
				return null;
			// Only index 0 is returned, even when the array form of addMetric stored more metrics.
			return (AgentMetric)metric.getMetrics()[0];
		}
		
		public void addMetric(AgentMetric metric, IRepository rep) {
			this.rep = rep;
			this.metric = AAgentMetricArray.getInstance(metric);
		}
				
		public void addMetric(AgentMetric[] metrics, IRepository rep) {
			this.rep = rep;
			this.metric = AAgentMetricArray.getInstance(metrics);
		}

		public IRepository getRepository() {
			return this.rep;
		}
		
		public IMetricHolder getCorrespondingMetricHolder() {
			return new ASingleSharedMetricMetricHolder(this);
		}
	}
	
	class ASingleSharedMetricMetricHolder extends ASingleSharedMetricHolder implements IMetricHolder {

		ASingleSharedMetricMetricHolder(ASingleSharedMetricHolder metricHolder){
			// This copies only the first metric of the source holder, so a holder filled from an
			// array loses its other metrics here.
			addMetric(metricHolder.getSingleMetric(), metricHolder.rep);
		}
		
		public Iterator getMetrics() {
			// A shared holder reports no metrics, so a periodic rollup over getMetrics skips
			// shared metrics.
			return Collections.EMPTY_MAP.entrySet().iterator();
		}		
	}
	
	class ASinglePrivateMetricHolder extends ASingleSharedMetricHolder implements IMetricHolder{

		public Iterator getMetrics() {
			return new ASinglePrivateMetricHolderIterator(this);
		}		
	}
	
	static class ASinglePrivateMetricHolderIterator implements Iterator {
		ASinglePrivateMetricHolder holder;
		
		ASinglePrivateMetricHolderIterator(ASinglePrivateMetricHolder holder){
			this.holder = holder;
		}
		
		/**
		 * The iterator yields at most one entry, the repository mapped to the whole metric array,
		 * and returns nothing when no metric was added.
		 */
		boolean hasNext = true;
		public boolean hasNext() {
			if (holder.metric == null)
				return false;
			return hasNext;
		}

		public Object next() {
			if (holder.metric == null)
				return null;
			
			hasNext = false;
			return new Map.Entry() {

				public Object getKey() {
					return holder.rep;
				}

				public Object getValue() {
					return holder.metric.getMetrics();
				}

				public Object setValue(Object value) {
					// The value is never replaced; this returns the current array and leaves it
					// unchanged.
					return holder.metric.getMetrics();
				}				
			};
		}

		public void remove() {
		}
	}

	// each instance should have it's own version of the AAgentMetricArray but it can share it across all transactions
	private final AtomicReference fPrivateMetrics = new AtomicReference(null);
	
	/**
	 * Create a new blame point tracer factory with the given service endpoint, probing description,
	 * and parameters. The parameters must be formatted and have all system properties resolved before
	 * being passed to this constructor.
	 * 
	 * @param parameters these properties must be formatted already with all system properties resolved
	 */
	public ASingleMetricTracerFactory (IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object rawProbe) {
		super(agent, parameters, probeIdentification, rawProbe);
		
		fReentrancyLevel = calculateReentrancyLevel(ReentrancyLevel.kNone);
		fUseBlame = calculateUseBlame(false);
		
		// Concurrency flags
		fHighConcurrency = calculateBooleanParameter(kHighConcurrency, false);
	}

	

    public void ITracer_startTrace (int tracerInstanceIndex, InvocationData forData) {
    	// This path bypasses the transaction structure and updates metrics on a single cached
    	// holder, with no blame elements and no pushes onto the virtual stack.
    	if (!useBlame() && canUseCaching()) {
	        try{
		        ASingleSharedMetricHolder metricHolder = (ASingleSharedMetricHolder)fPrivateMetrics.get();
		        if (metricHolder == null){
		        	if (fShouldUseSharedMetrics){
		        		metricHolder = new ASingleSharedMetricHolder();
		        		getRepository(forData, metricHolder);
		        	}
		        	else{
		        		metricHolder = new ASinglePrivateMetricHolder();
		        		getRepository(forData, metricHolder);
		        	}
		       		
		       		// Concurrent first calls may each build a holder; only the winner is stored
		       		// and registered, and a losing thread still uses its own unregistered holder
		       		// for this one call.
		       		boolean succededSet = fPrivateMetrics.compareAndSet(null, metricHolder);
		       		/**
		       		 * This is a Private Metric Holder and as such, this will be the only instance of PR that would
		       		 * update this set of metrics and the Private TT will be the only PR doing so. In order to conserve
		       		 * static memory, these Metric Holders will be added to the global PR.
		       		 */
		       		if(!fShouldUseSharedMetrics && succededSet)
		       			getWilyTransactionStructureInstance().privateMetricHolder.add(metricHolder);
		        }
		        doOnStartTrace(tracerInstanceIndex, forData, metricHolder);
	        }
	        catch(TransactionTransitionException tte){
	        	getAgent().IAgent_getModuleFeedback().debug(tte);
	        }	    	
    	}
    	else{
	    	// explicit set the thread in the data object
			if (forData.getMyThread() == null)
				forData.setMyThread(Thread.currentThread());
			
    		submitToTransactionStructureOnStartTrace (tracerInstanceIndex, forData, this);
    	}
    }
    protected abstract IRepository getRepository (InvocationData forInvocation, ISharedMetricHolder metricHolder);

    protected abstract void doOnStartTrace (int tracerInstanceIndex, IStackElement forData, ISingleMetricHolder metricHolder);
    protected abstract void doOnEndTrace (int tracerInstanceIndex, IStackElement forData, ISingleMetricHolder metricHolder);
    
    public void ITracer_finishTrace (int tracerInstanceIndex, InvocationData forData) {
    	if (!useBlame() && canUseCaching()) {
	        try{
	        	// This can pass null if no start set the holder first, so doOnEndTrace must accept
	        	// a null holder.
	        	doOnEndTrace(tracerInstanceIndex, forData, (ISingleMetricHolder)fPrivateMetrics.get());
	        }
	        catch(TransactionTransitionException tte){
	        	getAgent().IAgent_getModuleFeedback().debug(tte);
	        }
    	}
    	else
    		submitToTransactionStructureOnEndTrace(tracerInstanceIndex, forData, this);
    }
    
    /**
     * Gets the reentrancy level for this invocation factory. This flag is used
     * to tell the Tracer engine how the tracer can be reentered.
     * 
     * @return    the reentrancy level accepted by instrumentation using this tracer
     */
    public ReentrancyLevel ITracerFactory_getReentrancyLevel() {
    	return fReentrancyLevel;
    }
    
    /**
     * The function returns true if the underlying repository is shut off. This is used in the stop probe method of allocation factory to not allow
     * a already shut off tracer to be instrumented again if triggered.
     */
    public boolean ITracerFactory_isShutoff(){
    	// A factory whose first start has not run yet has no holder, so it reports not shut off.
    	ASingleSharedMetricHolder metricHolder = (ASingleSharedMetricHolder)fPrivateMetrics.get();
    	if (metricHolder != null){
    		IRepository repository = metricHolder.getRepository();
    		if (repository != null)
    			return repository.isShutOff();
    	}
    	return false;
    }
    
	protected boolean useBlame() {
		return fUseBlame;
	}
	
	
	public ITransactionElement getElement (Object key, ITransactionElement forParent) {
		// With no invocation data this always reaches the exception below.
		return getElementOnStartTrace(key, 0, null, forParent);
	}

	public ITransactionElement getElementOnStartTrace (Object key, int tracerInstanceIndex, IStackElement forData, ITransactionElement forParent) {
		if (forData instanceof InvocationData){
			InvocationData startInvocationData = (InvocationData)forData;
			
			// first create the metric holder for this component to be the replacement of the event
			// a) if some other property has put the name of a metric in the property list b) hybrid - do some computation dynamically
			// At the worse we can create a separate tracer that will use this to formate this global name
			BlameTransactionElement blameElement = null;;
			// A shared holder wraps the same metric in a holder whose iterator is empty, so the
			// blame element is not rolled up privately.
			if (fShouldUseSharedMetrics){
				ASingleSharedMetricHolder metricHolder = new ASingleSharedMetricHolder();
				getRepository(startInvocationData, metricHolder);
				IMetricHolder correspondingMetricHolderForBlameElement = metricHolder.getCorrespondingMetricHolder();
				
				blameElement = new BlameTransactionElement(getComponentName(startInvocationData), true, 0, forParent, null, null, correspondingMetricHolderForBlameElement);
			}
			else{
				 IMetricHolder metricHolder = new ASinglePrivateMetricHolder();
				 getRepository(startInvocationData, metricHolder);
				 blameElement = new BlameTransactionElement(getComponentName(startInvocationData), true, 0, forParent, null, null, metricHolder);		         	
			}        
        
			// set the start element
			startInvocationData.setStartCursorAt(blameElement, tracerInstanceIndex);				
			
			return blameElement;	
		}
		// Any stack element that is not InvocationData is rejected, including the null passed by
		// getElement.
		throw new TransactionTransitionException("Element is not a invocation data");
	}


	public ITransactionElement getElementOnEndTrace (Object key, int tracerInstanceIndex, IStackElement forData, ITransactionElement forParent) {
		// reuse the component name and metric holder of the element created on start trace
		BlameTransactionElement elementReturnedOnStartTrace = (BlameTransactionElement)forData.getStartCursorAt(tracerInstanceIndex);
		// The end element reuses the start element's name and holder, so start and end update the
		// same metric; this fails if no start cursor was stored at this index.
		BlameTransactionElement blameElement = new BlameTransactionElement(elementReturnedOnStartTrace.getComponentName(), false, 0, forParent, null, elementReturnedOnStartTrace, elementReturnedOnStartTrace.getMetricHolder());
		
		return blameElement;
	}
	

	public void doOnStartTrace (int tracerInstanceIndex, IStackElement forData, ITransactionElement element) {		
		
		// first set the start cursor in the invocation data then call the method for doing specific metric update
		((InvocationData)forData).setStartCursorAt(element, tracerInstanceIndex);				
		doOnStartTrace(tracerInstanceIndex, forData, (ISingleMetricHolder)((BlameTransactionElement)element).getMetricHolder());		
	}

	public void doOnEndTrace (int tracerInstanceIndex, IStackElement forData, ITransactionElement element) {
		doOnEndTrace(tracerInstanceIndex, forData, (ISingleMetricHolder)((BlameTransactionElement)element).getMetricHolder());		
	}
	    
    
    public void offerNewTransactionInstanceElementOnStartTrace(int tracerInstanceInvocationSequenceNumber, IStackElement data, ITransactionElement element){
    	// Transaction instances are recorded only when blame is used; the caching metric path
    	// keeps no instance list.
    	if (useBlame())
    		super.offerNewTransactionInstanceElementOnStartTrace(tracerInstanceInvocationSequenceNumber, data, element);
    }

   	public void offerNewTransactionInstanceElementOnEndTrace(int tracerInstanceInvocationSequenceNumber, IStackElement data, ITransactionElement element){
    	if (useBlame())
    		super.offerNewTransactionInstanceElementOnEndTrace(tracerInstanceInvocationSequenceNumber, data, element);
   	}	    
   	
   	/**
   	 * Aborted transactions update no metrics for this tracer type.
   	 */
   	protected void doOnAbortedTransactionEndTrace(int tracerInstanceInvocationSequenceNumber, IStackElement data){
   	}
   	
}
