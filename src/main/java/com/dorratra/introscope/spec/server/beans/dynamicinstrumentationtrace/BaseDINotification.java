/*
 * Abstract Callback base for the dynamic-instrumentation notifications: each subclass supplies a
 * clone factory and the result Class it handles, and the constructors pass a PostOffice, an
 * interface Class and a handler up to Callback. The overload taking an ABaseDINotification also
 * calls setParentCallback on the handler with this new object after super returns, which the
 * ICallback overload does not do. The IBaseDINotification overloads bind to IBaseDINotification,
 * looked up by name and cached.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public abstract class BaseDINotification extends Callback
{
    static Class baseNotificationInterfaceClass;
    public abstract BaseDINotification getCloneInstance(PostOffice po, ICallback callback);
	public abstract Class getResultType();

	protected BaseDINotification(PostOffice po, Class interfaceClass, ICallback callback)
	{
		super(po, interfaceClass, callback);
	}

	public BaseDINotification(PostOffice po, Class notificationClass, ABaseDINotification notification)
	{
		super (po, notificationClass, notification);
		notification.setParentCallback(this);
	}
	
	public BaseDINotification(PostOffice po, IBaseDINotification notification) throws ClassNotFoundException
	{
		super(po, baseNotificationInterface(), notification);
	}
	
	public BaseDINotification(IBaseDINotification notification) throws ClassNotFoundException
	{
		super(baseNotificationInterface(), notification);
	}
	
	public BaseDINotification() {
		super();
	}
	
	private static Class baseNotificationInterface() {
		Class ret = baseNotificationInterfaceClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IBaseDINotification");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			baseNotificationInterfaceClass = ret;
		}
		return ret;
	}

}
