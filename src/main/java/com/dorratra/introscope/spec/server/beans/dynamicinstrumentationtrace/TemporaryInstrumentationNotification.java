/*
 * Callback for temporary-instrumentation notifications, registered with a PostOffice against the
 * ITemporaryInstrumentationNotification interface. That interface class is looked up by name on
 * first construction and cached in a static field for later calls.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class TemporaryInstrumentationNotification extends Callback {
	
	private static final long serialVersionUID = -4194520052797711758L;
	
	public TemporaryInstrumentationNotification() {
		super();
	}
	
	public TemporaryInstrumentationNotification(PostOffice p, ITemporaryInstrumentationNotification cbk) throws ClassNotFoundException {
		super(p, getITemporaryInstrumentationNotificationClass(), cbk);
	}
	
	static Class iTemporaryInstrumentationNotificationClass;
	private static Class getITemporaryInstrumentationNotificationClass() {
		Class local = iTemporaryInstrumentationNotificationClass;
		if (local == null) {
			try {
				local = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ITemporaryInstrumentationNotification");
			} catch (ClassNotFoundException e) {
				// A missing interface is reported as an Error, because the lookup method declares
				// no checked exception.
				throw new NoClassDefFoundError(e.getMessage());
			}
			iTemporaryInstrumentationNotificationClass = local;
		}
		return local;
	}
	
}
