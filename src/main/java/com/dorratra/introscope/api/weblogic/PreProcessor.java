package com.dorratra.introscope.api.weblogic;

import com.dorratra.introscope.agent.AgentShim;

import java.util.Hashtable;

import weblogic.utils.classloaders.ClassPreProcessor;

/**
 * Serves both the WebLogic and JRockit preprocessor hooks with one instance and one enable flag.
 */
public class PreProcessor implements ClassPreProcessor, COM.jrockit.config.ClassPreProcessor {

	/**
	 * Evaluated once when the instance is created; a missing property leaves instrumentation on.
	 */
	private final boolean fEnabled = calculateEnabled();

	
	/**
	 * Default constructor. Initializes the agent shim.
	 */
	public PreProcessor()
	{		
		AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
	}
	
	
	// Read the enabled state from the system property; defaults to true.
	private boolean calculateEnabled()
	{
		// Any value other than a case-insensitive "true" disables instrumentation.
		String value = System.getProperty("com.dorratra.introscope.probebuilder.weblogic.enable", Boolean.TRUE.toString());
		return Boolean.valueOf(value);
	}
	
	
	/**
	 * Get the status of whether the preprocesser is enabled or not.
	 * @return <code>true</code> or <code>false</code>
	 */
	private boolean isEnabled()
	{
		return fEnabled;
	}
	

	/**
	 * Standard method required by the COM.jrockit.config.ClassPreProcessor
	 * and the weblogic.utils.classloaders.ClassPreProcessor interfaces.
	 * 
	 * <P>This method is strictly a placeholder as no parameters are
	 * handled.
	 */
	public void initialize(Hashtable parameters)
	{
	}
	
	
	/**
	 * Convenience method that just redirects execution to the preProcess method
	 * that has the arguments for ClassLoader, and setting the ClassLoader to null.
	 * The ClassLoader is treated as unavailable.
	 */
	public byte [] preProcess(String name, byte [] bytecode)
	{
		// Without a loader the agent is told resources cannot be fetched through one.
		return this.preProcess(false, null, name, bytecode);
	}
	

	/**
	 * Called just prior to any defineClass call in order to pre-process
	 * the bytecode of a given class to alter, inject or remove
	 * a specific set of functionality from the bytecode.
	 * @param isClassLoaderAvailable <code>true</code> if the classLoader is able to return resources.
	 * @param classLoader The calling classLoader.
	 * @param className The name of the class being examined.
	 * @param classbytes The bytes defining that class.
	 * @return The bytecode of the class to be processed.
	 */
	public byte[] preProcess(boolean isClassLoaderAvailable, ClassLoader classLoader, String className, byte [] classbytes)
	{		
		// When disabled the bytes are never handed to the agent.
		if (isEnabled())
		{
			try
			{
				// No package or protection domain is known at this hook, so both are passed as
				// null.
				byte[] transformedBytes = AgentShim.ProbeBuilderEntryPoint_transformClass( isClassLoaderAvailable, classLoader, 
						className, null /*defined package*/, null /*protDomain*/, classbytes);
 				// A null result means the agent left the class alone, so the caller gets its own
 				// array back.
 				if (transformedBytes == null) {
 					//Nothing to alter. Return the original byte array. 
 					return classbytes;
 				} else {
 					return transformedBytes;
 				}
			}
			catch (ThreadDeath t)
			{
				// Always rethrow the ThreadDeath.
				throw t;
			}
			catch (Throwable throwable)
			{
				//Don't die if there is a problem, just return the original array.
				return classbytes;
			}
		}
		else
		{
			return classbytes;
		}
	}
}
