package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.agent.main.DesperationIntelligentTracerHelper;
import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.feature.ErrorFeature;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationMethodTracer;
import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.ITracerFactory;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ProbeInformation;
import com.dorratra.introscope.agent.trace.StartTransactionStackElement;
import com.dorratra.introscope.agent.trace.cas.AMixedTransactionElement;
import com.dorratra.introscope.agent.trace.cas.BlameTransactionElement;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.IThreadLocalObjectFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionCache;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.cas.TransactionTransitionException;
import com.dorratra.introscope.agent.trace.hc2.EntryPointTracer;
import com.dorratra.introscope.agent.trace.hc2.WilyTransactionStructure;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontEndCandidateAnalyzer;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidate;
import com.dorratra.introscope.agent.trace.intelligent.frontend.FrontendCandidatePerformance;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.Module;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * A stack element specific for High Performance trace.
 * This implementation is thread + transaction bound.
 */
public class HighPerformanceIntelligenceStackElement implements IIntelligentInstrumentationStackElement {
    private static final Module kModule = new Module("IISustainability");
    /**
     * Layout of one element block in fStack: each element takes kSpaceNeededForElement (9)
     * consecutive ints, and these constants are the offsets into that block. Element k, counted
     * from 1, starts at cursor 9*k, so cursors 0 to 8 form a leading block that no element
     * occupies.
     */
    private final static int kOffsetToParent = 0;
    /**
     * Holds an index into fTimeStack; the start time sits at that index and the finish time at the
     * next one, with -1 as the finish until the element is popped.
     */
    private final static int kOffsetToTime = 1;
    /**
     * Starts at -1 on push; each re-entry of the same method raises it, and each pop at a value of
     * 0 or more lowers it instead of removing the element, so -1 means no pending re-entries.
     */
    private final static int kOffsetToRecursionCount = kOffsetToTime + 1;
    /**
     * Holds the sequential probe hash code for deep-trace elements, or -1 for elements pushed from
     * InvocationData.
     */
    private final static int kOffsetToTracerCode = kOffsetToRecursionCount + 1;
    /**
     * Index into fProbeInfos and fInvocationIds for InvocationData elements, the first being 1; -1
     * for deep-trace elements.
     */
    private final static int kOffsetToStackElement = kOffsetToTracerCode + 1;
    /**
     * Written only by setStartedTransaction; both push methods step over this slot without writing
     * it.
     */
    private final static int kOffsetToStartedTransaction = kOffsetToStackElement + 1;
    /**
     * Index into fExceptions; -1 until an exception is recorded for the element.
     */
    private final static int kOffsetToException = kOffsetToStartedTransaction + 1;
    /**
     * Cursor of the most recently pushed child, or -1 when there is none.
     */
    private final static int kOffsetToLastChild = kOffsetToException + 1;
    /**
     * Running sum of the finished children's durations, added by calculateVisibilityGap and
     * subtracted from the element's duration to get its own time.
     */
    private final static int kOffsetToChildrenDuration = kOffsetToLastChild + 1;
    /**
     * Also converts between element numbers and cursors, as getElementAt and getElementIndex do.
     */
    public final static int kSpaceNeededForElement = kOffsetToChildrenDuration + 1;
    /**
     * Filled lazily by getHelper from the agent's tracer administrator.
     */
    private static volatile IIntelligentInstrumentationTracerHelper helper = null;
    /**
     * Set by the second static block or lazily by getAgent; stays null while the agent isn't
     * available.
     */
    private static volatile IAgent fAgent = null;	
    /**
     * Read by reportVisibilityGap; while false, no gap is reported.
     */
    private static volatile boolean sIsVisibilityGapProcessorEnabled = false;
    /**
     * Default deep-trace limit copied into each stack's fMaxCount by initialize and reinit, so a
     * change only reaches stacks initialized afterwards.
     */
    public static volatile int sMaxCount = 1000;
    /**
     * Default limit on deep-trace pushes between two InvocationData starts or finishes; copied the
     * same way into each stack's fMaxCountSinceLastInvocationData.
     */
    public static volatile int sMaxCountSinceLastInvocationData = 10;
    
	public static void setIsVisibilityGapProcessorEnabled(boolean val) {
		sIsVisibilityGapProcessorEnabled = val;
	}

	static {
		// updates the cheap clock fTime every millisecond
		Thread t = new Thread(new Runnable() {
			// Background loop for the cheap clock; as a daemon thread it doesn't keep the JVM
			// alive, and maximum priority keeps the updates close to the intended rate.
			public void run() {
				while (true) {
					try {
						// Sleeps about a millisecond between updates, so timestamps taken from
						// fTime without a clock delegate have roughly that granularity; an
						// interrupt only shortens one wait.
						Thread.sleep(1);
					} catch (InterruptedException e) {
					}
					fTime = System.currentTimeMillis();
				}
				
			}}, "Intelligent Instrumentation Thread");
		t.setPriority(Thread.MAX_PRIORITY);
		t.setDaemon(true);
		t.start();
		
		// Shared by all threads; getElementName(ProbeInformation) fills it with putIfAbsent, which
		// needs a concurrent map.
		fCachedProbeInfoNames = new ConcurrentHashMap<ProbeIdentification, String>(4);
	}

	/**
	 * Returns the intelligent instrumentation service, fetched once from the agent; it stays null
	 * while fAgent is null or the lookup throws, and a later call tries again.
	 */
	public static IIntelligentInstrumentationTracerHelper getHelper() {
		if (helper == null && fAgent != null) { 
			try {
				helper = fAgent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
			} catch (Exception e) {
				Logger.logException(e);
			}
		}
		return helper;
	}
	
	/**
	 * Resolves the agent lazily through AgentShim and returns null if that throws; a later call
	 * retries.
	 */
	public static com.dorratra.introscope.agent.IAgent getAgent() {
	    if (fAgent == null) {
	        try {
	            fAgent = com.dorratra.introscope.agent.AgentShim.getAgent();
	        }
	        catch (Exception e) {
	        }
	    }
	    return fAgent;
	}
	


	/**
	 * Maintains STATIC time for all the cheap timestamps.
	 * Used when faster than System.currentMillis is required.
	 */
	private static long fTime = System.currentTimeMillis();
	/**
	 * Placeholder for a fake probe info in the stack  
	 */
	private static String[] fFakeProbeInfo = null;
    static {
        // Runs when the class is initialized; if the agent isn't available, fAgent and
        // fFakeProbeInfo both keep their null values.
        try {
            fAgent = AgentShim.getAgent();
            // Five entries, index 0 to 4; there is no score level at index 5.
            fFakeProbeInfo = new String[] {"fakeProbeClassName","fakeProbeMethodName","fakeString","fakeParameter","fakeProbeClassName::fakeProbeMethodName"};
        } catch (AgentNotAvailableException anaex) {
        }
    }
	/**
	 * isNotTop returns false for these elements regardless, so the flag has nothing to change.
	 */
	public void setNotTop(boolean b) {
		// ignored
	}
	/**
	 * Set initial size of the stack: fIncreaseSize + 1.
	 */
	private final static int kInitialSize = 256;
	/**
	 * Set initial size of the table containing ProbeInfo.
	 */
	private final static int kInitialObjectStackSize = 128;
	/**
	 * Initial length of fExceptions; it grows in batches of 32 up to the configured maximum.
	 */
	private final static int kInitialExceptionSize = 16;
	/**
	 * Cache from probe identification to element name, shared by every thread.
	 */
	static final ConcurrentHashMap<ProbeIdentification, String> fCachedProbeInfoNames; 
    /**
     * The stack whose arrays this view reads; it is assigned after construction, by kStackFactory
     * for the stack's reusable views and by the code that builds fresh views.
     */
    HighPerformanceIntelligenceStackElementVirtualStack fStack;
	/**
	 * Offset of this element's block in fStack.fStack; -1 means no element, and the reusable views
	 * are moved by reassigning this field.
	 */
	int fCurrentCursor = 0;
	

	
	/**
	 * Creates a view on the block at currentCursor; fStack has to be assigned before any getter is
	 * used.
	 */
	public HighPerformanceIntelligenceStackElement(int currentCursor) {
		super();
		this.fCurrentCursor = currentCursor;
	}
	/**
	 * Reads the finish time, which is -1 while the element is still on the stack.
	 */
	public final long getEndTime() {
		int index = fStack.fStack[fCurrentCursor + kOffsetToTime];
		return fStack.fTimeStack[index+1];
	}
	public final long getStartTime() {
		int index = fStack.fStack[fCurrentCursor + kOffsetToTime];
		return fStack.fTimeStack[index];
	}
	
	/**
	 * True for deep-trace elements, which have no ProbeInformation because their stack element
	 * slot is -1; false for elements pushed from InvocationData.
	 */
	public boolean isInstrumentedByIntelligent() {
		if (getProbeInfo() != null) {
			return false;
		}
		return true;
	}
	

	
	/**
	 * Counts a re-entry of the top method instead of pushing a new block; the pop methods consume
	 * these counts first.
	 */
	public final void increaseRecursionCount() {
		final int index = fCurrentCursor + kOffsetToRecursionCount;
		fStack.fStack[index]++;
	}
	/**
	 * Mirrors the pop logic: a count of 0 or more is lowered and true returned, while -1 returns
	 * false, meaning the element itself would go. Example: after one re-entry the count is 0; the
	 * first call lowers it to -1 and returns true, the second returns false.
	 */
	public final boolean decreaseRecursionCountIfNecessary() {
		final int index = fCurrentCursor + kOffsetToRecursionCount;
		if (fStack.fStack[index] >= 0) {
			fStack.fStack[index]--;
			return true;
		}
		return false;
	}
	/**
	 * Returns -1 for InvocationData elements.
	 */
	public final int getTracerCode() {
		final int index = fCurrentCursor + kOffsetToTracerCode;
		return fStack.fStack[index];
	}
	/**
	 * Marks the block as the one that started the transaction; myPush calls it on fTopStackElement
	 * right after the first push, when that view points at the new block.
	 */
	private final void setStartedTransaction() {
		final int index = fCurrentCursor + kOffsetToStartedTransaction;
		fStack.fStack[index] = 1;
	}
	
	

	/**
	 * Builds a fresh view for the last pushed child instead of reusing one, so the result stays
	 * valid when the reusable views move.
	 */
	public final IStackElement getLastChild() {
		if (fCurrentCursor < 0) {
			return null;
		}
		final int indexOfLastChildParent = fStack.fStack[fCurrentCursor + kOffsetToLastChild];
		if (indexOfLastChildParent == -1) {
			return null;
		}
		final HighPerformanceIntelligenceStackElement lastChildElement = new HighPerformanceIntelligenceStackElement(indexOfLastChildParent);
		lastChildElement.fStack = fStack;
		return lastChildElement;
	}
	
	/**
	 * Follows the parent slot like getLastChild follows the child slot; the outermost element has
	 * -1 there and gets null.
	 */
	public final IStackElement getParent() {
		if (fCurrentCursor < 0) {
			return null;
		}
		final int indexOfParent = fStack.fStack[fCurrentCursor + kOffsetToParent];
		if (indexOfParent == -1) {
			return null;
		}
		final HighPerformanceIntelligenceStackElement parentElement = new HighPerformanceIntelligenceStackElement(indexOfParent);
		parentElement.fStack = fStack;
		return parentElement;
	}
	public ITransactionElement getCursor() {
		return null;
	}
	/**
	 * Looks up the ProbeInformation through the element's index into fProbeInfos; deep-trace
	 * elements have -1 and get null. A null entry behind a valid index is only logged and returned
	 * as null.
	 */
	public ProbeInformation getStackElement() {
		if (fCurrentCursor == -1) {
			return null;
		}
		final int index = fStack.fStack[fCurrentCursor + kOffsetToStackElement];
		if (index == -1) {
			return null;
		}
		final ProbeInformation refProbeInfo = fStack.fProbeInfos[index]; 
		if (refProbeInfo == null) {
			if (Logger.isDebugEnabled()) {
				Logger.logDebugMessage("getStackElement() referred InvocationData is null: fCurrentCursor="+fCurrentCursor+"; fCount="+fStack.fCount);
			}
		}
		
		return refProbeInfo;
	}
	
	/**
	 * The invocation id serves as the element id, so deep-trace elements report -1.
	 */
	public int getStackElementId() {
		return getInvocationId();
	} 
	/**
	 * Returns null for a negative cursor or slot, otherwise the fExceptions entry that the slot
	 * names.
	 */
	public Throwable getException() {
		if (fCurrentCursor < 0) {
			return null;
		} else {
			final int index = fStack.fStack[fCurrentCursor + kOffsetToException];
			// An element keeps -1 in its exception slot until setThrownException has stored an
			// index, so there is no exception to return.
			if (index < 0) {
				return null;
			}
			return fStack.fExceptions[index];
		}
	}
	/**
	 * Stores the throwable in the fExceptions entry named by this element's exception slot, so
	 * that slot has to be written first, as
	 * IIntelligentInstrumentationMethodTracer_setThrownException does.
	 */
	public void setException(Throwable exception) {
		try
		{
			final int index = fStack.fStack[fCurrentCursor + kOffsetToException];
			try
			{
				fStack.fExceptions[index] = exception;
			}
			catch (Throwable t)
			{
				// The exceptions array may only accept Exception instances; keep the class name instead.
				fStack.fExceptions[index] = new Exception(exception.getClass().getName());
			}
		}
		catch (Throwable t)
		{
			// We want no impact of instrumentation on instrumented application. If any exception
			// occurs while trying to set the exception obj -- it does not bubble up.
			if (Logger.isDebugEnabled()) {
				Logger.logDebugMessage("setException generates exception, so the application exception is not set");
			}
		}
	}
	/**
	 * Resolves the element's naming data into the stack's shared scratch fields, which the name
	 * getters read right after the call: fProbeInformation for InvocationData elements, fProbeInfo
	 * for deep-trace elements or the placeholder. Because the fields live on the stack, any view
	 * of that stack overwrites them.
	 */
	private void getTracer() {
		final int tracerCode = fStack.fStack[fCurrentCursor + kOffsetToTracerCode];
		if (tracerCode != -1) {
			fStack.fProbeInformation = null;
			// fProbeHashCode is also the code the next IMethodTracer_startTrace pushes, so
			// resolving a deep-trace element's name changes it.
			fStack.fProbeHashCode = tracerCode;
			// The helper array is read by position: 0 class name, 1 method name, 2 descriptor, 4
			// element name, 5 score level when present, 6 frontend candidate state.
			fStack.fProbeInfo = getHelper().getIntelligentInstrumentationInfoForSequentialHashCode(tracerCode);
			if (fStack.fProbeInfo == null) {
				if (Logger.isDebugEnabled()) {
					Logger.logDebugMessage("getTracer fails for fProbeInfo: tracerCode="+tracerCode+"; InvocationData index="+fStack.fStack[fCurrentCursor + kOffsetToStackElement]);
				}
				// An unknown code falls back to the shared placeholder array so the name getters
				// still have entries to read.
				fStack.fProbeInfo = fFakeProbeInfo;
			}
		} else {
			// InvocationData elements resolve through the ProbeInformation stored at push time.
			ProbeInformation data = getProbeInfo();
			fStack.fProbeInformation = data;
			fStack.fProbeInfo = null;
			if (data == null) {
				Logger.logDebugMessage("getTracer fails for fInvocationData: tracerCode="+tracerCode+"; InvocationData index="+fStack.fStack[fCurrentCursor + kOffsetToStackElement]);
				fStack.fProbeInfo = fFakeProbeInfo;
			}
		}
	}
	public void setCursor(ITransactionElement cursor) {
	}
	
	public Thread getMyThread() {
		return null;
	}
	public long getWallClockElapsedTime() {
		return 0;
	}
	/**
	 * Same value as getStartTime.
	 */
	public long getWallClockStartTime() {
		final int index = fStack.fStack[fCurrentCursor + kOffsetToTime];
		return fStack.fTimeStack[index];
	}
	public long getWallClockFinishTime() {
		final int index = fStack.fStack[fCurrentCursor + kOffsetToTime];
		return fStack.fTimeStack[index+1];
	}
	public void setStalled() {
	
	}
	public boolean isStalled() {
		return false;
	}
	public void unsetStalled() {
	}
	
	public int getStartCursorsCount() {
		return 0;
	}
	
	public ITransactionElement getStartCursorAt(int j) {
		return null;
	}
	
	public Iterator getStartCursorsIterator() {
		return null;
	}
	public Object get(String name) {
		return null;
	}
	public Object put(String name, Object value) {
		return null;
	}
	/**
	 * Delegates to getElementName, so it also overwrites the stack's scratch fields.
	 */
	public String getComponentName() {
		String componentName = getElementName();
		return componentName;
	}
	public void addParameterCallbacks(Map parameters) {
	}
	public Map getParameterCallbacks(Map parameters) {
		return null;
	}
	public boolean isNotTop() {
		return false;
	}
	public void setParameterCallback(IInvocationDataParameterCallback invocationDataCallback) {
	}
	public void markStartTransaction() {
		
	}

	public boolean hasFrontBoundary() {
		return false;
	}
	public ITransactionElement getLastFrontendCursor() {
		return null;
	}
	public ITransactionElement getStartTransactionElement() {
		return null;
	}
	public void setStartTransactionElement(ITransactionElement element) {
		return;
	}
	public void setLastFrontendCursor(ITransactionElement frontendCursor) {
	}
	public void setStartInstancePositionAt(int position, int tracerIndex) {
		
	}
	public int getStartInstancePositionAt(int tracerIndex) {
		return 0;
	}
	public List getTransactionInstanceList() {
		return null;
	}
	public boolean isTransactionAborted() {
		return false;
	}
	public TransactionCollectStatus getTransactionCollectionStatus() {
		return null;
	}
	public void setTransactionCollectStatus(TransactionCollectStatus tcs) {
	}
	public IStallPoint getStallPoint() {
		return null;
	}
	public void addAppMapSocketCursor(ITransactionElement cursorElement) {
	}
	public Iterator getAppMapSocketCursors() {
		return null;
	}
	public void notifyStackElementOfNewCrossCorrelation(Object key) {
	}
	/**
	 * True only for the outermost element (parent -1) whose recursion count is back at -1, which
	 * is the pop that really removes it; checkForTransactionEnd relies on this to detect the end
	 * of the transaction. The started-transaction slot isn't consulted.
	 */
	public final boolean startedTransaction() {
		if (fCurrentCursor == -1) {
			return false;
		}
		final int indexOfParent = fStack.fStack[fCurrentCursor + kOffsetToParent];
		if (indexOfParent == -1) {
			final int index = fCurrentCursor + kOffsetToRecursionCount;
			if (fStack.fStack[index] < 0) {
				return true;
			}
		}
		return false;
	}
	
	public HighPerformanceIntelligenceStackElementVirtualStack getStack() {
		return fStack;
	}
	
	/**
	 * Returns the newest start cursor recorded at push time that was an AMixedTransactionElement;
	 * being held weakly, it can come back null once that element has been collected.
	 */
	public ITransactionElement getLastTransactionElement() {
		if (fCurrentCursor == -1) {
			return null;
		}
		final int index = fStack.fStack[fCurrentCursor + kOffsetToStackElement];
		if (index == -1) {
			return null;
		}
		ITransactionElement ret = null;
		WeakReference<AMixedTransactionElement> ref = fStack.fLastStartTransactionElement[index];
		if (ref != null) {
			ret = ref.get();
		}
		return ret;
	}

	/**
	 * Like getLastTransactionElement, but for the oldest such start cursor.
	 */
	public ITransactionElement getFirstTransactionElement() {
		if (fCurrentCursor == -1) {
			return null;
		}
		final int index = fStack.fStack[fCurrentCursor + kOffsetToStackElement];
		if (index == -1) {
			return null;
		}
		ITransactionElement ret = null;
		WeakReference<AMixedTransactionElement> ref = fStack.fFirstStartTransactionElement[index];
		if (ref != null) {
			ret = ref.get();
		}
		return ret;
	}
	public ProbeInformation getProbeInfo() {
		return this.getStackElement();
	}
	/**
	 * Returns this element's ProbeInformation only when it differs by identity from the parent's.
	 * Example: a deep-trace child of an InvocationData element has none of its own and yields
	 * null; an inner element pushed with the same ProbeInformation object as its parent also
	 * yields null.
	 */
	public ProbeInformation getOwnProbeInfo() {
		if (fCurrentCursor == -1) {
			return null;
		}
		final int indexOfParent = fStack.fStack[fCurrentCursor + kOffsetToParent];
		if (indexOfParent == -1) {
			return getStackElement();
		}
		ProbeInformation ownData = getStackElement();
		int parentStackIndex = fStack.fStack[indexOfParent + kOffsetToStackElement];
		ProbeInformation parentData = null;
		// The parent's entry is read only through a valid index; otherwise parentData stays null.
		if (parentStackIndex != -1 && fStack.fProbeInfos[parentStackIndex] != null) {
			parentData = fStack.fProbeInfos[parentStackIndex];
		}
		
		if (ownData != parentData) {
			return ownData;
		}
		return null;
	}
	/**
	 * Reads fInvocationIds through the element's index; -1 for no element or a deep-trace element.
	 * myPush and myPop(InvocationData) compare this with the InvocationData id.
	 */
	public int getInvocationId() {
		if (fCurrentCursor == -1) {
			return -1;
		}
		final int invocationDataIndex = fStack.fStack[fCurrentCursor + kOffsetToStackElement];
		if (invocationDataIndex == -1) {
			return -1;
		}
		return fStack.fInvocationIds[invocationDataIndex];
	}
	/**
	 * Bounds-checked: a slot left at -1 or past the array's end gives false rather than an
	 * exception.
	 */
	public boolean hasInvocationThrownException() {
		if (fCurrentCursor < 0) {
			return false;
		}
		final int index = fStack.fStack[fCurrentCursor + kOffsetToException];
		// guard against an index outside the exceptions array
		if ((index < 0) || (index >= fStack.fExceptions.length)) { 
			return false;
		}
		return fStack.fExceptions[index] != null;
	}
	public Throwable getInvocationThrownException() {
		if (fCurrentCursor == -1) {
			return null;
		}
		final int index = fStack.fStack[fCurrentCursor + kOffsetToException];
		// guard against an index outside the exceptions array
		if ((index < 0) || (index >= fStack.fExceptions.length)) { 
			return null;
		}
		return fStack.fExceptions[index];
	}
	/**
	 * fTcd is keyed by element cursor, so the result is null until setTransactionComponentData or
	 * reassignTcdCursor has stored a node for this cursor.
	 */
	public TransactionComponentData getTransactionComponentData() {
		return (TransactionComponentData) fStack.getTcd().get(fCurrentCursor);
	}
	/**
	 * Children lists are cached per cursor in the stack's children map until reinit clears it; a
	 * child pushed after the first call for this cursor is not in the cached list.
	 */
	public List getChildren() {
		List result = (List) fStack.getChildrenMap().get(fCurrentCursor);
		if (result == null) {
			result = getMyChildren();
			fStack.getChildrenMap().put(fCurrentCursor, result);
		}
		return result;
	}
	/**
	 * Scans the element blocks from this element's cursor up to the last pushed one (cursor
	 * fCount*9) and keeps those whose parent slot names this cursor. Example: with fCount 3 and
	 * this element at 9, the blocks at 9, 18 and 27 are checked.
	 */
	private List getMyChildren() {
		ArrayList result = new ArrayList();
		final int limit = fStack.fCount*HighPerformanceIntelligenceStackElement.kSpaceNeededForElement;
		for (int i = fCurrentCursor + HighPerformanceIntelligenceStackElement.kOffsetToParent; i <= limit; i += kSpaceNeededForElement) {
			if (fStack.fStack[i] == fCurrentCursor) {
				// Fresh views, so the list isn't affected when the reusable views move.
				final HighPerformanceIntelligenceStackElement element = new HighPerformanceIntelligenceStackElement(i);
				element.fStack = fStack;
				result.add(element);
			}
		}
		return result;
	}
	/**
	 * The first node is stored directly; each later one is hung below the deepest node on the
	 * chain of first sub-nodes, as that node's only sub-node. Example: storing A, then B, then C
	 * gives the chain A, B, C.
	 */
	public void setTransactionComponentData(TransactionComponentData component) {
		TransactionComponentData d = (TransactionComponentData)  fStack.getTcd().get(this.fCurrentCursor);
		if (d == null) {
			fStack.getTcd().put(fCurrentCursor, component);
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
	 * Finish minus start time; only meaningful after the pop, since the finish stays -1 until
	 * then.
	 */
	public long getDuration() {
		int index = fStack.fStack[fCurrentCursor + kOffsetToTime];
		return fStack.fTimeStack[index+1] - fStack.fTimeStack[index];
	}
	/**
	 * InvocationData elements take their name from the shared name cache; deep-trace elements use
	 * entry 4 of the helper array or of the placeholder.
	 */
	public String getElementName() {
		getTracer();
		return fStack.fProbeInformation != null ? getElementName(fStack.fProbeInformation) : fStack.fProbeInfo[4];
	}
	/**
	 * Computes a name once per probe identification; putIfAbsent makes threads that race on a new
	 * identification all return the string stored first.
	 */
	private String getElementName(final ProbeInformation data) {
	    String result = fCachedProbeInfoNames.get( data.getProbeIdentification() );
	    if (result == null) {
	        result = HighPerformanceIntelligentStackHelper.getElementName(data.getProbeIdentification());
	        final String alreadyThere = fCachedProbeInfoNames.putIfAbsent(data.getProbeIdentification(), result);
	        if (alreadyThere != null) {
	            result = alreadyThere;
	        }
	    }
	    return result;
	}
	public String getProbeMethodName() {
		getTracer();
		return fStack.fProbeInformation != null ? fStack.fProbeInformation.getProbeIdentification().getProbeMethodName() : fStack.fProbeInfo[1];
	}
	public String getProbeMethodDescriptor() {
		getTracer();
		return fStack.fProbeInformation != null ? fStack.fProbeInformation.getProbeIdentification().getProbeMethodDescriptor() : fStack.fProbeInfo[2];
	}
	public String getProbeClassName() {
		getTracer();
		return fStack.fProbeInformation != null ? fStack.fProbeInformation.getProbeIdentification().getProbeClassName() : fStack.fProbeInfo[0];
	}
	public String getProbeMethodScoreLevel() {
		getTracer();
		// Only helper arrays with at least 6 entries hold a score level at index 5; invocation data
		// elements and the placeholder have none.
		return fStack.fProbeInfo != null && fStack.fProbeInfo.length > 5 ? fStack.fProbeInfo[5] : null;
	}
	/**
	 * The finish stays -1 until a pop writes it, and -1 is below any real start time, so this only
	 * holds after the pop.
	 */
	public boolean isFinished() {
		if (this.getEndTime() >= this.getStartTime()) {
			return true;
		}
		return false;
	}
	public void setFinished(boolean finished) {
	}
	/**
	 * Turns the cursor back into the 1-based element number; example: cursor 27 with 9 ints per
	 * element is element 3.
	 */
	public int getElementIndex() {
		return this.fCurrentCursor/kSpaceNeededForElement;
	}
	/**
	 * With an argument, points this cursor's fTcd entry at the given node. With null, it follows
	 * the last sub-node downwards from the current node and stores the deepest one reached, so
	 * later additions go below the newest branch.
	 */
	public void reassignTcdCursor(TransactionComponentData assignedCursor) {
		if (assignedCursor != null) {
			fStack.getTcd().put(this.fCurrentCursor, assignedCursor);
		} else {
			TransactionComponentData tcd = getTransactionComponentData();
			// Stops at a node whose sub-nodes are the no-called-components sentinel (compared by
			// identity) or that names itself as its last sub-node, which keeps such a node from
			// looping.
			while (tcd.getSubNodes() != TransactionComponentData.kNoCalledComponents
					&& tcd != tcd.getSubNode(tcd.getSubNodeCount()-1)) {
				tcd = (TransactionComponentData)tcd.getSubNode(tcd.getSubNodeCount()-1);
			}
			this.fStack.getTcd().put(this.fCurrentCursor, tcd);
		}
	}
	
	/**
	 * Attaches this element's node to the parent's node and then moves this element's entry to its
	 * deepest last descendant; nothing happens for the outermost element.
	 */
	public void joinTCDSubTreeWithParent() {
		TransactionComponentData tcd = getTransactionComponentData();
		IIntelligentInstrumentationStackElement parent = (IIntelligentInstrumentationStackElement)getParent();
		if (parent != null) {
			parent.addTCDChild(tcd);
			reassignTcdCursor(null);
		}
	}
	
	/**
	 * Appends tcdChild by copying the existing sub-nodes into an array one longer; a node without
	 * sub-nodes gets a new one-entry array.
	 */
	public void addTCDChild(TransactionComponentData tcdChild) {
		TransactionComponentData tcd = getTransactionComponentData();
		int countChildren = tcd.getSubNodeCount();
		if (countChildren > 0) {
			TransactionComponentData[] children = tcd.getSubNodes();
			TransactionComponentData[] childrenPlusOne = new TransactionComponentData[countChildren+1];
			for (int i = 0; i < children.length; i++) {
				childrenPlusOne[i] = children[i];
			}
			childrenPlusOne[children.length] = tcdChild;
			tcd.setSubNodes(childrenPlusOne);
		} else {
			tcd.setSubNodes(new TransactionComponentData[] {tcdChild});
		}
		
	}
	
	/**
	 * Per-thread store behind the element views: parallel arrays for blocks, times, probe data,
	 * ids and exceptions, plus reusable views that it moves instead of allocating. It is also the
	 * method tracer handed to instrumentation, so its start and finish trace methods do the
	 * pushing and popping. Counters and flags limit how much deep tracing one transaction records,
	 * and reinit resets them.
	 */
	public static final class HighPerformanceIntelligenceStackElementVirtualStack implements ITransactionCacheProviderFactory, IIntelligentInstrumentationMethodTracer, com.dorratra.introscope.agent.trace.ICallbackOnStartHarvestTransaction {
		/**
		 * Claimed and released through setInUse and trySetInUse.
		 */
		AtomicBoolean fUseFlag = new AtomicBoolean(false);
		/**
		 * Correlation id read from the cross-process data cache in tearMeDown; it is also the key
		 * under which the stack is checked into the transaction cache.
		 */
		String fTransactionGUID = null;
		/**
		 * Set when the auto trace was sent successfully; the transaction GUID is then
		 * added to the upstream GUID cache on tear down.
		 */
		private boolean fTransactionWasSentToEM = false;
		// Whether a trace has been sent for the current transaction
		boolean fSentTrace = false;

        /**
         * Per-stack state object; reinit resets it, and checkForTransactionEnd clears its entry
         * point and sampling flags.
         */
        public final IntelligentInstrumentationThreadLocalObject sIntelligentThreadLocalObject = new IntelligentInstrumentationThreadLocalObject(false);
		
		/**
		 * Cleared by reinit and before the stack is cached; other code reaches it through
		 * getErrorElementsParameterContainer.
		 */
		private ErrorElementsParameterContainer fErrorElementsParameterContainer = new ErrorElementsParameterContainer();
		
		public static final int RUN_SELECTION_INITIAL_VALUE = 0;
		/**
		 * Only stored and returned by the run selection accessors.
		 */
		private int runSelectionId = RUN_SELECTION_INITIAL_VALUE;
		
        /**
         * Static and shared by all stacks: the cache helper that decides whether stacks are looked
         * up per external thread id. The constructor assigns it, and getThreadLocal does when it
         * is still null.
         */
        public static ITransactionCacheProviderFactory sCacheProviderFactory;
        
        public ITransactionCacheProvider getProvider() { return null;}


		
		  /**
	     * Not used by the deep trace stack; always null.
	     */
	    final ITransactionCache fCache;
		/**
		 * Additional stack element empty object to reduce creation when a stack element is offered: {@link #push(InvocationData)}.
		 */
		final HighPerformanceIntelligenceStackElement fTopStackElement = new HighPerformanceIntelligenceStackElement(-1);
		/**
		 * Reusable element pointing at the parent of the top element.
		 */
		final HighPerformanceIntelligenceStackElement prevElement = new HighPerformanceIntelligenceStackElement(-1);
		/**
		 * Reusable element pointing at the last popped element.
		 */
		final HighPerformanceIntelligenceStackElement poppedElement = new HighPerformanceIntelligenceStackElement(-1);
		/**
		 * Assistent element to keep track of the element holding the last thrown exception.
		 */
		final HighPerformanceIntelligenceStackElement fExceptionElement = new HighPerformanceIntelligenceStackElement(-1);		
		/**
		 * Builds a stack with the initial array sizes; the five reusable views still have a null
		 * fStack here, which kStackFactory sets afterwards.
		 */
		HighPerformanceIntelligenceStackElementVirtualStack(){
			fLastReportedVisibilityGapElement = new VisibilityGapElement();
			fExceptionSetByMethodTracer = false;
			fCache = null;  // no access to Transaction Cache within DeepTrace
	        // Uses the static fAgent as it is at construction time, which may be null.
	        fSuggestedFrontEnd = new FrontendCandidate(this, HighPerformanceIntelligenceStackElement.fAgent);
			initialize();
        
            sCacheProviderFactory = InvocationData.getCacheHelper();
		}
        /**
         * Puts counters and flags into their starting state and registers the stack with the
         * frontend analyzer; the limits are copied from the static defaults and
         * WilyTransactionStructure's clamp as they are at this moment.
         */
        private void initialize() {
			fCount = 0;
			fDeepCompCount = 0;
			fNormalStackElementCount = 0;
			fCountExceptions = 0;
			fCountSinceLastInvocationData = 0;
			fCurrentFreeSpace = 0;
			this.fTraced = false;
			this.fShouldSetTracerFlag = false;
			this.fHasFrontendFlag = false;
			fIsBadEntryPointCheckComplete = false;
			this.fIncreased = false;
			fErrorSnapshotTriggered = false;
			fMaxCount = sMaxCount;
			fMaxNormalComponentCount = WilyTransactionStructure.fComponentCountClamp;
			initTotalCompCount();
			fMaxCountSinceLastInvocationData = sMaxCountSinceLastInvocationData;
			registerWithFrontendAnalyzer();
		}
		
        private void registerWithFrontendAnalyzer() {
        		FrontEndCandidateAnalyzer.registerDeepStack(this);
        }
		
		/**
		 * Stack containing all the data needed to keep tracks of all data needed in intelligent instrumentation. 
		 * Holds the data container for the stack: parent, time, invocation,tracer code, stack element info.
		 */
		int[] fStack = new int[kInitialSize*kSpaceNeededForElement];
		/**
		 * Second stack to all the start and finish time for each cursor position. 
		 */
		long[] fTimeStack = new long[kInitialSize*2];
		/**
		 * Holds the StackElement object: InvocationData or ProbeInformation.
		 */
		ProbeInformation[] fProbeInfos = new ProbeInformation[kInitialObjectStackSize];
		/**
		 * Holds the id for the stack element(e.g. InvocationData), this is used to verify if external input is coming
		 * for he current stack element.
		 */
		int[] fInvocationIds = new int[kInitialObjectStackSize];
		/**
		 * Holds application exceptions to be easily viewable outside implementation.
		 */
		Throwable[] fExceptions = new Throwable[kInitialExceptionSize];
		
		/**
		 * Reusable array to ask the info for given sequential code.
		 * Done to reduce creation.
		 */
		String[] fProbeInfo = null;
		/**
		 * Reusable located probe information in order to reduce creation.
		 */
		ProbeInformation fProbeInformation = null;
		
		
		/**
		 * Increase size needed to increase of Stack containing information: starts with kInitialSize-1.
		 */
		int fIncreaseSize = kInitialSize - 1;
		/**
		 * Increase size needed to increase of Stack containing objects: started with kInitialObjectStackSize-1.
		 */
		int fIncreaseSizeStackElements = kInitialObjectStackSize - 1;
		/**
		 * Increase size needed to increase of Stack containing exceptions: started with kInitialExceptionSize-1.
		 */
		int fIncreaseSizeExceptions = kInitialExceptionSize - 1;
		/**
		 * Acts as the index of the current size of the stack.
		 */
		int fCount;
		/**
		 * Deep-trace pushes since the last reinit, compared with fMaxCount; InvocationData pushes
		 * don't count here.
		 */
		int fDeepCompCount;
		/**
		 * Keeps the size of the objectstack containing all the runtime invocations of.
		 */
		int fNormalStackElementCount;
		/**
		 * Keeps track on the size of the exception stack elements.
		 */
		int fCountExceptions;
		/**
		 * Hashcode of the probe.
		 */
		int fProbeHashCode;
		
		/**
		 * The stacks grow by 64 elements at a time, which is 64*9 ints in fStack and 64*2 longs in
		 * fTimeStack; fProbeInfos, fInvocationIds and fExceptions grow by half that, 32 entries.
		 */
		private static final int kIncreaseBatchCardinality = 64;
		private static final int kIncreaseBatch = kIncreaseBatchCardinality*kSpaceNeededForElement;
		private static final int kIncreaseLongBatch = kIncreaseBatchCardinality*2;
		private static final int kIncreaseObjectBatchCardinality = kIncreaseBatchCardinality/2;

		/**
		 * Status value for the DeepTraceIsTracingOn property.
		 */
		boolean fShouldSetTracerFlag = false;
		
		/**
		 * Status value for the HasFrontend property.
		 */
		boolean fHasFrontendFlag = false;
		
        /**
         * Indicates if initial bad entry point check has been completed for this thread.
         */
        boolean fIsBadEntryPointCheckComplete = false;
		
		/**
		 * Value to indicate the position where up to which the stack is filled. 
		 */
		int fCurrentFreeSpace = 0;
		/**
		 * Indicates whether this stack has already used for tracing if yes it just has to be reused and not or should be rebuild
		 */
		boolean fTraced = false;
		/**
		 * Indicates whether this stack should be cached for later reuse
		 */
		boolean fShouldCache = false;
		/**
		 * Indicates whether this stack has increased once
		 */
		boolean fIncreased = false;
		/**
		 * Indicates whether this stack being used to track an error snapshot
		 */
		boolean fErrorSnapshotTriggered = false;

		/**
		 * Incremented at every deep trace push.
		 * Reset whenever an invocation data is started or finished.
		 */
	
		int fCountSinceLastInvocationData = 0;
		 
		/**
		 * Threshold for when to stop tracing.
		 */
		public int fMaxCount;

		/**
		 * Limit on consecutive deep pushes; each InvocationData start and finish resets
		 * fCountSinceLastInvocationData to 0.
		 */
		private int fMaxCountSinceLastInvocationData;
		/**
		 * fMaxCount plus the component clamp, set by initTotalCompCount and compared with
		 * fAllCallCounts and fCount.
		 */
		private int fMaxTotalComponentCount;


		/**
		 * Clamp on InvocationData elements per transaction, compared with
		 * fNormalStackElementCount.
		 */
		private int fMaxNormalComponentCount;
		
		/**
		 * fAllCallCounts counts tracer requests for this stack, fCallCounts deep pushes actually
		 * started and fInvocationDataCounts InvocationData starts; reinit clears all three whether
		 * or not it resets the rest.
		 */
		int fAllCallCounts = 0;
		int fCallCounts = 0;
		int fInvocationDataCounts = 0;
		/**
		 * AgentShim thread-local handle, fetched on first need and used to mark and test whether
		 * this thread is in agent code.
		 */
		Object fAgentShimThreadLocal = null;
		/**
		 * True while the current invocation runs inside a backend, as its cache reports; while
		 * set, calculateVisibilityGap doesn't update the slowest element.
		 */
		boolean bWithinBackendCall = false;
		
		/**
		 * Timing clock delegate.
		 */
		private IWallClockDelegate fClockDelegate = null;
		/**
		 * Weak references, indexed like fProbeInfos, to the oldest and newest
		 * AMixedTransactionElement start cursors of each InvocationData element; being weak, they
		 * don't keep those elements from being collected.
		 */
		WeakReference<AMixedTransactionElement>[] fFirstStartTransactionElement = new WeakReference[kInitialObjectStackSize];
		WeakReference<AMixedTransactionElement>[] fLastStartTransactionElement = new WeakReference[kInitialObjectStackSize];

		
		/**
		 * Per-stack frontend candidate, initialized with the first qualifying probe and reset
		 * before the stack is cached.
		 */
		final FrontendCandidate fSuggestedFrontEnd;
		/**
		 * Largest own time (duration minus children's durations) seen since reinit, in the units
		 * of fTimeStack; fMaxResponseTimeElement points at the block that had it.
		 */
		int fMaxResponseTimeSoFar = 0;
		/**
		 * Assistent stack to keep track for the component with the most time spent.
		 */
		final HighPerformanceIntelligenceStackElement fMaxResponseTimeElement = new HighPerformanceIntelligenceStackElement(-1);
		/**
		 * Compared in reportVisibilityGap so that the same method isn't reported twice in a row.
		 */
		final VisibilityGapElement fLastReportedVisibilityGapElement;
		/**
		 * Both maps are keyed by element cursor and cleared by reinit, since cursors are reused by
		 * the next transaction.
		 */
		private final Map<Integer, TransactionComponentData> fTcd = new HashMap<Integer, TransactionComponentData>(4);
		private final HashMap<Integer, List<HighPerformanceIntelligenceStackElement>> fChildren = new HashMap<Integer, List<HighPerformanceIntelligenceStackElement>>(4);

        private int fPerDeepStackGuidIndex;
        private AtomicInteger fPerGuidCounterRef;
		
        static {
            // Loads the deep trace configuration once, when the class is initialized and an agent
            // is available; otherwise the configuration keeps its current values.
            try {
                IAgent agent = AgentShim.getAgent();
                if (agent != null) {
                    DeepTraceConfigurations.init(agent);
                }
            } catch (AgentNotAvailableException e) {
                // Do nothing, config will be unchanged for now.
            }
        }
		
		/**
		 * Creates the per-thread stack and wires its reusable elements to it.
		 */
		private static final IThreadLocalObjectFactory kStackFactory = new IThreadLocalObjectFactory() {

		    // Points the five reusable views at the new stack, since the constructor leaves their
		    // fStack null; the thread-local initial value comes from here.
		    public Object makeNewThreadLocalObject() {
		        final HighPerformanceIntelligenceStackElementVirtualStack result =  new HighPerformanceIntelligenceStackElementVirtualStack();
		        result.fTopStackElement.fStack = result;
		        result.fExceptionElement.fStack = result;
		        result.prevElement.fStack = result;
		        result.poppedElement.fStack = result;
		        result.fMaxResponseTimeElement.fStack = result;
		        return result;
		    }
		    
		};
		
		/**
		 * Per-thread storage used when no external thread ids apply; tearMeDown can replace its
		 * value with a stack checked out of the cache.
		 */
		static final ThreadLocal<HighPerformanceIntelligenceStackElementVirtualStack> stack = new ThreadLocal<HighPerformanceIntelligenceStackElementVirtualStack>() {
            public HighPerformanceIntelligenceStackElementVirtualStack initialValue() {
                return (HighPerformanceIntelligenceStackElementVirtualStack)kStackFactory.makeNewThreadLocalObject();
            };
		};
		
		/**
		 * Picks the stack for the current thread: a per-external-thread object from the cache
		 * helper when that mode is on and the helper returns one, otherwise the Java thread-local
		 * value.
		 */
		public static final HighPerformanceIntelligenceStackElementVirtualStack getThreadLocal() {
			
			
	        if (sCacheProviderFactory == null) {
	            sCacheProviderFactory = InvocationData.getCacheHelper();
	        }
	        
	        if (sCacheProviderFactory.isUseExternalThreadId()) {
	            final Object tmp = sCacheProviderFactory.getExternalThreadLocalObject(0,kStackFactory);
	            if (tmp != null) {
	                return (HighPerformanceIntelligenceStackElementVirtualStack)tmp;
	            }
	        }
	        
			return stack.get();
		}
	
		/**
		 * Adds an element to the stack if necessary.
		 * 
		 * @param stackElement the {@link InvocationData} to add to stack when on top of stack there is no invocation.
		 * @return the top element on recursion, the start transaction element for the first element, otherwise the parent element.
		 */
		public static final IStackElement push(InvocationData stackElement) {
			final HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			return stack.myPush(stackElement);
		}

		/**
		 * Adds an element to the stack if necessary.
		 * 
		 * @param stackElement the {@link InvocationData} to add to stack when on top of stack there is no invocation.
		 * @return the top element on recursion, the start transaction element for the first element, otherwise the parent element.
		 */
		public final IStackElement myPush(InvocationData stackElement) {
			// An invocation id equal to the top's means the method re-entered itself, so only the
			// recursion count rises; on an empty stack the top's id is -1.
			HighPerformanceIntelligenceStackElement cursor = fTopStackElement;
			if (stackElement.getInvocationId() == cursor.getInvocationId()) {
				cursor.increaseRecursionCount();
				return cursor;
			}
			boolean isFirstElement = pushElement(stackElement);
			if (isFirstElement) {
				// fTopStackElement now points at the new block, so the mark lands on the first
				// element.
				cursor.setStartedTransaction();
				// Links the invocation data to the calling thread's stack.
				stackElement.setHighPerformanceIntelligenceStackElementVirtualStack(getThreadLocal());
				return StartTransactionStackElement.getInstance();
			} else {
				return prevElement; 
			}
		}
		
		/**
		 * Deep-trace counterpart of myPush keyed by tracer code: a code equal to the top's counts
		 * as a re-entry and returns the top, otherwise a new block is pushed and the previous top
		 * is returned.
		 */
		public final IStackElement myNullPush(int tracerHashCode) {
			if (tracerHashCode == fStack[fTopStackElement.fCurrentCursor+kOffsetToTracerCode]) {
				fTopStackElement.increaseRecursionCount();
				return fTopStackElement;
			}
			pushElement(tracerHashCode);
			return prevElement;
		}

		/**
		 * Adds a deep trace element with the given tracer code to the stack.
		 * @param tracerCode
		 */
		private void pushElement(int tracerCode) {
			
			// Growth is checked before fCount rises so the new block fits: with the initial 256
			// elements, fCount 255 triggers growth before element 256 is written at cursor 2304,
			// one past the initial array.
			if (fCount == fIncreaseSize) {
				increaseSize();
			}
			fCount++;
			fDeepCompCount++;
			fCountSinceLastInvocationData++;
			// Each element owns two longs in fTimeStack, the start at 2*fCount and the finish
			// right after; slots 0 and 1 stay unused, like the leading block of fStack.
			final int timeIndex = fCount*2;
			fCurrentFreeSpace += kSpaceNeededForElement;
			final int parentCursor = fTopStackElement.fCurrentCursor;
			// Keeps prevElement on the parent of the new top, the relation the pop methods rely on
			// when they step back.
			prevElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
			fTopStackElement.fCurrentCursor = fCurrentFreeSpace; 
			// Writes the block in offset order: parent, time index, recursion -1, tracer code,
			// stack element -1; the started-transaction slot is stepped over, then exception -1,
			// last child -1 and children duration 0.
			int offset = fCurrentFreeSpace + kOffsetToParent;
			fStack[offset] = parentCursor;
			offset++;
			fStack[offset] = timeIndex;
			offset++;
			fStack[offset] = -1;
			offset++;
			fStack[offset] = tracerCode;
			offset++;
			fStack[offset] = -1;
			offset++;
			offset++;
			fStack[offset] = -1;
			offset++;
			fStack[offset] = -1;
			offset++;
			fStack[offset] = 0;
			// The start time comes from the clock thread unless a clock delegate was passed to
			// getThreadLocalTracerInstance; reinit doesn't clear the delegate, so it stays in use
			// for later pushes and pops.
			long time = fTime;
			if (fClockDelegate != null) {
				time = fClockDelegate.getStartTime();
			}
			fTimeStack[timeIndex] = time;
			fTimeStack[timeIndex+1] = -1;
			// For the first element parentCursor is -1, so this writes index 6, inside the leading
			// block.
			fStack[parentCursor+kOffsetToLastChild] = fTopStackElement.fCurrentCursor;
		}

		
		/**
		 * Adds cursor data for the given invocation data to the stack.
		 * @param stackElement
		 * @return true if this is the first element of the transaction
		 */
		private boolean pushElement(InvocationData stackElement) {

			// kOffsetToParent is 0, so this is -1, and the push is the first of the transaction,
			// exactly when the stack is empty.
			final int currentParentIndex = fTopStackElement.fCurrentCursor+kOffsetToParent;
			final boolean firstMethodInTransaction = (currentParentIndex == -1);
			if (fCount == fIncreaseSize) {
				increaseSize();
			}
			// The object tables are indexed by fNormalStackElementCount after it is raised, so
			// they grow when the count reaches their last index: 127 with the initial 128 entries.
			if (fNormalStackElementCount == fIncreaseSizeStackElements) {
				increaseSizeStackElements();
			}
			fCount++;
			final int timeIndex = fCount*2;
			fCurrentFreeSpace += kSpaceNeededForElement;
			final int parentCursor = fTopStackElement.fCurrentCursor;
			prevElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
			fTopStackElement.fCurrentCursor = fCurrentFreeSpace; 
			int offset = fCurrentFreeSpace + kOffsetToParent;
			fStack[offset] = parentCursor;
			offset++;
			fStack[offset] = timeIndex;
			offset++;
			fStack[offset] = -1;
			offset++;
			fStack[offset] = -1;
			// Uses the invocation data's own start time, storing one first if it has none, so
			// element and invocation share the same timestamp.
			long time = stackElement.getWallClockStartTime();
			if (time < 0) {
				time = stackElement.storeWallClockStartTime();
			}
			fTimeStack[timeIndex] = time;
			fTimeStack[timeIndex+1] = -1;
			fNormalStackElementCount++;
			offset++;
			// The first InvocationData element uses index 1; index 0 of the object tables isn't
			// written here.
			fStack[offset] = fNormalStackElementCount;
			fProbeInfos[fNormalStackElementCount] = stackElement.getProbeInformation();
			fInvocationIds[fNormalStackElementCount] = stackElement.getInvocationId();
			offset++;
			offset++;
			fStack[offset] = -1;
			offset++;
			fStack[offset] = -1;
			offset++;
			fStack[offset] = 0;

			// Cleared first because the tables are reused across transactions.
			fFirstStartTransactionElement[fNormalStackElementCount] = null;
			fLastStartTransactionElement[fNormalStackElementCount] = null;
			
			// The first loop searches the start cursors from the last one backwards for the newest
			// AMixedTransactionElement; the second searches from the first one forwards for the
			// oldest.
			final int countOfElements = stackElement.getStartCursorsCount();
			ITransactionElement txElement = null;
			for (int i = 0; i < countOfElements; i++) {
				txElement = stackElement.getStartCursorAt(countOfElements - i - 1);
				if (txElement != null && txElement instanceof AMixedTransactionElement) {
					fLastStartTransactionElement[fNormalStackElementCount] = ((AMixedTransactionElement)txElement).getWeakReference();
					break;
				}
			}
			if (txElement == null) {
				if (Logger.isTraceEnabled()) {
					Logger.logTraceMessage("Unable to find cursor with AMixedTransactoinElement:"+stackElement.getComponentName());
				}
				txElement = stackElement.getCursor();
			}
			for (int i = 0; i < countOfElements; i++) {
				txElement = stackElement.getStartCursorAt(i);
				if (txElement != null && txElement instanceof AMixedTransactionElement) {
					fFirstStartTransactionElement[fNormalStackElementCount] = ((AMixedTransactionElement)txElement).getWeakReference();
					break;
				}
			}
		
			// The first element has no parent block to update.
			if (!firstMethodInTransaction) {
				this.fStack[parentCursor+kOffsetToLastChild] = fTopStackElement.fCurrentCursor;
			}

			// Entering a backend sets the flag; IMethodTracer_finishTrace(IMethodTracer) clears it
			// when a finishing invocation's cache has no backend.
			final ITransactionCache currentCache = stackElement.getVirtualCursor().getCurrentCache();
			if ( currentCache.getBackend() != null ) {
				bWithinBackendCall = true;
			}

			return firstMethodInTransaction;
		}

		/**
		 * Grows the stack and the time stack by one batch.
		 */
		private void increaseSize() {
	
			// Copies into arrays one batch larger; reinit keeps the arrays, so a stack that grew
			// once stays large.
			int[] newfStack = new int[fStack.length+kIncreaseBatch];
			System.arraycopy(fStack, 0, newfStack, 0, fStack.length);
			fStack = newfStack;

			long[] newfTimeStack = new long[fTimeStack.length+kIncreaseLongBatch];
			System.arraycopy(fTimeStack, 0, newfTimeStack, 0, fTimeStack.length);
			fTimeStack = newfTimeStack;

			fIncreaseSize += kIncreaseBatchCardinality;

		}
		/**
		 * Grows the probe info, invocation id and transaction element tables.
		 */
		private void increaseSizeStackElements() {
			// Grows fProbeInfos and fInvocationIds by 32 entries, then the two weak reference
			// tables by 64.
			int newSize = fProbeInfos.length + kIncreaseObjectBatchCardinality;
			ProbeInformation[] newfStack = new ProbeInformation[newSize];
			System.arraycopy(fProbeInfos, 0, newfStack, 0, fProbeInfos.length);
			fProbeInfos = newfStack;
			int[] newfIdStack = new int[newSize];
			System.arraycopy(fInvocationIds, 0, newfIdStack, 0, fInvocationIds.length);
			fInvocationIds = newfIdStack;
			fIncreaseSizeStackElements += kIncreaseObjectBatchCardinality;
			increaseSizeOfTransactionElements();
		}

		private void increaseSizeExceptions() {
			int newSize = fExceptions.length + kIncreaseObjectBatchCardinality;
			// The grown array has the runtime type Exception[], which is where setException's
			// fallback for other throwables comes into play.
			Exception[] newfStack = new Exception[newSize];
			System.arraycopy(fExceptions, 0, newfStack, 0, fExceptions.length);
			fExceptions = newfStack;
			fIncreaseSizeExceptions += kIncreaseObjectBatchCardinality;
		}
		
		private void increaseSizeOfTransactionElements() {
			int newSize = fFirstStartTransactionElement.length + kIncreaseBatchCardinality;
			WeakReference<AMixedTransactionElement>[] newfStack = new WeakReference[newSize];
			System.arraycopy(fFirstStartTransactionElement, 0, newfStack, 0, fFirstStartTransactionElement.length);
			fFirstStartTransactionElement = newfStack;
			
			newfStack = new WeakReference[newSize];
			System.arraycopy(fLastStartTransactionElement, 0, newfStack, 0, fLastStartTransactionElement.length);
			fLastStartTransactionElement = newfStack;
		}

		/**
		 * Forces fTraced so that tearMeDown, when tracing is on, resets or caches the stack even
		 * if no harvest was prepared.
		 */
		public static void cleanupOnWhenTraceIsClamped() {
			final HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			stack.prepareOnStartHarvestTransaction();
			stack.tearMeDown();
		}
		
		/**
		 * Does nothing unless tracing is on and a harvest was prepared. Otherwise, with a
		 * transaction cache and cross-process auto tracing enabled, it queues upstream GUIDs,
		 * records this transaction's GUID if the trace was sent, and, when caching was requested
		 * and a GUID is known, checks this stack into the cache and puts a checked-out stack on
		 * the thread instead of reinitializing this one.
		 */
		public final void tearMeDown() {
			if (fShouldSetTracerFlag && this.fTraced) {
				final HighPerformanceTransactionCache highPerformanceCache = HighPerformanceTransactionCache.getInstance();
				SharedCrossProcessData cpCache = CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();

		        if (highPerformanceCache != null && CrossProcessAutoTracingConfiguration.isCrossProcessAutoTracingEnabled()) {
		        	if (cpCache != null) {
		        		// Upstream GUIDs received with this transaction are queued on the cache.
		        		final List tmp = cpCache.getListParamIn("UpstreamGUIDCache");
		        		if (tmp != null) {
		        			highPerformanceCache.addToQueue(tmp);
		        		}
		        	}	
		        
			        if ( fTransactionWasSentToEM == true ) {
			            final SharedCrossProcessData cache = fAgent.IAgent_getComponentTracer().getCrossProcessDataCache();
			            if ( cache != null ) {
			            	fTransactionGUID = cache.getCorrelationID();
				            if (fTransactionGUID != null) {
				            	highPerformanceCache.addUpstreamGUID(fTransactionGUID);
				           	}					            
			            }
			        }

		        	if (fShouldCache) {
			            final SharedCrossProcessData cache = fAgent.IAgent_getComponentTracer().getCrossProcessDataCache();
			            if ( cache != null ) {
			            	fTransactionGUID = cache.getCorrelationID();
			            	if ( fTransactionGUID != null ) {
			            		// Cleared before check-in so the cached stack holds no error
			            		// params, frontend candidate or exceptions; its blocks and
			            		// counters keep the traced transaction.
			            		resetUnusedObjectsInStack();
			            		highPerformanceCache.checkin(fTransactionGUID,this);
			            		// swap in a stack from the cache for this thread
			            		stack.set(highPerformanceCache.checkout());
			            		// The checked-out stack is reinitialized, while this one returns
			            		// without reinit so its recorded data stays intact in the cache.
			            		stack.get().reinit();
			            		return;
			            	}
			            }
		        	}
		        }

		        // Reached when there is no transaction cache, auto tracing is off, caching wasn't
		        // requested, or no GUID was found.
		        reinit();
			} 
			else 
			{
				return;
			}
		}
		private void resetUnusedObjectsInStack() {
			fErrorElementsParameterContainer.clearParams();
	        fSuggestedFrontEnd.reset();
	        fLastReportedVisibilityGapElement.reset();
	        fExceptions = null;
		}
		/**
		 * The three call counters are cleared on every call; everything else is reset only when
		 * tracing is on and a harvest was prepared, the same condition tearMeDown checks.
		 */
		private void reinit() {

			fCallCounts = 0;
			fAllCallCounts  = 0;
			fInvocationDataCounts = 0;
			
			if (this.fShouldSetTracerFlag && this.fTraced) {
				sIntelligentThreadLocalObject.reset();

				// All reusable views go back to -1, which the push methods read as an empty stack
				// with no parent.
				fTopStackElement.fCurrentCursor = -1;
				fExceptionElement.fCurrentCursor = -1;
				prevElement.fCurrentCursor = -1;
				poppedElement.fCurrentCursor = -1;
				fMaxResponseTimeElement.fCurrentCursor = -1;
				fMaxResponseTimeSoFar = 0;
				fTcd.clear();
				fChildren.clear();

				// The arrays themselves aren't cleared; pushes overwrite the slots they write,
				// starting again at cursor 9.
				fCount = 0;
				fDeepCompCount = 0;
				fCountSinceLastInvocationData = 0;
				fMaxCount = sMaxCount;
				fMaxNormalComponentCount = WilyTransactionStructure.fComponentCountClamp;
				initTotalCompCount();
				fMaxCountSinceLastInvocationData = sMaxCountSinceLastInvocationData;
				fNormalStackElementCount = 0;
				fCountExceptions = 0;
				fCurrentFreeSpace = 0;
				fTraced = false;
				fShouldSetTracerFlag = false;
				fIsBadEntryPointCheckComplete = false;
				fIncreased = false;
				fExceptionSetByMethodTracer = false;
				fErrorSnapshotTriggered = false;
				this.fErrorElementsParameterContainer.clearParams();
				fHasFrontendFlag = false;
				fShouldCache = false;
				fTransactionGUID = null;
				fTransactionWasSentToEM = false;
				fSentTrace = false;
			}
			
		}

        public boolean hasTraceBeenSent() {
            return this.fSentTrace;
        }

        public void setTraceSent() {
            this.fSentTrace = true;
        }
		
		/**
		 * Reports the method with the largest own time as having a visibility gap when it exceeds
		 * the thresholds, unless it matches the last reported element. Deep-trace elements are
		 * compared and reported by tracer code, InvocationData elements by ProbeInformation
		 * identity.
		 */
		private void reportVisibilityGap(HighPerformanceIntelligenceStackElement startElement) {
		    
		    if (!sIsVisibilityGapProcessorEnabled) {
		        return;
		    }
		    
		    
			if (fMaxResponseTimeElement.fCurrentCursor == -1) {
				if (Logger.isTraceEnabled()) {
					Logger.logTraceMessage("reportVisibilityGap->fMaxResponseTimeElement.fCurrentCursor:"+fMaxResponseTimeElement.fCurrentCursor);
				}
				return;
			}
			boolean shouldReport = true;
			if (fLastReportedVisibilityGapElement != null
					&& fMaxResponseTimeElement.isInstrumentedByIntelligent() && fLastReportedVisibilityGapElement.isInstrumentedByIntelligent()
					&& fMaxResponseTimeElement.getTracerCode() == fLastReportedVisibilityGapElement.getTracerCode()) {
				shouldReport = false;
			} else if (fLastReportedVisibilityGapElement != null
						&& !fMaxResponseTimeElement.isInstrumentedByIntelligent() && !fLastReportedVisibilityGapElement.isInstrumentedByIntelligent()
						&& fMaxResponseTimeElement.getProbeInfo() == fLastReportedVisibilityGapElement.getProbeInfo()) {
				shouldReport = false;
			}

			if (shouldReport) {
				if (exceedsVisbilityGapThreshold(startElement)) {
					
					if (fMaxResponseTimeElement.isInstrumentedByIntelligent()) {					
						VisibilityGapManager.addMethodWithVisibilityGap(fMaxResponseTimeElement.getTracerCode());						
						if (Logger.isDebugEnabled()) {							
							Logger.logDebugMessage("Reported Deeptrace Method with Gap:" + fMaxResponseTimeElement.getElementName());
						}
					} else {						
						VisibilityGapManager.addMethodWithVisibilityGap(fMaxResponseTimeElement.getProbeInfo());
						if (Logger.isDebugEnabled()) {
							Logger.logDebugMessage("Reported Normal Method with Gap:" + fMaxResponseTimeElement.getElementName());
						}
					}
				}
			}
		}

		/**
		 * Both thresholds must be exceeded: the absolute own time, and its percentage of the
		 * transaction's duration. Example: an own time of 300 in a duration of 1000 gives
		 * 300*100/1000 = 30, reported when the percent threshold is below 30 and the absolute one
		 * below 300. The product is computed as a long, and a zero duration is excluded.
		 */
		private boolean exceedsVisbilityGapThreshold(HighPerformanceIntelligenceStackElement startElement) {
			if ((fMaxResponseTimeSoFar > DeepTraceConfigurations.fVisibilityGapAbsoluteThreshold) 
					&& (startElement.fCurrentCursor > -1) && (startElement.getDuration() > 0) && (fMaxResponseTimeSoFar * 100L / startElement.getDuration() > DeepTraceConfigurations.fVisibilityGapPercentThreshold)) {
				return true;
			} else {
				return false;
			}
		}

		
		
		
		/**
		 * Clean everything and set the stack free to new computations.
		 */
		public static void tearDown() {
			// Tears down the calling thread's stack; tearMeDown decides whether that has any
			// effect.
			final HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			stack.tearMeDown();
		}
		

		public static final IStackElement peek() {

			final HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			return stack.fTopStackElement;
		}
		public static final IStackElement peek(HighPerformanceIntelligenceStackElementVirtualStack stack) {
		    return stack.fTopStackElement;
		}
		/**
		 * Pops the calling thread's top element through myPop().
		 */
		public static final HighPerformanceIntelligenceStackElement pop(int tracerCode) {
			final HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			return stack.myPop();
		}
		/**
		 * Pops the element belonging to stackElement, first unwinding the top by invocation id;
		 * blocks skipped on the way keep a finish time of -1. If no element on the path has that
		 * id, null is returned with the top already moved to the outermost element.
		 */
		public final HighPerformanceIntelligenceStackElement myPop(InvocationData stackElement) {
			if (fTopStackElement.fCurrentCursor == -1) {
				return null;
			}
			if (stackElement == null) {
				return null;
			}
			HighPerformanceIntelligenceStackElement cursor = fTopStackElement;
			while (stackElement.getInvocationId() != cursor.getInvocationId()) {
				final int parentCursor = prevElement.fCurrentCursor;
				if (parentCursor == -1) {
					return null;
				}
				prevElement.fCurrentCursor = fStack[parentCursor + kOffsetToParent];
				fTopStackElement.fCurrentCursor = parentCursor; 
			}
			// A pending re-entry is consumed instead of popping, and the element stays on top.
			if (fStack[fTopStackElement.fCurrentCursor+kOffsetToRecursionCount] >= 0) {
				fStack[fTopStackElement.fCurrentCursor+kOffsetToRecursionCount]--;
				return fTopStackElement;
			}
			
			// The finish time comes from the invocation data, matching the start time taken from
			// it at push.
			long time = stackElement.getWallClockFinishTime();
			fTimeStack[fStack[fTopStackElement.fCurrentCursor + kOffsetToTime]+1] = time;
			// poppedElement points at the removed block, whose data stays in the arrays, until the
			// next pop moves it.
			poppedElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
			final int parentCursor = prevElement.fCurrentCursor;
			if (parentCursor != -1) {
				prevElement.fCurrentCursor = fStack[parentCursor + kOffsetToParent];
			}
			// Called while the top still names the popped block, which calculateVisibilityGap
			// reads before the top moves to the parent.
			calculateVisibilityGap(parentCursor);
			fTopStackElement.fCurrentCursor = parentCursor; 
			
			return poppedElement;
		}
		/**
		 * Unwinds the top by tracer code like the loop in myPop(InvocationData): true with the
		 * matching element on top, false with the top at the outermost element when no code
		 * matches.
		 */
		private boolean findTopElement(int tracerHashCode) {
			while (tracerHashCode != fStack[fTopStackElement.fCurrentCursor + kOffsetToTracerCode]) {
				final int parentCursor = prevElement.fCurrentCursor;
				if (parentCursor == -1) {
					return false;
				}
				prevElement.fCurrentCursor = fStack[parentCursor + kOffsetToParent];
				fTopStackElement.fCurrentCursor = parentCursor; 
			}
			return true;
		}
		
		/**
		 * Pops the top block without matching anything; deep-trace finishes use it directly or
		 * after findTopElement.
		 */
		public final HighPerformanceIntelligenceStackElement myPop() {
			if (fTopStackElement.fCurrentCursor == -1) {
				return null;
			}
			
			if (fStack[fTopStackElement.fCurrentCursor+kOffsetToRecursionCount] >= 0) {
				fStack[fTopStackElement.fCurrentCursor+kOffsetToRecursionCount]--;
				return fTopStackElement;
			}
			
			// The finish time comes from the clock thread or the clock delegate, like the start
			// time in pushElement(int).
			long time = fTime;
			
			if (fClockDelegate != null) {
				time = fClockDelegate.getFinishTime();
			}
			
			fTimeStack[fStack[fTopStackElement.fCurrentCursor + kOffsetToTime]+1] = time;
			poppedElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
			final int parentCursor = prevElement.fCurrentCursor;
			if (parentCursor != -1) {
				prevElement.fCurrentCursor = fStack[parentCursor + kOffsetToParent];
			}
			calculateVisibilityGap(parentCursor);
			fTopStackElement.fCurrentCursor = parentCursor;
			return poppedElement;
		}
		
		/**
		 * Computes the popped element's own time and keeps the largest one seen. The popped
		 * duration is added to the parent's children total, so when the parent is popped its own
		 * time excludes it. Example: a parent lasting 100 with children of 30 and 50 gets an own
		 * time of 20.
		 */
		private void calculateVisibilityGap(int parentCursor) {
		
			final int duration = (int) (fTimeStack[fStack[fTopStackElement.fCurrentCursor+kOffsetToTime]+1] - fTimeStack[fStack[fTopStackElement.fCurrentCursor+kOffsetToTime]]);
			if (parentCursor != -1) {  // if has parent
				// prevElement already points at the grandparent here, because the caller moved it
				// before this call. The popped duration is therefore added through parentCursor
				// to the parent's children slot.
				fStack[parentCursor+kOffsetToChildrenDuration] += duration; 
			}
			
			
			final int childrenTime = fStack[fTopStackElement.fCurrentCursor+kOffsetToChildrenDuration];
			final int myOwnDuration = duration - childrenTime;
			
			if ( (!bWithinBackendCall) && (myOwnDuration > fMaxResponseTimeSoFar)) {
				fMaxResponseTimeElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
				fMaxResponseTimeSoFar = myOwnDuration;
				if (Logger.isTraceEnabled()) {
					Logger.logTraceMessage("fMaxResponseTimeElement.fCurrentCursor:"+fMaxResponseTimeElement.fCurrentCursor);
				}
			}

		}
		
		/**
		 * Returns the calling thread's poppedElement, which names whatever was popped last.
		 */
		public static final IStackElement getPopped() {
			final HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			return stack.poppedElement;
		}
		/**
		 * Decides whether a deep-trace probe may push. Reaching the total clamp runs the bad entry
		 * point check without refusing by itself; reaching the deep limit refuses, as do a run of
		 * fMaxCountSinceLastInvocationData deep pushes without an InvocationData start or finish
		 * and a call made while the thread is in agent code.
		 */
		private boolean shouldSetTracer() {
			if (!fShouldSetTracerFlag) {
				return false;
			}
			if (fAllCallCounts >= fMaxTotalComponentCount) {
				checkForBadEntryPoint();
			}
			if (fDeepCompCount >= fMaxCount) {
				checkForBadEntryPoint();
				return false;
			}
			if (fCountSinceLastInvocationData >= fMaxCountSinceLastInvocationData) {
				return false;
			}
			if (fAgentShimThreadLocal == null) {
				fAgentShimThreadLocal = AgentShim.getAgentShimThreadLocal();
			}
			if (AgentShim.isThreadInAgentCode(fAgentShimThreadLocal)) {
				return false;
			}
			return true;
		}
		
        /**
     * Called when a component count clamp is hit: if the first stack element was started by an
     * automatic entry point, withdraw it as a bad entry point and abort the transaction.
     * Done at most once until the stack is reinitialized (fIsBadEntryPointCheckComplete).
     */
        private void checkForBadEntryPoint() {
            if (fIsBadEntryPointCheckComplete)
                return;
            
            int i = 1; // index 0 is unused; the first stack element is at 1.
            ProbeInformation pi = fProbeInfos[i];
            WeakReference<AMixedTransactionElement> teRef = fFirstStartTransactionElement[i];
            if (teRef != null) {
                AMixedTransactionElement te = teRef.get();
                // Only entry point tracers among the first element's tracer factories can be
                // withdrawn; the first one that accepts setBadEntryPoint ends the loop.
                ITracerFactory[] tfs =  pi.getTracerFactories();
                ProbeIdentification id = pi.getProbeIdentification();
                fIsBadEntryPointCheckComplete = true; // prevent further processing by subsequent tracer
                for (i=0; i < tfs.length; ++i) {
                    if (tfs[i] instanceof EntryPointTracer) {
                        if (((EntryPointTracer) tfs[i]).setBadEntryPoint()) {
                            Logger.logDebugMessage("Automatic entrypoint withdrawn: " + id.getProbeClassName() + "." + id.getProbeMethodName() + id.getProbeMethodDescriptor());
                            
                            // The transaction is aborted through VirtualStack's top element before
                            // this stack is torn down.
                            IStackElement data = VirtualStack.peek();
                            if (data != null) {
                                WilyTransactionStructure.getInstance().abortTransaction(new TransactionTransitionException( "Automatic Entrypoint did not return."),  data);
                            }
                            tearMeDown();
                            
                            // age the blamed transaction out immediately
                            if( te instanceof BlameTransactionElement ){
                                WilyTransactionStructure.getInstance().ageImmediately(te);
                            }
                            
                            getHelper().removeBadPseudoFrontend(id.getProbeClassName(), id.getProbeMethodName(), id.getProbeMethodDescriptor());
                            break;
                        }
                    }
                }
            }
        } 
        
		/**
		 * Applies while deep tracing is off: a frontend candidate tracer is allowed under the same
		 * deep limits and outside agent code. When a candidate exists only its own probe
		 * qualifies; otherwise the helper has to mark the probe as monitored or pseudo frontend.
		 */
		private boolean shouldSetFrontEndCandidate (int probeHashCode) {
			if (fAgentShimThreadLocal == null) {
				fAgentShimThreadLocal = AgentShim.getAgentShimThreadLocal();
			}
			if (
					(fShouldSetTracerFlag == false)
				&&
					(!AgentShim.isThreadInAgentCode(fAgentShimThreadLocal))
				&& 
					(fDeepCompCount < fMaxCount) 
				&&
					(fCountSinceLastInvocationData < fMaxCountSinceLastInvocationData)
				&&
					(
					 (
							fSuggestedFrontEnd.getProbeInfoIndex() != -1
							&& 
							(probeHashCode == fSuggestedFrontEnd.getProbeInfoIndex())
					 )
	             ||
                            (
                             (fSuggestedFrontEnd.getProbeInfoIndex() == -1) 
                             &&
                             isIdentifiedAsCandidateFrontend(probeHashCode)
                            ) 
			    )
			) {
				return true;
			}
			return false;
		}
		
		/**
		 * Entry 6 of the helper array holds the candidate state in the enum's string form; a null
		 * array counts as no state.
		 */
		private boolean isIdentifiedAsCandidateFrontend (int probeHashCode) {
			String[] probeInfo = getHelper().getIntelligentInstrumentationInfoForSequentialHashCode(probeHashCode);			
			 if ( probeInfo != null ) {
				 if (FrontendCandidate.FrontEndCandidateState.MONITORED.toString().equals(probeInfo[6])  ) {
					 return true;
				 }
				 if (FrontendCandidate.FrontEndCandidateState.PSEUDOFRONTEND.toString().equals(probeInfo[6])  ) {
					 return true;
				 }				  
			 }  

			return false;
		}

		/**
		 * The candidate is initialized with the first qualifying probe and returned for that probe
		 * on later calls.
		 */
		private IMethodTracer getFrontEndCandidate(int probeHashCode) {
			if (fSuggestedFrontEnd.getProbeInfoIndex() == -1) {
				fSuggestedFrontEnd.initialize(probeHashCode); 
			} 
			return fSuggestedFrontEnd;
		}		
		
		/**
		 * Every call counts toward fAllCallCounts. When deep tracing may proceed the stack itself
		 * is returned and the probe code is stored for the following IMethodTracer_startTrace to
		 * push, so that call has to come before another lookup on this thread changes
		 * fProbeHashCode. Otherwise the frontend candidate or the desperation tracer is returned.
		 */
		public static final IMethodTracer getThreadLocalTracerInstance(int probeHashCode) {
			final HighPerformanceIntelligenceStackElementVirtualStack result = getThreadLocal();
			
			result.fAllCallCounts++;

			// give a shot at frontend detection by starting up a throttled, probe based tracer for this thread 
			if (! result.shouldSetTracer()) {
				if (result.shouldSetFrontEndCandidate(probeHashCode)) {
					return result.getFrontEndCandidate(probeHashCode);
				}
				return DesperationIntelligentTracerHelper.kDesperationTracer;  // wait until a useful probe is hit for this stack -- hold nothing
			}	
			
			result.fProbeHashCode = probeHashCode;
			return result;
			
		}
		
		
		/**
		 * Same as the single-argument variant, but also installs the clock delegate for start and
		 * finish times.
		 */
		public static final IMethodTracer getThreadLocalTracerInstance(int probeHashCode, IWallClockDelegate clock) {
			final HighPerformanceIntelligenceStackElementVirtualStack result = getThreadLocal();

			result.fAllCallCounts++;
			// give a shot at frontend detection by starting up a throttled, probe based tracer for this thread 
			if (! result.shouldSetTracer()) {
				if (result.shouldSetFrontEndCandidate(probeHashCode)) {
					return result.getFrontEndCandidate(probeHashCode);
				}
				return DesperationIntelligentTracerHelper.kDesperationTracer;  // wait until a useful probe is hit for this stack -- hold nothing
			}	
			
			result.fProbeHashCode = probeHashCode;
			// Stays installed after this call; the single-argument variant doesn't clear it.
			result.fClockDelegate  = clock;
			return result;
			
		}
		/**
		 * Returns this thread's stack as tracer when tracing is on, the passed in invocation data started the
		 * transaction or its parent is a dummy virtual element, and no component count clamp has been hit.
		 * Otherwise the desperation tracer is returned.
		 * 
		 * @param invocationData the invocation data being traced
		 * @return the tracer instance or the desperation tracer
		 */
        public static IMethodTracer getThreadLocalTracerInstance(IMethodTracer invocationData) {
            // The cast requires an InvocationData; the clamps are tested only after the
            // eligibility check, and fAllCallCounts counts only when the stack is returned.
            final InvocationData iData = (InvocationData) invocationData;
            final HighPerformanceIntelligenceStackElementVirtualStack result = getThreadLocal();
            if (!(result.fShouldSetTracerFlag || iData.getStartedTransaction() || VirtualStack.isParentDummyVirtualElement(iData))) {
                return DesperationIntelligentTracerHelper.kDesperationTracer;
            }
            if (hasNormalComponentCountClampHit(result)) {
                return DesperationIntelligentTracerHelper.kDesperationTracer;
            }
            if (hasTotalComponentCountClampHit(result)) {
                return DesperationIntelligentTracerHelper.kDesperationTracer;
            }
            result.fAllCallCounts++;
            return result;
        }

		/**
		 * Example: with a component clamp of 50, once 50 InvocationData elements are pushed, later
		 * requests get the desperation tracer. Both clamp checks also run the bad entry point
		 * check.
		 */
		private static boolean hasNormalComponentCountClampHit(HighPerformanceIntelligenceStackElementVirtualStack stack) {
			boolean result = stack.fNormalStackElementCount >= stack.fMaxNormalComponentCount;
			if (result) {
				stack.checkForBadEntryPoint();
			}
			return result;
		}
		/**
		 * Compares all elements, deep and InvocationData alike, with fMaxCount plus the component
		 * clamp.
		 */
		private static boolean hasTotalComponentCountClampHit(HighPerformanceIntelligenceStackElementVirtualStack stack) {
			boolean result = stack.fCount >= stack.fMaxTotalComponentCount;
			if (result) {
				stack.checkForBadEntryPoint();
			}
			return result;
		}
		/**
		 * Pushes the stored probe code while the thread is marked as in agent code, so
		 * instrumented calls made meanwhile are refused by shouldSetTracer. ThreadDeath is
		 * rethrown; other exceptions are only logged so the application isn't affected.
		 */
		public final void IMethodTracer_startTrace() {
              fCallCounts++;
            try {
                AgentShim.setThreadInAgentCode(fAgentShimThreadLocal);     
                this.myNullPush(fProbeHashCode);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Exception e) {
                Logger.logException(e);
         } finally {
            AgentShim.clearThreadInAgentCode(fAgentShimThreadLocal);                             
            } 
		}
		public void IMethodTracer_setInvocationObject(Object invocationObject) {
			//ignored
		}
		/**
		 * Pops the top block and checks whether that ended the transaction, with the same
		 * agent-code marking and exception handling as the start.
		 */
		public final void IMethodTracer_finishTrace() {
            try {
                AgentShim.setThreadInAgentCode(fAgentShimThreadLocal);

                HighPerformanceIntelligenceStackElement currentElement = myPop();
                 
                checkForTransactionEnd(currentElement);
                

            } catch (ThreadDeath td) {
                throw td;
            } catch (Exception e) {
                Logger.logException(e);
			} finally {
                AgentShim.clearThreadInAgentCode(fAgentShimThreadLocal);			
            } 
		}
		
		/**
		 * Unwinds to the block with this tracer code before popping; with no match nothing is
		 * popped and currentElement stays null, so checkForTransactionEnd does nothing.
		 */
		public final void IMethodTracer_finishTrace(int tracerHashCode) {
            
            try {
                AgentShim.setThreadInAgentCode(fAgentShimThreadLocal);

                HighPerformanceIntelligenceStackElement currentElement = null;
                if (findTopElement(tracerHashCode)) {
                    currentElement = myPop();
                }
                    
                checkForTransactionEnd(currentElement); 

            } catch (ThreadDeath td) {
                throw td;
            } catch (Exception e) {
                Logger.logException(e);
            } finally {
                AgentShim.clearThreadInAgentCode(fAgentShimThreadLocal);                
            } 
        }	
		
		/**
		 * The transaction ends when the outermost element is really removed. The visibility gap is
		 * reported before tearMeDown, which resets the slowest element and the cursors it reads.
		 */
		private void checkForTransactionEnd(HighPerformanceIntelligenceStackElement currentElement) {
			if (currentElement != null && currentElement.startedTransaction()){
			    if (!fExceptionSetByMethodTracer) {
			        fExceptionElement.getInvocationThrownException();
			    }
                reportVisibilityGap(currentElement);
				reportSustainabilityMetrics();
                tearMeDown();
                sIntelligentThreadLocalObject.fbEntryPointPassed = false;
                sIntelligentThreadLocalObject.fbIsSampled = false;
            }		
		}

		/**
		 * Turns deep tracing on for the calling thread's stack; while it is off, shouldSetTracer
		 * refuses every deep push.
		 */
		public static final void setTracingOn() {
			final HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			stack.setMyTracingOn();
		}
		public static final void setTracingOff() {

			final HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			stack.setMyTracingOff();
		}
		public final void setMyTracingOff() {
			fShouldSetTracerFlag = false;
		}
		public final void setMyTracingOn() {
			fShouldSetTracerFlag = true;
		}
		public final boolean isMyTracingOn() {
			return fShouldSetTracerFlag;
		}
		public static final boolean isTracingOn() {
			return getThreadLocal().fShouldSetTracerFlag;
		}
		public final boolean  hasFrontend() {
			return this.fHasFrontendFlag;
		}

		public void setHasFrontendFlag(boolean b) {
			this.fHasFrontendFlag = b;
			
		}

		public final static boolean hasErrorSnapshotTriggered() {
			return getThreadLocal().fErrorSnapshotTriggered;
		}

		public static void setErrorSnapshotTriggered(boolean b) {
			final HighPerformanceIntelligenceStackElementVirtualStack result = getThreadLocal();
			result.fErrorSnapshotTriggered = b;
		}
		
		public int getStackElementCount()
		{
			return fCount;
		}

		public boolean isNotEmpty() {
			if (fCount >= 1)
			{
				return true;
			}
			else
			{
				return false;
			}
		}
		/**
		 * Turns tracing on and hands the thread-local object a fresh view of the current top; a
		 * fresh one is needed because fTopStackElement moves with every push and pop.
		 */
		private static void setTracingOnAndTopStack() {
			final HighPerformanceIntelligenceStackElementVirtualStack stack = getThreadLocal();
			stack.setMyTracingOn();
        	final HighPerformanceIntelligenceStackElement element = new HighPerformanceIntelligenceStackElement(stack.fTopStackElement.fCurrentCursor);
        	element.fStack = stack;
			stack.sIntelligentThreadLocalObject.fTopOfStackForTT = element;
			
        }

		/**
		 * Each InvocationData start ends the current run of deep pushes and pushes the invocation;
		 * the first element of a transaction also turns deep tracing on. Exceptions other than
		 * ThreadDeath are only logged.
		 */
		public void IMethodTracer_startTrace(IMethodTracer tracer) {
		    fInvocationDataCounts++;
		    fCountSinceLastInvocationData = 0;
			try {
				final InvocationData data = (InvocationData)tracer;
	            
	            if (InvocationData.isFrontendMarkedForThisThread()) {
	                this.fHasFrontendFlag = true;
	            }
	            
			    final IStackElement prevElement = this.myPush(data);
			    // myPush returns the StartTransactionStackElement instance only for the first
			    // element of a transaction.
			    if (prevElement == StartTransactionStackElement.kInstance) {
			    	setTracingOnAndTopStack();
			    }
			} catch (ThreadDeath td) {
				throw td;
			} catch (Exception t) {
				Logger.logException(t);
			}
		}
        
        /** Total component clamp: deep trace limit plus the normal component clamp. */
        private void initTotalCompCount() {
            // Example: fMaxCount 1000 and a clamp of 50 give 1050.
            fMaxTotalComponentCount =  fMaxCount + WilyTransactionStructure.fComponentCountClamp;
        }
		
		/**
		 * Pops by invocation id. The backend flag is cleared when the finishing invocation's cache
		 * has no backend, before the pop updates the slowest element.
		 */
		public void IMethodTracer_finishTrace(IMethodTracer tracer) {
            if (fAgentShimThreadLocal == null) {
                fAgentShimThreadLocal = AgentShim.getAgentShimThreadLocal();
            }       
		    fCountSinceLastInvocationData = 0;

	        if ( bWithinBackendCall && ( ((InvocationData)tracer).getVirtualCursor().getCurrentCache().getBackend() == null ) )
	        {
	            bWithinBackendCall = false;
	        }
	        HighPerformanceIntelligenceStackElement currentElement = myPop((InvocationData)tracer);
			checkForTransactionEnd(currentElement);
		}
		
		/**
		 * Marks the stack as traced; tearMeDown and reinit only act on a traced stack with tracing
		 * on.
		 */
		public void prepareOnStartHarvestTransaction() {
			this.fTraced = true;
		}
		
		/**
		 * Asks tearMeDown to check this stack into the transaction cache instead of reinitializing
		 * it.
		 */
		public void shouldCache(boolean flag) {
			this.fShouldCache = flag;
		}
		/**
		 * @return the fTcd
		 */
		public Map<Integer, TransactionComponentData> getTcd() {
			return fTcd;
		}
		public Map getChildrenMap() {
			return fChildren;
		}
	
	    /**
	     * Set when an exception arrives through the two-argument setter; reinit clears it.
	     */
	    volatile boolean fExceptionSetByMethodTracer = false;

		/**
		 * Records an exception on the top element when error reporting is on, tracing is on and
		 * the throttle allows it. Entries go into fExceptions at fCountExceptions; when the count
		 * reaches the last index, the array grows while below fMaxExceptionsCollected, and after
		 * that the count wraps to 0, so later exceptions overwrite earlier entries.
		 */
		public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception) {

	        if ( DeepTraceConfigurations.fErrorReportingEnabled && this.isTracingOn() && (ErrorFeature.sThrottle == null || ErrorFeature.sThrottle.peekIsOK() == true)) {

	            if (!(exception instanceof Throwable)) {
	                // parameter is of the wrong type

	                if (Logger.isDebugEnabled()) {
	                    String errorMessage = "Wrong object type in IIntelligentInstrumentationMethodTracer_setThrownException(Object exception): " + exception.getClass().toString();
	                    Logger.logDebugMessage(errorMessage);
	                }
	                
	                return;
	            }

	    		if (Logger.isDebugEnabled()) {
	    			String message = "Exception in application noticed by agent : ";
	    			Logger.logDebugMessage(message, (Throwable)exception);
	    		}
	    		if (fCountExceptions == fIncreaseSizeExceptions) {
						if (fCountExceptions < DeepTraceConfigurations.fMaxExceptionsCollected) {
							increaseSizeExceptions();
						} else {
							fCountExceptions = 0;
						}
			    	}
	    		// A throwable gets a new entry only if it differs from the one last recorded; when
	    		// the same one is reported again, the enclosing element shares its index. Example:
	    		// the same exception seen at depth 3 and then at depth 2 is stored once, at index
	    		// 1, for both elements.
	    		if (fExceptionElement.getException() != exception) {
	    			fCountExceptions++;
	    		}
					final HighPerformanceIntelligenceStackElement currElement = fTopStackElement; 
					final int exceptionIndex = currElement.fCurrentCursor+kOffsetToException;
					fStack[exceptionIndex] = fCountExceptions;
					// setException fills the entry named by the slot just written.
					currElement.setException((Throwable) exception);
					fExceptionElement.fCurrentCursor = fTopStackElement.fCurrentCursor;
					
	        }
		}

    /**
     * Forwards a Throwable to the one-argument setter and then marks that the exception came from
     * a method tracer; any other object is only logged.
     */
    public void IIntelligentInstrumentationMethodTracer_setThrownException(Object exception, IMethodTracer methodTracer) {
        if (!(exception instanceof Throwable)) {
            if (Logger.isDebugEnabled()) {
                String errorMessage = "Wrong object type in IIntelligentInstrumentationMethodTracer_setThrownException(Object exception, IMethodTracer methodTracer): " + exception.getClass().toString();
                Logger.logDebugMessage(errorMessage);
            }
        } else {
            IIntelligentInstrumentationMethodTracer_setThrownException(exception);
            fExceptionSetByMethodTracer = true;
        }
    }

		/**
		 * Returns the view of the element holding the last recorded exception; cursor 0 is the
		 * leading block, so a real element has a cursor above 0.
		 */
		public Object IIntelligentInstrumentationMethodTracer_getExceptionElement() {
			if (fExceptionElement.fCurrentCursor > 0) {
				return this.fExceptionElement;
			}
			return null;
		}
		
        public static HighPerformanceIntelligenceStackElement getExceptionElement() {
            return ((HighPerformanceIntelligenceStackElement) getThreadLocal().IIntelligentInstrumentationMethodTracer_getExceptionElement());
        }		
		/**
		 * Tests for a recorded exception element without the cursor-above-0 check of
		 * getExceptionElement.
		 */
		public static boolean containsException() {
			HighPerformanceIntelligenceStackElement ee = getThreadLocal().fExceptionElement; 
			if (ee != null && (ee.fCurrentCursor != -1)) {
				return true;
			}
			return false;
		}		
        /**
         * Matches a block cursor against the element of the last recorded exception.
         */
        public static boolean isExceptionElement(int elementCursor) {
			HighPerformanceIntelligenceStackElement ee = getThreadLocal().fExceptionElement;
			if (ee != null && (ee.fCurrentCursor != -1) && (ee.fCurrentCursor == elementCursor) ) {
				return true;
			}
			return false;
        }
		
		/**
		 * Reports deep pushes, the current element count and the allocated fStack length.
		 */
		private void reportSustainabilityMetrics() {
			SustainabilityMetricsHelper.reportDeepTraceSustainabilityMetrics(fCallCounts, this.getStackElementCount(), fStack.length);
		}
		/**
		 * External thread id operations are no-ops for this stack.
		 */
		public void setUseExternalThreadId() {
		}
		public boolean setExternalThreadId(String tid, Object conn,
				boolean createIfNew) {
			return false;
		}
		public void setExternalThreadId(String tid) {
			
		}
		public void invalidateThreadsFromConnection(Object conn) {
		}
		public int getExternalThreadCount() {
			return 0;
		}
		
		public static ErrorElementsParameterContainer getErrorElementsParameterContainer() {
			return getThreadLocal().fErrorElementsParameterContainer;
		}

        public boolean IMethodTracer_shouldStub() {
            return false;
        }

        public void IMethodTracer_setShouldStub(boolean stub) {

        }

        /**
         * Counts a completed transaction for the candidate's probe if the analyzer tracks
         * performance for it.
         */
        public void reportFrontEndCandidateData() {
        	final FrontendCandidatePerformance fecp = FrontEndCandidateAnalyzer.getFrontendCandidatePerformance(fSuggestedFrontEnd.getProbeInfoIndex());
        	if (fecp != null ) {
        		fecp.incrementCompletedTransactionCount();
        	}
        }
        
        public FrontendCandidate getFrontendCandidate() {
        	return this.fSuggestedFrontEnd;
        }
 
        /**
         * Besides answering whether a candidate is set, marks that candidate as having touched a
         * backend.
         */
        public boolean isFrontendCandidateMarked() {

        	FrontendCandidate candidate = getFrontendCandidate();
        	if (getFrontendCandidate().getProbeInfoIndex() == -1) {
        		return false;
        	}
        	candidate.setHasTouchedBackend(); 
    		
    		return true;

        }
        
    	public int getRunSelectionId() {
    		return runSelectionId;
    	}
    	
    	public void setRunSelectionId(int id) {
    		runSelectionId = id;
    	}
        
    	public void IMethodTracer_setReentrancyOverwrite(boolean reentrancyOverwrite) {
        	// not used 
        }

		@Override
		public boolean isUseExternalThreadId() {
			return false;
		}

		@Override
		public Object getExternalThreadLocalObject(int index,
				IThreadLocalObjectFactory factory) {
			return null;
		}

		@Override
		public void clearExternalThread() {
		}
		
		/**
		 * Builds a view for the i-th element (1-based, cursor i*9); indices up to fCount are
		 * accepted, and 0 gives the leading block.
		 */
		public IIntelligentInstrumentationStackElement getElementAt(int i) {
			if (fCount < i) {
				return null;
			}
			final int index = i*HighPerformanceIntelligenceStackElement.kSpaceNeededForElement;
			final HighPerformanceIntelligenceStackElement element = new HighPerformanceIntelligenceStackElement(index);
			element.fStack = this;
			
			return element;
		}

		public boolean isInUse() {
			return fUseFlag.get();
		}



		public String getTransactionGUID() {
			return fTransactionGUID;
		}

		public void setInUse(boolean b) {
			fUseFlag.set(b);
			
		}
        

		/**
		 * Switches atomically to b only from the opposite state; example: trySetInUse(true)
		 * returns false when the stack is already in use.
		 */
		public boolean trySetInUse(boolean b) {
			return fUseFlag.compareAndSet(!b, b);
		}

		/**
		 * Passing true makes tearMeDown add this transaction's GUID to the upstream GUID cache.
		 */
		public void setAutoTracedSuccess(boolean b) {
			fTransactionWasSentToEM = b;
		}
        
		
		/**
		 * Returns the per deep stack GUID index.
		 */
		public int getPerDeepStackGuidIndex() {
			return fPerDeepStackGuidIndex;
		}
		
		/**
		 * Returns the per GUID counter associated with this deep stack.
		 */
		public AtomicInteger getPerGuidCounterRef() {
			return fPerGuidCounterRef;
		}

		public void setPerDeepStackGuidIndex(int i) {
			fPerDeepStackGuidIndex = i;
		}

		public void setPerGuidCounterRef(AtomicInteger counterRef) {
			fPerGuidCounterRef = counterRef;
		}
		
	}
	
}
