package com.dorratra.introscope.agent.blamestackfeature;

import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IComponentParameterCallback;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Blame stack of the old model: a stack of components, each push and pop told to the features
 * made for this stack by the feature factories. Features may send snapshots of the stack as event
 * traces through the event receiver (without one, snapshots are dropped).
 */
public abstract class BlameStackFeatureBlameStack implements IBlameStack {
	/**
	 * One feature per factory, in factory order, fixed at construction. Factories added later
	 * reach only new stacks.
	 */
	protected final IBlameStackFeature[] features;
	protected final int featuresSize;

	private final IEventReceiver fEventReceiver;
	private final List fEntries = new ArrayList();
	private final Object fLock = new Object();

	public BlameStackFeatureBlameStack(List featureFactories) {
		this(featureFactories, null);
	}

	public BlameStackFeatureBlameStack(List featureFactories, IEventReceiver eventReceiver) {
		fEventReceiver = eventReceiver;
		int n = featureFactories == null ? 0 : featureFactories.size();
		features = new IBlameStackFeature[n];
		for (int i = 0; i < n; i++) {
			features[i] = ((IBlameStackFeatureFactory) featureFactories.get(i)).newFeature(this);
		}
		featuresSize = n;
	}

	/**
	 * Exposed so features can synchronize on the same lock as the stack.
	 */
	public final Object getLock() {
		return fLock;
	}

	/** Index of the top entry, -1 when empty. */
	public int getStackDepth() {
		synchronized (fLock) {
			return fEntries.size() - 1;
		}
	}

	public String getComponentAt(int index) {
		synchronized (fLock) {
			// An index outside 0..getStackDepth() throws IndexOutOfBoundsException.
			return ((BlameStackFeatureStackEntry) fEntries.get(index)).getComponent();
		}
	}

	/** Pushes a component; features are reset first when it starts a transaction. */
	public BlameStackFeatureStackEntry push(String component) {
		synchronized (fLock) {
			// Features are reset only when the stack was empty, meaning a new transaction starts.
			if (fEntries.isEmpty()) {
				for (int i = 0; i < featuresSize; i++) {
					features[i].reset();
				}
			}
			BlameStackFeatureStackEntry entry = new BlameStackFeatureStackEntry(component, System.currentTimeMillis());
			for (int i = 0; i < featuresSize; i++) {
				// Features see the entry before it is on the stack.
				features[i].onBeforePush(entry);
			}
			fEntries.add(entry);
			return entry;
		}
	}

	public void pop() {
		synchronized (fLock) {
			// Popping an empty stack does nothing and tells no feature.
			if (fEntries.isEmpty()) {
				return;
			}
			BlameStackFeatureStackEntry popped = (BlameStackFeatureStackEntry) fEntries.remove(fEntries.size() - 1);
			BlameStackFeatureStackEntry top = fEntries.isEmpty() ? null : (BlameStackFeatureStackEntry) fEntries.get(fEntries.size() - 1);
			for (int i = 0; i < featuresSize; i++) {
				// Features get the popped entry and the new top, which is null when the stack is
				// now empty.
				features[i].onAfterPop(popped, top);
			}
		}
	}

	/**
	 * The caller must hold fLock.
	 */
	private BlameStackFeatureStackEntry top() {
		return fEntries.isEmpty() ? null : (BlameStackFeatureStackEntry) fEntries.get(fEntries.size() - 1);
	}

	public boolean IBlameStack_isEmpty() {
		synchronized (fLock) {
			return fEntries.isEmpty();
		}
	}

	public void IBlameStack_addComponent(String component) {
		push(component);
	}

	public void IBlameStack_addComponent(String component, String paramName, String paramValue) {
		// The lock is held across push and decorate, so no other thread sees the entry
		// undecorated. push re-enters the same monitor.
		synchronized (fLock) {
			push(component).decorate(paramName, paramValue);
		}
	}

	public void IBlameStack_addComponent(String component, IComponentParameterCallback callback) {
		synchronized (fLock) {
			push(component).decorate(callback);
		}
	}

	public void IBlameStack_removeComponent(String component) {
		// Removes the top entry whatever component is named.
		pop();
	}

	public void IBlameStack_addExtraParameter(String paramName, String paramValue) {
		synchronized (fLock) {
			BlameStackFeatureStackEntry top = top();
			if (top != null) {
				top.decorate(paramName, paramValue);
			}
		}
	}

	public void IBlameStack_tearDown() {
		synchronized (fLock) {
			for (int i = 0; i < featuresSize; i++) {
				// Features are torn down before the entries are cleared.
				features[i].tearDown();
			}
			fEntries.clear();
		}
	}

	/**
	 * Sends the stack as one event trace: a chain of components from the bottom entry down to the
	 * top entry, then poppedEntry when given (it has already left the stack). rootParameters go
	 * onto the root component together with its own parameters.
	 */
	public void makeAndSendSnapshot(BlameStackFeatureStackEntry poppedEntry, Map rootParameters) {
		// Without a receiver, no snapshot is built.
		if (fEventReceiver == null) {
			return;
		}
		TransactionComponentData root;
		synchronized (fLock) {
			// A copy, so the chain stays fixed while it is turned into components.
			List chain = new ArrayList(fEntries);
			if (poppedEntry != null) {
				chain.add(poppedEntry);
			}
			if (chain.isEmpty()) {
				return;
			}
			long now = System.currentTimeMillis();
			TransactionComponentData child = null;
			// Built from the top back to the bottom, so each entry gets the one above it as its
			// only child. Entries A, B plus popped C give A → B → C.
			for (int i = chain.size() - 1; i >= 0; i--) {
				BlameStackFeatureStackEntry entry = (BlameStackFeatureStackEntry) chain.get(i);
				HashMap parameters = new HashMap(entry.getParameters());
				if (i == 0 && rootParameters != null) {
					parameters.putAll(rootParameters);
				}
				TransactionComponentData[] called = child == null ? new TransactionComponentData[0] : new TransactionComponentData[] { child };
				// Every duration is measured to the same now, the popped entry's included.
				child = new TransactionComponentData(entry.getComponent(), entry.getStartTime(), now - entry.getStartTime(), parameters, called);
			}
			root = child;
		}
		// Sent outside the lock, so the receiver never runs while holding it.
		fEventReceiver.IEventReceiver_receiveEvent(root);
	}
}
