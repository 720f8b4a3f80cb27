/*
 * Gives each transaction a correlation id, publishes it as an outgoing cross-process parameter,
 * and copies incoming correlation data into the trace parameters when the transaction ends. A
 * listener registered on a transaction structure drives the work: transaction start builds the id
 * from a shared base key plus a counter value, each pushed component adds the id provider to its
 * shared data, and just before the end a callback is hooked on that fills the parameter map.
 * Per-thread objects (the shared data and the id provider) live either in ThreadLocals or in slots
 * 1 and 2 of an external store, as the cache provider factory decides. Trace logging here depends
 * on a flag that only the configuration property refreshes.
 */
package com.dorratra.introscope.agent.correlation;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.WrappedInvocationData;
import com.dorratra.introscope.agent.trace.cas.IThreadLocalObjectFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionStructure;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.ITransactionEventListener;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.util.WilyStringBuilder;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.util.Map;

/**
 * manage CAS data for a transaction
 */
public class CrossProcessCorrelationAdmin
{
	/**
	 * Builds the id text from base plus number only when first asked, then returns the cached
	 * string until setValues or setTransactionId replaces it; the builder is reused by each call
	 * on this instance.
	 */
	private static class TransactionIdProvider implements CrossCorrelationStringParameterProvider
	{
		String coretxnuid;
		int next;
		String computedString;
		final WilyStringBuilder sb = new WilyStringBuilder(256);

		TransactionIdProvider()
		{
			computedString = null;
		}

		void setValues(String base, int value)
		{
			computedString = null;
			this.coretxnuid = base;
			this.next = value;
		}
		
		String getTransactionId()
		{
			if(computedString == null)
			{
				// Empties the builder so a previous id cannot prefix the new one; for base "K" and
				// number 7 the result is "K7".
				sb.replace(0, sb.length(), ""); //reset StringBuilder
				computedString = sb.append(coretxnuid).append(next).toString();
			}
			return computedString;
		}

		/**
		 * An explicit id replaces the cached string, so getTransactionId returns it without
		 * rebuilding until setValues is called again.
		 */
		public void setTransactionId(String transactionId)
		{
			computedString = transactionId;
		}
		
		public String getParam(String name)
		{
			// Compares by reference, so a name matches only when it is the same String instance as
			// the constant, such as the same interned literal; any other name yields null.
			if(name == CrossProcessCorrelationAdmin.TRANSACTION_TRACE_ID_PARAMETER_NAME)
			{
				return getTransactionId();
			}
			return null;
		}
	} 

	static final Module kModule = new Module( "CrossProcessCorrelationAdmin" );
	private static final String kLogConfigPropertyName = "log4j.logger.IntroscopeAgent";
	private static final String TRANSACTION_TRACE_ID_PARAMETER_NAME = "TxnTraceId";
	  
	/**
	 * Refreshed only by TraceLogConfigurationProperty.set; every trace message in this class is
	 * gated on it.
	 */
	private static volatile boolean isAgentTraceEnabled = false;

	
	private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();

	/**
	 * Shared Data cache factory, taken from the InvocationData cache helper in the static initializer.
	 * It decides whether the cached objects live in the current thread or in an external thread's local store.
	 */
	public static ITransactionCacheProviderFactory sCacheProviderFactory;
	
	/**
	 * Base key shared by all threads; prepForNewTransaction replaces it once the counter passes
	 * 10000.
	 */
	private static volatile String coretxnuid;

	private static volatile IGuaranteedCounter counter;
	
	/**
	 * The base id exists before any transaction starts. If the agent is unavailable, the counter
	 * stays null and each transaction generates its own key.
	 */
	static 
	{
		coretxnuid = sGuidGenerator.generateKey();
		sCacheProviderFactory = InvocationData.getCacheHelper();

		try 
		{
			counter = AgentShim.getAgent().IAgent_getGuaranteedCounter();
		}
		catch (AgentNotAvailableException e)
		{
			counter = null;
		}
	}

    
	public static final class TraceLogConfigurationProperty extends StringSetConfigurationProperty
	{

		private TraceLogConfigurationProperty( String name, String descriptionKey, IModuleFeedbackChannel feedback, 
											   Module module, IStringLocalizer localizer, IAgent agent )
		{
			super( name, descriptionKey, feedback, module, localizer );
		}

		/**
		 * The passed value is ignored; setting the property just re-reads the trace state from the
		 * agent, and if the agent is unavailable the flag keeps its previous value.
		 */
		@Override
		public final void set( Object value )
		{
			try
			{
				isAgentTraceEnabled = AgentShim.getAgent().IAgent_getModuleFeedback().isTraceEnabled();
			}
			catch (AgentNotAvailableException e)
			{
			// fail silent. Can do nothing to find whether trace logging is enabled at this time		
			}
		}		
	}
	
	
	/**
	 * Both overloads ignore the element they are given and read the current thread's correlation
	 * cache.
	 */
	private static class VirtualElementCallback implements IInvocationDataParameterCallback, ICrossProcessCallback
	{
		public void IInvocationDataParameterCallback_addParameters( InvocationData data, Map parameters )
		{
			prepCorrelationParamsBeforeTxnEnd(parameters);
		}
		public void IInvocationDataParameterCallback_addParameters( IStackElement element, Map parameters )
		{
			prepCorrelationParamsBeforeTxnEnd(parameters);
		}
	}

    private static IInvocationDataParameterCallback sInvocationDataCallback = new VirtualElementCallback();
    /**
     * Only the start, component-add and pre-end callbacks do any work; the other two are empty.
     */
    private static ITransactionEventListener sTransactionEventListener =  new ITransactionEventListener()
	{
        public void postTransactionEndCallback(IAgent agent, IStackElement lastRemoveComponent)
	    {
	    }

	    public void preTransactionEndCallback(IAgent agent, IStackElement lastRemoveComponent)
	    {
	        // Hooks the parameter callback onto the last element so that element's parameter map
	        // receives the correlation values through prepCorrelationParamsBeforeTxnEnd.
	        lastRemoveComponent.setParameterCallback(sInvocationDataCallback);
	    }

	    public void transactionComponentAddCallback(IAgent agent, IStackElement data)
	    {
	        CrossProcessCorrelationAdmin.componentGotPushedNotification(agent, data);
	    }

	    public void transactionComponentRemoveCallback(IAgent agent, IStackElement data)
	    {
	    }

	    public void transactionStartedCallback(IAgent agent, IStackElement firstAddedComponent)
	    {
	    	CrossProcessCorrelationAdmin.prepForNewTransaction(agent, firstAddedComponent);
	    }
	};

    /**
     * Registers an event listener with a {@link ITransactionStructure}. This allows the CrossProcessCorrelationAdmin to be notified
     * of component stack related events.
     * @param structure  The structure to register this with.
     */
    public static void registerEventListenerToTxnStructure(ITransactionStructure structure)
    {
        structure.registerTxnEventListener(sTransactionEventListener);
    }
	/**
	 * Clears the cross-process data cache of the current thread.
	 */
	public static void invalidateCrossProcessDataCache()
	{
		CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache().clear();
	}

    /**
     * Per-thread fallback stores, used when external storage is off or returns null for its slot.
     */
    private static final ThreadLocal fThreadLocalCorrelationCache = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return new SharedCrossProcessData();
        }
    };

    private static final ThreadLocal fThreadLocalCorrelationTxnId = new ThreadLocal()
    {
        protected Object initialValue()
        {
            return kTransactionIdProviderFactory.makeNewThreadLocalObject();
        }
    };
        
    /**
     * Factories passed to the external store so it can create the object for slot 1 or slot 2 on
     * first use.
     */
    private static final IThreadLocalObjectFactory kSharedDataFactory = new IThreadLocalObjectFactory()
    {
		public Object makeNewThreadLocalObject ()
		{
			SharedCrossProcessData result = new SharedCrossProcessData();
			return result;
		}}
    ;

	private static final IThreadLocalObjectFactory kTransactionIdProviderFactory  = new IThreadLocalObjectFactory()
	{
		public Object makeNewThreadLocalObject ()
		{
			TransactionIdProvider result = new TransactionIdProvider();
			return result;
		}}
	;

    
    /**
	 * Recovers or creates the cross-process data cache for the current thread.
	 * @return (SharedCrossProcessData) the thread level cache
	 */
	public static SharedCrossProcessData getCrossProcessCorrelationCache()
	{
		SharedCrossProcessData result = null;
		// If the factory selects external thread storage, slot 1 holds the shared data; a null
		// result falls back to this thread's own ThreadLocal.
		if (sCacheProviderFactory.isUseExternalThreadId())
		{
			result = (SharedCrossProcessData)sCacheProviderFactory.getExternalThreadLocalObject (1, kSharedDataFactory)	;
			if (result != null) return result;
		}
		return (SharedCrossProcessData)fThreadLocalCorrelationCache.get();
	}
    
    /**
     * Same lookup order as the shared-data cache, using slot 2 for the id provider.
     */
    public static TransactionIdProvider getTransactionIdProvider()
    {
		TransactionIdProvider result = null;
		if (sCacheProviderFactory.isUseExternalThreadId())
		{
			result = (TransactionIdProvider)sCacheProviderFactory.getExternalThreadLocalObject (2, kTransactionIdProviderFactory);
			if (result != null) return result;
		}
		return (TransactionIdProvider)fThreadLocalCorrelationTxnId.get();
    }
    
    public static void initializeProperties( IAgent agent )
    {
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();

		// Registering under the logger property name means changes to that setting call set and
		// refresh isAgentTraceEnabled.
		cm.add(
			new TraceLogConfigurationProperty( kLogConfigPropertyName, null,
				null,
				agent.IAgent_getModule(),
				agent.IAgent_getStringLocalizer(),
				agent
			)
		);
    }

	/**
	 * Passes a null element, so the thread's own cache is used; nothing happens if the agent is
	 * unavailable.
	 */
	private static void prepForNewTransaction()
	{
		try
		{
			IAgent agent = AgentShim.getAgent();
			prepForNewTransaction(agent, null);
		}
		catch (AgentNotAvailableException e)
		{
		}
	}

	private static void prepForNewTransaction(IAgent agent, IStackElement element)
	{
		// The base is captured before any reset, so with counter value 10001 this transaction
		// still uses the old base and number 10001, while later transactions use the new base
		// after counter.reset().
		String txnuid = coretxnuid;
		int next = 0;
		if (counter != null)
		{
			next = counter.next();
			// once the counter passes 10000, start over with a fresh base id
			if(next > 10000)
			{
				coretxnuid = sGuidGenerator.generateKey();
				counter.reset();
			}
		}
		else
		{
			// Without a counter each transaction gets a fresh key and number 0, giving key
			// followed by "0".
			txnuid = sGuidGenerator.generateKey();
		}
		
        TransactionIdProvider tidProvider = getTransactionIdProvider();
        tidProvider.setValues(txnuid, next);
        // The element's own shared data takes precedence; the thread cache is the fallback.
        SharedCrossProcessData cache = null;
        if (element != null && element instanceof InvocationData)
        {
            cache = ((InvocationData)element).getSharedCrossProcessData();
        }
        if (cache == null) 
        {
            cache = getCrossProcessCorrelationCache();
        }
		// An outgoing id already present in the cache wins: the provider is overridden to return
		// that same id and is not added again.
		String transactionId = cache.getStringParamOut(TRANSACTION_TRACE_ID_PARAMETER_NAME);
		if(transactionId != null)
		{
            getTransactionIdProvider().setTransactionId(transactionId);
			if(agent != null && isAgentTraceEnabled)
			{
				agent.IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin re-using existing correlation TxnId " + transactionId);
			}
		}
		else
		{
            cache.addParamOut(TRANSACTION_TRACE_ID_PARAMETER_NAME, tidProvider);
			if(agent != null && isAgentTraceEnabled)
			{
				// Logs only the base key, not the number appended to it.
				agent.IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin added new correlation TxnId " + txnuid);
			}
		}
	}
	

	/**
	 * prepare for the next component of the transaction
	 */
	public static void componentGotPushedNotification()
	{
		componentGotPushedNotification(null, null);
	}

	/**
	 * prepare for the next component of the transaction
	 */
	public static void componentGotPushedNotification(IAgent agent, IStackElement element)
	{
        // Looks first at the element's own shared data, then at the invocation data inside a
        // wrapper, then at the thread cache.
        SharedCrossProcessData cache = null;
        if (element != null)
        {
	        if (element instanceof InvocationData)
	        {
	            cache = ((InvocationData)element).getSharedCrossProcessData();   
	        }
	        if (cache == null && element instanceof WrappedInvocationData)
	        {
	            cache = ((WrappedInvocationData)element).getInvocationData().getSharedCrossProcessData();
	        }
        }
        if (cache == null) 
        {
            cache = getCrossProcessCorrelationCache();
        }
  
        // Registers the provider itself rather than a fixed string, so a later setValues or
        // setTransactionId on it changes the value it yields.
        cache.addParamOut(TRANSACTION_TRACE_ID_PARAMETER_NAME, getTransactionIdProvider());
	}

	/**
	 * Fills the map only when the thread cache holds a correlation id; otherwise the map is left
	 * untouched. An AgentNotAvailableException from a trace call stops the filling at that point
	 * and leaves the keys already put.
	 */
	private static void prepCorrelationParamsBeforeTxnEnd(Map parameters)
	{
		try
		{
			// Always reads the thread cache, not the shared data of the element the callback is
			// attached to.
			SharedCrossProcessData cache = getCrossProcessCorrelationCache();
			if(cache != null)
			{
				String corid = cache.getCorrelationID();
				if(corid != null)
				{
					parameters.put("CorCrossProcessData", corid);
					SequenceId id = cache.getSeqID();
					if (id != null)
					{
						String seqid = id.getSequenceId();
						if (seqid != null)
						{
							parameters.put("SeqNoCrossProcessData", seqid);
						}
					}
                    String txnTraceId = cache.getStringParamIn(TRANSACTION_TRACE_ID_PARAMETER_NAME);
                    if (isAgentTraceEnabled)
                    {
                        AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin my Caller TxnId " + txnTraceId);
                    }
					if (txnTraceId != null)
					{
						parameters.put("CallerTxnTraceId", txnTraceId);
					}
                    if (isAgentTraceEnabled)
                    {
                        AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin my GUID " + getTransactionIdProvider().getTransactionId());
                    }
					// Unlike the caller values, the own id is put unconditionally, built lazily
					// from base and number unless overridden.
					parameters.put(TRANSACTION_TRACE_ID_PARAMETER_NAME, getTransactionIdProvider().getTransactionId());
                    String callerTxnTime = cache.getStringParamIn("CallerTimestamp");
                    if (isAgentTraceEnabled)
                    {
                        AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin my Caller's timestamp " + callerTxnTime);
                    }
					if (callerTxnTime != null)
					{
						parameters.put("CallerTimestamp", callerTxnTime);
					}
                    String nonBlockTxn = cache.getStringParamIn("NBThreadTxn");
                    if (isAgentTraceEnabled)
                    {
                        AgentShim.getAgent().IAgent_getModuleFeedback().trace("CrossProcessCorrelationAdmin current Txn Non Blocking = " + nonBlockTxn);
                    }
					if (nonBlockTxn != null)
					{
						parameters.put("NBThreadTxn", nonBlockTxn);
					}
				}
			}
		} 
		catch (AgentNotAvailableException e)
		{
		}
	}
}
