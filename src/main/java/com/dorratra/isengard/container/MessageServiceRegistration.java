/*
 * Holds what is published for one service: handler, interface, relative name, security groups and
 * grouped flag, all fixed at construction, plus one settable flag. MessageServiceRegistry reads it
 * when publishing. It checks that the handler implements the interface and that the name is
 * non-null, and it uses the flag to decide whether to prefix the hub name.
 */
package com.dorratra.isengard.container;

/** What to publish: a handler offering an interface under a (relative) service name. */
public class MessageServiceRegistration {
	private final Object fHandler;
	private final Class fInterfaceClass;
	private final String fRelativeServiceName;
	private final String[] fSecurityGroups;
	private final boolean fGrouped;
	/**
	 * Defaults to false. When set, publishing registers under hub name plus "/" plus relative
	 * name, so hub "main" with name "quotes" gives "main/quotes". It is read at each publish, so a
	 * change takes effect at the next connect.
	 */
	private boolean fPrependHubNameToRelativeServiceName;

	public MessageServiceRegistration(Object handler, Class interfaceClass, String relativeServiceName, String[] securityGroups, boolean grouped) {
		fHandler = handler;
		fInterfaceClass = interfaceClass;
		fRelativeServiceName = relativeServiceName;
		fSecurityGroups = securityGroups;
		fGrouped = grouped;
	}

	public Object getHandler() {
		return fHandler;
	}

	public Class getInterfaceClass() {
		return fInterfaceClass;
	}

	public String getRelativeServiceName() {
		return fRelativeServiceName;
	}

	public String[] getSecurityGroups() {
		return fSecurityGroups;
	}

	public boolean isGrouped() {
		return fGrouped;
	}

	public boolean isPrependHubNameToRelativeServiceName() {
		return fPrependHubNameToRelativeServiceName;
	}

	public void setPrependHubNameToRelativeServiceName(boolean prepend) {
		fPrependHubNameToRelativeServiceName = prepend;
	}
}
