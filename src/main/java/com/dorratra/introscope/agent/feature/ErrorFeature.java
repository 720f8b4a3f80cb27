/*
 * Handles errors seen by the agent in a managed application. It decides whether an error is new
 * for the current transaction and tags the top stack element with its text. It builds an error
 * snapshot, which it queues to the agent under a throttle, and it bumps error counters on
 * subscribers of the element and of its parents. Snapshots come from the deep-instrumentation path
 * when that is enabled and yields one, and otherwise from the virtual stack. State is static and
 * shared: startErrorFeature stores the agent that the instance hook and the warning paths read,
 * while the throttle and the max-count property are created on first use.
 */
package com.dorratra.introscope.agent.feature;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.CommonFeatureHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.errors.ErrorReportingService;
import com.dorratra.introscope.agent.errors.ErrorSnapshotFeatureFactory;
import com.dorratra.introscope.agent.errors.ILegacyErrorFeature;
import com.dorratra.introscope.agent.errors.Throttle;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.AAgentMetricArray;
import com.dorratra.introscope.agent.trace.cas.IErrorSubscriber;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.RepositoryFactory;
import com.dorratra.introscope.agent.trace.cas.SharedDataStructure2;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.CountMetricGathererWrapper;
import com.dorratra.introscope.agent.trace.hc2.SocketTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.DeepTraceConfigurations;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligenceStackElement;
import com.dorratra.introscope.agent.trace.intelligent.HighPerformanceIntelligentErrorFeature;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.HashSet;
import java.util.Iterator;

/**
 * Mostly static helpers; the single instance is built and registered by startErrorFeature and
 * serves as the ILegacyErrorFeature entry point through flagErrorInManagedApplication.
 */
public class ErrorFeature
		 implements ILegacyErrorFeature
{

	  private static final Module kModule;
	  /**
	   * Assigned only in startErrorFeature; the decorate warning branches and
	   * flagErrorInManagedApplication read it, so those need startErrorFeature to have run.
	   */
	  private static IAgent sAgent;
	  /**
	   * Created by initializeThrottle on the first snapshot check; its limit is reset from
	   * throttleValue on every check.
	   */
	  public static Throttle sThrottle;
	  /**
	   * Holds the throttle limit last read from the hot property in
	   * shouldPassThisErrorForSnapshot.
	   */
	  public static int sThrottleCount;
	  private static ConfigurationManager cm;
	  private static PositiveIntegerConfigurationProperty throttleValue;
	  private static PositiveIntegerConfigurationProperty sMaxUniqueErrCountInTxnProperty;
	  
	  public static final String kThrottleKey = "introscope.agent.errorsnapshots.throttle"; 
	  
	  public static final String kMaxUniqueErrorInTxnKey = "introscope.agent.errors.maxcount"; //$NON-NLS-1$

	  public static final int DefaultThrottle = 10;
	  public static final int sDefaultUniqueMaxErrCount = 10;

	  /**
	   * Both flags are set true only after their property has been registered, so later calls skip
	   * creation.
	   */
	  private static volatile boolean throttleInitialized = false;
	  private static volatile boolean bIsMaxUniqueErrCountInitialized = false;
	  /**
	   * Read once when the class loads, defaulting to true; it stays false if the agent is not
	   * available then, because the exception is swallowed.
	   */
	  private static boolean fIntelligentInstrumentationEnabled = false;
	  
	  /**
	   * Assigned only in initializeErrorCount, from the property value at that moment.
	   */
	  public static int sMaxErrorCacheSize;
	  
	  static {

          kModule = new Module("ErrorFeature");

          try {
              fIntelligentInstrumentationEnabled = AgentShim.getAgent().IAgent_getIndexedProperties().getBooleanProperty("introscope.agent.deep.instrumentation.enabled",
            		  true);
          } catch (AgentNotAvailableException e) {
          }
      }
	  
	  /**
	   * Uses the current thread and the exception the invocation itself recorded.
	   */
	  public static TransactionComponentData fetchErrorSnapshot(InvocationData data, String errorMessage) {

	    Thread t = Thread.currentThread();
	    Throwable error = data.getInvocationThrownException();
	    
	    return fetchErrorSnapshotExtend(data, t, error, errorMessage);
	  }
	  
	  public static TransactionComponentData fetchErrorSnapshot(Throwable error, IStackElement data, String errorMessage) {

		Runnable t = null;
	    
	    // With external thread ids the thread comes from the transaction cache rather than the
	    // running thread; both fit the Runnable parameter.
	    if(InvocationData.getCacheHelper().isUseExternalThreadId()){
		    t = VirtualStack.getTransactionCache().getThread();
	    }
	    else{
		    t =  Thread.currentThread();
	    }
	    
	    return fetchErrorSnapshotExtend(data, t, error, errorMessage);
	  }
	  
	  /**
	   * Tries the deep-instrumentation snapshot only for an InvocationData when that mode is on,
	   * and falls back to the virtual-stack snapshot whenever no result was built.
	   */
	  public static TransactionComponentData fetchErrorSnapshotExtend(IStackElement data, Runnable t, Throwable error, String errorMessage) {

	    TransactionComponentData root = null;
	    
	    if (fIntelligentInstrumentationEnabled && data instanceof InvocationData) {
	    	int id = ((InvocationData)data).getInvocationId();
	    	
	    	// get exception information
	    	HighPerformanceIntelligenceStackElement currentIIElement = null;
	    	HighPerformanceIntelligenceStackElement lastChildWithException = null;
	    	
	    	// An id of -1 skips the deep snapshot, but processErrorTrigger below still runs for
	    	// this invocation.
	    	if (id != -1) {
	    		int exceptionElementCount = 0;
	    		// The element most recently popped from the deep stack is taken as the one where
	    		// the error surfaced; without a recorded exception on it, no deep snapshot is
	    		// made.
	    		currentIIElement = (HighPerformanceIntelligenceStackElement)HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.getPopped();
	    		if (currentIIElement != null && currentIIElement.hasInvocationThrownException()) {
	    			exceptionElementCount++;
	    			
	    			// search for child elements with exception information
	    			lastChildWithException = currentIIElement;
		    		// Walks down through last children while both the current element and its last
		    		// child carry exceptions and the count is below fMaxExceptionsCollected. The
		    		// count rises only when the exception object changes, so a throwable that
		    		// propagates unchanged counts once. Example: A and its child B hold e1, and
		    		// B's child C holds e2; the count is 1 at A, stays 1 at B and becomes 2 at C.
		    		// If C had a child D with an exception and the limit were 2, the check 2 < 2
		    		// fails and the loop stops at C.
		    		while (lastChildWithException != null && lastChildWithException.getLastChild() != null) {
		    			if (lastChildWithException.hasInvocationThrownException() && 
		    				lastChildWithException.getLastChild().hasInvocationThrownException() && 
		    				exceptionElementCount < DeepTraceConfigurations.fMaxExceptionsCollected) {
		    				HighPerformanceIntelligenceStackElement prevChildWithException = lastChildWithException;
			    			lastChildWithException = (HighPerformanceIntelligenceStackElement) lastChildWithException.getLastChild();
			    			if (prevChildWithException.getException() != lastChildWithException.getException()) {
			    				exceptionElementCount++;
			    			}	    				
		    			} else {
			    			break;
			    		}
			    	}

			    	// if the deepest element with an exception is the invocation itself, exclude it
			    	if ((lastChildWithException.getInvocationId()) == id) { 
		    			lastChildWithException = null;
		    		} 
	    			
			    	root = HighPerformanceIntelligentErrorFeature.fetchErrorSnapshot(data, t, error, currentIIElement, errorMessage, lastChildWithException);
	    		}
	    	}
	    	
	    	// Runs for every InvocationData on the deep path, whether or not a snapshot was built
	    	// above.
	    	processErrorTrigger(data);
	    }
	    
	    // Also reached when deep instrumentation is off or the data is not an InvocationData.
	    if (root == null) {
	    	// fallback: build the snapshot from the virtual stack
		    return VirtualStackFeatureHelper.getTransactionSnapshotFromStack(data, t, error, errorMessage);
	    }	 
	    
	    return root;
	  }
	  
	  /**
	   * Marks the deep virtual stack as having triggered an error snapshot, then asks the deep
	   * error feature to start auto-tracing for this element.
	   */
	  private static void processErrorTrigger(IStackElement stackElement) {
		  // set context flag
		  HighPerformanceIntelligenceStackElement.HighPerformanceIntelligenceStackElementVirtualStack.setErrorSnapshotTriggered(true);
		  
		  // start auto-tracing if enabled
		  HighPerformanceIntelligentErrorFeature.triggerAutoTracingForError(stackElement);
	  }

	  /**
	   * Formats as class name, colon, message, e.g. "java.io.IOException: closed"; a null message
	   * gives the text "null" after the colon. Returns null when the invocation recorded no
	   * exception.
	   */
	  public static String fetchErrorMessage(InvocationData data) {
	    Throwable error = data.getInvocationThrownException();
	    if (error != null) {
	      return error.getClass().getName() + ": " + error.getMessage();
	    }
	    return  null;
	  }

	  /**
	   * Creates the throttle on first use, refreshes its limit from the hot property, then passes
	   * only if snapshots are enabled, the message is not on the ignore list and the throttle
	   * grants the request. Only a throttle refusal is logged; disabled or ignored errors return
	   * false silently.
	   */
	  private static boolean shouldPassThisErrorForSnapshot(String errorMessage, IAgent agent) {
		  boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
		  IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		  if (!ErrorFeature.throttleInitialized) {
			  initializeThrottle(agent, feedback);
		  }
		  // Re-read on every call so a changed hot property takes effect on the next error.
		  ErrorFeature.sThrottleCount = ((Integer)ErrorFeature.throttleValue.getValue()).intValue();
		    ErrorFeature.sThrottle.setThrottle(ErrorFeature.sThrottleCount);

		    if ((ErrorReportingService.fIsSnapshotEnabled) && (!ErrorReportingService.shouldIgnore(errorMessage)))
		    {
		      if (ErrorFeature.sThrottle.request()) {
		    	  return true;
		      }
		      
		      if (isDebugEnabled)
		      {
		        feedback.debug(kModule, "Throttled an error snapshot");
		      }
		    }
		    return false;
	  }
	  
	  /**
	   * Delegates with the exception the invocation recorded.
	   */
	  public static void constructAndSendErrorSnapshotToServer(InvocationData data,
			  String errorMessage, IAgent agent) {
		  Throwable error = data.getInvocationThrownException();
		  constructAndSendErrorSnapshotToServer(data, error, errorMessage, agent);
	  }
	  
	  /**
	   * The throttle check runs before data is tested for null; the snapshot is queued to the
	   * agent only when one was built.
	   */
	  public static void constructAndSendErrorSnapshotToServer(IStackElement data, Throwable error,
			  String errorMessage, IAgent agent) {
		  
		  if (shouldPassThisErrorForSnapshot(errorMessage, agent)) {
			  
		      boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
			  IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
			  TransactionComponentData tcdata = null;
			  if (data != null)  {
				  tcdata = fetchErrorSnapshot(error, data, errorMessage);
				  if (tcdata != null) {
			        agent.IAgent_queueEvent(tcdata);
				  } else if (isDebugEnabled) {
				    feedback.debug(kModule, "constructAndSendErrorSnapshotToServer failed since the error snapshot was null");
				  }
			  }
		  }
	  }
	  
	  /**
	   * The snapshot is built from topElement, while the exception comes from data. With deep
	   * instrumentation off, or when that path yields nothing, it is built from the virtual stack
	   * on the current thread.
	   */
	  public static void constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(InvocationData data,
			  String errorMessage, IAgent agent, IStackElement topElement) {
		  if (shouldPassThisErrorForSnapshot(errorMessage, agent)) {
			  
			  boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
			  IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
			  TransactionComponentData tcdata = null;
			  if (data != null)  {
				  if(fIntelligentInstrumentationEnabled) {
			    	  tcdata = fetchErrorSnapshot(data.getInvocationThrownException(),
			    			  topElement, errorMessage);
			      }
		     
				  if (tcdata == null) {
					  tcdata =  VirtualStackFeatureHelper.getTransactionSnapshotFromStack(topElement, 
							  Thread.currentThread(), data.getInvocationThrownException(), errorMessage);
				  }
				  if (tcdata != null) {
			        agent.IAgent_queueEvent(tcdata);
				  } else if (isDebugEnabled) {
				    feedback.debug(kModule, "constructAndSendErrorSnapshotToServer failed since the error snapshot was null");
				  }
			  }
		  }
	  }
	  
	  /**
	   * Acts only when the transaction structure traces instances for this data. It stores the
	   * size-limited exception message and error message on the invocation and adds the error text
	   * to the transaction's errors-seen set. A missing collect status is only warned about
	   * through sAgent.
	   */
	  public static void decorateTransactionsWithError(InvocationData data, String errMsg) {
	    Throwable error = data.getInvocationThrownException();
	    
	    WilyTransactionStructure tas = WilyTransactionStructure.getInstance();
	    if (tas.shouldTraceTransactionInstances(data)) {

	      if (error != null) {
	        data.put("Exception", InvocationData.limitSize(error.getMessage()));
	      }
	      String err = InvocationData.limitSize(errMsg);
	      data.put("Error Message", err);
	      
	      TransactionCollectStatus dataTcs = data.getTransactionCollectionStatus();
	      if (dataTcs != null) {
	    	  dataTcs.getErrorsSeenInThisTxn().add(err);
	      }
	      else {
	    	  IModuleFeedbackChannel feedback = sAgent.IAgent_getModuleFeedback();
			  feedback.warn(kModule, "decorateTransactionsWithError fails with null tcs. need to configure a tracer that creates tcs");
	      }
	      
	    }
	  }

	  /**
	   * The tracing decision uses data, but the properties and the errors-seen entry go onto
	   * topElement and its collect status.
	   */
	  public static void decorateTransactionsWithErrorOnOtherStackElement(InvocationData data, String errMsg, IStackElement topElement) {
		  	Throwable error = data.getInvocationThrownException();
		    
		    WilyTransactionStructure tas = WilyTransactionStructure.getInstance();
		    if (tas.shouldTraceTransactionInstances(data)) {

		      if (error != null) {
		        topElement.put("Exception", InvocationData.limitSize(error.getMessage()));
		      }
		      String err = InvocationData.limitSize(errMsg);
		      topElement.put("Error Message", err);
		      
		      TransactionCollectStatus topTcs = topElement.getTransactionCollectionStatus();
		      if (topTcs != null) {
		    	  topTcs.getErrorsSeenInThisTxn().add(err);
		      }
		      else {
		    	  IModuleFeedbackChannel feedback = sAgent.IAgent_getModuleFeedback();
				  feedback.warn(kModule, "decorateTransactionsWithErrorOnOtherStackElement fails with null tcs. need to configure a tracer that creates tcs");
		      }
		      
		    }
	  }
	  
	  /**
	   * A null element is ignored; otherwise the element's own subscribers are updated first, then
	   * the subscribers up its parent chain.
	   */
	  public static void incrementErrorMetric(IStackElement stackData) {

    if (stackData != null) {

      incrementSelfErrorMetric(stackData);

      incrementUpstreamErrorMetric(stackData);
    }
  }
	  
	  /**
	   * For each start cursor that has an error subscriber with a local repository, adds one
	   * update stamped with the element's finish time and hash code. Returns true if at least one
	   * repository was updated, and false when there are no cursors or none qualify.
	   */
	  public static boolean incrementSelfErrorMetric(IStackElement stackData) {
		    boolean incrementedSelfMetric = false;
		    // records the errors that happened in this element's own subtree (BlamePoint metrics)
		    
      for (int i = 0; i < stackData.getStartCursorsCount(); i++) {
        ITransactionElement te = stackData.getStartCursorAt(i);
        if (te == null) {
          continue;
        }
        IErrorSubscriber errSub = te.getErrorSubscriber();
        if (errSub == null) {
          continue;
        }
        IRepository sds = errSub.getLocalErrorRepository();
        if (sds == null) {
          continue;
        }
        int hashcode = stackData.hashCode();
        sds.update(BlamePointTracer.getIncreaser(), 0L, stackData.getWallClockFinishTime(), hashcode);
        incrementedSelfMetric = true;
      }
      return incrementedSelfMetric;
	  }
	  
	  /**
	   * Walks from the parent upward and updates only subscribers that opt into downstream errors,
	   * stamping them with the current clock rather than the element's finish time. Wrapped
	   * invocation elements are skipped and are not counted toward the depth guard.
	   */
	  public static void incrementUpstreamErrorMetric(IStackElement stackData) {
		    
		    // propagates the error to the subscribers up the parent chain
		    IStackElement cursorData = stackData.getParent();
		    
		    int stackRecursionCounter = 0;
		    
      while (cursorData != null) {

		      if (cursorData instanceof WrappedInvocationData) {
			        cursorData = cursorData.getParent();
			        continue;
		      }
	          for (Iterator it = cursorData.getStartCursorsIterator(); it.hasNext(); )
        {
          ITransactionElement te = (ITransactionElement)it.next();
          if (te == null)
          {
        	  continue;
          }
          IErrorSubscriber errSub = te.getErrorSubscriber();
          if (errSub == null)
          {
        	  continue;
          }
          if (errSub.subscribeToDownstreamErrors()) { 
          IRepository sds = errSub.getLocalErrorRepository();
          if (sds == null)
          {
        	  continue;
          }
          
          int hashcode = stackData.hashCode();
          sds.update(BlamePointTracer.getIncreaser(), 0L, MasterClock.currentTimeMillis(), hashcode );
          }
        }
		      
		      // The post-increment compares the old value, so the throw comes on the
		      // kMaxRecursive+2nd counted parent, after that level's subscribers were already
		      // updated; with kMaxRecursive 3, the fifth parent throws.
		      if (stackRecursionCounter++ > StackRecursionHelper.kMaxRecursive) {
			    	throw new TransactionTransitionException ("Exceeded depth of stack, most likely because the stack is corrupted.");
			    }
		      
		      cursorData = cursorData.getParent();
		    }
		    
			// For an InvocationData, each socket cursor registered for metric updates also gets an
			// error update at the current time.
			if(stackData instanceof InvocationData) {
			  	java.util.Iterator itr = ((InvocationData)stackData).getAppMapSocketCursorsForMetricUpdate();
			    if(itr != null) {
			      	while(itr.hasNext()) {
			        	SocketTransactionElement socketCursor = (SocketTransactionElement) itr.next();
			        	
			        	socketCursor.getErrorRepository().update(BlamePointTracer.getIncreaser(), 0L,
	  		    		  MasterClock.currentTimeMillis(), stackData.hashCode());
			      	}
			    }
			}
	  }
	  
	  /**
	   * Updates the frontend node's error repository directly, stamped with the element's finish
	   * time; the repository is not null-checked.
	   */
	  public static void incrementErrorMetric(WilyTransactionElement frontendNode, IStackElement stackData) {
		  
		    IRepository sds = frontendNode.getErrorsRepository();
		    int hashcode = stackData.hashCode();
		    sds.update(BlamePointTracer.getIncreaser(), 0L, stackData.getWallClockFinishTime(), hashcode);
	  }
	  
	  /**
	   * Starts the throttle at 10, the same as DefaultThrottle, until the registered property is
	   * read. The flag is set last, after registration with the configuration manager.
	   */
	  private static void initializeThrottle(IAgent agent, IModuleFeedbackChannel feedback) {
		    sThrottle = new Throttle(agent.IAgent_getCommonHeartbeat(), agent.IAgent_getModuleFeedback(), 10);
		    IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		    cm = agent.IAgent_getConfigurationManager();
	        throttleValue = new PositiveIntegerConfigurationProperty(
	                            kThrottleKey, 
	                            new Integer(DefaultThrottle), 
	                            "Hot_Property_Configuration_Property", 
	                            null, 
	                            true, 
	                            true, 
	                            feedback, 
	                            ErrorFeature.kModule, 
	                            localizer); 

			cm.add(throttleValue);
			throttleInitialized = true;
	  }

	  /**
	   * Resolves the named agent metric, of the numeric type given here, and keys a new shared
	   * repository by it in the global gatherer. If a repository was already registered for that
	   * key, the existing one is updated instead, so every caller with the same metric name adds
	   * to one counter. The update carries the element's start and finish times.
	   */
	  public static void createAndUpdateErrorRepository(String metricName, DataAccumulatorFactory dataAccumulatorFactory, IStackElement stackData, IAgent agent) {
		  AgentMetric errorsPerIntervalMetric = RepositoryFactory.unSafeGetMetricOfType(agent, metricName,
		                                    8194,
                                            "Invalid Names:" + "Invalid name given for a long interval counter metric");
		  
	      AAgentMetricArray errorsPerIntervalMetricArray = AAgentMetricArray.getInstance(errorsPerIntervalMetric);
	      
	      IRepository newErrRep = new SharedDataStructure2(CountMetricGathererWrapper.getFactory(true));
	      
	      WilyTransactionStructure.getInstance();
	      
	      IRepository prevErrRep = WilyTransactionStructure.putIntoGlobalGathererIfAbsent(errorsPerIntervalMetricArray,
	    		  newErrRep);
	      
	      if (prevErrRep != null) {
	    	  newErrRep = prevErrRep;
	      }
	      
	      newErrRep.update(BlamePointTracer.getIncreaser(), 0L, stackData.getWallClockStartTime(), stackData.getWallClockFinishTime());
	      
	  }
	  
	  /**
	   * Deduplicates errors within the current transaction through its errors-seen cache, after
	   * the ignore list is checked. With both a throwable and a message, either one already seen
	   * rejects the error, and a new error adds both. With only a message, the result is whether
	   * the message was newly added. With no message the error always qualifies, even if a
	   * throwable is given. Example: (e, "X: boom") first gives true; a new throwable with the
	   * same text then gives false.
	   */
	  public static boolean evalErrorQualificationForCurrTxn(IAgent agent, Throwable error, String errMsg) {
		  HashSet errorCache = VirtualStack.getTransactionCache().getErrorsSeenInThisTxn();
		  if( !bIsMaxUniqueErrCountInitialized) {
			  initializeErrorCount(agent);
		  }

		  if (ErrorReportingService.shouldIgnore(errMsg)) {
			  return false;
		  }
		  
		  if (error != null && errMsg != null) {
			  if (errorCache.contains(error) || errorCache.contains(errMsg)) {
				  return false;
			  } else {
				  errorCache.add(error);
				  errorCache.add(errMsg);
				  return true;
			  }
		  } else if (errMsg != null) {
			  if (errorCache.contains(errMsg)) {
				  return false;
			  } else {
				  return errorCache.add(errMsg);
			  }
		  } else {
			  return true;
		  }
	  }
	  
	  /**
	   * Registers the max-count hot property with the configuration manager and copies its current
	   * value into sMaxErrorCacheSize before setting the flag.
	   */
	  private static void initializeErrorCount(IAgent agent) {
		  ConfigurationManager localCm = agent.IAgent_getConfigurationManager();
		  sMaxUniqueErrCountInTxnProperty = new PositiveIntegerConfigurationProperty(
		                                      kMaxUniqueErrorInTxnKey, 
		                                      new Integer(sDefaultUniqueMaxErrCount), 
		                                      "Hot_Property_Configuration_Property", 
		                                      null, 
		                                      true, 
		                                      true, 
		                                      agent.IAgent_getModuleFeedback(),
		                                      ErrorFeature.kModule, 
		                                      agent.IAgent_getStringLocalizer()); 
		  localCm.add(sMaxUniqueErrCountInTxnProperty);
		  sMaxErrorCacheSize = ((Integer)sMaxUniqueErrCountInTxnProperty.getValue()).intValue();
		  bIsMaxUniqueErrCountInitialized = true;
	  }


	  /**
	   * Message-only variant: the tracing decision and all decoration use topElement, and no
	   * exception property is written.
	   */
	  private void decorateTransactionsWithErrorOnOtherStackElement(String errMsg, IStackElement topElement) {
		  
		    WilyTransactionStructure tas = WilyTransactionStructure.getInstance();
		    if (tas.shouldTraceTransactionInstances(topElement)) {

		      if (topElement != null) {
		        String err = InvocationData.limitSize(errMsg);
		        topElement.put("Error Message", err);		      
		        TransactionCollectStatus topTcs = topElement.getTransactionCollectionStatus();
		        if (topTcs != null) {
		    	  topTcs.getErrorsSeenInThisTxn().add(err);
		        }
		        else {
		    	  IModuleFeedbackChannel feedback = sAgent.IAgent_getModuleFeedback();
				  feedback.warn(kModule, "decorateTransactionsWithErrorOnOtherStackElement fails with null tcs. need to configure a tracer that creates tcs");
		        }
		      }		      
		    }
	  }

	  /**
	   * Always builds the snapshot from the virtual stack on the current thread with no throwable,
	   * skipping the deep-instrumentation path.
	   */
	  private void constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(String errorMessage, IAgent agent,
			IStackElement topElement) { 
		  
		  if (shouldPassThisErrorForSnapshot(errorMessage, agent)) {
			  
			  boolean isDebugEnabled = agent.IAgent_getModuleFeedback().isDebugEnabled();
			  IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
			  TransactionComponentData tcdata = null;
			  tcdata =  VirtualStackFeatureHelper.getTransactionSnapshotFromStack(topElement, 
					  Thread.currentThread(), null, errorMessage);
			  if (tcdata != null) {
				  agent.IAgent_queueEvent(tcdata);
			  } else if (isDebugEnabled) {
				  feedback.debug(kModule, "constructAndSendErrorSnapshotToServer failed since the error snapshot was null");
			  }
		  }		
	  }

/**
 * Only errors that are new for the transaction are handled. If the virtual stack is empty, nothing
 * is decorated, sent or counted, yet true is still returned. Only the upstream error metric is
 * bumped here, not the element's own subscribers.
 */
@Override
public boolean flagErrorInManagedApplication(String errorMessage)
{
	
	boolean result = false;
	// creating error caches
	if (evalErrorQualificationForCurrTxn(ErrorFeature.sAgent, null, errorMessage))
	{
		// if error is adjudged unique i.e we are not facing the
		// same error from the txn
		IStackElement topElement = VirtualStack.peek();
		if (topElement != null)
		{
			decorateTransactionsWithErrorOnOtherStackElement(errorMessage, topElement);
			constructAndSendErrorSnapshotToServerWithOtherStackElementOnTop(errorMessage, ErrorFeature.sAgent, topElement);
			incrementUpstreamErrorMetric(topElement);
		}
		result = true;
	}

	
	return result;
}

	/**
	 * Registers the max-count property on first call, so the value returned reflects the
	 * configuration at that time.
	 */
	public static int getMaxErrorCacheSize(IAgent agent) {
		if( !bIsMaxUniqueErrCountInitialized) {
			initializeErrorCount(agent);
		}
		return ErrorFeature.sMaxErrorCacheSize;
	}

	/**
	 * Stores the agent before registering the instance, because the registered feature reads
	 * sAgent when errors are flagged.
	 */
	public static void startErrorFeature(IAgent agent)
	{
		ErrorFeature.sAgent = agent;
		ErrorSnapshotFeatureFactory.setAgent(agent);
		CommonFeatureHelper.registerFeature(new ErrorFeature());
	}

	@Override
	public String getFeatureKey()
	{
		return "ErrorFeature";
	}

}
