package com.dorratra.introscope.agent.event;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InstantiableDynamicClassLookup;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

/**
 * Looks up event noticer classes registered from "eventnoticer" plugins and instantiates them with
 * the owning agent as the single constructor argument.
 */
final class EventNoticerLoader extends InstantiableDynamicClassLookup
{
	private static final String kEventNoticerPluginType = "eventnoticer";
	private static final int kCurrentEventNoticerPluginVersion = 1;

	/**
	 * Must stay in step with getConstructorParameters, which supplies one IAgent value for this
	 * one parameter type.
	 */
	private static final Class[] kEventNoticerConstructorParameterTypes = { IAgent.class };

	/**
	 * Create an event noticer loader for the agent and load its event noticer plugins.
	 *
	 * @param agent the agent to load event noticers for.
	 */
	public EventNoticerLoader(IAgent agent)
	{
		super(agent, IEventNoticer.class, kEventNoticerConstructorParameterTypes);
		// Plugins are registered during construction, so a named noticer can be loaded as soon as
		// the constructor returns.
		loadEventNoticerPlugins();
	}

	/**
	 * Get the constructor parameter values for an event noticer instance.
	 *
	 * @param dynamicAgent the agent isntance to parameterize.
	 *
	 * @return the event noticer constructor parameters.
	 */
	protected Object[] getConstructorParameters(IAgent dynamicAgent)
	{
		// One value per entry of kEventNoticerConstructorParameterTypes, in the same order.
		return new Object[] { dynamicAgent };
	}

	/**
	 * Load a named event noticer.
	 *
	 * @param eventNoticerName the name of the event noticer to load.
	 */
	public IEventNoticer loadEventNoticer(String eventNoticerName)
	{
		return (IEventNoticer)load(eventNoticerName);
	}

	/**
	 * Find and load all the event noticer plugins.
	 */
	private void loadEventNoticerPlugins()
	{
		ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();

		Assertion.wilyAssert(false);
		IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kEventNoticerPluginType);
		// Each plugin is handled on its own; a failed or duplicate registration is reported and
		// the loop goes on to the next plugin.
		for (int i = 0; i < plugins.length; ++i)
			loadEventNoticerPlugin(plugins[i]);
	}

	/**
	 * Load a single event noticer plugin.
	 *
	 * @param plugin the event noticer plugin to load.
	 */
	private void loadEventNoticerPlugin(IPlugin plugin)
	{
		// A null result means the entry point class could not be loaded for this plugin version
		// and interface; the plugin is skipped without registering anything.
		Class eventNoticerClass = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(), getStringLocalizer(), plugin, kCurrentEventNoticerPluginVersion, IEventNoticer.class);
		if (eventNoticerClass != null)
		{
			IStringLocalizer eventNoticerLocalizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(getStringLocalizer());
			try
			{
				// The fully qualified class name is the registration key, so two plugins that ship
				// the same class name collide and the second is reported as a duplicate.
				register(eventNoticerClass.getName(), eventNoticerClass, eventNoticerLocalizer);
				getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Event_Noticer_Plugin_Registered_Message", plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName()));
			}
			catch (DuplicateDynamicClassException ddce)
			{
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Event_Noticer_Plugin_Duplicate_Message", plugin.IPlugin_getOwningExtension().IExtension_getSource(), plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName()));
				getModuleFeedback().verbose(ddce);
			}
			catch (InvalidDynamicClassException idce)
			{
				getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Event_Noticer_Plugin_Invalid_Message", plugin.IPlugin_getOwningExtension().IExtension_getSource(), plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName()));
				getModuleFeedback().verbose(idce);
			}
		}
	}
}
