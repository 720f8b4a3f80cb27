/*
 * Base for handlers of instrumentation info results: receiveResult casts and forwards only
 * InstrumentationInfoResult instances to executeOnResult, and any other or null result produces no
 * call. getCharacterizingClass returns IInstrumentationInfoNotification, which is loaded by name
 * the first time and kept in a static field.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.InstrumentationInfoResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AInstrumentationInfoNotification extends ABaseDINotification implements IInstrumentationInfoNotification
{
	final protected void receiveResult(DynamicInstrumentationResult result) throws ConnectionException
	{
		// Because instanceof yields false for null, the cast below can't fail, and mismatched
		// results are dropped.
		if(result != null && result instanceof InstrumentationInfoResult)
		{
			this.executeOnResult((InstrumentationInfoResult) result);
		}
	}

	public abstract void executeOnResult(InstrumentationInfoResult result) throws ConnectionException;

	static Class characterizingClass;
	
	public Class getCharacterizingClass()
	{
		Class ret = characterizingClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IInstrumentationInfoNotification");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			characterizingClass = ret;
		}
		return ret;
	}

}
