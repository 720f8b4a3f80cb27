package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ABundledTracerFactory;
import com.dorratra.introscope.agent.trace.AbortedStackElement;
import com.dorratra.introscope.agent.trace.IBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.ICacheableBlameKeyNameFormatter;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracer;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.StartTransactionStackElement;
import com.dorratra.introscope.agent.trace.cas.IBlameComponent;
import com.dorratra.introscope.agent.trace.cas.IMetricUpdater;
import com.dorratra.introscope.agent.trace.cas.IPlaceholderElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

import java.util.List;

/**
 * Instances of tracer factory are shared across all the TransactionTraces and as such, they have to keep no information.
 * 
 * Instances of ASingleInstance tracer factories will create only a single tracer instance and this instance needs to be thread safe. 
 */
public abstract class ASingleInstanceTracerFactoryHC extends ABundledTracerFactory implements ITracer, IMetricUpdater, ITransactionInstanceProvider{

	private static final String kShouldUseProbeInfoKey = "useprobeinfo";
	private static final String kShouldUseComputedBlameKey = "usecomputedblame";
	private static final String kShouldUseSharedMetricsKey = "usesharedmetrics";

	protected static final Module kModule = new Module("ASingleInstanceTracerFactoryHC");
	
	private volatile ABlameComponent cachedBlameComponent;
	/**
	 * With this flag on, the blame component is built once from the probe identification of the
	 * first invocation and then reused for every later invocation of this tracer.
	 */
	private final boolean fShouldUseProbeInfo = calculateBooleanParameter (kShouldUseProbeInfoKey, false);
	protected final boolean fShouldUseComputedBlameKey = calculateBooleanParameter (kShouldUseComputedBlameKey, false);
	/*
	 *  If the shared metrics flag is set then TT will share the metrics for this tracer across all the instances of TT and the tracers
	 *  If the value is false for this property then each TT and Tracer Instance instrumented by this tracer factory will have a separate 
	 *  private set of metrics that will be rolled up at periodic intervals.
	 *  It is defaulted to the global value of result removal for backward compatibility on the creation of HC objects, the shared metrics will
	 *  be used if result removal is being done.
	 */
	protected final boolean fShouldUseSharedMetrics = calculateBooleanParameter (kShouldUseSharedMetricsKey, WilyTransactionStructure.fShouldUseSharedAccumulatorsForSameMetric);
	
	private volatile boolean fAlreadyLogged;
	
	/**
	 * The structure is fetched once per factory, and every submit, harvest and key-cache call in
	 * this class goes through this same reference.
	 */
	private final WilyTransactionStructure kInstance = WilyTransactionStructure.getInstance();
	
	/**
	 * This stays false when the agent is not available during class loading, so the deep stack
	 * teardown is then skipped for the lifetime of the class.
	 */
	private static boolean fIntelligentInstrumentationEnabled;
	
	static {
		try {
			IAgent agent = AgentShim.getAgent();
			fIntelligentInstrumentationEnabled =  agent.IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.deep.instrumentation.enabled", true);
		} catch (AgentNotAvailableException anae) {
			// ignore
		}
	}

	public ASingleInstanceTracerFactoryHC (IAgent agent, AttributeListing parameters, ProbeIdentification probeIdentification, Object rawProbe) {
		super(agent, parameters, probeIdentification, rawProbe);
	}

    /**
     * A single shared tracer is returned for every invocation, so the tracer keeps no
     * per-invocation state and any such state must live in the InvocationData.
     */
    public final ITracer ITracerFactory_allocateTracer(int tracerInstanceIndex, InvocationData forInvocation) {
    	return this;
    }
    
    /**
     * Nothing is released, because allocate handed out the factory itself rather than a new
     * tracer.
     */
    public final void ITracerFactory_releaseTracer(int tracerInstanceIndex, ITracer trace) {
    }
    
    protected IBlameComponent getBlameComponent (int tracerInstanceIndex, InvocationData forData) {
    	IBlameComponent objectToReturn = null;    	
    	// The computed key path never touches cachedBlameComponent, so switching this flag changes
    	// whether blame components are cached at all.
    	if(fShouldUseComputedBlameKey) {
    		IBlameComponent blameKey = getBlameKey(tracerInstanceIndex, forData, getModuleFeedback(), getCustomNameFormatter());
    		if(blameKey != null)
    			return blameKey;
    		else {
    			//don't fallback to default logic, instead use a object provided by the final class. (Not caching for now)
    			Object blameObject = getBlameKey(forData);
    			// A non-IBlameComponent result, including a plain String from the default
    			// getBlameKey, falls through to the else branch and is wrapped there.
    			if(blameObject != null && blameObject instanceof IBlameComponent) {
    				objectToReturn = (IBlameComponent)blameObject;
    			} else {
    				//log message only once to avoid flooding log messages.
    				if(!fAlreadyLogged) {
    					// The flag is set before the trace call, so at most one message is written
    					// per factory even if tracing is disabled at that moment; a race between
    					// threads can still log twice.
    					fAlreadyLogged = true;    					
	    				IAgent agent = getAgent();
	    				if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
	    					IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();    				
	    					feedback.trace(kModule, new StringBuilder("The Tracer").append(getParameter("name")).append(" on method ").append(forData.getProbeInformation().getProbeIdentification().getRuntimeFullClassName()).append(".").append(forData.getProbeInformation().getProbeIdentification().getProbeMethodName()).append(" is set to use computed key but failed and will use the component name. This could impact the performance of the system.").toString());
	    				}
    				}    					
    				//fallback option is to use the return value from getBlameKey as the component name String
    				objectToReturn = ABlameComponent.getInstance(blameObject);
    			}
    		}
    	}
    	else {
	    	if (fShouldUseProbeInfo) {
	    		// This check-then-set is not atomic, so two threads may each build a component;
	    		// the volatile field keeps whichever write lands last, and both values come from
	    		// the same probe.
	    		if (cachedBlameComponent == null) {
		    		cachedBlameComponent = AImmutableBlameComponent.getImmutableInstance(forData.getProbeInformation().getProbeIdentification());
		    	}
	    		objectToReturn = cachedBlameComponent;
	    	} else 
	    	if (this.canUseCaching()) {
				// Only the first invocation stores its component name in forData, and later
				// invocations reuse the cached component without calling setComponentNameAt.
				if (cachedBlameComponent == null) {
					String componentName = getComponentName (forData);
					cachedBlameComponent = AImmutableBlameComponent.getImmutableInstance(componentName);
					forData.setComponentNameAt(componentName, tracerInstanceIndex);
				}
				objectToReturn =  cachedBlameComponent;
			} else {
				String componentName = getComponentName (forData);
				objectToReturn =  ABlameComponent.getInstance (componentName);
				forData.setComponentNameAt(componentName, tracerInstanceIndex);
			}
    	}
    	// This fallback is reached only when a computed key produced a null component, because the
    	// other branches always assign a non-null value or return early.
    	if(objectToReturn == null)
    		objectToReturn = fallback(tracerInstanceIndex, forData);
    	return objectToReturn; 
    }

	protected String getComponentName (InvocationData forData) {
		return formatParameterizedName(forData);
	}
	
	/**
	 * This method can be overriden by classes that desire to return any Object set for BlamePointTracers that desire to have the same
	 * caching functionality. The default implementation uses the getComponentName method.
	 * For ResultRemoval, this Object will be stored as the key of the cache.
	 * 
	 * @param forData
	 * @return Object
	 */
	protected Object getBlameKey(InvocationData forData) {
		return getComponentName (forData);
	}
	
	
	/**
	 * This method can be overridden by tracers that use this as a base functionality where the data can furnish the appropriate Blame Key.
	 * forward and backward compatibility is maintains as this class can support the getBlameKey call
	 * @param tracerInstanceIndex
	 * @param forData
	 * @param feedback
	 * @param input (can be a ICacheableBlameKeyNameFormatter or a INameFormatter instance)
	 * @return IBlameComponent
	 */
	protected final IBlameComponent getBlameKey (int tracerInstanceIndex, InvocationData forData, IModuleFeedbackChannel feedback, INameFormatter input) {
		// Only a cacheable formatter takes the first branch; any other formatter, or a null
		// input, goes to the else branch.
		ICacheableBlameKeyNameFormatter cachableNameFormatter = (input instanceof ICacheableBlameKeyNameFormatter) ? (ICacheableBlameKeyNameFormatter) input : null;
		if(cachableNameFormatter != null) {
			Object cacheKey = cachableNameFormatter.getObjectKey(feedback, tracerInstanceIndex, forData);
			// A null object key means the invocation cannot be cached, so the key is computed
			// fresh on every call and nothing is stored.
			if(cacheKey == null) {
				return cachableNameFormatter.getKey(feedback, getFormattedName(), forData);
			}
			IBlameComponent blameKey =  (IBlameComponent) getWilyTransactionStructureInstance().getFromKeyCacheMap(cacheKey);
			if(blameKey != null)
				return blameKey;
			
			// A null key is never put into the map, so an invocation with no matching component
			// recomputes the key on every call.
			blameKey = cachableNameFormatter.getKey(feedback, getFormattedName(), forData);
			//this will be always of type IBlameComponent and should be null if for some reason they are not associated to any existing component.
			if(blameKey != null)
				getWilyTransactionStructureInstance().putInKeyCacheMap(cacheKey, blameKey);			
			return blameKey; 
		} else {
			IBlameKeyNameFormatter formatter = (IBlameKeyNameFormatter) input;
			if(formatter != null)
				return formatter.getKey(feedback, getFormattedName(), forData);
		}
		return null;
	}
	
	/**
	 * Fallback method to return a ABlameComponent out of the component name if the getBlameKey or getBlameComponent return null.
	 * This maintains backward compatibility for the core getBlameComponent methods. 
	 * 
	 * @param tracerInstanceIndex 
	 * @param forData
	 * @return ABlameComponent
	 */
	private ABlameComponent fallback(int tracerInstanceIndex, InvocationData forData){
		// The name is stored in forData so later consumers of the invocation see the same
		// component name that the returned component was built from.
		String componentName = getComponentName(forData);
		forData.setComponentNameAt(componentName, tracerInstanceIndex);
		
		ABlameComponent component =  ABlameComponent.getInstance (componentName);

		return component;
	}
	
	protected final void submitToTransactionStructureOnEndTrace (int tracerInstanceInvocationSequenceNumber,
            InvocationData forData, ITransactionElementProvider provider){
    	
		// Both values are read before the try block, so the finally block can test
		// transactionStatus even if the submission throws.
		boolean aborted = forData.isTransactionAborted();
		int transactionStatus = forData.getTransactionStatus(tracerInstanceInvocationSequenceNumber);
		try{
			if(!aborted){
				ITransactionElement currentCursor = forData.getCursor();
				// Status 2 marks the tracer that ends the transaction, and the cursor it returns
				// is not written back, because the stack is torn down below in that case.
				if (transactionStatus == 2){
					currentCursor = getWilyTransactionStructureInstance().submitNextEndTransaction(WilyTransactionElement.kEndKey, currentCursor, tracerInstanceInvocationSequenceNumber, forData, provider,this, this, true);
				}
				else{
					// do navigate if the current cursor is not a tracer or another blame from the same instance
					if (currentCursor == null)
					    doOnAbortedTransactionEndTrace(tracerInstanceInvocationSequenceNumber, forData);
					// case when a passInstrumentation uses this tracer and this code is executed when stripping or in exception cases
					else{
						currentCursor = getWilyTransactionStructureInstance().submitNextEndTransaction(WilyTransactionElement.kEndKey, currentCursor, tracerInstanceInvocationSequenceNumber, forData, provider, this, this, false);
						// The cursor is written back so the next end on this invocation continues
						// from the parent element.
						forData.setCursor(currentCursor);
					}
				}
			}
			else
			    doOnAbortedTransactionEndTrace(tracerInstanceInvocationSequenceNumber, forData);
		}
		finally {
			/*
			 * Force the pop on exceptional situations (if end is called before start) or in cases like RTA where some of the 
			 * transactions are passInstrumentation. At least the number of pops should be the same as the number of pushes. 
			 */
			if (forData.getParent() != null && forData.getParent().getCursor() instanceof IPlaceholderElement){
				// This result is discarded, so this call changes nothing unless getParent has side
				// effects.
				forData.getParent().getParent();
			}
			// retrieve the stack cursor and return to its parent
			VirtualStack.pop(forData);
			
			/*
			 *  If a tracer ends the transaction (currently the only tracer that does that is a blame tracer) and the previous state was an START_TRANSACTION
			 *  then any stack elements left below the transaction should be removed. This cleaning out needs to be done only at the transaction level and 
			 *  not the Tracer level.
			 */
			if (transactionStatus == 2){
				if (WilyTransactionStructure.developmentDebug)
					getAgent().IAgent_getModuleFeedback().trace (WilyTransactionStructure.kStackModule, Thread.currentThread().getName() +";"+"Tracer "+getNameParameter()+" ended transaction in position "+ tracerInstanceInvocationSequenceNumber);
				
				// The deep trace stack is prepared and torn down before the main virtual stack,
				// and only for the tracer that ends the transaction.
				attempDeepStackTearDown();
				
				VirtualStack.tearDown();
			}
		}
	}

    private void attempDeepStackTearDown() {
		if(fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled &&
			HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.isTracingOn()) {
			(HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal()).prepareOnStartHarvestTransaction();
			HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.tearDown();
    	}
	}

	/**
     * This needs to be overridden in each of the individual single instance tracers used as some metrics might want to be updated and some not.
     * 
     * @param tracerInstanceInvocationSequenceNumber
     * @param data
     */
    protected abstract void doOnAbortedTransactionEndTrace(int tracerInstanceInvocationSequenceNumber, IStackElement data);
    
    
    protected final void submitToTransactionStructureOnStartTrace (int tracerInstanceInvocationSequenceNumber,
            InvocationData forData, ITransactionElementProvider provider) {
    	// Push must come first, because its return value decides whether this invocation starts a
    	// new transaction, continues an existing one, or is aborted.
    	IStackElement previousData = VirtualStack.push(forData);
        
        // if there is a transaction push it in the virtual stack and mark the position start transaction in the stack
        // starts a new transaction
        // now call - include user defined blame logic
        if (WilyTransactionStructure.developmentDebug && previousData != forData)
			getAgent().IAgent_getModuleFeedback().trace (WilyTransactionStructure.kStackModule, Thread.currentThread().getName() +";"+"Tracer "+getNameParameter()+" pushed stack in position "+ tracerInstanceInvocationSequenceNumber);
    	
    	try{
    		// The start marker means there is no enclosing blame element, so this invocation
    		// becomes the transaction root.
    		if (previousData == StartTransactionStackElement.kInstance){
    			Object blameKey = getBlameComponent(tracerInstanceInvocationSequenceNumber, forData);
    			getWilyTransactionStructureInstance().submitStartTransaction(blameKey, tracerInstanceInvocationSequenceNumber, forData, provider, this, this);
    			if (WilyTransactionStructure.developmentDebug)
    				getAgent().IAgent_getModuleFeedback().trace (WilyTransactionStructure.kStackModule, Thread.currentThread().getName() +";"+"Tracer "+getNameParameter()+" started transaction in position "+ tracerInstanceInvocationSequenceNumber);
    		}
    		else{
    			if (previousData == null){
    				if (WilyTransactionStructure.developmentDebug)
    					getAgent().IAgent_getModuleFeedback().error (WilyTransactionStructure.kStackModule, Thread.currentThread().getName() +";"+"Tracer "+getNameParameter()+" has got a null cursor from the stack. This happens only in exception situations!");
    			}
    			// nothing to submit when the transaction was aborted
    			else if (previousData != AbortedStackElement.kInstance){  			
    				// previous data contains the current cursor in the structure build from all the nodes and being instrumented on that thread for this transaction instance
    				ITransactionElement currentCursor = previousData.getCursor();
    				if (currentCursor == null){
    					if (WilyTransactionStructure.developmentDebug)
    						getAgent().IAgent_getModuleFeedback().error (WilyTransactionStructure.kStackModule, Thread.currentThread().getName() +";"+"Tracer "+getNameParameter()+" has detected a current curso that is null, and it can't continue the trace");
    				}
    				else{
    					Object blameKey = getBlameComponent(tracerInstanceInvocationSequenceNumber, forData);
    					// submit for further processing and generate the transaction trace structure if needed    			
    					getWilyTransactionStructureInstance().submitNextStartTransaction(blameKey, currentCursor, tracerInstanceInvocationSequenceNumber,
    							forData, provider, this, this);
    				}
    			}
    		}
    	}
    	finally{
			/*
			 *  Mark as started also all the tracers instrumented below the START_TRANSACTION tracer. In the case the 
			 *  START_TRANSACTIONS tracer it sets the returns a Stack element and the MUST_INSTRUMENT_TRANSACTION as it is in the 
			 *  body of the StartTransaction tracer safely.
			 */
			forData.setStartedBlame(tracerInstanceInvocationSequenceNumber);
    	}
    }
    
    
	/**
	 * All these methods are used only if result removal is bound to the tracer factory.
	 * In this case these methods will be called from inside a synchronized block and the implementation is expected only to retrieve it's record 
	 * transaction element corresponding to its invocation.
	 * They are overriden for each type of implementation.
	 */
   	public void offerNewTransactionInstanceElementOnStartTrace(int tracerInstanceInvocationSequenceNumber, IStackElement data, ITransactionElement element){
   		// Start and end instances share one list in time order; the start position is recorded so
   		// the end can find its start later.
   		List startInstanceList = data.getTransactionInstanceList();
   		// this is where the match for this transaction is
   		int startInstancePositionForThisSequenceNumber = startInstanceList.size();
   		// mark the position of the start element for the blame corresponding to this tracer instance index
   		data.setStartInstancePositionAt(startInstancePositionForThisSequenceNumber, tracerInstanceInvocationSequenceNumber);
   		// create the new start transaction instance and offer it to the same thread that instrumented the start to the element if start and end on same thread
   		WilyStartTransactionInstance startElement = new WilyStartTransactionInstance(data, element);
   		// offer to internal list
   		startInstanceList.add(startElement);
   	}

   	public void offerNewTransactionInstanceElementOnEndTrace(int tracerInstanceInvocationSequenceNumber, IStackElement data, ITransactionElement element){
	   	List startInstanceList = data.getTransactionInstanceList();

   		// This position was recorded by the start call with the same sequence number, for example
   		// position 3 when the list held 3 entries at start.
   		int startInstancePositionForThisSequenceNumber = data.getStartInstancePositionAt(tracerInstanceInvocationSequenceNumber);

   		/*
		 * Check if the cached value of the startTransactionPosition is actually less than the size of the list since
		 * this array is recycled between consume transaction calls and the size may have changed between harvests.
		 * This clearly indicates that the tuples of data being recycled are not matched up with the values used to 
		 * initialize them.
		 */
		if (startInstancePositionForThisSequenceNumber < startInstanceList.size()){
	   		// get the end time from the data stack and retrieve the startElement from the same position
	   		WilyStartTransactionInstance startElement = (WilyStartTransactionInstance)startInstanceList.get(startInstancePositionForThisSequenceNumber);
	   		// check if the start transaction actually added itself in the list
	   		if(startElement != null){
	   			// create another instance of this transaction but add it to the timeline of correct thread if on end this is called
		   		WilyEndTransactionInstance endElement = new WilyEndTransactionInstance(data.getWallClockElapsedTime(), element, startElement);
		   		// add to the internal list to keep the global time ordering
		   		startInstanceList.add(endElement);
	   		}
	   		// Note: if the START_TRANSACTION was on some other instrumentation which was stripped we don't have any matching start element. 
		}
   	}	

   	/**
   	 * Harvests the transaction immediately if its instances should be traced, otherwise submits it to the cache.
   	 */
   	public void suggestEndTrace(int tracerInstanceInvocationSequenceNumber, IStackElement data, ITransactionElement element){
		WilyTransactionStructure wilyTransactionStructureInstance = getWilyTransactionStructureInstance();
		// Instances that must be traced are harvested right away on this thread, and all others
		// are only marked as ended in the cache.
		if (wilyTransactionStructureInstance.shouldTraceTransactionInstances(data))
		    // force immediate removal if the above result collection condition is satisfied
		    TransactionHarvestHelper.doHarvest(wilyTransactionStructureInstance, data);
		// if there is no need for removal on this transactions just submit to the queue for processing. Note that this only marks it as ended.
		else
		    // mark as end of transaction trace - this method will prevent resubmitting to thread
		    TransactionHarvestHelper.submitTransactionToCache(data);
   	}

	/**
	 * Always true, so this tracer is never reported as inactive.
	 */
	public boolean isActive() {
		return true;
	}	
	
	protected final WilyTransactionStructure getWilyTransactionStructureInstance() {
		return kInstance;
	}
}
