/*
 * Implements the blame stack contract as a stateless do-nothing: every add, remove, boundary and
 * map call is ignored, and every query answers as if the stack were empty. One shared instance is
 * handed out by getInstance, which works because there is no per-instance state to keep apart.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;

import java.util.HashMap;

public final class NullBlameStack implements IBlameStack
{
	/**
	 * Created once when the class loads; having no instance fields, it can be handed to any number
	 * of callers.
	 */
	private static final NullBlameStack	sInstance = new NullBlameStack();

	public static NullBlameStack getInstance()
	{
		return sInstance;
	}
	
	/**
	 * 
	 * @see IBlameStack#IBlameStack_addComponent(String)
	 */
	public void IBlameStack_addComponent(final String component)
	{
	}
	
	/**
	 * 
	 * @see IBlameStack#IBlameStack_addComponent(String, String, String)
	 */
	public void IBlameStack_addComponent(
		final String component,
		final String paramName,
		final String paramValue)
	{
	}
	
	/**
	 * 
	 * @see IBlameStack#IBlameStack_addComponent(String, IComponentParameterCallback)
	 */
	public void IBlameStack_addComponent(
		final String component,
		final IComponentParameterCallback callback)
	{
	}
	
	
	public void IBlameStack_addExtraParameter(String paramName,
			String paramValue) 
	{
	}

	/**
	 * 
	 * @see IBlameStack#IBlameStack_removeComponent(String)
	 */
	public void IBlameStack_removeComponent(final String component)
	{
	}
	
	/**
	 * @see IBlameStack#IBlameStack_getSnapshot(String)
	 */
	public BlameStackSnapshot IBlameStack_getSnapshot(final String rootComponent)
	{
		// Returns the shared empty snapshot constant for any root component, never null.
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}

	/**
	 * @see IBlameStack#IBlameStack_isEmpty()
	 */
	public boolean IBlameStack_isEmpty()
	{
		// Always empty, matching the empty snapshot above.
		return true;
	}

	/**
	 * @see IBlameStack#IBlameStack_tearDown()
	 */
	public void IBlameStack_tearDown()
	{
	}

	public void setEndBoundary(String finalComponent) {
	}

	public void setFrontBoundary(String newComponent) {
	}

	/**
	 * No boundary is ever recorded, so this and the boundary error query both answer false.
	 */
	public boolean hasFrontBoundary() {
		return false;
	}

	public boolean noteBoundaryError() {	
		return false;
	}
	
	/**
	 * Unlike the snapshot methods, this returns null rather than an empty value, so callers must
	 * check for it.
	 */
	public String[] getDefaultBackendData()
	{
		return null;
	}

	public void setDefaultBackendComponent(String componentToReplace,
			String backendComponent) 
	{
	}

	public BlameStackSnapshot getDefaultBackendSnapshot() 
	{
		return BlameStackSnapshot.kEmptyBlameStackSnapshot;
	}

	public void addRootParameter( final String key, final String value)
	{		
	}

	public void endBoundaryPopped(String component) 
	{		
	}

	public void frontBoundaryPopped(String component) 
	{		
	}

	public void addMapComponent(IStackType stackType, String component) 
	{	
	}
	
	public void removeMapComponent(IStackType stackType, String component) 
	{	
	}

	public boolean getHeadFilteringStatus() {
		return false;
	}
	
	/**
	 * Reports false for both head filtering and propagation, so nothing is passed on from this
	 * stack.
	 */
	public boolean shouldCurrentTraceBePropagated() {	
		return false;
	}

	public void addMapComponent(IStackType type, String component, String paramName, String paramVal){	
	}

	public void addMapComponent(IStackType type, String component, HashMap params){	
	}

	public String toString() {
		return null;
	}
	
	public void popMapComponent(IStackType stackType, String component) {
	}


}
