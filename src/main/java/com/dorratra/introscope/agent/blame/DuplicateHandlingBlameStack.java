/*
 * Sits in front of another blame stack and collapses back-to-back pushes of the same component
 * into a single delegate push. It keeps its own array of elements, each holding a component name
 * and a repeat count. Push compares the new component with the top element and either raises its
 * count or adds a new element and forwards the add. Removal runs in reverse: it lowers the top
 * count and pops and forwards only when the count reaches zero, so the delegate sees one add and
 * one remove per run. Every other call passes straight through to the delegate.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.wilyassert.Assertion;

import java.util.HashMap;

public final class DuplicateHandlingBlameStack implements IBoundaryBlameStack, IBlameStack
{
	/**
	 * Receives only the first add and the last remove of each run of repeats, plus every call that
	 * is not an add or remove.
	 */
	private final IBlameStack fDelegate;

	/**
	 * Count of live entries; slots at or above it may still hold old elements, which push
	 * overwrites.
	 */
	private int fComponentStackSize	= 0;
	/**
	 * Starts with 50 slots and is replaced by a doubled copy when full; it never shrinks.
	 */
	private DuplicateHandlingStackElement[] fComponentStack;

	public DuplicateHandlingBlameStack( IBlameStack delegate)
	{
		fComponentStack	= new DuplicateHandlingStackElement[50];
		fDelegate = delegate;
	}

	private IBlameStack getDelegate()
	{
		return	fDelegate;
	}

	/**
	 * Only a change of component reaches the delegate: adding A, A, B sends A then B on, leaving A
	 * with count 2 under B with count 1. The two overloads below follow the same rule, so their
	 * parameters or callback are dropped for a repeated component.
	 */
	public void IBlameStack_addComponent( final String component)
	{
		if (push( component))
		{
			getDelegate().IBlameStack_addComponent( component);
		}
	}

	public void IBlameStack_addComponent( final String component, final String paramName, final String paramValue)
	{
		if (push( component))
		{
			getDelegate().IBlameStack_addComponent( component, paramName, paramValue);
		}
	}

	public void IBlameStack_addComponent( final String component, final IComponentParameterCallback callback)
	{
		if (push( component))
		{
			getDelegate().IBlameStack_addComponent( component, callback);
		}
	}

	public void IBlameStack_addExtraParameter( final String paramName, final String paramValue) 
	{
		getDelegate().IBlameStack_addExtraParameter(paramName, paramValue);		
	}
	
	/**
	 * Works on the top element only; the argument is used just for the forwarded call. With A at
	 * count 2 on top, the first remove lowers the count to 1 and is swallowed, and the second pops
	 * A and reaches the delegate. On an empty local stack the call is dropped.
	 */
	public void IBlameStack_removeComponent( final String component)
	{
		if (componentStackIsNotEmpty())
		{
			Assertion.wilyAssert( fComponentStack[fComponentStackSize - 1] != null );
			if (!fComponentStack[fComponentStackSize - 1].checkRemoveDuplicate())
			{
				--fComponentStackSize;
				getDelegate().IBlameStack_removeComponent( component);
			}
		}
	}

	private boolean componentStackIsNotEmpty() 
	{
		if (fComponentStackSize != 0)
		{
			return true;
		}
		return false;
	}

	public BlameStackSnapshot IBlameStack_getSnapshot( final String rootComponent)
	{
		return getDelegate().IBlameStack_getSnapshot( rootComponent);
	}

	public boolean IBlameStack_isEmpty() {
		return getDelegate().IBlameStack_isEmpty();
	}
	
	/**
	 * The delegate is torn down first, then the local entries are discarded by zeroing the size,
	 * so the next push starts a fresh run.
	 */
	public void IBlameStack_tearDown()
	{
		getDelegate().IBlameStack_tearDown();
		fComponentStackSize	= 0;
	}

	public void setEndBoundary(String finalComponent) {
		fDelegate.setEndBoundary(finalComponent);
	}

	public void setFrontBoundary(String newComponent) {
		fDelegate.setFrontBoundary(newComponent);
	}

	public boolean hasFrontBoundary() {
		return fDelegate.hasFrontBoundary();
	}

	public boolean noteBoundaryError() {
		
		return fDelegate.noteBoundaryError();
	}

	/**
	 * Returns true when a new element was pushed, telling the caller to forward the add, and false
	 * when the top element absorbed it as a repeat.
	 */
	private boolean push( final String component)
	{
		boolean handledDuplicate	= false;

		if (componentStackIsNotEmpty())
		{
			final DuplicateHandlingStackElement stackElement	= fComponentStack[fComponentStackSize - 1];
			handledDuplicate = stackElement.checkDuplicate( component);
		}

		if (!handledDuplicate)
		{
			// Grows before storing so the write index always lies inside the array.
			if (fComponentStackSize == fComponentStack.length)
			{
				fComponentStack	= resize( fComponentStack);
			}
			fComponentStack[fComponentStackSize]	= new DuplicateHandlingStackElement( component);
			++fComponentStackSize;
		}

		return !handledDuplicate;
	}

	/**
	 * Doubles the current length, e.g. 50 to 100 on the 51st distinct entry, and copies every
	 * existing slot across.
	 */
	private DuplicateHandlingStackElement[] resize( final DuplicateHandlingStackElement[] componentStack)
	{
		final int newSize	= fComponentStack.length * 2;
		final DuplicateHandlingStackElement[] newStack	= new DuplicateHandlingStackElement[newSize];
		
		System.arraycopy( fComponentStack, 0, newStack, 0, fComponentStack.length);

		return	newStack;
	}

	private static final class DuplicateHandlingStackElement
	{
		public int fCount;
		public String fComponent;

		public DuplicateHandlingStackElement( final String component)
		{
			setNewComponent( component);
		}

		/**
		 * Calls equals on the stored name, so that name must be non-null; a null argument simply
		 * does not match.
		 */
		final boolean checkDuplicate( final String component)
		{
			if (getComponent().equals( component))
			{
				++fCount;
				return true;
			}
			return false;
		}

		/**
		 * Pre-decrements: returns true while repeats remain, and false when the count falls from 1
		 * to 0, meaning the element must be popped.
		 */
		final boolean checkRemoveDuplicate()
		{
			if (--fCount > 0)
			{
				return true;
			}
			return false;
		}

		final void setNewComponent( final String component)
		{
			fComponent	= component;
			fCount		= 1;
		}

		final String getComponent()
		{
			return fComponent;
		}

		final boolean hasDuplicate()
		{
			if (fCount > 1)
			{
				return true;
			}
			return false;
		}

	}

	public String toString()
	{
		return new StringBuilder()
			.append( "[DuplicateHandlingBlameStack: delgate=")
			.append( fDelegate)
			.append( "]")
			.toString();
	}
	
	public IBlameStack debug_getDelegate()
	{
		return getDelegate();
	}

	public String[] getDefaultBackendData() 
	{
		return fDelegate.getDefaultBackendData();
	}

	public void setDefaultBackendComponent(String componentToReplace,
			String backendComponent) 
	{
		fDelegate.setDefaultBackendComponent(componentToReplace, backendComponent);
	}

	public BlameStackSnapshot getDefaultBackendSnapshot() 
	{
		return fDelegate.getDefaultBackendSnapshot();
	}

	public void addRootParameter( final String key, final String value)
	{
		fDelegate.addRootParameter(key, value);
	}

	public void endBoundaryPopped(String component) 
	{
		fDelegate.endBoundaryPopped(component);		
	}

	public void frontBoundaryPopped(String component) 
	{
		fDelegate.frontBoundaryPopped(component);		
	}

	public void addMapComponent( final IStackType stackType, final String component) 
	{
		fDelegate.addMapComponent(stackType, component);

	}

	public void removeMapComponent( final IStackType stackType, final String component) 
	{
		fDelegate.removeMapComponent(stackType, component);
		
	}

	public boolean getHeadFilteringStatus() 
	{
		return fDelegate.getHeadFilteringStatus();
	}

	public boolean shouldCurrentTraceBePropagated() 
	{
		return fDelegate.shouldCurrentTraceBePropagated();
	}

	public void addMapComponent(IStackType type, String component, String paramName, String paramVal) 
	{
		fDelegate.addMapComponent(type, component, paramName, paramVal);
	}

	public void addMapComponent(IStackType type, String component, HashMap params) 
	{
		fDelegate.addMapComponent(type, component, params);
	}

	/**
	 * Forwarded only when the delegate is also a boundary stack; otherwise the call has no effect.
	 */
	public void setComponentMetricPropagateFlag(String benchmarkComponentName, int propagationFlag) 
	{
		if( fDelegate instanceof IBoundaryBlameStack ) {
			((IBoundaryBlameStack)fDelegate).setComponentMetricPropagateFlag(benchmarkComponentName, propagationFlag);
		}
	}
	
	public void popMapComponent(IStackType stackType, String component) {	
	}	

}
