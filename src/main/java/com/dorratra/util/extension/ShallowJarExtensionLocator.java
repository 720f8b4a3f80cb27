package com.dorratra.util.extension;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Finds the extensions in the jars directly inside a directory (no subdirectories), in name order.
 * Each jar gets its own class loader, child of the agent's; when the agent is on the boot class
 * path, child of the platform loader, which sees the boot loader's classes and, since Java 9, the
 * Java SE modules the boot loader lacks (java.sql and others). The jar's manifest declares the
 * plugins, one manifest section per plugin: the section name is the plugin name, and
 * <code>Plugin-Type</code> (required), <code>Plugin-Entry-Point-Class</code> and
 * <code>Plugin-Version</code> describe it; all its attributes are the plugin's attributes. The
 * main attribute <code>Extension-Name</code> names the extension (default: the jar name).
 */
public class ShallowJarExtensionLocator implements IExtensionLocator {

	public static final String kExtensionNameAttribute = "Extension-Name";
	public static final String kPluginTypeAttribute = "Plugin-Type";
	public static final String kPluginEntryPointClassAttribute = "Plugin-Entry-Point-Class";
	public static final String kPluginVersionAttribute = "Plugin-Version";

	private final IModuleFeedbackChannel fFeedback;
	private final File fDirectory;
	private final IValidationFeedbackChannel fValidationFeedback;
	/**
	 * Filled on the first call and kept; later changes in the directory are not seen.
	 */
	private IExtension[] fExtensions;

	/** @param unusedFlag every caller passes true; it has no effect */
	public ShallowJarExtensionLocator(IModuleFeedbackChannel feedback, IStringLocalizer localizer, ExtendedFile directory, boolean unusedFlag) {
		this(feedback, localizer, directory, unusedFlag, null);
	}

	public ShallowJarExtensionLocator(IModuleFeedbackChannel feedback, IStringLocalizer localizer, ExtendedFile directory, boolean unusedFlag,
			IValidationFeedbackChannel validationFeedback) {
		this.fFeedback = feedback;
		// A null directory yields no extensions.
		this.fDirectory = directory;
		this.fValidationFeedback = validationFeedback;
	}

	/**
	 * Synchronized so concurrent first calls scan the directory only once.
	 */
	public synchronized IExtension[] IExtensionLocator_getExtensions() {
		if (fExtensions == null) {
			List result = new ArrayList();
			// listFiles gives null when the path is not a readable directory; that also yields no
			// extensions.
			File[] files = fDirectory == null ? null : fDirectory.listFiles();
			if (files != null) {
				// Sorting fixes the order by name, which listFiles leaves unspecified.
				Arrays.sort(files);
				for (int i = 0; i < files.length; i++) {
					// The ".jar" check ignores case, so "X.JAR" counts too; subdirectories are not
					// searched.
					if (files[i].isFile() && files[i].getName().toLowerCase().endsWith(".jar")) {
						try {
							// A jar that fails is reported and skipped; the remaining jars still
							// load.
							result.add(new JarExtension(files[i]));
						} catch (Exception e) {
							String message = "Extension " + files[i].getAbsolutePath() + " could not be read: " + e;
							fFeedback.error(message);
							if (fValidationFeedback != null) {
								fValidationFeedback.error(message, e);
							}
						}
					}
				}
			}
			// An empty array, never null, when nothing is found.
			fExtensions = (IExtension[]) result.toArray(new IExtension[result.size()]);
		}
		return fExtensions;
	}

	private static final class JarExtension implements IExtension {
		private final File fJar;
		private final String fName;
		private final ClassLoader fClassLoader;
		private final IPlugin[] fPlugins;

		JarExtension(File jar) throws Exception {
			this.fJar = jar;
			Manifest manifest;
			// The jar is opened only to read its manifest and closed at once; its classes are
			// loaded later through the URL class loader.
			JarFile jarFile = new JarFile(jar);
			try {
				manifest = jarFile.getManifest();
			} finally {
				jarFile.close();
			}
			// A jar without a manifest is still an extension, named after its file and with no
			// plugins.
			String name = manifest == null ? null : manifest.getMainAttributes().getValue(kExtensionNameAttribute);
			this.fName = name != null ? name : jar.getName();
			ClassLoader agentLoader = ShallowJarExtensionLocator.class.getClassLoader();
			// getClassLoader gives null for classes on the boot class path; the platform loader is
			// the parent then.
			this.fClassLoader = new URLClassLoader(new URL[] { jar.toURI().toURL() }, agentLoader != null ? agentLoader : ClassLoader.getSystemClassLoader().getParent());
			List plugins = new ArrayList();
			if (manifest != null) {
				for (Iterator i = manifest.getEntries().entrySet().iterator(); i.hasNext();) {
					Map.Entry entry = (Map.Entry) i.next();
					Attributes attributes = (Attributes) entry.getValue();
					// Sections without Plugin-Type are not plugins and are skipped.
					if (attributes.getValue(kPluginTypeAttribute) != null) {
						// The section name becomes the plugin name.
						plugins.add(new JarPlugin(this, (String) entry.getKey(), attributes));
					}
				}
			}
			this.fPlugins = (IPlugin[]) plugins.toArray(new IPlugin[plugins.size()]);
		}

		public String IExtension_getName() {
			return fName;
		}

		public String IExtension_getSource() {
			return fJar.getAbsolutePath();
		}

		public ClassLoader IExtension_getClassLoader() {
			return fClassLoader;
		}

		/** Extensions bring no strings of their own; the fallback is used. */
		public IStringLocalizer IExtension_getStringLocalizer(IStringLocalizer fallback) {
			return fallback;
		}

		public IPlugin[] IExtension_getPlugins() {
			return fPlugins;
		}
	}

	private static final class JarPlugin implements IPlugin {
		private final IExtension fExtension;
		private final String fName;
		private final String fType;
		private final String fEntryPointClassName;
		private final int fVersion;
		private final AttributeListing fAttributes = new AttributeListing();

		JarPlugin(IExtension extension, String name, Attributes attributes) {
			this.fExtension = extension;
			this.fName = name;
			// Never null here, because the extension creates plugins only for sections that have
			// Plugin-Type.
			this.fType = attributes.getValue(kPluginTypeAttribute).trim();
			String className = attributes.getValue(kPluginEntryPointClassAttribute);
			// Trimmed so spaces around the class name do not break loading.
			this.fEntryPointClassName = className == null ? null : className.trim();
			String version = attributes.getValue(kPluginVersionAttribute);
			// A missing version counts as 0; a non-numeric one throws NumberFormatException, and
			// the whole jar is then reported and skipped.
			this.fVersion = version == null ? 0 : Integer.parseInt(version.trim());
			for (Iterator i = attributes.entrySet().iterator(); i.hasNext();) {
				Map.Entry entry = (Map.Entry) i.next();
				// Keys are Attributes.Name, whose toString gives the attribute name; Plugin-Type
				// and the other defining attributes are included.
				fAttributes.put(entry.getKey().toString(), (String) entry.getValue());
			}
		}

		public String IPlugin_getName() {
			return fName;
		}

		public String IPlugin_getType() {
			return fType;
		}

		public String IPlugin_getEntryPointClassName() {
			return fEntryPointClassName;
		}

		public int IPlugin_getVersion() {
			return fVersion;
		}

		public IExtension IPlugin_getOwningExtension() {
			return fExtension;
		}

		public AttributeListing IPlugin_getAttributes() {
			return fAttributes;
		}
	}
}
