/*
 * A tracer that accepts every tracing callback and does nothing with it. Start and finish calls,
 * parameter values, return values and thrown exceptions are all discarded. Queries answer false or
 * null. Instrumented code can therefore call it at any point without checks and without effects,
 * which is why the helper and the shim hand it out when no real tracer is available.
 */
package com.dorratra.agent.main;

import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationMethodTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

public class DesperationTracer
implements IParameterizedMethodTracer, IIntelligentInstrumentationMethodTracer
{
  /**
   * Package-private, so only classes in this package can create instances.
   */
  DesperationTracer()
  {
  }

  /**
   * Shared instance typed as the parameterized tracer interface;
   * DesperationIntelligentTracerHelper builds and shares its own separate instance.
   */
  static final IParameterizedMethodTracer kInstance = new DesperationTracer();

  /**
   * Empty, so a start/finish pair on this tracer has no effect beyond the method calls.
   */
  public final void IMethodTracer_finishTrace()
  {
  }

  public final void IMethodTracer_setInvocationObject(Object invocationObject)
  {
  }

  public final void IMethodTracer_startTrace()
  {
  }

  /**
   * One setParameter overload exists for each primitive type plus Object, so a caller can pass any
   * argument type directly; every overload discards the value.
   */
  public final void IParameterizedMethodTracer_setParameter(int parameterIndex, byte parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int parameterIndex, char parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int parameterIndex, double parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int parameterIndex, float parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int parameterIndex, int parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int parameterIndex, long parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int parameterIndex, short parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int parameterIndex, boolean parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setParameter(int parameterIndex, Object parameterValue)
  {
  }

  /**
   * setReturnValue has the same set of overloads as setParameter, and each one ignores its value.
   */
  public final void IParameterizedMethodTracer_setReturnValue(byte parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(char parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(double parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(float parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(int parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(long parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(short parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(boolean parameterValue)
  {
  }

  public final void IParameterizedMethodTracer_setReturnValue(Object parameterValue)
  {
  }

  /**
   * The exception object is dropped; nothing is recorded and nothing is rethrown.
   */
  public final void IParameterizedMethodTracer_setThrownException(Object parameterValue)
  {
  }

  public void IMethodTracer_startTrace(IMethodTracer tracer)
  {
  }

  public void IIntelligentInstrumentationMethodTracer_setThrownException(Object throwable)
  {
  }

  public void IIntelligentInstrumentationMethodTracer_setThrownException(Object throwable, IMethodTracer tracer)
  {
  }

  /**
   * Returns null, so there is never an exception element to report.
   */
  public Object IIntelligentInstrumentationMethodTracer_getExceptionElement() {
    return null;
  }

  public void IMethodTracer_finishTrace(IMethodTracer methodTracer) {
  }

  /**
   * Reports that stubbing is off; the setter below does not change this answer.
   */
  public boolean IMethodTracer_shouldStub() {
    return false;
  }

  public void IMethodTracer_setShouldStub(boolean shouldStub) {
  }

  public void IMethodTracer_setReentrancyOverwrite(boolean bool) {
  }

  public void IMethodTracer_finishTrace(int d) {
  }
}
