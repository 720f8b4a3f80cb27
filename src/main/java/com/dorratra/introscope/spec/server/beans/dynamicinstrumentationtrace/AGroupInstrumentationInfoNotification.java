/*
 * Base for handlers of group instrumentation info results: receiveResult forwards a result to the
 * subclass's executeOnResult only when it is a GroupInstrumentationInfoResult, and ignores null
 * and other types. getCharacterizingClass reports IGroupInstrumentationInfoNotification, which is
 * resolved by name once and cached in a static field.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.GroupInstrumentationInfoResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class AGroupInstrumentationInfoNotification extends ABaseDINotification implements IGroupInstrumentationInfoNotification
{
	final protected void receiveResult(DynamicInstrumentationResult result) throws ConnectionException
	{
		// The instanceof test alone already rejects null, so neither a null nor a foreign result
		// type reaches the cast.
		if(result != null && result instanceof GroupInstrumentationInfoResult)
		{
			this.executeOnResult((GroupInstrumentationInfoResult) result);
		}
	}

	public abstract void executeOnResult(GroupInstrumentationInfoResult result) throws ConnectionException;

	static Class characterizingClass;
	
	public Class getCharacterizingClass()
	{
		Class ret = characterizingClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IGroupInstrumentationInfoNotification");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			characterizingClass = ret;
		}
		return ret;
	}
}
