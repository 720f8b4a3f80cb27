/*
 * Discovers tracer plugins through the agent's extension administrator as soon as it is
 * constructed, registers each plugin's factory class under its class name, and later builds tracer
 * factory instances from that name by reflection. The constructor first captures an optional
 * validation feedback channel and then loads plugins, so a failure to register a plugin is
 * reported both to module feedback and, in validation mode, to that channel. createTracerFactory
 * parses the parameter string, looks up the registered entry, checks its type and calls the
 * four-argument constructor.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DuplicateDynamicClassException;
import com.dorratra.introscope.agent.extension.DynamicClassLookup;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.Constructor;

final class TracerFactoryLoader extends DynamicClassLookup
{
    /**
     * Plugin type passed to getAgentPluginsByType; only plugins of this type are loaded by this
     * class.
     */
    private static final String kTracerPluginType = "tracer";
    /**
     * Plugin version passed to loadEntryPointClass when each plugin's entry point class is
     * resolved.
     */
    private static final int kCurrentTracerPluginVersion = 1;
    
    /**
     * Exact constructor signature every tracer factory must declare; it is given to the superclass
     * and used again by getConstructor, so a factory without a public constructor taking these
     * four types fails with NoSuchMethodException.
     */
    private static final Class[] kTracerFactoryConstructorParameterTypes = new Class[]{IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class};
    
    /**
     * Stays null unless validation mode is on, which is why logErrorValidationFeedback checks it
     * before use.
     */
    private IValidationFeedbackChannel fValidationFeedbackChannel;
    
    
    public TracerFactoryLoader(IAgent agent)
    {
        super(agent, ITracerFactory.class, kTracerFactoryConstructorParameterTypes);
        
        // The channel must be set before loadTracerPlugins runs below, because plugin loading
        // passes it on and reports errors through it.
        if (AInstrumentationHelper.isValidate())
        {
            fValidationFeedbackChannel = AInstrumentationHelper.getValidationFeedbackChannel();
        }
        
        loadTracerPlugins();
    }
    
    
    public final ITracerFactory createTracerFactory(String factoryClassName, String parameters, ProbeIdentification identification, Object tracedObject)
        throws Exception
    {
        AttributeListing factoryParameters = new AttributeListing();
        // A fresh listing is built on each call, so each factory created gets its own parsed
        // attributes.
        factoryParameters.load(parameters);
        
        DynamicClassEntry entry = loadDynamicClassEntry(factoryClassName);
        Class factoryClass = entry.getDynamicClass();
        // The factory receives the agent recorded with the entry, not this loader's own agent.
        IAgent factoryAgent = entry.getDynamicAgent();
        
        // Checked before reflection so that a registered class of the wrong type is reported as
        // InvalidDynamicClassException rather than failing at the cast below.
        if (!getExpectedType().isAssignableFrom(factoryClass))
        {
            throw new InvalidDynamicClassException("Class is not assignable to the expected type", new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Wrong_Type_Error", factoryClassName));
        }
        
        Constructor constructor = factoryClass.getConstructor(kTracerFactoryConstructorParameterTypes);
        // Arguments follow the order of kTracerFactoryConstructorParameterTypes; an exception
        // thrown by the factory's constructor reaches the caller wrapped in
        // InvocationTargetException.
        ITracerFactory factory = (ITracerFactory) constructor.newInstance(factoryAgent, factoryParameters, identification, tracedObject);
        
        return factory;
    }
    
    
    private void loadTracerPlugins()
    {
        ExtensionAdministrator extensionAdministrator = getAgent().IAgent_getExtensionAdministrator();
        
        // Asserts the administrator exists before it is dereferenced on the next line.
        Assertion.wilyAssert(extensionAdministrator != null);
        
        IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kTracerPluginType);
        
        // loadTracerPlugin catches registration failures itself, so one plugin that fails to
        // register does not stop the loop over the rest.
        for (int i = 0; i < plugins.length; i++)
        {
            loadTracerPlugin(plugins[i]);
        }
    }
    
    
    private void loadTracerPlugin(final IPlugin plugin)
    {
        // A null result means no usable entry point class was resolved, and the plugin is skipped
        // without registration.
        Class tracerFactoryClass = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(), getStringLocalizer(), plugin, kCurrentTracerPluginVersion, ITracerFactory.class, fValidationFeedbackChannel);
        
        if (tracerFactoryClass != null)
        {
            // The registered class gets its owning extension's localizer, built with this loader's
            // localizer passed in.
            IStringLocalizer tracerFactoryLocalizer = plugin.IPlugin_getOwningExtension().IExtension_getStringLocalizer(getStringLocalizer());
            
            try
            {
                // Registered under the fully qualified class name, which is the name
                // createTracerFactory later looks up; a duplicate is reported separately below.
                register(tracerFactoryClass.getName(), tracerFactoryClass, tracerFactoryLocalizer);
                
                getModuleFeedback().verbose(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Registered_Message", plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName()));
            }
            catch (DuplicateDynamicClassException ddce)
            {
                String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Duplicate_Message", plugin.IPlugin_getOwningExtension().IExtension_getSource(), plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName());
                
                // Each failure goes to the validation channel when present, to the error log as
                // the localized message, and to the verbose log with the full exception.
                logErrorValidationFeedback(errorMessage, ddce);
                getModuleFeedback().error(errorMessage);
                getModuleFeedback().verbose(ddce);
            }
            catch (InvalidDynamicClassException idce)
            {
                String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Invalid_Message", plugin.IPlugin_getOwningExtension().IExtension_getSource(), plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName());
                
                logErrorValidationFeedback(errorMessage, idce);
                getModuleFeedback().error(errorMessage);
                getModuleFeedback().verbose(idce);
            }
            catch (ThreadDeath td)
            {
                // ThreadDeath must propagate rather than be reported as a plugin error.
                throw td;
            }
            catch (Throwable t)
            {
                // Any other failure is reported with the same invalid-plugin message used for
                // InvalidDynamicClassException.
                String errorMessage = getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Tracer_Plugin_Invalid_Message", plugin.IPlugin_getOwningExtension().IExtension_getSource(), plugin.IPlugin_getOwningExtension().IExtension_getName(), plugin.IPlugin_getName());
                
                logErrorValidationFeedback(errorMessage, t);
                getModuleFeedback().error(errorMessage);
                getModuleFeedback().verbose(t);
            }
        }
    }
    
    
    public void addAllExtensions(TracerFactoryOSGiLoader tracerFactoryOSGiLoader)
    {
        super.addAllExtensions(tracerFactoryOSGiLoader);
    }

    
    /**
     * Forwards only in validation mode; otherwise only the module feedback calls record the error.
     */
    private void logErrorValidationFeedback(String message, Throwable cause)
    {
        if (fValidationFeedbackChannel != null)
        {
            fValidationFeedbackChannel.error(message, cause);
        }
    }

    
}
