/*
 * Fills every hook of the parameterized tracer interface with a no-op, so it can be used wherever
 * a tracer is required but nothing should be measured.
 */
package com.dorratra.introscope.agent.trace;

/**
 * Tracer that records nothing. One instance is shared by all threads, so it keeps no state: it
 * never asks to stub and ignores every value given to it.
 */
public class EmptyMethodTracer implements IParameterizedMethodTracer {

	public EmptyMethodTracer() {
	}

	/**
	 * Start and finish touch nothing, so calls in any order or count leave no trace behind.
	 */
	public void IMethodTracer_startTrace() {
	}

	public void IMethodTracer_setInvocationObject(Object invocationObject) {
	}

	public void IMethodTracer_finishTrace() {
	}

	/**
	 * A constant answer, not a stored flag, is what lets the single shared instance ignore
	 * setShouldStub.
	 */
	public boolean IMethodTracer_shouldStub() {
		return false;
	}

	public void IMethodTracer_setShouldStub(boolean flag) {
	}

	/**
	 * The reentrancy override is dropped as well, so reentrant calls behave exactly like first
	 * ones.
	 */
	public void IMethodTracer_setReentrancyOverwrite(boolean override) {
	}

	/**
	 * The nine setParameter overloads, one per primitive type plus Object, let a primitive
	 * argument arrive without boxing; each one discards it.
	 */
	public void IParameterizedMethodTracer_setParameter(int index, boolean value) {
	}

	public void IParameterizedMethodTracer_setParameter(int index, byte value) {
	}

	public void IParameterizedMethodTracer_setParameter(int index, char value) {
	}

	public void IParameterizedMethodTracer_setParameter(int index, short value) {
	}

	public void IParameterizedMethodTracer_setParameter(int index, int value) {
	}

	public void IParameterizedMethodTracer_setParameter(int index, long value) {
	}

	public void IParameterizedMethodTracer_setParameter(int index, float value) {
	}

	public void IParameterizedMethodTracer_setParameter(int index, double value) {
	}

	public void IParameterizedMethodTracer_setParameter(int index, Object value) {
	}

	/**
	 * The return value overloads follow the same split by type and also discard their value.
	 */
	public void IParameterizedMethodTracer_setReturnValue(boolean value) {
	}

	public void IParameterizedMethodTracer_setReturnValue(byte value) {
	}

	public void IParameterizedMethodTracer_setReturnValue(char value) {
	}

	public void IParameterizedMethodTracer_setReturnValue(short value) {
	}

	public void IParameterizedMethodTracer_setReturnValue(int value) {
	}

	public void IParameterizedMethodTracer_setReturnValue(long value) {
	}

	public void IParameterizedMethodTracer_setReturnValue(float value) {
	}

	public void IParameterizedMethodTracer_setReturnValue(double value) {
	}

	public void IParameterizedMethodTracer_setReturnValue(Object value) {
	}

	/**
	 * The exception arrives typed as Object and is discarded like everything else.
	 */
	public void IParameterizedMethodTracer_setThrownException(Object exception) {
	}
}
