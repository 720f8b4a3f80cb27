/*
 * Wraps a business transaction update callback in a messaging Callback tied to a post office,
 * passing the callback's interface class, found by name on first use and kept in a static field.
 */
package com.dorratra.apm.spec.tess.beans.bizdefinition;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class BizTransactionUpdatesCallbackWrapper extends Callback
{
	static Class interfaceClass;

	public BizTransactionUpdatesCallbackWrapper()
	{
		super();
	}

	public BizTransactionUpdatesCallbackWrapper(PostOffice po, 
		      IBizTransactionUpdatesCallback btCallback) throws ClassNotFoundException
	{                 
		super(po,loadInterfaceClass(),btCallback);
	}

	private static Class loadInterfaceClass() {
		// On a lookup failure, ClassNotFoundException is turned into NoClassDefFoundError, and
		// concurrent first calls may each perform the lookup before the field is set.
		Class c = interfaceClass;
		if (c == null) {
			try {
				c = Class.forName("com.dorratra.apm.spec.tess.beans.bizdefinition.IBizTransactionUpdatesCallback");
			} catch(ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			interfaceClass = c;
		}
		return c;
	}
}
