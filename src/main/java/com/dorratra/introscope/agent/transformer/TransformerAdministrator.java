package com.dorratra.introscope.agent.transformer;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.transformer.dynamic.DynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.transformer.dynamic.ThreadLocalClassHelper;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.FileBasedResource;

import java.io.File;
import java.lang.instrument.Instrumentation;
import java.security.ProtectionDomain;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Owns the directives and rewrites classes as they say. The profile property
 * introscope.autoprobe.directivesFile names the directive files or directories (comma separated,
 * relative to the profile); introscope.autoprobe.enable=false turns rewriting off.
 */
public class TransformerAdministrator {

	public static final String kDirectivesFileProperty = "introscope.autoprobe.directivesFile";
	public static final String kEnableProperty = "introscope.autoprobe.enable";

	/** Classes never rewritten: the agent itself and the core the probes run on. */
	private static final String[] kExcludedPrefixes = { "com/dorratra/EDU/", "com/dorratra/agent/", "com/dorratra/apm/", "com/dorratra/introscope/", "com/dorratra/isengard/", "com/dorratra/math/", "com/dorratra/org/", "com/dorratra/properties/", "com/dorratra/util/", "com/dorratra/wilyassert/", "agent/main/", "java/lang/", "jdk/internal/", "sun/instrument/", "sun/reflect/", "sun/misc/" };

	private final IAgent fAgent;
	private final DynamicInstrumentationTransformer fTransformer;
	/**
	 * Synchronized because classes are transformed on whatever threads load them. It holds dotted
	 * names.
	 */
	private final Set fInstrumented = Collections.synchronizedSet(new HashSet());
	/**
	 * Keeps the order of addition and drops duplicates. It is only touched inside synchronized
	 * methods.
	 */
	private final Set fDynamicLocations = new LinkedHashSet();
	/**
	 * Volatile so that a reload is seen by every transforming thread. Readers take one snapshot.
	 */
	private volatile Directives fDirectives = Directives.kEmpty;
	private volatile long fLoadTime;

	public TransformerAdministrator(IAgent agent) {
		fAgent = agent;
		fTransformer = new DynamicInstrumentationTransformer(agent, this);
		loadDirectives();
	}

	/** Reads the directive files of the profile and those added at run time, then tells the listeners. */
	public synchronized void loadDirectives() {
		IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
		List files = new ArrayList();
		IndexedProperties properties = fAgent.IAgent_getIndexedProperties();
		// When rewriting is off or there are no properties, no files are read, not even the ones
		// added at run time.
		if (properties != null && properties.getBooleanProperty(kEnableProperty, true)) {
			String[] names = properties.safeGetSeparatedProperty(kDirectivesFileProperty, ",", new String[0]);
			for (int i = 0; i < names.length; i++) {
				// Blank entries, as in "a,,b" or a trailing comma, are skipped.
				if (names[i].trim().length() > 0)
					files.add(new File(FileBasedResource.getRelativeResource(names[i].trim(), fAgent.IAgent_getConfigurationResource()).IResource_getLocation()));
			}
			for (Iterator i = fDynamicLocations.iterator(); i.hasNext();)
				files.add(new File((String) i.next()));
		}
		Directives directives = Directives.read(files, feedback);
		// The directives are published before the load time and before the listeners are told, so
		// listeners see the new set.
		fDirectives = directives;
		fLoadTime = System.currentTimeMillis();
		feedback.info("Read " + directives.size() + " directives from " + files);
		fTransformer.notifyDirectivesLoaded();
	}

	/** Adds a directive file or directory read by every later loadDirectives. */
	public synchronized void addDirectiveLocation(String location) {
		fDynamicLocations.add(location);
	}

	public Directives getDirectives() {
		return fDirectives;
	}

	public long getMostRecentLoadTimeStamp() {
		return fLoadTime;
	}

	/** True if the class (dotted name) got probes the last time it was transformed. */
	public boolean wasInstrumented(String className) {
		return fInstrumented.contains(className);
	}

	/** True for classes that are never rewritten (slashed name). */
	public static boolean isExcluded(String internalName) {
		for (int i = 0; i < kExcludedPrefixes.length; i++) {
			if (internalName.startsWith(kExcludedPrefixes[i]))
				return true;
		}
		return false;
	}

	/**
	 * The rewritten class, or null to keep it as it is. The class name may come slashed or dotted;
	 * a redefined class is rewritten again from the bytes given, for the current directives.
	 */
	public byte[] transformClass(boolean classLoaderAvailable, ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classBytes) {
		// One snapshot per class, so a concurrent reload cannot mix two sets of directives within
		// one class.
		Directives directives = fDirectives;
		if (className == null || classBytes == null || directives.isEmpty())
			return null;
		String name = className.replace('.', '/');
		byte[] result = null;
		if (!isExcluded(name) && directives.mayMatch(name)) {
			// Paired with the unset in finally, so the thread-local never outlives this call.
			ThreadLocalClassHelper.setInstrumentedClass(classBeingRedefined, loader);
			try {
				result = ProbeInserter.instrument(classBytes, loader, directives);
				if (result != null)
					fAgent.IAgent_getModuleFeedback().info("Instrumented class " + name.replace('/', '.'));
			} catch (ThreadDeath td) {
				// ThreadDeath propagates. Any other failure is logged and the class is kept as it
				// is.
				throw td;
			} catch (Throwable t) {
				fAgent.IAgent_getModuleFeedback().warn("Could not instrument class " + name.replace('/', '.') + ": " + t);
			} finally {
				ThreadLocalClassHelper.unsetInstrumentedClass();
			}
		}
		if (result != null)
			fInstrumented.add(name.replace('/', '.'));
		else if (classBeingRedefined != null)
			fInstrumented.remove(name.replace('/', '.'));
		return result;
	}

	/** Method-wise rewriting is not used on this platform. */
	public byte[] transformMethod(IModeledClass modeledClass, IModeledMethod modeledMethod, byte[] methodBytes, Object contextCallback) {
		return null;
	}

	/** Assemblies do not exist on this platform. */
	public void transformAssembly(int id, String assemblyName) {
	}

	public IDynamicInstrumentationTransformer getDynamicInstrumentationTransformer() {
		return fTransformer;
	}

	public void setInstrumentation(Instrumentation instrumentation, OnInstrumentationAcceptedCallback callback) {
		fTransformer.setInstrumentation(instrumentation, callback);
	}
}
