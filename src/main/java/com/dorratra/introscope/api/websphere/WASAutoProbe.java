package com.dorratra.introscope.api.websphere;

import com.ibm.websphere.classloader.ClassLoaderPlugin;
import com.dorratra.introscope.agent.AgentShim;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.StringTokenizer;

/**
 * Runs the configured plugins first, in property order, then hands their output to the Introscope
 * agent.
 */
public final class WASAutoProbe implements WASPreprocessor, ClassLoaderPlugin {
	
	private final boolean fEnabled = calculateEnabled();
	/**
	 * Both plugin arrays are fixed at construction and never null; empty when the property is
	 * unset.
	 */
	private final ClassLoaderPlugin[] fClassLoaderPlugins;
	private final WASPreprocessor[] fWASPreprocessorPlugins;

	
	/**
	 * Public constructor for the agent.
	 * Initializes the available plugins.
	 */
	public WASAutoProbe() {
		super();		
		//Get and initialize class loader plugins
		String plugins = System.getProperty("com.dorratra.introscope.api.websphere.classloaderPlugins");
		ArrayList al = new ArrayList();
		if (plugins != null)
		{
			// Tokens are used as class names without trimming, so spaces around commas break the
			// lookup.
			StringTokenizer st = new StringTokenizer( plugins, ",");
			while(st.hasMoreElements())
			{
				try
				{
					// A class that cannot be loaded, instantiated or cast is reported and skipped;
					// the rest still load.
					al.add( (ClassLoaderPlugin) Class.forName( st.nextToken()).newInstance());
				}
				catch (Throwable t)
				{
					// Reporting is itself guarded so a failing error handler cannot abort
					// construction.
					try
					{
						AgentShim.handleError(
								"A problem occurred while constructing class loader plugin: " + t.toString(), t);
					}
					catch (Throwable t2)
					{
						// Ignore failures while reporting the error.
					}
				}
			}
		}
		this.fClassLoaderPlugins = (ClassLoaderPlugin[]) al.toArray( new ClassLoaderPlugin[al.size()]);

		//Get and initialize WAS preprocessor plugins
		plugins = System.getProperty("com.dorratra.introscope.api.websphere.waspreprocessorPlugins");
		al = new ArrayList();
		if (plugins != null)
		{
			StringTokenizer st = new StringTokenizer( plugins, ",");
			while(st.hasMoreElements())
			{
				try
				{
					al.add( (WASPreprocessor) Class.forName( st.nextToken()).newInstance());
				}
				catch (Throwable t)
				{
					try
					{
						AgentShim.handleError(
							"A problem occurred while constructing WAS preprocessor plugin: " + t.toString(), t);
					}
					catch (Throwable t2)
					{
						// Ignore failures while reporting the error.
					}
				}
			}
		}
		this.fWASPreprocessorPlugins = (WASPreprocessor[]) al.toArray( new WASPreprocessor[al.size()]);	
		
		// Runs after the plugins are built, so a plugin's constructor runs before the shim is
		// initialized.
		AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
	}
	
	
	//Read the enabled state from the system property.
	private boolean calculateEnabled() {
		//Default the value to true.
		final String kKey_Enabled = "com.dorratra.introscope.probebuilder.websphere.enable";
		// Absence of the property means enabled.
		String value = System.getProperty(kKey_Enabled, Boolean.TRUE.toString());
		return Boolean.valueOf(value);
	}
	
	
	//Are we allowed to instrument WebSphere?
	private boolean isEnabled() {
		return fEnabled;
	}
	
	private byte[] internalPreprocess(String className, byte[] classBytes) {
		if (isEnabled()) {
			try {
				byte[] transformedBytes = AgentShim.ProbeBuilderEntryPoint_transformClass( false, null, 
						className, null /*definedPackage*/, null /*protectionDomain*/, classBytes);
				if (transformedBytes == null) {
					//Nothing to alter. 
					return classBytes;
				} else {
					return transformedBytes;
				}
			} catch (ThreadDeath td) {
				//Always rethrow threaddeath
				throw td;
			} catch (Throwable t) {
				//Don't die if there is a problem, just return the original array.
				return classBytes;
			}
		} else {
			//Instrumentation disabled: return the original array.
			return classBytes;
		}				
	}


	/* (non-Javadoc)
	 * @see com.dorratra.introscope.api.websphere.WASPreprocessor#initialize(java.util.Hashtable)
	 */
	public final void initialize(Hashtable properties) {
		// A failing plugin is reported and the remaining plugins are still initialized.
		for ( int index=0; fWASPreprocessorPlugins.length > index; index++) {
			try {
				fWASPreprocessorPlugins[index].initialize(properties);
			} catch (Throwable t) {
				try {
					AgentShim.handleError(
							"A problem occurred in WAS preprocessor plugin initialize: " + t.toString(), t);
				} catch (Throwable t2) {
					// Ignore failures while reporting the error.
				}
			}
		}
	}

	/* (non-Javadoc)
	 * @see com.ibm.websphere.classloader.ClassLoaderPlugin#preDefineApplicationClass(java.lang.String, byte[])
	 */
	public final byte[] preDefineApplicationClass(String className, byte[] classBytes) {
		byte[] retBytes = classBytes;
		for ( int index=0; fClassLoaderPlugins.length > index; index++) {
			try {
				// Each plugin receives the previous plugin's output; if one throws, the bytes from
				// before it carry on.
				retBytes = fClassLoaderPlugins[index].preDefineApplicationClass(className, retBytes);
			} catch (Throwable t) {
				try {
					AgentShim.handleError(
							"A problem occurred in class loader plugin preDefineApplicationClass: " + t.toString(), t);
				}
				catch (Throwable t2) {
					// Ignore failures while reporting the error.
				}
			}
		}
		// The agent always sees the class after every plugin has run.
		return internalPreprocess(className, retBytes);
	}

	/* (non-Javadoc)
	 * @see com.ibm.websphere.classloader.ClassLoaderPlugin#preDefineRuntimeClass(java.lang.String, byte[])
	 */
	public final byte[] preDefineRuntimeClass(String className, byte[] classBytes) {
		byte[] retBytes = classBytes;
		for ( int index=0; fClassLoaderPlugins.length > index; index++) {
			try {
				retBytes = fClassLoaderPlugins[index].preDefineRuntimeClass(className, retBytes);
			} catch (java.lang.Throwable t) {
				try {
					AgentShim.handleError(
							"A problem occurred in class loader plugin preDefineRuntimeClass: " + t.toString(), t);
				} catch (Throwable t2) {
					// Ignore failures while reporting the error.
				}
			}
		}
		return internalPreprocess(className, retBytes);
	}

	/* (non-Javadoc)
	 * @see com.dorratra.introscope.api.websphere.WASPreprocessor#preprocess(java.lang.String, byte[])
	 */
	public final byte[] preprocess(String className, byte[] classBytes) {
		byte[] retBytes = classBytes;
		for ( int index=0; fWASPreprocessorPlugins.length > index; index++) {
			try {
				// Same chaining as the class loader plugins, but over the WAS preprocessor
				// plugins.
				retBytes = fWASPreprocessorPlugins[index].preprocess(className, retBytes);
			} catch (java.lang.Throwable t) {
				try {
					AgentShim.handleError(
							"A problem occurred in WAS preprocessor plugin preprocess: " + t.toString(), t);
				} catch (Throwable t2) {
					// Ignore failures while reporting the error.
				}
			}
		}
		return internalPreprocess(className, retBytes);
	}
}
