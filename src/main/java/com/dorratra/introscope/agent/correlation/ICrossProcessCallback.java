/*
 * A marker interface that adds nothing to the invocation data parameter callback it extends.
 */
package com.dorratra.introscope.agent.correlation;

import com.dorratra.introscope.agent.trace.IInvocationDataParameterCallback;

public interface ICrossProcessCallback extends IInvocationDataParameterCallback {
}
