package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InstantiableDynamicClassLookup;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/**
 * Loads NameFormatters that exist as plug-ins.
 * Loads NameFormatters that have been declared as agent plug-ins.
 */
final class NameFormatterLoader extends InstantiableDynamicClassLookup {
	
	/// Name of the extension type for NameFormatter plug-ins.
	private static final String kNameFormatterPluginType = 
		"nameformatter";
		
		/// Current version of the NameFormatter plug-in API.
	private static final int kCurrentNameFormatterPluginVersion = 
		1;
		
		/// Type array for constructors of NameFormatter Plug-ins.
	private static final Class[] kNameFormatterConstructorParameterTypes = {
		IAgent.class
	};
		
	/**
	 * Validation feedback is picked up before plug-ins load, so load errors can also reach the
	 * validation channel.
	 */
	public NameFormatterLoader (IAgent agent) {
		// get any registered formatter plug-ins
		super( agent, INameFormatter.class, kNameFormatterConstructorParameterTypes );
		if ( AInstrumentationHelper.isValidate() ) {
			fValidationFeedbackChannel = AInstrumentationHelper.getValidationFeedbackChannel();
		}

		// Plug-ins are registered eagerly here, so later loadNameFormatter calls only look them
		// up.
		loadNameFormatterPlugins();
	}
	
	@Override
	protected Object[] getConstructorParameters(IAgent dynamicAgent) {
		// The argument order must match kNameFormatterConstructorParameterTypes, which here is a
		// single IAgent.
		return new Object[] { dynamicAgent };
	}
	
	/**
	 * Loads the specified formatter.
	 * @param formatterName Name of formatter to load.
	 * @return Returns the specified NameFormatter, or <code>null</code> if it was not found.
	 */
	public INameFormatter loadNameFormatter (String formatterName) {
		// The cast holds because this lookup is built for INameFormatter.
		return (INameFormatter) this.load(formatterName);
	}
	
	
	/**
	 * Loads all registered NameFormatter plugins and registers them with this lookup.
	 */
	private void loadNameFormatterPlugins () {

		ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();
		Assertion.wilyAssert(extensionAdministrator != null);
				
		// Only plug-ins of type "nameformatter" are picked up; an empty array loads nothing.
		IPlugin[] nameFormatterPlugins = extensionAdministrator.getAgentPluginsByType(kNameFormatterPluginType);

		for (int i = 0; i < nameFormatterPlugins.length; i++) {
			loadNameFormatterPlugin(nameFormatterPlugins[i]);
		}
	}
	
	/**
	 * Load the given plugin.
	 * @param formatterPlugin Formatter plugin to load.
	 */
	private void loadNameFormatterPlugin (final IPlugin formatterPlugin) {
		// A null result means the entry point could not be loaded for this plug-in version and
		// interface; that plug-in is then skipped.
		Class pluginClass = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(), 
																   getStringLocalizer(), 
																   formatterPlugin, 
																   kCurrentNameFormatterPluginVersion, 
																   INameFormatter.class, 
																   fValidationFeedbackChannel);
		
		// register the formatter
		if (pluginClass != null) {
			// Messages from the plug-in resolve through its owning extension's localizer, which
			// falls back to the agent localizer.
			IStringLocalizer agentLocalizer = formatterPlugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(getStringLocalizer());
			try {
				// Registration is keyed by class name, so a second plug-in with the same class
				// raises DuplicateDynamicClassException.
				register(pluginClass.getName(), pluginClass, agentLocalizer);
				getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Name_Formatter_Plugin_Registered_Message", formatterPlugin.IPlugin_getOwningExtension().IExtension_getName(), formatterPlugin.IPlugin_getName()));
			} catch (DuplicateDynamicClassException ddce) {
					// A duplicate or invalid plug-in is reported and skipped, and loading of the
					// remaining plug-ins continues.
					String formattedMsg = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Name_Formatter_Plugin_Duplicate_Message", formatterPlugin.IPlugin_getOwningExtension().IExtension_getSource(), formatterPlugin.IPlugin_getOwningExtension().IExtension_getName(), formatterPlugin.IPlugin_getName());
					logErrorValidationFeedback(formattedMsg, ddce);
					getModuleFeedback().error( formattedMsg);
					getModuleFeedback().verbose(ddce);
			} catch (InvalidDynamicClassException idce) {
					String formattedMsg = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Factory_Name_Formatter_Plugin_Invalid_Message", formatterPlugin.IPlugin_getOwningExtension().IExtension_getSource(), formatterPlugin.IPlugin_getOwningExtension().IExtension_getName(), formatterPlugin.IPlugin_getName());
					logErrorValidationFeedback(formattedMsg, idce);
					getModuleFeedback().error( formattedMsg);
					getModuleFeedback().verbose(idce);
			}
		}
	}
	
	/**
	 * Adds OSGi extensions to the internal list.
	 * @param osgiLoader OSGi extensions.
	 */
	public void addAllExtensions(NameFormatterOSGiLoader osgiLoader) {
		super.addAllExtensions(osgiLoader);
	}

	private void logErrorValidationFeedback (final String message, final Throwable cause) {
		// The channel is set only in validation mode; otherwise this does nothing.
		if (fValidationFeedbackChannel != null) {
			fValidationFeedbackChannel.error(message, cause);
		}
	}

	// attribute fields
	private IValidationFeedbackChannel fValidationFeedbackChannel;
}
