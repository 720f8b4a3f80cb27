/*
 * Extends the basic method tracer with hooks that receive each argument by index, the return value
 * and the thrown exception of the traced call. EmptyMethodTracer implements every one of them as a
 * no-op.
 */
package com.dorratra.introscope.agent.trace;

/**
 * Method tracer that also receives the arguments, the return value and the thrown exception of the
 * traced call.
 */
public interface IParameterizedMethodTracer extends IMethodTracer {

	/**
	 * There is one overload per primitive type plus one for Object, so a primitive argument
	 * reaches the tracer without boxing; the static type of the value picks the overload.
	 */
	public void IParameterizedMethodTracer_setParameter(int index, boolean value);

	public void IParameterizedMethodTracer_setParameter(int index, byte value);

	public void IParameterizedMethodTracer_setParameter(int index, char value);

	public void IParameterizedMethodTracer_setParameter(int index, short value);

	public void IParameterizedMethodTracer_setParameter(int index, int value);

	public void IParameterizedMethodTracer_setParameter(int index, long value);

	public void IParameterizedMethodTracer_setParameter(int index, float value);

	public void IParameterizedMethodTracer_setParameter(int index, double value);

	public void IParameterizedMethodTracer_setParameter(int index, Object value);

	/**
	 * The return value overloads use the same split by type as the parameter overloads, again so
	 * primitives need no boxing.
	 */
	public void IParameterizedMethodTracer_setReturnValue(boolean value);

	public void IParameterizedMethodTracer_setReturnValue(byte value);

	public void IParameterizedMethodTracer_setReturnValue(char value);

	public void IParameterizedMethodTracer_setReturnValue(short value);

	public void IParameterizedMethodTracer_setReturnValue(int value);

	public void IParameterizedMethodTracer_setReturnValue(long value);

	public void IParameterizedMethodTracer_setReturnValue(float value);

	public void IParameterizedMethodTracer_setReturnValue(double value);

	public void IParameterizedMethodTracer_setReturnValue(Object value);

	/**
	 * The exception parameter is typed as Object, not Throwable.
	 */
	public void IParameterizedMethodTracer_setThrownException(Object exception);
}
