/*
 * Builds tracer factory instances by class name for factories contributed through the extension
 * point named by getExtensionPointName. It follows the same steps as the plugin-based loader:
 * parse the parameter string into a fresh listing, look up the registered entry, check it against
 * ITracerFactory, then call the four-argument constructor by reflection with the entry's agent.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.DynamicClassLookup;
import com.dorratra.introscope.agent.extension.InvalidDynamicClassException;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.FormattedLocalizableMessage;

import java.lang.reflect.Constructor;

final class TracerFactoryOSGiLoader extends OSGiClassExtensionLoader
{
    /**
     * Extension point identifier returned by getExtensionPointName.
     */
    private static final String kTracerPluginType = "com.dorratra.introscope.agent.tracerfactory";
    
    private static final Class[] kTracerFactoryConstructorParameterTypes = new Class[]{IAgent.class, AttributeListing.class, ProbeIdentification.class, Object.class};
    
    
    public TracerFactoryOSGiLoader(IAgent agent)
    {
        super(agent, ITracerFactory.class, kTracerFactoryConstructorParameterTypes);
    }
    
    
    public final ITracerFactory createTracerFactory(String factoryClassName, String parameters, ProbeIdentification identification, Object tracedObject)
        throws Exception
    {
        AttributeListing factoryParameters = new AttributeListing();
        factoryParameters.load(parameters);
        
        DynamicClassLookup.DynamicClassEntry entry = loadDynamicClassEntry(factoryClassName);
        Class factoryClass = entry.getDynamicClass();
        IAgent factoryAgent = entry.getDynamicAgent();
        
        if (!getExpectedType().isAssignableFrom(factoryClass))
        {
            throw new InvalidDynamicClassException("Class is not assignable to the expected type", new FormattedLocalizableMessage("Agent_Extension_Dynamic_Class_Wrong_Type_Error", factoryClassName));
        }
        
        // The factory must declare a public constructor with exactly these four parameter types,
        // or getConstructor throws NoSuchMethodException before any instance is made.
        Constructor constructor = factoryClass.getConstructor(kTracerFactoryConstructorParameterTypes);
        ITracerFactory factory = (ITracerFactory) constructor.newInstance(factoryAgent, factoryParameters, identification, tracedObject);
        
        return factory;
    }


    @Override
    protected String getExtensionPointName()
    {
        return kTracerPluginType;
    }
    
}
