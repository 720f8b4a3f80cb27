/*
 * Connects the HP bytecode Preprocessor hook to AgentShim. Enablement is read once at
 * construction. instrument returns the shim's result as is, or null when disabled or when the shim
 * throws anything but ThreadDeath.
 */
package com.dorratra.introscope.api.hp;

import com.dorratra.introscope.agent.AgentShim;

import hp.javatools.bytecode.Preprocessor;

public class HPAutoProbe implements Preprocessor
{
	private final boolean fEnabled;

	public HPAutoProbe()
	{
		fEnabled = calculateEnabled();
		AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
	}

	private boolean calculateEnabled()
	{
		String value = System.getProperty("com.dorratra.introscope.probebuilder.hp.enable", Boolean.TRUE.toString());
		// Anything other than a case-insensitive "true" disables it, e.g. "yes"; if the property
		// is unset, the default enables it.
		return Boolean.valueOf(value).booleanValue();
	}

	private boolean isEnabled()
	{
		return fEnabled;
	}

	public byte[] instrument(String name, byte[] klass)
	{
		if (isEnabled())
		{
			try
			{
				// Loader, redefined class and protection domain are all passed as null; a null
				// result here also reaches the caller as null.
				return AgentShim.ProbeBuilderEntryPoint_transformClass(
					false, null, name, null, null, klass);
			}
			catch (ThreadDeath td)
			{
				throw td;
			}
			catch (Throwable ex)
			{
				// transformation failed; report no change
			}
		}

		return null;
	}

}
