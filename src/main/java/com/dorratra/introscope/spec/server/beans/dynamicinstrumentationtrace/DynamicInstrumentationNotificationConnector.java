/*
 * Opens a CallbackConnector for a notification and chooses the interface Class it registers under
 * by constructor overload. A TemporaryInstrumentationNotification argument binds to
 * ITemporaryInstrumentationNotification, and a BaseDINotification argument binds to
 * IBaseDINotification. The overload is fixed by the argument's compile-time type. Each interface
 * Class is looked up by name on first use and cached in its own static field, and the listener is
 * passed to CallbackConnector along with the notification.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.CallbackConnector;
import com.dorratra.isengard.messageprimitives.callback.ICallbackConnectorCloseNotification;
import com.dorratra.isengard.messageprimitives.pipe.EndpointNotFoundException;
import com.dorratra.isengard.postoffice.PostOffice;

public class DynamicInstrumentationNotificationConnector extends CallbackConnector
{
	static Class temporaryNotificationClass;
	static Class baseNotificationClass;
    
    public DynamicInstrumentationNotificationConnector(PostOffice po, TemporaryInstrumentationNotification notification, ICallbackConnectorCloseNotification listener) throws EndpointNotFoundException
    {
        super(po, notification, temporaryNotificationInterface(), listener);
    }

    public DynamicInstrumentationNotificationConnector(PostOffice po, BaseDINotification notification, ICallbackConnectorCloseNotification listener) throws EndpointNotFoundException
    {
        super(po, notification, baseNotificationInterface(), listener);
    }
	/**
	 * A missing class surfaces as NoClassDefFoundError rather than as the
	 * EndpointNotFoundException the constructors declare.
	 */
	private static Class temporaryNotificationInterface() {
		Class ret = temporaryNotificationClass;
		if (ret == null) {
			try {
				ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.ITemporaryInstrumentationNotification");
			} catch (ClassNotFoundException e) {
				throw new NoClassDefFoundError(e.getMessage());
			}
			temporaryNotificationClass = ret;
		}
		return ret;
		
	}
    private static Class baseNotificationInterface() {
    	Class ret = baseNotificationClass;
    	if (ret == null) {
    		try {
    			ret = Class.forName("com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace.IBaseDINotification");
    		} catch (ClassNotFoundException e) {
    			throw new NoClassDefFoundError(e.getMessage());
    		}
    		baseNotificationClass = ret;
    	}
    	return ret;
    	
    }
}
