package com.dorratra.introscope.agent.resultsub;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * An instance of ResultSubstitutionAdministrator stores a mapping from result
 * substititon strategy names to result substitution methods.  These strategies
 * are loaded as agent plugins with an entry point type of "resultsubstituter".
 * They must have a public static method with the signature
 * <code>public static Object substituteResult(Object sampleTracedObject, Object origResult)</code>
 *
 * Both parameters to the method are full references to the underlying object
 * and its method-entry result. Thus, the complete recordable State of the object
 * may be constructed for recording.
 */
public final class ResultSubstitutionAdministrator
{
    /**
     * Agent is passed in and kept, but only feed is read after construction.
     */
    private final IAgent agent;
    private final IModuleFeedbackChannel feed;
    private Map substituterMap;

    private static final String kResultSubstitutionType = "resultsubstituter";
    private static final String kResultSubstitutionMethod = "substituteResult";
    private static final Class[] kSignature = new Class[] {Object.class, Object.class};
    private static final Object kSentinelNullObject = new Object();
    private static final Module sModule = new Module("ResultSubstitutionAdministrator");

    public ResultSubstitutionAdministrator(IAgent agent)
    {
        this.agent = agent;
        this.feed = agent.IAgent_getModuleFeedback();
        // Synchronized because lookups can arrive from many threads; each thread also caches
        // results in localMaps, so the shared map is read at most once per name per thread.
        this.substituterMap = Collections.synchronizedMap(new HashMap());
        loadResultSubstitutionPlugins(agent);
    }

    private void loadResultSubstitutionPlugins(IAgent agent)
    {
        ExtensionAdministrator eAdmin = agent.IAgent_getExtensionAdministrator();
        IPlugin[] substitutionPlugins = eAdmin.getAgentPluginsByType(kResultSubstitutionType);
        // A null plugin array means no substituters are configured; the map stays empty and every
        // lookup logs "No match".
        if (substitutionPlugins == null)
        {
            return;
        }
        for (int i = 0; i < substitutionPlugins.length; i++)
        {
            try
            {
                Class c = ExtensionUtilities.loadEntryPointClass(feed, agent.IAgent_getStringLocalizer(), substitutionPlugins[i]);
                // Only a public method taking exactly (Object, Object) is found; any other
                // signature throws NoSuchMethodException, which the Throwable catch below logs
                // before moving to the next plugin.
                Method m = c.getMethod(kResultSubstitutionMethod, kSignature); // throws NoSuchMethodException if wrong!
                boolean didPut = false;
                if (m != null)
                {
                    Class returnType = m.getReturnType();
                    // The return type must be exactly Object; a method declaring a narrower return
                    // type is rejected here and logged.
                    if (Object.class.equals(returnType))
                    {
                        // A later plugin with the same name replaces the earlier entry.
                        substituterMap.put(substitutionPlugins[i].IPlugin_getName(), m);
                        didPut = true;
                    }
                }
                if (!didPut)
                {
                		feed.error(sModule, "Result substitution class "+c.getName()+" does not implement the required method "+kResultSubstitutionMethod+" (must have a single java.lang.Object parameter, and must return a java.lang.Object)");
                }
            } catch (ThreadDeath td)
            {
                // ThreadDeath is rethrown so stopping the thread still works; every other failure
                // only skips this plugin.
                throw td;
            } catch (Throwable t) {
                // Failures while logging are swallowed so one bad plugin never stops the loop over
                // the remaining plugins.
                try
                {
                    feed.error(sModule, "An error occurred while trying to load result substituter plugin "+substitutionPlugins[i].IPlugin_getName());
                    feed.debug(sModule, "", t);
                } catch (ThreadDeath td)
                {
                    throw td;
                } catch (Throwable t2) { /* discard */ }
            }
        }
    }

    /**
     * Given the name of the result-substitution strategy and the single method parameter (should be the parameter the substitution is looking for), return the result of the
     * result-substition method
     * @param sampleTracedObject the target agent harvestable Object, for state-based result substitution
     * @param origResult the original method return to be substituted
     * @param substituterName result-substitution strategy by which to process origResult
     * @return possibly substituted result
     */
    public final Object substituteResult(Object sampleTracedObject, Object origResult, String substituterName)
    {
        // The original result is returned unchanged when the name is unknown or the substituter
        // throws.
        Object newResult = origResult;
        Method m = getEntry(substituterName);
        if (m == null)
        {
        		// This is logged on every call for an unknown name, even though the lookup itself
        		// is cached as a miss.
        		feed.error(sModule, "No match for result substituter name "+substituterName);
        } else {
            try
            {
                Object[] args = new Object[] {sampleTracedObject, origResult};
                // The method is static, so the target is null; an exception thrown inside it
                // arrives wrapped and is caught below.
                newResult = m.invoke(null, args);
            } catch (ThreadDeath td)
            {
                throw td;
            } catch (Throwable t)
            {
                try
                {
	                feed.error(sModule, "An error occurred in a result substitution method");
	                feed.debug(sModule, "", t);
                } catch (ThreadDeath td)
                {
                    throw td;
                } catch (Throwable t2) { /* discard */ }
            }
        }
        return newResult;
    }

    /**
     * Retrieve the result-substitution method for the given name.
     * This method uses a ThreadLocal cache of name-to-result-substitution method mappings to
     * insulate the thread from state changes in the substituterMap map.
     * @param methodName name of the sought after/desired result-substitution method
     * @return Method substitutionMethod having name methodName
     */
    private Method getEntry(String methodName)
    {
        Method result = null;
        // Once a thread has cached a name, whether as a Method or as the sentinel, later changes
        // to substituterMap are not seen by that thread.
        Map tlMap = (Map) localMaps.get();
        Object m = tlMap.get(methodName);
        if (m == null)
        {
            m = substituterMap.get(methodName);
            if (m == null)
            {
                m = kSentinelNullObject; // prevent repeated recalculation of nonexistent keys
            }
            tlMap.put(methodName, m);
        }
        // Identity comparison; the sentinel is a private object, so no stored Method can equal it.
        if (m != kSentinelNullObject)
        {
            result = (Method) m;
        }
        return result;
    }

    /**
     * Unused method; removes a result-substitution method from the thread-local cache
     * and from the shared map.
     * @param methodName name of the desired-to-be-removed result-substitution method
     */
    private void removeEntry(String methodName)
    {
        Map tlMap = (Map) localMaps.get();
        tlMap.remove(methodName);
        substituterMap.remove(methodName);
    }

    /** a thread-local mapping from method names to result-substitution method objects
     * used to avoid locks on the substituterMap object when invoking calibrated result-substituion methods
     * from the substituterMap.
     */
    private static final ThreadLocal localMaps = new ThreadLocal()
        {
            @Override
            protected Object initialValue()
            {
                return new HashMap();
            }
        };
}
