package com.dorratra.introscope.api.iplanet.appserver;

import com.dorratra.introscope.agent.AgentShim;

import java.util.Hashtable;

/**
 * An internal usage part of the AutoProbe instrumentation capabilities.
 */
public final class IASAutoProbe implements IASPreprocessor 
{
    
    /**
     * Read once per instance. A missing property means enabled; any value other than "true" in any
     * letter case disables it.
     */
    private final boolean fEnabled = calculateEnabled();
    
    public IASAutoProbe() {
        // The shim is initialized at construction, so it is ready before the first preprocess
        // call.
        AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
    }
    
    private boolean calculateEnabled() {
        String value = 
                System.getProperty("com.dorratra.introscope.probebuilder.iplanet.appserver.enable", Boolean.TRUE.toString());
        return Boolean.valueOf(value).booleanValue();
    }

    private boolean isEnabled() {
        return fEnabled;
    }
    
    public final void initialize(final Hashtable parameters) 
    {
        // nothing for now
    }

    /**
     * Process a byte stream; the original bytes are returned
     * if the class is not transformed.
     * @param className
     * @param originalBytes
     * @return the new class
     */
    public final byte[] preprocess(final String className, final byte[] originalBytes) 
    {
        if (isEnabled()) {
            try {
                byte[] result = AgentShim.ProbeBuilderEntryPoint_transformClass(
                                false, 
                                null,
                                className,
                                null,
                                null,
                                originalBytes);
                // A null result means the class was not transformed; the caller always gets usable
                // bytes back.
                if (result == null) {
                    return originalBytes;
                } 
                return result;
            } catch (ThreadDeath td) {
                // we must pass through 
                throw td;
            } catch (Throwable t) { 
                // we want to eat all other throwables to avoid a problem in our code from affecting the underlying virtual machine
                return originalBytes;
            }
        } else {
        	// AutoProbe is disabled
            return originalBytes;
        }
    }
   
        
}
