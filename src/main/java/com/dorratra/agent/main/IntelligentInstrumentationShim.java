/*
 * Static entry points that instrumented code calls to get a method tracer. Each call reads the
 * current helper from the singleton's volatile field and asks it for a tracer. Any failure other
 * than ThreadDeath prints a stack trace and returns the shared no-op tracer, so the caller always
 * gets a tracer back. setHelper swaps in a different helper at runtime, and calls made after the
 * swap use the new one.
 */
package com.dorratra.agent.main;

import com.dorratra.introscope.agent.trace.IMethodTracer;

public class IntelligentInstrumentationShim
{
  private static final IntelligentInstrumentationShim kInstance = new IntelligentInstrumentationShim();
  /**
   * Public shared no-op helper; it is a separate instance from the one kHelper starts with.
   */
  public static final DesperationIntelligentTracerHelper kDesperationHelper = new DesperationIntelligentTracerHelper();

  /**
   * volatile so a helper installed by setHelper on one thread is seen by entry points running on
   * other threads.
   */
  private volatile IIntelligentInstrumentationTracerHelper kHelper = new DesperationIntelligentTracerHelper();

  public static final IMethodTracer ProbeBuilderEntryPoint_loadIntelligentInstrumentationTracer(int a_hashcode) {
  try
  {
    IIntelligentInstrumentationTracerHelper helper = kInstance.kHelper;
    IMethodTracer result = helper.getIntelligentInstrumentationTracerForIntelligentShim(a_hashcode);
    return result;
  } catch (ThreadDeath death) {
    // ThreadDeath is rethrown so that stopping a thread is not absorbed by the fallback.
    throw death; } catch (Throwable t) {
    // any other failure falls back to the no-op tracer
    try {
      // Printing is wrapped in its own try because a failure while printing must not prevent the
      // fallback return.
      t.printStackTrace();
    } catch (ThreadDeath death2) {
      throw death2; } catch (Throwable ignored) {
    }
    return DesperationIntelligentTracerHelper.kDesperationTracer;
  }
  }

  public static final IMethodTracer ProbeBuilderEntryPoint_loadIntelligentInstrumentationTracer(int index, String tracerClass, String methodName, String methodSignature, Object ignore, String delimitedStackLabel)
  {
    try {
      IIntelligentInstrumentationTracerHelper helper = getInstance().getHelper();
      IMethodTracer result = helper.getIntelligentInstrumentationTracerForIntelligentShim(index, tracerClass, methodName, methodSignature);
      // Tracers from this entry point are started before they are returned; if startTrace throws,
      // the caller gets the no-op tracer instead.
      result.IMethodTracer_startTrace();
      return result;
    } catch (ThreadDeath death) {
      throw death; } catch (Throwable t) {
      try {
        t.printStackTrace();
      } catch (ThreadDeath death2) {
        throw death2; } catch (Throwable ignored) {
      }
      return DesperationIntelligentTracerHelper.kDesperationTracer;
    }
  }

  private final IIntelligentInstrumentationTracerHelper getHelper()
  {
    return this.kHelper;
  }

  /**
   * No null check: with a null helper, each entry point hits a NullPointerException, prints it,
   * and returns the no-op tracer.
   */
  public void setHelper(IIntelligentInstrumentationTracerHelper helper)
  {
    this.kHelper = helper;
  }

  public static final IntelligentInstrumentationShim getInstance()
  {
    return kInstance;
  }
}
