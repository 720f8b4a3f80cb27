/*
 * Abstract handler base whose getCharacterizingClass returns IDynamicInstrumentationNotification.
 * That Class is loaded by name on first call and cached in a static field, and a failed lookup is
 * thrown as NoClassDefFoundError.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

public abstract class ADynamicInstrumentationNotification extends ABaseDINotification implements IDynamicInstrumentationNotification
{

	static Class characterizingClass;
	
	public Class getCharacterizingClass()
	{
		Class ret = characterizingClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IDynamicInstrumentationNotification");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			characterizingClass = ret;
		}
		return ret;
	}
}
