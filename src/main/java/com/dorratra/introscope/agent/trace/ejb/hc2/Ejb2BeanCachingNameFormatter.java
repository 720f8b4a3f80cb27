/*
 * Adapts the inherited EJB 2 bean name formatting to the cached-formatter interface, so a call to
 * ICachedNameFormatter_format yields whatever the inherited format produces for the same inputs.
 */
package com.dorratra.introscope.agent.trace.ejb.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ICachedNameFormatter;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ejb.Ejb2BeanNameFormatter;

/**
 * Ejb2 Bean caching name formatter
 */
public class Ejb2BeanCachingNameFormatter extends Ejb2BeanNameFormatter implements ICachedNameFormatter
{
    /**
     * Constructor
     * @param agent Agent Interface
     */
    public Ejb2BeanCachingNameFormatter(final IAgent agent)
    {
        super(agent);
    }
    
    public String ICachedNameFormatter_format(final String rulePrefix,
    		final ProbeIdentification probeId,
    		final Object sampleTracerFactory)
    {
    	// The interface supplies the probe before the sample object, but format takes them in the
    	// opposite order, so the arguments are swapped here.
    	return this.format(rulePrefix, sampleTracerFactory, probeId);
    }
}
