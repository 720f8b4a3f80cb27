/*
 * Callback interface with two outcomes per candidate class: a completed redefinition, or an
 * unsupported operation that carries the exception, the class and its bytes.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.UnsupportedDIOperationException;

import java.io.ByteArrayInputStream;

/**
 * Told about each class a redefinition request handled.
 */
public interface IClassRedefinitionCallback {

	void executeOnRedefinition(Class redefinedClass, ByteArrayInputStream classData);

	void executeOnUnsupportedOperation(UnsupportedDIOperationException cause, Class candidateClass, ByteArrayInputStream classData);
}
