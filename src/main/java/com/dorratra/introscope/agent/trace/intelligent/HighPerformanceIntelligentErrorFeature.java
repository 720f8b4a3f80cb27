/*
 * Static helpers for the error path: fetching an error snapshot from a stack, marking invocation
 * data for error auto-tracing, and building an error message from an element's thrown exception.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.trace.IIntelligentInstrumentationStackElement;
import com.dorratra.introscope.agent.trace.IStackElement;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;

public class HighPerformanceIntelligentErrorFeature {
	
	/**
	 * Delegates to HighPerformanceIntelligentStackHelper with the arguments reordered: element,
	 * runnable, error, message, last child.
	 */
	public static TransactionComponentData fetchErrorSnapshot(IStackElement data, Runnable runnable,
            Throwable error, IIntelligentInstrumentationStackElement elementWithMTERTracer, String errorMessage,
            IIntelligentInstrumentationStackElement lastChildWithException)
    {
        return HighPerformanceIntelligentStackHelper.getErrorTransactionSnapshotFromStack(data, elementWithMTERTracer, runnable, error, errorMessage, lastChildWithException);
    }
	
	/**
	 * Only InvocationData stacks are marked, with reason "Error" and the component name at index
	 * 0; any other stack element is ignored.
	 */
	public static void triggerAutoTracingForError(IStackElement stackElement){
		// mark invocation data for error auto-tracing
        if (stackElement instanceof InvocationData){
			AutoTracingController.markForAutoTracing((InvocationData)stackElement, 
					"Error",
					((InvocationData)stackElement).getComponentNameAt(0));
		}
	}
	
	/**
	 * Prefixes the component name when one exists: component "Frontend" and an IOException "disk
	 * full" give "Frontend: java.io.IOException: disk full". With no thrown exception the result
	 * is null.
	 */
	public static String constructErrorMessage(IIntelligentInstrumentationStackElement errorElement) {
        String errorMessage = fetchErrorMessage(errorElement);
        if (errorMessage != null) {
            String componentName = errorElement.getComponentName();
            if (componentName != null) {
                errorMessage =  componentName + ": " + errorMessage;
            }
        }
        return errorMessage;
    }
	
	
    /**
     * A null exception message is concatenated as the text "null", so the result is never null
     * once an exception exists.
     */
    public static String fetchErrorMessage(IIntelligentInstrumentationStackElement errorElement) {
        String result = null;
        Throwable error = errorElement.getInvocationThrownException();
        if (error != null) {
            result = error.getClass().getName() + ": " + error.getMessage();
        }
        return result;
    }
}
