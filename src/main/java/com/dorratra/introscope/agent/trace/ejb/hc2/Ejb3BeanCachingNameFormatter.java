/*
 * Adapts the inherited EJB 3 bean name formatting to the cached-formatter interface by forwarding
 * each ICachedNameFormatter_format call to the parent's format.
 */
package com.dorratra.introscope.agent.trace.ejb.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICachedNameFormatter;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ejb.Ejb3BeanNameFormatter;

/**
 * Ejb3 Bean name formatter
 */
public class Ejb3BeanCachingNameFormatter extends Ejb3BeanNameFormatter implements ICachedNameFormatter
{
	/**
     * Constructor
     * @param agent Agent Interface
     */
	public Ejb3BeanCachingNameFormatter(final IAgent agent)
	{
		super(agent);
	}
	
	public String ICachedNameFormatter_format(final String rulePrefix,
            final ProbeIdentification probeId,
            final Object sampleTracedObject)
	{
		// Calling super.format runs the parent's version directly, ignoring any override of
		// format, and swaps the probe and sample arguments into the parent's order.
		return super.format(rulePrefix, sampleTracedObject, probeId);
	}
}
