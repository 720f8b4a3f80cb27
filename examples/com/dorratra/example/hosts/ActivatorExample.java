package com.dorratra.example.hosts;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.osgi.framework.Bundle;
import org.osgi.framework.launch.Framework;
import org.osgi.framework.launch.FrameworkFactory;

/**
 * Does the host's part for the OSGi activator agent.internal.Activator: starts an OSGi framework
 * (the one found on the class path), installs the platform runtime bundles the activator's plugin
 * class needs, installs Agent.jar wrapped as the bundle the activator belongs to, starts it (the
 * activator starts the agent with the launcher stand-in's Instrumentation, none here), lets it run,
 * then stops the framework. The launcher stand-in's package comes from the class path through the
 * framework's system bundle.
 * Arguments: [seconds to run, default 20] [path of Agent.jar, default target/Agent.jar]
 */
public class ActivatorExample {

	/** The platform runtime bundles, in the order they are installed. */
	private static final List kRuntimeBundles = Arrays.asList(new String[] { "org.eclipse.equinox.common", "org.osgi.service.prefs", "org.eclipse.equinox.preferences", "org.eclipse.equinox.registry", "org.eclipse.core.jobs", "org.eclipse.core.contenttype", "org.eclipse.equinox.app", "org.eclipse.core.runtime" });

	public static void main(String[] args) throws Exception {
		long seconds = args.length > 0 ? Long.parseLong(args[0]) : 20;
		File agentJar = new File(args.length > 1 ? args[1] : "target/Agent.jar");
		File work = Files.createTempDirectory("osgi-example").toFile();

		// Raw types match the framework launch API's Map of properties.
		Map settings = new HashMap();
		settings.put("org.osgi.framework.storage", new File(work, "storage").getPath());
		// onFirstInit empties the storage area when the framework first initializes, so no bundles
		// are left from an earlier run.
		settings.put("org.osgi.framework.storage.clean", "onFirstInit");
		// Packages named here load from the parent loader for every bundle, without an import.
		settings.put("org.osgi.framework.bootdelegation", "sun.*,com.sun.*,jdk.*,javax.*,org.w3c.*,org.xml.*");
		// Exported by the system bundle from the class path; the agent bundle imports it.
		settings.put("org.osgi.framework.system.packages.extra", "com.ca.apm.introscope.launch");
		// The first framework factory found on the class path is used; with none, next throws
		// NoSuchElementException.
		FrameworkFactory factory = ServiceLoader.load(FrameworkFactory.class).iterator().next();
		Framework framework = factory.newFramework(settings);
		framework.start();
		try {
			// Installs in the order of kRuntimeBundles.
			for (Iterator i = runtimeJars().iterator(); i.hasNext();)
				framework.getBundleContext().installBundle(((File) i.next()).toURI().toString());
			// The reference: prefix makes the framework use the directory where it is rather than
			// copying it.
			Bundle agent = framework.getBundleContext().installBundle("reference:" + agentBundle(agentJar, work).toURI());
			agent.start();
			System.out.println("ActivatorExample: bundle " + agent.getSymbolicName() + " " + stateName(agent.getState()));
			Thread.sleep(seconds * 1000);
		} finally {
			framework.stop();
			// Waits at most 10 s for the framework to stop.
			framework.waitForStop(10000);
			System.out.println("ActivatorExample: framework stopped");
		}
	}

	/** The runtime bundles' jars from the class path, in install order. */
	private static List runtimeJars() throws IOException {
		File[] found = new File[kRuntimeBundles.size()];
		// Looks only at the class path entries that end in .jar; others are skipped.
		String[] path = System.getProperty("java.class.path").split(File.pathSeparator);
		for (int i = 0; i < path.length; i++) {
			if (!path[i].endsWith(".jar"))
				continue;
			JarFile jar = new JarFile(path[i]);
			Manifest manifest = jar.getManifest();
			jar.close();
			String name = manifest == null ? null : manifest.getMainAttributes().getValue("Bundle-SymbolicName");
			// The symbolic name can carry directives after ';', such as singleton:=true, so only
			// the part before it is matched.
			int index = name == null ? -1 : kRuntimeBundles.indexOf(name.split(";")[0].trim());
			if (index >= 0)
				found[index] = new File(path[i]);
		}
		List jars = new ArrayList();
		for (int i = 0; i < found.length; i++) {
			if (found[i] == null)
				throw new IOException("bundle " + kRuntimeBundles.get(i) + " is not on the class path");
			jars.add(found[i]);
		}
		return jars;
	}

	/** A directory bundle holding Agent.jar on its bundle class path, with the activator. */
	private static File agentBundle(File agentJar, File work) throws IOException {
		File dir = new File(work, "agent-bundle");
		new File(dir, "META-INF").mkdirs();
		Files.copy(agentJar.toPath(), new File(dir, "Agent.jar").toPath(), StandardCopyOption.REPLACE_EXISTING);
		Manifest manifest = new Manifest();
		Attributes a = manifest.getMainAttributes();
		a.put(Attributes.Name.MANIFEST_VERSION, "1.0");
		a.putValue("Bundle-ManifestVersion", "2");
		// singleton:=true lets only one bundle of this symbolic name resolve.
		a.putValue("Bundle-SymbolicName", "com.dorratra.introscope.agent15;singleton:=true");
		a.putValue("Bundle-Version", "1.0.0");
		a.putValue("Bundle-Activator", "com.dorratra.introscope.agent.internal.Activator");
		// Agent.jar sits unpacked beside META-INF in the directory, and the bundle loads its
		// classes from there.
		a.putValue("Bundle-ClassPath", "Agent.jar");
		// org.eclipse.core.runtime is the last runtime bundle installed.
		a.putValue("Require-Bundle", "org.eclipse.core.runtime");
		a.putValue("Import-Package", "com.ca.apm.introscope.launch");
		OutputStream out = new FileOutputStream(new File(dir, "META-INF/MANIFEST.MF"));
		manifest.write(out);
		out.close();
		return dir;
	}

	private static String stateName(int state) {
		// Any other state is shown by its number.
		return state == Bundle.ACTIVE ? "ACTIVE" : state == Bundle.RESOLVED ? "RESOLVED" : state == Bundle.STARTING ? "STARTING" : "state " + state;
	}
}
