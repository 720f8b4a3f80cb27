/*
 * Records one call of an instrumented method: the receiver, the parameter and return slots, any
 * thrown exception, and wall-clock and CPU timings. IMethodTracer_startTrace asks each tracer
 * factory of the probe for a tracer and starts those tracers in factory order.
 * IMethodTracer_finishTrace finishes them in reverse order, releases them and runs an end
 * callback. Reentrancy is controlled by per-thread state taken from the transaction cache provider
 * when the object is built: a reentrant flag makes probes that fire inside tracer code return
 * early, and identity sets of active receivers or receiver/method pairs decide whether instance-
 * or method-name-level tracers run. Transaction-element state is delegated to a support object,
 * which is either the full inner class or a shared emergency instance. The object also holds
 * cross-process correlation data, servlet references and a small key/value store.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.agent.sustainability.ISustainabilityServiceTrace;
import com.dorratra.introscope.agent.trace.automatic.AutoTracingCollectStatus;
import com.dorratra.introscope.agent.trace.cas.IStallPoint;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProvider;
import com.dorratra.introscope.agent.trace.cas.ITransactionCacheProviderFactory;
import com.dorratra.introscope.agent.trace.cas.ITransactionElement;
import com.dorratra.introscope.agent.trace.parameter.Parameter;
import com.dorratra.introscope.agent.trace.parameter.ParameterAllocator;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.transactiontrace.CrossCorrelationStringParameterProvider;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.agent.transactiontrace.TransactionCollectStatus;
import com.dorratra.util.adt.IdentityHashSet;
import com.dorratra.util.adt.LazyMap;
import com.dorratra.util.adt.TwoObjectIdentityHashSet;
import com.dorratra.util.classfile.IMethodSignature;
import com.dorratra.util.clock.MasterClock;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Implements four roles used by the tracing code: a component parameter callback, a parameterized
 * tracer that receives argument and return values, a stack element with a parent link, and an
 * external tracer.
 */
public final class InvocationData implements IComponentParameterCallback,	IParameterizedMethodTracer, IStackElement, IExternalTracer {
	/**
	 * Initial HashMap capacity for fDataStorage when setContainsFrontendTracer(true) was called
	 * before the first put; kSmallParameterMap is used otherwise.
	 */
	private static final int kBigParameterMap = 16;

	private static final int kSmallParameterMap = 2;

	/**
	 * End callback for ordinary invocations; it only removes this invocation's reentrancy keys
	 * from the thread's sets.
	 */
	public static final class ExecuteOnEndTrace implements ICallbackOnEndTrace{
		public final void executeOnEndTransaction(InvocationData data, InvocationDataThreadLocal dataInfo){
			data.cleanupReentrancyTracking(dataInfo);
		}
		public void executeOnFinally(InvocationData data, InvocationDataThreadLocal dataInfo) {}
	}
	
	/**
	 * End callback installed by markStartTransaction. After the reentrancy cleanup it clears the
	 * shared cross-process data attached to this invocation, or, when none was attached,
	 * invalidates the cache kept by CrossProcessCorrelationAdmin.
	 */
	public static final class ExecuteOnEndTransactionTrace implements ICallbackOnEndTrace{
		public final void executeOnEndTransaction(InvocationData data, InvocationDataThreadLocal dataInfo){
			data.cleanupReentrancyTracking(dataInfo);
			SharedCrossProcessData cache =  data.getSharedCrossProcessData();
			if (cache!=null) {
				cache.clear();
			} else {
				CrossProcessCorrelationAdmin.invalidateCrossProcessDataCache();
			}
		}
		public void executeOnFinally(InvocationData data, InvocationDataThreadLocal dataInfo) {}
	}
	
	private static final ICallbackOnEndTrace kCallbackOnEndTrace = new ExecuteOnEndTrace();
	private static final ICallbackOnEndTrace kCallbackOnEndTransaction = new ExecuteOnEndTransactionTrace();
	
	/**
	 * Static and volatile so that setCacheHelper can swap the factory for every thread.
	 * Constructors and IMethodTracer_startTrace read it, so a swap changes fCacheProvider for
	 * later starts, while fThreadLocal keeps the state seen at construction.
	 */
	private static volatile ITransactionCacheProviderFactory fFactory = new TransactionCacheProviderFactory();

	private final ProbeInformation fProbeInformation;

	private Object fInvocationObject;

	private Parameter[] fInvocationParameterList;

	private Parameter fInvocationReturnValue;

	private Throwable fInvocationThrownException;

	/**
	 * The three wall-clock fields use -1 to mean "not yet recorded"; the store and get methods
	 * fill them lazily and then keep the first value.
	 */
	private long fWallClockStartTime;

	private long fWallClockFinishTime;

	private long fWallClockElapsedTime;

	/**
	 * Nanosecond and CPU timestamps live in a separate object that is created only on first use,
	 * so invocations that never record them avoid the extra fields; initializeForSpecialTimes sets
	 * all six to -1.
	 */
	static class SpecialTimes{
		long fWallClockStartTimeNanos;

		long fWallClockFinishTimeNanos;

		long fCPUStartTime;

		long fCPUFinishTime;

		long fCPUStartTimeNanos;

		long fCPUFinishTimeNanos;
	}
	
	/**
	 * Null until any CPU or nanosecond accessor runs; each of those accessors creates it first, so
	 * a getter called before its setter returns -1.
	 */
	private SpecialTimes st;

	private IIntegerFluctuatingCounterDataAccumulator fCounter;

	/**
	 * Per-tracer counters, indexed like fTracers and created lazily by setCounterAt.
	 */
	private IIntegerFluctuatingCounterDataAccumulator[] fCounters;

	/**
	 * Per-tracer component names, indexed like fTracers; the boundary methods read them by tracer
	 * index.
	 */
	private String[] fComponentNames;

	/**
	 * Name-to-value store created by the first put; it also holds the socket cursor set under
	 * fAppMapSocketKey.
	 */
	private Map fDataStorage;

	private Object fSyncStorage;

	private IBlameStack fStack = null;
	
	/**
	 * Index of the tracer that claimed sampling; -1 means no tracer has claimed it yet.
	 */
	private int fSamplingTracer = -1;

	private String fComponentName;

	/**
	 * Copy of the name given to setComponentName, kept next to fComponentName.
	 */
	private String fOrigComponentName;

	private Object fPartialSocketFormattedName;

	private boolean fIsSocketRequired;

	private boolean fHasSocketResource;

	/**
	 * Per-tracer int values, indexed like fTracers; 0 is returned for slots that were never set.
	 */
	private int[] fAppMapTransactionalState;

	/**
	 * Registered parameter callbacks in registration order; null until the first registration.
	 */
	private ArrayList fParameterCallback;
	
	/**
	 * True when the probed method is "<init>". It is computed only when instance or method-name
	 * reentrancy is needed, and in that case the probe class name replaces the receiver as the
	 * reentrancy key.
	 */
	private boolean fIsCtorMethodTraced;

	private boolean fShouldTrackInstance;

	private boolean fShouldTrackMethodName;
	
	/**
	 * When set, start and finish times come from this delegate instead of MasterClock.
	 */
	IWallClockDelegate fWallClockDelegate;
	
	/**
	 * Sequence number taken from the thread-local counter in IMethodTracer_startTrace. It stays -1
	 * if start never ran or returned early because of reentrancy.
	 */
	private int fInvocationId = -1;
	
	public int getInvocationId() {
		return fInvocationId;
	}
	
	/**
	 * Per-thread state shared by every InvocationData built against the same cache. It holds the
	 * reentrant flag that guards tracer code, the identity sets of active reentrancy keys, the
	 * invocation counter, an opaque virtual-stack slot and a one-shot override of the reentrancy
	 * checks.
	 */
	public static class InvocationDataThreadLocal{
		boolean reentrant;
		IdentityHashSet instanceSet;
		TwoObjectIdentityHashSet methodSet;
		int invocationCounter = 0;
		Object fHighPerformanceIntelligenceStackElementVirtualStack;
		boolean reentrancyOverwrite;
	}
	
	private final InvocationDataThreadLocal fThreadLocal;
	
	/**
	 * Sets every timestamp to -1 and clears the stub flags. It then captures fCacheProvider and
	 * the thread-local state of that provider's current cache, so start and finish use the state
	 * that was current when the object was built.
	 */
	InvocationData(IAgent agent, ProbeInformation probeInformation, Object invocationObject, boolean canBeRecycled) {
		this.fProbeInformation = probeInformation;

		this.fInvocationObject = invocationObject;

		if ((this.fProbeInformation.needsInstanceReentrancy())
				|| (this.fProbeInformation.needsMethodNameReentrancy())) {
			String methodName = this.fProbeInformation
					.getProbeIdentification().getProbeMethodName();
			this.fIsCtorMethodTraced = methodName.equals("<init>");
		}

		this.fWallClockStartTime = -1;
		this.fWallClockFinishTime = -1;
		this.fWallClockElapsedTime = -1;
		st=null;

		this.fParameterCallback = null;
		this.fComponentName = null;
		this.fSyncStorage = null;

		this.fShouldStub = false;
		this.fShouldRunSpecialTracer = false;
		
		this.fWallClockDelegate = null;
		fCacheProvider = fFactory.getProvider();
		fThreadLocal = fCacheProvider.getCurrentCache().getInvocationDataThreadLocal();
	}

	/**
	 * Same setup as the other constructor, except that start and finish wall-clock times come from
	 * clockDelegate.
	 */
	InvocationData(IAgent agent, ProbeInformation probeInformation,Object invocationObject, boolean canBeRecycled, IWallClockDelegate clockDelegate) {
		this.fProbeInformation = probeInformation;

		this.fInvocationObject = invocationObject;

		if ((this.fProbeInformation.needsInstanceReentrancy())
				|| (this.fProbeInformation.needsMethodNameReentrancy())) {
			String methodName = this.fProbeInformation
					.getProbeIdentification().getProbeMethodName();
			this.fIsCtorMethodTraced = methodName.equals("<init>");
		}

		this.fWallClockStartTime = -1;
		this.fWallClockFinishTime = -1;
		this.fWallClockElapsedTime = -1;
		st=null;

		this.fParameterCallback = null;
		this.fComponentName = null;
		this.fSyncStorage = null;

		this.fWallClockDelegate = clockDelegate;
		fCacheProvider = fFactory.getProvider();
		fThreadLocal = fCacheProvider.getCurrentCache().getInvocationDataThreadLocal();
	}

	private IAgent getAgent() {
		return this.fProbeInformation.getAgent();
	}

	private IStringLocalizer getStringLocalizer() {
		return getAgent().IAgent_getStringLocalizer();
	}

	private IModuleFeedbackChannel getModuleFeedback() {
		return getAgent().IAgent_getModuleFeedback();
	}

	public final ProbeInformation getProbeInformation() {
		return this.fProbeInformation;
	}

	private final String getProbeClassName() {
		return getProbeInformation().getProbeIdentification()
				.getProbeClassName();
	}

	private final String getRuntimeFullClassName() {
		return getProbeInformation().getProbeIdentification()
				.getRuntimeFullClassName();
	}

	private final String getProbeMethodName() {
		return getProbeInformation().getProbeIdentification()
				.getProbeMethodName();
	}

	private final String getProbeMethodDescriptor() {
		return getProbeInformation().getProbeIdentification()
				.getProbeMethodDescriptor();
	}

	public final Object getInvocationObject() {
		return this.fInvocationObject;
	}

	public final boolean hasInvocationParametersAvailable() {
		if (this.fInvocationParameterList != null) {
			return true;
		}

		return false;
	}

	/**
	 * 0 until allocateSpaceForParameters has created the slots.
	 */
	public final int getInvocationParameterCount() {
		return (this.fInvocationParameterList == null) ? 0
				: this.fInvocationParameterList.length;
	}

	/**
	 * Assumes allocateSpaceForParameters has run and index is below the parameter count; nothing
	 * is checked here.
	 */
	public final Object getInvocationParameterAsObject(int index) {
		return this.fInvocationParameterList[index].toObject();
	}

	public final boolean hasMethodResultAvailable() {
		if (this.fInvocationReturnValue != null) {
			return true;
		}

		return false;
	}

	/**
	 * Needs the return slot created by allocateSpaceForParameters; hasMethodResultAvailable
	 * reports whether it exists.
	 */
	public final Object getInvocationReturnValueAsObject() {
		return this.fInvocationReturnValue.toObject();
	}

	public final boolean hasInvocationThrownException() {
		if (getInvocationThrownException() != null) {
			return true;
		}

		return false;
	}

	public final Throwable getInvocationThrownException() {
		return this.fInvocationThrownException;
	}

	public final String formatWithParameters(String original) {
		return safeFormat(original);
	}

	/**
	 * Returns the pattern with {n} placeholders filled from the parameter slots; any failure
	 * leaves the pattern unchanged.
	 */
	private final String safeFormat(String original) {
		try {
			// Formatting is skipped for a null pattern or when there are no slots, so for a method
			// without arguments the pattern comes back as given.
			if ((this.fInvocationParameterList != null)
					&& (this.fInvocationParameterList.length > 0) && (original != null)) {
				// MessageFormat replaces {n} with the n-th Parameter; because these are neither
				// Numbers nor Dates, each appears in its string form.
				original = MessageFormat
						.format(original, this.fInvocationParameterList);
			}
		} catch (ThreadDeath td) {
		throw td;
		} catch (Throwable t) {
			getModuleFeedback().error(
					getStringLocalizer()
							.IStringLocalizer_getFormattedLocalizedString(
									"Agent_Tracer_Factory_Formatting_Name_Error_Message", original,
									getProbeClassName(),
									getProbeMethodName(),
									getProbeMethodDescriptor()));
			getModuleFeedback().verbose(t);
		}

		return original;
	}

	/**
	 * Callbacks accumulate, and the list starts with room for two. Adding the same callback twice
	 * makes it run twice.
	 */
	public final void setParameterCallback(
			IInvocationDataParameterCallback parameterCallback) {
		if (this.fParameterCallback == null) {
			this.fParameterCallback = new ArrayList(2);
		}

		this.fParameterCallback.add(parameterCallback);
	}

	public final boolean isParameterCallbackInitialized() {
		return false;
	}

	/**
	 * Fills a component's parameter map with the probe method name, its descriptor and the runtime
	 * class name, then the exception summary if one was recorded, then each registered callback's
	 * entries.
	 */
	public final void IComponentParameterCallback_addParameters(Map parameters) {
		parameters.put("Method", getProbeMethodName());
		parameters.put("Method Descriptor", getProbeMethodDescriptor());

		parameters.put("Class", getRuntimeFullClassName());

		if (hasInvocationThrownException()) {
			try {
				Throwable thrown = getInvocationThrownException();

				// Builds "exception class name: message" and cuts it to
				// kMaximumAllowableMessageSize characters. For example, an IllegalStateException
				// with message "bad" gives "java.lang.IllegalStateException: bad", and a null
				// message appends the text "null".
				parameters
						.put("Exception", limitSize(new StringBuilder(String
								.valueOf(thrown.getClass().getName()))
								.append(": ").append(thrown.getMessage())
								.toString()));
			} catch (Exception e) {
				getAgent()
						.IAgent_getModuleFeedback()
						.verbose(
								getAgent()
										.IAgent_getStringLocalizer()
										.IStringLocalizer_getLocalizedString(
												"Agent_Transaction_Trace_Error_Accessing_Parameters"));
				getAgent().IAgent_getModuleFeedback().verbose(e);
			}

		}

		// Callbacks run in registration order and can overwrite the keys set above.
		if (this.fParameterCallback != null)
			for (int i = 0; i < this.fParameterCallback.size(); i++) {
				IInvocationDataParameterCallback callback = (IInvocationDataParameterCallback) this.fParameterCallback
						.get(i);
				callback.IInvocationDataParameterCallback_addParameters(this,
						parameters);
			}
	}

	/**
	 * Records the start only once: later calls return the first value because the field is no
	 * longer negative.
	 */
	public final long storeWallClockStartTime() {
		if (fWallClockStartTime < 0){
			if (fWallClockDelegate != null){
				fWallClockStartTime = fWallClockDelegate.getStartTime(); 
			}else{
				fWallClockStartTime = MasterClock.currentTimeMillis();
			}
		}
		return this.fWallClockStartTime;
	}
	
	/**
	 * Reads a time without storing it. With a delegate, it returns the delegate's start time
	 * rather than the current clock.
	 */
	public final long getWallClockTime() {
		long wallClockTime;
		if (fWallClockDelegate != null){
			wallClockTime = fWallClockDelegate.getStartTime(); 
		}else{
			wallClockTime = MasterClock.currentTimeMillis();
		}
		return wallClockTime;
	}

	public final long getWallClockStartTime() {
		return this.fWallClockStartTime;
	}

	/**
	 * The first call fixes the finish time, so it has to happen when the invocation ends; later
	 * calls return that same value.
	 */
	public final long getWallClockFinishTime() {
		if (this.fWallClockFinishTime < 0){
			if (fWallClockDelegate != null){
				fWallClockFinishTime = fWallClockDelegate.getFinishTime(); 
			}else{
				this.fWallClockFinishTime = MasterClock.currentTimeMillis();
			}
		}
		return this.fWallClockFinishTime;
	}

	/**
	 * Computed on the first call as finish minus start and then cached; for example, start 1000
	 * and finish 1250 give 250. This call also fixes the finish time if it was not yet fixed.
	 */
	public final long getWallClockElapsedTime() {
		if (this.fWallClockElapsedTime < 0) {
			this.fWallClockElapsedTime = getWallClockFinishTime()
					- getWallClockStartTime();
		}
		return this.fWallClockElapsedTime;
	}

	/**
	 * Narrowing cast, so an elapsed value above Integer.MAX_VALUE wraps.
	 */
	public final int getWallClockElapsedTimeAsInt() {
		return (int) getWallClockElapsedTime();
	}

	/**
	 * Every CPU and nanosecond setter and getter below creates the timing object on demand before
	 * touching its field.
	 */
	public final void setCPUStartTime(long startTime) {
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		st.fCPUStartTime = startTime;
	}

	public final long getCPUStartTime() {
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		return st.fCPUStartTime;
	}

	public final void setCPUFinishTime(long finishTime) {
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		st.fCPUFinishTime = finishTime;
	}

	public final long getCPUFinishTime() {
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		return st.fCPUFinishTime;
	}

	public final void setCPUStartTimeNanos(long startTime) {
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		st.fCPUStartTimeNanos = startTime;
	}

	public final long getCPUStartTimeNanos() {
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		return st.fCPUStartTimeNanos;
	}

	public final void setCPUFinishTimeNanos(long finishTime) {
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		st.fCPUFinishTimeNanos = finishTime;
	}

	public final long getCPUFinishTimeNanos() {
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		return st.fCPUFinishTimeNanos;
	}

	
	public final void setWallClockStartTimeNanos(long startTime) {
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		st.fWallClockStartTimeNanos = startTime;
	}

	public final long getWallClockStartTimeNanos(){
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		return st.fWallClockStartTimeNanos;
	}

	public final void setWallClockFinishTimeNanos(long finishTime) {
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		st.fWallClockFinishTimeNanos = finishTime;
	}

	public final long getWallClockFinishTimeNanos() {
		if (this.st==null) {
			initializeForSpecialTimes();
		}
		return st.fWallClockFinishTimeNanos;
	}

	/**
	 * Finish minus start from the stored nanosecond stamps; if neither was set, both are -1 and
	 * the result is 0.
	 */
	public final long getWallClockElapsedTimeNanos() {
		return getWallClockFinishTimeNanos() - getWallClockStartTimeNanos();
	}

	/**
	 * Only the first counter is kept; a later call leaves it in place and returns false.
	 */
	public final boolean storeConcurrentInovocationCounter(IIntegerFluctuatingCounterDataAccumulator counter) {
		if (this.fCounter == null) {
			this.fCounter = counter;
		} else {
			return false;
		}

		return true;
	}

	public final IIntegerFluctuatingCounterDataAccumulator retrieveConcurrentInvocationCounter() {
		return this.fCounter;
	}

	/**
	 * The map's initial capacity is decided at the first put, so setContainsFrontendTracer must
	 * come before that put to have any effect.
	 */
	public final Object put(String name, Object value) {
		if (this.fDataStorage == null) {
			this.fDataStorage = new HashMap((fContainsFrontendTracer)?kBigParameterMap:kSmallParameterMap);
		}

		return this.fDataStorage.put(name, value);
	}

	/**
	 * Returns null both when nothing has been stored and when the name is absent.
	 */
	public final Object get(String name) {
		if (this.fDataStorage == null) {
			return null;
		}

		return this.fDataStorage.get(name);
	}


	public final void setSyncStorage(Object storage) {
		this.fSyncStorage = storage;
	}

	public final Object getSyncStorage() {
		return this.fSyncStorage;
	}

	/**
	 * Registers this invocation's reentrancy keys in the thread's sets before tracers are
	 * allocated. The key is the receiver, or the probe class name when there is no receiver or a
	 * constructor is traced. At method-name level the key is paired with the method name, so one
	 * object entering two different probed methods produces two entries.
	 */
	private void calculateReentrancyTracking(InvocationDataThreadLocal tl) {
		ProbeInformation pinfo = getProbeInformation();

		if (pinfo.needsInstanceReentrancy()) {
			ProbeIdentification pid = pinfo.getProbeIdentification();
			String className = pid.getProbeClassName();
			pid.getProbeMethodName();
			Object object = getInvocationObject();

			Object value = (object == null) ? className
					: ((this.fIsCtorMethodTraced) ? className : object);

			if (tl.instanceSet == null) {
				tl.instanceSet = new IdentityHashSet();
			}

			// The result of add is kept. kInstance-level tracers run only when it is true, and
			// cleanup removes the key only in that case, so an inner call with the same key
			// neither runs those tracers nor removes the outer call's entry.
			this.fShouldTrackInstance = tl.instanceSet.add(value);
		}

		if (pinfo.needsMethodNameReentrancy()) {
			ProbeIdentification pid = pinfo.getProbeIdentification();
			String className = pid.getProbeClassName();
			String methodName = pid.getProbeMethodName();
			Object object = getInvocationObject();

			Object value = (object == null) ? className
					: ((this.fIsCtorMethodTraced) ? className : object);

			if (tl.methodSet == null) {
				tl.methodSet = new TwoObjectIdentityHashSet();
			}

			// Same rule as the instance set, applied to the pair of key and method name.
			this.fShouldTrackMethodName = tl.methodSet.add(value, methodName);
		}
	}

	/**
	 * Undoes calculateReentrancyTracking by rebuilding the key from the current invocation object.
	 * Replacing that object through IMethodTracer_setInvocationObject between start and finish
	 * therefore changes which key is removed.
	 */
	private void cleanupReentrancyTracking(InvocationDataThreadLocal tl) {
		ProbeInformation pinfo = getProbeInformation();

		if (pinfo.needsInstanceReentrancy()) {
			if (this.fShouldTrackInstance) {
				if (tl.instanceSet != null) {
					ProbeIdentification pid = pinfo.getProbeIdentification();
					String className = pid.getProbeClassName();
					Object object = getInvocationObject();

					Object value = (object == null) ? className
							: ((this.fIsCtorMethodTraced) ? className : object);

					tl.instanceSet.remove(value);
				}
			}
		}

		if (pinfo.needsMethodNameReentrancy()) {
			if (this.fShouldTrackMethodName) {
				if (tl.methodSet != null) {
					ProbeIdentification pid = pinfo.getProbeIdentification();
					String className = pid.getProbeClassName();
					String methodName = pid.getProbeMethodName();
					Object object = getInvocationObject();

					Object value = (object == null) ? className
							: ((this.fIsCtorMethodTraced) ? className : object);

					tl.methodSet.remove(value, methodName);
				}
			}
		}
	}

	private boolean shouldTrackInstance() {
		return this.fShouldTrackInstance;
	}

	private boolean shouldTrackMethodName() {
		return this.fShouldTrackMethodName;
	}

	/**
	 * Shut-off factories never get a tracer, and kNone always runs. kInstance and kMethodName use
	 * the flags from calculateReentrancyTracking; any other level fails the assertion and returns
	 * false.
	 */
	private boolean shouldRunTracer(ITracerFactory tracerFactory) {
		if (tracerFactory.ITracerFactory_isShutoff()) {
			return false;
		}

		ReentrancyLevel level = tracerFactory.ITracerFactory_getReentrancyLevel();
		if (level == ReentrancyLevel.kNone) {
			return true;
		} else if (level == ReentrancyLevel.kInstance) {
			return shouldTrackInstance();
		} else if (level == ReentrancyLevel.kMethodName) {
			return shouldTrackMethodName();
		} else {
			Assertion.wilyFail("unknown reentrancy level");
		}

		return false;
	}

	/**
	 * Walks the tracers in reverse index order and hands each back to the factory at the same
	 * index. A failing release is reported and the remaining tracers are still released.
	 */
	private void releaseTracers() {
		ITracerFactory[] factories = getProbeInformation().getTracerFactories();
		for (int i = fTracers.length - 1; i >= 0; --i) {
			if (fTracers[i] != null) {
				try {
					factories[i].ITracerFactory_releaseTracer(i, fTracers[i]);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable t) {
					try {
						getAgent()
								.IAgent_safeReportError(
										new StringBuilder(
												"Exception releasing method tracer for ")
												.append(getProbeClassName())
												.append(".")
												.append(getProbeMethodName())
												.toString(), t);
					} catch (ThreadDeath td) {
						throw td;
					} catch (Throwable throwable) {
					}
				}
			}
		}
	}
	
	/**
	 * Allocates one tracer per factory that passes shouldRunTracer, starts them in order, then
	 * starts the intelligent instrumentation tracer and notifies the sustainability trace. Errors
	 * are reported rather than thrown into the instrumented method, except ThreadDeath and a
	 * recorded exception when stubbed.
	 */
	public final void IMethodTracer_startTrace() {
		// Refreshes the provider from the factory, which setCacheHelper may have replaced.
		fCacheProvider = fFactory.getProvider();
		// A start that arrives while this thread is already running tracer code is ignored
		// entirely unless IMethodTracer_setReentrancyOverwrite(true) was called. No tracers are
		// allocated in that case, fTracers stays null and fInvocationId stays -1.
		if (fThreadLocal.reentrant && !fThreadLocal.reentrancyOverwrite) {
			return;
		}
		calculateReentrancyTracking(fThreadLocal);
		try {
			// Marks the thread as reentrant, so probes reached by the tracers' own code return
			// early at the check above.
			fThreadLocal.reentrant = true;
			// Post-increment, so the first traced call on a thread gets 0 and the next gets 1.
			fInvocationId = fThreadLocal.invocationCounter++;
			ITracerFactory[] factories = getProbeInformation().getTracerFactories();
			int factoriesLength = factories.length;
			// One slot per factory; slot i stays null when factory i was skipped or its allocation
			// failed.
			fTracers = new ITracer[factoriesLength];

			for (int i = 0; i < factoriesLength; ++i) {
				// The override allocates tracers even for factories that are shut off or fail the
				// reentrancy check.
				if (shouldRunTracer(factories[i]) || fThreadLocal.reentrancyOverwrite) {
					try {
						fTracers[i] = factories[i].ITracerFactory_allocateTracer(
										i, this);
					} catch (ThreadDeath td) {
						throw td;
					} catch (Throwable t) {
						try {
							getAgent()
									.IAgent_safeReportError(
											new StringBuilder(
													"Exception allocating method tracer for ")
													.append(getProbeClassName())
													.append(".")
													.append(getProbeMethodName())
													.toString(), t);
						} catch (ThreadDeath td) {
							throw td;
						} catch (Throwable throwable) {
						}
					}
				}
			}
			// The override is one-shot: it is cleared after allocation, and again in finally in
			// case an exception skipped this line.
			fThreadLocal.reentrancyOverwrite = false;
			// Tracers start in factory order. The loop stops once a tracer sets the stub flag,
			// because IMethodTracer_setShouldStub(true) releases and nulls every tracer.
			for (int i = 0; (i < factoriesLength) && (!IMethodTracer_shouldStub()); ++i) {
				if (fTracers[i] != null) {
					try {
						fTracers[i].ITracer_startTrace(i, this);
					} catch (ThreadDeath td) {
						throw td;
					} catch (Throwable t) {
						try {
							getAgent().IAgent_safeReportError(new StringBuilder(
									"Exception starting method tracer actual trace for ")
									.append(getProbeClassName()).append(".")
									.append(getProbeMethodName()).toString(), t);
						} catch (ThreadDeath td) {
							throw td;
						} catch (Throwable throwable) {
						}
					}
				}
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						new StringBuilder(
								"Exception starting method tracer for ")
								.append(getProbeClassName()).append(".")
								.append(getProbeMethodName()).toString(), t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		} finally {
			// Cleared on every path, so a failure cannot leave the thread marked reentrant and
			// silence every later probe on it.
			fThreadLocal.reentrant = false;
			fThreadLocal.reentrancyOverwrite = false;
			try {
				// The intelligent instrumentation tracer is looked up and started after the
				// regular tracers, and only when not stubbed. Errors here are swallowed, except
				// ThreadDeath.
				if (!IMethodTracer_shouldStub() && fIntelligentInstrumentationService != null) {
					fIntelligentInstrumentationTracer = fIntelligentInstrumentationService.getIntelligentInstrumentationTracer(this);
					if (fIntelligentInstrumentationTracer != null){
						((IIntelligentInstrumentationMethodTracer)fIntelligentInstrumentationTracer).IMethodTracer_startTrace(this);
					}
				}
				if (sustainabilityTrace!=null) {
					sustainabilityTrace.endStartTrace();
				}
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
			// When stubbed with a recorded exception, that exception is thrown into the
			// application through AgentShim, after the reentrancy flags have been cleared.
			if ((this.IMethodTracer_shouldStub()) && (getInvocationThrownException() != null)){
				AgentShim.throwApplicationException(getInvocationThrownException());
			}
		}

	}

	/**
	 * Notifies the intelligent instrumentation tracer and the sustainability trace first, then
	 * finishes and releases the regular tracers and runs the end callback while the thread is
	 * marked reentrant.
	 */
	public final void IMethodTracer_finishTrace() {
		try {
			if (!IMethodTracer_shouldStub() && fIntelligentInstrumentationTracer!=null) {
				((IIntelligentInstrumentationMethodTracer)fIntelligentInstrumentationTracer).IMethodTracer_finishTrace(this);
			}
			if (sustainabilityTrace!=null) {
				sustainabilityTrace.startEndTrace();
			}
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable throwable) {
		}
		// If the thread is already inside tracer code, the regular tracers are neither finished
		// nor released, and the end callback does not run for this invocation.
		if (!fThreadLocal.reentrant) {
			try {
				fThreadLocal.reentrant = true;
				if (fTracers != null) {
					// Reverse index order, so the last tracer started is the first finished; the
					// loop stops if a tracer sets the stub flag.
					for (int i = fTracers.length - 1; (i >= 0)
							&& (!IMethodTracer_shouldStub()); --i) {
						if (fTracers[i] != null) {
							try {
								fTracers[i].ITracer_finishTrace(i, this);
							} catch (ThreadDeath td) {
								throw td;
							} catch (Throwable t) {
								try {
									getAgent().IAgent_safeReportError(
											new StringBuilder(
													"Exception finishing method tracer for ")
													.append(getProbeClassName())
													.append(".")
													.append(getProbeMethodName())
													.toString(), t);
								} catch (ThreadDeath td) {
									throw td;
								} catch (Throwable throwable) {
								}
							}
						}
					}
					releaseTracers();
				}
				// Runs after release. It drops the reentrancy keys and, once markStartTransaction
				// was called, also clears the cross-process data.
				actualCallbackOnEndTrace.executeOnEndTransaction(this, fThreadLocal);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable t) {
				try {
					getAgent().IAgent_safeReportError(
							new StringBuilder(
									"Exception finishing method tracer actual trace for ")
									.append(getProbeClassName()).append(".")
									.append(getProbeMethodName()).toString(), t);
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable throwable) {
				}
			} finally {
				fThreadLocal.reentrant = false;
				try {
					if (sustainabilityTrace!=null) {
						sustainabilityTrace.endEndTrace();
					}
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable throwable) {
				}
			}
		}
	}

	public final void IMethodTracer_setInvocationObject(Object o) {
		try {
			this.fInvocationObject = o;
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						new StringBuilder(
								"Exception setting invocation object method tracer for ")
								.append(getProbeClassName()).append(".")
								.append(getProbeMethodName()).toString(), t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	/**
	 * Creates the slots only once. A null descriptor or a second call does nothing, so slot types
	 * always come from the first descriptor. The return slot is allocated from the return-slot
	 * signature.
	 */
	public final void allocateSpaceForParameters(IMethodSignature methodDescriptor) {
		if ((methodDescriptor == null) || (this.fInvocationParameterList != null)){
			return;
		}

		this.fInvocationParameterList = new Parameter[methodDescriptor.getParameterCount()];

		for (int i = 0; i < this.fInvocationParameterList.length; ++i) {
			this.fInvocationParameterList[i] = ParameterAllocator
					.allocateParameter(methodDescriptor
					.getParameterSignatureByIndex(i));
		}

		this.fInvocationReturnValue = ParameterAllocator
				.allocateParameter(methodDescriptor.getReturnSlotSignature());
	}

	/**
	 * Each setParameter overload checks that slots exist, that the index lies in [0, count) and
	 * that the slot is allocated, and otherwise asserts and returns; for a three-argument method,
	 * index 3 fails the range check. Failures inside setValue are reported through
	 * IAgent_safeReportError and never reach the instrumented code, except ThreadDeath.
	 */
	public final void IParameterizedMethodTracer_setParameter(int index,
			byte value) {
		try {
			if (this.fInvocationParameterList == null) {
				Assertion.wilyAssert("No parameters allocated");
				return;
			}

			if ((index < 0)
					|| (index >= this.fInvocationParameterList.length)) {
				Assertion.wilyAssert("Invalid parameter index");
				return;
			}

			if (this.fInvocationParameterList[index] == null) {
				Assertion.wilyAssert("No parameter allocated at given index");
				return;
			}

			this.fInvocationParameterList[index].setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError("Exception setting byte parameter.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setParameter(int index,char value) {
		try {
			if (this.fInvocationParameterList == null) {
				Assertion.wilyAssert("No parameters allocated");
				return;
			}

			if ((index < 0)
					|| (index >= this.fInvocationParameterList.length)) {
				Assertion.wilyAssert("Invalid parameter index");
				return;
			}

			boolean checkType = !this.fInvocationParameterList[index]
					.isExpectedType(value);

			if (this.fInvocationParameterList[index] == null) {
				Assertion.wilyAssert("No parameter allocated at given index");
				return;
			}

			this.fInvocationParameterList[index].setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError("Exception setting char parameter.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setParameter(int index,double value) {
		try {
			if (this.fInvocationParameterList == null) {
				Assertion.wilyAssert("No parameters allocated");
				return;
			}

			if ((index < 0)
					|| (index >= this.fInvocationParameterList.length)) {
				Assertion.wilyAssert("Invalid parameter index");
				return;
			}

			boolean checkType = !this.fInvocationParameterList[index]
					.isExpectedType(value);

			if (this.fInvocationParameterList[index] == null) {
				Assertion.wilyAssert("No parameter allocated at given index");
				return;
			}

			this.fInvocationParameterList[index].setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError("Exception setting double parameter.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setParameter(int index,float value) {
		try {
			if (this.fInvocationParameterList == null) {
				Assertion.wilyAssert("No parameters allocated");
				return;
			}

			if ((index < 0)
					|| (index >= this.fInvocationParameterList.length)) {
				Assertion.wilyAssert("Invalid parameter index");
				return;
			}

			boolean checkType = !this.fInvocationParameterList[index]
					.isExpectedType(value);

			if (this.fInvocationParameterList[index] == null) {
				Assertion.wilyAssert("No parameter allocated at given index");
				return;
			}

			this.fInvocationParameterList[index].setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError("Exception setting float parameter.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setParameter(int index,int value) {
		try {
			if (this.fInvocationParameterList == null) {
				Assertion.wilyAssert("No parameters allocated");
				return;
			}

			if ((index < 0)
					|| (index >= this.fInvocationParameterList.length)) {
				Assertion.wilyAssert("Invalid parameter index");
				return;
			}

			boolean checkType = !this.fInvocationParameterList[index]
					.isExpectedType(value);

			if (this.fInvocationParameterList[index] == null) {
				Assertion.wilyAssert("No parameter allocated at given index");
				return;
			}

			this.fInvocationParameterList[index].setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError("Exception setting int parameter.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setParameter(int index,long value) {
		try {
			if (this.fInvocationParameterList == null) {
				Assertion.wilyAssert("No parameters allocated");
				return;
			}

			if ((index < 0)
					|| (index >= this.fInvocationParameterList.length)) {
				Assertion.wilyAssert("Invalid parameter index");
				return;
			}

			boolean checkType = !this.fInvocationParameterList[index]
					.isExpectedType(value);

			if (this.fInvocationParameterList[index] == null) {
				Assertion.wilyAssert("No parameter allocated at given index");
				return;
			}

			this.fInvocationParameterList[index].setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError("Exception setting long parameter.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setParameter(int index,short value) {
		try {
			if (this.fInvocationParameterList == null) {
				Assertion.wilyAssert("No parameters allocated");
				return;
			}

			if ((index < 0)
					|| (index >= this.fInvocationParameterList.length)) {
				Assertion.wilyAssert("Invalid parameter index");
				return;
			}

			boolean checkType = !this.fInvocationParameterList[index]
					.isExpectedType(value);

			if (this.fInvocationParameterList[index] == null) {
				Assertion.wilyAssert("No parameter allocated at given index");
				return;
			}

			this.fInvocationParameterList[index].setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError("Exception setting short parameter.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setParameter(int index,boolean value) {
		try {
			if (this.fInvocationParameterList == null) {
				Assertion.wilyAssert("No parameters allocated");
				return;
			}

			if ((index < 0)
					|| (index >= this.fInvocationParameterList.length)) {
				Assertion.wilyAssert("Invalid parameter index");
				return;
			}

			boolean checkType = !this.fInvocationParameterList[index]
					.isExpectedType(value);

			if (this.fInvocationParameterList[index] == null) {
				Assertion.wilyAssert("No parameter allocated at given index");
				return;
			}

			this.fInvocationParameterList[index].setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting boolean parameter.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	/**
	 * Same checks as the primitive overloads; the object is handed to the slot unchanged.
	 */
	public final void IParameterizedMethodTracer_setParameter(int index,Object value) {
		try {
			if (this.fInvocationParameterList == null) {
				Assertion.wilyAssert("No parameters allocated");
				return;
			}

			if ((index < 0)
					|| (index >= this.fInvocationParameterList.length)) {
				Assertion.wilyAssert("Invalid parameter index");
				return;
			}

			if (this.fInvocationParameterList[index] == null) {
				Assertion.wilyAssert("No parameter allocated at given index");
				return;
			}

			this.fInvocationParameterList[index].setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting object parameter.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	/**
	 * Each setReturnValue overload only checks that the return slot exists, which
	 * allocateSpaceForParameters creates; errors are reported and not rethrown.
	 */
	public final void IParameterizedMethodTracer_setReturnValue(byte value) {
		try {
			if (this.fInvocationReturnValue == null) {
				Assertion.wilyAssert("No return value allocated");
				return;
			}

			this.fInvocationReturnValue.setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting byte return value.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setReturnValue(char value) {
		try {
			if (this.fInvocationReturnValue == null) {
				Assertion.wilyAssert("No return value allocated");
				return;
			}

			this.fInvocationReturnValue.setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting char return value.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setReturnValue(double value) {
		try {
			if (this.fInvocationReturnValue == null) {
				Assertion.wilyAssert("No return value allocated");
				return;
			}

			this.fInvocationReturnValue.setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting double return value.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setReturnValue(float value) {
		try {
			if (this.fInvocationReturnValue == null) {
				Assertion.wilyAssert("No return value allocated");
				return;
			}

			this.fInvocationReturnValue.setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting float return value.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setReturnValue(int value) {
		try {
			if (this.fInvocationReturnValue == null) {
				Assertion.wilyAssert("No return value allocated");
				return;
			}

			this.fInvocationReturnValue.setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting int return value.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setReturnValue(long value) {
		try {
			if (this.fInvocationReturnValue == null) {
				Assertion.wilyAssert("No return value allocated");
				return;
			}

			this.fInvocationReturnValue.setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting long return value.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setReturnValue(short value) {
		try {
			if (this.fInvocationReturnValue == null) {
				Assertion.wilyAssert("No return value allocated");
				return;
			}

			this.fInvocationReturnValue.setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting short return value.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setReturnValue(boolean value) {
		try {
			if (this.fInvocationReturnValue == null) {
				Assertion.wilyAssert("No return value allocated");
				return;
			}

			this.fInvocationReturnValue.setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting boolean return value.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	public final void IParameterizedMethodTracer_setReturnValue(Object value) {
		try {
			if (this.fInvocationReturnValue == null) {
				Assertion.wilyAssert("No return value allocated");
				return;
			}

			this.fInvocationReturnValue.setValue(value);
		} catch (ThreadDeath td) {
			throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting Object return value.", t);
			} catch (ThreadDeath td) {
				throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	/**
	 * Records the exception even when no parameter slots exist; IMethodTracer_startTrace rethrows
	 * it when stubbed. A non-Throwable argument fails the cast and is reported. The intelligent
	 * instrumentation tracer is looked up again and notified.
	 */
	public final void IParameterizedMethodTracer_setThrownException(Object exception) {
		try {
			this.fInvocationThrownException = ((Throwable) exception);
			if (fIntelligentInstrumentationService!=null) {
				fIntelligentInstrumentationTracer = fIntelligentInstrumentationService.getIntelligentInstrumentationTracer(this);
				if (fIntelligentInstrumentationTracer!=null) {
					((IIntelligentInstrumentationMethodTracer)fIntelligentInstrumentationTracer).IIntelligentInstrumentationMethodTracer_setThrownException(exception, this);
				}
			}
			
		} catch (ThreadDeath td) {
		throw td;
		} catch (Throwable t) {
			try {
				getAgent().IAgent_safeReportError(
						"Exception setting thrown exception", t);
			} catch (ThreadDeath td) {
			throw td;
			} catch (Throwable throwable) {
			}
		}

	}

	/**
	 * Returns at most the first kMaximumAllowableMessageSize characters; for example, a
	 * 5000-character string becomes its first 4096, and null passes through.
	 */
	public static final String limitSize(String s) {
		if ((s != null) && (s.length() > kMaximumAllowableMessageSize)) {
			return s.substring(0, kMaximumAllowableMessageSize);
		}

		return s;
	}

	/**
	 * Sets the current name and the original name to the same value.
	 */
	public void setComponentName(String name) {
		this.fComponentName = name;
		this.fOrigComponentName = name;
	}

	public String getComponentName() {
		return this.fComponentName;
	}

	public String getOriginalComponentName() {
		return this.fOrigComponentName;
	}

	/**
	 * Returns null when no counters exist or the index is out of range; the out-of-range case is
	 * logged at debug level.
	 */
	public IIntegerFluctuatingCounterDataAccumulator getCounterAt(int index) {
		IIntegerFluctuatingCounterDataAccumulator result = null;
		try {
			if (this.fCounters != null)
				result = this.fCounters[index];
		} catch (ArrayIndexOutOfBoundsException e) {
			getAgent().IAgent_getModuleFeedback().debug(e);
		}
		return result;
	}

	/**
	 * The array is sized to fTracers, so this needs the tracers allocated by
	 * IMethodTracer_startTrace. An out-of-range index is logged at debug level and ignored.
	 */
	public void setCounterAt(IIntegerFluctuatingCounterDataAccumulator counter,
			int index) {
		try {
			if (this.fCounters == null) {
				this.fCounters = new IIntegerFluctuatingCounterDataAccumulator[this.fTracers.length];
			}
			this.fCounters[index] = counter;
		} catch (ArrayIndexOutOfBoundsException e) {
			getAgent().IAgent_getModuleFeedback().debug(e);
		}
	}

	/**
	 * Returns null when no names exist or the index is out of range; nothing is logged.
	 */
	public String getComponentNameAt(int index) {
		String result = null;
		try {
			if (this.fComponentNames != null)
				result = this.fComponentNames[index];
		} catch (ArrayIndexOutOfBoundsException e) {
		}
		return result;
	}

	/**
	 * Sized to fTracers like the counters; an out-of-range index is ignored silently.
	 */
	public void setComponentNameAt(String componentName, int index) {
		try {
			if (this.fComponentNames == null)
				this.fComponentNames = new String[this.fTracers.length];
			this.fComponentNames[index] = componentName;
		} catch (ArrayIndexOutOfBoundsException e) {
		}
	}

	/**
	 * Builds a non-recyclable instance and prepares transaction elements using the agent's
	 * old-mode flag and the probe's sandwich flag.
	 */
	public static InvocationData debug_createInvocationData(IAgent agent,
			ProbeInformation probeInformation, Object invocationObject) {
		InvocationData result = new InvocationData(agent, probeInformation,
				invocationObject, false);
		result.initializeForTransactionElements(agent.IAgent_getComponentTracer().isAgentOldMode(),
				probeInformation.hasSandwich());
		return result;

	}

	public Object getPartialSocketFormattedName() {
		return this.fPartialSocketFormattedName;
	}

	public void setPartialSocketFormattedName(Object value) {
		this.fPartialSocketFormattedName = value;
	}

	public void setSocketRequired(boolean b) {
		this.fIsSocketRequired = b;
	}

	public boolean isSocketRequired() {
		return this.fIsSocketRequired;
	}

	public boolean hasSocketResource() {
		return this.fHasSocketResource;
	}

	public void setHasSocketResource(boolean b) {
		this.fHasSocketResource = b;
	}
	
	/**
	 * Caches the first stack obtained, and later calls return it whatever createFlag says. A null
	 * result is not cached, so the next call asks again.
	 */
	public IBlameStack getStack(ComponentTracer componentTracer, boolean createFlag){
		if (this.fStack==null){
			this.fStack = componentTracer.getCurrentThreadStack(createFlag);
		}
		return this.fStack;
	}
	
	/**
	 * The first tracer to claim sampling wins, and later claims return false.
	 */
	public boolean setSamplingTracer(int tracerIndex){
		if (fSamplingTracer < 0){
			fSamplingTracer = tracerIndex;
			return true;
		}
		return false;
	}
	
	public int getSamplingTracer(){
		return fSamplingTracer;
	}
	
	/**
	 * The parameter shadows the field of the same name. The array is sized to the tracer count on
	 * first use, and indexes at or beyond that count are ignored.
	 */
	public void setAppMapTransactionalStateAt(int fAppMapTransactionalState,
			int tracerIndex) {
		if (this.fAppMapTransactionalState == null) {
			this.fAppMapTransactionalState = new int[this.fTracers.length];
		}
		if (tracerIndex < this.fTracers.length)
			this.fAppMapTransactionalState[tracerIndex] = fAppMapTransactionalState;
	}


	/**
	 * Returns 0 when nothing was stored or the index is at or beyond the tracer count.
	 */
	public int getAppMapTransactionalStateAt(int tracerIndex) {
		if ((this.fAppMapTransactionalState != null)
				&& (tracerIndex < this.fTracers.length))
			return this.fAppMapTransactionalState[tracerIndex];
		return 0;
	}

	public final boolean isStalled() {
		return this.fIsStalled;
	}
	
	public final void setStalled(){
		this.fIsStalled = true;
	}
	
	public void setFinished(boolean finished){
		this.fFinished = finished;
	}
	
	public boolean isFinished(){
		return this.fFinished;
	}
	
	public final void setStartedTransaction() {
		fStartedTransaction = true;
	}

	/**
	 * The methods that delegate to fTes need initializeForTransactionElements in non-old mode, or
	 * setEmergencyMode, to have run first; only getMyThread and isTransactionAborted check for a
	 * null fTes.
	 */
	public final void setStartedBlame(int tracer) {
		fTes.setStartedBlame(tracer);
	}

	public final boolean getStartedTransaction() {
		return fStartedTransaction;
	}

	public final boolean hasBeenPushedAlready(){
		return fTes.hasBeenPushedAlready();
	}
	
	public final int getStartCursorsCount(){
		return fTes.getStartCursorsCount();
	}
	
	public final ITransactionElement getStartCursorAt(int index){
		return fTes.getStartCursorAt(index);
	}

	public final int getStartInstancePositionAt(int tracerIndex){
		return fTes.getStartInstancePositionAt(tracerIndex);
	}

	public final void setStartCursorAt(ITransactionElement cursor, int index){
		fTes.setStartCursorAt(cursor, index);
	}

	public final void setStartInstancePositionAt(int position, int index){
		fTes.setStartInstancePositionAt(position, index);
	}

	public final ITransactionElement getCursor(){
		return fTes.getCursor();
	}
	
	public final void setCursor(ITransactionElement e){
		fTes.setCursor(e);
	}


	public final IStackElement getParent() {
		return this.fParent;
	}

	/**
	 * The parent can be set only once, and only before setStartedTransaction; otherwise the call
	 * returns false and leaves the parent unchanged.
	 */
	public final boolean setParent(IStackElement id) {
		if (this.fParent == null && !fStartedTransaction) {
			this.fParent = id;
			return true;
		}
		return false;
	}
	
	
	public final void setMyThread(Runnable fMyThread){
		fTes.setMyThread(fMyThread);
	}
	
	public final Runnable getMyThread(){
		if (fTes!=null){
			return fTes.getMyThread();
		}
		return null;
	}
	
	/**
	 * The stack type is ignored; the same set-once rule applies.
	 */
	public void setParent(IStackType stackType, IStackElement previous) {
		setParent(previous);
	}

	public boolean startedTransaction(int tracerIndex) {
		return fTes.startedTransaction(tracerIndex);
	}

	public boolean startedBlame(int tracerIndex) {
		return fTes.startedBlame(tracerIndex);
	}

	public int getTransactionStatus(int tracerIndex) {
		return fTes.getTransactionStatus(tracerIndex);
	}

	public boolean hasNewAppMapCursor() {
		return fTes.hasNewAppMapCursor();
	}

	public void setHasNewCursor() {
		fTes.setHasNewCursor();
	}

	public Iterator getStartCursorsIterator() {
		return fTes.getStartCursorsIterator();
	}

	 public void unsetStalled(){
		this.fIsStalled = false;
	}

	/**
	 * Runs every registered callback against the caller's map, in registration order.
	 */
	@SuppressWarnings("unchecked")
	public void addParameterCallbacks(Map parameters) {
		if (this.fParameterCallback != null){
			for (int i = 0; i < this.fParameterCallback.size(); i++) {
				IInvocationDataParameterCallback callback = (IInvocationDataParameterCallback) this.fParameterCallback
						.get(i);
				callback.IInvocationDataParameterCallback_addParameters(
						this, parameters);
			}
		}
}

	/**
	 * Enhanced callbacks may return a replacement map, which the following callbacks receive and
	 * which is finally returned. Plain callbacks add to whichever map is current at that point.
	 */
	public Map getParameterCallbacks(Map parameters) {
		Map result = parameters;
		if (this.fParameterCallback != null){
			for (int i = 0; i < this.fParameterCallback.size(); i++) {
				Object parameterCallback = this.fParameterCallback.get(i);
				if (parameterCallback instanceof IEnhancedInvocationDataParameterCallback){
					result = ((IEnhancedInvocationDataParameterCallback)parameterCallback).IInvocationDataParameterCallback_addParametersAndReturnMap(this, result);
				} else if (parameterCallback instanceof IInvocationDataParameterCallback) {
					IInvocationDataParameterCallback callback = (IInvocationDataParameterCallback) this.fParameterCallback
									.get(i);
					callback.IInvocationDataParameterCallback_addParameters(
									this, result);
				} 
			}
		}
		return result;
	}

	private volatile boolean fNotTop;

	public void setNotTop(boolean fIsCurrent) {
		this.fNotTop = fIsCurrent;
	}

	public boolean isNotTop() {
		return fNotTop;
	}
	
	boolean fStartedTransaction = false;

	/**
	 * Key under which the socket cursor set is kept in fDataStorage.
	 */
	private static final String fAppMapSocketKey = "appMapSocketKey";

	/**
	 * Sets fHasSockets so readers can skip the map lookup. The set is created with capacity 2 on
	 * the first cursor, and duplicates collapse by set equality.
	 */
	@SuppressWarnings("unchecked")
	public void addAppMapSocketCursor(ITransactionElement result) {
		this.fHasSockets = true;
		Set set = (Set) get(fAppMapSocketKey);
		if (set == null) {
			set = new HashSet(2);
			put(fAppMapSocketKey, set);
		}
		set.add(result);
	}

	@SuppressWarnings("unchecked")
	public Iterator getAppMapSocketCursors() {
		if (this.fHasSockets) {
			Set set = (Set) get(fAppMapSocketKey);
			return (set == null) ? null : set.iterator();
		}
		return null;
	}

	/**
	 * Hands out the iterator only the first time a set exists; later calls return null, so socket
	 * metrics are updated at most once per invocation.
	 */
	@SuppressWarnings("unchecked")
	public Iterator getAppMapSocketCursorsForMetricUpdate() {
		if ((this.fHasSockets) && (!this.fHasUpdatedSocketMetrics)) {
			Set set = (Set) get(fAppMapSocketKey);
			if (set != null) {
				this.fHasUpdatedSocketMetrics = true;
				return set.iterator();
			}
			return null;
		}

		return null;
	}

	private boolean fHasSockets;

	private boolean fHasUpdatedSocketMetrics;

	/**
	 * From this call on, IMethodTracer_finishTrace also clears or invalidates the cross-process
	 * data.
	 */
	public void markStartTransaction() {
		actualCallbackOnEndTrace = kCallbackOnEndTransaction;
	}

	/**
	 * Uses the component name stored by setComponentNameAt for this tracer index, so that call has
	 * to come first. Each boundary method works on the provider's current cache.
	 */
	public final void setFrontBoundary(int tracerIndex) {
		fCacheProvider.getCurrentCache().setFrontBoundary(fComponentNames[tracerIndex]);
	}

	public final void setEndBoundary(int tracerIndex) {
		fCacheProvider.getCurrentCache().setEndBoundary(fComponentNames[tracerIndex]);
	}
	
	public final void unsetFrontBoundary(int tracerIndex) {
		fCacheProvider.getCurrentCache().unsetFrontBoundary(fComponentNames[tracerIndex]);
	}

	public final void unsetEndBoundary(int tracerIndex) {
		fCacheProvider.getCurrentCache().unsetEndBoundary(fComponentNames[tracerIndex]);
	}

	public final boolean hasFrontBoundary() {
		if (fCacheProvider.getCurrentCache().getFrontend() != null) 
			return true;
		else
			return false;
	}

	public final String getFrontBoundary() {
		return fCacheProvider.getCurrentCache().getFrontend();		
	}

	public String getEndBoundary() {
		return fCacheProvider.getCurrentCache().getBackend();
	}

	public void incrementErrorMetric() {
		fCacheProvider.getCurrentCache().incrementErrorMetric();
	}

	public ITransactionElement getLastFrontendCursor() {
		return fTes.getLastFrontendCursor();
	}

	public void setLastFrontendCursor(ITransactionElement frontend) {
		fTes.setLastFrontendCursor(frontend);
	}
	
	/**
	 * Returns an array as long as fTracers in which non-matching slots are null. A null class
	 * copies every slot, and when no tracers were allocated the result is empty.
	 */
	public ITracer[] getTracersByType(Class c) {
		int length = 0;
		if (this.fTracers != null)
			length = this.fTracers.length;
		ITracer[] result = new ITracer[length];
		for (int i = 0; i < result.length; i++) {
			if (c == null	|| (this.fTracers[i] != null && c .isInstance(this.fTracers[i]))) {
				result[i] = this.fTracers[i];
			}
		}
		return result;
	}

	/**
	 * Matches by type against any factory of the probe; hasTracerFactory below matches by
	 * identity.
	 */
	public boolean hasTraceFactoryClass(Class class1){
		ITracerFactory[] array = getProbeInformation().getTracerFactories();
		for (int i = 0, max=array.length;i < max;i++){
			if (array[i]!=null && class1.isInstance(array[i])){
				return true;
			}
		}
		return false;
	}
	
	public boolean hasTracerFactory(Object o){
		ITracerFactory[] array = getProbeInformation().getTracerFactories();
		for (int i = 0, max=array.length;i < max;i++){
			if (o==array[i]){
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Shared cross-process data. setAppMapParent or ensureCrossProcessCache assigns it once, and
	 * later calls keep the existing value.
	 */
	private volatile SharedCrossProcessData fCrossProcessCache;
	
	public SharedCrossProcessData getSharedCrossProcessData(){
		return fCrossProcessCache;
	}
	
	/**
	 * Creates the support object lazily; the provider stays null until setAppMapParent stores one.
	 */
	public CrossCorrelationStringParameterProvider getCrossProcessStringParentProvider() {
		if (fAppMapSupport == null) {
			fAppMapSupport = new AppMapSupportClass();
		}
		return fAppMapSupport.fProvider;
	}

	/**
	 * When this invocation has no cross-process data yet, it copies the parent's reference (which
	 * may itself be null), or fetches the admin's cache when there is no parent. Parent and
	 * provider are replaced on every call.
	 */
	public void setAppMapParent(CrossCorrelationStringParameterProvider provider,
			InvocationData fAppMapParent) {
		if (fCrossProcessCache==null){
			if (fAppMapParent!=null){
				fCrossProcessCache = fAppMapParent.fCrossProcessCache;
			} else {
				fCrossProcessCache =  CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
			}
		}
		if (fAppMapSupport == null) {
			fAppMapSupport = new AppMapSupportClass();
		}
		fAppMapSupport.fAppMapParent = fAppMapParent;
		fAppMapSupport.fProvider = provider; 

	}

	/**
	 * Needs setAppMapParent or getCrossProcessStringParentProvider to have created the support
	 * object.
	 */
	public InvocationData getAppMapParent() {
		return fAppMapSupport.fAppMapParent;
	}
	
	public void ensureCrossProcessCache() {
		if (fCrossProcessCache==null){
			fCrossProcessCache =  CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
		}
	}
	
	/**
	 * Only changes the capacity of the data store if it is called before the first put.
	 */
	public void setContainsFrontendTracer(boolean fContainsFrontendTracer){
		this.fContainsFrontendTracer = fContainsFrontendTracer;
	}
	
	public ITransactionElement getStartTransactionElement(){
		return fCacheProvider.getCurrentCache().getStartTransactionElement();
	}

	public void setStartTransactionElement(ITransactionElement element){
		fCacheProvider.getCurrentCache().setStartTransactionElement(element);
	}


	/**
	 * Replaces the factory for all threads; existing instances keep their captured thread-local
	 * state.
	 */
	public static void setCacheHelper(ITransactionCacheProviderFactory factory){
		fFactory = factory;
	}
	
	public static ITransactionCacheProviderFactory getCacheHelper(){
		return fFactory;
	}

	/**
	 * Checks whether the current cache of the factory's provider has a frontend recorded; it
	 * returns false when there is no factory or provider.
	 */
	public static boolean isFrontendMarkedForThisThread(){
		if (fFactory!=null){
			ITransactionCacheProvider cacheProvider = fFactory.getProvider();
			if (cacheProvider!=null){
				if (cacheProvider.getCurrentCache().getFrontend()!=null){
					return true;
				}
			}
		}
		return false;
	}
	
	private ITransactionCacheProvider fCacheProvider;
	private volatile boolean fIsStalled;
	private volatile boolean fFinished;
	private AppMapSupportClass fAppMapSupport;
	/**
	 * The full inner support class, the shared emergency instance, or null in old mode.
	 */
	private volatile BaseTransactionElementSupportClass fTes;
	private volatile ServletSupportClass servletSupport;
	private volatile boolean fContainsFrontendTracer;
	private volatile IStackElement fParent;
	
	/**
	 * Holds the cross-process provider and the parent invocation, created only when one of them is
	 * used.
	 */
	static class AppMapSupportClass{
		 CrossCorrelationStringParameterProvider fProvider;
		 volatile InvocationData fAppMapParent;
	}
	
	
	/**
	 * Each method that delegates to the cache uses the provider's current cache at call time, not
	 * the cache whose thread-local state was captured at construction.
	 */
	public final Object putInTransactionCache(Object key,Object value){
		return fCacheProvider.getCurrentCache().putInCache(key, value);
	}
	
	public final Object getFromTransactionCache(Object key){
		return fCacheProvider.getCurrentCache().getFromCache(key);
	}

	public List getTransactionInstanceList(){
		return fCacheProvider.getCurrentCache().getTransactionInstanceList();
	}

	public TransactionCollectStatus getTransactionCollectionStatus() {
		return fCacheProvider.getCurrentCache().getTransactionCollectionStatus();
	}

	public void setTransactionCollectStatus(TransactionCollectStatus tcs) {
		fCacheProvider.getCurrentCache().setTransactionCollectStatus(tcs);		
	}

	public IStallPoint getStallPoint() {
		return fCacheProvider.getCurrentCache().getStallPoint();
	}

	public int getThreadHashCode(){
		return fCacheProvider.getCurrentCache().getThreadHashCode();
	}

	public ITransactionCacheProvider getVirtualCursor(){
		return fCacheProvider;
	}
	
	
	/**
	 * Replaces transaction support with the shared emergency instance, which reports the
	 * transaction as aborted and ignores every setter.
	 */
	public void setEmergencyMode() {
		fTes = EmergencyTransactionSupportClass.kEmergencyTes;
	}

	public boolean isTransactionAborted() {
		if (fTes!=null){
			return fTes.isTransactionAborted();
		}
		return false;
	}

	public void notifyStackElementOfNewCrossCorrelation(Object key) {
		fCacheProvider.getCurrentCache().notifyStackElementOfNewCrossCorrelation(key);		
	}

	/**
	 * Queues this element for later cross-correlation notification, but only while the cache
	 * reports that the correlation id has not been invoked yet.
	 */
	public void submitForLateCrossCorrelationNotification() {
		if (fCacheProvider.getCurrentCache().isCorrelationIdWasInvoked()==false) {
			fCacheProvider.getCurrentCache().addStackElementForNotificationOnCrossCorrelation(this);
		}		
	}

	
	/**
	 * Inner, non-static class, so it can read fStartedTransaction and the probe's factory count.
	 * Its arrays are indexed by tracer index like fTracers.
	 */
	class TransactionElementSupportClass extends BaseTransactionElementSupportClass{
		final int fSize;
		ITransactionElement[ ] fStartCursors;
		int[] fStartInstancePosition;
		ITransactionElement fCursor;
		ITransactionElement fLastFrontend;
		boolean kHasDefaultBackend;
		int fStartedTransactionTracer = -1;	
		
		public TransactionElementSupportClass(){
			// The size is fixed to the number of tracer factories when the support object is
			// created.
			fSize = InvocationData.this.getProbeInformation().getTracerFactories().length;
		}
		
		

		/**
		 * Without a provider only the cursor's validity counts. Otherwise an aborted cache decides
		 * first, and a null cursor means not aborted.
		 */
		public boolean isTransactionAborted() {
			if (fCacheProvider==null){
				if (fCursor==null){
					return false;
				} else {
					return fCursor.isNotValid();
				}
			}
			if (fCacheProvider.getCurrentCache().isTransactionAborted()){
				return true;
			}
			if (fCursor==null){
				return false;
			}
			return fCursor.isNotValid();
		}

		/**
		 * Creates the array if needed and always returns fSize, however many cursors were set.
		 */
		public final int getStartCursorsCount(){
			if (fStartCursors==null){
				fStartCursors = new ITransactionElement[fSize];
			}
			return fSize;
		}
		
		public final ITransactionElement getStartCursorAt(int index){
			if (fStartCursors==null){
				fStartCursors = new ITransactionElement[fSize];
			}
			return fStartCursors[index];
		}

		public final Iterator getStartCursorsIterator(){
			if (fStartCursors==null){
				fStartCursors = new ITransactionElement[fSize];
			}
			// Arrays.asList gives a fixed-size view that includes null entries for unset slots.
			return Arrays.asList(fStartCursors).iterator();
		}

		public final void setStartCursorAt(ITransactionElement cursor, int index){
			if (fStartCursors==null){
				fStartCursors = new ITransactionElement[fSize];
			}
			// Setting a start cursor also makes it the current cursor.
			fStartCursors[index] = cursor;
			setCursor(cursor);
		}


		/**
		 * Returns 0 until a position has been stored, without creating the array.
		 */
		public final int getStartInstancePositionAt(int tracerIndex){
			if (fStartInstancePosition!=null){
				return fStartInstancePosition[tracerIndex];
			}
			return 0;
		}

		public final void setStartInstancePositionAt(int position, int index){
			if (fStartInstancePosition==null){
				fStartInstancePosition = new int[fSize];
			}
			fStartInstancePosition[index] = position;
		}

		public final ITransactionElement getCursor(){
			return fCursor;
		}
		
		public final void setCursor(ITransactionElement e){
			fCursor = e;
		}

		public final ITransactionElement getLastFrontendCursor() {
			return fLastFrontend;
		}


		public final void setLastFrontendCursor(ITransactionElement frontend) {
			fLastFrontend = frontend;
		}


		public final boolean hasNewAppMapCursor() {
			return kHasDefaultBackend;
		}


		public final void setHasNewCursor() {
			this.kHasDefaultBackend = true;
		}


		/**
		 * The first tracer to start blame is recorded; later calls are ignored.
		 */
		public final void setStartedBlame(int tracer) {
			if (this.fStartedTransactionTracer < 0) {
				this.fStartedTransactionTracer = tracer;
			}
		}


		public final boolean hasBeenPushedAlready() {
			if (this.fStartedTransactionTracer >= 0) {
				return true;
			}
			return false;
		}


		public final boolean startedTransaction(int tracerIndex) {
			if ((InvocationData.this.fStartedTransaction)
					&& (tracerIndex == this.fStartedTransactionTracer)) {
				return true;
			}
			return false;
		}


		public final boolean startedBlame(int tracerIndex) {
			if (tracerIndex == this.fStartedTransactionTracer) {
				return true;
			}
			return false;
		}


		/**
		 * Returns 2 (kStartedTransaction) when this tracer started blame and the invocation
		 * started a transaction, 1 (kStartedBlame) for blame only, and 0 (kNone) for any other
		 * tracer.
		 */
		public final int getTransactionStatus(int tracerIndex) {
			if (tracerIndex == this.fStartedTransactionTracer) {
				if (InvocationData.this.fStartedTransaction) {
					return 2;
				}
				return 1;
			}

			return 0;
		}
	}
	
	static class EmergencyTransactionSupportClass extends BaseTransactionElementSupportClass{
		public static final EmergencyTransactionSupportClass kEmergencyTes = new EmergencyTransactionSupportClass();

		public boolean isTransactionAborted() {
			return true;
		}

		public ITransactionElement getLastFrontendCursor() {
			return null;
		}

		public void setLastFrontendCursor(ITransactionElement frontend) {
		}

		public boolean hasNewAppMapCursor() {			
			return false;
		}

		public void setHasNewCursor() {
		}

		public void setStartedBlame(int tracer) {
		}

		public int getStartCursorsCount() {
			return 0;
		}

		public ITransactionElement getStartCursorAt(int index) {
			return null;
		}

		/**
		 * Returns null rather than an empty iterator, so callers of getStartCursorsIterator must
		 * handle null.
		 */
		public Iterator getStartCursorsIterator() {
			return null;
		}

		public void setStartCursorAt(ITransactionElement cursor, int index) {
		}

		public int getStartInstancePositionAt(int tracerIndex) {
			return 0;
		}

		public void setStartInstancePositionAt(int position, int index) {
		}

		public ITransactionElement getCursor() {
			return null;
		}

		public void setCursor(ITransactionElement e) {
		}

		public boolean hasBeenPushedAlready() {
			return false;
		}

		public boolean startedTransaction(int tracerIndex) {
			return false;
		}

		public boolean startedBlame(int tracerIndex) {
			return false;
		}

		public int getTransactionStatus(int tracerIndex) {
			return 0;
		}
		
	}
	
	/**
	 * Holds the thread reference and sandwich flag common to both support variants; the rest is
	 * abstract.
	 */
	abstract static class BaseTransactionElementSupportClass {
		volatile Runnable fMyThread;

		public final void setMyThread(Runnable thread ){
			fMyThread = thread;
		}
		
		public final Runnable getMyThread(){
			return fMyThread;
		}
		
		abstract boolean isTransactionAborted();

		private boolean fHasSandwich;

		public void setHasSandwich(boolean hasSandwich) {
			fHasSandwich = hasSandwich;
		}
		
		public boolean hasSandwich() {
			return fHasSandwich;
		}

		public abstract int getStartCursorsCount();
		public abstract ITransactionElement getStartCursorAt(int index);		
		public abstract Iterator getStartCursorsIterator();	
		public abstract void setStartCursorAt(ITransactionElement cursor, int index);
		public abstract int getStartInstancePositionAt(int tracerIndex);
		public abstract void setStartInstancePositionAt(int position, int index);
		public abstract ITransactionElement getCursor();
		public abstract void setCursor(ITransactionElement e);
		public abstract ITransactionElement getLastFrontendCursor();
		public abstract void setLastFrontendCursor(ITransactionElement frontend);
		public abstract boolean hasNewAppMapCursor();
		public abstract void setHasNewCursor();
		public abstract void setStartedBlame(int tracer);
		public abstract boolean hasBeenPushedAlready();
		public abstract boolean startedTransaction(int tracerIndex);
		public abstract boolean startedBlame(int tracerIndex);
		public abstract int getTransactionStatus(int tracerIndex);
	}

	private ISustainabilityServiceTrace sustainabilityTrace;
	
	/**
	 * The trace must be non-null, since it receives the probe information right away.
	 */
	public final void setSustainabilityTrace(ISustainabilityServiceTrace trace) {
		sustainabilityTrace = trace;
		trace.setProbeInfo(getProbeInformation());
	}

	/**
	 * Public and unconditional: calling it again discards any CPU or nanosecond values already
	 * recorded.
	 */
	public final void initializeForSpecialTimes(){
		this.st = new SpecialTimes();
		st.fCPUFinishTime	= -1;
		st.fCPUFinishTimeNanos = -1;
		st.fCPUStartTime=-1;
		st.fCPUStartTimeNanos = -1;
		st.fWallClockFinishTimeNanos = -1;
		st.fWallClockStartTimeNanos = -1;
	}
	
	private boolean fShouldStub;
	private boolean fShouldRunSpecialTracer;
	
	
	/**
	 * In old mode fTes stays null. Otherwise the full support object is created, given the
	 * sandwich flag, and bound to the thread recorded in the current cache.
	 */
	public final void initializeForTransactionElements(boolean isOldMode,boolean hasSandwich){
		if (!isOldMode){
			fTes = new TransactionElementSupportClass(); 
			fTes.setHasSandwich(hasSandwich);
			setMyThread(fCacheProvider.getCurrentCache().getThread());
		}
	}

	private ITracer[] fTracers;
	
	public boolean hasASPSupport() {
		return false;
	}
	
	public boolean hasServletSupport(){
		if (servletSupport!=null){
			return true;
		}
		return false;
	}
	
	/**
	 * Holds the request, servlet, helper, loader context and parameter maps of a servlet
	 * invocation, exactly as passed in.
	 */
	public static class ServletSupportClass{
			public Object request;
			public Object servlet;
			public LazyMap servletParametersMap;
			private Map cacheAttributeRequestMap;
			public IServletRequestHelper helper;
			private LazyMap.ILazyMapProvider provider;
			private LoaderContext context;
			public String appName;
			public ServletSupportClass(Object frequest,Object fservlet,IServletRequestHelper fhelper,LoaderContext fcontext,Map fcacheParameterMap, LazyMap.ILazyMapProvider fprovider,LazyMap map){
				this.request = frequest;
				this.servlet = fservlet;
				this.helper = fhelper;
				this.context = fcontext;
				this.cacheAttributeRequestMap = fcacheParameterMap;
				this.provider = fprovider;
				this.servletParametersMap = map;
			}
	}

	public void setServletSupport(Object request, Object servlet,IServletRequestHelper helper, LoaderContext context, Map cacheParameterMap, LazyMap.ILazyMapProvider provider,LazyMap map) {
		this.servletSupport = new ServletSupportClass( request, servlet, helper, context,cacheParameterMap, provider,map);
	}
	
	public ServletSupportClass getServletSupport() {
		return servletSupport;
	}

	/**
	 * Needs setServletSupport to have run; hasServletSupport reports whether it did.
	 */
	public Map getServletParameterMap() {
			return servletSupport.servletParametersMap;
	}
	
	
	/**
	 * Copies the servlet support into the current cache so other elements of the transaction can
	 * reach it.
	 */
	public void setServletSupportInTransactionCache(ServletSupportClass support){
		fCacheProvider.getCurrentCache().setServletSupport(support);
	}

	private boolean socketClamped = false;

	public boolean isSocketClamped() {
		return socketClamped;
	}

	public void setSocketClamp(boolean clamp) {
		this.socketClamped = clamp;
	}

	public AutoTracingCollectStatus getAutoTracingCollectStatus() {
		return fCacheProvider.getCurrentCache().getAutoTracingCollectStatus();
	}

	public void setAutoTracingCollectStatus(AutoTracingCollectStatus aTCS) {
		fCacheProvider.getCurrentCache().setAutoTracingCollectStatus(aTCS);
	}

	public boolean IMethodTracer_shouldStub() {
		return  fShouldStub;
	}
	
	/**
	 * Setting the flag releases every tracer and nulls the slots, so the start and finish loops
	 * find nothing to call; this needs fTracers to be allocated. Clearing the flag only resets it.
	 */
	public void IMethodTracer_setShouldStub(boolean flag){
		fShouldStub = flag;
		if (flag){
			releaseTracers();
			for (int i=0;i<fTracers.length;i++){
				fTracers[i] = null;
			}
		}
	}
	
	/**
	 * Thread-level and one-shot: the next start on this thread ignores the reentrant flag and
	 * allocates every tracer, and that start clears the flag again.
	 */
	public void IMethodTracer_setReentrancyOverwrite(boolean flag){
		fThreadLocal.reentrancyOverwrite = flag;
	}

	/**
	 * Reads the slot through the provider's current cache rather than fThreadLocal.
	 */
	public Object getHighPerformanceIntelligenceStackElementVirtualStack(){
			return fCacheProvider.getCurrentCache().getInvocationDataThreadLocal().fHighPerformanceIntelligenceStackElementVirtualStack;
	}
	
	public void setHighPerformanceIntelligenceStackElementVirtualStack(Object highPerformanceIntelligenceStackElementVirtualStack){
		fCacheProvider.getCurrentCache().getInvocationDataThreadLocal().fHighPerformanceIntelligenceStackElementVirtualStack = highPerformanceIntelligenceStackElementVirtualStack;
	}
	
	private IMethodTracer fIntelligentInstrumentationTracer = null;
	private IIntelligentInstrumentationTracerHelper fIntelligentInstrumentationService;
	
	/**
	 * The service is consulted in start, finish and setThrownException to obtain the intelligent
	 * instrumentation tracer.
	 */
	public void setIntelligentInstrumentationService(IIntelligentInstrumentationTracerHelper intelligentInstrumentation,int probeHashCode){
		this.fIntelligentInstrumentationService = intelligentInstrumentation;		
	}

	/**
	 * Strategy chosen by markStartTransaction; the finish path calls executeOnEndTransaction after
	 * the tracers are released.
	 */
	private interface ICallbackOnEndTrace{
		public void executeOnFinally(InvocationData data, InvocationDataThreadLocal dataInfo);
		public void executeOnEndTransaction(InvocationData data, InvocationDataThreadLocal dataInfo);
	}

	/**
	 * Callback run when the trace finishes; switched to the transaction
	 * variant once this invocation has started a transaction.
	 */
	private ICallbackOnEndTrace actualCallbackOnEndTrace = kCallbackOnEndTrace;

	/**
	 * Upper bound applied by limitSize to exception summaries.
	 */
	public static final int kMaximumAllowableMessageSize = 4096;
	/**
	 * Values returned by getTransactionStatus: 2 means this tracer started the transaction, 1 that
	 * it started blame only.
	 */
	public static final int kStartedTransaction = 2;
	public static final int kStartedBlame = 1;

	public static final int kNone = 0;

}
