/*
 * Acts as the plugin's OSGi bundle activator and starts the agent when the bundle starts. The
 * constructor records the instance for getDefault. start takes the Instrumentation held in a
 * static field of Launcher, falls back to a do-nothing implementation when that is null, runs
 * JavaAgent.premain with it, and then publishes the agent into the static field of
 * agent.main.AgentShim. stop clears both the shared instance and that published agent.
 */
package com.dorratra.introscope.agent.internal;

import agent.main.AgentShim;

import com.ca.apm.introscope.launch.Launcher;
import com.dorratra.introscope.api.instrument.JavaAgent;

import java.lang.instrument.ClassDefinition;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.instrument.UnmodifiableClassException;

import org.eclipse.core.runtime.Plugin;
import org.osgi.framework.BundleContext;

/**
 * The main plugin class.
 */
public class Activator extends Plugin {
	// The shared instance.
	private static Activator fInstance;

	// The plug-in ID
	public static final String PLUGIN_ID = "com.dorratra.introscope.agent15";

	public Activator() {
		System.out.println("!!!! **** - Activator");
		fInstance = this;
	}

	/**
	 * Returns the shared instance.
	 */
	@SuppressWarnings("nls")
	public static Activator getDefault() {
		return fInstance;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#start(org.osgi.framework.BundleContext)
	 */
	@Override
	@SuppressWarnings("nls")
	public void start(BundleContext context) throws Exception {
		super.start(context);
		Instrumentation inst = Launcher.kInstrumentation;
		// When no Instrumentation was set, the anonymous implementation below accepts every call
		// but registers no transformers. It reports no loaded classes, zero object sizes and no
		// supported redefinition or retransformation, so premain runs without transforming any
		// class.
		if (inst == null) {
			// No instrumentation available; use a no-op one
			inst = new Instrumentation() {

				@Override
				public void addTransformer(ClassFileTransformer transformer) {
				}

				@Override
				public Class[] getAllLoadedClasses() {
					return new Class[0];
				}

				@Override
				public Class[] getInitiatedClasses(ClassLoader loader) {
					return new Class[0];
				}

				@Override
				public long getObjectSize(Object objectToSize) {
					return 0;
				}

				@Override
				public boolean isRedefineClassesSupported() {
					return false;
				}

				@Override
				public void redefineClasses(ClassDefinition[] definitions) throws ClassNotFoundException,
						UnmodifiableClassException {
				}

				@Override
				public boolean removeTransformer(ClassFileTransformer transformer) {
					return false;
				}

				public void addTransformer(ClassFileTransformer transformer, boolean canRetransform) {}
				public boolean isRetransformClassesSupported() { return false; }
				public void retransformClasses(Class<?>... classes) {}
				public boolean isModifiableClass(Class<?> theClass) { return false; }
				public void appendToBootstrapClassLoaderSearch(java.util.jar.JarFile jarfile) {}
				public void appendToSystemClassLoaderSearch(java.util.jar.JarFile jarfile) {}
				public boolean isNativeMethodPrefixSupported() { return false; }
				public void setNativeMethodPrefix(ClassFileTransformer transformer, String prefix) {}
				// These members use java.lang.Module, so this class compiles only against a Java 9
				// or later Instrumentation interface.
				public boolean isModifiableModule(java.lang.Module module) { return false; }
				public void redefineModule(java.lang.Module module, java.util.Set<java.lang.Module> extraReads, java.util.Map<String, java.util.Set<java.lang.Module>> extraExports, java.util.Map<String, java.util.Set<java.lang.Module>> extraOpens, java.util.Set<Class<?>> extraUses, java.util.Map<Class<?>, java.util.List<Class<?>>> extraProvides) {}
			};
		}
		// Called with a null argument string and whichever Instrumentation was chosen above; the
		// agent is fetched for publishing only after this returns.
		JavaAgent.premain(null, inst);
		System.out.println("************* Publishing agent object Version 2");
		agent.main.AgentShim.kAgent = com.dorratra.introscope.agent.AgentShim.getAgent();

	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see org.osgi.framework.BundleActivator#stop(org.osgi.framework.BundleContext)
	 */
	@Override
	public void stop(BundleContext context) throws Exception {
		fInstance = null;
		super.stop(context);
		// The published agent is cleared after the plugin's own stop, so code reading that static
		// field sees null from then on.
		agent.main.AgentShim.kAgent = null;
	}
}
