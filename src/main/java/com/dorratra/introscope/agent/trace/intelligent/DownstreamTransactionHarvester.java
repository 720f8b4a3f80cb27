/*
 * Builds and reports transaction traces for one transaction GUID from the virtual stacks that
 * HighPerformanceTransactionCache holds for it. For each stack that has not sent yet, it first
 * creates a TransactionComponentData for every non-root element, then takes the root component
 * from the thread local's top elements, joins the child subtrees under it, and validates the tree.
 * It then tags the tree with the cross-process trigger criteria and hands it to the agent's
 * transaction trace controller. Every stack's in-use flag is released afterwards, and a successful
 * send records the GUID as an upstream GUID in the cache.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DownstreamTransactionHarvester {
	/**
	 * Parameter name and value put on each reported root component, so the trace shows it was
	 * triggered by a cross-process request.
	 */
	private static String AUTO_TRIGGER_CRITERIA_KEY = "Autotrace Trigger Criteria";
	private static String AUTO_TRIGGER_CRITERIA_VALUE = "Cross Process Trigger";
	
	/**
	 * Shared cache singleton, fetched once at construction; it supplies the stacks and receives
	 * the upstream GUID after a successful send.
	 */
	private HighPerformanceTransactionCache highPerformanceCache;
	
	
	public DownstreamTransactionHarvester() {
		this.highPerformanceCache = HighPerformanceTransactionCache.getInstance();
	}

	/**
	 * A fresh map per call; createAndSendTCD clears it before each stack is processed, so no state
	 * carries over between stacks or calls.
	 */
	public void sendTrace(String transactionGUID) {
		HashMap TcdHash = new HashMap();
		createAndSendTCD(TcdHash, transactionGUID);	
	}
	
	/**
	 * Walks the tree depth first. Each child's timing is fixed against its parent, and the top
	 * call with a null parent leaves the root's own timing untouched. "Total Methods" is removed
	 * from every node, so recursion depth equals the depth of the tree.
	 */
	public static void validateTransactionFromIntelligentInstrumentation(TransactionComponentData root, TransactionComponentData parent) 
    {
        if (parent != null)
        {
            root.fixTimingData(parent);
        }
        // remove the "Total Methods" from Transactions with Intelligent Instrumentation
        // if it exists
        if (root.getParameterValue("Total Methods") != null)
        	root.getParameters().remove("Total Methods");
        // Recursively call this function for all children.
        int numChildren = root.getSubNodeCount();
        if (numChildren > 0)
        {
            TransactionComponentData children[] = root.getSubNodes();
            for (int i=0;i<numChildren;i++)
            {
                validateTransactionFromIntelligentInstrumentation(children[i], root);
            }
        }
    }

	private void createAndSendTCD(HashMap TcdHash, String transactionGUID) {
		//Get cached item
       HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack[] deepStacks = highPerformanceCache.getForTransactionTrace(transactionGUID);
       
       // No cached stacks for this GUID: the missed-trace metric goes up by one and nothing is
       // sent. There are no stacks to release either.
       if(deepStacks == null) {
    	   SustainabilityMetricsHelper.reportNumberOfTracesMissedInCacheMetric(1);
    	   return;
       } 
       
       // Overwritten by each helper call, so the upstream GUID is recorded only if the last stack
       // that was actually processed reported a trace.
       boolean success = false;
       try {
       for(HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack : deepStacks) {
    	   
    	   // Only send a trace from a stack that hasn't sent one yet, to avoid duplicates.
           if (deepStack.hasTraceBeenSent() == false) {
	    	   // The stack is marked sent in a finally block, so a stack whose build throws is
	    	   // still flagged and a later call will not try it again.
	    	   try {
	    	   TcdHash.clear();
	    	   success = createAndSendTCDHelper(TcdHash, transactionGUID, deepStack);
	    	   } finally {
	           // Mark this stack as handled
	           deepStack.setTraceSent();
	    	   }
	       }
       }      
       } finally {
           // Runs even when building throws, and releases the in-use flag on every returned stack,
           // including stacks skipped because they had already sent.
           for(HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack : deepStacks) {
               deepStack.trySetInUse(false);
           }
       }
       
       if(success) {
    	   highPerformanceCache.addUpstreamGUID(transactionGUID);
       }
	}
	
	private boolean createAndSendTCDHelper(HashMap TcdHash, String transactionGUID, HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack) {
		// construct TCD for all children
		int stackElements = deepStack.getStackElementCount();
		// Stack indices are 1-based, and element 1 is the root, which gets its component from the
		// thread local below. For a stack of 4 elements this loop builds components for elements
		// 2, 3 and 4.
		for (int i = 2; i <= stackElements; i++) {
			IIntelligentInstrumentationStackElement stackElement = deepStack
					.getElementAt(i);
			createTcd(stackElement, TcdHash);
		}

		// The root's existing component is looked up in fTopTCDElements of the thread local object
		// that the stack carries, rather than being built from the stack element.
		IntelligentInstrumentationThreadLocalObject tlObj = deepStack.sIntelligentThreadLocalObject;
		HashMap normalTcdHash = tlObj.fTopTCDElements;

		IIntelligentInstrumentationStackElement topElement = deepStack
				.getElementAt(1);

		// Now build the tree.
		int topElementInvID = topElement.getInvocationId();
		// A root with invocation id -1 reports nothing and returns false. Components already built
		// for the children remain set on their elements.
		if (topElementInvID != -1) {
			TransactionComponentData normalRootElement = null;
			// The root's component comes from the thread local's top elements, keyed by the root's
			// invocation id. A missing entry sends nothing and returns false.
			Object obj = normalTcdHash.get(topElementInvID);
			if (obj == null) {
				return false;
			}
			normalRootElement = (TransactionComponentData) obj;

			deepStack.getElementAt(1).setTransactionComponentData(
					normalRootElement);

			// This is for backend configured, wrapped bizDef transactions
			TransactionComponentData bizDefComponent = null;
			// A root whose resource starts with "Business Segment" is reported as it is; any other
			// root is offered to buildBusinessTransactionComponent for wrapping.
			String eleName = normalRootElement.getResource();
			// if the root isn't a business segment, build a business
			// transaction component from it
			if (!eleName
					.startsWith("Business Segment")) {				
				bizDefComponent = TransactionHarvestHelper
						.buildBusinessTransactionComponent(normalRootElement);
				// When no business component can be built, bizDefComponent stays null and the
				// plain root is reported instead.
				if (bizDefComponent != null) {
					HighPerformanceIntelligentStackHelper
							.realizeSubcomponent(bizDefComponent);
					// mark this as a normal trace if a bizdef trace exists
					bizDefComponent.getParameters().put("Trace Type",
							"Normal");
				}
			}

			// Joins the child components to the root's tree. This must run after the root's
			// component is set on element 1, because the join uses it as the tree root.
			joinTCDSubTrees(deepStack);
			if(CrossProcessLogger.isDebugEnabled()) {
				CrossProcessLogger.logDebugMessage(new StringBuilder("Downstream agent sent the TT for: ").append(transactionGUID).toString());
			}
			// Only one tree is reported: the business wrapper when one exists, otherwise the root.
			// Validation runs before reporting, so "Total Methods" is stripped from the whole
			// reported tree.
			if (bizDefComponent != null) {
				validateTransactionFromIntelligentInstrumentation(
						bizDefComponent, null);
				// Add auto triggered on criteria key to bizDefComponent
				bizDefComponent.getParameters().put(AUTO_TRIGGER_CRITERIA_KEY,
						AUTO_TRIGGER_CRITERIA_VALUE);
				HighPerformanceIntelligenceStackElement
						.getAgent()
						.IAgent_getTransactionTraceController()
						.ITransactionTraceListener_reportTransaction(
								bizDefComponent);
			} else {
				validateTransactionFromIntelligentInstrumentation(
						normalRootElement, null);

				// Add auto triggered on criteria key to
				// normalRootElement
				normalRootElement.getParameters().put(
						AUTO_TRIGGER_CRITERIA_KEY, AUTO_TRIGGER_CRITERIA_VALUE);
				HighPerformanceIntelligenceStackElement
						.getAgent()
						.IAgent_getTransactionTraceController()
						.ITransactionTraceListener_reportTransaction(
								normalRootElement);
			}
			// The cache-sourced trace metric and the per-interval counter are bumped only on this
			// path, once per reported trace.
			SustainabilityMetricsHelper.reportNumberOfTracesFromCacheMetric(1);
			DownStreamListenerService.tracesPerIntervalCount.getAndIncrement();
			return true;
		}
		return false;
		
	}

	/**
	 * Element 1's cursor is set to null while the children join and is then pointed back at the
	 * saved root component, so the root element ends up on the same component it held before the
	 * join.
	 */
	private static void joinTCDSubTrees(HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack deepStack) {
		int stackElements = deepStack.getStackElementCount();
		IIntelligentInstrumentationStackElement rootElement = null;
		rootElement = deepStack.getElementAt(1);
		// iterate over the children and join them to the root.
		// save off the root's tcd tree root
		TransactionComponentData tcdRoot = rootElement.getTransactionComponentData();
		// make sure the cursor forces creation of a new tree
		rootElement.reassignTcdCursor(null);
		for (int i = 2; i <= stackElements; i++) {
			IIntelligentInstrumentationStackElement stackElement = deepStack
					.getElementAt(i);
			stackElement.joinTCDSubTreeWithParent();
		}
        // point the cursor back at the saved root
        rootElement.reassignTcdCursor(tcdRoot);
	}
	
	/**
	 * Elements with a valid invocation id and at least one transaction element get one component
	 * per transaction element, built in order from first to last. All other elements get a single
	 * component named after the element.
	 */
	private static void createTcd(IIntelligentInstrumentationStackElement currElement, Map TcdMap) {
		IIntelligentInstrumentationStackElement currentElement = (IIntelligentInstrumentationStackElement) currElement;
		int invocationId = currentElement.getInvocationId();
		if (invocationId != -1) {
			ITransactionElement txElement = currentElement
					.getLastTransactionElement();
			
			if (txElement != null) {
				ArrayList<ITransactionElement> elements = new ArrayList<ITransactionElement>();
				// Collects the chain from the last transaction element upward by parent, stopping
				// at the first element by identity; the first is then appended. For last C, parent
				// B, parent A (first) the list is [C, B, A], and the reverse loop handles A, B, C.
				while (txElement != null
						&& txElement != currentElement
								.getFirstTransactionElement()) {
					elements.add(txElement);
					txElement = txElement.getParent();
				}
				elements.add(currentElement.getFirstTransactionElement());
				// walk the elements from last to first and write em out
				for (int i = elements.size(); i > 0; i--) {
					txElement = elements.get(i - 1);
					
					// A blame element produces a component named by its resource name; any other
					// transaction element produces one named by the stack element's name. Each
					// pass sets the result on the same stack element.
					if (txElement instanceof BlameTransactionElement) {
						createTcd(currentElement,
								((BlameTransactionElement) txElement)
										.getResourceName());
						((BlameTransactionElement) txElement).getResourceName();
					} else {
						decorateComponentWithParameters(currentElement);
					}
				}
				return;
			} 
		}
		// Elements with invocation id -1, or with no last transaction element, end here, and for
		// id -1 the component is also flagged as unmonitored.
		decorateComponentWithParameters(currentElement);
	}
	
	/**
	 * A null resource name falls back to the element's name. The component takes the element's
	 * start time and duration in milliseconds and carries the probe method, descriptor and class.
	 */
	private static void createTcd(IIntelligentInstrumentationStackElement currentElement, String resourceName) {
		String componentName = (resourceName != null) ? resourceName
				: currentElement.getElementName();
		TransactionComponentData component = TransactionComponentData
				.createMilliSecTransactionComponentData(componentName,
						currentElement.getStartTime(), currentElement
								.getDuration());

		currentElement.setTransactionComponentData(component);

		Map parameters = component.getParameters();
		parameters.put("Method", currentElement.getProbeMethodName());
		parameters.put("Method Descriptor", currentElement
				.getProbeMethodDescriptor());
        parameters.put("Class", currentElement.getProbeClassName());
        if(currentElement.getInvocationId() == -1) {
        	parameters.put("Method Score Level", currentElement.getProbeMethodScoreLevel());
		}
        parameters.put("Trace Type", "Normal");
	}
	
	/**
	 * Same parameters as the resource-named variant, but always named after the element.
	 * Invocation id -1 also adds the score level and "Is Unmonitored" set to "True".
	 */
	private static void decorateComponentWithParameters(IIntelligentInstrumentationStackElement currElement) {
		IIntelligentInstrumentationStackElement currentElement = (IIntelligentInstrumentationStackElement) currElement;
		String componentName = currentElement.getElementName();
		TransactionComponentData component = TransactionComponentData
				.createMilliSecTransactionComponentData(componentName,
						currentElement.getStartTime(), currentElement
								.getDuration());

		currentElement.setTransactionComponentData(component);

		Map parameters = component.getParameters();
		parameters.put("Method", currentElement.getProbeMethodName());
		parameters.put("Method Descriptor", currentElement
				.getProbeMethodDescriptor());
        parameters.put("Class", currentElement.getProbeClassName());
        if(currentElement.getInvocationId() == -1) {
        	parameters.put("Method Score Level", currentElement.getProbeMethodScoreLevel());
        	parameters.put("Is Unmonitored", "True");
        }
        parameters.put("Trace Type", "Normal");
	}
}
