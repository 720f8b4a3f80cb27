/*
 * Passes class bytes to AgentShim for probe insertion and decides what to return when nothing
 * changes. The constructor runs the agent's post-construction initialization and then initializes
 * the shim. After that, each addProbes call returns the shim's bytes. When the probe is disabled
 * or shut down, or the shim returns no change or fails, it returns null or the original bytes,
 * depending on the returnNullOnNoChange flag.
 */
package com.dorratra.introscope.api.autoprobe;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java15AgentInitializationCallBackFactory;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationHelper;

import java.security.ProtectionDomain;

final class IntroscopeAutoProbeImpl implements IntroscopeAutoProbe
{

	private final boolean fDisabled;
	private final boolean fReturnNullOnNoChange;
	/**
	 * Volatile so that a shutdown() on one thread is seen by threads running addProbes, with no
	 * locking.
	 */
	private volatile boolean fShutdown;


	IntroscopeAutoProbeImpl(boolean disabled, boolean returnNullOnNoChange, boolean useSystemErrorOnly, boolean reportAPIErrors)
	{
		fDisabled = disabled;
		fReturnNullOnNoChange = returnNullOnNoChange;

		fShutdown = false; // make sure it is false upon initialization
		try
		{
			// Any exception from this setup is ignored, so the shim below is still initialized.
			Java2PostConstructionInitializationHelper.initialize(Java15AgentInitializationCallBackFactory.createObject());
		}
		catch (Exception e)
		{
			// Failed to initialize 
		}
		AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
	}


	public final byte[] addProbes(
        ClassLoader loader, 
        String className, 
        Class classBeingRedefined, 
        byte[] classBytes)
	{
		// Same as the five-argument form with a null protection domain.
		return addProbes (loader, className, classBeingRedefined, classBytes, null);
	}

    public final byte[] addProbes(
        ClassLoader loader, 
        String className, 
        Class classBeingRedefined, 
        byte[] classBytes,
        ProtectionDomain protectionDomain)
	{
		if (!fDisabled && !fShutdown)
		{
			try
			{
				final byte[] result = AgentShim.ProbeBuilderEntryPoint_transformClass(true, loader, className, classBeingRedefined, protectionDomain, classBytes);
				if (result != null)
				{
					return result;
				}
			}
			catch (ThreadDeath td)
			{
				// Rethrown so that thread stops are not swallowed by the Throwable catch below.
				throw td;
			}
			catch (Throwable ex)
			{
				// transformation failed; fall through and leave the class unchanged
			}
		}
	
		// Example: if the shim returns null or throws, true gives the caller null and false gives
		// back classBytes as passed.
		if (fReturnNullOnNoChange)
		{
			return null;
		}
	
		return classBytes;
	}

    public final void shutdown() {
    	fShutdown = true;
	}
	
}
