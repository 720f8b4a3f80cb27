package com.dorratra.introscope.api.jrockit;

import com.bea.jvm.ClassLibrary;
import com.bea.jvm.ClassPreProcessor;
import com.bea.jvm.JVM;
import com.bea.jvm.JVMFactory;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.api.weblogic.PreProcessor;

/**
 * Loading of AutoProbe used by the JRockit virtual machine on startup.
 */
public final class AutoProbeLoader
{
	/**
	 * Constructor used by JRockit to load the AutoProbe.
	 */
    public AutoProbeLoader() {
		// Every Throwable is caught, including missing VM classes, so this constructor never fails
		// and VM startup continues without the preprocessor.
		try {
			AutoProbeAdapter autoprobe = new AutoProbeAdapter();
	
			JVM jvm = JVMFactory.getJVM();
			ClassLibrary library = jvm.getClassLibrary();
			library.setClassPreProcessor(autoprobe);
		} catch (Throwable t) {
			try {
			    AgentShim.handleError(
                    "A problem occurred while initializing AutoProbe: " + t.toString(),
                    t);
			} catch (Throwable t2) {
				// ignore an exception that occurs in our error handling
			}
		}
    }

	/**
	 * Adapter to isolate the use of the JRockit classes.
	 */
	private static final class AutoProbeAdapter 
			implements ClassPreProcessor
	{

		/**
		 * This AutoProbe used to load classes. 
		 */
		private final PreProcessor fAutoProbe = 
			new PreProcessor();

		public AutoProbeAdapter() {}
		
		/**
		 * Process a class when it is loaded by the JRockit VM.
		 */
		public byte[] preProcess(final ClassLoader loader, 
				final String className, final byte[] originalBytes) {
			// Every class loaded by the VM goes through this single PreProcessor instance.
			return fAutoProbe.preProcess(true, loader, className, originalBytes);
		}				
	}
}
