/*
 * Finds trace-support factory plugins and registers them in the inherited dynamic-class lookup,
 * then builds factories from them by name. The constructor does all registration: it asks the
 * extension administrator for plugins of one type, loads each entry-point class and registers it
 * under its class name. createTracerSupportFactory later fetches a registered entry and constructs
 * it reflectively with the entry's agent. createTracerSupportFactoryOSGi instead takes the first
 * matching extension from the OSGi plugin loader. Registration failures go to module feedback, and
 * also to a validation channel when validation mode is on.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.activation.IOSGiAgentPlugin;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.DynamicClassLookup;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.extension.IPluginLoaderCallback;
import com.dorratra.introscope.extension.PluginLoader;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;

public final class TraceSupportFactoryLoader extends DynamicClassLookup
{
	/**
	 * Plugin type string passed to the extension administrator to select which registered plugins
	 * are treated as trace-support factories.
	 */
	private static final String kTracerPluginType = "tracesupport";
	/**
	 * Version number handed to the entry-point loader for each plugin.
	 */
	private static final int kCurrentTracerSupportPluginVersion = 1;

	/**
	 * Shared by the superclass and by getConstructor below, so a factory class needs a public
	 * constructor taking exactly one IAgent.
	 */
	private static final Class [] kTracerSupportFactoryConstructorParameterTypes = new Class [] {IAgent.class};

	/**
	 * Stays null unless validation mode was on at construction, which is why
	 * logErrorValidationFeedback checks it.
	 */
	private IValidationFeedbackChannel fValidationFeedbackChannel;

	public TraceSupportFactoryLoader (IAgent agent)
	{
		super (agent, ITraceSupportFactory.class, kTracerSupportFactoryConstructorParameterTypes);

		if (AInstrumentationHelper.isValidate ())
		{
			fValidationFeedbackChannel = AInstrumentationHelper.getValidationFeedbackChannel ();
		}

		// Runs after the channel is set so that registration errors can already reach it.
		loadTracerPlugins ();
	}

	public final ITraceSupportFactory createTracerSupportFactory (String factoryClassName, String parameters) throws Exception
	{
		// Load the parameters
		AttributeListing factoryParameters = new AttributeListing ();
		factoryParameters.load (parameters);

		// Load the tracer support factory class
		ITraceSupportFactory result;

		// The class must have been registered under this exact name, which loadTracerPlugin makes
		// its fully qualified class name.
		DynamicClassEntry entry = loadDynamicClassEntry (factoryClassName);
		Class factoryClass = entry.getDynamicClass ();
		IAgent factoryAgent = entry.getDynamicAgent ();

		// Check that the class is instanceof ITraceSupportFactory
		if (!getExpectedType ().isAssignableFrom (factoryClass))
		{
			// Checked before reflection so a wrong class yields a localized error rather than a
			// ClassCastException at the cast below.
			throw new InvalidDynamicClassException ("Class is not assignable to the expected type",
			                                        new FormattedLocalizableMessage ("Agent_Extension_Dynamic_Class_Wrong_Type_Error", factoryClassName));
		}

		// Get a constructor with the given signature
		Constructor constructor = factoryClass.getConstructor
		                              (kTracerSupportFactoryConstructorParameterTypes);

		// The constructor receives the agent stored with the entry, not this loader's agent;
		// reflective failures propagate through throws Exception.
		result = (ITraceSupportFactory) constructor.newInstance (new Object [] {factoryAgent});

		return result;
	}
	
	/**
	 * A one-element array carries the result out of the anonymous callback; the null check keeps
	 * only the first matching extension, and null is returned if none matches.
	 */
	public final ITraceSupportFactory createTracerSupportFactoryOSGi (final IAgent agent, String factoryClassName, String parameters) throws Exception
	{
		// Load the tracer support factory from the first matching OSGi extension
		final ITraceSupportFactory[] result = new ITraceSupportFactory[1];
		
		PluginLoader.loadPlugins (
		    				"com.dorratra.introscope.agent.tracesupport",
		    				new IPluginLoaderCallback()
		    				{
		    					public void onExtensionFound (Object configurationElement, Object extension)
		    					{
		    						if (result[0] == null && extension != null && extension instanceof ITraceSupportFactory)
									{
		    							result[0] = (ITraceSupportFactory)extension;
		    							
		    							// If the extension is not an IOSGiAgentPlugin, the cast
		    							// throws inside this try, the trace is printed, and the
		    							// extension is still returned.
		    							try {
			    							((IOSGiAgentPlugin) result[0]).getInstance(agent);
		    							}
		    							catch (Throwable t) {
		    								t.printStackTrace();
		    							}
									}
		    					}	
		    				});
		
		return result[0];
	}
	
	private void loadTracerPlugins ()
	{
		ExtensionAdministrator extensionAdministrator = getAgent ().IAgent_getExtensionAdministrator ();

		// The administrator must be available before construction, since the plugin list comes
		// from it.
		Assertion.wilyAssert (extensionAdministrator != null);

		// Get the registered Tracer plugins
		IPlugin[] tracerPlugins = extensionAdministrator.getAgentPluginsByType (kTracerPluginType);

		// Loop over and load each tracer plugin
		for (int i = 0; i < tracerPlugins.length; i++)
		{
			// Each call catches its own failures (all but ThreadDeath), so one bad plugin does not
			// stop the rest from registering.
			loadTracerPlugin (tracerPlugins [i]);
		}
	}

	private void loadTracerPlugin (IPlugin plugin)
	{
		Class tracerFactoryClass = ExtensionUtilities.loadEntryPointClass (getModuleFeedback (),
																		   getStringLocalizer (),
																		   plugin,
																		   kCurrentTracerSupportPluginVersion,
																		   ITraceSupportFactory.class,
																		   fValidationFeedbackChannel);
		// A null class means the entry point could not be loaded, and the plugin is skipped with
		// nothing registered.
		if (tracerFactoryClass != null)
		{
			// Messages for this class come from its owning extension's localizer, obtained using
			// this loader's localizer.
			IStringLocalizer tracerFactoryLocalizer = plugin.IPlugin_getOwningExtension ().IExtension_getStringLocalizer (getStringLocalizer ());

			try
			{
				register (tracerFactoryClass.getName (), tracerFactoryClass, tracerFactoryLocalizer);
				getModuleFeedback ().verbose (getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
				                                  "Agent_Tracer_Plugin_Registered_Message",
				                                  plugin.IPlugin_getOwningExtension ().IExtension_getName (),
				                                  plugin.IPlugin_getName ()));
			}
			catch (DuplicateDynamicClassException ddce)
			{
				// Raised when a class with the same name is already registered, for example two
				// plugins sharing one entry-point class.
				String errorMessage = getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString
				                          ("Agent_Tracer_Plugin_Duplicate_Message",
				                           plugin.IPlugin_getOwningExtension ().IExtension_getSource (),
				                           plugin.IPlugin_getOwningExtension ().IExtension_getName (),
				                           plugin.IPlugin_getName ());

				// Each failure is reported the same way: to the validation channel if present,
				// then as an error with the cause at verbose level.
				logErrorValidationFeedback (errorMessage, ddce);

				getModuleFeedback ().error (errorMessage);
				getModuleFeedback ().verbose (ddce);
			}
			catch (InvalidDynamicClassException idce)
			{
				String errorMessage = getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString
				                          ("Agent_Tracer_Plugin_Invalid_Message",
				                           plugin.IPlugin_getOwningExtension ().IExtension_getSource (),
				                           plugin.IPlugin_getOwningExtension ().IExtension_getName (),
				                           plugin.IPlugin_getName ());

				logErrorValidationFeedback (errorMessage, idce);

				getModuleFeedback ().error (errorMessage);
				getModuleFeedback ().verbose (idce);
			}
			catch (ThreadDeath td)
			{
				// Rethrown so that stopping the thread is not swallowed by the catch-all below.
				throw td;
			}
			catch (Throwable t)
			{
				String errorMessage = getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString
				                          ("Agent_Tracer_Plugin_Invalid_Message",
				                           plugin.IPlugin_getOwningExtension ().IExtension_getSource (),
				                           plugin.IPlugin_getOwningExtension ().IExtension_getName (),
				                           plugin.IPlugin_getName ());

				logErrorValidationFeedback (errorMessage, t);

				getModuleFeedback ().error (errorMessage);
				getModuleFeedback ().verbose (t);
			}
		}
	}

	private void logErrorValidationFeedback (String message, Throwable cause)
	{
		// Validation reporting is skipped when validation mode was off at construction.
		if (fValidationFeedbackChannel != null)
		{
			fValidationFeedbackChannel.error (message, cause);
		}
	}
}
