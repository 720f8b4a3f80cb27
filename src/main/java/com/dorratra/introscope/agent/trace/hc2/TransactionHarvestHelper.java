/*
 * Builds a transaction trace tree from a thread's list of start and end instances and reports it
 * to the agent's transaction trace controller. doHarvest first drops unsampled transactions once
 * tracing is clamped, then runs the collection filters, and may hand the transaction to the deep
 * trace or auto trace harvest. If neither of those takes it, it walks the instance list backwards,
 * using a stack to nest one TransactionComponentData per call. It may wrap the root in a business
 * definition component, then adds thread and correlation parameters to the root. The agent handle
 * and the deep instrumentation flag are static and read once when the class loads.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.IFactoryLevelParameterCallback;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.feature.VirtualStackFeatureHelper;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.trace.BTThreadLocalAdministrator;
import com.dorratra.introscope.agent.trace.ICallbackOnStartHarvestTransaction;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceListProvider;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingClampHelper;
import com.dorratra.introscope.agent.trace.intelligent.AutoTracingHelper;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.trace.intelligent.IntelligentTransactionHarvesterHelper;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Stack;

public class TransactionHarvestHelper
{
	/**
	 * Initial capacity of each component's child list; the list grows past it as needed.
	 */
	public static final int kTempChildrenDefaultSize = 4;
	private static IAgent sAgent;
	public static boolean fIntelligentInstrumentationEnabled = false;
	public static final String kIntelligentInstrumentationEnablingProperty = "introscope.agent.deep.instrumentation.enabled";
	public static final boolean kIntelligentInstrumentationEnablingPropertyDefaultValue = true;
	/**
	 * Runs once at class load, so later changes to the property are not seen. If the agent is not
	 * available, sAgent stays null and the flag keeps its false default.
	 */
	static
	{
		try
		{
			sAgent = AgentShim.getAgent();
			// The property defaults to true when it is not set.
			fIntelligentInstrumentationEnabled = sAgent.IAgent_getIndexedProperties().getBooleanProperty(kIntelligentInstrumentationEnablingProperty, kIntelligentInstrumentationEnablingPropertyDefaultValue);
		}
		catch (AgentNotAvailableException e)
		{
			// agent not available: keep the defaults
		}
	}

	/**
	 * Called at the end of a transaction with the thread's stack element; its transaction instance
	 * list must hold instances in call order, with the outermost end instance last.
	 */
	public static void doHarvest(

	ITransactionInstanceListProvider structure,

	IStackElement stckElement)
	{
		TransactionCollectStatus tcs = stckElement.getTransactionCollectionStatus();
		// The collect status comes from a tracer; without one there is nothing to filter or
		// report, so only a warning is logged.
		if(tcs == null)
		{
			IModuleFeedbackChannel feedback = sAgent.IAgent_getModuleFeedback();
			feedback.warn("TransactionHarvestHelper.doHarvest fails with null tcs. need to configure a tracer that creates tcs");
			return;
		}
		
		// Sampled transactions go on even after the clamp is hit; unsampled ones stop here and
		// clear the deep trace thread state.
		if(!tcs.isSampled())
		{
			if (TransactionTraceController.getHasBeenClamped())
			{
				if (fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
				{
					HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.cleanupOnWhenTraceIsClamped();
				}
				return;
			}
		}

		// May already be true from an earlier filter decision; in that case the final and
		// pessimistic filters below are skipped.
		boolean markForCollection = FilterController.canCurrentTransactionBeMarkedForCollection(stckElement);
		boolean autoTraced = false;

		List trace = stckElement.getTransactionInstanceList();
		// The walk starts at the last index. A list of one instance gives position 0 and returns,
		// so at least a start and an end are needed.
		int position = trace.size() - 1;
		if (position <= 0) // too few instances to build a trace
		{
			return;
		}
		// The last instance ends the outermost call, so its duration is the whole transaction's
		// duration.
		ITransactionInstance tFirstEnd = (ITransactionInstance) trace.get(position);

		if (!markForCollection)
		{
			Map filterParams = tcs.getFilterParameters();
			// The whole duration is stored under the threshold key so the filters can compare it,
			// for example 1500 ms against a threshold.
			filterParams.put("introscope.transactiontrace.threshold.key", new Long(tFirstEnd.getDuration()));
			if (tcs.getErrorsSeenInThisTxn().size() > 0)
			{
				filterParams.put("introscope.transactiontrace.errorfilter.key", tcs.getErrorsSeenInThisTxn());
			}

			// The pessimistic filters run only when the final filters reject the transaction.
			markForCollection = FilterController.finalFiltersExecute(tcs) || FilterController.pessimisticFiltersExecute(tcs);

			if (!markForCollection)
			{
				// When no filters pass and none are pending at the tail, the transaction goes to
				// auto tracing instead of a normal trace; one the deep trace harvest could not take
				// is walked below.
				if (tcs.anyPendingTailFilters() == false)
				{
					// A false result means either no auto trace was made or the deep trace harvest
					// already built it, so nothing is left to walk.
					if (!processAutoTracing(stckElement))
						return;
					autoTraced = true;
				}
			}
		}

		Stack traversingStack = new Stack();
		// START: Walk the nodes in the Transaction Instance List to construct transaction trace
		if(!structure.validateTransaction(tFirstEnd))
		{
			return;
		}

		if (fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
		{
			ICallbackOnStartHarvestTransaction highPerformanceCallBack;

			highPerformanceCallBack = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();

			// When the deep trace harvest takes the transaction, the stack walk below is skipped.
			if (IntelligentTransactionHarvesterHelper.harvestTransaction(stckElement, highPerformanceCallBack, true) == true)
			{
				return;
			}
		}

		// Walks backwards, from the outermost end to the first start. An end instance creates a
		// component and pushes it, and a start instance pops the open one. For [S_A, S_B, E_B,
		// S_C, E_C, E_A]: E_A becomes the root, E_C goes under A, S_C pops C, E_B is inserted
		// before C, S_B pops B and S_A pops A.
		long duration = 0;
		TransactionComponentData root = null;
			
		do
		{
			ITransactionInstance tend = (ITransactionInstance) trace.get(position);
			if (tend == null)
			{
				// A missing instance or element abandons the harvest, and the partly built tree is
				// never reported.
				return;
			}
			ITransactionElement te = tend.getTransactionElement();
			if (te == null)
			{
				return;
			}
			if (te instanceof BlameTransactionElement)
			{
				BlameTransactionElement last = (BlameTransactionElement) te;
				if (!last.isStartTrace())
				{
					// The end instance's start instance supplies the wall clock start; a component
					// cannot be timed without it.
					ITransactionInstance tStart = tend.getStartInstance();
					if (tStart == null)
					{
						return;
					}
					tStart.getTransactionElement();
					long startTrace = tStart.getData().getWallClockStartTime();
					duration = tend.getDuration();
					// A negative duration fails the assertion and is stored as 0.
					if (duration < 0)
					{
						Assertion.wilyAssert(duration >= 0, "The duration should be bigger than zero");
						duration = 0;
					}
					TransactionComponentData component = TransactionComponentData.createMilliSecTransactionComponentData(last.getResourceName(), startTrace, duration);
					
			    	// Each component overwrites this thread-local entry, so the value left after
			    	// the walk is the start time of the last end instance walked.
			    	BTThreadLocalAdministrator.getInstance().insert("x-apm-brtm-tt-starttime", startTrace);
					
					if (traversingStack.isEmpty())
					{
						root = component;
					}
					else
					{
						TransactionComponentData peekedItem = (TransactionComponentData) traversingStack.peek();
						// Index 0 is used because siblings are met in reverse order during the
						// backward walk; inserting at the front restores call order.
						peekedItem.tempChildren.add(0, component);
					}
					// The child list is created before any of this component's descendants are
					// walked, because they add themselves to it through the stack.
					component.tempChildren = new ArrayList(kTempChildrenDefaultSize);
					HashMap parameters = new HashMap();
					component.setParameters(parameters);
					IStackElement dataElement = tend.getData();
					if (dataElement != null)
					{
						// Method, descriptor, class and resource parameters are added only for
						// elements of this type whose data carries probe information.
						if (last instanceof WilyTransactionElement && dataElement instanceof InvocationData)
						{
						ProbeInformation fInfo;
						 
							
							fInfo = ((InvocationData) dataElement).getProbeInformation();
							if (fInfo != null)
							{
								parameters.put("Method", fInfo.getProbeIdentification().getProbeMethodName());
								parameters.put("Method Descriptor", fInfo.getProbeIdentification().getProbeMethodDescriptor());
								parameters.put("Class", fInfo.getProbeIdentification().getRuntimeFullClassName());
								parameters.put("Resource Name", component.getResource());
								
								IFactoryLevelParameterCallback[] staticCallbacks = fInfo.getCallbacks();
								for (int i = 0; i < staticCallbacks.length; ++i)
								{
									// Null entries in the callback array are skipped.
									if (staticCallbacks[i] != null)
									{
										staticCallbacks[i].IFactoryLevelParameterCallback_addParameters(parameters);
									}
								}
							}
						}
						// These two callbacks run after the probe parameters and can overwrite any
						// of them.
						VirtualStack.addParameterCallbacks(parameters, dataElement);
						dataElement.addParameterCallbacks(parameters);
					}
					
					
					// dataElement may be null here, in which case no error parameters are
					// added.
					Object error = (dataElement != null) ? dataElement.get("Exception") : null;
					Object errMsg = (dataElement != null) ? dataElement.get("Error Message") : null;
					if (error != null)
					{
						parameters.put("Exception", error);
					}
					if (errMsg != null)
					{
						parameters.put("Error Message", errMsg);
					}
					
					
					// Legacy tail filters are tried on each component until one passes; after that
					// the flag stays true for the rest of the walk.
					if(!markForCollection)
					{
						markForCollection = passesLegacyTailFilters(component, tcs);
					}
					
					//write socket descriptions ..
					IStackElement stackElement = tend.getData();
					if (stackElement != null)
					{
						
						Iterator i = stackElement.getAppMapSocketCursors();
						if (i != null)
						{
							while (i.hasNext())
							{
								// Every cursor writes to the same key, so the map keeps only the
								// last socket description.
								parameters.put("Socket read", ((SocketTransactionElement)i.next()).getSocketDescription());
							}
						}
					}
					
					// Only the first component walked, the root, is wrapped, and only when it is
					// not already a business segment.
					if ((root == component) && (!component.getResource().startsWith("Business Segment")))
					{
						TransactionComponentData bizDefComponent = buildBusinessTransactionComponent(component);
						
						if(bizDefComponent != null)
						{
							root = bizDefComponent;
							// The business component is pushed below the root, so the root's
							// children still attach to the root; after the root's start pops it,
							// the business component is the open parent.
							traversingStack.push(bizDefComponent);
						} 
					}
					
					traversingStack.push(component);
				}

				else
				{
					// A start instance closes the innermost open component. A start with nothing
					// open is skipped.
					if (traversingStack.isEmpty())
					{
						// just ignore this element.
					}
					else
					{
						traversingStack.pop();
					}
				}
			}
		}
		while (--position >= 0);

		// Send the Transaction
		includeRootParams(root.getParameters(), stckElement);
		if (autoTraced && stckElement instanceof InvocationData)
			root.setParameterValue("Autotrace Trigger Criteria", ((InvocationData) stckElement).getAutoTracingCollectStatus().getReason());
		VirtualStackFeatureHelper.realizeSubcomponent(root);
		if (tcs.isSampled())
		{
			root.getParameters().put("Trace Type", "Sampled");
		}
		
		// When the component clamp was hit, the root records the clamp count so a viewer knows the
		// tree is cut short.
		if (tcs.isComponentClampAlreadyHitForTxn())
		{
			root.setParameterValue("Components Not Shown", Integer.toString(tcs.getComponentClampAfterCount()));
		}
		
		sAgent.IAgent_getTransactionTraceController().ITransactionTraceListener_reportTransaction(root);
	}

	/**
	 * Submits the transaction for auto tracing only when deep tracing is on. A harvest is done
	 * only while the auto tracing clamp is not hit; when auto tracing is not chosen, the
	 * transaction is cached instead. Returns true when an auto trace is due but the deep trace
	 * harvest had no stack to build it from (no intelligent instrumentation ran), so the caller
	 * walks it.
	 */
	private static boolean processAutoTracing(IStackElement stckElement)
	{
		if (fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
		{
			ICallbackOnStartHarvestTransaction highPerformanceCallBack;

			highPerformanceCallBack = HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getThreadLocal();

			if (AutoTracingHelper.checkForAutoTracing())
			{
				if (AutoTracingClampHelper.checkClampAndIncrement() == false)
				{
					((HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack) highPerformanceCallBack).setAutoTracedSuccess(true);
					return !IntelligentTransactionHarvesterHelper.harvestTransaction(stckElement, highPerformanceCallBack, false);
				}
			}
			else
			{
				submitTransactionToCache(stckElement);
			}
		}
		return false;
	}

	/**
	 * Does nothing unless both deep instrumentation and deep tracing are on.
	 */
	public static void submitTransactionToCache(IStackElement stckElement)
	{
		if (fIntelligentInstrumentationEnabled && DeepTraceConfigurations.fDeepTracingEnabled)
		{
			IntelligentTransactionHarvesterHelper.submitTransactionToCache(stckElement);
		}
	}

	/**
	 * Returns a new component named by the business definition that has the given component as its
	 * only child, or null when no business definition is found. The new component has the same
	 * start time and duration. Business Definition, EUM Business Transaction and CorGUID are moved
	 * from the frontend node's parameters into the new component. URL and TxnTraceId are copied
	 * without removal, and User ID is copied from the given component.
	 */
	public static TransactionComponentData buildBusinessTransactionComponent(TransactionComponentData component)
	{
		TransactionComponentData bizDefComponent = null;
		
		IEventDataNode frontendComponent = component;
		
		String bizDefStr = frontendComponent.getParameterValue("Business Definition");

		// if bizDef was not found, check for frontend node
		if((bizDefStr == null) && (frontendComponent.getResource().startsWith("Automatic Entry Points")))
		{
			// Only automatic entry point components search their subtree for a node that carries
			// the business definition.
			frontendComponent = findFrontendNode(component);
			
			if(frontendComponent != null)
			{
				bizDefStr = frontendComponent.getParameterValue("Business Definition");
			}
		} 
		
		if (bizDefStr != null)
		{
			// The business definition string is used as the new component's resource name.
			bizDefComponent = TransactionComponentData.createMilliSecTransactionComponentData(bizDefStr, component
			    .getStartTimeInMillisecs(), component
			    .getDurationInMillisecs());
			
			HashMap bizDefParameters = new HashMap();
			bizDefComponent.setParameters(bizDefParameters);
			
			Map params = frontendComponent.getParameters();
			
			//all parameters should be placed in the business definition and removed from the original location
			  
			//put the bizDef in the biz definition section. It should always be present so we dont have to check for null
			bizDefParameters.put("Business Definition", bizDefStr);
			params.remove("Business Definition");
			
			String ttParamName = frontendComponent.getParameterValue("EUM Business Transaction");
			String corGuid = frontendComponent.getParameterValue("CorGUID");
			String url = frontendComponent.getParameterValue("URL");
			String traceId = frontendComponent.getParameterValue("TxnTraceId");
			
			//if the EUM BT name is present, move it to the biz definition section and remove it from the original position
			if(ttParamName != null){
				bizDefParameters.put("EUM Business Transaction", ttParamName);
				params.remove("EUM Business Transaction");
			}
			
			if(corGuid != null){
				bizDefParameters.put("CorGUID", corGuid);
				params.remove("CorGUID");
			}
			
			if(url != null){
				bizDefParameters.put("URL", url);
			}
			
			if(traceId != null){
				bizDefParameters.put("TxnTraceId", traceId);
			}
			
			String userId = component.getParameterValue("User ID");
			if(sAgent.IAgent_getModuleFeedback().isTraceEnabled()){
				sAgent.IAgent_getModuleFeedback().trace("BS/BT User Id Problem: UserId got is: " + userId);
			}
			
			if(userId != null){
				bizDefParameters.put("User ID", userId);
			}
			
			//EBT changes add parameters for EUM BTs
			String EBTFeature = sAgent.IAgent_getConfigurationManager().getProperty("introscope.agent.external.biz.enabled");
			//only add parameters for EBT if feature is enabled
			if(EBTFeature != null && "true".equalsIgnoreCase(EBTFeature)){
				String carrier = component.getParameterValue("x-apm-bt.Carrier");
				if (carrier != null)
				{
					bizDefParameters.put("x-apm-bt.Carrier", carrier);
					params.remove("x-apm-bt.Carrier");
				}
				
				String location = component.getParameterValue("x-apm-bt.Location");
				if (location != null)
				{
					bizDefParameters.put("x-apm-bt.Location", location);
					params.remove("x-apm-bt.Location");
				}
				
				String device = component.getParameterValue("x-apm-bt.Device");
				if (device != null)
				{
					bizDefParameters.put("x-apm-bt.Device", device);
					params.remove("x-apm-bt.Device");
				}
				
				String os = component.getParameterValue("x-apm-bt.OS Version");
				if (os != null)
				{
					bizDefParameters.put("x-apm-bt.OS Version", os);
					params.remove("x-apm-bt.OS Version");
				}
				
				String connection = component.getParameterValue("x-apm-bt.Connection");
				if (connection != null)
				{
					bizDefParameters.put("x-apm-bt.Connection", connection);
					params.remove("x-apm-bt.Connection");
				}
					
				
				String sdk = component.getParameterValue("x-apm-bt.Identifier Version");
				if (sdk != null)
				{
					bizDefParameters.put("x-apm-bt.Identifier Version", sdk);
					params.remove("x-apm-bt.Identifier Version");
				}
				
				String tenant = component.getParameterValue("x-apm-bt.Tenant");
				if (tenant != null)
				{
					bizDefParameters.put("x-apm-bt.Tenant", tenant);
					params.remove("x-apm-bt.Tenant");
				}
				
				String appname = component.getParameterValue("x-apm-bt.Application Name");
				if (appname != null)
				{
					bizDefParameters.put("x-apm-bt.Application Name", appname);
					params.remove("x-apm-bt.Application Name");
				}
			}
			
			
			// TUNING TODO: Investigate adding subcomponent without resizing array
			bizDefComponent.tempChildren = new ArrayList(kTempChildrenDefaultSize);
			bizDefComponent.tempChildren.add(component);
		}
		
		return bizDefComponent;
	}
	
	/**
	 * Breadth-first search for the shallowest node that has a Business Definition parameter. A
	 * null entry in the queue marks the end of a level. For example, starting from [root, null],
	 * after root is polled its children come after the marker; the marker is then polled and a new
	 * one is added behind them. Nodes down to depth 15 below the root are checked before the
	 * search gives up with null.
	 */
	private static IEventDataNode findFrontendNode(IEventDataNode root){
		Queue<IEventDataNode> queue = new LinkedList<IEventDataNode>();
		//initial enqueue
		queue.offer(root);
		int level = 0;
		//null marks the end of a level
		queue.offer(null);
		
		
		while(!queue.isEmpty()){
			IEventDataNode node = queue.poll();
	    	
	    	String bizDefStr = node.getParameterValue("Business Definition");
	    	if(bizDefStr !=null){
	    		return node;
	    	}
	    		
	    	//enqueue child
	    	for (int i = 0; i < node.getSubNodeCount(); i++) {
	    		queue.offer(node.getSubNode(i));
	    	}
	    	//end of the current level reached
	    	if(queue.peek() ==null){
	    		//exit condition for the search depth
	    		if(level >= 15 ){
	    			return null;
	    		}
	    		queue.poll();
	    		// A new marker is added only when the next level has nodes; otherwise the loop
	    		// ends.
	    		if(!queue.isEmpty()){
	    			queue.offer(null);
	    			level++;
	    		}
	    	}
	    }
	    return null;
	}

	/**
	 * Copies cross-process correlation data into the parameters, but only when the shared cache
	 * holds a correlation ID; the sequence number, caller trace ID, caller timestamp and
	 * non-blocking flag are each added only when present.
	 */
	private static void includeCorParams(Map parameters) {
		SharedCrossProcessData cache = sAgent.IAgent_getComponentTracer().getCrossProcessDataCache();
		
		if (cache != null)
		{	
			String corid =  cache.getCorrelationID();
			if (corid != null)
			{
					
				parameters.put("CorCrossProcessData", corid);
				SequenceId id =  cache.getSeqID();
				if (id != null)
				{
					String seqid = id.getSequenceId();
					if (seqid != null)
					{
						parameters.put("SeqNoCrossProcessData", seqid);		
					}
				}
				
				String txnTraceId = (String)cache.getStringParamIn("TxnTraceId");
				if(sAgent.IAgent_getModuleFeedback().isTraceEnabled())
				{
					sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller GUID " + txnTraceId);
				}
				if(txnTraceId != null)
					parameters.put("CallerTxnTraceId" , txnTraceId);
				String callerTxnTime = (String)cache.getStringParamIn("CallerTimestamp");
				if(sAgent.IAgent_getModuleFeedback().isTraceEnabled()){
					sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller's timestamp " + callerTxnTime);
				}
				if(callerTxnTime != null)
					parameters.put("CallerTimestamp" , callerTxnTime);
				String nonBlockTxn = (String)cache.getStringParamIn("NBThreadTxn");
				if(sAgent.IAgent_getModuleFeedback().isTraceEnabled())
				{
					sAgent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack current Txn Non Blocking = " + nonBlockTxn);
				}
				if(nonBlockTxn != null) 
					parameters.put("NBThreadTxn" , nonBlockTxn);
			}
		}
	}

	/**
	 * Thread details come from the stack element's thread when it has one, and otherwise from the
	 * calling thread. A non-Thread Runnable is named by its toString, with group "NA".
	 */
	public static void includeRootParams(Map parameters, IStackElement data)
	{
		parameters.put("Trace Type", "Normal");
		Runnable thread = null;
		if (data != null)
		{
			thread = data.getMyThread();
		}
		String threadName = null;
		String threadGroupName = null;

		if (thread == null){
			// Names are shortened with limitSize on both Thread paths; the toString path is not
			// shortened.
			threadName = InvocationData.limitSize(Thread.currentThread().getName());
			threadGroupName = InvocationData.limitSize(Thread.currentThread().getThreadGroup().getName());
		}
		else if (thread instanceof Thread)
		{
			Thread t = (Thread) thread;
			threadName = InvocationData.limitSize(t.getName());
			threadGroupName = InvocationData.limitSize(t.getThreadGroup().getName());
		}
		else
		{
			// Just dump it then.
			threadName = thread.toString();
			threadGroupName = "NA";
		}

		if (threadName != null)
			parameters.put("Thread Name", threadName);

		if (threadGroupName != null)
			parameters.put("Thread Group Name", threadGroupName);
	    includeCorParams(parameters);
	
	}
	
	/**
	 * The legacy filters receive the component just built as the root argument.
	 */
	private static boolean passesLegacyTailFilters(TransactionComponentData root,  TransactionCollectStatus tcs){
		boolean markForCollection = FilterController.pessimisticLegacyFiltersExecute(root, tcs);
		
		return markForCollection;
	}
}
