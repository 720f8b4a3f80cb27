/*
 * Holds a bean's name and class, fixed at construction, and an instance-data object that can be
 * set later; toString joins the name and the class name with a colon. getInitialBeanDescriptor is
 * a plain factory that leaves the instance data null.
 */
package com.dorratra.isengard.container.beans;

/** Names a bean, its class and the instance data handed to it on activation. */
public class IsengardBeanDescriptor {
	private final String fName;
	private final Class fBeanClass;
	private Object fInstanceData;

	public IsengardBeanDescriptor(String name, Class beanClass) {
		fName = name;
		fBeanClass = beanClass;
	}

	public static IsengardBeanDescriptor getInitialBeanDescriptor(String name, Class beanClass) {
		return new IsengardBeanDescriptor(name, beanClass);
	}

	public String getName() {
		return fName;
	}

	public Class getBeanClass() {
		return fBeanClass;
	}

	public Object getInstanceData() {
		return fInstanceData;
	}

	public void setInstanceData(Object instanceData) {
		fInstanceData = instanceData;
	}

	public String toString() {
		return fName + ":" + fBeanClass.getName();
	}
}
