/*
 * Contract of a per-thread blame stack: tracers push and pop components on it, mark boundaries,
 * add map components and take snapshots. Most operations have do-nothing defaults, so a stack
 * implements only what it supports. Four methods have no default and must be written: getting a
 * snapshot, the two default-backend getters and setDefaultBackendComponent.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import java.util.HashMap;

public interface IBlameStack {
	default void IBlameStack_addComponent(String component) {}
	default void IBlameStack_addComponent(String component, String paramName, String paramValue) {}
	default void IBlameStack_addComponent(String component, IComponentParameterCallback extraParameters) {}
	default void IBlameStack_addExtraParameter(String paramName, String paramValue) {}
	BlameStackSnapshot IBlameStack_getSnapshot(String tracemessage);
	/**
	 * The default is "not empty", so ComponentTracer never replaces such a stack once it exists
	 * and never tears it down in removeComponent.
	 */
	default boolean IBlameStack_isEmpty() {
		return false;
	}
	default void IBlameStack_removeComponent(String tracemessage) {}
	default void IBlameStack_tearDown() {}
	default void addMapComponent(IStackType stackType, String component) {}
	default void addMapComponent(IStackType stackType, String component, String componentParamType, String paramValue) {}
	default void addMapComponent(IStackType stackType, String component, HashMap componentParams) {}
	default void addRootParameter(String key, String value) {}
	default void endBoundaryPopped(String handle) {}
	default void frontBoundaryPopped(String handle) {}
	String[] getDefaultBackendData();
	BlameStackSnapshot getDefaultBackendSnapshot();
	/**
	 * Defaults to false, so a stack that does not override it reports no head filtering.
	 */
	default boolean getHeadFilteringStatus() {
		return false;
	}
	default boolean hasFrontBoundary() {
		return false;
	}
	/**
	 * Default false and no counting, so noteBoundaryError has no effect on stacks that do not
	 * override it.
	 */
	default boolean noteBoundaryError() {
		return false;
	}
	default void popMapComponent(IStackType stackType, String component) {}
	default void removeMapComponent(IStackType stackType, String component) {}
	void setDefaultBackendComponent(String defaultDatabaseComponent, String nonDefaultDatabaseComponent);
	default void setEndBoundary(String backend) {}
	default void setFrontBoundary(String frontend) {}
	/**
	 * Default false, so ComponentTracer reports that the current trace should not be propagated.
	 */
	default boolean shouldCurrentTraceBePropagated() {
		return false;
	}
}
