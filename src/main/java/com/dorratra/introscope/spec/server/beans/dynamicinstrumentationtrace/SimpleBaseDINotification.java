/*
 * Wraps an existing IBaseDINotification in the BaseDINotification base type. Both getCloneInstance
 * and getResultType return null, so callers get neither a copy nor a result class.
 */
package com.dorratra.introscope.spec.server.beans.dynamicinstrumentationtrace;

import com.dorratra.isengard.messageprimitives.callback.ICallback;
import com.dorratra.isengard.postoffice.PostOffice;

public class SimpleBaseDINotification extends BaseDINotification {

    public SimpleBaseDINotification(IBaseDINotification notificationInstance)
    throws ClassNotFoundException{
        super(notificationInstance);
    }
    public BaseDINotification getCloneInstance(PostOffice p, ICallback cbk) {
        return null;
    }

    public Class getResultType() {
        return null;
    }
    
}
