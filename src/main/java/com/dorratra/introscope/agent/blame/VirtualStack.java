/*
 * Keeps a virtual call stack for transaction blame tracking. Each thread, or each external id a
 * thread has switched to, gets a VirtualStackCursor that holds the top stack element, a decoration
 * map of extra parameters and callbacks, and a TransactionCache of per-transaction state. New-API
 * tracers push and pop InvocationData directly. Legacy callers go through the IBlameStack_
 * methods, which wrap component names in VirtualElement objects and submit start and end
 * transitions to WilyTransactionStructure. When the element being popped is the root, the
 * transaction ends and the cursor and cache are reset. A separate AppMapCursor chains
 * InvocationData together with their cross-correlation providers.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.correlation.ICrossProcessCallback;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.feature.StallFeatureBase;
import com.dorratra.introscope.agent.feature.StallPoint;
import com.dorratra.introscope.agent.filter.FilterController;
import com.dorratra.introscope.agent.remote.RemoteThread;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.trace.AbortedStackElement;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.StartTransactionStackElement;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.cas.IBlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelperProvider;
import com.dorratra.introscope.agent.trace.cas.IIntegerFluctuatingCounterDataAccumulatorWrapper;
import com.dorratra.introscope.agent.trace.cas.INotAnOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IOldModeStallSubscriber;
import com.dorratra.introscope.agent.trace.cas.IPlaceholderElement;
import com.dorratra.introscope.agent.trace.cas.IRepository;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.IThreadLocalObjectFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementCallbackOnRecursion;
import com.dorratra.introscope.agent.trace.cas.ITransactionElementProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstance;
import com.dorratra.introscope.agent.trace.cas.ITransactionInstanceProvider;
import com.dorratra.introscope.agent.trace.cas.StackRecursionHelper;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.cas.UpdaterFactory;
import com.dorratra.introscope.agent.trace.hc2.BlamePointTracer;
import com.dorratra.introscope.agent.trace.hc2.SocketTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.TransactionHarvestHelper;
import com.dorratra.introscope.agent.trace.hc2.WilyEndTransactionInstance;
import com.dorratra.introscope.agent.trace.hc2.WilyStartTransactionInstance;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionElement;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.agent.bizdef.IBizTrx;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.CacheHashSet;
import com.dorratra.util.adt.WeakIdentityHashMap;
import com.dorratra.util.adt.WeakWeakIdentityHashMap;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * Instances hold no stack state of their own beyond setting the shared agent. Every stack
 * operation resolves the caller's cursor through getStack, so all instances work on the same
 * per-thread and per-external-id stacks.
 */
public class VirtualStack implements IBlameStack, IBoundaryBlameStackHelperProvider, ITransactionCacheProvider, ITransactionCacheProviderFactory
{
	/**
	 * The static initializers of TransactionCache and VirtualStackCursor read this field. A
	 * VirtualStack must therefore be constructed before either nested class is first used, or
	 * those initializers dereference null.
	 */
	volatile static IAgent fAgent;
    private static final Module kModule = new Module("VirtualStack");
    /**
     * Set by giveMixedModeWarning, so the block of legacy-API warnings is logged on the first
     * legacy call rather than on every one.
     */
    private static volatile boolean sIsMixedModeWarningGiven = false;
    /**
     * Stateless callback shared by all threads. isTxnAbortedDueToInvalidCursor passes it to
     * StackRecursionHelper while walking a cursor's parents.
     */
    private final static TxnElementRecursionHelper kTxnElementRecusrsionHelper = new TxnElementRecursionHelper();
	
    private static final class TxnElementRecursionHelper implements ITransactionElementCallbackOnRecursion
    {
        /**
         * Returns true for a null element. For an invalid element it first marks the current
         * thread's transaction aborted and then returns true. A valid element returns false.
         */
        public boolean doOnElement(ITransactionElement pivot)
        {
            if (pivot==null)
            {
                return true;
            }
            else   if (pivot.isNotValid())
            {
                abortTransaction();
                return true;
            }
            else
            {
                return false;
            }
        }
    }

    /**
     * Limits the number of stack elements remembered per caller in a transaction.
     */
	public static class MaxStackElementsCallerHasSeenProperty
	extends IntegerConfigurationProperty
	{
	    /**
	     * Holds the last value passed to set. It is read once, just after registration, to seed
	     * TransactionCache.sMaxCallerHasSeenStackElements.
	     */
	    volatile int value;
	    private MaxStackElementsCallerHasSeenProperty(IAgent agent)
	    {
	        // Default of 20. set casts the new value to Integer, so the configured value must
	        // arrive as an Integer.
	        super ("wily.TransactionCache.maxCallerHasSeenStackElements", new Integer(20), agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
	    }
	    
	    public void set(Object newValue) 
	    {
	        value = ((Integer) newValue).intValue();
	    }
	}
	
	public static class MaxInvocationDatasFromWebServicesProperty
		extends IntegerConfigurationProperty
	{
	    volatile int value;
	    private MaxInvocationDatasFromWebServicesProperty(IAgent agent)
	    {
	        // Default of 20. The value read after registration seeds
	        // TransactionCache.sMaxInvocationDatasFromWebServices.
	        super ("wily.TransactionCache.maxInvocationDatasFromWebServices", new Integer(20), agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
	    }
	    
	    public void set(Object newValue) 
	    {
	        value = ((Integer) newValue).intValue();
	    }
	}
	
	
	/**
	 * Holds the state of the transaction currently running on one cursor: root element, first
	 * transaction element, frontend and backend boundary strings, abort flag, collect status and
	 * filters, stall point, and bounded caches of DB connections, errors, web-service invocation
	 * datas and caller-seen elements. clear resets it between transactions.
	 */
	public static class TransactionCache implements ITransactionCache, IBoundaryBlameStackHelper
	{
		/**
		 * Static, so the limit applies to every cache at once. putInCache treats zero or less as
		 * caching disabled.
		 */
		static int sMaxDBConnections = 100;
		/**
		 * Copied once from the property's value when the class initializes.
		 * hasCallerSeenStackElement reads this copy; zero or less means no limit.
		 */
		static int sMaxCallerHasSeenStackElements;

		/**
	     * Limits the number of DB connections cached per transaction.
	     */
	    static class MaxDBConnectionsProperty
	    extends PositiveIntegerConfigurationProperty
	    {
	    	private MaxDBConnectionsProperty(IAgent agent)
	        {
	            super ("wily.TransactionCache.maxDBConnections", new Integer(100), agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
	        }
	        
	        /**
	         * Negative values are rejected with a debug message and leave the previous limit in
	         * place. Zero is accepted and turns DB-connection caching off in putInCache.
	         */
	        public void set(Object newValue) 
	        {
	            int value = ((Integer) newValue).intValue();
	            if ( value < 0 )
	            {
	            	fAgent.IAgent_getModuleFeedback().debug("Invalid value set for the property wily.TransactionCache.maxDBConnections. Hence ignoring the value");
	            	return;
	            }
	            else {
		            sMaxDBConnections = value;		
	            	
	            }
	        }
	    }
	    
	    static {
			ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
			MaxDBConnectionsProperty maxElements = new MaxDBConnectionsProperty (fAgent);
		    cm.add (maxElements, true);
		    sMaxCallerHasSeenStackElements = initializeMaxStackElementsCallerHasSeen ();
			sMaxInvocationDatasFromWebServices = initializeMaxInvocationDatasFromWebServices();
	    }
	    
		/**
		 * Registers the property with the configuration manager and returns whatever value it
		 * holds right after registration.
		 */
		static int initializeMaxStackElementsCallerHasSeen ()
	    {
	        
		    ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
		    MaxStackElementsCallerHasSeenProperty maxElements = new MaxStackElementsCallerHasSeenProperty (fAgent);
		    cm.add (maxElements, true);
		    return maxElements.value;
	    }
		/**
		 * Maps each caller object to the stack element it was last handed.
		 * hasCallerSeenStackElement uses it to report repeats, and the map is emptied when it
		 * grows past sMaxCallerHasSeenStackElements.
		 */
		WeakWeakIdentityHashMap fCallerHasSeenStackElementMap = new WeakWeakIdentityHashMap(4);
		private Runnable fThread;
        private IStackElement fRoot;
        public boolean fHasAlreadyCheckedAppMapLazyName;
        
        /**
         * t is null for thread-local cursors and is a RemoteThread for external-id cursors. The
         * stall point and hash code are derived from t here. The error set's capacity is capped by
         * ErrorFeature's maximum error cache size.
         */
        public TransactionCache(Runnable t)
        {
        	fThread = t;
            initializeStallPoint();
            initializeHashCode();
            fInvocationDataThreadLocal = new InvocationData.InvocationDataThreadLocal();
            fErrorsSeenInThisTxn = new CacheHashSet (2, ErrorFeature.getMaxErrorCacheSize(fAgent));
        }

        /**
         * With no runnable, the hash comes from the thread running the constructor. For a
         * thread-local cursor that is the owning thread, because ThreadLocal.initialValue runs on
         * the thread calling get.
         */
        private void initializeHashCode()
        {
            if (fThread == null)
            {
                hashcode = Thread.currentThread().hashCode();
            }
            else   
            {
                hashcode = fThread.hashCode();
            }
        }

        public Runnable getThread()
        {
        	return fThread;
        }
        
        /**
         * Only replaces the reference. The hash code and stall point keep the values the
         * constructor computed from the earlier runnable.
         */
        public void setThread(Runnable t)
        {
        	fThread = t;
        }
        
        private void initializeStallPoint()
        {
            fStallPoint = StallFeatureBase.initializeStallPoint(fThread);
        }


        /**
         * Resets the cache for the next transaction on the same cursor. The stall point is rebuilt
         * only when the ending transaction was aborted, so the abort check must run before
         * setNotAborted clears the flag. The collect status is reset through FilterController, and
         * it is taken from the calling thread's current cache.
         */
        public void clear()
        {
            fHasAlreadyCheckedAppMapLazyName = false;
            isDownstreamServletTracing = true;
            isServletTracingInProgress = false;
            fServletStackDepthValue = 0;
            fBackendsFoundSoFar = 0;
            fRoot = null;
            fFirstElement = null;
            fBizTrx = null;
            fCache.clear();

            if (fErrorsSeenInThisTxn.size() > 0)
            {
                fErrorsSeenInThisTxn.clear();
            }
            
            if (isTransactionAborted())
            {
            	initializeStallPoint ();
            }
            
            setNotAborted ();
            
            TransactionCollectStatus tcs = VirtualStack.getTransactionCollectStatus();
            if (tcs != null)
            {
            	FilterController.resetTransactionCollectStatusValues(tcs,false,false,0);
            }
            // trimToSize gives back capacity that a long transaction grew, so the list reused for
            // the next transaction starts small again.
            transactionInstanceList.clear();
            transactionInstanceList.trimToSize();
            fFrontendString = null;
            fBackendString = null;
            fServletSupport = null;
            fCorrelationIdWasInvoked = false;
            
            if (fInvocationDatasFromWebServices.size() > 0)
            {
                fInvocationDatasFromWebServices.clear();
            }
            
            fTriggerHeadFilterPass = false;
            // Forgets what every caller has seen, so peekIfNew reports the first element of the
            // next transaction as new.
            fCallerHasSeenStackElementMap.clear();
            fAutoTCS = null;

        }
		

		/**
		 * Defaults to true; disableDownstreamServletTracing and enableDownstreamServletTracing
		 * toggle it, and clear restores true.
		 */
		private boolean isDownstreamServletTracing = true;
        private boolean isServletTracingInProgress;
		/**
		 * Nesting counter kept by incrementStackDepth and decrementStackDepth; nothing here stops
		 * it from going negative.
		 */
		private int fServletStackDepthValue;
        private int fBackendsFoundSoFar;
		/**
		 * Start and end transaction instances are appended here by
		 * ADefaultTransactionInstanceProvider. A start instance's index is stored on its stack
		 * element and read back at end time, so entries may only be appended while a transaction
		 * is open, never removed or reordered.
		 */
		public final ArrayList transactionInstanceList = new ArrayList(16);
		/**
		 * DB connection cache, bounded by sMaxDBConnections through putInCache. The whole map is
		 * dropped when the limit is reached.
		 */
		private final WeakIdentityHashMap fCache = new WeakIdentityHashMap(4);
        private final HashSet fErrorsSeenInThisTxn;
        private IBizTrx fBizTrx;
        private boolean fAborted = false;
		public Object startComponent;
		private ITransactionElement fFirstElement;
		private boolean fVirtualElementEndedTxn = false;
		TransactionCollectStatus tcs;
		private Map.Entry[] fPendingFilterArray = null;
		private Object[] fPendingFilterStatusArray = null;
		private ITransactionTraceFilter[] fTailFilterArray = null;
		private StallPoint fStallPoint;
		private int hashcode;
		/**
		 * When set, the boundary setters and unsetters delegate to it. When null, they only record
		 * the boundary strings locally.
		 */
		private volatile BoundaryBlameStack fBoundaryBlameStack;
		private String fFrontendString;
		private String fBackendString;
		private final InvocationData.InvocationDataThreadLocal fInvocationDataThreadLocal;
		private boolean fCorrelationIdWasInvoked;
		private AutoTracingCollectStatus fAutoTCS;
		
        /**
         * Same pattern as initializeMaxStackElementsCallerHasSeen: register the property, then
         * return its current value.
         */
        static int initializeMaxInvocationDatasFromWebServices ()
	    {
	        
		    ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
		    MaxInvocationDatasFromWebServicesProperty maxInvocationDatas = new MaxInvocationDatasFromWebServicesProperty(fAgent);
		    cm.add (maxInvocationDatas, true);
		    return maxInvocationDatas.value;
	    }

		
		/**
		 * InvocationData waiting to be told about a new cross correlation. Capacity starts at one
		 * because most transactions add none.
		 */
		private List fInvocationDatasFromWebServices = new ArrayList(1);
		private InvocationData.ServletSupportClass fServletSupport;
		static int sMaxInvocationDatasFromWebServices;
        private boolean fCrossProcessElementEndedTxn = false;
		private boolean fTriggerHeadFilterPass;
		
		public boolean isfTriggerHeadFilterPass()
		{
			return fTriggerHeadFilterPass;
		}

		public void setfTriggerHeadFilterPass(boolean fTriggerHeadFilterPass)
		{
			this.fTriggerHeadFilterPass = fTriggerHeadFilterPass;
		}		

		public boolean isVirtualElementEndedTxn()
        {
        	return fVirtualElementEndedTxn;
        }

        public void setfVirtualElementEndedTxn(boolean virtualElementEndedTxn)
        {
        	fVirtualElementEndedTxn = virtualElementEndedTxn;
        }

		public void disableDownstreamServletTracing()
		{
		    isDownstreamServletTracing = false;
		}
		
		public void enableDownstreamServletTracing()
		{
		    isDownstreamServletTracing = true;
		}
		
		public boolean isDownstreamServletTracing()
		{
		    return isDownstreamServletTracing;
		}
		public void clearServletTracingInProgress()
        {
            isServletTracingInProgress = false;   
        }
		
		public void setServletTracingInProgress()
        {
            isServletTracingInProgress = true;
        }
		
		public boolean isServletTracingInProgress()
		{
		    return isServletTracingInProgress;
		}
		
        public int getStackDepthValue()
        {
            return fServletStackDepthValue;
        }

        public void incrementStackDepth()
        {
            fServletStackDepthValue++;
        }

        public void decrementStackDepth()
        {
            fServletStackDepthValue--;
        }

        public void setRoot(IStackElement root)
		{
			this.fRoot = root;
		}

        public IStackElement getRoot()
		{
		    return fRoot;
		}

        public void increaseBackendCount()
        {
        	fBackendsFoundSoFar++;
        }
        
        public void decreaseBackendCount()
        {
        	fBackendsFoundSoFar--;
        }
        
        public int getBackendsFoundSoFar()
        {
        	return fBackendsFoundSoFar;
        }

        public IBizTrx getBizTrx() {
        	return fBizTrx;
        }

        public void setBizTrx(IBizTrx bizTrx) {
        	this.fBizTrx = bizTrx;
        }
        
        public HashSet getErrorsSeenInThisTxn()
        {
        	return fErrorsSeenInThisTxn;
        }

        public List getTransactionInstanceList() {
        	return transactionInstanceList;
        }

        public boolean isTransactionAborted()
        {
        	return fAborted;
        }
   
        public void setAborted()
        {
            fAborted = true;
        }
        
        public void setNotAborted()
        {
        	fAborted = false;
        }
        
        /**
         * Returns the previous value for the key, as Map.put does. When caching is disabled by a
         * limit of zero or less, nothing is stored and the given value itself is returned. Example
         * with a limit of 100: a put that finds 100 entries clears them all, then stores the new
         * one, leaving one entry.
         */
        public Object putInCache(Object key, Object value)
        {
            if (sMaxDBConnections <= 0)
            {
                return value;
            }
            if (fCache.size() >= sMaxDBConnections )
            {
                if (fAgent.IAgent_getModuleFeedback().isDebugEnabled())
                {
                    fAgent.IAgent_getModuleFeedback().debug(kModule, "Clearing TransactionCache.fCache which has " + fCache.size() + " elements. Maximum number of connections cached are: " + sMaxDBConnections);
                }
                fCache.clear();
            }
            return fCache.put(key, value);
        }
        
        public Object getFromCache(Object key)
        {
        	return fCache.get(key);
        }

		public TransactionCollectStatus getTransactionCollectionStatus() {
			return tcs;
		}

		/**
		 * tcs must be non-null. It is linked back to this cache before being stored.
		 */
		public void setTransactionCollectStatus(TransactionCollectStatus tcs) {
			tcs.setTransactionCache(this);
			this.tcs = tcs;
		}

		public void setStartTransactionElement(ITransactionElement fFirstElement) {
			this.fFirstElement = fFirstElement;
		}

		public ITransactionElement getStartTransactionElement() {
			return fFirstElement;
		}

		public Map.Entry[] getPendingFilterArray () 
		{
			return fPendingFilterArray;
		}

		public Object[] getPendingFilterStatusArray () 
		{
			return fPendingFilterStatusArray;
		}

		public void setPendingFilterArray (Map.Entry[] pendingFilterArray, Object[] pendingFilterStatusArray) 
		{
			fPendingFilterArray = pendingFilterArray;
			fPendingFilterStatusArray = pendingFilterStatusArray;
		}

		public ITransactionTraceFilter[] getfTailFilterArray() {
			return fTailFilterArray;
		}

		public void setfTailFilterArray(ITransactionTraceFilter[] fTailFilterArray) {
			this.fTailFilterArray = fTailFilterArray;
		}
		
		public IStallPoint getStallPoint()
		{
			return fStallPoint;
		}
		
		public int getThreadHashCode()
		{
			return hashcode;
		}
		
		public void setBoundaryBlameStack (BoundaryBlameStack boundaryBlameStack)
        {
        	fBoundaryBlameStack = boundaryBlameStack;
        }
		
		/**
		 * Records the frontend without consulting the boundary blame stack, unlike
		 * setFrontBoundary. The vetoed-error check in setFrontBoundary compares against this
		 * value.
		 */
		public void signalNewFrontend (String fHeadNode)
        {
            fFrontendString = fHeadNode;
        }
        
		public void signalNewBackend (String fEndNode)
        {
            fBackendString = fEndNode;
        }
		
		/**
		 * With a boundary blame stack attached, the frontend is passed to it. When the frontend
		 * equals the one already signalled, it is also registered as vetoed for errors. frontend
		 * must then be non-null. Without a boundary stack the string is simply stored.
		 */
		public void setFrontBoundary(String frontend)
        {
        	if (fBoundaryBlameStack != null)
        	{
        		fBoundaryBlameStack.setFrontBoundary(frontend);
        		if (frontend.equals(fFrontendString))
        		{
        			fBoundaryBlameStack.addVetoedFrontendInErrors(frontend);
        		}
        	}
        	else
        	{
        		fFrontendString = frontend;
        	}
        }
        
        /**
         * Mirrors setFrontBoundary for the backend. backend must be non-null when a boundary stack
         * is attached.
         */
        public void setEndBoundary(String backend)
        {
        	if (fBoundaryBlameStack != null)
        	{
        		fBoundaryBlameStack.setEndBoundary(backend);
        		if (backend.equals(fBackendString))
        		{
        			fBoundaryBlameStack.addVetoedBackendInErrors(backend);
        		}
        	}
        	else
        	{
        		fBackendString = backend;
        	}
        }
        
        /**
         * The vetoed frontend is removed only when no frontend string is currently signalled.
         * Without a boundary stack the local frontend string is cleared whatever frontend is
         * passed.
         */
        public void unsetFrontBoundary (String frontend)
        {
        	if (fBoundaryBlameStack != null)
        	{
        		fBoundaryBlameStack.unsetFrontBoundary(frontend);
        		if (fFrontendString == null)
        		{
        			fBoundaryBlameStack.removeVetoedFrontendInErrors();
        		}
        	}
        	else
        	{
        		fFrontendString = null;
        	}
        }
        
        /**
         * Mirrors unsetFrontBoundary for the backend side.
         */
        public void unsetEndBoundary (String backend)
        {
        	if (fBoundaryBlameStack != null)
        	{
        		fBoundaryBlameStack.unsetEndBoundary(backend);
        		if (fBackendString == null)
        		{
        			fBoundaryBlameStack.removeVetoedBackendInErrors();
        		}
        	}
        	else
        	{
        		fBackendString = null;
        	}
        }
        
        public String getFrontend()
        {
            return fFrontendString;
        }

        public String getBackend()
        {
            return fBackendString;
        }
		
        public void signalFrontendPopped (String fHeadNode)
        {
        	fFrontendString = null; 
        }
        
		public void signalBackendPopped (String fEndNode)
        {
            fBackendString = null;
        }
		
		/**
		 * True while a backend string is recorded, whether it was set by signalNewBackend or by
		 * setEndBoundary without a boundary stack.
		 */
		public boolean isInBackend()
		{
			if (fBackendString != null)
			{
				return true;
			}
			
			return false;
		}

		/**
		 * Does nothing when no boundary blame stack is attached, so errors are counted only for
		 * boundary-aware transactions.
		 */
		public void incrementErrorMetric()
        {
        	if (fBoundaryBlameStack != null)
        	{
        		fBoundaryBlameStack.noteBoundaryError();
        	}
        }
		
		public void setCorrelationIdWasInvoked()
		{
			fCorrelationIdWasInvoked = true;
		}
		
		public boolean isCorrelationIdWasInvoked()
		{
			return fCorrelationIdWasInvoked;
		}
		
		/**
		 * The list is cleared only once it holds more than the limit, and a limit of zero or less
		 * means no bound. Example with a limit of 20: the 21st add is allowed, and the next call
		 * sees 21 entries, clears them and adds, leaving one.
		 */
		public void addStackElementForNotificationOnCrossCorrelation(InvocationData data)
		{
			if (fInvocationDatasFromWebServices.size() > sMaxInvocationDatasFromWebServices && sMaxInvocationDatasFromWebServices > 0)
            {
				fAgent.IAgent_getModuleFeedback().debug(kModule, "Clearing TransactionCache.fInvocationDatasFromWebServices which has " + fInvocationDatasFromWebServices.size() + " elements, more than max allowed: " + sMaxInvocationDatasFromWebServices);
				fInvocationDatasFromWebServices.clear();
            }
			fInvocationDatasFromWebServices.add(data);
		}
		
        /**
         * Marks each queued InvocationData as having a new cursor, then empties the list and trims
         * its capacity. The key is not used. Entries must all be IStackElement because of the
         * cast.
         */
        public void notifyStackElementOfNewCrossCorrelation(Object key) 
		{
			for (Iterator i = fInvocationDatasFromWebServices.iterator() ; i.hasNext() ; )
			{
				IStackElement element = (IStackElement) i.next();
				if (element instanceof InvocationData)
				{
					((InvocationData) element).setHasNewCursor();
				}
			}
			fInvocationDatasFromWebServices.clear();
            ((ArrayList)fInvocationDatasFromWebServices).trimToSize();
		}

		
		
		public InvocationData.InvocationDataThreadLocal getInvocationDataThreadLocal ()
		{
			return fInvocationDataThreadLocal;
		}

        public boolean isCrossCorrelationElementEndedTxn()
        {
            return fCrossProcessElementEndedTxn;
        }

        public void setfCrossCorrelationElementEndedTxn(boolean crossCorrelationElementEndedTxn)
        {
            fCrossProcessElementEndedTxn = crossCorrelationElementEndedTxn;
        }
        
        /**
         * Records data as the latest element for caller and returns true only when that same
         * element was already recorded. Example: (c, A) returns false, (c, A) again returns true,
         * then (c, B) returns false. A null data returns false without recording. A limit of zero
         * or less disables clearing.
         */
        public boolean hasCallerSeenStackElement(final Object caller,final IStackElement data)
        {
            if (data == null)
            {
                return false;
            }
            
            if (fCallerHasSeenStackElementMap.size() > sMaxCallerHasSeenStackElements && sMaxCallerHasSeenStackElements > 0)
            {
                fAgent.IAgent_getModuleFeedback().debug(kModule, "Clearing TransactionCache.fCallerHasSeenStackElementMap which has " + fCallerHasSeenStackElementMap.size() + " elements, more than max allowed: " + sMaxCallerHasSeenStackElements);
                fCallerHasSeenStackElementMap.clear();
            }
            if (data == fCallerHasSeenStackElementMap.put(caller, data))
            {
                return true;
            }
            return false;
        }

        public int getSizeOfCallerHasSeenStackElementMap()
        {
            return fCallerHasSeenStackElementMap.size();
        }

		/**
		 * The first support object set wins. Later calls are ignored until clear resets the field
		 * to null.
		 */
		public void setServletSupport(InvocationData.ServletSupportClass servletSupport)
	    {
            if ( fServletSupport == null )
            {
                fServletSupport = servletSupport;
            }
	    }
	    
		public InvocationData.ServletSupportClass getServletSupport()
	    {
	        return fServletSupport;
	    }

		public AutoTracingCollectStatus getAutoTracingCollectStatus() {
			return fAutoTCS;
		}

		public void setAutoTracingCollectStatus(AutoTracingCollectStatus aTCS) {
			fAutoTCS = aTCS;
		}
        
	}

	
    /**
     * Extra parameters and parameter callbacks attached to one stack element through the cursor's
     * decoration map. addParameterCallbacks merges the parameters first and then runs the
     * callbacks.
     */
    static class StackDecoration
    {
        final ConcurrentHashMap parameters = new ConcurrentHashMap ();
        final ConcurrentLinkedQueue callbacks = new ConcurrentLinkedQueue ();
    }
	
	/**
	 * Head of one virtual stack. data is the top element, and lower elements are reached through
	 * getParent. The transaction cache is created with the cursor and reused across transactions
	 * through clear.
	 */
	static class VirtualStackCursor implements ITransactionCacheProvider
    {
	    public volatile boolean isCurrent;
	    /**
	     * Makes clampDecoration log at info level only the first time the decoration map is
	     * cleared; later clears log at debug until clear resets the flag.
	     */
	    volatile boolean decorationClampHit;
        volatile IStackElement data;
        /**
         * Keyed by stack element and bounded by sMaxDecorations: clampDecoration empties it whole
         * once it grows past that size.
         */
        final ConcurrentHashMap decoration = new ConcurrentHashMap ();
        final TransactionCache transactionCache;

        private VirtualStackCursor(Runnable t)
        {
            transactionCache = new TransactionCache(t);
        }

        public ITransactionCache getCurrentCache()
        {
            return transactionCache;
        }

		public IStackElement getTopOfStack() {
			return data;
		}

		/**
		 * Empties the cursor and its transaction cache. Unlike tearDownMe, it neither touches the
		 * stall point nor the app-map cursor.
		 */
		public void clear()
        {
            isCurrent = false;
            decorationClampHit = false;
            data = null;
            decoration.clear();
            transactionCache.clear();
        }
	    
        /**
         * Initialized when VirtualStackCursor first loads, which requires fAgent to be set. The
         * property default is 5000.
         */
        static int sMaxDecorations = initializeMaxDecorations ();
        
        static int initializeMaxDecorations ()
	    {
	        
		    ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
		    MaxDecorationsProperty maxDecorations = new MaxDecorationsProperty(fAgent);
		    cm.add (maxDecorations, true);
		    return maxDecorations.value;
	    }

    }

    
    public static class MaxDecorationsProperty
    extends IntegerConfigurationProperty
	{
		volatile int value;
        private MaxDecorationsProperty(IAgent agent)
        {
	    	super ("wily.VirtualStackCursor.maxDecorations", new Integer(5000), agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
	    }


        public void set(Object newValue)
        {
            value = ((Integer) newValue).intValue();
        }
	}
	

    /**
     * Separate stack of InvocationData for the app map. Each entry remembers the provider that was
     * current when it was pushed, so popAppMap can restore both the data and the provider.
     */
    public static class AppMapCursor
    {
        public volatile InvocationData data;
        public CrossCorrelationStringParameterProvider provider;

        public void clear()
        {
            data = null;
            provider = null;
            
        }
        
    }
    
    
    /**
     * Default per-thread cursor. A null runnable makes its cache take the owning thread's hash and
     * stall point.
     */
    private final static ThreadLocal sStack = new ThreadLocal ()
    {
		public VirtualStackCursor initialValue ()
		{
			return new VirtualStackCursor (null);
		}
    };
    
    private final static ThreadLocal sAppMapStack = new ThreadLocal ()
    {
		public AppMapCursor initialValue ()
		{
			return new AppMapCursor ();
		}
    };
    

    /**
     * Once true, getStack and getAppMapStack look at the thread's external id first. No method in
     * this class sets it back to false.
     */
    private volatile static boolean sUseExternalThreadId = false;
    
    /**
     * Per real thread: the external id it is currently acting for and the connection that id came
     * from.
     */
    static public class ExternalThreadIdThreadLocal
    {
        
        public String tid;
        public Object conn;
    }
    private final static ThreadLocal sExternalThreadId = new ThreadLocal ()
    {
		public ExternalThreadIdThreadLocal initialValue ()
		{
			return new ExternalThreadIdThreadLocal ();
		}
    };
    
    /**
     * State for one external id, shared by every real thread that switches to it. The cursors are
     * created lazily on first lookup, and tlo holds up to three objects from
     * getExternalThreadLocalObject.
     */
    private static final class ExternalThreadMapEntry
    {
        public VirtualStackCursor vc;
        public AppMapCursor ac;
        public Runnable thread;
        public Object connection;
        public Object[] tlo;
    }
    
    
    /**
     * Keyed by external id string and shared across all real threads. Entries leave it only
     * through clearExternalThread and invalidateThreadsFromConnection.
     */
    private final static Map sExternalThreadMap = new ConcurrentHashMap ();
    
    /**
     * In external mode with a non-empty id, the entry for that id is found or created and its
     * cursor is built lazily around the entry's RemoteThread. Two real threads that switch to the
     * same id therefore share one cursor. Otherwise, including an empty or null id, the
     * thread-local cursor is used.
     */
    private final static VirtualStackCursor getStack()
    {
        if (sUseExternalThreadId)
        {
            ExternalThreadIdThreadLocal etl = (ExternalThreadIdThreadLocal) sExternalThreadId.get();
            String tid = etl.tid;
            if (tid!=null && tid.length()>0)
            {
                ExternalThreadMapEntry e = (ExternalThreadMapEntry) sExternalThreadMap.get(tid);
                if (e==null)
                {
                    e = new ExternalThreadMapEntry ();
                    e.thread = new RemoteThread (tid);
                    e.connection = etl.conn;
                    sExternalThreadMap.put(tid, e);
                }
                if (e.vc==null)
                {
                    e.vc = new VirtualStackCursor(e.thread);
                    e.vc.getCurrentCache().setThread(e.thread);
                }
                return e.vc;
            }
        }
        return (VirtualStackCursor) sStack.get();
    }
    
    /**
     * Same resolution as getStack, applied to the app-map cursor. Either method may create the map
     * entry, and each fills in only its own cursor.
     */
    private final static AppMapCursor getAppMapStack()
    {
        if (sUseExternalThreadId)
        {
            ExternalThreadIdThreadLocal etl = (ExternalThreadIdThreadLocal) sExternalThreadId.get();
            String tid = etl.tid;
            if (tid!=null && tid.length()>0)
            {
                ExternalThreadMapEntry e = (ExternalThreadMapEntry) sExternalThreadMap.get(tid);
                if (e==null)
                {
                    e = new ExternalThreadMapEntry ();
                    e.thread = new RemoteThread (tid);
                    e.connection = etl.conn;
                    sExternalThreadMap.put(tid, e);
                }
                if (e.ac == null)
                {
                    e.ac = new AppMapCursor ();
                }
                return e.ac;
            }
        }
        return (AppMapCursor) sAppMapStack.get();
    }

    
    /**
     * Returns null when the thread has no external id, when no entry exists for it, or when idx is
     * outside 0 to 2. Otherwise the slot is filled from factory on first use and the same object
     * is returned afterwards. Unlike getStack it never creates the entry, and it does not check
     * sUseExternalThreadId.
     */
    public Object getExternalThreadLocalObject(int idx, IThreadLocalObjectFactory factory)
    {
        ExternalThreadIdThreadLocal etl = (ExternalThreadIdThreadLocal) sExternalThreadId.get();
        String tid = etl.tid;
        if (tid!=null && tid.length()>0)
        {
            ExternalThreadMapEntry e = (ExternalThreadMapEntry) sExternalThreadMap.get(tid);
            if (e==null)
            {
                return null;
            }
            if (e.tlo == null)
            {
                e.tlo = new Object[3];
            }
            if (idx>=e.tlo.length)
            {
                return null;
            }
            if (e.tlo[idx] == null)
            {
                e.tlo[idx] = factory.makeNewThreadLocalObject();
            }
            return e.tlo[idx];
        }
        return null;
    }
    
    
    public void setUseExternalThreadId()
    {
        sUseExternalThreadId = true;
    }

    
    public boolean isUseExternalThreadId()
    {
        return sUseExternalThreadId;
    }

    
    /**
     * An entry that already exists is reused whatever createIfNew says. An unknown id with
     * createIfNew gets a live entry bound to conn. An unknown id without it gets an entry whose
     * RemoteThread is already killed and has no connection, and false is returned. In every case
     * the calling thread is switched to id and conn.
     */
    public boolean setExternalThreadId(String id, Object conn, boolean createIfNew)
    {
        boolean retval = true;
        ExternalThreadMapEntry e = (ExternalThreadMapEntry) sExternalThreadMap.get(id);
        if (e==null)
        {
            if (createIfNew)
            {
                e = new ExternalThreadMapEntry ();
                e.thread = new RemoteThread (id);
                e.connection = conn;
                sExternalThreadMap.put(id, e);
            }
            else
            {
                e = new ExternalThreadMapEntry ();
                e.thread = new RemoteThread (id);
                ((RemoteThread)e.thread).kill();
                e.connection = null;
                sExternalThreadMap.put(id, e);
                retval = false;
            }
        }
        ExternalThreadIdThreadLocal etl = (ExternalThreadIdThreadLocal) sExternalThreadId.get();
        etl.tid = id;
        etl.conn = conn;
        return retval;
    }

    
    public int getExternalThreadCount()
    {
        return sExternalThreadMap.size();
    }
    
    
    /**
     * Aborts any transaction still open on the id's cursor, kills its remote thread and drops the
     * entry. The thread keeps its external id, so a later getStack in external mode creates a
     * fresh entry for that same id.
     */
    public void clearExternalThread()
    {
        ExternalThreadIdThreadLocal etl = (ExternalThreadIdThreadLocal) sExternalThreadId.get();
        ExternalThreadMapEntry ee = (ExternalThreadMapEntry) sExternalThreadMap.get(etl.tid);
        if (ee!=null && ee.vc!=null && ee.vc.data!=null)
        {
            WilyTransactionStructure.getInstance().abortTransaction(
                    new TransactionTransitionException(""), ee.vc.data);
        }
        if (ee!=null && ee.thread instanceof RemoteThread)
        {
            ((RemoteThread)ee.thread).kill();
        }
        sExternalThreadMap.remove(etl.tid);
    }

    
    /**
     * Only entries on the given connection have their transactions aborted, their remote threads
     * killed and are removed. Removal during iteration is allowed because the map is a
     * ConcurrentHashMap.
     */
    public void invalidateThreadsFromConnection(Object conn)
    {
        Iterator i = sExternalThreadMap.entrySet().iterator();
        while (i.hasNext())
        {
            Map.Entry e = (Map.Entry) i.next();
            ExternalThreadMapEntry ee = (ExternalThreadMapEntry) e.getValue();
            if (ee!=null)
            {
                // Connections are compared by reference, not with equals.
                if (ee.connection == conn)
                {
                    if (ee!=null && ee.vc!=null && ee.vc.data!=null)
                    {
                        // An open stack is aborted through the transaction structure at its top
                        // element, so the whole chain ends with it.
                        WilyTransactionStructure.getInstance().abortTransaction(
                                new TransactionTransitionException(""), ee.vc.data);
                    }
                    else if (ee.vc!=null)
                    {
                        // With no open stack data for the entry, the entry's own cache is marked
                        // aborted.
                        ee.vc.transactionCache.setAborted();
                    }
                }
            }
            if (ee!=null && ee.connection == conn && ee.thread instanceof RemoteThread)
            {
                ((RemoteThread)ee.thread).kill();
            }
            if (ee!=null && ee.connection == conn)
            {
                sExternalThreadMap.remove(e.getKey());
            }
        }
    }    
    
    
    /**
     * Every construction overwrites the shared static agent, so the most recent instance's agent
     * is the one all static code uses.
     */
    public VirtualStack(IAgent agent)
    {
        fAgent = agent;
    }
    

    /**
     * Uses data's own cursor when it has one, otherwise the calling thread's cursor. The test is
     * on the cursor's current top, not on data: true when that top's parent is a placeholder
     * element.
     */
    public static final boolean isParentDummyVirtualElement (InvocationData data) 
    {
    	 VirtualStackCursor cursor = (VirtualStackCursor) data.getVirtualCursor();
         
         if (cursor == null)
         {
             cursor = getStack();
         }
         if ( cursor.data != null &&
        		 cursor.data.getParent() != null &&
        		 cursor.data.getParent() instanceof DummyVirtualElement )
         {
        	 	return true;
         }
         return false;
    }
    /**
     * Pushes the wrapper without the parent check, root bookkeeping or start marker that
     * push(InvocationData) does, and returns the previous top as it is, null included.
     */
    private final static IStackElement push (final WrappedInvocationData wrappedData)
    {
        InvocationData data = wrappedData.getInvocationData();
        VirtualStackCursor cursor = (VirtualStackCursor) data.getVirtualCursor();
        
        if (cursor == null)
        {
            cursor = getStack();
        }
        
        if (cursor.transactionCache.isTransactionAborted ())
        {
            return AbortedStackElement.getInstance();
        }
        
        IStackElement previous = cursor.data;
        wrappedData.setParent(previous);
        cursor.data = wrappedData;
        if (WilyTransactionStructure.developmentDebug)
        {
        	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";"+"WrappedInvocationData "  + " Pushed to stack: " +data);
        }
        return previous;
    }

    /**
     * Returns AbortedStackElement, without pushing, while the transaction is aborted. Re-pushing
     * the current top skips setParent, so an element never becomes its own parent. The first
     * element on an empty stack becomes the root and is marked as having started the transaction.
     * The StartTransactionStackElement marker is returned in place of a null previous.
     */
    public final static IStackElement push (final InvocationData data)
    {
        VirtualStackCursor cursor = (VirtualStackCursor) data.getVirtualCursor();
        
        if (cursor == null)
        {
            cursor = getStack();
        }
        
        if (cursor.transactionCache.isTransactionAborted ())
        {
            return AbortedStackElement.getInstance();
        }
        
        IStackElement previous = cursor.data;
        
        
        if (previous == data || data.setParent(previous))
        {
            cursor.data = data;
            if (previous == null)
            {
                cursor.transactionCache.setRoot(data);
                data.setStartedTransaction();
            }
        }
        else
        {
            // The parent could not be set, so push a wrapper instead
            return push (new WrappedInvocationData(data));
        }
        if (WilyTransactionStructure.developmentDebug)
        {
        	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";"+"InvocationData "  + " Pushed to stack: " +data);
        }
        return previous == null ? StartTransactionStackElement.getInstance() : previous;
    }
    
    /**
     * Links data to the previous app-map top and provider unless data is already on top, which
     * would link it to itself. Then data and provider replace both fields.
     */
    public final static void pushAppMap (CrossCorrelationStringParameterProvider provider, final InvocationData data)
    {
        AppMapCursor cursor = getAppMapStack();
        
        InvocationData previous = cursor.data;
        CrossCorrelationStringParameterProvider previousProvider = cursor.provider;
        
        if (previous != data)
        {
            data.setAppMapParent(previousProvider, previous);
        }
        cursor.data = data;
        cursor.provider = provider;
    }

    private static void attemptIBlameStack_tearDown() {
		if ( fAgent != null )
			fAgent.IAgent_getComponentTracer().teardown();
	}
    
    
    /**
     * Resets the calling thread's virtual and app-map stacks, then tears down the agent's
     * component tracer if an agent is set.
     */
    public final static void tearDown()
    {
    	tearDownMe();
    	attemptIBlameStack_tearDown();
    }
    
    /**
     * data is cleared before removeStallPoint runs, so that call receives null as the element. The
     * decoration map, clamp flag, transaction cache and app-map cursor are all reset. The
     * per-transaction ended flags on the cache survive, because clear leaves them alone.
     */
    private final static void tearDownMe()
    {
        VirtualStackCursor cursor = getStack();
        cursor.data = null;
        StallFeatureBase.removeStallPoint (cursor.getCurrentCache().getStallPoint(), cursor.data);
        cursor.decoration.clear();
        cursor.decorationClampHit = false;
        cursor.transactionCache.clear();
        
        AppMapCursor appCursor = getAppMapStack();
        appCursor.data = null;
        appCursor.provider = null;

        if (WilyTransactionStructure.developmentDebug)
        {
        	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() +";" +"Virtual Stack has been reset ");
        }
    }

    /**
     * An element whose parent is itself is ignored. When a wrapper is on top, that wrapper is
     * popped instead, whichever data it wraps. Otherwise the top becomes data's parent without
     * checking that data was the top, so pops must mirror pushes. The parent inherits data's
     * current cursor. If that cursor is a placeholder, popPlaceholder is run as well.
     */
    public final static void pop (InvocationData data)
    {
        IStackElement parent = data.getParent();

        if (parent != data)
        {
            VirtualStackCursor cursor = (VirtualStackCursor) data.getVirtualCursor();
            
            if (cursor == null)
            {
                cursor = getStack();
            }
            
            IStackElement element = cursor.data;
            if (element != null && element instanceof WrappedInvocationData)
            {
                pop ((WrappedInvocationData) element);
                return;
            }
            
            cursor.data = parent;        
            if (parent != null)
            {
                if (parent != null)
                {
                    parent.setCursor(data.getCursor());
                }
                if ( parent.getCursor() instanceof IPlaceholderElement )
                {
                	popPlaceholder("end", ((IPlaceholderElement) parent.getCursor()).getProvider());
                }
            }
            if (WilyTransactionStructure.developmentDebug)
            {
            	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";"+"InvocationData "  + " Popped from stack: " +data);
            }
        }
    }

    /**
     * Same steps as pop(InvocationData), but the parent comes from the wrapper while the cursor is
     * taken from the wrapped data.
     */
    private final static void pop(final WrappedInvocationData wrappedData)
    {
        IStackElement parent = wrappedData.getParent();
        final InvocationData data = wrappedData.getInvocationData();

        if (parent != wrappedData)
        {
            VirtualStackCursor cursor = (VirtualStackCursor) data.getVirtualCursor();
            
            if (cursor == null)
            {
                cursor = getStack();
            }
            
            cursor.data = parent;        
            if (parent != null)
            {
                if (parent != null)
                {
                    parent.setCursor(data.getCursor());
                }
                if ( parent.getCursor() instanceof IPlaceholderElement )
                {
                	popPlaceholder("end", ((IPlaceholderElement) parent.getCursor()).getProvider());
                }
            }
            if (WilyTransactionStructure.developmentDebug)
            {
            	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";"+"WrappedInvocationData "  + " Popped from stack: " +data);
            }
        }
    }

    /**
     * Restores the previous data and provider saved by pushAppMap, but only when data is the
     * current top. An out-of-order pop changes nothing.
     */
    public final static void popAppMap(final InvocationData data)
    {
        AppMapCursor cursor = getAppMapStack();
        
        if (cursor.data == data)
        {
            cursor.data = data.getAppMapParent();
            cursor.provider = data.getCrossProcessStringParentProvider();
        }
    }

    /**
     * Returns the top only the first time a given caller sees that element, and null on repeats.
     * Example: a caller peeks twice while element A is on top and gets A, then null. After B is
     * pushed it gets B. An empty stack always yields null.
     */
    public final static IStackElement peekIfNew (Object caller)
    {
        VirtualStackCursor cursor = getStack();
        if (!((VirtualStack.TransactionCache) cursor.getCurrentCache()).hasCallerSeenStackElement(caller, cursor.data))
        {
            return cursor.data;
        }
        return null;
    }
    
    public final static IStackElement peek ()
    {
        return getStack().data;
    }
    
    public final static InvocationData peekAppMap ()
    {
        return getAppMapStack().data;
    }

    
    /**
     * Transaction element for legacy pushes. The component string is used as both key and
     * component name, blame status is 0, and every repository and metadata argument is null.
     */
    private static class WilyBridgeTransactionElement extends WilyTransactionElement
	{
	    private WilyBridgeTransactionElement(Object key, String componentName, int blameStatus, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start, Map agentMetrics, IRepository timerDataStructure, IRepository perIntervalDataStructure, IRepository concurrentInvocationDataStructure, IRepository errorsDataStructure, IRepository stallsDataStructure, ProbeInformation info, String nodeType, String ownerType, String appMapName, String btcMapName, String nodeLevel, String boundaryType)
        {
            super(key, componentName, blameStatus, isStartTrace, parent, previous, start, agentMetrics, timerDataStructure, perIntervalDataStructure, concurrentInvocationDataStructure, errorsDataStructure, stallsDataStructure, info, false, false, Long.MAX_VALUE);
        }

	    public WilyBridgeTransactionElement(String component, boolean isStartTrace, ITransactionElement parent, IBlameTransactionElement previous, IBlameTransactionElement start)
	    {
	        this(component, component, 0, isStartTrace, parent, previous, start, null, null, null, null, null, null, null, null, null, null, null, null, null);
	    }
	}
    /**
     * Element provider used by the legacy push and pop paths. getElement always returns null.
     * End-trace elements point at the data's start cursor, and start-trace elements link to the
     * previous blame point of the parent.
     */
    private static class ADefaultTransactionElementProvider implements ITransactionElementProvider
    {
    	final static ADefaultTransactionElementProvider kInstance = new ADefaultTransactionElementProvider();
    	
		public ITransactionElement getElement(Object key, ITransactionElement parent)
		{
			return null;
		}

		public ITransactionElement getElementOnEndTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement parent)
		{
		    return new WilyBridgeTransactionElement(key.toString(), false, parent, null, (IBlameTransactionElement) data.getStartCursorAt(tracerIndex));
		}

		public ITransactionElement getElementOnStartTrace(Object key, int tracerIndex, IStackElement data, ITransactionElement parent)
		{
		    return new WilyBridgeTransactionElement(key.toString(), true, parent, BlamePointTracer.getPreviousBlamePoint(parent), null);
		}
    }
    
    /**
     * Records instances in the calling thread's transactionInstanceList. A start appends a start
     * instance and stores its index on the data. An end reads that index back and appends an end
     * instance carrying the elapsed time. Example: a start made when the list holds 3 entries
     * stores 3, and the matching end reads entry 3. Start and end must therefore happen on the
     * same cursor.
     */
    private static class ADefaultTransactionInstanceProvider implements ITransactionInstanceProvider
    {
    	final static ADefaultTransactionInstanceProvider kInstance = new ADefaultTransactionInstanceProvider();
    	
		public void offerNewTransactionInstanceElementOnEndTrace(int tracerIndex, IStackElement data, ITransactionElement newElement)
		{
		    
		    List current = getStack().transactionCache.transactionInstanceList;
		    int position = data.getStartInstancePositionAt(tracerIndex);
		    // A negative stored position means no start instance was recorded, and then no end
		    // instance is added.
		    if (position >= 0)
		    {
			    WilyStartTransactionInstance start = (WilyStartTransactionInstance) current.get(position);
				ITransactionInstance instance = new WilyEndTransactionInstance (data.getWallClockElapsedTime(), newElement, start);
				current.add(instance);
		    }
		}

		public void offerNewTransactionInstanceElementOnStartTrace(int tracerIndex, IStackElement data, ITransactionElement newElement)
		{
		 	WilyStartTransactionInstance instance = new WilyStartTransactionInstance (data, newElement); 
		    List current = getStack().transactionCache.transactionInstanceList;
		    data.setStartInstancePositionAt(current.size(), tracerIndex);
		    current.add(instance);
		}

		/**
		 * Harvests the transaction now when its instances are to be traced. Otherwise the
		 * transaction is handed to the transaction cache.
		 */
		public void suggestEndTrace(int tracerIndex, IStackElement data, ITransactionElement newElement)
		{
		    if (WilyTransactionStructure.getInstance().shouldTraceTransactionInstances(data))
		    {
		        TransactionHarvestHelper.doHarvest(WilyTransactionStructure.getInstance(), data);
		    }
		    else
		    {
		        TransactionHarvestHelper.submitTransactionToCache(data);
		    }
		}

		public boolean isActive() 
		{
			return true;
		}
    }
    
    
    /**
     * Stack element created for a legacy component push. It holds one start cursor and one open
     * cursor, wall-clock times, stall state, socket cursors used for default-backend metrics, and
     * a small name/value store.
     */
    public static class VirtualElement implements IStackElement,IOldModeStallSubscriber
    {
    	private long fWallClockElapsedTime;
    	private long fWallClockFinishTime;
    	private final long fWallClockStartTime;
		private long fWallClockStartTransactionTime;
		private final IStackElement fParent;
		private final String fComponentName;
		private final Runnable fThread;
		String fstallDefaultBackendComponentName;
		private ITransactionElement fStartCursor;  // the start cursor that this element takes.
		private volatile ITransactionElement fCursor; // the current open cursor that this element has.
		private volatile boolean fIsStalled;
		private IInvocationDataParameterCallback fCallback;
		private int position;
		private final ITransactionCache fCache;
		private Set fSocketSet;
		private final BlameStackSnapshot snap;
		private volatile BlameStackSnapshot fUsedForStall;
		private Map fDataStorage = new HashMap (4);

		
		

    	/**
    	 * The thread is the current thread for a root element, and the parent's thread otherwise,
    	 * falling back to the current thread if the parent has none. A child starts with its
    	 * parent's open cursor. A time of -1 means not yet set. The blame snapshot is fixed from
    	 * whatever frontend is recorded at construction.
    	 */
    	private VirtualElement(String componentName, IStackElement parent, ITransactionCache cache)
    	{
    		fComponentName = componentName;
    		fParent = parent;
    		fCache = cache;
    		if (fParent == null)
    		{
    		    fThread = Thread.currentThread();
    		}
    		else
    		{
    		    Runnable t = fParent.getMyThread();
    		    if (t == null)
    		    {
    		        t = Thread.currentThread();
    		    }
    		    fThread = t;
                fCursor = fParent.getCursor();
    		}
    		fWallClockStartTime = MasterClock.currentTimeMillis();
    		fWallClockStartTransactionTime = -1;
    		fWallClockFinishTime = -1;
    		fWallClockElapsedTime = -1;
    		snap = computeSnapshot();
    	}
    	
    	/**
    	 * Empty unless a frontend is recorded. In that case the snapshot wraps just that frontend
    	 * name.
    	 */
    	private BlameStackSnapshot computeSnapshot()
    	{
		    BlameStackSnapshot result = BlameStackSnapshot.kEmptyBlameStackSnapshot;
		    if (fCache.getFrontend() != null)
    		result = BlameStackSnapshot.getBlameStackSnapshot(BlameStackSnapshot.kEmptyBlameStackSnapshot, fCache.getFrontend());
		    return result;
    	}
    	
        public Object get(String name) 
        {
            return fDataStorage.get(name);
        }
        
        public Object put(String name, Object value)
        {
            return fDataStorage.put(name, value);
        }
    	
    	public String getComponentName()
    	{
    		return fComponentName;
    	}
    	
    	public ITransactionElement getCursor()
    	{
    	    return fCursor;
    	}
    	
    	/**
    	 * Always yields exactly one cursor, which may be null before setStartCursor is called.
    	 */
    	public Iterator getStartCursorsIterator()
    	{
    	    return Arrays.asList(new ITransactionElement [] { fStartCursor }).iterator();
    	}
    	
    	public Runnable getMyThread()
    	{
    		return fThread;
    	}
    	
    	public IStackElement getParent()
    	{
    		return fParent;
    	}
    	
    	/**
    	 * tracerIndex is ignored because this element has a single start cursor.
    	 */
    	public ITransactionElement getStartCursorAt (int tracerIndex)
    	{
    	    return fStartCursor;
    	}
        
    	public int getStartCursorsCount()
    	{
    	    return 1;
    	}

    	/**
    	 * Computed once and cached. If the finish time is still unset, reading the elapsed time
    	 * fixes it at the current time. Example: start 1000, read at 1250, gives finish 1250 and
    	 * elapsed 250, and a later setWallClockFinishTime does not change the cached 250.
    	 * popFromOldAPI therefore sets the finish time before any elapsed read.
    	 */
    	public long getWallClockElapsedTime()
    	{
    		if (fWallClockElapsedTime<0)
    		{
    			fWallClockElapsedTime = this.getWallClockFinishTime() - this.getWallClockStartTime();
    		}
    		
    		return fWallClockElapsedTime;
    	}
    	
    	public long getWallClockFinishTime()
    	{
    		if (fWallClockFinishTime<0)
    		{
    			setWallClockFinishTime (MasterClock.currentTimeMillis());
    		}
    		
    		return fWallClockFinishTime;
    	}

    	public long getWallClockStartTime()
    	{
    		return fWallClockStartTime;
    	}
    	
    	public void setWallClockFinishTime(long value)
    	{
    		fWallClockFinishTime = value;
    	}
    	
    	public boolean hasInvocationThrownException()
    	{
    		return false;
    	}
    	
    	public boolean isStalled()
    	{
    		return fIsStalled ;
    	}
    	
    	public void unsetStalled()
    	{
    		fIsStalled = false;
    	}
    	
        public void setEndCursor (ITransactionElement cursor)
        {
            
        }
    	
        /**
         * Only cross-process callbacks are kept, and others are dropped silently. That is what
         * lets addParameterCallbacks cast without a check.
         */
        public void setParameterCallback (IInvocationDataParameterCallback invocationDataCallback)
        {
	    	if ( invocationDataCallback instanceof ICrossProcessCallback )
	    	{
	    		fCallback = invocationDataCallback;
	    	}
        }

        public void setStalled()
    	{  
    		fIsStalled = true;
    	}
    	
        public void addParameterCallbacks (Map parameters)
        {
        	if (fCallback != null)
        	{
        		ICrossProcessCallback callback = (ICrossProcessCallback) fCallback;
        		callback.IInvocationDataParameterCallback_addParameters (this, parameters);
        	}
        }
    	
    	public void setCursor(ITransactionElement cursor)
    	{
    		fCursor = cursor;
    	}
    	
        public void setStartCursor(ITransactionElement cursor)
        {
            fStartCursor = cursor;
        }
        
        /**
         * Only the first call records a time; later calls keep it.
         */
        public void markStartTransaction()
    	{
    		if (fWallClockStartTransactionTime < 0)
    		{
    			fWallClockStartTransactionTime = MasterClock.currentTimeMillis();
    		}
    	}

    	public boolean hasFrontBoundary() 
    	{
    		if (fCache.getFrontend() != null)
    		{
    			return true;
    		}
    		
    		return false;
    	}

    	public ITransactionElement getLastFrontendCursor() 
    	{
    		return null;
    	}
    	
    	public void setLastFrontendCursor(ITransactionElement frontendCursor) 
    	{
    		return;
    	}
    	
    	/**
    	 * One stored position whatever tracerIndex is, matching the single start cursor.
    	 */
    	public void setStartInstancePositionAt(int pos, int tracerIndex)
    	{
    		this.position = pos;
    	}
    	
    	public int getStartInstancePositionAt(int tracerIndex)
    	{
    		return this.position;
    	}

		public Map getParameterCallbacks (Map parameters)
		{
			addParameterCallbacks(parameters);
			return parameters;
		}
		
		/**
		 * Reads the calling thread's cache through getStack, not fCache, so it must be called on
		 * the thread that owns this element's stack.
		 */
		public List getTransactionInstanceList () {
			return getStack().transactionCache.getTransactionInstanceList();
		}
		
	
		/**
		 * Aborted when the cache is flagged aborted or when the open cursor reports itself
		 * invalid. With no cursor and no cache flag the element counts as not aborted. The
		 * null-cache branch covers elements built without a cache.
		 */
		public boolean isTransactionAborted ()
		{
			if ( fCache == null )
			{
				if ( fCursor == null )
				{
					return false;
				}
				return fCursor.isNotValid();
			}
			else
			{
				if ( fCache.isTransactionAborted() )
				{
					return true;
				}
				else
				{
					if ( fCursor == null )
					{
						return false;
					}	
					return fCursor.isNotValid();					
				}
			}
		}
		
		public TransactionCollectStatus getTransactionCollectionStatus ()
		{
			return fCache.getTransactionCollectionStatus();
		}
		
		public void setTransactionCollectStatus (TransactionCollectStatus tcs)
		{
			fCache.setTransactionCollectStatus(tcs);
		}

		public ITransactionElement getStartTransactionElement ()
		{
			return fCache.getStartTransactionElement();
		}

		public void setStartTransactionElement (ITransactionElement element)
		{
			fCache.setStartTransactionElement(element);
		}
		
		
		public IStallPoint getStallPoint()
		{
			return fCache.getStallPoint();
		}
		
		/**
		 * Computed on the first call and then reused. getSubscriptionStallAccumulator recomputes
		 * its own snapshot instead of using this cache.
		 */
		public BlameStackSnapshot getBlameSnapshot()
		{
			if (fUsedForStall == null)
			{
				fUsedForStall = computeStallSnapshot(); 
			}
			
			return fUsedForStall ;
		}
		/**
		 * Builds a fresh stall snapshot on every call. When stalled itself, the primary
		 * accumulator is named after this component and the secondary after the socket backend, or
		 * null with no socket. When not stalled, a component that is the current frontend or
		 * backend gets only the primary, an element with a socket gets both, and any other element
		 * gets null. The primary is looked up anew on each call, while the secondary is fetched
		 * once when the wrapper is built.
		 */
		public IIntegerFluctuatingCounterDataAccumulatorWrapper getSubscriptionStallAccumulator(boolean isStalledItself) 
		{
			IIntegerFluctuatingCounterDataAccumulatorWrapper result;
			BlameStackSnapshot fUsedForStallLocal = computeStallSnapshot();
			if (isStalledItself)
			{  
				if (fstallDefaultBackendComponentName !=null)
					{
						result =new IIntegerFluctuatingCounterDataAccumulatorWrapper() 
						{
							private IIntegerFluctuatingCounterDataAccumulator fAcc = fCache.getStallPoint().obtainSubScriber(new FixedNameBlameStackSnapshot(fUsedForStallLocal, fstallDefaultBackendComponentName));
							
							public IIntegerFluctuatingCounterDataAccumulator IIntegerFluctuatingCounterDataAccumulatorWrapper_getAccumulator()
							{
								return fCache.getStallPoint().obtainSubScriber(new FixedNameBlameStackSnapshot(fUsedForStallLocal, getStallComponentName()));
							}
							public IIntegerFluctuatingCounterDataAccumulator IIntegerFluctuatingCounterDataAccumulatorWrapper_getSecondaryAccumulator()
							{
								return fAcc;
							}
						};
					}
				else
				{
					result =new IIntegerFluctuatingCounterDataAccumulatorWrapper() 
					{
						public IIntegerFluctuatingCounterDataAccumulator IIntegerFluctuatingCounterDataAccumulatorWrapper_getAccumulator()
						{
							return fCache.getStallPoint().obtainSubScriber(new FixedNameBlameStackSnapshot(fUsedForStallLocal, getStallComponentName()));
						}
						
						public IIntegerFluctuatingCounterDataAccumulator IIntegerFluctuatingCounterDataAccumulatorWrapper_getSecondaryAccumulator()
						{
							return null;
						}
					};
				}
			}
			
			else 
			{	
				if ( fComponentName.equals (fCache.getFrontend()) || fComponentName.equals (fCache.getBackend()))
				{
					result =new IIntegerFluctuatingCounterDataAccumulatorWrapper() 
					{
						public IIntegerFluctuatingCounterDataAccumulator IIntegerFluctuatingCounterDataAccumulatorWrapper_getAccumulator()
						{
							return fCache.getStallPoint().obtainSubScriber(new FixedNameBlameStackSnapshot(fUsedForStallLocal, getStallComponentName()));
						}
						public IIntegerFluctuatingCounterDataAccumulator IIntegerFluctuatingCounterDataAccumulatorWrapper_getSecondaryAccumulator()
						{
							return null;
						}
					};
				}
				else 
				
				    if (fstallDefaultBackendComponentName != null)
					result =new IIntegerFluctuatingCounterDataAccumulatorWrapper()
					{
						private IIntegerFluctuatingCounterDataAccumulator fAcc = fCache.getStallPoint().obtainSubScriber(new FixedNameBlameStackSnapshot(fUsedForStallLocal, fstallDefaultBackendComponentName));
						public IIntegerFluctuatingCounterDataAccumulator IIntegerFluctuatingCounterDataAccumulatorWrapper_getSecondaryAccumulator()
						{
							return fAcc;
						}
						
						public IIntegerFluctuatingCounterDataAccumulator IIntegerFluctuatingCounterDataAccumulatorWrapper_getAccumulator()
						{
							return fCache.getStallPoint().obtainSubScriber(new FixedNameBlameStackSnapshot(fUsedForStallLocal, getStallComponentName()));
						}
						
					};
					else result = null;
		
			}
			return result;
		}
		
		// Builds the stall component name of this element
		final String getStallComponentName()
		{
			final WilyStringBuilder stallString = new WilyStringBuilder(128);
	        return  stallString.append(fComponentName).append(":").append("Stall Count").toString();
		}
		/**
		 * Keeps the construction-time snapshot only when it is non-empty and this element either
		 * is the current backend or has a socket backend recorded. Otherwise the empty snapshot is
		 * returned.
		 */
		private BlameStackSnapshot computeStallSnapshot()
		{
			if (snap == BlameStackSnapshot.kEmptyBlameStackSnapshot)
			{
				return snap;
			}

			if ( fComponentName.equals (fCache.getBackend()) || fstallDefaultBackendComponentName != null )
		    {
			    return snap;
			    
		    }
			return BlameStackSnapshot.kEmptyBlameStackSnapshot;
		}

		/**
		 * result must be a SocketTransactionElement because of the cast. Each call adds to the
		 * set, but the stall name keeps only the last socket's name. Example: sockets S1 and then
		 * S2 leave the stall name as S2 followed by ":Stall Count".
		 */
		public void addAppMapSocketCursor(ITransactionElement result)
		{
			if (fSocketSet == null)
			{
				fSocketSet = new HashSet (2);
			}
			
			fSocketSet.add(result);
			// Remember the socket component name for the stall accumulators
			fstallDefaultBackendComponentName = new StringBuilder(String.valueOf(((SocketTransactionElement)result).getComponentName())).append(":").append("Stall Count").toString();
            
		}

		/**
		 * Returns null rather than an empty iterator when no socket was added, so callers must
		 * check for null, as updateDefaultBackendMetrics does.
		 */
		public Iterator getAppMapSocketCursors()
		{
			if (fSocketSet != null)
			{
				return fSocketSet.iterator();
			}
			
			return null;
		}

		/**
		 * Passes the notification to this element's own cache, so every invocation data queued
		 * there is marked, not only this element.
		 */
		public void notifyStackElementOfNewCrossCorrelation(Object key) 
		{
			fCache.notifyStackElementOfNewCrossCorrelation(key);
		}

		public boolean isFinished() 
		{
			return false;
		}

		public void setFinished(boolean finished) 
		{
		}  
    }
    
    /**
     * Identity token: the addMapComponent, popMapComponent and removeMapComponent methods act only
     * when handed this exact instance.
     */
    public static IStackType kStackType = new IStackType()
    {        
    };
    
    /**
     * Callers make newTopElement the cursor's top before calling, so both map lookups refer to the
     * same element. clampDecoration may empty the map between the get and putIfAbsent. When an
     * entry already exists under the top, the callback is also offered to it.
     */
    private static void addParamToDecoration(IComponentParameterCallback callback,IStackElement newTopElement,final VirtualStackCursor cursor) 
    {
        StackDecoration sd = (StackDecoration) cursor.decoration.get(newTopElement);
        if (sd == null)
        {
            sd = new StackDecoration ();
        }
        sd.callbacks.offer(callback);
        
        clampDecoration (cursor);
        StackDecoration alreadyExisting;
        alreadyExisting = (StackDecoration) cursor.decoration.putIfAbsent(cursor.data, sd);
        StackDecoration decoration = (StackDecoration) cursor.decoration.get(cursor.data);
        if (alreadyExisting != null)
        {
            alreadyExisting.callbacks.offer(callback);
        }
    }

    /**
     * Same steps as the callback variant, putting one name/value pair into the top element's
     * decoration.
     */
    private static void addParamToDecoration(String paramName, String paramValue, IStackElement newTopElement, final VirtualStackCursor cursor) 
    {
        StackDecoration sd = (StackDecoration) cursor.decoration.get(newTopElement);
        if (sd == null)
        {
            sd = new StackDecoration ();
        }
        sd.parameters.put(paramName, paramValue);
        
        clampDecoration (cursor);
        StackDecoration alreadyExisting;
        alreadyExisting = (StackDecoration) cursor.decoration.putIfAbsent(cursor.data, sd);
        if (alreadyExisting != null)
        {
            alreadyExisting.parameters.put(paramName, paramValue);
        }
    }

    /**
     * Sets the flag before logging, then writes the warnings and dumps the calling thread's stack
     * trace at debug level to show which legacy tracer called in.
     */
    private void giveMixedModeWarning()
    {
        sIsMixedModeWarningGiven = true;
        fAgent.IAgent_getModuleFeedback().warn (kModule, "An agent tracer using legacy APIs has been detected.");
        fAgent.IAgent_getModuleFeedback().warn (kModule, "Running legacy tracers with the agent in new mode is not recommended.");
        fAgent.IAgent_getModuleFeedback().warn (kModule, "Please contact support who can refer you to documentation on how to upgrade your legacy tracers.");
        fAgent.IAgent_getModuleFeedback().warn (kModule, "In the interim, please configure the agent to use legacy mode or use the pre-configured version of the legacy agent package.");
        fAgent.IAgent_getModuleFeedback().warn (kModule, "For example, the legacy package for the Oracle WebLogic agent on UNIX is IntroscopeAgentFiles-Legacy-NoInstallerx.x.x.xweblogic.unix.tar");
        StackTraceElement[] stackTrace = Thread.currentThread().getStackTrace();
        for (int i = 0; i < stackTrace.length; i++) 
        {
        	fAgent.IAgent_getModuleFeedback().debug (kModule, Thread.currentThread().getStackTrace()[i].toString());

        }
    }

    /**
     * Each legacy add pushes a VirtualElement for the component and opens a transaction transition
     * for it. Only the first legacy call in the process logs the mixed-mode warning.
     */
    public void IBlameStack_addComponent(String component, IComponentParameterCallback callback)
	{
        if (! sIsMixedModeWarningGiven)
        {
            giveMixedModeWarning();
        }
	    pushFromOldAPI(component, callback);
	}

    public void IBlameStack_addComponent(String component)
	{
        if (! sIsMixedModeWarningGiven)
        {
            giveMixedModeWarning();
        }
	    pushFromOldAPI(component);
	}

	public void IBlameStack_addComponent(String component, String paramName, String paramValue)
	{
        if (! sIsMixedModeWarningGiven)
        {
            giveMixedModeWarning();
        }
	    pushFromOldAPI(component, paramName, paramValue);
	}

	/**
	 * Decorates whatever element is currently on top of the calling thread's stack.
	 */
	public void IBlameStack_addExtraParameter(String paramName, String paramValue)
	{
		VirtualStackCursor cursor = getStack ();
		IBlameStack_addExtraParameter (paramName, paramValue, cursor.data);
	}
	
	/**
	 * Does nothing on an empty stack. Otherwise the decoration is keyed by stackElement, which may
	 * be any element, not only the top.
	 */
	public void IBlameStack_addExtraParameter(String paramName, String paramValue, IStackElement stackElement)
	{
	    VirtualStackCursor cursor = getStack();
	    if(cursor.data != null)
	    {
		StackDecoration sd = (StackDecoration) cursor.decoration.get(stackElement);
		if (sd == null)
		{
		    sd = new StackDecoration();
		}
		sd.parameters.put(paramName, paramValue);

		clampDecoration(cursor);
		StackDecoration alreadyExisting;
		alreadyExisting = (StackDecoration) cursor.decoration.putIfAbsent(stackElement, sd);
		if(alreadyExisting != null)
		{
		    alreadyExisting.parameters.put(paramName, paramValue);
		}
	    }
	}
	
	/**
	 * No snapshot is produced for legacy callers; this always returns null.
	 */
	public BlameStackSnapshot IBlameStack_getSnapshot( String component )
	{
		return null;
	}

	public boolean IBlameStack_isEmpty()
	{
	    if (getStack().data == null)
	    {
	        return true;
	    }
	    return false;
	}

	/**
	 * Pops a legacy component; see popFromOldAPI for the name check and the ending of the
	 * transaction.
	 */
	public void IBlameStack_removeComponent( String component )
	{
	   popFromOldAPI(component);
	}

	/**
	 * Resets the stack first. The ended flags survive that reset because TransactionCache.clear
	 * leaves them alone. If a virtual element or a placeholder ended the transaction, the
	 * cross-process data cache is invalidated and both flags are cleared so the next transaction
	 * starts without them.
	 */
	public void IBlameStack_tearDown()	
	{
		tearDownMe();
		TransactionCache transactionCache = getTransactionCache();
        if (transactionCache.isVirtualElementEndedTxn() || transactionCache.isCrossCorrelationElementEndedTxn())
        {
        	CrossProcessCorrelationAdmin.invalidateCrossProcessDataCache();
        	transactionCache.setfVirtualElementEndedTxn(false);
        	transactionCache.setfCrossCorrelationElementEndedTxn (false);
        }
	}

	public void addMapComponent(IStackType type, String component){
        if (type == kStackType)
        {
        	IBlameStack_addComponent(component);
        }
	}

	public void addMapComponent(IStackType type, String component, String paramName,String paramVal)
	{
        if (type == kStackType)
        {
        	IBlameStack_addComponent(component, paramName, paramVal);
        }
	}

	/**
	 * Pushes the component and merges all params into the new top's decoration. An existing
	 * decoration on that top receives them too.
	 */
	public void addMapComponent(IStackType type, String component, HashMap params)
	{
        if (type == kStackType)
        {
            if (! sIsMixedModeWarningGiven)
            {
                giveMixedModeWarning();
            }
        	IStackElement newTopElement = pushFromOldAPI(component);
            VirtualStackCursor cursor = getStack ();
            StackDecoration sd = (StackDecoration) cursor.decoration.get(newTopElement);
            if (sd == null)
            {
                sd = new StackDecoration ();
            }
            sd.parameters.putAll(params);
        
            clampDecoration (cursor);
            StackDecoration alreadyExisting;
            alreadyExisting = (StackDecoration) cursor.decoration.putIfAbsent(cursor.data, sd);
            if (alreadyExisting != null)
            {
                alreadyExisting.parameters.putAll (params);
            }

        }
	}

	/**
	 * Empties the whole decoration map once it holds more entries than the limit, and does nothing
	 * when the limit is zero or less. Example with 5000: a map of 5001 entries is cleared before
	 * the next decoration is added.
	 */
	private static void clampDecoration(final VirtualStackCursor cursor)
    {
        if (cursor.decoration.size() > VirtualStackCursor.sMaxDecorations && VirtualStackCursor.sMaxDecorations > 0)
        {
            String msg = "Clearing VirtualStackCursor.decoration which has " + cursor.decoration.size() + " elements, more than max allowed: " + VirtualStackCursor.sMaxDecorations;
            if (!cursor.decorationClampHit)
            {
                fAgent.IAgent_getModuleFeedback().info (kModule, msg);
                cursor.decorationClampHit = true;
            }
            else
            {
                fAgent.IAgent_getModuleFeedback().debug (kModule, msg);
            }
            cursor.decoration.clear();
        }
    }

	/**
	 * Decorates the transaction root, not the top. With no root recorded it throws, because there
	 * is no element to attach the parameter to.
	 */
	public void addRootParameter(String key, String value){
        VirtualStackCursor cursor = getStack ();
        IStackElement dataComponent  = cursor.transactionCache.getRoot();
        if (dataComponent != null)
        {
            StackDecoration sd = (StackDecoration) getStack().decoration.get(dataComponent);
            if (sd == null)
            {
                sd = new StackDecoration ();
            }
            sd.parameters.put(key, value);
        
            clampDecoration (cursor);
            StackDecoration alreadyExisting;
            alreadyExisting = (StackDecoration) cursor.decoration.putIfAbsent(dataComponent, sd);
            if (alreadyExisting != null)
            {
                alreadyExisting.parameters.put(key, value);
            }
        }
        else
        {
            throw new RuntimeException ("Cannot add parameter to an empty virtual stack.");
        }
	}

	public void endBoundaryPopped(String component){
	}

	public void frontBoundaryPopped(String component){
	}

	public String[] getDefaultBackendData(){
		return null;
	}

	public BlameStackSnapshot getDefaultBackendSnapshot(){
		return null;
	}

	/**
	 * Asks FilterController whether the calling thread's current transaction can still be marked
	 * for collection.
	 */
	public boolean getHeadFilteringStatus()
	{
		return FilterController.canCurrentTransactionBeMarkedForCollection(getStack().transactionCache);
	}

	public boolean hasFrontBoundary(){
		if (getStack().transactionCache.getFrontend() != null)
		{
			return true;
		}
		
		return false;
	}
	
	/**
	 * Static twin of hasFrontBoundary for callers without an instance.
	 */
	public static boolean staticHasFrontBoundary(){
		if (getStack().transactionCache.getFrontend() != null)
		{
			return true;
		}
		
		return false;
	}
	

	public boolean noteBoundaryError(){
		return false;
	}

	public void popMapComponent(IStackType stackType, String component){
        if (stackType == kStackType)
        {
        	IBlameStack_removeComponent(component);
        }
	}

	public void removeMapComponent(IStackType stackType, String component){
        if (stackType==kStackType)
        {
        	IBlameStack_removeComponent(component);
        }
	}

	public void setDefaultBackendComponent(String componentToReplace,String backendComponent){	
	}
	
	public void setEndBoundary(String component){
	}

	/**
	 * True while the calling thread's cache has a backend recorded.
	 */
	public static boolean staticHasEndBoundary()
	{
		if (getStack().transactionCache.getBackend() != null)
		{
			return true;
		}
		
		return false;
	}

	public void setFrontBoundary(String component){
	}

	public boolean shouldCurrentTraceBePropagated()
	{
		return FilterController.shouldCurrentTraceBePropagated(getStack().transactionCache);
	}
	
	/**
	 * Each call resolves the calling thread's cursor at that moment, so in external mode the
	 * result follows the current external id.
	 */
	public IBoundaryBlameStackHelper getCurrentThreadHelper()
	{
		return getStack().transactionCache;
	}
	
	public ITransactionCache getCurrentCache()
	{
		return getStack().transactionCache;
	}
	
	public ITransactionCacheProvider getProvider()
	{
		return getStack();
	}
	
	public IStackElement getTopOfStack()
	{
		return getStack().data;
	}
	
	public static TransactionCollectStatus getTransactionCollectStatus ()
	{
		return getStack().transactionCache.getTransactionCollectionStatus();
	}
	
    /**
     * Returns AbortedStackElement, without pushing, while the transaction is aborted. The new
     * element becomes the top before its start transition is submitted. A child starts from its
     * parent's cursor, and the first element starts a new transaction. The resulting cursor is
     * stored as both the open and the start cursor. The root is recorded in finally so that
     * popFromOldAPI can still recognise it if the submit throws.
     */
    private final static IStackElement pushFromOldAPI(final String component)
    {
        VirtualStackCursor cursor = getStack();

        // getStack never returns null, so this check always passes and the null return below is
        // never reached.
        if (cursor != null)
        {
            if (cursor.transactionCache.isTransactionAborted ())
            {
                return AbortedStackElement.kInstance;
            }
            IStackElement previous = cursor.data;
            IStackElement data = new VirtualElement(component, previous, cursor.transactionCache);
            cursor.data = data;
            try 
            {
            	if (previous != null)
                {
                	ITransactionElement currentCursor = previous.getCursor();
                    ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, currentCursor, 0, data, ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
                    cursor.data.setCursor(newTransactionCursor);
                    ((VirtualElement)cursor.data).setStartCursor(newTransactionCursor);
                }
                else
                {
                    ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 0, data, ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
                    cursor.data.setCursor(newTransactionCursor);
                    ((VirtualElement)cursor.data).setStartCursor(newTransactionCursor);
                    
                }
                // Stall points are registered only while the stall-trace suggestion flag is on.
                if (WilyTransactionStructure.fSuggestStallTraceProperty)
                {
                	StallFeatureBase.putStallPoint(data);
                }
            } 
            finally 
            {
                if (previous == null)
                {
                    cursor.transactionCache.setRoot(data);
                }
            }

            if (WilyTransactionStructure.developmentDebug)
            {
            	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";"+"VirtualElement "  + " Pushed on to stack: " +component);
            }
            // Returns the StartTransactionStackElement marker for the first push and the previous
            // top otherwise, matching push(InvocationData).
            return previous == null ? StartTransactionStackElement.kInstance : previous;
		}
		
		return null;
    }
    
    /**
     * Same steps as pushFromOldAPI(String), with the callback attached to the new top's decoration
     * before the transition is submitted.
     */
    private final static IStackElement pushFromOldAPI(final String component, IComponentParameterCallback callback)
    {
        VirtualStackCursor cursor = getStack();
        
        if (cursor != null)
        {
            if (cursor.transactionCache.isTransactionAborted ())
            {
                return AbortedStackElement.kInstance;
            }
            final IStackElement previous = cursor.data;
            final VirtualElement data = new VirtualElement(component, previous, cursor.transactionCache);
            cursor.data = data;
            addParamToDecoration (callback, data, cursor);
            
            
            try 
            {
                if (previous != null)
                {
                    final ITransactionElement currentCursor = previous.getCursor();
                    final ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, currentCursor, 0, data, ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
                    cursor.data.setCursor(newTransactionCursor);
                    ((VirtualElement)cursor.data).setStartCursor(newTransactionCursor);
                }
                else
                {
                    final ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 0, data, ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
                    cursor.data.setCursor(newTransactionCursor);
                    ((VirtualElement)cursor.data).setStartCursor(newTransactionCursor);
                    
                }
                if (WilyTransactionStructure.fSuggestStallTraceProperty)
                {
                    StallFeatureBase.putStallPoint(data);
                }
            } 
            finally 
            {
                if (previous == null)
                {
                    cursor.transactionCache.setRoot(data);
                }
            }

            if (WilyTransactionStructure.developmentDebug)
            {
            	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";"+"VirtualElement "  + " Pushed on to stack: " +component);
            }
            return previous == null ? StartTransactionStackElement.kInstance : previous;
        }
        
        return null;
    }
    
    /**
     * Same steps as pushFromOldAPI(String), with one name/value pair put into the new top's
     * decoration before the transition is submitted.
     */
    private final static IStackElement pushFromOldAPI(final String component, final String param, final String value)
    {
        VirtualStackCursor cursor = getStack();
        
        if (cursor != null)
        {
            if (cursor.transactionCache.isTransactionAborted ())
            {
                return AbortedStackElement.kInstance;
            }
            final IStackElement previous = cursor.data;
            final VirtualElement data = new VirtualElement(component, previous, cursor.transactionCache);
            cursor.data = data;
            addParamToDecoration (param, value, data, cursor);
        
            try 
            {
                if (previous != null)
                {
                    final ITransactionElement currentCursor = previous.getCursor();
                    final ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, currentCursor, 0, data, ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
                    cursor.data.setCursor(newTransactionCursor);
                    ((VirtualElement)cursor.data).setStartCursor(newTransactionCursor);
                }
                else
                {
                    final ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 0, data, ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
                    cursor.data.setCursor(newTransactionCursor);
                    ((VirtualElement)cursor.data).setStartCursor(newTransactionCursor);
                    
                }
                if (WilyTransactionStructure.fSuggestStallTraceProperty)
                {
                    StallFeatureBase.putStallPoint(data);
                }
            } 
            finally 
            {
                if (previous == null)
                {
                    cursor.transactionCache.setRoot(data);
                }
            }

            if (WilyTransactionStructure.developmentDebug)
            {
            	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";"+"VirtualElement "  + " Pushed on to stack: " +component);
            }
            return previous == null ? StartTransactionStackElement.kInstance : previous;
        }

        return null;
    }
    
    /**
     * Ends the legacy component on top and pops it. An already-aborted transaction submits no end
     * transition, but finally still pops one element, or resets everything when the top is the
     * root. Any abort, and popping the root, tear down the whole stack and mark the transaction as
     * ended by a virtual element.
     */
    private final static void popFromOldAPI( final String component )
    {
        boolean bAbortTransaction = false;
        VirtualStackCursor cursor = getStack ();

        if( cursor != null )
        {
            try
            {
                IStackElement element = cursor.data;
                if ( ! cursor.transactionCache.isTransactionAborted () ) 
                {
                    if ( element != null )
                    {
                        // Placeholder elements on top are skipped to their nearest non-placeholder
                        // ancestor, which becomes the top. If none exists, the transaction is
                        // aborted and the method returns, leaving finally to reset the stack.
                        if (element instanceof DummyVirtualElement) 
                        {
                        	element = ((DummyVirtualElement)element).getImmediateNonDummyParent();
                        	if (element != null)
                        	{
	                        	cursor.data = element;
                        	}
                        	else {
                        		bAbortTransaction = true;
                                WilyTransactionStructure.getInstance().abortTransaction(new TransactionTransitionException("The stack is corrupted due to a tracer which removes component but does not add "), cursor.data);
                                return;
                        	}
                        }
                        ITransactionElement oldTransactionCursor = element.getCursor();
                        // The pop is valid only when the top is a legacy element whose open cursor
                        // carries the same blame name as component. Otherwise the transaction is
                        // aborted, with a reason that depends on whether the cursor chain holds an
                        // invalid element.
                        if (!checkStackRobustness(element, oldTransactionCursor, component))
                        {
                        	if (isTxnAbortedDueToInvalidCursor(oldTransactionCursor)) {
		                        WilyTransactionStructure.getInstance().abortTransaction(new TransactionTransitionException("The cursor is invalid due to some reason " + element), element);
                        	}
                        	else {
		                        WilyTransactionStructure.getInstance().abortTransaction(new TransactionTransitionException("The stack is corrupted on element " + element), element);
		                        
                        	}
                            bAbortTransaction = true;
                        }
                        else
                        {
                            ((VirtualElement)element).setWallClockFinishTime(MasterClock.currentTimeMillis());
                            // The finish time is set first so that the elapsed time read inside
                            // updateDefaultBackendMetrics is fixed at this pop.
                            updateDefaultBackendMetrics(cursor, element);
                            
                            // Ending the root submits the final end transition, and its cursor is
                            // not kept. Any other element stores the returned cursor so the parent
                            // can inherit it in finally.
                            if (cursor.transactionCache.getRoot() == cursor.data)
                            {
                            	WilyTransactionStructure.getInstance().submitNextEndTransaction(component, oldTransactionCursor, 0, element, ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance, true);
                            }
                            else
                            {
                                ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextEndTransaction(component, oldTransactionCursor, 0, element, ADefaultTransactionElementProvider.kInstance, ADefaultTransactionInstanceProvider.kInstance);
                                element.setCursor(newTransactionCursor);
                             }
                        }
                    }
                }
                if (WilyTransactionStructure.developmentDebug )
                {
                	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";"+"VirtualElement "  + " Popped from stack: " +component);
                }
            }
            finally
            {
                // Abort and root end share one path: clear the cursor, update the collect status
                // when aborted, drop the stall point, reset the stack and flag the ended
                // transaction for IBlameStack_tearDown.
                if (bAbortTransaction || (cursor.data != null && cursor.transactionCache.getRoot() == cursor.data))
                {
                    cursor.data.setCursor(null);
                    if (cursor.transactionCache.isTransactionAborted())
                    {
                    	FilterController.updateTransactionCollectStatus(cursor.data,false,false,0);
                    }
                    
                	StallFeatureBase.removeStallPoint (cursor.data.getStallPoint(), cursor.data);
                    tearDownMe();
                    cursor.transactionCache.setfVirtualElementEndedTxn(true);
                }
                else if(cursor.data != null)
                {
                    // Normal pop: the parent inherits the cursor and becomes the top. If the
                    // inherited cursor is a placeholder, the placeholder is popped as well, and
                    // the stall point is then refreshed for the new top.
                    IStackElement parent = cursor.data.getParent();
                    if (parent != null)
                    {
                        parent.setCursor(cursor.data.getCursor());
                    }
                    cursor.data = cursor.data.getParent();
                    
                    if ( parent.getCursor() instanceof IPlaceholderElement )
                    {	
                    	popPlaceholder("end", ((IPlaceholderElement) parent.getCursor()).getProvider());
                        parent = ((DummyVirtualElement) parent).getImmediateNonDummyParent();
                    }
                    if (parent != null)
                    {
                    	StallFeatureBase.putValidParentInStallPoint(cursor.data);
                    }
                }   
            }
        }
    }
  
    /**
     * Walks the cursor's parent chain with kTxnElementRecusrsionHelper, which flags the calling
     * thread's transaction aborted on the first invalid element. It then reports that flag, so
     * calling it also records the abort.
     */
    private static boolean isTxnAbortedDueToInvalidCursor(ITransactionElement cursor) {
    	StackRecursionHelper.staticSafeRecurseAccessParent(cursor, kTxnElementRecusrsionHelper, StackRecursionHelper.kMaxRecursive);
    	return getTransactionCache().isTransactionAborted();
	}

	/**
	 * The socket cursors come from the current top, which popFromOldAPI has made the element being
	 * popped. Each socket's timer repository combines the element's elapsed time, and its
	 * per-interval repository gets an increasing update with 0. Both are stamped with the
	 * element's finish time and hash code.
	 */
	private static void updateDefaultBackendMetrics(final VirtualStackCursor cursor, final IStackElement element)
    {
        Iterator i = cursor.data.getAppMapSocketCursors();  
        if (i != null)
        {
            long elapsed = element.getWallClockElapsedTime();
            long endTime = element.getWallClockFinishTime();
            int hashcode = element.hashCode();
            while (i.hasNext())
            {
                SocketTransactionElement socketCursor = (SocketTransactionElement) i.next();
                socketCursor.getTimerRepository().update(UpdaterFactory.getCombiningUpdater(), elapsed, endTime, hashcode);
                socketCursor.getPerIntervalRepository().update(UpdaterFactory.getIncreasingUpdater(), 0L, endTime, hashcode);
            }
        }
    }

	/**
	 * Returns false for a null top, for a new-API InvocationData on top, for a missing cursor and
	 * for a cursor that is not a WilyTransactionElement. Otherwise it returns whether the cursor's
	 * blame name equals component.
	 */
	private static final boolean checkStackRobustness ( final IStackElement element, final ITransactionElement oldTransactionCursor, final String component ) 
    {
		if ( element == null || element instanceof InvocationData)
        {
			if (WilyTransactionStructure.developmentDebug)
			{
				fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule, Thread.currentThread().getName() + ";" +  "Stack is corrupt, element is null or is instance of Invocation data where it is expected to be popped from legacy mode");
			}
            return false;
        }
		if ( oldTransactionCursor == null )
        {
			if (WilyTransactionStructure.developmentDebug)
			{
				fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";" +"Stack is corrupt, the element does not have a current transaction cursor");
			}
			return false;
        }
		else if ( oldTransactionCursor instanceof WilyTransactionElement )
        {
            boolean result = ((WilyTransactionElement)oldTransactionCursor).getBlameName().equals(component);
            if (WilyTransactionStructure.developmentDebug && !result)
            {
            	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";" +"Stack is corrupt, attempting at popping "+ component + " where in the stack there is a cursor with name: "+ ((WilyTransactionElement)oldTransactionCursor).getBlameName());
			}
            return result;
        }
        else
        {
            if(WilyTransactionStructure.developmentDebug)
            {
            	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";" +"Stack is corrupt, the transaction cursor is not a wily blame cursor but an instance of "+oldTransactionCursor.getClass().getName());
            }
            return false;
        }
    }

	/**
	 * Resolves through getStack, so in external mode this is the cache of the thread's current
	 * external id.
	 */
	public static TransactionCache getTransactionCache ()
	{
		return getStack ().transactionCache;
	}

	public static void setAborted()
	{
	}
	
    /**
     * Placeholder element pushed by pushPlaceholder. The nearest non-placeholder ancestor is found
     * once at construction, so chains collapse. Example: for root R with placeholder D1 above it
     * and D2 above D1, D2 records R. A placeholder whose ancestors are all placeholders records
     * null.
     */
    public static class DummyVirtualElement extends VirtualElement implements INotAnOldModeStallSubscriber
    {
    	private IStackElement immediateNonDummyParent;
    	protected DummyVirtualElement(String componentName,
				IStackElement parent, ITransactionCache cache) {
		super(componentName, parent, cache);
		if (parent instanceof DummyVirtualElement) {
			immediateNonDummyParent = ((DummyVirtualElement) parent).getImmediateNonDummyParent();
		}
		else {
			immediateNonDummyParent = parent;
		}
		
	}

    	public IStackElement getImmediateNonDummyParent()
    	{
    		return immediateNonDummyParent;
    	}
    }
    	
    /**
     * Returns AbortedStackElement while aborted. Unlike the legacy pushes, the start transition is
     * submitted through the caller's providers before the placeholder becomes the top. A
     * placeholder pushed on an empty stack becomes the root. It returns the previous top, null
     * included, with no start marker, and records that a correlation id was used.
     */
    public final static IStackElement pushPlaceholder (final String component, final ITransactionElementProvider provider, final ITransactionInstanceProvider instanceProvider)
    {
        VirtualStackCursor cursor = getStack();

        if (cursor != null)
        {
            if (cursor.transactionCache.isTransactionAborted ())
            {
                return AbortedStackElement.kInstance;
            }
            final IStackElement previous = cursor.data;
         
            if (previous != null)
            {
                final ITransactionElement currentCursor = previous.getCursor();
                final IStackElement data = new DummyVirtualElement(component, previous, cursor.transactionCache);
                final ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextStartTransaction(component, currentCursor, 0, data, provider, instanceProvider);
                cursor.data = data;
                cursor.data.setCursor(newTransactionCursor);
                ((VirtualElement)cursor.data).setStartCursor(newTransactionCursor);
            }
            else
            {
                final IStackElement data = new DummyVirtualElement(component, null, cursor.transactionCache);
                final ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitStartTransaction(component, 0, data, provider, instanceProvider);
                cursor.data = data;
                cursor.transactionCache.setRoot(data);
                cursor.data.setCursor(newTransactionCursor);
                ((VirtualElement)cursor.data).setStartCursor(newTransactionCursor);
            }
            
            if (WilyTransactionStructure.developmentDebug)
            {
            	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";"+"VirtualElement" + "Pushed on to stack by PlaceHolder: " +  component);
            }
            cursor.transactionCache.setCorrelationIdWasInvoked();
            return previous;
        }
        
        return null;
    }
    
    /**
     * A live top gets a finish time. With a parent, its end transition is submitted through
     * provider and the parent inherits the cursor. A root top ends the transaction, marks it as
     * ended by cross correlation and runs the full tearDown. An aborted root only marks it and
     * resets the stack. In every case the top becomes the parent.
     */
    public final static void popPlaceholder (final String component, final ITransactionElementProvider provider)
    {
        VirtualStackCursor cursor = getStack();

        if( cursor != null )
        {
        	IStackElement element = cursor.data;
        	IStackElement parent = null;
        	if ( element != null && ! element.isTransactionAborted() )
        	{
        	
	            ((VirtualElement)element).setWallClockFinishTime(MasterClock.currentTimeMillis());
		    
	            parent = element.getParent();
	            if (parent != null)
	            {
	                ITransactionElement newTransactionCursor = WilyTransactionStructure.getInstance().submitNextEndTransaction(component, element.getCursor(), 0, element, provider);
	                element.setCursor(newTransactionCursor);
	                parent.setCursor(element.getCursor());
	            }
	            else
	            {
	        		cursor.transactionCache.setfCrossCorrelationElementEndedTxn(true);
	                WilyTransactionStructure.getInstance().submitNextEndTransaction(component, element.getCursor(), 0, element, provider,  ADefaultTransactionInstanceProvider.kInstance, true);
	            	element.setCursor(null);
	        		tearDown();
	            }

        	}
        	else if ( element != null && element.isTransactionAborted())
        	{
        		parent = element.getParent();
        		if ( parent == null )
        		{
	        		cursor.transactionCache.setfCrossCorrelationElementEndedTxn(true);
	        		element.setCursor(null);
	        		tearDownMe();
        		}
        	}
            
            
            cursor.data = parent;          
            if (WilyTransactionStructure.developmentDebug)
            {
            	fAgent.IAgent_getModuleFeedback().trace(WilyTransactionStructure.kStackModule,  Thread.currentThread().getName() + ";"+"VirtualElement" + "Popped from stack by PlaceHolder: " +  component);
            }    
        }
    }
	
    /**
     * Copies the element's stored parameters into the map first, then lets each callback add or
     * overwrite entries. Elements without a decoration leave the map unchanged.
     */
    public static void addParameterCallbacks (Map parameters, IStackElement element)
    {
    	VirtualStackCursor cursor = getStack();
    	StackDecoration sd = (StackDecoration) cursor.decoration.get(element);
    	
    	if(sd != null)
        {
    		parameters.putAll(sd.parameters);
            for (Iterator it = sd.callbacks.iterator(); it.hasNext(); )
            {
        		IComponentParameterCallback callback = (IComponentParameterCallback) it.next();
        		callback.IComponentParameterCallback_addParameters (parameters);
            }     		
        }
    }
  
    /**
     * Only sets the flag. Pushes on this cursor then return AbortedStackElement until
     * TransactionCache.clear resets it.
     */
    public static void abortTransaction()
    {
    	getTransactionCache().setAborted();
    }
    

    
    /**
     * Empties both of the calling thread's cursors, including the transaction cache, without
     * removing stall points or tearing down the component tracer.
     */
    public static void clear()
    {
    	VirtualStackCursor cursor = getStack();
    	cursor.clear();
    	AppMapCursor cursor1 = getAppMapStack();
    	cursor1.clear();
    }
}
