package com.dorratra.introscope.api.oracle;

import com.dorratra.introscope.agent.AgentShim;

import java.security.ProtectionDomain;

import oracle.dms.classes.ClassPreprocessor;

/**
 * Hooks Oracle's class loading so each class's bytes pass through the Introscope agent before
 * definition; after destroy() every class is returned unaltered.
 */
public final class OracleAutoProbe implements ClassPreprocessor {
	public static final String kKey_Enable = "com.dorratra.introscope.probebuilder.oracle.enable";
	
	/**
	 * Read once at construction, so changing the enable property later has no effect on this
	 * instance.
	 */
	private final boolean fEnabled = calculateEnabled();
	
	/**
	 * Volatile because destroy() may run on a different thread from the loaders calling
	 * processClass.
	 */
	private volatile boolean fShutdown = false;

	/**
	 * Public constructor.
	 */
	public OracleAutoProbe() {
		super();
		//Initialize the agent shim.
		AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
	}
	
	//Does the property allow us to instrument Oracle?
	private boolean calculateEnabled() {
		// A missing property counts as enabled; only a value that Boolean.valueOf reads as false
		// turns it off.
		String value = System.getProperty(kKey_Enable, Boolean.TRUE.toString());
		return Boolean.valueOf(value);
	}
	
	//Are we allowed to instrument Oracle?
	private boolean isEnabled() {
		return fEnabled;
	}
	
	//Has destroy() been called? (If so, we're not going to process any more classes.)
	private boolean isShutdown() {
		return fShutdown;
	}
	
	/**
	 * @see oracle.dms.classes.ClassPreprocessor#processClass(java.lang.String, byte[], int, int)
	 */
	public final byte[] processClass(String className, byte[] classbuf, int start, int len) {
		//No ProtectionDomain is available here, so pass null.
		return processClass(className, classbuf, start, len, null);
	}
	
	/**
	 * Package up the class information and invoke the entry point into the
	 * Introscope agent that determines whether the class should be probed and if so, how.
	 * 
	 * @return <code>null</code> for invalid arguments, otherwise the transformed
	 * bytes or the original array.
	 */
	public final byte[] processClass(String className, byte[] classbuf, int start, int len, ProtectionDomain protectionDomain) {
		// Rejects a slice that falls outside the buffer, e.g. start 10 and len 20 on a 25-byte
		// array.
		if ((className == null) || (classbuf == null) || (start < 0) || (len < 0) || ((start + len) > classbuf.length)) {
			return null;
		} else {
			byte[] requestedClassBytes = classbuf;
			try {
				// Copies only when the class is a slice of a larger buffer; a whole-array class is
				// passed on as is.
				if ((start != 0) || (len != classbuf.length)) {
					requestedClassBytes = new byte[len];
					System.arraycopy(classbuf, start, requestedClassBytes, 0, len);
				}
			} catch (ThreadDeath td) {
				// ThreadDeath is rethrown so a stopped thread still terminates instead of being
				// swallowed here.
				throw td;
			} catch (Throwable t) {
				//If we can't get the original at all, we have to exit.
				return null;
			}
			
			if (isEnabled() && (! isShutdown())) {
				try {
					byte[] transformedBytes = AgentShim.ProbeBuilderEntryPoint_transformClass(false, null, 
							className, null /*defined package*/, protectionDomain, requestedClassBytes);
					// The original buffer is returned, not the copied slice, so the caller's start
					// and len still apply.
					if (transformedBytes == null) {
						//Nothing to alter. Return the original byte array.
						return classbuf;
					} else {
						// Transformed bytes start at index 0, unlike the incoming buffer which may
						// be offset.
						return transformedBytes;
					}
				} catch (ThreadDeath td) {
					throw td;
				} catch (Throwable t) {
					//Don't die if there is a problem, just return the original array.
					return classbuf;
				}
			} else {
				//Disabled or shut down: return the original array.
				return classbuf;
			}
		}
	}

	/**
	 * @see oracle.dms.classes.ClassPreprocessor#destroy()
	 */
	public final void destroy() {
		fShutdown = true;
	}
}
