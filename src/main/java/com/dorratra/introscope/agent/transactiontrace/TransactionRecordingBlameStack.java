/*
 * Records one transaction as a tree of timed components and hands the finished tree to an
 * ITransactionTraceListener when its filters accept it. Each addComponent call pushes a
 * TransactionStackElement onto a doubly linked stack and, while checking is on, runs the head
 * filters against parameters inherited down the stack. Each removeComponent pops the innermost
 * element, finishes it into TransactionComponentData and attaches it to its parent; popping the
 * root triggers the final filter decision and the report. Pending filter arrays, flags and clamp
 * counters are shared across these calls and reset by IBlameStack_tearDown, which also draws a new
 * transaction GUID that is published in the cross-process data cache under TxnTraceId.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.CompoundComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.blame.ParameterGatheringCallback;
import com.dorratra.introscope.agent.blame.PreformedCallback;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.AFilterListTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.AndTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.GUIDGenerator;
import com.dorratra.introscope.spec.server.transactiontrace.IFailFastTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ILegacyTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.IStatefulTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.OrTransactionTraceFilter;
import com.dorratra.introscope.spec.server.transactiontrace.SequenceId;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Snapshot, boundary and map-component methods are empty or return fixed values, so only the
 * transaction tree is recorded. IBlameStack_tearDown resets the per-transaction state so the same
 * instance can record the next transaction.
 */
final class TransactionRecordingBlameStack implements IBlameStack
{
	/**
	 * Receives only the finished root tree, and only when reportIfPassesFilters accepts it.
	 */
	private ITransactionTraceListener fListener;
	/**
	 * Configured filters, set in initialize and not changed afterwards; fPendingFilters is the
	 * working copy that gets emptied during a transaction.
	 */
	private ITransactionTraceFilter[] fFilters;
	
    /**
     * Open components: the head is the root and the tail is the innermost component, so push and
     * pop both work on the tail.
     */
    private StackLinkedList fComponentStack;
	/**
	 * When false, adds are ignored apart from clamp bookkeeping, extra parameters are dropped,
	 * removes return early and IBlameStack_isEmpty reports true.
	 */
	private boolean fKeepCollecting;
	/**
	 * True while head filters are still run on each add; cleared when a filter accepts, when the
	 * head clamp refuses a push, or on a pop with no fail-fast head filter left undecided.
	 */
	private boolean fKeepChecking;
	
	/**
	 * Same indexes as fFilters; an entry is set to null once its fail-fast head decision is made
	 * or it is moved to the tail list.
	 */
	private ITransactionTraceFilter[] fPendingFilters;
    /**
     * Per-index state object handed to stateful filters on every head and final check.
     */
    private Object[] fPendingFailFastFilterStatus = null;
	
	/**
	 * And/Or filters whose head part left the verdict to the tail part; checked against the
	 * finished root tree in finalPendingTailFiltersExecute.
	 */
	private IFailFastTransactionTraceFilter[] fPendingFailFastTailFilters;
	/**
	 * Fail-fast head filters not yet decided; collectIfPassesFilters only consults them while this
	 * is above zero, and removeComponent stops checking when it reaches zero.
	 */
	private int fPendingFailFastHeadFilterCount;
    
    /**
     * True when any configured filter is not a head filter; disables the head clamp and the early
     * stop on the first pop.
     */
    private boolean fTailFilter;
	
	private IModuleFeedbackChannel fFeedback;
	private IStringLocalizer fLocalizer;
	
	/**
	 * Last non-null URL parameter written by any callback during finish; the root copies it into
	 * its one-time parameters.
	 */
	public String fURL;
	/**
	 * Maximum components recorded per transaction, counted by fMagnitude.
	 */
	private int fComponentCountClamp;	
    /**
     * Maximum pushes admitted before the first pop while only head filters are in play.
     */
    private int fHeadFilterClamp;
	/**
	 * Starts at 1 and counts the component being added, so with a clamp of 3 the third add sets
	 * the clamp.
	 */
	private int fMagnitude;
    /**
     * Number of adds ignored after the clamp; written to the root as Components Not Shown.
     */
    private int fComponentClampAfterCount;
    /**
     * Depth of ignored adds not yet matched by removes; pops of recorded elements resume only once
     * removes have brought this back to zero.
     */
    private int fComponentClampMarker;
	private boolean fComponentClampOcurred;
    private int fInitialPushCount;
	/**
	 * Set by the first removeComponent; from then on push no longer applies the head clamp.
	 */
	private boolean fHasPopped;
	/**
	 * Limits the clamp warning to one per transaction.
	 */
	private boolean fSpewedClampError;
	private ITransactionEnvironment fTransactionEnv;
    
    /**
     * Latest head-filter result; returned by getHeadFilteringStatus and used as the fallback in
     * shouldCurrentTraceBePropagated.
     */
    private boolean fFilterPassed = false;
    /**
     * Set once a head filter or the head part of an Or filter accepts; makes
     * shouldCurrentTraceBePropagated return true while collecting or checking continues.
     */
    private boolean fHeadFilterPassed = false;
    /**
     * Set when a fail-fast decision accepted during the pushes, so reportIfPassesFilters skips the
     * final fail-fast checks.
     */
    private boolean fFailFastFilterPassed = false;
    
    
	/**
	 * Assigned in initialize; stays null when AgentShim throws AgentNotAvailableException.
	 */
	private IAgent agent;
	/**
	 * Shared by all instances and incremented once per clamped transaction; the warning is logged
	 * only while the incremented value is below kErrorMsgSoftLimit, so the first 49 clamps can
	 * warn.
	 */
	private static int sErrorMsgCount = 0;
	private static final int kErrorMsgSoftLimit = 50;
	/**
	 * One generator for all instances; generateKey runs on every initializeSimpleState call.
	 */
	private static GUIDGenerator sGuidGenerator = GUIDGenerator.getInstance();
    

  
	/**
	 * This transaction's GUID, written to the cross-process cache under TxnTraceId and into the
	 * root's parameters.
	 */
	private String fTransactionIdentity;

	/**
	 * Uses a component clamp of 5000 and a head clamp of 30.
	 */
	public TransactionRecordingBlameStack(IModuleFeedbackChannel feedback, IStringLocalizer localizer, ITransactionTraceListener listener, ITransactionTraceFilter[] filters, ITransactionEnvironment transactionenv)
	{
		this(feedback, localizer, listener, filters, 
             5000,
             30, transactionenv);
	}

    /**
     * The stack is created here only, and tearDown clears it instead of replacing it.
     */
    public TransactionRecordingBlameStack(IModuleFeedbackChannel feedback, IStringLocalizer localizer, ITransactionTraceListener listener, ITransactionTraceFilter[] filters, int componentCountClamp, int headFilterClamp, ITransactionEnvironment transactionenv)
    {
		fComponentStack = new StackLinkedList();
		initialize(feedback, localizer, listener, filters, componentCountClamp, headFilterClamp, transactionenv);
	}

    /**
     * Sizes the working arrays to the filter count, copies the configured filters into
     * fPendingFilters, counts the fail-fast head filters and resets stateful filter state. Both
     * callers pass fFilters, so the copy source and the array lengths agree.
     */
    private void populateFailFastFilters(ITransactionTraceFilter[] filters) {
        fPendingFailFastHeadFilterCount = 0;
        // Arrays are reallocated only when the length changes, so tearDown reuses them and the
        // status objects survive for initializeFilterState to reuse.
        if (fPendingFilters == null || 
            fPendingFilters.length != filters.length) {
            fPendingFilters = new ITransactionTraceFilter[filters.length];
            fPendingFailFastFilterStatus = new Object[filters.length];
            fPendingFailFastTailFilters = new IFailFastTransactionTraceFilter[filters.length];
        }
        // Restores the entries nulled during the previous transaction.
        System.arraycopy(fFilters, 0, fPendingFilters, 0, fPendingFilters.length);

        for (int i = 0; i < filters.length; i++) {
            if (filters[i].isHeadFilter() && filters[i] instanceof IFailFastTransactionTraceFilter) {
                fPendingFailFastHeadFilterCount++;
            }
        }
        // Must follow the copy, since it reads fPendingFilters.
        initializePendingFilterStatus();
    }
               
	/**
	 * fFilters must be assigned before populateFailFastFilters reads it.
	 */
	private void initialize(IModuleFeedbackChannel feedback, IStringLocalizer localizer, ITransactionTraceListener listener, ITransactionTraceFilter[] filters, int componentCountClamp, int headFilterClamp, ITransactionEnvironment transactionenv)
	{
		fListener = listener;
		fFilters = filters;
        populateFailFastFilters(fFilters);
		fFeedback = feedback;
		fLocalizer = localizer;	
		fComponentCountClamp = componentCountClamp;
        fHeadFilterClamp = headFilterClamp;
        fComponentClampMarker = 0;
        fComponentClampAfterCount = 0;
		// Must run before the try block below, because it generates the fTransactionIdentity that
		// block may publish.
		initializeSimpleState();
		fTransactionEnv = transactionenv;
	
		try
		{
			agent = AgentShim.getAgent();
			SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();

			// If the cache already holds an outgoing TxnTraceId, this instance adopts it in place
			// of its own generated key; otherwise it publishes its key under that name.
			String transactionId = (String) cache.getStringParamOut("TxnTraceId");
			if (transactionId != null)
			{
				fTransactionIdentity = transactionId;

				if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
					agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack re-using existing GUID "+transactionId);
				}
			}
			else
			{
				cache.addParamOut("TxnTraceId", fTransactionIdentity);

				if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
					agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack added new  GUID "+fTransactionIdentity);
				}
			}
		}
		catch (AgentNotAvailableException e)
		{
			//agent not available; skip the GUID setup
		}
		
	}

	
    /**
     * Only ever sets the flag, so initializeSimpleState clears it first.
     */
    private void checkForTailFilters() {
		for (int i=0;i<fFilters.length;i++)
		{
            if (!fFilters[i].isHeadFilter()) {
                fTailFilter = true;
            }
		}
    }
	/**
	 * Resets the per-transaction flags and draws a new GUID; the stack and pending filter arrays
	 * are reset separately by tearDown.
	 */
	private void initializeSimpleState()
	{
		fKeepCollecting = true;
		fKeepChecking = true;
		fURL = null;
		fSpewedClampError = false;
		fMagnitude = 1;
		//counts how many times push() is called before the first pop()
		fInitialPushCount = 0;
		fHasPopped = false;
        fTailFilter = false;
        // Recomputed here since the filter set decides whether the head clamp and the early stop
        // apply.
        checkForTailFilters();
        fFilterPassed = false;
        fHeadFilterPassed = false;
        fFailFastFilterPassed = false;
        fTransactionIdentity = sGuidGenerator.generateKey();
		fComponentClampOcurred = false;
	}

	long getComponentCountClamp()
	{
		return fComponentCountClamp;
	}
	
    long getHeadCountClamp()
    {
        return fHeadFilterClamp;
    }

    
    /**
     * The three addComponent overloads behave alike: while collecting and unclamped the component
     * is recorded; after the component clamp each add is only counted; if collecting stopped for
     * another reason the add is ignored.
     */
    public void IBlameStack_addComponent(String component)
    {
        if (fKeepCollecting && !fComponentClampOcurred)
        {
            handleAdd(component, null);
        }
        else if (fComponentClampOcurred) {
            // Raising the marker makes the matching remove return early instead of popping a
            // recorded element.
            fComponentClampMarker++;
            fComponentClampAfterCount++;
            fKeepCollecting = false;
            // No more elements are pushed after the clamp, so the pending fail-fast filters' final
            // verdict is recomputed to keep getHeadFilteringStatus current.
            fFilterPassed = finalPendingHeadFiltersExecute();
        }
    }
	
	/**
	 * The name and value are wrapped in a PreformedCallback so they are applied at finish like any
	 * other callback.
	 */
	public void IBlameStack_addComponent(String component, String paramName, String paramValue)
	{
		if (fKeepCollecting && !fComponentClampOcurred)
        {
			handleAdd(component, new PreformedCallback(paramName, paramValue));
		}
        else if (fComponentClampOcurred) {
            fComponentClampMarker++;
            fComponentClampAfterCount++;
            fKeepCollecting = false;
            fFilterPassed = finalPendingHeadFiltersExecute();
        }
	}
	
	/**
	 * The callback is invoked once at push time to build filter parameters and again at finish to
	 * build the recorded parameters.
	 */
	public void IBlameStack_addComponent(String component, IComponentParameterCallback callback)
	{
		if (fKeepCollecting && !fComponentClampOcurred)
        {
			handleAdd(component, callback);
		}
        else if (fComponentClampOcurred) {
            fComponentClampMarker++;
            fComponentClampAfterCount++;
            fKeepCollecting = false;
            fFilterPassed = finalPendingHeadFiltersExecute();
        }
	}
	
	/**
	 * Attaches the parameter to the innermost open component; it is dropped when collecting has
	 * stopped or the stack is empty, and it appears only when that element finishes.
	 */
	public void IBlameStack_addExtraParameter(String paramName, String paramValue)
	{
		if (!fKeepCollecting)
		{
			return;
		}
	
		TransactionStackElement top = peek();
		if (top != null)
		{
			top.addCallbackParams(paramName, paramValue);
		}
	}
	
	
	
	
	/**
	 * Unlike IBlameStack_addExtraParameter this ignores fKeepCollecting, so the root can still
	 * gain parameters after collecting stops.
	 */
	public void addRootParameter(String key, String value) {
		if (fComponentStack != null) {
			TransactionStackElement root = fComponentStack.getHead();
			if (root != null) {
				root.addCallbackParams(key,value);
			}
		}
	}
	
	/**
	 * Lets the callback fill the map and keeps any URL it wrote in fURL. Failures other than
	 * ThreadDeath are logged verbosely and swallowed, so the element still finishes with whatever
	 * the callback added before failing.
	 */
	private void addCallbackParameters(IComponentParameterCallback callback, HashMap map)
	{
		try
		{
			if (callback != null)
			{
				callback.IComponentParameterCallback_addParameters(map);
				String URL = (String)map.get("URL");
				if (URL != null)
				{
					fURL = URL;
				}
			}
		}
		catch (ThreadDeath td)
		{
			// ThreadDeath is rethrown so a stopping thread is not held up by the catch below.
			throw td;
		}
		catch (Throwable t)
		{
			try
			{
				AgentShim.getAgent().IAgent_getModuleFeedback().verbose(
					AgentShim.getAgent().IAgent_getStringLocalizer().
					IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
			
				AgentShim.getAgent().IAgent_getModuleFeedback().verbose(t);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable ignored)
			{
				//ignore; we can't access the agent
			}
		}
	}
	


	/**
	 * Joins the three-part host/process/agent triplet with "|", so {"h","p","a"} gives "h|p|a";
	 * any other length gives an empty string.
	 */
	private String getAgentNameQualifier() {

		String[] triplet = agent.IAgent_getHostProcessAgentTriplet();
		StringBuffer temp = new StringBuffer();
		int length = triplet.length;
		if (length == 3) {
			temp.append(triplet[0]);
			for (int i=1;i<triplet.length;i++) {
				temp.append("|");
				temp.append(triplet[i]);
			}
		}
		return temp.toString();
	}

	/**
	 * Returns push's result, true when the stack was empty before this add, even when the head
	 * clamp refused the push.
	 */
	private boolean handleAdd(String component, IComponentParameterCallback callback)
	{
		boolean result = false;
		boolean headState = false;
		// True when this add is the root of the transaction.
		if (fComponentStack.getHead() == null) {
			headState = true;
		}
		result = push(new TransactionStackElement(this, component, callback));
		// Publishing on each root push also covers the GUID regenerated by tearDown, which
		// initialize's cache write does not see.
		if ((headState && result))
		{
			SharedCrossProcessData cache = agent.IAgent_getComponentTracer().getCrossProcessDataCache();
			cache.addParamOut("TxnTraceId", fTransactionIdentity);
		}
		// With the default clamp of 5000, adds 1 to 4999 raise fMagnitude to 5000 and add 5000
		// sets the clamp, so 5000 components are recorded.
		if(fMagnitude < fComponentCountClamp)
		{
			fMagnitude++;
		}
		else
		{
			fKeepCollecting = false;
            fComponentClampOcurred = true;
			// The shared counter counts every clamped transaction, including ones that do not
			// warn.
			int incrementedErrorCount = ++sErrorMsgCount;

			if (!fSpewedClampError && incrementedErrorCount < kErrorMsgSoftLimit)
			{
				fSpewedClampError = true;
				fFeedback.warn("Transaction trace component limit of "+ fComponentCountClamp +" reached, " + "recording of any new components will cease for this transaction.");
			}
		}

        // Runs after the push so collectIfPassesFilters sees the new element as the stack tail;
        // once a filter accepts, no further checks run for this transaction.
        if (fKeepChecking)
        {
            fFilterPassed = collectIfPassesFilters(fComponentStack);
			if(fFilterPassed)
			{
				fKeepChecking = false;
			}
        }

		return result;
		
		}

	/**
	 * Pairs with the addComponent overloads: removes matching ignored adds only unwind the clamp
	 * marker, and the others pop and finish the innermost element.
	 */
	public void IBlameStack_removeComponent(String component)
	{
		fHasPopped = true;
        // Example: after the clamp, three ignored adds give a marker of 3; the first three removes
        // lower it to 0 and still return, and the fourth sets fKeepCollecting and pops a recorded
        // element.
        if (fComponentClampOcurred) {
            if (fComponentClampMarker > 0) {
                fComponentClampMarker--;
            } else if (fComponentClampMarker == 0) {
                fKeepCollecting = true;
            }
        }
		if (!fKeepCollecting)
		{
			return;
		}
    
        //stop checking once no fail-fast head filters are pending;
        //without tail filters there is nothing left to collect
        if (fKeepChecking &&
            fPendingFailFastHeadFilterCount == 0)
        {
            // This pop still completes, but every later remove returns early and
            // IBlameStack_isEmpty reports true.
            fKeepChecking= false;
            if (!fTailFilter) {
                fKeepCollecting = false;
            }
        }
		Assertion.wilyAssert(false);
		// A remove with nothing on the stack does nothing more.
		if(!fComponentStack.isEmpty())
		{
			
			TransactionStackElement element = pop();
			Assertion.wilyAssert(false);
		
			// An empty stack after the pop means the root just finished, so it gets the one-time
			// parameters and is reported.
			boolean empty = fComponentStack.isEmpty();
			
			TransactionComponentData data = element.finish(empty);
			
			if (data != null)
			{	
				if(empty) //nothing on the stack
				{	
                    if (fComponentClampOcurred)
                    {
                        // Tells the reader of the trace how many adds were dropped after the
                        // clamp.
                        data.setParameterValue("Components Not Shown", Integer.toString(fComponentClampAfterCount));
                    }
                    reportIfPassesFilters(data);
                }
				else
				{
					// Children always finish before their parent, so the parent's child list is in
					// completion order.
					peek().addSubElement(data);
				}
			}
		}
	}

    /**
     * Makes the final report decision for the root tree. The fail-fast filters' final verdicts run
     * first unless one already accepted during the pushes; then the remaining pending filters run
     * passesFilter. A sampling match alone reports a copy marked Sampled, a neutral or regular
     * match reports the tree as is, and otherwise nothing is reported.
     */
    private void reportIfPassesFilters(TransactionComponentData data)
    {
        boolean passedSamplingFilter = false;
        boolean passedFilter = fFailFastFilterPassed;
        boolean passedNeutralFilter = false;
        
        if (!fFailFastFilterPassed)
        {
            // Order matters: finalPendingHeadFiltersExecute moves And/Or filters into the tail
            // list that finalPendingTailFiltersExecute then checks, and the tail check runs only
            // if no head verdict accepted.
            passedFilter =
                finalPendingHeadFiltersExecute() ||
                finalPendingTailFiltersExecute(data);
        }

            // Fail-fast filters were decided above, so only legacy filters and list filters
            // holding a legacy head filter are asked again here.
            for(int i = 0; i < fPendingFilters.length; i++)
            {
                ITransactionTraceFilter filter = fPendingFilters[i];
                if(filter != null) {
                	boolean isLegacyFilter;
                	boolean isListFilter;
                	boolean hasLegacyListHeadFilter;
                    //check for compatibility with old filters
                    if (filter instanceof IFailFastTransactionTraceFilter)
                    {
                    	isLegacyFilter = filter instanceof ILegacyTransactionTraceFilter;
                    	isListFilter = filter instanceof AFilterListTransactionTraceFilter;
                    	hasLegacyListHeadFilter = isListFilter
                    		? (((AFilterListTransactionTraceFilter)filter).hasLegacyHeadFilter()) : false;
                    	if ((!isListFilter || !hasLegacyListHeadFilter)
                    		&& !isLegacyFilter)
                    	{
                    		continue;
                    	}
                    }
                    
                    // A regular match ends the scan, while sampling and neutral matches keep
                    // scanning so a later regular filter can still accept the tree as Normal.
                    if(filter.ITransactionTraceFilter_passesFilter(data))
                    {
                        if(filter instanceof ISamplingTransactionTraceFilter)
                        {
                            passedSamplingFilter = true;
                        }
                        else if(filter instanceof INeutralTransactionTypeTraceFilter)
                        {
                            passedNeutralFilter = true;
                        }
                        else
                        {
							passedFilter = true;
							break;
                        }
                    }
                }
            }

        // Example: only a sampling filter matches, so the listener gets a copy whose Trace Type is
        // Sampled.
        if(passedSamplingFilter && !passedFilter)
        {
			TransactionComponentData sampleData = replaceEventTypeWithSampled(data);
            fListener.ITransactionTraceListener_reportTransaction(sampleData);
        }
        else if(passedNeutralFilter || passedFilter)
        {
            fListener.ITransactionTraceListener_reportTransaction(data);
        }
    }

	/**
	 * Builds a new root with the same resource, start time, duration and child nodes; the
	 * parameters go into a new map, so the put of Trace Type does not touch the original root's
	 * map.
	 */
	private TransactionComponentData replaceEventTypeWithSampled(TransactionComponentData root)
	{
		TransactionComponentData[] children = new TransactionComponentData[root.getSubNodeCount()];
		for (int i = 0; i < children.length; i++)
		{
			children[i] = (TransactionComponentData)root.getSubNode(i);
		}
		
		HashMap params = new HashMap();
		
		params.putAll(root.getParameters());
		
		
		params.put("Trace Type", "Sampled");
		
		TransactionComponentData newRoot = new TransactionComponentData(
					root.getResource(), root.getStartTime(),
					root.getDuration(), params, children);

		return newRoot;
	}

    /**
     * Builds the parameter map for the newest element by copying its parent's map and then
     * applying its own callback, so each map accumulates values set higher up the stack. Then runs
     * each pending filter's head check on it and, when one accepts, sets the cross-process
     * propagation flag to 1.
     */
    private boolean collectIfPassesFilters(StackLinkedList transactionStackElements)
    {
        Assertion.wilyAssert(false);
        TransactionStackElement element = (TransactionStackElement)(transactionStackElements.getTail());

        HashMap parameters = new HashMap();
        if (element != null)
        {

            //need to recreate the hierarchy of parameters
            TransactionStackElement prev = element.getPrevious();
            if (prev != null)
            {
                // The parent has a map only if it was pushed while checking was on; otherwise the
                // element starts from an empty map.
                HashMap prevParameters = prev.getParameters();
                if (prevParameters != null)
                {
                    parameters.putAll(prevParameters);
                }
            }

            if (parameters == null)
            {
                // unexpected condition, create one so we don't fail elsewhere
                parameters = new HashMap(4);
            }

            // Stored so that the next element pushed can copy it.
            element.setParameters(parameters);

            if (element.fCallback != null)
            {
                try
                {
                    // Exceptions here are logged and the filters still run on whatever the
                    // callback added.
                    element.fCallback.IComponentParameterCallback_addParameters(parameters);
                }
                catch (Exception e)
                {
                    fFeedback.error(fLocalizer.IStringLocalizer_getLocalizedString("Agent_Transaction_Trace_Error_Accessing_Parameters"));
                    fFeedback.verbose(e);
                }
            }
        }

        boolean shouldCollect = false;
		boolean isMarked = false;
		final SharedCrossProcessData cache =
			agent.IAgent_getComponentTracer().getCrossProcessDataCache();
        
        for(int i = 0; i < fPendingFilters.length; i++)
        {
            if (fPendingFilters[i] == null) {
                continue;
            }
            if (fPendingFilters[i].isHeadFilter() && fPendingFilters[i] instanceof IFailFastTransactionTraceFilter && fPendingFailFastHeadFilterCount > 0)
            {
                IFailFastTransactionTraceFilter  filter =
                    (IFailFastTransactionTraceFilter)fPendingFilters[i];
                // A null result means undecided, and the filter stays pending for the next push or
                // for the final check.
                Boolean result = shouldCollectHead((IFailFastTransactionTraceFilter)fPendingFilters[i], parameters, fPendingFailFastFilterStatus[i]);
                if (result != null) {
                    fPendingFilters[i] = null;
                    fPendingFailFastHeadFilterCount--;
                    if (result.booleanValue()) {
                        shouldCollect = true;
                        fHeadFilterPassed = true;
						fFailFastFilterPassed = true;
						break;
                    } else {
                        fPendingFilters[i] = null;
                    }
                }
            }

            else if (!fPendingFilters[i].isHeadFilter())
            {
                if (fPendingFilters[i] instanceof IFailFastTransactionTraceFilter) {
                    
                    // An And filter with an accepting head part must still pass its tail part, so
                    // it moves to the tail list; a rejecting head part drops it.
                    if (fPendingFilters[i] instanceof AndTransactionTraceFilter) {
                        Boolean headFilterResult = shouldCollectHead((IFailFastTransactionTraceFilter)fPendingFilters[i], parameters, fPendingFailFastFilterStatus[i]);
                        if (headFilterResult != null) {
                            if (headFilterResult.booleanValue()) {
                                fPendingFailFastTailFilters[i] = (IFailFastTransactionTraceFilter)fPendingFilters[i];
                                fPendingFilters[i] = null;
                            } else {
                                //and filters with false head filters are finished
                                fPendingFilters[i] = null;
                            }
                        }
                    } else if (fPendingFilters[i] instanceof OrTransactionTraceFilter) {
                        Boolean headFilterResult = shouldCollectHead((IFailFastTransactionTraceFilter)fPendingFilters[i], parameters, fPendingFailFastFilterStatus[i]);
                        if (headFilterResult != null) {
                            if (headFilterResult.booleanValue()) {
                                shouldCollect = true;
                                fHeadFilterPassed = true;
								fFailFastFilterPassed = true;
								break;
                            } else {
                                fPendingFailFastTailFilters[i] = (IFailFastTransactionTraceFilter)fPendingFilters[i];
                                fPendingFilters[i] = null;
                             }
                        }
                    }
                }
            } else if (fPendingFilters[i].isHeadFilter() &&
                       fPendingFilters[i].shouldCollect(parameters))
            {
                shouldCollect = true;
                fHeadFilterPassed = true;
                break;
            }
                
        }
		if (shouldCollect && cache != null && !isMarked)
		{
			cache.setPropagationFlag(1);
			isMarked = true;
		}
		
		return shouldCollect;
    }

    /**
     * Stateful filters receive the status object at their index; others decide from the parameters
     * alone.
     */
    private Boolean shouldCollectHead(IFailFastTransactionTraceFilter filter,
                                      Map parameters,
                                      Object status)
    {
        if (filter instanceof IStatefulTransactionTraceFilter) {
            return ((IStatefulTransactionTraceFilter)filter).shouldCollectHead(parameters, status);
        } else {
            return filter.shouldCollectHead(parameters);
        }
     }

    /**
     * Gives the verdict of a fail-fast filter that never decided during the pushes.
     */
    private boolean shouldCollectFinal(IFailFastTransactionTraceFilter filter, Object status) {
        if (filter instanceof IStatefulTransactionTraceFilter) {
            return ((IStatefulTransactionTraceFilter) filter).shouldCollectFinal(status);
        } else {
            return filter.shouldCollectFinal();
        }
    }
    
    /**
     * Passes each stateful filter its previous status object so it can reuse or replace it;
     * entries for other filters are left as they are.
     */
    private void initializePendingFilterStatus() {
        for(int i = 0; i < fPendingFilters.length; i++) {
            ITransactionTraceFilter filter = fPendingFilters[i];
            if (filter != null && filter instanceof IStatefulTransactionTraceFilter) {
                fPendingFailFastFilterStatus[i] = ((IStatefulTransactionTraceFilter)filter).
                    initializeFilterState(fPendingFailFastFilterStatus[i]);
            }
            
        }
    }
    
    /**
     * Every entry placed here is an And or Or filter and is cast to the list filter type; the
     * first whose tail part accepts the finished tree wins.
     */
    private boolean finalPendingTailFiltersExecute(TransactionComponentData data) {
                                        
        for (int i = 0; i < fPendingFailFastTailFilters.length; i++) {
            AFilterListTransactionTraceFilter filter =
            	(AFilterListTransactionTraceFilter)fPendingFailFastTailFilters[i];
            if (filter != null && filter.passesTailFilter(data)) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * Asks each still-pending fail-fast filter, other than legacy ones and lists holding a legacy
     * head filter, for its final verdict. A head filter accepting returns true; an And filter
     * whose head part accepts and an Or filter whose head part rejects move to the tail list, and
     * an Or filter whose head part accepts returns true. Entries are not nulled, so repeated calls
     * after the clamp rewrite the same tail slots.
     */
    private boolean finalPendingHeadFiltersExecute() {
        for(int i = 0; i < fPendingFilters.length; i++) {
        	final ITransactionTraceFilter filter = fPendingFilters[i];
        	if (filter == null) {
        		continue;
        	}
        	
        	if (!(filter instanceof IFailFastTransactionTraceFilter)) {
        		//only fail-fast filters take part in the final check
        		continue;
        	}
                        
            if (filter instanceof ILegacyTransactionTraceFilter) {
                //legacy filters are not checked here
                continue;
            }
            
            if (filter instanceof AFilterListTransactionTraceFilter
                    && ((AFilterListTransactionTraceFilter)filter).hasLegacyHeadFilter()) {
            	//skip list filters that contain a legacy head filter
            	continue;
            }

            if (filter.isHeadFilter() && 
                      shouldCollectFinal((IFailFastTransactionTraceFilter)filter,
                                         fPendingFailFastFilterStatus[i])) {
                return true;
            } else if (!filter.isHeadFilter()) {
                if (filter instanceof AndTransactionTraceFilter) {
                    boolean headFilterResult = shouldCollectFinal((IFailFastTransactionTraceFilter)filter, fPendingFailFastFilterStatus[i]);
                    if (headFilterResult) {
                        fPendingFailFastTailFilters[i] = (IFailFastTransactionTraceFilter)filter;
                    }
                } else if (filter instanceof OrTransactionTraceFilter) {
                    boolean headFilterResult = shouldCollectFinal((IFailFastTransactionTraceFilter)filter, fPendingFailFastFilterStatus[i]);
                    if (headFilterResult) {
                        return true;
                    } else {
                        fPendingFailFastTailFilters[i] = (IFailFastTransactionTraceFilter)filter;
                    }
                }
            }
        }
        return false;
    }

		
	/**
	 * Always the shared empty snapshot.
	 */
	public BlameStackSnapshot IBlameStack_getSnapshot(String component)
	{
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}
	
	/**
	 * A stack that has stopped collecting reports itself empty even if elements remain.
	 */
	public boolean IBlameStack_isEmpty()
	{
		if (!fKeepCollecting)
		{
			return true;
		}
		
		return fComponentStack.isEmpty();
	}
	
	/**
	 * Clears the stack, empties the pending arrays, refills them from the configured filters and
	 * resets the flags with a new GUID.
	 */
	public void IBlameStack_tearDown()
	{
		fComponentStack.clear();
        if(fPendingFilters != null && fPendingFilters.length != 0) {
	        Arrays.fill(fPendingFilters, null);
        }
        if (fPendingFailFastTailFilters != null &&
            fPendingFailFastTailFilters.length != 0) {
	        // populateFailFastFilters does not rewrite this array when the length is unchanged, so
	        // this fill is what removes the previous transaction's tail filters.
	        Arrays.fill(fPendingFailFastTailFilters, null);
        }
        populateFailFastFilters(fFilters);
        initializeSimpleState();
	}
	
	/**
	 * Boundary handling is not supported: the setters do nothing and the queries return false.
	 */
	public void setEndBoundary(String component)
	{
		return;
	}
	
	public void setFrontBoundary(String component)
	{
		return;
	}
	
	public boolean hasFrontBoundary()
	{
		return false;
	}
	
	public boolean noteBoundaryError()
	{
		return false;
	}
	
	/**
	 * Innermost open element, or null when the stack is empty.
	 */
	private TransactionStackElement peek()
	{
		return fComponentStack.getTail();
	}
	
	/**
	 * Returns whether the stack was empty before this call, whether or not the element was added.
	 */
	private boolean push(TransactionStackElement component)
	{
		//check to see if its the head
		boolean result = fComponentStack.isEmpty();
		boolean doAdd = true;

		//limit pushes before the first pop while head filters are still being checked
        if (fKeepChecking &&
            //no pop seen so far
            !fHasPopped &&
            //only when there are no tail filters
            !fTailFilter) {
            // With the default head clamp of 30, pushes 1 to 31 raise the count to 31 and push 32
            // is refused, stopping checking and collecting.
            if (fInitialPushCount > fHeadFilterClamp)
            {
                doAdd = false;
                fKeepChecking = false;
                fKeepCollecting = false;
                fFeedback.warn("Transaction trace head component limit of "+ fHeadFilterClamp +" reached, " + "transaction will stop recording.");
            }
            else
                fInitialPushCount++;
        }

		if (doAdd) {
			fComponentStack.add(component);
        }
		
		return result;
	}
	
	private TransactionStackElement pop()
	{
		Assertion.wilyAssert(false);
		return fComponentStack.removeLast();
	}
	
	/**
	 * Both a node of StackLinkedList, through fPrevious and fNext, and the collector of one
	 * component's finished children.
	 */
	private final class TransactionStackElement
	{
		private final TransactionRecordingBlameStack fParent;
		
		
		final String fComponent;
		private final long fStartTime;
		/**
		 * Created on the first finished child.
		 */
		private List fSubElements; 

		
		/**
		 * Replaced by a compound callback once extra parameters are added.
		 */
		public IComponentParameterCallback fCallback;
		
		public ParameterGatheringCallback fParamCallback;
		
		//temp used to perform filtering
		HashMap fParams;
		
		TransactionStackElement fPrevious;
		
		TransactionStackElement fNext;


		
		public TransactionStackElement(TransactionRecordingBlameStack parent, String component, IComponentParameterCallback callback)
		{
			fParent = parent;
			fComponent = component;
			
			// Taken when the element is created in handleAdd, just before it is pushed.
			fStartTime = MasterClock.currentTimeMillis();
		
			fCallback = callback;
			fParamCallback = null;
			fSubElements = null;
			fNext = null;
			fPrevious = null;
		}
		
		public long getStartTime()
		{
			return fStartTime;
		}
		
		public void setParameters(HashMap parameters)
		{
			fParams = parameters;
		}
		
		public HashMap getParameters()
		{
			return fParams;
		}
		
		public String getComponent()
		{
			return fComponent;
		}
		
		public void addSubElement(TransactionComponentData elementData)
		{
			if (fSubElements == null)
			{
				fSubElements = new ArrayList();
			}
			
			fSubElements.add(elementData);
		}


		void addAfter(TransactionStackElement oldTail)
		{
			oldTail.fNext = this;
			this.fPrevious = oldTail;
			this.fNext = null;
		}


		TransactionStackElement getPrevious()
		{
			return fPrevious;
		}


		/**
		 * Turns the element into immutable trace data: duration is the clock now minus the start,
		 * so a start of 1000 and a finish of 1250 give 250. Parameters come from a fresh map
		 * filled by the callback, separate from fParams used for filtering; only the root gets the
		 * one-time parameters.
		 */
		public TransactionComponentData finish(boolean shouldIncludeOneTimeParams)
		{
			long finishTime = MasterClock.currentTimeMillis();
			
			long duration = finishTime - fStartTime;
			
			TransactionComponentData[] subElements = null;
			
			if (fSubElements != null)
			{
				subElements = new TransactionComponentData[fSubElements.size()];
				subElements = (TransactionComponentData[])(fSubElements.toArray(subElements));
			}
			
			HashMap parameters = new HashMap(3);

			fParent.addCallbackParameters(fCallback, parameters);
		
			if (shouldIncludeOneTimeParams)
			{
				includeOneTimeParams(parameters);
			}
			
			return 	new TransactionComponentData(fComponent, fStartTime, duration, parameters, subElements);				
		}

		
		/**
		 * The first call wraps the existing callback, which may be null, together with a gathering
		 * callback so both are applied at finish; later calls only add to the gathering callback.
		 */
		public void addCallbackParams(String paramName, String paramValue)
		{
			if (fParamCallback == null) {
				fParamCallback = new ParameterGatheringCallback();
				fCallback = new CompoundComponentParameterCallback(fCallback,fParamCallback);
			}
			fParamCallback.addParameter(paramName, paramValue);
		}
		
		/**
		 * Adds correlation data only when the cache holds a correlation ID; without one, neither
		 * the caller nor this transaction's TxnTraceId is added.
		 */
		private void includeCorParams(HashMap parameters) {
		
			final SharedCrossProcessData cache = 
				agent.IAgent_getComponentTracer().getCrossProcessDataCache();
				
			if (cache != null) {
				String corid = cache.getCorrelationID();
				if (corid != null) {
					parameters.put("CorCrossProcessData", corid);

					SequenceId id = cache.getSeqID();
					if (id != null) {
						String seqid = id.getSequenceId();
						if (seqid != null) {
							parameters.put("SeqNoCrossProcessData", seqid);
						}
					}
				
					String txnTraceId = (String) cache.getStringParamIn("TxnTraceId");

                    if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                        agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller GUID "+txnTraceId);
                    }

                    if (txnTraceId != null)
						parameters.put("CallerTxnTraceId", txnTraceId);

                    if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                        agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my GUID "+fTransactionIdentity);
                    }

                    // This transaction's own GUID is always recorded here, alongside any caller
                    // GUID read from the incoming cache data.
                    parameters.put("TxnTraceId", fTransactionIdentity);
			
					String callerTxnTime = (String) cache.getStringParamIn("CallerTimestamp");
                    if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                        agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack my Caller's timestamp "+callerTxnTime);
                    }

                    if (callerTxnTime != null)
						parameters.put("CallerTimestamp", callerTxnTime);
					
					String nonBlockTxn = (String) cache.getStringParamIn("NBThreadTxn");
                    if (agent.IAgent_getModuleFeedback().isTraceEnabled()) {
                        agent.IAgent_getModuleFeedback().trace("TransactionRecordingBlameStack current Txn Non Blocking = "+nonBlockTxn);
                    }

                    if (nonBlockTxn != null)
						parameters.put("NBThreadTxn", nonBlockTxn);
				}
			}
		}
		
		/**
		 * Run only for the root. Trace Type starts as Normal and is replaced in the Sampled copy
		 * made by reportIfPassesFilters.
		 */
		private void includeOneTimeParams(HashMap parameters)
		{
			//add trace type
			parameters.put("Trace Type", "Normal");
			//add thread name
			String threadName = InvocationData.limitSize(Thread.currentThread().getName());
			if (threadName != null) {	
				parameters.put("Thread Name", threadName);
			}
		
			//add thread group name
			String threadGroupName = InvocationData.limitSize(Thread.currentThread().getThreadGroup().getName());
			if (threadGroupName != null) {	
				parameters.put("Thread Group Name", threadGroupName);
			}
					
			// URL is written after the callback and correlation values, so fURL overrides any URL
			// the callback set on the root.
			includeCorParams(parameters);
			//add URL
			
			if(fParent.fURL != null)
				parameters.put("URL", fParent.fURL);
		}
	}

    //-------------------- DEBUGGING METHODS -------------------------------
    //--- not special "debug-mode" code; interfaces to private args
    public ITransactionTraceFilter[] debug_getFilters()
    {
        return fFilters;
    }

    public boolean debug_getKeepCollecting()
    {
        return fKeepCollecting;
    }

    public boolean debug_getKeepChecking()
    {
        return fKeepChecking;
    }

    /**
     * Runs the same report decision on the given data, using the current pending filter state.
     */
    public void debug_reportIfPassesFilters(TransactionComponentData data)
    {
        reportIfPassesFilters(data);
    }

	public void endBoundaryPopped(String component) {
		
	}

	public void frontBoundaryPopped(String component) {

	}

	public void addMapComponent(IStackType type, String component) {

	}

	public void removeMapComponent(IStackType type, String component) {

	}

	/**
	 * Latest head-filter result, also refreshed by every add after the component clamp.
	 */
	public boolean getHeadFilteringStatus() {
		return fFilterPassed;
	}
	
	/**
	 * Decides in order: a stack that stopped both checking and collecting never propagates; a head
	 * filter that accepted always does; with tail filters it follows the controller's tail-filter
	 * propagation setting; otherwise it follows fFilterPassed.
	 */
	public boolean shouldCurrentTraceBePropagated()
	{
		if (!fKeepChecking && !fKeepCollecting) {
			return false;
		} else if (fHeadFilterPassed) {
            return true;
        } else if (fTailFilter) {
			boolean tailFilterPropagationEnabled =
                agent.IAgent_getTransactionTraceController().isTailFilterPropagationEnabled();
			if (! tailFilterPropagationEnabled) {
                return false;
            }
            return true;
        } else {
            return fFilterPassed;
        }
    }

    public void addMapComponent(IStackType type, String component,
                                String paramName, String paramValue) {
    }
    
    
    public void addMapComponent(IStackType type, String component,
                                HashMap params) {
    }
    
	/**
	 * Returns null; this stack keeps no backend data.
	 */
	public String[] getDefaultBackendData()
	{
		return null;
	}

	public void setDefaultBackendComponent(String componentToReplace,
			String backendComponent) {

	}

	public BlameStackSnapshot getDefaultBackendSnapshot()
	{
			return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}
	/**
	 * Shows the root and innermost component names, or null for both when the stack is empty.
	 */
	public String toString() {
		String head = null;
		String tail = null;
		TransactionStackElement headEle = fComponentStack.getHead();
		TransactionStackElement tailEle = fComponentStack.getTail();
		if (headEle != null)
		{
			head = headEle.getComponent();
		}
		if (tailEle != null)
		{
			tail = tailEle.getComponent();
		}
		return "[TransactionRecordingBlameStack: head=" + head + ", tail=" + tail + "]";
	}
	
    /**
     * Counts elements actually on the stack; pushes refused by the head clamp are not counted.
     */
    public int getSize()
    {
        return fComponentStack.getSize();
    }
	
	
	
    public int getComponentCountAfterClampSet() {
        return fComponentClampAfterCount;
    }

    public boolean isTransactionTraceClamped()
    {
    	return fComponentClampOcurred;
    }

    /**
     * Minimal doubly linked list over the elements' own fPrevious and fNext fields, supporting
     * only add and remove at the tail. Every method asserts that head, tail and size are either
     * all empty or all set.
     */
    private static class StackLinkedList {
        private TransactionStackElement head;
    
        private
        TransactionStackElement tail;
        private int size;
        StackLinkedList() {
            init();
        }
        private void init()
        {
            tail = null;
            head = null;
            size = 0;
        }
        /**
         * Drops the head and tail references only; removed elements keep their links.
         */
        void clear() { init(); }
        void add(TransactionStackElement e) {
            Assertion.wilyAssert(((head == null && tail == null && size == 0)
                    || (head != null && tail != null && size > 0)));
            // The first element becomes both head and tail; later ones are linked after the old
            // tail.
            if (tail == null) 
               {
                tail = e;
                head = e;
               }
           else 
                {
                e.addAfter(tail);
                }
            //now update
            tail = e;
            size++;
          }
        TransactionStackElement getHead() {
            return head;
            }
        TransactionStackElement getTail() {
            Assertion.wilyAssert(((head == null && tail == null && size == 0)
                    || (head != null && tail != null && size > 0)));
            return tail;
            }
        public int getSize() {
            return size;
        }

        /**
         * Returns null on an empty list without changing the size; removing the last element also
         * clears head.
         */
        TransactionStackElement removeLast()
        {
            Assertion.wilyAssert(((head == null && tail == null && size == 0)
                    || (head != null && tail != null && size > 0)));
            TransactionStackElement result = tail; 
            if(result != null) {
                tail = result.fPrevious;
                if(tail != null) {
                    // Unlinks the removed element from its new tail so the list ends cleanly; the
                    // removed element keeps its fPrevious.
                    tail.fNext = null;
                } else {
                    head = null;
                }
                size--;
            }
            return result;
        }
        boolean isEmpty()
        {
            Assertion.wilyAssert(((head == null && tail == null && size == 0)
                    || (head != null && tail != null && size > 0)));
            if (size == 0) {
                return true;
            }
            return false;
        }
        int size() 
        {
            Assertion.wilyAssert(((head == null && tail == null && size == 0)
                    || (head != null && tail != null && size > 0)));
            return size; 
        }
     }

	public void popMapComponent(IStackType stackType, String component) {

	}
	
}
