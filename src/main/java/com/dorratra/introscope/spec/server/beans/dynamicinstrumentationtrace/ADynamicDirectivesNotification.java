/*
 * Base for handlers of dynamic directives results: receiveResult passes only non-null
 * DynamicDirectivesResult instances to the subclass's executeOnResult and does nothing with any
 * other result. getCharacterizingClass reports IDynamicDirectivesNotification, which is looked up
 * by name on the first call and then kept in a static field.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicDirectivesResult;
import com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.DynamicInstrumentationResult;
import com.dorratra.isengard.messageprimitives.ConnectionException;

public abstract class ADynamicDirectivesNotification extends ABaseDINotification implements IDynamicDirectivesNotification
{
	final protected void receiveResult(DynamicInstrumentationResult result) throws ConnectionException
	{
		// instanceof is already false for null, so a null or differently typed result is skipped
		// without an error.
		if(result != null && result instanceof DynamicDirectivesResult)
		{
			this.executeOnResult((DynamicDirectivesResult) result);
		}
	}

	public abstract void executeOnResult(DynamicDirectivesResult result) throws ConnectionException;

	static Class characterizingClass;
	
	public Class getCharacterizingClass()
	{
		Class ret = characterizingClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicDirectivesNotification");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			characterizingClass = ret;
		}
		return ret;
	}

}
