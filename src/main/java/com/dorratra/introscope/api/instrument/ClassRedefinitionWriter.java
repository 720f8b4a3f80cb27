/*
 * Optionally writes redefined or retransformed class bytes to disk for debugging.
 * getClassRedefinitionWriter hands out one shared instance. With an agent, it first registers
 * three hot configuration properties whose set callbacks update static fields: the save switch,
 * the target directory and an optional set of class names. saveClass reads those fields on each
 * call, so a configuration change applies to the next class saved. Each class is written under the
 * directory in a path that mirrors its package.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.StringSetConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Set;

public class ClassRedefinitionWriter {

	private static final String kSaveTransformedClasses = "com.dorratra.debug.saveRedefinedClasses";
	private static final String kSaveTransformedClassesDir = "com.dorratra.debug.saveRedefinedClasses.dir";
	private static final String kSaveTransformedClassesNames = "com.dorratra.debug.saveRedefinedClasses.names";

	/**
	 * Static and volatile: the property callbacks write these, and saveClass reads them on
	 * whatever thread does the redefinition.
	 */
	private static volatile boolean sSaveTransformedClasses;
	private static volatile String sSaveTransformedClassesDir;
	private static volatile Set sSaveTransformedClassesNames;
	
	private static ClassRedefinitionWriter instance;

	private final IModuleFeedbackChannel fFeedback;
	private final Module fModule;
	private final IStringLocalizer fLocalizer;

	synchronized static ClassRedefinitionWriter getClassRedefinitionWriter(IAgent agent) {
		// The first call with an agent registers the properties and builds the instance, and later
		// calls with an agent return it unchanged. A null agent creates a new instance each time,
		// without feedback, replacing any earlier one and switching saving off.
		if (instance == null && agent != null) {
			ConfigurationManager cm = agent.IAgent_getConfigurationManager();
			cm.add(new BooleanConfigurationProperty(
					kSaveTransformedClasses, Boolean.FALSE, 
					null, agent.IAgent_getModule(), agent.IAgent_getStringLocalizer()) {
				public final void set(Object value) {
					sSaveTransformedClasses = ((Boolean)value).booleanValue();
				}

			});

			cm.add(new ConfigurationProperty(
					kSaveTransformedClassesDir, 
					System.getProperty("java.io.tmpdir") + File.separator + "wilyRedefinedClasses", null, agent.IAgent_getModule(), agent.IAgent_getStringLocalizer()) {

				public final void set(Object value) {
					sSaveTransformedClassesDir = (String)value;
				}
			});

			cm.add(new StringSetConfigurationProperty(
					kSaveTransformedClassesNames, 
					null, null, agent.IAgent_getModule(), agent.IAgent_getStringLocalizer()) {
				public final void set(Object value) {
					Set cv = (Set)value;
					// An empty or null set is stored as null, which saveClass reads as "save every
					// class".
					sSaveTransformedClassesNames = (cv == null || cv.size()==0) ? null : cv;
				}
			});
			
			instance = new ClassRedefinitionWriter(agent);
		} else if (agent == null) {
			instance = new ClassRedefinitionWriter();
		}
		
		return instance;
	}
	
	private ClassRedefinitionWriter(IAgent fAgent) {
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fModule = fAgent.IAgent_getModule();
		fLocalizer = fAgent.IAgent_getStringLocalizer();

	}

	private ClassRedefinitionWriter() {
		fFeedback = null;
		fModule = null;
		fLocalizer = null;
		// Because the flag is static, this switches saving off for every instance, not just this
		// one.
		sSaveTransformedClasses = false;
	}


	
	public void saveRedefinedClass(Class cls, byte[] classBytes) {
		saveClass(cls, classBytes, "Saved_Redefined_Class");
	}


	
	public void saveRetransformedClass(Class cls, byte[] classBytes) {
		saveClass(cls, classBytes, "Saved_Retransformed_Class");
	}
	
	private void saveClass(Class cls, byte[] classBytes, String message) {
		if (!sSaveTransformedClasses) {
			return;
		}
		
		// Matching uses Class.getName, so entries look like "com.x.Foo" or "com.x.Outer$Inner".
		if (sSaveTransformedClassesNames != null && !sSaveTransformedClassesNames.contains(cls.getName())) {
			return;
		}
		
		// Example: with directory D and class com.x.Foo, mkdirs creates D/com/x and the file is
		// D/com/x/Foo.class.
		File saveClass = new File(sSaveTransformedClassesDir + File.separator + cls.getName().replace(".", File.separator));
		saveClass.getParentFile().mkdirs();
		String saveClassFileName = saveClass.toString() + ".class";

		try {
			FileOutputStream fos = new FileOutputStream(saveClassFileName);
			fos.write(classBytes);
			fos.close();

			// Success is reported only as a debug message, with the localized text naming the
			// written file.
			fFeedback.debug(fModule, fLocalizer.IStringLocalizer_getFormattedLocalizedString(message, saveClassFileName));
		} catch (IOException e) {
			// Write failures are logged at debug and swallowed, so the redefinition itself goes
			// ahead.
			fFeedback.debug(
				fModule,
				fLocalizer.IStringLocalizer_getFormattedLocalizedString(
					"Save_Redefined_Class_Failed", saveClassFileName, e.toString()),
				e);
		}

	}
}
