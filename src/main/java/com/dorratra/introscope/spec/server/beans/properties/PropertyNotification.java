/*
 * Passes query notifications to an IPropertyNotification listener. The added, removed and changed
 * callbacks all turn their collection into a PropertyEvent array and call the same
 * handlePropertyEvents method, so the listener tells the kinds apart by each event's state, not by
 * which callback fired. The listener field is transient, so an instance made by the no-arg
 * constructor or by deserialization has no listener, which the assertions in each callback check.
 */
package com.dorratra.introscope.spec.server.beans.properties;

import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.ongoingquery.AQueryNotification;
import com.dorratra.isengard.postoffice.PostOffice;
import com.dorratra.wilyassert.Assertion;

import java.util.Collection;

public final class PropertyNotification extends AQueryNotification {
	private static final long serialVersionUID = 6699502148158554292L;
	private transient IPropertyNotification fNotification;
	public PropertyNotification() {}
	public PropertyNotification(PostOffice po,IPropertyNotification notification) {
		super(po);
		fNotification=notification;
	}
	public void dataAdded(Collection properties) throws ConnectionException {
		Assertion.wilyAssert(properties!=null);
		Assertion.wilyAssert(fNotification!=null);
		// toArray into an array of exactly the right size; an element that is not a PropertyEvent
		// raises ArrayStoreException.
		fNotification.handlePropertyEvents((PropertyEvent[])properties.toArray(new PropertyEvent[properties.size()]));
	}
	public void dataRemoved(Collection properties) throws ConnectionException {
		Assertion.wilyAssert(properties!=null);
		Assertion.wilyAssert(fNotification!=null);
		fNotification.handlePropertyEvents((PropertyEvent[])properties.toArray(new PropertyEvent[properties.size()]));
	}
	public final void dataChanged(Collection properties) throws ConnectionException {
		Assertion.wilyAssert(properties!=null);
		Assertion.wilyAssert(fNotification!=null);
		fNotification.handlePropertyEvents((PropertyEvent[])properties.toArray(new PropertyEvent[properties.size()]));
	}
	public void initialMatchesFinished() throws ConnectionException {
		//nothing to do.
	}

	/**
	 * Exceptions reported by the query end here and never reach the listener.
	 */
	public void noticeException(Exception e) throws ConnectionException {
		//nothing to do.
	}
}
