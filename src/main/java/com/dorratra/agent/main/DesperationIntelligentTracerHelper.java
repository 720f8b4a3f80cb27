package com.dorratra.agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.trace.IWallClockDelegate;
import com.dorratra.introscope.spec.agent.beans.autotracing.IAutoTracingTrigger;

import java.util.ArrayList;

public class DesperationIntelligentTracerHelper implements IIntelligentInstrumentationTracerHelper
{
  /**
   * Single shared no-op tracer, handed out by every lookup here and returned as the fallback by
   * the shim's entry points.
   */
  public static final DesperationTracer kDesperationTracer = new DesperationTracer();
  /**
   * Final, so it must be assigned exactly once; the static block at the end of the class does
   * that.
   */
  static final String[] kEmptyString;

  /**
   * This overload is not declared by the interface; it still returns the shared tracer whatever
   * the arguments.
   */
  public IMethodTracer getIntelligentInstrumentationTracer(int a_index, String a_bytecodeContainingPackage, String a_classname, String methodName, Object a_uninstrumentedObject, String a_packageCurrentMetricString) {
    return kDesperationTracer;
  }
  public IMethodTracer getIntelligentInstrumentationTracer(int a_index, String a_bytecodeContainingPackage, String a_classname, String methodName, Object a_uninstrumentedObject, String a_packageCurrentMetricString, boolean a_deduceParams, IParameterizedMethodTracer a_parameterizedMethodTracer) {
    return kDesperationTracer;
  }

  public IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int index, String methodName, String className, String methodSignature) {
    return kDesperationTracer;
  }

  /**
   * Returns a new zero-length array on each call, so callers get an empty result rather than null.
   */
  public String[] getIntelligentInstrumentationInfoForSequentialHashCode(int hashcode) {
    return new String[0];
  }

  public IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int index) {
    return kDesperationTracer;
  }

  public IMethodTracer getIntelligentInstrumentationTracer(IMethodTracer a_dummyMethodTracer) {
    return kDesperationTracer;
  }

  /**
   * No method is reported as instrumented, for any name.
   */
  public boolean isMethodInstrumented(String className, String assoc, String methodName) {
    return false;
  }

  /**
   * Returns null, not an empty array; callers that use the metadata must check for null.
   */
  public short[] getMethodMetadata(String className, String assoc, String methodName) {
    return null;
  }

  /**
   * -1 means no deep-instrumentation id, whatever strings are passed.
   */
  public int getDeepInstrumentationId(String str1, String str2, String str3, String str4) {
    return -1;
  }

  public void resetDeepInstrumentationParameter()
  {
  }

  public void updateMethodScoreAndState(String methodClass, String probeClass, String methodName, short score, short state)
  {
  }

  public IMethodTracer getIntelligentInstrumentationTracerForIntelligentShim(int hashCode, IWallClockDelegate aWallClockDelegate) {
    return kDesperationTracer;
  }

  public void markMethodAsFrontendCandidate(int aProbeIndex, String metadataString) {
  }

  public void markMethodAsPseudoFrontendAndPersist(int aProbeIndex, String metadataString) {
  }

  public void setEntryPointStateForMethod(int aProbeIndex, String newState) {
  }

  public boolean isMethodInState(String composedBCI, String methodName, String methodDescriptor) {
    return false;
  }

  /**
   * Returns null rather than an empty list.
   */
  public ArrayList getMatchingMethods(String methodRegex, String classRegex, Class[] allClassesInVM) {
    return null;
  }

  public boolean areMatchingMethodsTraced(String methodRegex, String classRegex, Class[] allClassesInVm) {
    return false;
  }

  /**
   * Returns null; no class list is collected.
   */
  public Class[] getAllClassesInVm() {
    return null;
  }

  public void scheduleRedefinition(ArrayList list) {
  }

  /**
   * false tells the caller the triggers were not installed; the clear methods below return false
   * in the same way.
   */
  public boolean setAutoTracingTriggers(IAutoTracingTrigger[] triggers, String metricPrefix) {
    return false;
  }

  public boolean clearAutoTracingTriggers(IAutoTracingTrigger[] triggers, String metricPrefix) {
    return false;
  }

  public boolean clearAllAutoTracingTriggers() {
    return false;
  }

  public void removeBadPseudoFrontend(String methodClass, String methodMetaData, String methodName) {
  }

  public void setDeepTracingStatus(boolean status) {
  }

  public void setEntryPointStateForMethod(String methodClass, String methodMetaData, String methodName, String state) {
  }

  static
  {
    kEmptyString = new String[0];
  }
}
