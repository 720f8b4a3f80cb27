/*
 * Callback that a PostOffice dispatches to an ILoadBalancerNotificationListener. That listener
 * interface is loaded by name once and cached in a static field shared by all instances.
 */
package com.dorratra.introscope.spec.server.beans.loadbalancing;

import com.dorratra.isengard.messageprimitives.callback.Callback;
import com.dorratra.isengard.postoffice.PostOffice;

public class LoadBalancerNotificationCallback extends Callback {

	private static final long serialVersionUID = 4236193784396880590L;
	
	public LoadBalancerNotificationCallback() {
		super();
	}
	public LoadBalancerNotificationCallback(PostOffice p, ILoadBalancerNotificationListener cbk) {
		super(p, getILoadBalancerNotificationListenerClass(), cbk);
	}
	/**
	 * Stays null until the first constructor call with a PostOffice fills it.
	 */
	static Class iLoadBalancerNotificationListenerClass;
	private static Class getILoadBalancerNotificationListenerClass() {
		Class local = iLoadBalancerNotificationListenerClass;
		if (local == null) {
			try {
				local = Class.forName("com.dorratra.introscope.spec.server.beans.loadbalancing.ILoadBalancerNotificationListener");
			} catch (ClassNotFoundException e) {
				// A missing listener interface surfaces as an Error rather than as a checked
				// exception.
				throw new NoClassDefFoundError(e.getMessage());
			}
			iLoadBalancerNotificationListenerClass = local;
		}
		return local;
	}


}
