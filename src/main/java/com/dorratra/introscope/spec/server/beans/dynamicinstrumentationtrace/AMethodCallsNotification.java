/*
 * Base for handlers of method-call results: receiveResult hands a MethodCallsResult to the
 * subclass's executeOnResult and silently ignores every other result, null included.
 * getCharacterizingClass answers IMethodCallsNotification, which is found by name on first call
 * and cached statically.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AMethodCallsNotification extends ABaseDINotification implements IMethodCallsNotification
{

	final protected void receiveResult(DynamicInstrumentationResult result) throws ConnectionException
	{
		// A null result fails instanceof too, so only a real MethodCallsResult gets cast and
		// passed on.
		if(result != null && result instanceof MethodCallsResult)
		{
			this.executeOnResult((MethodCallsResult) result);
		}
	}

	public abstract void executeOnResult(MethodCallsResult result) throws ConnectionException;

	static Class characterizingClass;
	
	public Class getCharacterizingClass()
	{
		Class ret = characterizingClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IMethodCallsNotification");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			characterizingClass = ret;
		}
		return ret;
	}
	

}
