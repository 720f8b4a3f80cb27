package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;
import com.dorratra.introscope.agent.correlation.CrossProcessCorrelationAdmin;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelper;
import com.dorratra.introscope.agent.trace.cas.IBoundaryBlameStackHelperProvider;
import com.dorratra.introscope.agent.transactiontrace.ITransactionEnvironment;
import com.dorratra.introscope.agent.transactiontrace.SharedCrossProcessData;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Gives each thread its blame stack and applies the tracers' blame operations to it. A thread's
 * stack is a compound of one stack from each registered allocator; the first allocator's stack
 * answers the snapshot queries. The old blame model registers the boundary stack allocator (with
 * the feature factories: error snapshots, stalls) at initializeBlame; the new model adds its virtual
 * stack allocator after construction. Adding an allocator or a feature factory makes every thread
 * build a new stack when it starts its next transaction.
 */
public class ComponentTracer implements IBlameStackFeatureAdministrator, ITransactionEnvironment {

	/** Asks getSnapshot(Object) for the snapshot of the current thread's stack as it is. */
	public static final Object kNoComponent = new Object();

	/**
	 * Volatile so a provider set on one thread is seen by other threads without a lock.
	 */
	private static volatile IBoundaryBlameStackHelperProvider sBoundaryHelperProvider;

	private final ACommonAgent fAgent;
	private final BlameStackSnapshotPolicy fSnapshotPolicy;
	/**
	 * Copy-on-write so allocateStack can take an array snapshot without locking while allocators
	 * are added.
	 */
	private final List fAllocators = new CopyOnWriteArrayList();
	private final List fFeatureFactories = new CopyOnWriteArrayList();
	/**
	 * Bumped on every allocator or feature change. Each thread compares it with the generation its
	 * stack was built under.
	 */
	private volatile int fGeneration;
	/**
	 * Guarded by the synchronized initializeBlame.
	 */
	private boolean fBlameInitialized;

	private final ThreadLocal fThreadState = new ThreadLocal() {
		protected Object initialValue() {
			return new ThreadState();
		}
	};

	private static final class ThreadState {
		IBlameStack fStack;
		int fGeneration;
		/**
		 * Depths count nested entries, so a context stays set until the outermost clear.
		 */
		int fURLContextDepth;
		int fEJBContextDepth;
	}

	public ComponentTracer(ACommonAgent agent, BlameStackSnapshotPolicy snapshotPolicy) {
		fAgent = agent;
		fSnapshotPolicy = snapshotPolicy;
	}

	/** True when the agent is configured for the old blame model (introscope.agent.configuration.old). */
	public boolean isAgentOldMode() {
		// A missing property means the new blame model.
		return fAgent.fAgentBlameConfigurationOldProperty != null && Boolean.TRUE.equals(fAgent.fAgentBlameConfigurationOldProperty.getValue());
	}

	/** Installs the old model's boundary stack allocator; the new model installs its own later. Runs once. */
	public synchronized void initializeBlame() {
		if (fBlameInitialized) {
			return;
		}
		// Set before the mode check, so later calls do nothing even in the new model.
		fBlameInitialized = true;
		if (isAgentOldMode()) {
			addBlameStackAllocator(new BoundaryBlameStackAllocator(this));
		}
	}

	public void addBlameStackAllocator(IBlameStackAllocator allocator) {
		if (allocator == null) {
			return;
		}
		fAllocators.add(allocator);
		// An allocator that changes its own setup also makes every thread rebuild its stack.
		allocator.addAllocatorChangeListener(new IAllocatorChangeListener() {
			public void allocatorChanged(com.dorratra.introscope.agent.transactiontrace.TransactionRecordingBlameStackAllocator changed) {
				invalidateThreadStacks();
			}
		});
		// Existing stacks are replaced only when next found empty.
		invalidateThreadStacks();
	}

	private void invalidateThreadStacks() {
		fGeneration++;
	}

	// ---------------------------------------------------------------- thread stacks

	/**
	 * The calling thread's stack. A stack made before the last allocator or feature change is
	 * replaced while it is empty. Without create, null when the thread has no stack yet.
	 */
	public IBlameStack getCurrentThreadStack(boolean create) {
		ThreadState state = (ThreadState) fThreadState.get();
		IBlameStack stack = state.fStack;
		// A stale stack is kept while not empty, so a running transaction is not cut off. It is
		// replaced once empty.
		if (stack != null && (state.fGeneration == fGeneration || !stack.IBlameStack_isEmpty())) {
			return stack;
		}
		// Without create, a stale empty stack is still returned as it is.
		if (!create) {
			return stack;
		}
		state.fStack = allocateStack();
		state.fGeneration = fGeneration;
		return state.fStack;
	}

	private IBlameStack allocateStack() {
		Object[] allocators = fAllocators.toArray();
		// With no allocators, every thread shares the no-op stack.
		if (allocators.length == 0) {
			return NullBlameStack.getInstance();
		}
		IBlameStack first = ((IBlameStackAllocator) allocators[0]).allocateBlameStack(fSnapshotPolicy);
		if (allocators.length == 1) {
			return first;
		}
		// The first allocator's stack is the compound's primary and answers the snapshot queries.
		CompoundBlameStack compound = new CompoundBlameStack(first);
		for (int i = 1; i < allocators.length; i++) {
			compound.addDelegate(((IBlameStackAllocator) allocators[i]).allocateBlameStack(fSnapshotPolicy));
		}
		return compound;
	}

	/** Drops the calling thread's stack; its next transaction gets a new one. */
	public void teardown() {
		ThreadState state = (ThreadState) fThreadState.get();
		// The next call with create builds a new stack whatever the generation.
		state.fStack = null;
	}

	// ---------------------------------------------------------------- component operations

	public void addComponent(IBlameStack stack, String component) {
		if (stack != null) {
			stack.IBlameStack_addComponent(component);
		}
	}

	public void addComponent(IBlameStack stack, String component, IComponentParameterCallback callback) {
		if (stack != null) {
			stack.IBlameStack_addComponent(component, callback);
		}
	}

	/** Pops the component; a stack left empty is torn down, which ends its transaction. */
	public void removeComponent(IBlameStack stack, String component) {
		if (stack == null) {
			return;
		}
		stack.IBlameStack_removeComponent(component);
		// Tearing down only when empty keeps nested components on the stack.
		if (stack.IBlameStack_isEmpty()) {
			stack.IBlameStack_tearDown();
		}
	}

	/** Adds a parameter to the current component of the calling thread, if it has one. */
	public void addExtraParameter(String name, String value) {
		// Without create, nothing happens when the thread has no stack.
		addExtraParameter(getCurrentThreadStack(false), name, value);
	}

	public void addExtraParameter(IBlameStack stack, String name, String value) {
		if (stack != null) {
			stack.IBlameStack_addExtraParameter(name, value);
		}
	}

	public void addRootParameter(IBlameStack stack, String key, String value) {
		if (stack != null) {
			stack.addRootParameter(key, value);
		}
	}

	public void addMapComponent(IBlameStack stack, IStackType type, String component, HashMap parameters) {
		if (stack != null) {
			stack.addMapComponent(type, component, parameters);
		}
	}

	public void removeMapComponent(IBlameStack stack, IStackType type, String component) {
		if (stack != null) {
			stack.removeMapComponent(type, component);
		}
	}

	public boolean peekLastMapComponentWasMe(IBlameStack stack, IStackType type, String component) {
		// Stacks that are not IAppMapStack always answer false.
		return stack instanceof IAppMapStack && ((IAppMapStack) stack).peekLastMapComponentWasMe(type, component);
	}

	/** Marks component as the backend (end boundary) of the current transaction. */
	public void setBackend(IBlameStack stack, String component) {
		if (stack != null) {
			stack.setEndBoundary(component);
		}
	}

	public void endBoundaryPopped(String component) {
		IBlameStack stack = getCurrentThreadStack(false);
		if (stack != null) {
			stack.endBoundaryPopped(component);
		}
	}

	public void setComponentMetricPropagateFlag(IBlameStack stack, String component, int flag) {
		// Other stack types ignore the flag.
		if (stack instanceof IBoundaryBlameStack) {
			((IBoundaryBlameStack) stack).setComponentMetricPropagateFlag(component, flag);
		}
	}

	public boolean getSamplingSkipFlag(IBlameStack stack) {
		return stack instanceof ISamplingStack && ((ISamplingStack) stack).getSetSamplingSkipFlag();
	}

	/** Counts an error against the current boundary of the calling thread's transaction. */
	public void noteBoundaryError() {
		IBlameStack stack = getCurrentThreadStack(false);
		if (stack != null) {
			stack.noteBoundaryError();
		}
	}

	public boolean shouldCurrentTraceBePropagated() {
		IBlameStack stack = getCurrentThreadStack(false);
		return stack != null && stack.shouldCurrentTraceBePropagated();
	}

	// ---------------------------------------------------------------- snapshots

	/** The blame snapshot for component on the stack; the empty snapshot when there is none. */
	public BlameStackSnapshot getSnapshot(IBlameStack stack, String component) {
		BlameStackSnapshot snapshot = stack == null ? null : stack.IBlameStack_getSnapshot(component);
		return snapshot == null ? BlameStackSnapshot.kEmptyBlameStackSnapshot : snapshot;
	}

	/** The snapshot of the calling thread's stack for component (kNoComponent: as it is). */
	public BlameStackSnapshot getSnapshot(Object component) {
		// Any value other than kNoComponent must be a String.
		return getSnapshot(getCurrentThreadStack(false), component == kNoComponent ? null : (String) component);
	}

	public String[] getDefaultBackendData(IBlameStack stack) {
		return stack == null ? null : stack.getDefaultBackendData();
	}

	public BlameStackSnapshot getDefaultBackendSnapshot(IBlameStack stack) {
		BlameStackSnapshot snapshot = stack == null ? null : stack.getDefaultBackendSnapshot();
		return snapshot == null ? BlameStackSnapshot.kEmptyBlameStackSnapshot : snapshot;
	}

	// ---------------------------------------------------------------- tracing contexts

	public void setInURLTracingContext() {
		((ThreadState) fThreadState.get()).fURLContextDepth++;
	}

	public void clearInURLTracingContext() {
		ThreadState state = (ThreadState) fThreadState.get();
		// A clear without a matching set never drives the depth below zero.
		if (state.fURLContextDepth > 0) {
			state.fURLContextDepth--;
		}
	}

	/** True while the calling thread is inside a traced URL (servlet) request. */
	public boolean isURLTracingContext() {
		return ((ThreadState) fThreadState.get()).fURLContextDepth > 0;
	}

	public void setInEJBTracingContext() {
		((ThreadState) fThreadState.get()).fEJBContextDepth++;
	}

	public void clearInEJBTracingContext() {
		ThreadState state = (ThreadState) fThreadState.get();
		if (state.fEJBContextDepth > 0) {
			state.fEJBContextDepth--;
		}
	}

	public boolean isEJBTracingContext() {
		return ((ThreadState) fThreadState.get()).fEJBContextDepth > 0;
	}

	/** The calling thread's cross-process correlation data. */
	public SharedCrossProcessData getCrossProcessDataCache() {
		// Comes from CrossProcessCorrelationAdmin; this tracer keeps no correlation data of its
		// own.
		return CrossProcessCorrelationAdmin.getCrossProcessCorrelationCache();
	}

	// ---------------------------------------------------------------- boundary helpers

	/**
	 * The provider of the per-thread boundary helpers of boundary blame stacks: the one set by the
	 * new blame model, else one whose helpers only remember the boundaries.
	 */
	public static IBoundaryBlameStackHelperProvider getDefaultBoundaryBlameStackHelperProvider() {
		// Read once into a local, so a concurrent set between the null test and the return cannot
		// yield null.
		IBoundaryBlameStackHelperProvider provider = sBoundaryHelperProvider;
		return provider != null ? provider : LocalBoundaryHelperProvider.INSTANCE;
	}

	public static void setDefaultBoundaryBlameStackHelperProvider(IBoundaryBlameStackHelperProvider provider) {
		sBoundaryHelperProvider = provider;
	}

	private static final class LocalBoundaryHelperProvider implements IBoundaryBlameStackHelperProvider {
		/**
		 * One shared provider; its ThreadLocal gives each thread its own helper.
		 */
		static final LocalBoundaryHelperProvider INSTANCE = new LocalBoundaryHelperProvider();

		private final ThreadLocal fHelper = new ThreadLocal() {
			protected Object initialValue() {
				return new LocalBoundaryHelper();
			}
		};

		public IBoundaryBlameStackHelper getCurrentThreadHelper() {
			return (IBoundaryBlameStackHelper) fHelper.get();
		}
	}

	/** Remembers the boundaries of the thread between transactions of one stack; nothing more. */
	private static final class LocalBoundaryHelper implements IBoundaryBlameStackHelper {
		private String fFrontend;
		private String fBackend;
		private boolean fInBackend;

		public String getFrontend() {
			return fFrontend;
		}

		public String getBackend() {
			return fBackend;
		}

		/**
		 * The stack is not kept.
		 */
		public void setBoundaryBlameStack(BoundaryBlameStack stack) {
		}

		public void signalNewFrontend(String frontend) {
			fFrontend = frontend;
		}

		public void signalNewBackend(String backend) {
			fBackend = backend;
			fInBackend = true;
		}

		public void signalFrontendPopped(String frontend) {
			// The frontend is cleared whatever name is popped.
			fFrontend = null;
		}

		public void signalBackendPopped(String backend) {
			// The backend is cleared whatever name is popped.
			fInBackend = false;
			fBackend = null;
		}

		public boolean isInBackend() {
			return fInBackend;
		}
	}

	// ---------------------------------------------------------------- feature factories

	public void addFeatureFactory(IBlameStackFeatureFactory factory) {
		fFeatureFactories.add(factory);
		// Only stacks built after this see the new factory list.
		invalidateThreadStacks();
	}

	public void removeFeatureFactory(IBlameStackFeatureFactory factory) {
		fFeatureFactories.remove(factory);
		invalidateThreadStacks();
	}

	public List getFeatureFactories() {
		// A copy, so callers cannot change the registered factories.
		return new ArrayList(fFeatureFactories);
	}
}
