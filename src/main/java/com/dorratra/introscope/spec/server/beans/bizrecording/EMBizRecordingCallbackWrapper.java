/*
 * Wraps an IEMBizRecordingServiceCallback in a Callback bound to that interface's Class, passing
 * it with the PostOffice up to the Callback constructor. The interface Class is looked up by name
 * on first use and then kept in a static field.
 */
package com.dorratra.introscope.spec.server.beans.bizrecording;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class EMBizRecordingCallbackWrapper extends Callback
{
	static Class callbackInterfaceClass;
	public EMBizRecordingCallbackWrapper()
	{
	}
	
	public EMBizRecordingCallbackWrapper(PostOffice mainPO, IEMBizRecordingServiceCallback callback) throws ClassNotFoundException
	{
		super(mainPO, callbackInterface(), callback);
	}
	
	
	private static Class callbackInterface() {
		Class ret = callbackInterfaceClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.bizrecording.IEMBizRecordingServiceCallback");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			callbackInterfaceClass = ret;
		}
		return ret;
		
	}

}
