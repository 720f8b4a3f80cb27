/*
 * Contract for the object that supplies method tracers to instrumented code and tracks per-method
 * instrumentation state. IntelligentInstrumentationShim keeps one implementation in a volatile
 * field and asks it for tracers by index or by hash code. The other methods query or change method
 * state, auto-tracing triggers and deep-tracing settings. DesperationIntelligentTracerHelper is
 * the implementation used by default and as the fallback.
 */
package com.dorratra.agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTrigger;

import java.util.ArrayList;

public abstract interface IIntelligentInstrumentationTracerHelper
{
  /**
   * The no-op implementation returns its shared tracer for any arguments, including the boolean
   * and the parameterized tracer.
   */
  public abstract IMethodTracer getIntelligentInstrumentationTracer(int paramInt, String paramString1, String paramString2, String paramString3, Object paramObject, String paramString4, boolean paramBoolean, IParameterizedMethodTracer paramIParameterizedMethodTracer);

  public abstract IMethodTracer getIntelligentInstrumentationTracer(IMethodTracer paramIMethodTracer);

  /**
   * Called by the shim's six-argument entry point with an index, a tracer class name, a method
   * name and a signature; the shim calls startTrace on the result before returning it.
   */
  public abstract IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int paramInt, String paramString1, String paramString2, String paramString3);

  /**
   * Called by the shim's single-int entry point with a hash code; the shim returns the result
   * without starting it.
   */
  public abstract IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int paramInt);

  /**
   * Same lookup by int, with an extra wall-clock delegate argument.
   */
  public abstract IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int paramInt, IWallClockDelegate paramIWallClockDelegate);

  public abstract String[] getIntelligentInstrumentationInfoForSequentialHashCode(int paramInt);

  public abstract boolean isMethodInstrumented(String paramString1, String paramString2, String paramString3);

  /**
   * The no-op implementation returns null here, so callers must handle a null array.
   */
  public abstract short[] getMethodMetadata(String paramString1, String paramString2, String paramString3);

  public abstract void updateMethodScoreAndState(String paramString1, String paramString2, String paramString3, short paramShort1, short paramShort2);

  public abstract void markMethodAsFrontendCandidate(int paramInt, String paramString);

  public abstract void markMethodAsPseudoFrontendAndPersist(int paramInt, String paramString);

  public abstract void setEntryPointStateForMethod(int paramInt, String paramString);

  public abstract void setEntryPointStateForMethod(String paramString1, String paramString2, String paramString3, String paramString4);

  public abstract void removeBadPseudoFrontend(String paramString1, String paramString2, String paramString3);

  public abstract boolean isMethodInState(String paramString1, String paramString2, String paramString3);

  /**
   * Raw ArrayList with no element type; the no-op implementation returns null.
   */
  public abstract ArrayList getMatchingMethods(String paramString1, String paramString2, Class[] paramArrayOfClass);

  public abstract boolean areMatchingMethodsTraced(String paramString1, String paramString2, Class[] paramArrayOfClass);

  public abstract Class[] getAllClassesInVm();

  public abstract void scheduleRedefinition(ArrayList paramArrayList);

  /**
   * The boolean tells whether the triggers were applied; the no-op implementation always returns
   * false.
   */
  public abstract boolean setAutoTracingTriggers(IAutoTracingTrigger[] paramArrayOfIAutoTracingTrigger, String paramString);

  public abstract boolean clearAutoTracingTriggers(IAutoTracingTrigger[] paramArrayOfIAutoTracingTrigger, String paramString);

  public abstract boolean clearAllAutoTracingTriggers();

  /**
   * The no-op implementation returns -1 for any four strings.
   */
  public abstract int getDeepInstrumentationId(String paramString1, String paramString2, String paramString3, String paramString4);

  public abstract void resetDeepInstrumentationParameter();

  public abstract void setDeepTracingStatus(boolean paramBoolean);
}
