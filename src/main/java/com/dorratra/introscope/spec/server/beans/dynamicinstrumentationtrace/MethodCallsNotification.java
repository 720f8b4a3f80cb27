/*
 * Builds method-call notifications for dynamic instrumentation by handing BaseDINotification a
 * PostOffice, a callback and the IMethodCallsNotification interface class. That interface class
 * and the MethodCallsResult result class are each loaded by name on first use and kept in a static
 * field. getCloneInstance and getInstance both go through private constructors. Both turn any
 * ClassNotFoundException from construction into an undeclared throw through rethrowUnchecked.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class MethodCallsNotification extends BaseDINotification {
	
	private static final long serialVersionUID = -4194520052797711758L;
	
	public MethodCallsNotification() {
		super();
	}
	
	public MethodCallsNotification(PostOffice p, AMethodCallsNotification cbk) throws ClassNotFoundException {
		super(p, getIMethodCallsNotificationClass(), cbk);
	}

	private MethodCallsNotification(PostOffice p, ICallback cbk)
			throws ClassNotFoundException {
		super(p, getIMethodCallsNotificationClass(), cbk);
	}
	
	private MethodCallsNotification(PostOffice p, ABaseDINotification cbk)
			throws ClassNotFoundException {
		super(p, getIMethodCallsNotificationClass(), cbk);
	}
	
	/**
	 * Filled lazily by getIMethodCallsNotificationClass with no locking, so concurrent first calls
	 * may each run the lookup before one stores the result.
	 */
	static Class iMethodCallsNotificationClass;

	private static Class getIMethodCallsNotificationClass() {
		Class local = iMethodCallsNotificationClass;
		if (local == null) {
			try {
				local = Class
						.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IMethodCallsNotification");
			} catch (ClassNotFoundException e) {
				// The method declares no checked exception, so the failure becomes an Error; only
				// the message of the original exception is carried over.
				throw new NoClassDefFoundError(e.getMessage());
			}
			iMethodCallsNotificationClass = local;
		}
		return local;
	}
	
	public BaseDINotification getCloneInstance(PostOffice p, ICallback cbk) {
		try {
			return new MethodCallsNotification(p, cbk);
		}catch (ClassNotFoundException e) {
			// The return type lets this sit after throw, but rethrowUnchecked always throws the
			// original ClassNotFoundException itself.
			throw MethodCallsNotification.<RuntimeException>rethrowUnchecked(e);
		}
	}
	
	static Class methodCallsResultClass;
	public Class getResultType() {
		Class local = methodCallsResultClass;
		if (local == null) {
			try {
				local = Class.forName("com.dorratra.introscope.spec.agent.beans.dynamicinstrumentation.MethodCallsResult");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			methodCallsResultClass = local;
		}
		return local;
	}

	/**
	 * @param p the Post office to use
	 * @param cbk the callback to fill out
	 * @return the newly filled out callback
	 */
	public static MethodCallsNotification getInstance(PostOffice p, ABaseDINotification cbk) {
		try {
			return new MethodCallsNotification(p, cbk);
		}catch (ClassNotFoundException e) {
			throw MethodCallsNotification.<RuntimeException>rethrowUnchecked(e);
		}
	}

	// Rethrows a checked exception without declaring it.
	private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
		// The cast to T is erased at run time, so the checked exception leaves the method without
		// being wrapped or declared.
		throw (T) thrown;
	}
}
