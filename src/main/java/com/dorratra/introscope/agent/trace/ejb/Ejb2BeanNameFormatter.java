package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ejb.hc2.EjbDeferredContextTracer;

/**
 * A formatter for EJB 2 beans. A bean does not implement its remote interface, so the interface
 * is found through the bean's context, cached when the container handed it to the bean.
 */
public class Ejb2BeanNameFormatter extends AEjbNameFormatter
{
	public Ejb2BeanNameFormatter(IAgent agent)
	{
		super(agent);
	}

	/**
	 * Null while no context is known for the bean.
	 */
	protected String findInterfaceName(Object pObject, Class pClass, ClassLoader pClassLoader)
	{
		Object context = getContextFromCache(pObject);
		// Without a cached context there is nothing to derive the interface from, so null is
		// returned and no name is guessed.
		return context == null ? null : EjbDeferredContextTracer.findInterfaceName(context, getFeedback());
	}
}
