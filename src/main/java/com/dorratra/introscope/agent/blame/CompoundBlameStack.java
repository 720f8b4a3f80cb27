/*
 * Fans blame-stack, boundary and app-map calls out to an ordered, growable array of delegate
 * stacks. Mutating calls reach every delegate in insertion order. Queries combine results:
 * snapshots come from the default delegate only, emptiness is ANDed, boolean checks are ORed, and
 * default-backend data or snapshots come from the first delegate with a non-null or non-empty
 * answer. The direct app-map methods do nothing.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.spec.agent.beans.appmap.IAppMapDecisionSupportBean;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;

public final class CompoundBlameStack implements IBoundaryBlameStack,
		IBlameStack, IAppMapStack, ISamplingStack {
	/**
	 * Source of IBlameStack_getSnapshot; it is set separately from the delegate list and kept
	 * across reinitialize.
	 */
	private IBlameStack fDefaultBlameStack;

	/**
	 * Only slots below fDelegateIndex are in use; later slots are null or unused.
	 */
	private IBlameStack[] fDelegates;
	private int fDelegateIndex;

	/**
	 * The array starts with this many slots and grows by this many.
	 */
	private static final int kDelegateChunkSize = 3;

	/**
	 * The default stack also becomes delegate slot 0.
	 */
	public CompoundBlameStack(IBlameStack defaultBlameStack) {
		this();
		setDefaultDelegate(defaultBlameStack);
		addDelegate(fDefaultBlameStack);
	}

	/**
	 * Starts with no delegates and no default, so setDefaultDelegate must be called before
	 * IBlameStack_getSnapshot.
	 */
	public CompoundBlameStack() {
		reinitialize();
	}

	/**
	 * On first use fDelegates is still null, but fDelegateIndex is 0, so clearDelegates touches
	 * nothing. The array is then replaced with 3 empty slots and the sampling flag is reset.
	 */
	public void reinitialize() {
		clearDelegates();
		fDelegates = new IBlameStack[kDelegateChunkSize];
		fSamplingkSkipFlag = false;
	}

	/**
	 * Grows by a chunk when full, e.g. adding a fourth delegate copies 3 slots into a new 6-slot
	 * array.
	 */
	public void addDelegate(IBlameStack delegate) {
		if (fDelegateIndex == fDelegates.length) {
			int oldSize = fDelegates.length;
			int newSize = oldSize + kDelegateChunkSize;
			IBlameStack[] newDelegatesArray = new IBlameStack[newSize];
			System.arraycopy(fDelegates, 0, newDelegatesArray, 0, oldSize);
			fDelegates = newDelegatesArray;
		}
		fDelegates[fDelegateIndex++] = delegate;
	}

	/**
	 * Drops references but keeps the current array size.
	 */
	public void clearDelegates() {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i] = null;
		}
		fDelegateIndex = 0;
	}

	public void setDefaultDelegate(IBlameStack defaultBlameStack) {
		fDefaultBlameStack = defaultBlameStack;
	}

	/**
	 * Only replaces an already added slot; the default delegate is not changed.
	 */
	public void setDelegateAt(int index, IBlameStack newDelegate) {
		Assertion.wilyAssert(index < fDelegateIndex);
		fDelegates[index] = newDelegate;
	}

	public void IBlameStack_addComponent(String component) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].IBlameStack_addComponent(component);
		}
	}

	public void IBlameStack_addComponent(String component, String paramName,
			String paramValue) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].IBlameStack_addComponent(component, paramName,
					paramValue);
		}
	}

	public void IBlameStack_addComponent(String component,
			IComponentParameterCallback callback) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].IBlameStack_addComponent(component, callback);
		}
	}

	public void IBlameStack_addExtraParameter(String paramName,
			String paramValue) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i]
					.IBlameStack_addExtraParameter(
							paramName, paramValue);
		}
	}

	public void IBlameStack_removeComponent(String component) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].IBlameStack_removeComponent(component);
		}
	}

	/**
	 * Uses only the default delegate, even if other delegates hold different state.
	 */
	public BlameStackSnapshot IBlameStack_getSnapshot(String component) {
		return fDefaultBlameStack.IBlameStack_getSnapshot(component);
	}

	/**
	 * True when there are no delegates.
	 */
	public boolean IBlameStack_isEmpty() {
		boolean result = true;
		for (int i = 0; i < fDelegateIndex; i++) {
			result &= fDelegates[i].IBlameStack_isEmpty();
		}
		return result;
	}

	public void IBlameStack_tearDown() {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].IBlameStack_tearDown();
		}
	}

	public void setEndBoundary(String component) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].setEndBoundary(component);
		}
	}

	public void setFrontBoundary(String component) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].setFrontBoundary(component);
		}
	}

	public boolean hasFrontBoundary() {
		for (int i = 0; i < fDelegateIndex; i++) {
			if (fDelegates[i].hasFrontBoundary())
				return true;
		}
		return false;
	}

	/**
	 * Every delegate is asked without short-circuiting, so each one counts the error.
	 */
	public boolean noteBoundaryError() {
		boolean result = false;
		for (int i = 0; i < fDelegateIndex; i++) {
			boolean delegateResult = fDelegates[i].noteBoundaryError();
			result |= delegateResult;
		}
		return result;
	}

	public String[] getDefaultBackendData() {
		String[] result = null;
		// Stops at the first delegate returning non-null data.
		for (int i = 0; result == null && i < fDelegateIndex; i++) {
			result = fDelegates[i].getDefaultBackendData();
		}
		return result;
	}

	public void setDefaultBackendComponent(String componentToReplace,
			String backendComponent) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i]
					.setDefaultBackendComponent(componentToReplace, backendComponent);
		}
	}

	public BlameStackSnapshot getDefaultBackendSnapshot() {
		BlameStackSnapshot result = BlameStackSnapshot.kEmptyBlameStackSnapshot;
		// Compares by identity with the empty-snapshot constant and stops at the first other
		// result.
		for (int i = 0; result == BlameStackSnapshot.kEmptyBlameStackSnapshot
				&& i < fDelegateIndex; i++) {
			result = fDelegates[i].getDefaultBackendSnapshot();
		}
		return result;
	}

	public void addRootParameter(String crossProcessId, String headComponentId) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].addRootParameter(crossProcessId, headComponentId);
		}
	}

	public void endBoundaryPopped(String oldBackend) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].endBoundaryPopped(oldBackend);
		}
	}

	public void frontBoundaryPopped(String oldFrontend) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].frontBoundaryPopped(oldFrontend);
		}
	}

	public void addMapComponent(IStackType aStackType, String component) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].addMapComponent(aStackType, component);
		}
	}

	public void addMapComponent(IStackType aStackType, String component,
			String paramName, String paramVal) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].addMapComponent(aStackType, component, paramName,
					paramVal);
		}
	}

	public void removeMapComponent(IStackType aStackType, String component,
			IComponentParameterCallback endCallback) {
		for (int i = 0; i < fDelegateIndex; i++) {
			// Only delegates that are app-map stacks receive this call; others are skipped.
			if (fDelegates[i] instanceof IAppMapStack == true)
				((IAppMapStack) fDelegates[i]).removeMapComponent(aStackType,
						component, endCallback);
		}
	}

	public void popMapComponent(IStackType aStackType, String component) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].popMapComponent(aStackType, component);
		}
	}

	public boolean peekLastMapComponentWasMe(IStackType aStackType,
			String component) {
		boolean result = false;
		for (int i = 0; i < fDelegateIndex; i++) {
			if (fDelegates[i] instanceof IAppMapStack == true) {
				result |= ((IAppMapStack) fDelegates[i])
						.peekLastMapComponentWasMe(aStackType, component);
				// Returns at the first delegate reporting true.
				if (result)
					return result;
			}
		}
		return result;
	}

	public void removeMapComponent(IStackType aStackType, String component) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].removeMapComponent(aStackType, component);
		}
	}

	public boolean getHeadFilteringStatus() {
		for (int i = 0; i < fDelegateIndex; i++) {
			if (fDelegates[i].getHeadFilteringStatus() == true)
				return true;
		}
		return false;
	}

	public boolean shouldCurrentTraceBePropagated() {
		for (int i = 0; i < fDelegateIndex; i++) {
			if (fDelegates[i].shouldCurrentTraceBePropagated() == true)
				return true;
		}
		return false;
	}

	public void addMapComponent(IStackType aStackType, String component,
			HashMap params) {
		for (int i = 0; i < fDelegateIndex; i++) {
			fDelegates[i].addMapComponent(aStackType, component, params);
		}

	}

	// passes the flag on to all boundary blame stack delegates
	public void setComponentMetricPropagateFlag(String aComponentName, int flag) {
		for (int i = 0; i < fDelegateIndex; i++) {
			if (fDelegates[i] instanceof IBoundaryBlameStack == true)
			 ((IBoundaryBlameStack)fDelegates[i]).setComponentMetricPropagateFlag(aComponentName, flag);
		}
	}

	@Override
	public String toString() {
		// The result starts with a space and adds one space before each delegate's text.
		String res = " ";
		for (int i = 0; i < fDelegateIndex; i++) {
			res += " " + fDelegates[i].toString();
		}
		return res;
	}

	public void directAddMapComponent(String aStackComponent, HashMap params) {
		//nothing
	}

	public void directRemoveMapComponent(String component,
			IComponentParameterCallback endCallback,
			IAppMapDecisionSupportBean.ICallBackOnSent callbackOnSent) {
		//nothing
	}

	public void directAddMapComponent(String aStackComponent, HashMap params,
			IAppMapDecisionSupportBean.ICallBackOnSent callbackOnSent) {
		//nothing

	}

	public void directRemoveMapComponent(String component,
			IComponentParameterCallback endCallback) {
		//nothing

	}

	/**
	 * Reset to false by reinitialize; otherwise changed only through the setter.
	 */
	private boolean fSamplingkSkipFlag = false;
	public boolean getSetSamplingSkipFlag() {
		return fSamplingkSkipFlag;
	}
	
	public void setSetSamplingSkipFlag(boolean flag) {
		fSamplingkSkipFlag = flag;
	}

}
