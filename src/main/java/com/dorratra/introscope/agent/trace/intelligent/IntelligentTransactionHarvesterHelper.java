/*
 * Builds transaction trace trees of TransactionComponentData from two sources and reports them to
 * the agent's transaction trace controller. The first source is the blame-tracer transaction
 * instances hanging off a stack element, whose components are filed in a map keyed by invocation
 * id. The second is the per-thread intelligent-instrumentation virtual stack. Each virtual-stack
 * element either adopts the component filed under its invocation id or gets one built from its
 * probe data, and the per-element subtrees are then joined to their parents. The root is
 * decorated, its timings are fixed recursively and the tree is reported. State is shared through
 * the thread-local IntelligentInstrumentationThreadLocalObject, which cleanupAfterTT resets after
 * a report and on the abort paths that follow a failed merge; a separate path caches a few top
 * components for cross-process correlation on downstream agents.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.hc2.SocketTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class IntelligentTransactionHarvesterHelper
{
	/**
	 * Process-wide manager that supplies the "Instrumentation Level" root parameter; it starts as
	 * a Null implementation so decorateRootComponent can read a status before any manager has been
	 * set.
	 */
	private static IInstrumentationLevelChangeStatusManager sInstrumentationStatusManager = new NullInstrumentationLevelChangeStatusManager();

	//Constants for transaction tracing throttling parameters
	private static final int kTraceThrottleArrayIndex_TotalTCDCreated = 5;
	private static final int kTraceThrottleArray_Size = 8;
	
	/**
	 * Replaces the static manager, so the change applies to every later harvest on every thread.
	 */
	public static void setInstrumentationLevelChangeStatusManager(IInstrumentationLevelChangeStatusManager		aStatusManager)
	{
		sInstrumentationStatusManager = aStatusManager;
	}

    //harvest TCD from normal tracer
    //return the count of TCD created from normal tracer
    private static int harvestTcdFromNormalTracer(IAgent sAgent, IStackElement stckElement,
												  IntelligentInstrumentationThreadLocalObject tlObj, HashMap normalTcdHash) {
		
		// Walks the transaction instance list from the end back to the start, building one
		// component for each finished blame element and skipping start-trace markers. Each
		// component with real InvocationData is filed under its invocation id in normalTcdHash,
		// and the number filed is returned. It returns -1, after resetting thread-local state,
		// when an instance, its element or its start instance is null, or when the first real
		// invocation does not match the top-of-stack element for tracing.
		int numTCD = 0;
		boolean isRootVirtual = false;
		IIntelligentInstrumentationStackElement ttTopOfStack = tlObj.fTopOfStackForTT;
		// isRoot stays true until the first element whose start data is an InvocationData; virtual
		// elements met before that only set isRootVirtual.
		boolean isRoot = true;
		List trace = stckElement.getTransactionInstanceList();

		long duration = 0;
		TransactionComponentData root = null;
		IStackElement rootData = null;

		// With three entries the positions are visited as 2, 1, 0, so the root candidate is the
		// last entry of the list.
		for (int position = trace.size() - 1; position >= 0; position--) {
			ITransactionInstance tend = (ITransactionInstance)trace.get(position);
			if (tend == null) {
				cleanupAfterTT(tlObj);
				return -1;
			}
	
			ITransactionElement te = tend.getTransactionElement();
			if (te == null) {
				cleanupAfterTT(tlObj);
				return -1;
			}

			//only blame technologies report here
			if (!(te instanceof BlameTransactionElement)) {
				continue;
			}
			BlameTransactionElement last = (BlameTransactionElement)te;

			//skip start trace elements
			if (last.isStartTrace()) {
				continue;
			}

			ITransactionInstance tStart = tend.getStartInstance();
			if (tStart == null) {
				cleanupAfterTT(tlObj);
				return -1;
			}

			//create TransactionComponentData
			long s = tStart.getData().getWallClockStartTime();
			// Each processed element overwrites this thread-local value, so after the loop it
			// holds the start time of the lowest-positioned blame element that reached this point.
			BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-tt-starttime", s);
			duration = tend.getDuration();
			// A negative duration is reported through the assertion and then clamped to 0, so no
			// component is created with a negative length.
			if (duration < 0) {
				Assertion.wilyAssert(duration >= 0, "The duration should be bigger than zero");
				duration = 0;
			}
			TransactionComponentData component =
				TransactionComponentData.createMilliSecTransactionComponentData(last.getComponentName(), s, duration);

			boolean isVirtualElement = false;
			//merge TCD into tree
			IStackElement sElem = tStart.getData();
			// Start data that is not an InvocationData has no invocation id to match, so such a
			// virtual element is never filed in the map.
			if (!(sElem instanceof InvocationData)) {
				isVirtualElement = true;
			}
			if (isRoot) {
				// Once a leading virtual element sets isRootVirtual, the flag stays set even if a
				// later element becomes root, and includeRootParams is then skipped at the end.
				if (isVirtualElement) {
					//virtual element is the first element
					isRootVirtual = true;
					if (sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
						sAgent.IAgent_getModuleFeedback().debug("Unable to merge 1st element of transaction trace ");
					}
				} else {
					InvocationData theData = (InvocationData)sElem;
					isRoot = false;
					root = component;
					rootData = theData;
					// The first real invocation must be the top-of-stack element; otherwise the
					// two traces cannot be merged and the whole harvest is abandoned.
					if (theData.getInvocationId() != ttTopOfStack.getStackElementId()) {
						//merge failed
						if (sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
							sAgent.IAgent_getModuleFeedback().debug("Unable to match Intelligent Instrumentation trace data with InvocationData");
						}
						cleanupAfterTT(tlObj);
						return -1;
					}
					// addToNormalTcdMap chains any further component that has the same invocation
					// id below this one.
					addToNormalTcdMap(normalTcdHash, theData.getInvocationId(), component);
            		numTCD++;
				}
			} else {
				if (isVirtualElement) {
					//do nothing for virtual element
				} else {
					InvocationData theData = (InvocationData)sElem;
					addToNormalTcdMap(normalTcdHash, theData.getInvocationId(), component);
            		numTCD++;
				}
			}						

			//decorate TCD with values out of trace data
			component.tempChildren = new ArrayList();
			// A fresh map is installed on each component before filling, so every later put lands
			// on that component.
			HashMap parameters = new HashMap();
			component.setParameters(parameters);
			
			IStackElement dataElement = tend.getData();
			if (dataElement != null) {

				// When the data element is an InvocationData, its probe information takes
				// precedence over the element's own fInfo field.
				if (last instanceof WilyTransactionElement && dataElement instanceof InvocationData) {
					ProbeInformation fInfo = ((InvocationData)dataElement).getProbeInformation();
					if (fInfo != null) {
						parameters.put("Resource Name", component.getResource());
						decorateComponentWithProbeInfo(parameters, fInfo);
					}
				}

				//fill in parameters
				VirtualStack.addParameterCallbacks(parameters, dataElement);
				// Static callbacks registered for the data element run first, then the element's
				// own callbacks; both write into the same parameter map.
				dataElement.addParameterCallbacks(parameters);
			} else if (last instanceof WilyTransactionElement) {
				// With no data element, the probe information carried directly on the transaction
				// element is used instead.
				ProbeInformation fInfo = ((WilyTransactionElement)last).fInfo;
				if (fInfo != null) {
					parameters.put("Resource Name", component.getResource());
					decorateComponentWithProbeInfo(parameters, fInfo);
				}
			}
			
			//Error Message and Exception don't use callbacks
			if (dataElement != null) {
				// Exception and Error Message are copied directly from the data element, and only
				// when present.
				Object error = dataElement.get("Exception");
				Object errMsg = dataElement.get("Error Message");
				if (error != null) {
					parameters.put("Exception", error);
				}
				if (errMsg != null) {
					parameters.put("Error Message", errMsg);
				}
			}

			//add socket descriptions
			IStackElement stackElement = tend.getData(); 	
			if (stackElement != null) {
				// Every socket cursor writes under the same "Socket read" key, so with several
				// sockets only the last description remains in the map.
				Iterator i = stackElement.getAppMapSocketCursors();
				if (i != null) {
					while (i.hasNext()) {					
						parameters.put("Socket read", ((SocketTransactionElement)i.next()).getSocketDescription());
					}
				}
			}
		}
		
		// Root parameters are added only when a real root was found and no virtual element
		// preceded it.
		if (root != null && !isRootVirtual) {
			TransactionHarvestHelper.includeRootParams(root.getParameters(), rootData);
		}
		return numTCD;
	}

    /**
     * The first component for an id goes straight into the map; a later one is attached at the end
     * of the chain formed by following the first subnode. For example, if components A, B and C
     * all arrive for id 7, the map holds 7 -> A, with A's subnodes set to [B] and B's subnodes set
     * to [C].
     */
    private static void addToNormalTcdMap(HashMap normalTcdHash, int id, TransactionComponentData component) {
    	Integer key = new Integer(id);
        TransactionComponentData d = (TransactionComponentData) normalTcdHash.get(key);
        if (d == null) {
        	normalTcdHash.put(key, component);
    	} else {
			TransactionComponentData[] sn = d.getSubNodes(); 
			while (sn != null && sn.length > 0) {
				d = sn[0];
				sn = d.getSubNodes(); 
			}
			d.setSubNodes(new TransactionComponentData[] {component});
    	}
    }
    
	/**
	 * Runs the four-argument harvest with the agent held by
	 * HighPerformanceIntelligenceStackElement, then tears down the thread's virtual stack whether
	 * or not a trace was reported.
	 */
	public static boolean harvestTransaction(IStackElement 									stckElement,
											 com.dorratra.introscope.agent.trace.ICallbackOnStartHarvestTransaction 	callback,
											 boolean 											isNormalOrPassedErrorFilter) {
		boolean result = harvestTransactionHighPerformanceWithThrottle(
			HighPerformanceIntelligenceStackElement.getAgent(), 
			callback, stckElement,
			isNormalOrPassedErrorFilter); 
		// Teardown must follow the harvest, because the harvest reads the virtual stack and the
		// thread-local object it holds.
		HighPerformanceIntelligenceStackElementVirtualStack.tearDown();
		return result;
	}

	/**
	 * Repeats the normal-tracer walk for a downstream agent, but files components into the
	 * thread-local fTopTCDElements map and keeps at most four components. Probe parameters come
	 * from the transaction element's own fInfo, and a null top-of-stack element is tolerated. It
	 * returns 0 when cross-process auto tracing is off, -1 after cleanup on a failed merge, and
	 * otherwise the count filed.
	 */
	public static int prepareTopTCDElementsForCache(IStackElement 									stckElement) {
		if (!CrossProcessAutoTracingConfiguration.isCrossProcessAutoTracingEnabled()) {
			//don't cache top TCD elements for later use at cross process correlation point
			return 0;
		}
		
		IAgent sAgent = HighPerformanceIntelligenceStackElement.getAgent();
		
		IntelligentInstrumentationThreadLocalObject tlObj = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal().sIntelligentThreadLocalObject;
		HashMap normalTcdHash = tlObj.fTopTCDElements;
		
		int numTCD = 0;
		boolean isRootVirtual = false;
		IIntelligentInstrumentationStackElement ttTopOfStack = tlObj.fTopOfStackForTT;
		boolean isRoot = true;
		List trace = stckElement.getTransactionInstanceList();

		long duration = 0;
		TransactionComponentData root = null;
		IStackElement rootData = null;

		int numTCDCreated = 0;
		
		for (int position = trace.size() - 1; position >= 0; position--) {
			ITransactionInstance tend = (ITransactionInstance)trace.get(position);
			if (tend == null) {
				cleanupAfterTT(tlObj);
				return -1;
			}
	
			ITransactionElement te = tend.getTransactionElement();
			if (te == null) {
				cleanupAfterTT(tlObj);
				return -1;
			}

			//only blame technologies report here
			if (!(te instanceof BlameTransactionElement)) {
				continue;
			}
			BlameTransactionElement last = (BlameTransactionElement)te;

			//skip start trace elements and elements beyond the component limit
			if (last.isStartTrace() || numTCDCreated > 3) {
				// numTCDCreated is incremented only after this test, so `> 3` lets four components
				// through; at the fifth blame element the counter is already 4 and every remaining
				// element is skipped.
				continue;
			}

			ITransactionInstance tStart = tend.getStartInstance();
			if (tStart == null) {
				cleanupAfterTT(tlObj);
				return -1;
			}

			//create TransactionComponentData
			long s = tStart.getData().getWallClockStartTime();
			BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-tt-starttime", s);
			duration = tend.getDuration();
			if (duration < 0) {
				Assertion.wilyAssert(duration >= 0, "The duration should be bigger than zero");
				duration = 0;
			}
			
			numTCDCreated++;
			TransactionComponentData component =
				TransactionComponentData.createMilliSecTransactionComponentData(last.getComponentName(), s, duration);

			boolean isVirtualElement = false;
			//merge TCD into tree
			IStackElement sElem = tStart.getData();
			if (!(sElem instanceof InvocationData)) {
				isVirtualElement = true;
			}
			if (isRoot) {
				if (isVirtualElement) {
					//virtual element is the first element
					isRootVirtual = true;
					if (sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
						sAgent.IAgent_getModuleFeedback().debug("Unable to merge 1st element of transaction trace ");
					}
				} else {
					InvocationData theData = (InvocationData)sElem;
					isRoot = false;
					root = component;
					rootData = theData;
					// Unlike harvestTcdFromNormalTracer, a null top-of-stack element skips the
					// match check here instead of failing.
					if (ttTopOfStack != null && theData.getInvocationId() != ttTopOfStack.getStackElementId()) {
						//merge failed
						if (sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
							sAgent.IAgent_getModuleFeedback().debug("Unable to match Intelligent Instrumentation trace data with InvocationData");
						}
						cleanupAfterTT(tlObj);
						return -1;
					}
					addToNormalTcdMap(normalTcdHash, theData.getInvocationId(), component);
            		numTCD++;
				}
			} else {
				if (isVirtualElement) {
					//do nothing for virtual element
				} else {
					InvocationData theData = (InvocationData)sElem;
					addToNormalTcdMap(normalTcdHash, theData.getInvocationId(), component);
            		numTCD++;
				}
			}						

			//decorate TCD with values out of trace data
			component.tempChildren = new ArrayList();
			HashMap parameters = new HashMap();
			component.setParameters(parameters);
			
			// This path takes Method, Method Descriptor, Class and Resource Name from the
			// element's own probe information; it copies no Exception, Error Message or socket
			// descriptions.
			if (last instanceof WilyTransactionElement) {
				ProbeInformation fInfo = ((WilyTransactionElement)last).fInfo;
				if (fInfo != null) {
					parameters.put("Method", fInfo.getProbeIdentification().getProbeMethodName());
					parameters.put("Method Descriptor", fInfo.getProbeIdentification().getProbeMethodDescriptor());
					parameters.put("Class", fInfo.getProbeIdentification().getRuntimeFullClassName());
					parameters.put("Resource Name", component.getResource());
					//fill in parameters
					IFactoryLevelParameterCallback[] staticCallbacks = fInfo.getCallbacks(); 
					// Null callback slots are skipped; each non-null callback adds its own entries
					// to the same map.
					for (int i=0;i<staticCallbacks.length;i++) {
						if (staticCallbacks[i] !=null ) {
							staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters);
						}
					}
				}
			}
						
			IStackElement dataElement = tend.getData();
			if (dataElement != null) {
				//fill in parameters
				VirtualStack.addParameterCallbacks(parameters, dataElement);
				dataElement.addParameterCallbacks(parameters);
			}
		}
		
		if (root != null && !isRootVirtual) {
			TransactionHarvestHelper.includeRootParams(root.getParameters(), rootData);
		}

		return numTCD;		
	}

	/**
	 * Reads the throttle state, component maximum and maximum depth from the filter singleton and
	 * requires a top-of-stack element. It merges the normal-tracer components, notifies the
	 * callback, builds the intelligent-instrumentation tree, then decorates, validates and reports
	 * the root and resets thread-local state. Unlike the eight-argument overload, it has no early
	 * return for throttle state 2 and still reports transactions that did not pass the filter,
	 * tagging them with the autotrace trigger criteria.
	 */
	public static boolean harvestTransactionHighPerformanceWithThrottle(		IAgent 								sAgent,
			 																	com.dorratra.introscope.agent.trace.ICallbackOnStartHarvestTransaction 	callback,
																				IStackElement 						stckElement,
																				boolean 							passedNormalOrErrorFilter)
	{
		HighPerformanceIntelligentFilter filter = HighPerformanceIntelligentFilter.getInstance();
		
		int	traceThrottleState = filter.getTransactionTraceThrottleState();
		int	traceComonentMax = filter.getSingleTransactionTraceComponentsMax();
		int maxTraceDepth = filter.getTransactionTraceMaxDepth();
        
		if (callback == null) {
			// Without an explicit callback, the thread-local virtual stack itself is notified
			// before harvesting.
			callback = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
		}
		
		IntelligentInstrumentationThreadLocalObject tlObj = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal().sIntelligentThreadLocalObject;

		IIntelligentInstrumentationStackElement ttTopOfStack = tlObj.fTopOfStackForTT;
		
		// Without a top-of-stack element there is no root to hang the tree on, so the thread-local
		// state is reset and nothing is reported.
		if (ttTopOfStack == null) {
			if (sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
				sAgent.IAgent_getModuleFeedback().debug("No method in stack, cannot report transaction trace.");
			}
			cleanupAfterTT(tlObj);
			return false;
		}

		HashMap normalTcdHash = new HashMap();
		int result = harvestTcdFromNormalTracer(sAgent, stckElement, tlObj, normalTcdHash);
			
		// harvestTcdFromNormalTracer already reset the thread-local state before returning -1, so
		// no second cleanup is needed here.
		if (result == -1) {
			return false;
		}		
		
		// The callback is notified only after the normal-tracer merge succeeded, and before the
		// intelligent tree is built.
		callback.prepareOnStartHarvestTransaction();

		ErrorElementsParameterContainer errorParamContainer = null;
		
		// The error container is fetched only when an error snapshot fired; otherwise it stays
		// null and addParamsFromErrorSnapshot adds nothing.
		if (HighPerformanceIntelligenceStackElementVirtualStack.hasErrorSnapshotTriggered()) {
			errorParamContainer = HighPerformanceIntelligenceStackElementVirtualStack.getErrorElementsParameterContainer();
		}
		
		harvestTransactionFromIntelligentInstrumentationWithThrottle(ttTopOfStack, normalTcdHash, errorParamContainer,
			traceThrottleState, traceComonentMax, maxTraceDepth, result);

		// The root is read back from the top-of-stack element because createTcd and
		// joinTCDSubTrees assign it there.
		TransactionComponentData finalRoot = ttTopOfStack.getTransactionComponentData();

        // Passing the negated filter flag as isAutoTrace means the clamp count is added only for
        // transactions that passed the filter.
        finalRoot = decorateRootComponent(finalRoot, stckElement, !passedNormalOrErrorFilter);

		// Validation runs on the possibly wrapped root, fixing every child's timing against its
		// parent and stripping "Total Methods" throughout.
		validateTransactionFromIntelligentInstrumentation(finalRoot, null);

		if ( ! passedNormalOrErrorFilter ) {
			// Only transactions that did not pass the filter get the autotrace trigger criteria.
			decorateRootComponentWithAutoTracingParameters(finalRoot, stckElement);
		}
		
		// The tree is reported before thread-local state is reset, since the reset clears the
		// top-of-stack reference the root came from.
		sAgent.IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(finalRoot);

		cleanupAfterTT(tlObj);
		return true;
	}

    
  	/**
  	 * Only an InvocationData carries an autotracing collect status; for any other stack element
  	 * the root is left unchanged.
  	 */
  	private static void decorateRootComponentWithAutoTracingParameters(TransactionComponentData finalRoot,
			IStackElement stckElement) {
    	if ( stckElement instanceof InvocationData ) {
    		InvocationData rootInvData = (InvocationData)stckElement;
			finalRoot.setParameterValue("Autotrace Trigger Criteria", rootInvData.getAutoTracingCollectStatus().getReason());
		}
	}

    
	/**
	 * Returns the root to report, which is a new business transaction component when one can be
	 * built and the resource does not already start with "Business Segment". It then sets Trace
	 * Type, adds the clamp count only when not auto-traced, and always adds the instrumentation
	 * level from the static manager.
	 */
	protected static TransactionComponentData decorateRootComponent(TransactionComponentData finalRoot, IStackElement stckElement, boolean isAutoTrace)
    {
        TransactionComponentData root = finalRoot;

		if (!root.getResource().startsWith("Business Segment"))
		{
			TransactionComponentData bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(root);
			// A null result from the builder keeps the original root; otherwise the new component
			// is realized and replaces it.
			if (bizDefComponent != null) {
        		HighPerformanceIntelligentStackHelper.realizeSubcomponent(bizDefComponent);
        		root = bizDefComponent;
       		}
		}
		
        // "Normal" is written first and then overwritten by "Sampled" when applicable, so the key
        // always holds exactly one of the two values.
        root.getParameters().put("Trace Type", "Normal");
		
		TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();
		
        if ( tcs.isSampled() ) {
			root.getParameters().put("Trace Type", "Sampled");
		}
		
		if ( ! isAutoTrace )
		{
			if ( tcs.isComponentClampAlreadyHitForTxn() ) {
				// The number of components cut off by the clamp is stored as a string; for
				// example, a count of 250 becomes "250".
				root.setParameterValue("Components Not Shown", Integer.toString(tcs.getComponentClampAfterCount()));
			}
		}
			
		root.setParameterValue("Instrumentation Level", sInstrumentationStatusManager.getCurrentStatus());
		
		return root;
	}

	/**
	 * Reads the throttle state, component maximum and maximum depth from the filter singleton and
	 * forwards them, with the other arguments, to the eight-argument overload.
	 */
	public static boolean harvestTransactionHighPerformance(IAgent 							sAgent, 
															int								fResponseThreshold,
															IStackElement stckElement,
															com.dorratra.introscope.agent.trace.ICallbackOnStartHarvestTransaction 		callback,
															boolean					 		passedNormalOrErrorFilter) {
		HighPerformanceIntelligentFilter filter = HighPerformanceIntelligentFilter.getInstance();
		
		int	transactionThrottleState = filter.getTransactionTraceThrottleState();
		int componentMax = filter.getSingleTransactionTraceComponentsMax();
		int maxTraceDepth = filter.getTransactionTraceMaxDepth();

		return harvestTransactionHighPerformanceWithThrottle(sAgent, fResponseThreshold, stckElement, callback, passedNormalOrErrorFilter,
			transactionThrottleState, componentMax, maxTraceDepth);
	}

	
 	/**
 	 * Returns false without harvesting when the throttle state is 2, when there is no top-of-stack
 	 * element, or when the transaction did not pass the filter. Otherwise it merges and reports
 	 * like the four-argument overload, but with no error-snapshot container, with the root
 	 * decoration done inline, with the clamp count added regardless of auto tracing, and with no
 	 * instrumentation-level parameter.
 	 */
 	public static boolean harvestTransactionHighPerformanceWithThrottle(IAgent 								sAgent, 
																		int									fResponseThreshold,
																		IStackElement 						stckElement,
																		com.dorratra.introscope.agent.trace.ICallbackOnStartHarvestTransaction callback,
																		boolean 							passedNormalOrErrorFilter,
																		int									transactionThrottleState,
																		int									componentMax,
																		int									maxTraceDepth)	
									
	{
		IntelligentInstrumentationThreadLocalObject tlObj = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal().sIntelligentThreadLocalObject;
		boolean isNotEmpty = (tlObj.fTopOfStackForTT != null); 

        //tracing is suspended
        if ( transactionThrottleState == 2 ) {
            return false;
        }
		
		if (!isNotEmpty) {
			if (sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
				sAgent.IAgent_getModuleFeedback().debug("No method in stack, cannot report transaction trace.");
			}
			cleanupAfterTT(tlObj);
			return false;
		}

		if ( ! passedNormalOrErrorFilter ) {
			if (sAgent.IAgent_getModuleFeedback().isDebugEnabled()) {
				sAgent.IAgent_getModuleFeedback().debug("Transaction did not pass Intelligent Instrumentation filter.");
			}
			cleanupAfterTT(tlObj);
			// Rejected transactions reset the thread-local state here, because no later step of
			// this method runs for them.
			return false;
		}
		
		HashMap normalTcdHash = new HashMap();
		int result = harvestTcdFromNormalTracer(sAgent, stckElement, tlObj, normalTcdHash);
			
		if (result == -1) {
			return false;
		}		
		
		callback.prepareOnStartHarvestTransaction();

		IIntelligentInstrumentationStackElement ttTopOfStack = tlObj.fTopOfStackForTT;
		
		// No error-snapshot container is passed, so snapshot parameters are never copied onto
		// components in this overload.
		harvestTransactionFromIntelligentInstrumentationWithThrottle(ttTopOfStack, normalTcdHash, null,
			transactionThrottleState, componentMax, maxTraceDepth, result);

        TransactionComponentData finalRoot = ttTopOfStack.getTransactionComponentData();
		
		// Same wrapping rule as decorateRootComponent: a resource already starting with "Business
		// Segment" is reported as is.
		if (!finalRoot.getResource().startsWith("Business Segment"))
		{
			TransactionComponentData bizDefComponent = TransactionHarvestHelper.buildBusinessTransactionComponent(finalRoot);
			if (bizDefComponent != null) {
        		HighPerformanceIntelligentStackHelper.realizeSubcomponent(bizDefComponent);
        		finalRoot = bizDefComponent;
       		}
		}
		
		finalRoot.getParameters().put("Trace Type", "Normal");
		TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();
		if (tcs.isSampled()) {
			finalRoot.getParameters().put("Trace Type", "Sampled");
		}
		if (tcs.isComponentClampAlreadyHitForTxn()) {
			finalRoot.setParameterValue("Components Not Shown", Integer.toString(tcs.getComponentClampAfterCount()));
		}

		validateTransactionFromIntelligentInstrumentation(finalRoot, null);

		sAgent.IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(finalRoot);

		cleanupAfterTT(tlObj);
		return true;
	}

	/**
	 * Depth-first walk: every node other than the top one has its timing fixed against its parent,
	 * and "Total Methods" is removed at each level. Callers pass null as the parent for the root.
	 */
	public static void validateTransactionFromIntelligentInstrumentation(
			TransactionComponentData root, TransactionComponentData parent) {
        if (parent != null) {
            root.fixTimingData(parent);
        }
		if (root.getParameterValue("Total Methods") != null) {
		    root.getParameters().remove("Total Methods");
		}
        int numChildren = root.getSubNodeCount();
        if (numChildren > 0) {
            TransactionComponentData[] children = root.getSubNodes();
            for (int i = 0; i < numChildren; i++) {
                validateTransactionFromIntelligentInstrumentation(children[i], root);
            }
        }
	}

	/**
	 * Reset of the shared thread-local object, which clears what the next harvest on this thread
	 * will read.
	 */
	public static void cleanupAfterTT(IntelligentInstrumentationThreadLocalObject tlObj) {
		tlObj.reset();
    }

	//harvest TCD from intelligent tracer
	private static void harvestTransactionFromIntelligentInstrumentationWithThrottle(IIntelligentInstrumentationStackElement 		rootElement,
																					 HashMap normalTcdMap, ErrorElementsParameterContainer errorParamContainer,
																					 int																throttleState,
																			 		 int																componentMax,
																			 		 int																maxTraceDepth,
																			 		 int																normalTcdCount)
	{

		// The root element gets its component first, so that decorateRootComponentWithError has a
		// component to write the rolled-up error into.
		createTcd(rootElement, normalTcdMap, errorParamContainer);
		//roll up error message to the root component
		decorateRootComponentWithError(rootElement);
		
		HighPerformanceIntelligenceStackElementVirtualStack deepStack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
		//build TCDs for the remaining stack elements
		int stackElements = deepStack.getStackElementCount();
		// Virtual-stack positions are visited from 2 through the element count inclusive; a count
		// of 4 visits 2, 3 and 4.
		for (int i = 2; i <= stackElements; i++) {
			IIntelligentInstrumentationStackElement stackElement = 
				deepStack.getElementAt(i);
			createTcd(stackElement, normalTcdMap, errorParamContainer);
		}
		
		// Joining happens only after every element has a component, because each join links an
		// element's subtree to its parent's component.
		joinTCDSubTrees(deepStack);		
	}

	/**
	 * The root's component is saved before the join pass, the root cursor is cleared while
	 * elements 2 onward join their parents, and the saved component is reassigned to the root at
	 * the end.
	 */
	private static void joinTCDSubTrees(HighPerformanceIntelligenceStackElementVirtualStack deepStack)
	{
		IIntelligentInstrumentationStackElement rootElement = deepStack.getElementAt(1);

		TransactionComponentData tcdRoot = rootElement.getTransactionComponentData();
		
		rootElement.reassignTcdCursor(null);

		//join the TCD sub trees of the remaining stack elements with their parents
		int stackElements = deepStack.getStackElementCount();

		for (int i = 2; i <= stackElements; i++) {
			IIntelligentInstrumentationStackElement stackElement = 
				deepStack.getElementAt(i);

			stackElement.joinTCDSubTreeWithParent();
		}

		rootElement.reassignTcdCursor(tcdRoot);
	}

	/**
	 * Acts only when an error snapshot fired and an exception element exists. The Exception
	 * parameter is the first stack frame, shortened by limitSize, or the error message when the
	 * throwable has no frames; it is left unset when there is no throwable.
	 */
	private static void decorateRootComponentWithError(IIntelligentInstrumentationStackElement rootElement)
	{
		if (HighPerformanceIntelligenceStackElementVirtualStack.hasErrorSnapshotTriggered())
		{
			TransactionComponentData tcd = rootElement.getTransactionComponentData();
			HighPerformanceIntelligenceStackElement exElem = HighPerformanceIntelligenceStackElementVirtualStack.getExceptionElement();
			if (exElem == null) {
				return;
			}
			String errorMessage = HighPerformanceIntelligentErrorFeature.constructErrorMessage(exElem);
			tcd.setParameterValue("Error Message", errorMessage);

			Throwable error = exElem.getException(); 
			if (error != null) {
            	StackTraceElement[] stackTraceElements = error.getStackTrace();
            	if (stackTraceElements.length >  0) {
					tcd.setParameterValue("Exception", InvocationData.limitSize(stackTraceElements[0].toString()));
				} else {
					tcd.setParameterValue("Exception", errorMessage);
				}
			}
		}
	}
	
	/**
	 * Gives one stack element its component in one of three ways. An invocation id with an entry
	 * in the normal map adopts that entry, with chained duplicates under it. An id without a map
	 * entry but with transaction elements builds components along the chain of those elements. An
	 * id of -1, or no last transaction element, gets a component built from the element's method
	 * data.
	 */
	private static void createTcd(IIntelligentInstrumentationStackElement ttTopOfStack, Map normalTcdMap, ErrorElementsParameterContainer errorParams)
	{
       	IIntelligentInstrumentationStackElement rootElement = ttTopOfStack;

        //if we have a tcd associated with the invocationId of this tlElem, stick it here
        int invocationId = rootElement.getInvocationId();
        if (invocationId != -1) {
			TransactionComponentData normalTcd = 
				(TransactionComponentData) normalTcdMap.get(new Integer(invocationId));
        	if (normalTcd != null) {
            	rootElement.setTransactionComponentData(normalTcd);
				// Error-snapshot parameters fill only keys that the adopted normal component does
				// not already have.
				addParamsFromErrorSnapshot(errorParams, rootElement, invocationId);
            	return;
        	}
            ITransactionElement txElement = rootElement.getLastTransactionElement();
            if (txElement != null) {
            	ArrayList<ITransactionElement> elements = new ArrayList<ITransactionElement>();
                // The parent chain is followed from the last transaction element until the first
                // one or a null parent, and the first is appended afterwards. For example, last C
                // with parent B whose parent is first A gives [C, B, A], and the loop below then
                // handles A, B and C in that order.
                while (txElement != null && txElement != rootElement.getFirstTransactionElement() ) {
                    ITransactionElement parent = txElement.getParent();
                    elements.add(txElement);
                    txElement = parent;
                }
                elements.add(rootElement.getFirstTransactionElement());
            	for (int i=elements.size(); i > 0; i--) {
            		txElement = (ITransactionElement)elements.get(i-1);
            		if (txElement instanceof BlameTransactionElement) {
            			createTcd(rootElement, ((BlameTransactionElement)txElement).getResourceName());
            			((BlameTransactionElement)txElement).getResourceName();
            		} else {
                    	//use method information if this points to a non blame transaction element
						decorateComponentWithParameters(rootElement);            			
            		}
            	}
            	// Snapshot parameters are applied to whichever component the element holds after
            	// the loop.
            	addParamsFromErrorSnapshot(errorParams, rootElement, invocationId);
            	return;
            }
        }
        
        // This fallback adds no error-snapshot parameters.
        decorateComponentWithParameters(rootElement);
	}

	/**
	 * Copies the snapshot parameters recorded for this invocation id onto the element's component.
	 * "Trace Type" and any key that already has a value are skipped, and the values are treated as
	 * strings.
	 */
	private static void addParamsFromErrorSnapshot(
			ErrorElementsParameterContainer errorParams,
			IIntelligentInstrumentationStackElement rootElement, int invocationId) {
		if (errorParams != null) {
			if (errorParams.hasErrorElement(invocationId)) {
				HashMap params = errorParams.getParameters(invocationId);
	            TransactionComponentData tcd = rootElement.getTransactionComponentData();
	            Iterator it = params.keySet().iterator();
	            while (it.hasNext()) {
	            	String param = (String) it.next();
	            	if (!param.equals("Trace Type") && tcd.getParameterValue(param) == null) {
	            		tcd.setParameterValue(param, (String)params.get(param));
	            	}
	            }
			}
		}
	}	

	/**
	 * Builds a component named after the resource name, or after the element name when that is
	 * null, using the element's start time and duration. It adds the method, descriptor and class,
	 * and adds error details when the element's current cursor is the exception element. The casts
	 * require the element to be a HighPerformanceIntelligenceStackElement.
	 */
	private static void createTcd(IIntelligentInstrumentationStackElement rootElement,
			String resourceName) {
		String componentName = (resourceName != null) ? resourceName : rootElement.getElementName();
    	TransactionComponentData component =
    		TransactionComponentData.createMilliSecTransactionComponentData(
					componentName, rootElement.getStartTime(), rootElement.getDuration());

    	rootElement.setTransactionComponentData(component);

        Map parameters = component.getParameters();
        parameters.put("Method", rootElement.getProbeMethodName());
        parameters.put("Method Descriptor", rootElement.getProbeMethodDescriptor());
        parameters.put("Class", rootElement.getProbeClassName());

        if (rootElement.getInvocationId() == -1) {
            parameters.put("Method Score Level", rootElement.getProbeMethodScoreLevel());
        }
        if (HighPerformanceIntelligenceStackElementVirtualStack.isExceptionElement(
        		((HighPerformanceIntelligenceStackElement)rootElement).fCurrentCursor)
        ) {
            String errorMessage = HighPerformanceIntelligentErrorFeature.constructErrorMessage(rootElement);
            errorMessage = InvocationData.limitSize(errorMessage);
            parameters.put("Trace Type", "Normal");
            parameters.put("Error Message", errorMessage);
            Throwable error = ((HighPerformanceIntelligenceStackElement)rootElement).getException();
            if (error != null) {
				StackTraceElement[] stackTraceElements = error.getStackTrace();
				// A throwable without frames falls back to the already shortened error message.
				if (stackTraceElements.length >  0) {
					parameters.put("Exception", InvocationData.limitSize(stackTraceElements[0].toString()));
				} else {
					parameters.put("Exception", errorMessage);
				}
			}
        }
	}

	/**
	 * Builds a component from the element's own name and probe data. An element with invocation id
	 * -1 is additionally marked with its method score level and "Is Unmonitored" set to "True",
	 * and error details are added the same way as in createTcd.
	 */
	private static void decorateComponentWithParameters(IIntelligentInstrumentationStackElement ttTopOfStack)
	{
		IIntelligentInstrumentationStackElement rootElement = ttTopOfStack;
        String componentName = rootElement.getElementName();
    	TransactionComponentData component =
    		TransactionComponentData.createMilliSecTransactionComponentData(
					componentName, rootElement.getStartTime(), rootElement.getDuration());

    	rootElement.setTransactionComponentData(component);

        Map parameters = component.getParameters();
        
        parameters.put("Method", rootElement.getProbeMethodName());
        parameters.put("Method Descriptor", rootElement.getProbeMethodDescriptor());
        parameters.put("Class", rootElement.getProbeClassName());
        if (rootElement.getInvocationId() == -1) {
            //no interceptor on that
            parameters.put("Method Score Level", rootElement.getProbeMethodScoreLevel());
            parameters.put("Is Unmonitored", "True");
        }
        if (HighPerformanceIntelligenceStackElementVirtualStack.isExceptionElement(
        		((HighPerformanceIntelligenceStackElement)rootElement).fCurrentCursor)
        ) {
            String errorMessage = HighPerformanceIntelligentErrorFeature.constructErrorMessage(rootElement);
            errorMessage = InvocationData.limitSize(errorMessage);
            parameters.put("Trace Type", "Normal");
            parameters.put("Error Message", errorMessage);
            Throwable error = ((HighPerformanceIntelligenceStackElement)rootElement).getException();
            if (error != null) {
				StackTraceElement[] stackTraceElements = error.getStackTrace();
				if (stackTraceElements.length >  0) {
					parameters.put("Exception", InvocationData.limitSize(stackTraceElements[0].toString()));
				} else {
					parameters.put("Exception", errorMessage);
				}
			}
        }
	}

	/* called by downstream agents: stores the top components of the incoming trace tree in the cache
	 * for correlation when a child transaction takes place
	 */
	public static void submitTransactionToCache(	IStackElement	stckElement)
	{
		// Only an agent whose cross-process cache holds a remotely generated correlation id caches
		// anything. The callback is flagged to cache and prepared before the top components are
		// built, and the virtual stack is torn down afterwards.
		if (isDownStreamAgentForTx()) {
			com.dorratra.introscope.agent.trace.ICallbackOnStartHarvestTransaction  highPerformanceCallBack = HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();
			highPerformanceCallBack.shouldCache(true);
			highPerformanceCallBack.prepareOnStartHarvestTransaction();
			prepareTopTCDElementsForCache(stckElement);
			HighPerformanceIntelligenceStackElementVirtualStack.tearDown();
		}
	}
	
	/**
	 * Returns false when no cross-process correlation cache exists; otherwise it reports whether
	 * the cache holds a remotely generated correlation id.
	 */
	private static boolean isDownStreamAgentForTx() {
		SharedCrossProcessData cpCache= CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
		if (cpCache != null ) {
			return cpCache.hasRemotelyGeneratedCorrelationId();
		}
		return false;
	}
	
	/**
	 * A null probeInfo leaves the map untouched. Otherwise it writes Method, Method Descriptor and
	 * Class, then lets each non-null factory-level callback add its own entries, which can replace
	 * those keys.
	 */
	private static void decorateComponentWithProbeInfo (HashMap parameters, ProbeInformation probeInfo) {
		if (probeInfo != null) {
			parameters.put("Method", probeInfo.getProbeIdentification().getProbeMethodName());
			parameters.put("Method Descriptor", probeInfo.getProbeIdentification().getProbeMethodDescriptor());
			parameters.put("Class", probeInfo.getProbeIdentification().getRuntimeFullClassName());
			IFactoryLevelParameterCallback[] staticCallbacks = probeInfo.getCallbacks(); 
			for (int i=0;i<staticCallbacks.length;i++) {
				if (staticCallbacks[i] !=null ) {
					staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters);
				} 
			}
		}
	}
		
}
