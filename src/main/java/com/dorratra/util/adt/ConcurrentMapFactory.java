/*
 * Builds and hands out concurrent maps according to named policies held in one static table. Each
 * constructor fills that table with fixed policies, optionally lets positive integer properties
 * replace sizes and timings, then builds one shared core map plus a Map-style wrapper around it
 * for every policy marked singleton. startConcurrentMapFactory must follow construction to give
 * those shared maps a feedback channel and, for aging and weak kinds, to start their periodic work
 * on a heartbeat. The getters look a policy up by key, return null for an unknown key or a type
 * that does not match, and otherwise return the shared instance or a freshly built one.
 * getConcurrentMapHealthStatus reports name, capacity and size of each built shared map, with
 * extra rows for the per-host maps inside AddressMetricCache.
 */
package com.dorratra.util.adt;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * One table serves three kinds of caller: the Map-style getters returning wrappers, the generic
 * getters returning the concrete map classes, and the health report.
 */
public class ConcurrentMapFactory implements
        IConcurrentMapFactory,
        IConcurrentMapFactory15,
        IConcurrentMapHealthStatusProvider
{

    /**
     * Selects the backing class built by createNewConcurrentMap, the wrapper built by
     * createNewJava14MapWrapper, what startStaleCheckingOnConcurrentMap starts, and which getters
     * accept a policy.
     */
    enum ConcurrentMapType
    {
        
        /**
         * Built as a plain ConcurrentThreadLocalHashMap; this is also the class any type not
         * matched earlier in createNewConcurrentMap falls through to.
         */
        Simple,
        /**
         * Built as ConcurrentWeakThreadLocalHashMap, with a stale check started on the heartbeat
         * for shared instances.
         */
        Weak,
        /**
         * Built as ConcurrentWeakIdentityThreadLocalHashMap, with a stale check started on the
         * heartbeat for shared instances.
         */
        WeakIdentity,
        /**
         * Built as ConcurrentAgingThreadLocalHashMap, the only type whose time-to-live is passed
         * on and which is started through startAging.
         */
        Aging,
        /**
         * Built as ConcurrentHighPerformanceLRUHashMap from the concurrency level and initial size
         * only; the health report treats that initial size as its maximum capacity.
         */
        Capped,
        /**
         * Built as ConcurrentWeakIdentityHighPerformanceLRUHashMap; the health report counts it
         * both as capped and as weak, and shared instances get a stale check.
         */
        CappedWeakIdentity

    }

    /**
     * Turned into the boolean flags the thread-local map constructors take; the two capped types
     * ignore it.
     */
    enum ThreadLocalOption
    {
        
        /**
         * Every policy in loadPolicies uses this value, so every built-in map is created with the
         * thread-local flag off.
         */
        NoThreadLocal,
        /**
         * Sets the thread-local flag without the consolidation flag.
         */
        ThreadLocalOnly,
        /**
         * Sets the thread-local flag and, for the Simple type only, the consolidation flag as
         * well.
         */
        ConsolidatedThreadLocal

    }


   // ------------------------------------------------------------------------
    //
    //  For healthStatus purposes
    //
    // ------------------------------------------------------------------------


    private static class MyHealthStatusItem
                            implements IConcurrentMapHealthStatus.IConcurrentMapHealthStatusItem
    {


        /**
         * Plain value holder filled in field by field by the factory and its entry visitor; the
         * getters only read these fields back, so each item is a snapshot taken when the report
         * was built.
         */
        private String fName;
        private int fStartCapacity;
        /**
         * Equals the policy's initial size for capped types and 0 for the rest, or sAmcMaxPort for
         * per-host rows.
         */
        private int fMaxCapacity;
        /**
         * Copied from the map when the report is built, so later changes to the map do not show
         * here.
         */
        private int fSize;
        /**
         * True for Weak, WeakIdentity and CappedWeakIdentity policies.
         */
        private boolean fIsWeak;
        private boolean fIsAging;
        private boolean fIsCapped;



        public String getName()
        {
            return fName;
        }
        public int getStartCapacity()
        {
            return fStartCapacity;
        }
        public int getMaxCapacity()
        {
            return fMaxCapacity;
        }
        public int getCurrentSize()
        {
            return fSize;
        }
        public boolean isWeakKey()
        {
            return fIsWeak;
        }
        public boolean isAging()
        {
            return fIsAging;
        }
        public boolean isCapped()
        {
            return fIsCapped;
        }




    }  // eo class MyHealthStatusItem




    /**
     * Report returned by getConcurrentMapHealthStatus; a new one is built on each call.
     */
    private static class MyHealthStatus implements IConcurrentMapHealthStatus
    {



        /**
         * Raw list of MyHealthStatusItem, appended to directly by the factory and by
         * MyOperateOnEntry while the report is built.
         */
        final ArrayList healthStatusItems;


        MyHealthStatus()
        {
            healthStatusItems = new ArrayList();
        }

        /**
         * Returns an iterator over the backing list itself rather than a copy, so its remove()
         * drops an item from this report.
         */
        public Iterator getCurrentHealthStatusItems()
        {
            return healthStatusItems.iterator();
        }






    }  // eo class MyHealthStatus


    /**
     * Reads an integer system property and falls back to the default for anything but a positive
     * number. A missing property leaves propertyValue at 0, and a value Integer.parseInt rejects
     * throws, is swallowed, and also leaves it at 0; both then fail the > 0 test. For example
     * "200" gives 200, while "-5", "0" or "abc" with default 50 all give 50.
     */
    static int getSystemProperty(String propertyName, int propertyDefaultValue)
    {
        int result = propertyDefaultValue;
        int propertyValue = 0;
        try
        {
            String propertyValueStr = System.getProperty(propertyName);
            if (propertyValueStr != null)
            {
                propertyValue = Integer.parseInt(propertyValueStr);
            }
        } catch (Exception e)
        {
            // yes, ignore me, we list on heuristics
            // further down for proper handling of
            // <= 0 integers.
        }
        // Zero and negative values are handled exactly like a missing or unparsable one.
        if (propertyValue > 0)
        {
            result = propertyValue;
        }
        return result;
    }


    /**
     * Read once during class initialisation, so changing the system property later has no effect;
     * it is the initial size, and so the reported maximum, of the AddressMetricCache policy.
     */
    static int sAmcMaxHost = getSystemProperty("wily.SocketFormatterCache.AddressMetricCache.maxHost", 50);
    /**
     * Used as the size of AddressMetricCacheL2 and as the capacity shown on each per-host row of
     * the health report.
     */
    static int sAmcMaxPort = getSystemProperty("wily.SocketFormatterCache.AddressMetricCache.maxPort", 50);


    /**
     * Policy table keyed by the name every getter, property override and health row uses. It is a
     * static plain HashMap, so all factory instances share it, and each constructor run replaces
     * its entries with new policy objects.
     */
    private static HashMap<String, ConcurrentMapPolicy> mapStore = new HashMap<String, ConcurrentMapPolicy>();

    /**
     * Registers every built-in policy. After the name the arguments are, in order: type, singleton
     * flag, thread-local option, concurrency level, initial size, initial thread-local size, load
     * factor, stale-check value and time-to-live. The first entry, for example, asks for a shared
     * weak-identity map with concurrency 16, initial size 500, thread-local size 50, load factor
     * 0.75, stale check 30 * 1000 = 30000 and time-to-live 0, a value only Aging maps receive.
     */
    private void loadPolicies()
    {
        // here we use a hashMap.  But we could load
        // this from a propertyFile!
        mapStore.put("EjbBeanClassToInterfaceMap",
                     new ConcurrentMapPolicy("EjbBeanClassToInterfaceMap",
                                             ConcurrentMapType.WeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 500, 50, 0.75f, 30 * 1000, 0));

        // Same settings as the previous entry, kept as a separate shared map.
        mapStore.put("EjbBeanClassToContextMap",
                     new ConcurrentMapPolicy("EjbBeanClassToContextMap",
                                             ConcurrentMapType.WeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 500, 50, 0.75f, 30 * 1000, 0));



        // Weak singleton built with initial size 1000 and thread-local size 11; its stale check at
        // 30000 starts only once the factory is started.
        mapStore.put("SocketMapCache",
                     new ConcurrentMapPolicy("SocketMapCache",
                                             ConcurrentMapType.Weak,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 1000, 11, 0.75f, 30 * 1000, 0));


        // Same settings as SocketMapCache, as its own shared map.
        mapStore.put("StreamMapCache",
                     new ConcurrentMapPolicy("StreamMapCache",
                                             ConcurrentMapType.Weak,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 1000, 11, 0.75f, 30 * 1000, 0));


        // Capped singleton whose size comes from sAmcMaxHost, 50 unless the system property gives
        // a positive value. The health report expects every value stored here to be a
        // ConcurrentHighPerformanceLRUHashMap and lists each one as a per-host row.
        mapStore.put("AddressMetricCache",
                     new ConcurrentMapPolicy("AddressMetricCache",
                                             ConcurrentMapType.Capped,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, sAmcMaxHost, 11, 0.75f, 30 * 1000, 0));



        // Not a singleton, so it has no shared instance and no health row; each getConcurrentMap,
        // getConcurrentCappedMap or getConcurrentCappedHashMap call with this key builds a new
        // capped map sized by sAmcMaxPort.
        mapStore.put("AddressMetricCacheL2",
                new ConcurrentMapPolicy("AddressMetricCacheL2",
                                        ConcurrentMapType.Capped,
                                        false,
                                        ThreadLocalOption.NoThreadLocal,
                                        16, sAmcMaxPort, 11, 0.75f, 30 * 1000, 0));

        


        // Simple singleton reachable through getConcurrentMap and getConcurrentHashMap; its
        // stale-check value is stored but nothing is started for this type.
        mapStore.put("ServerAddressMetricCache",
                     new ConcurrentMapPolicy("ServerAddressMetricCache",
                                             ConcurrentMapType.Simple,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 1000, 11, 0.75f, 30 * 1000, 0));


        // Weak singleton with the same settings as the socket and stream caches.
        mapStore.put("SocketMetricCache",
                     new ConcurrentMapPolicy("SocketMetricCache",
                                             ConcurrentMapType.Weak,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 1000, 11, 0.75f, 30 * 1000, 0));


        // Weak singleton with an initial size of only 11.
        mapStore.put("DatagramChannelMapCache",
                     new ConcurrentMapPolicy("DatagramChannelMapCache",
                                             ConcurrentMapType.Weak,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 11, 11, 0.75f, 30 * 1000, 0));


        // Same small weak settings as DatagramChannelMapCache.
        mapStore.put("ChannelMapCache",
                     new ConcurrentMapPolicy("ChannelMapCache",
                                             ConcurrentMapType.Weak,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 11, 11, 0.75f, 30 * 1000, 0));



        // Aging singleton; the last argument gives a time-to-live of 30 * 1000 = 30000, which goes
        // to the map constructor and to startAging together with the stale-check value.
        mapStore.put("FeedbackChannelDebugCache",
                     new ConcurrentMapPolicy("FeedbackChannelDebugCache",
                                             ConcurrentMapType.Aging,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 500, 50, 0.75f, 30 * 1000, 30 * 1000));


        // Stored under its own key, so it is a separate shared map from the debug cache even
        // though the name inside the policy repeats the debug one; lookups, overrides and health
        // rows all go by the key.
        mapStore.put("FeedbackChannelTraceCache",
                     new ConcurrentMapPolicy("FeedbackChannelDebugCache",
                                             ConcurrentMapType.Aging,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 500, 50, 0.75f, 30 * 1000, 30 * 1000));


        mapStore.put("FeedbackChannelVerboseCache",
                     new ConcurrentMapPolicy("FeedbackChannelDebugCache",
                                             ConcurrentMapType.Aging,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 500, 50, 0.75f, 30 * 1000, 30 * 1000));


        mapStore.put("FeedbackChannelInfoCache",
                     new ConcurrentMapPolicy("FeedbackChannelDebugCache",
                                             ConcurrentMapType.Aging,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 500, 50, 0.75f, 30 * 1000, 30 * 1000));


        mapStore.put("FeedbackChannelWarnCache",
                     new ConcurrentMapPolicy("FeedbackChannelDebugCache",
                                             ConcurrentMapType.Aging,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 500, 50, 0.75f, 30 * 1000, 30 * 1000));


        mapStore.put("FeedbackChannelErrorCache",
                     new ConcurrentMapPolicy("FeedbackChannelDebugCache",
                                             ConcurrentMapType.Aging,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 500, 50, 0.75f, 30 * 1000, 30 * 1000));


                // Simple singleton with initial size 4, thread-local size 0 and both timing values
                // 0.
                mapStore.put("ServletContextMapCache",
                     new ConcurrentMapPolicy("ServletContextMapCache",
                                             ConcurrentMapType.Simple,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 4, 0, 0.75f, 0, 0));


       // Capped weak-identity singleton; the initial size 256 handed to the LRU map is also what
       // the health report shows as its maximum.
       mapStore.put("ObjectToBlameKeyMap",
                     new ConcurrentMapPolicy("ObjectToBlameKeyMap",
                                             ConcurrentMapType.CappedWeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 256, 0, 0.75f, 30 * 1000, 0));


       // As with every entry, callers and override properties use the key StatementToBlameKeyMap,
       // not the policy name; stale check here is 3 * 1000 = 3000.
       mapStore.put("StatementToBlameKeyMap",
                     new ConcurrentMapPolicy("statementToBlameKey",
                                             ConcurrentMapType.CappedWeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 50, 0, 0.75f, 3 * 1000, 0));


       // Same settings as StatementToBlameKeyMap under its own key.
       mapStore.put("StatementToSQLMap",
                     new ConcurrentMapPolicy("statementToSql",
                                             ConcurrentMapType.CappedWeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 50, 0, 0.75f, 3 * 1000, 0));


       // Weak singleton with initial size 50 and thread-local size 0.
       mapStore.put("rawToNormMap",
                     new ConcurrentMapPolicy("rawToNormalized",
                                             ConcurrentMapType.Weak,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 50, 0, 0.75f, 30 * 1000, 0));


       // Capped weak-identity singleton with a cap of 50 and stale check 30000.
       mapStore.put("connToNameMap",
                     new ConcurrentMapPolicy("connectionToName",
                                             ConcurrentMapType.CappedWeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 50, 0, 0.75f, 30 * 1000, 0));
        

       // Capped weak-identity singleton with a cap of 300 and a stale-check value of 1000.
       mapStore.put("connectionToURL",
                     new ConcurrentMapPolicy("connectionToURL",
                                             ConcurrentMapType.CappedWeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 300, 0, 0.75f, 1000, 0));


       // Capped weak-identity singleton with a cap of 1000.
       mapStore.put("jmsConsumerToDestination",
                     new ConcurrentMapPolicy("jmsConsumerToDestination",
                                             ConcurrentMapType.CappedWeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 1000, 0, 0.75f, 1000, 0));


       // Capped singleton; the stale-check value 30000 is stored, but only the initial size and
       // concurrency reach the LRU map.
       mapStore.put("urlToFormatString",
                     new ConcurrentMapPolicy("urlToFormatString",
                                             ConcurrentMapType.Capped,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 500, 0, 0.75f, 30000, 0));



      // Aging singleton with stale check 60 * 1000 = 60000 and time-to-live 2 * 60000 = 120000,
      // twice the stale-check value.
      mapStore.put("sustainabilityMetrics",
                     new ConcurrentMapPolicy("sustainabilityMetrics",
                                             ConcurrentMapType.Aging,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 128, 50, 0.75f, 60 * 1000, 2 * 60000));



     // Largest simple singleton: initial size 5000, thread-local size 1000, both timing values 0.
     mapStore.put("AgentMetricPool",
                     new ConcurrentMapPolicy("AgentMetricPool",
                                             ConcurrentMapType.Simple,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 5000, 1000, 0.75f,0,0));


       // Capped weak-identity singleton, one of an input/output pair with identical settings.
       mapStore.put("managedSocketInput",
                     new ConcurrentMapPolicy("managedSocketInput",
                                             ConcurrentMapType.CappedWeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 300, 0, 0.75f, 1000, 0));



       mapStore.put("managedSocketOutput",
                     new ConcurrentMapPolicy("managedSocketOutput",
                                             ConcurrentMapType.CappedWeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 300, 0, 0.75f, 1000, 0));

      
      // Uncapped weak-identity singleton; this and the next two share the same small settings.
      mapStore.put("StalledThreads",
                     new ConcurrentMapPolicy("StalledThreads",
                                             ConcurrentMapType.WeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 50, 0, 0.75f, 1000, 0));

    mapStore.put("ReportedStalledThreads",
                     new ConcurrentMapPolicy("ReportedStalledThreads",
                                             ConcurrentMapType.WeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 50, 0, 0.75f, 1000, 0));


    mapStore.put("ReportingStallInvocationData",
                        new ConcurrentMapPolicy("ReportingStallInvocationData",
                                             ConcurrentMapType.WeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 50, 0, 0.75f, 1000, 0));

    // Capped weak-identity singleton with a cap of 5000.
    mapStore.put("DeepStack",
                    new ConcurrentMapPolicy("DeepStack",
                                             ConcurrentMapType.CappedWeakIdentity,
                                             true,
                                             ThreadLocalOption.NoThreadLocal,
                                             16, 5000, 0, 0.75f, 1000, 0));

    // Capped singleton with a stale-check value of 10 * 1000 = 10000, which is never started for
    // capped maps.
    mapStore.put("ProbeCollectorData",
                    new ConcurrentMapPolicy("ProbeCollectorData",
                                            ConcurrentMapType.Capped,
                                            true,
                                            ThreadLocalOption.NoThreadLocal,
                                            16, 500, 0, 0.75f, 10 * 1000, 0));

    // Same cap as ProbeCollectorData, with a stale-check value of 100 * 1000.
    mapStore.put("ProbeCollectorMethodCache",
                new ConcurrentMapPolicy("ProbeCollectorMethodCache",
                                        ConcurrentMapType.Capped,
                                        true,
                                        ThreadLocalOption.NoThreadLocal,
                                        16, 500, 0, 0.75f, 100 * 1000, 0));




    // Simple singleton with initial size 100 and no timing values.
    mapStore.put("TracedSockets",
                new ConcurrentMapPolicy("TracedSockets",
                                        ConcurrentMapType.Simple,
                                        true,
                                        ThreadLocalOption.NoThreadLocal,
                                        16, 100, 0, 0.75f, 0, 0));
    
    // This entry and the following four use identical capped weak-identity settings: cap 100,
    // stale check 1000.
    mapStore.put("EJBHelpers",
                      new ConcurrentMapPolicy("EJBHelpers",
                                      ConcurrentMapType.CappedWeakIdentity,
                                      true,
                                      ThreadLocalOption.NoThreadLocal,
                                      16, 100, 0, 0.75f, 1000, 0));


    mapStore.put("ServletHelpers",
                      new ConcurrentMapPolicy("ServletHelpers",
                                      ConcurrentMapType.CappedWeakIdentity,
                                      true,
                                      ThreadLocalOption.NoThreadLocal,
                                      16, 100, 0, 0.75f, 1000, 0));

    mapStore.put("ServletObjects",
                      new ConcurrentMapPolicy("ServletObjects",
                                      ConcurrentMapType.CappedWeakIdentity,
                                      true,
                                      ThreadLocalOption.NoThreadLocal,
                                      16, 100, 0, 0.75f, 1000, 0));


    mapStore.put("BrtmInvocationDataObjectToMethod",
                      new ConcurrentMapPolicy("BrtmInvocationDataObjectToMethod",
                                      ConcurrentMapType.CappedWeakIdentity,
                                      true,
                                      ThreadLocalOption.NoThreadLocal,
                                      16, 100, 0, 0.75f, 1000, 0));


    mapStore.put("BrtmClassLoaderHelpers",
                      new ConcurrentMapPolicy("BrtmClassLoaderHelpers",
                                      ConcurrentMapType.CappedWeakIdentity,
                                      true,
                                      ThreadLocalOption.NoThreadLocal,
                                      16, 100, 0, 0.75f, 1000, 0));




    }  // eo loadPolicies


    /**
     * Builds the policy table and the shared maps from built-in settings only; fProperties is not
     * set here, so no overrides are applied.
     */
    public ConcurrentMapFactory()
    {
        // Policies must exist before the singleton maps can be built from them.
        loadPolicies();
        createSingletonMaps();

    }


    /**
     * Applies property overrides between loading the policies and building the shared maps, so the
     * shared maps are constructed with the overridden sizes.
     */
    public ConcurrentMapFactory(IModuleFeedbackChannel feedback,
                                IndexedProperties properties)
    {
        loadPolicies();
        // Must come before createSingletonMaps; overrides applied later would only reach maps
        // built afterwards by the getters.
        setProperties(properties,feedback);
        createSingletonMaps();
    }


    /**
     * Stores the properties in the static field that updatePolicies reads, then applies them.
     */
    private void setProperties(IndexedProperties properties,IModuleFeedbackChannel feedback)
    {
        fProperties = properties;
        updatePolicies(feedback);
        
    }


    /**
     * Second start-up step, to be called after construction: every shared map gets the feedback
     * channel, and aging and weak kinds also start their periodic work on the heartbeat. Maps that
     * getters build per call are never passed through here.
     */
    public void startConcurrentMapFactory(IModuleFeedbackChannel feedback,
                                          IntervalHeartbeat beat)
    {

        Iterator i = mapStore.entrySet().iterator();

        while (i.hasNext()) {

            Map.Entry e = (Map.Entry) i.next();

            ConcurrentMapPolicy p;

            p = (ConcurrentMapPolicy) e.getValue();

            // Non-singleton policies have no fMap, so they are skipped.
            if (p.fIsSingleton) {
                // now start the stale checking, we have a feedback to work with
                // now.
                startStaleCheckingOnConcurrentMap(p, feedback, beat);
            }
        }


    }


    /**
     * Static, so the last properties given to any instance are the ones kept; only the
     * two-argument constructor sets it, and updatePolicies reads it without a null check.
     */
    private static IndexedProperties fProperties;

    /**
     * Builds the core map first and then the wrapper, because createNewJava14MapWrapper wraps
     * p.fMap; reversing the two would hand null to the wrapper and make its constructor throw.
     */
    private void createSingletonMaps()
    {
        Iterator i = mapStore.entrySet().iterator();

        while (i.hasNext()) {

            Map.Entry e = (Map.Entry) i.next();

            ConcurrentMapPolicy p;

            p = (ConcurrentMapPolicy) e.getValue();
            
            if (p.fIsSingleton) {

                // create the instance

                p.fMap = createNewConcurrentMap(p);

                // The wrapper delegates to the core map, so writes through either are visible
                // through the other.
                p.fJava14Map = createNewJava14MapWrapper(p);

            }

       }  // eo iterating the static list
                
    }

    /**
     * Chooses the backing class from the policy type. Thread-local maps receive null leading
     * arguments, the thread-local flag derived from the option, the sizes, load factor and
     * concurrency; capped types receive only concurrency and initial size. Any type not matched by
     * the checks, in practice Simple, falls through to ConcurrentThreadLocalHashMap.
     */
    private Map createNewConcurrentMap(ConcurrentMapPolicy p)
    {

        // here, we create the core map for the policy.

        if (p.fType == ConcurrentMapType.Aging) {

            // Only the aging map receives the time-to-live, alongside the stale-check value.
            return new ConcurrentAgingThreadLocalHashMap(null,
                                                         null,
                                                         p.fThreadLocalOption != ThreadLocalOption.NoThreadLocal,
                                                         p.fInitialSize,
                                                         p.fInitialThreadLocalSize,
                                                         p.fLoadFactor,
                                                         p.fTimeToLive,
                                                         p.fStaleCheckFrequency,
                                                         p.fNumConcurrentThreads);

        }

        if (p.fType == ConcurrentMapType.WeakIdentity) {

            return new ConcurrentWeakIdentityThreadLocalHashMap(null,
                                                                null,
                                                                p.fThreadLocalOption != ThreadLocalOption.NoThreadLocal,
                                                                p.fInitialSize,
                                                                p.fInitialThreadLocalSize,
                                                                p.fLoadFactor,
                                                                p.fStaleCheckFrequency,
                                                                p.fNumConcurrentThreads);

        }


        if (p.fType == ConcurrentMapType.Weak) {

            return new ConcurrentWeakThreadLocalHashMap(null,
                                                        null,
                                                        p.fThreadLocalOption != ThreadLocalOption.NoThreadLocal,
                                                        p.fInitialSize,
                                                        p.fInitialThreadLocalSize,
                                                        p.fLoadFactor,
                                                        p.fStaleCheckFrequency,
                                                        p.fNumConcurrentThreads);

        }

        if (p.fType == ConcurrentMapType.Capped) {

            return new ConcurrentHighPerformanceLRUHashMap(p.fNumConcurrentThreads,
                                                           p.fInitialSize);
            
        }

        if (p.fType == ConcurrentMapType.CappedWeakIdentity) {

            return new ConcurrentWeakIdentityHighPerformanceLRUHashMap(p.fNumConcurrentThreads,
                                                                       p.fInitialSize);

        }

        // Only this map receives the consolidation flag, true just for ConsolidatedThreadLocal.
        return new ConcurrentThreadLocalHashMap(null,
                                                p.fThreadLocalOption != ThreadLocalOption.NoThreadLocal,
                                                p.fThreadLocalOption == ThreadLocalOption.ConsolidatedThreadLocal,
                                                p.fInitialSize,
                                                p.fInitialThreadLocalSize,
                                                p.fLoadFactor,
                                                p.fNumConcurrentThreads);

    }


    /**
     * Runs for shared maps only. All six types get the feedback channel; Aging maps start aging
     * with time-to-live and stale-check value, the three weak kinds start a stale check with the
     * stale-check value, and Simple and Capped start nothing. Each cast relies on p.fMap having
     * been built by createNewConcurrentMap for the same type.
     */
    private void startStaleCheckingOnConcurrentMap(ConcurrentMapPolicy p,
                                                   IModuleFeedbackChannel feedback,
                                                   IntervalHeartbeat beat)
    {

        if (p.fType == ConcurrentMapType.Aging) {

            ConcurrentAgingThreadLocalHashMap map = (ConcurrentAgingThreadLocalHashMap) p.fMap;

            map.setFeedback(feedback);

            map.startAging(beat, p.fTimeToLive, p.fStaleCheckFrequency);

        }

        if (p.fType == ConcurrentMapType.WeakIdentity) {

            ConcurrentWeakIdentityThreadLocalHashMap map = (ConcurrentWeakIdentityThreadLocalHashMap) p.fMap;
            
            map.setFeedback(feedback);

            map.startStaleCheck(beat, p.fStaleCheckFrequency);
        }

        if (p.fType == ConcurrentMapType.CappedWeakIdentity) {

            ConcurrentWeakIdentityHighPerformanceLRUHashMap map = (ConcurrentWeakIdentityHighPerformanceLRUHashMap) p.fMap;

            map.setFeedback(feedback);

            map.startStaleCheck(beat, p.fStaleCheckFrequency);

        }

        if (p.fType == ConcurrentMapType.Weak) {


            ConcurrentWeakThreadLocalHashMap map = (ConcurrentWeakThreadLocalHashMap) p.fMap;

            map.setFeedback(feedback);

            map.startStaleCheck(beat, p.fStaleCheckFrequency);


        }

        if (p.fType == ConcurrentMapType.Simple) {

            ConcurrentThreadLocalHashMap map = (ConcurrentThreadLocalHashMap) p.fMap;

            map.setFeedback(feedback);

        }

        if (p.fType == ConcurrentMapType.Capped) {

            ConcurrentHighPerformanceLRUHashMap map = (ConcurrentHighPerformanceLRUHashMap) p.fMap;

            map.setFeedback(feedback);

        }


    }

    /**
     * Wraps the already built p.fMap in the Map-style wrapper for its type; the casts rely on
     * createNewConcurrentMap having built the matching class, and Simple or any unmatched type
     * gets the plain Java14MapWrapper.
     */
    private Map createNewJava14MapWrapper(ConcurrentMapPolicy p)
    {

        if (p.fType == ConcurrentMapType.Aging) {

            return new Java14AgingMapWrapper((ConcurrentAgingThreadLocalHashMap) p.fMap);

        }


        if (p.fType == ConcurrentMapType.WeakIdentity) {

            return new Java14WeakIdentityMapWrapper((ConcurrentWeakIdentityThreadLocalHashMap) p.fMap);

        }

        if (p.fType == ConcurrentMapType.CappedWeakIdentity) {

            return new Java14CappedWeakIdentityMapWrapper((ConcurrentWeakIdentityHighPerformanceLRUHashMap) p.fMap);

        }

        if (p.fType == ConcurrentMapType.Weak) {

            return new Java14WeakMapWrapper((ConcurrentWeakThreadLocalHashMap) p.fMap);

        }

        if (p.fType == ConcurrentMapType.Capped) {

            return new Java14CappedMapWrapper((ConcurrentHighPerformanceLRUHashMap) p.fMap);

        }


        return new Java14MapWrapper((ConcurrentThreadLocalHashMap) p.fMap);

    }


    /**
     * Returns a Map view for Simple or Capped policies only. A singleton key yields the same
     * shared wrapper on every call, any other key a new independent map each time; for example
     * AddressMetricCacheL2 gives a fresh capped map sized by sAmcMaxPort on each call.
     */
    public Map getConcurrentMap(String name)
    {

        ConcurrentMapPolicy p;

        p = mapStore.get(name);

        // invalid name

        if (p == null) {
            return null;
        }


        // invalid type for the name

        if (p.fType != ConcurrentMapType.Simple &&
            p.fType != ConcurrentMapType.Capped) {

            return null;

        }


        if (p.fIsSingleton) {

            return (Map)p.fJava14Map;
        }


        // Capped keys need the capped wrapper because their core class is the LRU map, not the
        // thread-local one.
        if (p.fType == ConcurrentMapType.Capped) {
            return (Map) new Java14CappedMapWrapper((ConcurrentHighPerformanceLRUHashMap) createNewConcurrentMap(p));
        }
        return (Map) new Java14MapWrapper((ConcurrentThreadLocalHashMap) createNewConcurrentMap(p));


    }


    /**
     * Same lookup pattern for Aging policies, returning the IAgedMap wrapper;
     * FeedbackChannelWarnCache returns its shared wrapper, while a non-aging key such as
     * SocketMapCache gives null.
     */
    public IAgedMap getConcurrentAgingMap(String name)
    {

        ConcurrentMapPolicy p;

        p = mapStore.get(name);

        // invalid name

        if (p == null) {
            return null;
        }


        // invalid type for the name

        if (p.fType != ConcurrentMapType.Aging) {

            return null;

        }


        if (p.fIsSingleton) {

            return (Java14AgingMapWrapper) p.fJava14Map;

        }


        // This factory neither sets feedback on nor starts aging for a map built per call.
        return (Java14AgingMapWrapper) new Java14AgingMapWrapper((ConcurrentAgingThreadLocalHashMap) createNewConcurrentMap(p));



    }


    /**
     * Lookup for uncapped WeakIdentity policies; capped weak-identity keys return null here and
     * must go through getConcurrentCappedWeakIdentityMap.
     */
    public IWeakIdentityMap getConcurrentWeakIdentityMap(String name)
    {


        ConcurrentMapPolicy p;

        p = mapStore.get(name);

        // invalid name

        if (p == null) {
            return null;
        }


        // invalid type for the name

        if (p.fType != ConcurrentMapType.WeakIdentity) {

            return null;

        }


        if (p.fIsSingleton) {

            return (Java14WeakIdentityMapWrapper) p.fJava14Map;

        }


        return (Java14WeakIdentityMapWrapper) new Java14WeakIdentityMapWrapper((ConcurrentWeakIdentityThreadLocalHashMap) createNewConcurrentMap(p));



    }


    /**
     * Capped counterpart of the previous getter, returning the same interface so callers can treat
     * both weak-identity kinds alike.
     */
    public IWeakIdentityMap getConcurrentCappedWeakIdentityMap(String name)
    {

        ConcurrentMapPolicy p;

        p = mapStore.get(name);

        // invalid name

        if (p == null) {
            return null;
        }


        // invalid type for the name

        if (p.fType != ConcurrentMapType.CappedWeakIdentity) {

            return null;

        }


        if (p.fIsSingleton) {

            return (IWeakIdentityMap) p.fJava14Map;

        }


        return (IWeakIdentityMap) new Java14CappedWeakIdentityMapWrapper((ConcurrentWeakIdentityHighPerformanceLRUHashMap) createNewConcurrentMap(p));


    }


    /**
     * Capped-only variant of getConcurrentMap; the returned object also implements ICappedMap.
     */
    public Map getConcurrentCappedMap(String name)
    {

        ConcurrentMapPolicy p;

        p = mapStore.get(name);

        // invalid name

        if (p == null) {
            return null;
        }


        // invalid type for the name

        if (p.fType != ConcurrentMapType.Capped) {

            return null;

        }


        if (p.fIsSingleton) {

            return (Map) p.fJava14Map;

        }


        return (Map) new Java14CappedMapWrapper((ConcurrentHighPerformanceLRUHashMap) createNewConcurrentMap(p));


    }


    /**
     * Lookup for Weak policies, returning the IWeakMap wrapper.
     */
    public IWeakMap getConcurrentWeakMap(String name)
    {

        ConcurrentMapPolicy p;

        p = mapStore.get(name);

        // invalid name

        if (p == null) {
            return null;
        }


        // invalid type for the name

        if (p.fType != ConcurrentMapType.Weak) {

            return null;

        }


        if (p.fIsSingleton) {

            return (Java14WeakMapWrapper) p.fJava14Map;

        }


        return (Java14WeakMapWrapper) new Java14WeakMapWrapper((ConcurrentWeakThreadLocalHashMap) createNewConcurrentMap(p));


    }




    /**
     * The generic getters from here on return the core map itself rather than a wrapper. For a
     * singleton it is the very object the shared wrapper delegates to, so both views see the same
     * entries; the casts to the type parameters are unchecked.
     */
    public <K,V> ConcurrentThreadLocalHashMap<K,V> getConcurrentHashMap(String name)
    {

        ConcurrentMapPolicy p;

        p = mapStore.get(name);

        // invalid name

        if (p == null) {
            return null;
        }


        // invalid type for the name

        if (p.fType != ConcurrentMapType.Simple) {

            return null;

        }


        if (p.fIsSingleton) {

            return (ConcurrentThreadLocalHashMap<K,V>) p.fMap;

        }


        return (ConcurrentThreadLocalHashMap<K,V>) createNewConcurrentMap(p);

    }

    /**
     * Returns the core aging map, whose aged puts and listeners are reached directly instead of
     * through IAgedMap.
     */
    public <K,V> ConcurrentAgingThreadLocalHashMap<K,V> getConcurrentAgingHashMap(String name)
    {

        ConcurrentMapPolicy p;

        p = mapStore.get(name);

        // invalid name

        if (p == null) {
            return null;
        }


        // invalid type for the name

        if (p.fType != ConcurrentMapType.Aging) {

            return null;

        }


        if (p.fIsSingleton) {

            return (ConcurrentAgingThreadLocalHashMap<K,V>) p.fMap;

        }


        return (ConcurrentAgingThreadLocalHashMap<K,V>) createNewConcurrentMap(p);

    }


    /**
     * Returns the core uncapped weak-identity map; capped weak-identity keys give null.
     */
    public <K,V> ConcurrentWeakIdentityThreadLocalHashMap<K,V> getConcurrentWeakIdentityHashMap(String name)
    {

        ConcurrentMapPolicy p;

        p = mapStore.get(name);

        // invalid name

        if (p == null) {
            return null;
        }


        // invalid type for the name

        if (p.fType != ConcurrentMapType.WeakIdentity) {

            return null;

        }


        if (p.fIsSingleton) {

            return (ConcurrentWeakIdentityThreadLocalHashMap<K,V>) p.fMap;

        }


        return (ConcurrentWeakIdentityThreadLocalHashMap<K,V>) createNewConcurrentMap(p);

    }


    /**
     * Returns the core weak map for Weak policies.
     */
    public <K,V> ConcurrentWeakThreadLocalHashMap<K,V> getConcurrentWeakHashMap(String name)
    {

        ConcurrentMapPolicy p;

        p = mapStore.get(name);

        // invalid name

        if (p == null) {
            return null;
        }


        // invalid type for the name

        if (p.fType != ConcurrentMapType.Weak) {

            return null;

        }


        if (p.fIsSingleton) {

            return (ConcurrentWeakThreadLocalHashMap<K,V> ) p.fMap;

        }


        return (ConcurrentWeakThreadLocalHashMap<K,V> ) createNewConcurrentMap(p);

    }



    /**
     * Returns the core LRU map for Capped policies, the same object AddressMetricCache's health
     * rows are read from.
     */
    public <K,V> ConcurrentHighPerformanceLRUHashMap<K,V> getConcurrentCappedHashMap(String name)
    {

        ConcurrentMapPolicy p;

        p = mapStore.get(name);

        // invalid name

        if (p == null) {
            return null;
        }


        // invalid type for the name

        if (p.fType != ConcurrentMapType.Capped) {

            return null;

        }


        if (p.fIsSingleton) {

            return (ConcurrentHighPerformanceLRUHashMap<K,V>) p.fMap;

        }


        return (ConcurrentHighPerformanceLRUHashMap<K,V>) createNewConcurrentMap(p);

    }


    // we do this to implement the Map interface again even in jdk1.4

    private class  Java14MapWrapper implements IConcurrentMap
    {

        /**
         * Core map every call is forwarded to unchanged; this base constructor does not reject
         * null, so the subclasses check it themselves after super(map).
         */
        final ConcurrentThreadLocalHashMap fMap;


        Java14MapWrapper(ConcurrentThreadLocalHashMap map)
        {
            fMap = map;
        }

        public void clear()
        {
            fMap.clear();
        }

        public boolean containsKey(Object key)
        {
            return fMap.containsKey(key);
        }

        public boolean containsValue(Object value)
        {
            return fMap.containsValue(value);
        }

        public Set entrySet()
        {
            return fMap.entrySet();
        }

        public Object get(Object key)
        {
            return fMap.get(key);
        }

        public boolean isEmpty()
        {
            return fMap.isEmpty();
        }

        public Set keySet()
        {
            return fMap.keySet();
        }

        public Object put(Object key, Object value)
        {
            return fMap.put(key,value);
        }

        public void putAll(Map m)
        {
            fMap.putAll(m);
        }

        public Object remove(Object key)
        {
            return fMap.remove(key);
        }

        public int size()
        {
            return fMap.size();
        }

        public Collection values()
        {
            return fMap.values();
        }


        /**
         * Exposes the core map's putIfAbsent through IConcurrentMap.
         */
        public Object putIfAbsent(Object key, Object value)
        {
            return fMap.putIfAbsent(key,value);
        }

    }


    /**
     * Adds aging operations to the plain wrapper; the core aging map is held twice, once as the
     * base fMap for plain Map calls and once typed here for the aging calls.
     */
    private class  Java14AgingMapWrapper extends Java14MapWrapper implements IAgedMap
    {

        final ConcurrentAgingThreadLocalHashMap fAgingMap;

        Java14AgingMapWrapper(ConcurrentAgingThreadLocalHashMap map)
        {
            super(map);

            // The base constructor accepts null, so this is where a null map is refused.
            if (map == null) {
                throw new IllegalArgumentException("Map can't be null");
            }

            fAgingMap = map;
        }

        public Object addAged(Object key, Object value)
        {
            return fAgingMap.putAged(key,value);
        }

        /**
         * The value stored for the key is read as a DatedValue and unwrapped; a missing key gives
         * null.
         */
        public Object getAged(Object key)
        {
            DatedValue dv = (DatedValue) fAgingMap.get(key);

            if (dv != null) {
                return dv.get();
            }

            return null;
        }

        public void addListenerOnAged(IListenerOnAging listener)
        {
            fAgingMap.addListenerOnAging(listener);

        }

        public void removeListenerOnAged(IListenerOnAging listener)
        {
            fAgingMap.removeListenerOnAging(listener);
        }

        /**
         * Aged counterpart of putIfAbsent, forwarded to putAgedIfAbsent.
         */
        public Object addAgedIfAbsent(Object key,Object value)
        {
            return fAgingMap.putAgedIfAbsent(key,value);
        }



    }


    /**
     * Separate from Java14MapWrapper because the LRU map is a different class; adds the ICappedMap
     * removal callback and entry iteration.
     */
    private class  Java14CappedMapWrapper implements IConcurrentMap,ICappedMap
    {

        final ConcurrentHighPerformanceLRUHashMap fMap;


        Java14CappedMapWrapper(ConcurrentHighPerformanceLRUHashMap map)
        {

            if (map == null) {
                throw new IllegalArgumentException("Map can't be null");
            }

            fMap = map;
        }

        public void clear()
        {
            fMap.clear();
        }

        public boolean containsKey(Object key)
        {
            return fMap.containsKey(key);
        }

        public boolean containsValue(Object value)
        {
            return fMap.containsValue(value);
        }

        public Set entrySet()
        {
            return fMap.entrySet();
        }

        public Object get(Object key)
        {
            return fMap.get(key);
        }

        public boolean isEmpty()
        {
            return fMap.isEmpty();
        }

        public Set keySet()
        {
            return fMap.keySet();
        }

        public Object put(Object key, Object value)
        {
            return fMap.put(key,value);
        }

        public void putAll(Map m)
        {
            fMap.putAll(m);
        }

        public Object remove(Object key)
        {
            return fMap.remove(key);
        }

        public int size()
        {
            return fMap.size();
        }

        public Collection values()
        {
            return fMap.values();
        }


        public Object putIfAbsent(Object key, Object value)
        {
            return fMap.putIfAbsent(key,value);
        }

        /**
         * Passes the removal listener to the core LRU map, which decides when to call it.
         */
        public void setCallback(ICappedMap.IOnEntryRemovedListener callback)
        {

            fMap.setCallback(callback);
        }

        /**
         * Delegates entry iteration; getConcurrentMapHealthStatus makes the same call on the core
         * map of AddressMetricCache.
         */
        public void iterateThrougEntries(ICappedMap.IOperateOnEntry delegate)
        {
            fMap.iterateThrougEntries(delegate);
           
        }

    }


    /**
     * Adds the weak-key operations to the plain wrapper; getSize here reports the core map's
     * size().
     */
    private class  Java14WeakIdentityMapWrapper extends Java14MapWrapper implements IWeakIdentityMap
    {

        /**
         * Same object as the base fMap, typed for the weak-key calls.
         */
        final ConcurrentWeakIdentityThreadLocalHashMap fWeakIdentityMap;


        Java14WeakIdentityMapWrapper(ConcurrentWeakIdentityThreadLocalHashMap map)
        {
            super(map);

            if (map == null) {
                throw new IllegalArgumentException("Map can't be null");
            }

            fWeakIdentityMap = map;
        }


        public boolean containsWeakKey(Object key)
        {
            return fWeakIdentityMap.containsWeakKey(key);
        }

        public Object getWeak(Object key)
        {
            return fWeakIdentityMap.getWeak(key);
        }

        public Object putWeak(Object key,Object value)
        {
            return fWeakIdentityMap.putWeak(key,value);
        }

        public Object removeWeak(Object key)
        {
            return fWeakIdentityMap.removeWeak(key);
        }

        public void iterateThrougEntries(ICappedMap.IOperateOnEntry delegate)
        {
            // no-op for the uncapped weak identity map
        }

        public int getSize()
        {
            return fWeakIdentityMap.size();
        }

    }


    /**
     * Map and capped calls come from Java14CappedMapWrapper, while the weak-key calls and the size
     * go to the weak-identity LRU map. Passing this map to the capped base constructor means it is
     * also a ConcurrentHighPerformanceLRUHashMap.
     */
    private class  Java14CappedWeakIdentityMapWrapper extends Java14CappedMapWrapper implements IWeakIdentityMap, ICappedMap
    {

        final ConcurrentWeakIdentityHighPerformanceLRUHashMap fWeakIdentityMap;


        Java14CappedWeakIdentityMapWrapper(ConcurrentWeakIdentityHighPerformanceLRUHashMap map)
        {
            super(map);

            if (map == null) {
                throw new IllegalArgumentException("Map can't be null");
            }

            fWeakIdentityMap = map;
        }


        public boolean containsWeakKey(Object key)
        {
            return fWeakIdentityMap.containsWeakKey(key);
        }

        public Object getWeak(Object key)
        {
            return fWeakIdentityMap.getWeak(key);
        }

        public Object putWeak(Object key,Object value)
        {
            return fWeakIdentityMap.putWeak(key,value);
        }

        public Object removeWeak(Object key)
        {
            return fWeakIdentityMap.removeWeak(key);
        }

        /**
         * Unlike the uncapped wrapper, size comes from deepSize(), matching what the health report
         * shows for LRU maps.
         */
        public int getSize()
        {
            return fWeakIdentityMap.deepSize();
        }

        /**
         * Overrides the base method yet reaches the same object, since fWeakIdentityMap and the
         * base fMap are one map.
         */
        public void setCallback(ICappedMap.IOnEntryRemovedListener callback)
        {

            fWeakIdentityMap.setCallback(callback);
        }

        public void iterateThrougEntries(ICappedMap.IOperateOnEntry delegate)
        {
            fWeakIdentityMap.iterateThrougEntries(delegate);

        }

       

    }


    /**
     * Weak-key wrapper for Weak policies; unlike the weak-identity wrappers it adds no getSize or
     * entry iteration.
     */
    private class  Java14WeakMapWrapper extends Java14MapWrapper implements IWeakMap
    {

        final ConcurrentWeakThreadLocalHashMap fWeakMap;


        Java14WeakMapWrapper(ConcurrentWeakThreadLocalHashMap map)
        {
            super(map);

            if (map == null) {
                throw new IllegalArgumentException("Map can't be null");
            }

            fWeakMap = map;
        }


        public boolean containsWeakKey(Object key)
        {
            return fWeakMap.containsWeakKey(key);
        }

        public Object getWeak(Object key)
        {
            return fWeakMap.getWeak(key);
        }

        public Object putWeak(Object key,Object value)
        {
            return fWeakMap.putWeak(key,value);
        }

        public Object removeWeak(Object key)
        {
            return fWeakMap.removeWeak(key);
        }





    }


    /**
     * Mutable settings for one named map plus, for singletons, the shared core map and its
     * wrapper. Fields are package-level and not final, so the factory reads them and
     * updatePolicies overwrites them in place.
     */
    public class  ConcurrentMapPolicy
    {


        String fName;

        ConcurrentMapType fType;

        boolean fIsSingleton;

        ThreadLocalOption fThreadLocalOption;

        /**
         * Concurrency level; for capped types it is the first argument of the LRU map constructor.
         */
        int fNumConcurrentThreads;

        /**
         * For capped types this is also the cap reported in the health status.
         */
        int fInitialSize;

        int fInitialThreadLocalSize;

        /**
         * Started only for Aging and the three weak types.
         */
        int fStaleCheckFrequency;

        /**
         * Reaches only Aging maps.
         */
        int fTimeToLive;

        float fLoadFactor;

        // for singleton policies, one instance of the map is created
        // and shared among all the factory method invocations.

        Map fMap;

        /**
         * Wrapper around fMap returned by the Map-style getters; fMap and this stay null for
         * non-singleton policies, which is how the health report leaves them out.
         */
        Map fJava14Map;

        
        /**
         * Shorter form with defaults: Simple, not singleton, no thread-local, concurrency 8,
         * initial size 64, thread-local size 8, load factor 0.75, stale check 3000 and
         * time-to-live 10 * 60 * 60 * 1000 = 36000000.
         */
        ConcurrentMapPolicy(String name)
        {
            this(name,
                 ConcurrentMapType.Simple,
                 false,
                 ThreadLocalOption.NoThreadLocal,
                 8,64,8, (float) 0.75, 3000, 10 * 60 * 60 * 1000);

        }

        /**
         * Stores the arguments unchanged with no range checks; the parameter order matches the
         * calls in loadPolicies.
         */
        ConcurrentMapPolicy(String name,
                            ConcurrentMapType type,
                            boolean isSingleton,
                            ThreadLocalOption threadLocalOption ,
                            int numConcurrentThreads ,
                            int initialSize ,
                            int initialThreadLocalSize,
                            float loadFactor ,
                            int staleCheckFrequency,
                            int timeToLive) {

                fName = name;
                fType = type;
                fIsSingleton = isSingleton;
                fThreadLocalOption = threadLocalOption;
                fNumConcurrentThreads = numConcurrentThreads;
                fInitialSize = initialSize;
                fInitialThreadLocalSize = initialThreadLocalSize;
                fLoadFactor = loadFactor;
                fStaleCheckFrequency = staleCheckFrequency;
                fTimeToLive = timeToLive;


            }






    }


    /*
     * if the user wants to change some default values, this
     * would be from a property.
     */

    private void updatePolicies(IModuleFeedbackChannel feedback)
    {

        // For each policy, four integer properties named concurrentMapPolicy.<key>.<setting> may
        // replace initialSize, initialThreadLocalSize, staleCheckFrequency and timeToLive. The
        // default Integer.MIN_VALUE makes an absent property fail the > 0 test, so only positive
        // values apply, each announced through feedback. Type, singleton flag, thread-local
        // option, concurrency and load factor cannot change here. Example:
        // concurrentMapPolicy.SocketMapCache.initialSize=2000 moves that policy from 1000 to 2000.
        Iterator i = mapStore.entrySet().iterator();

        while (i.hasNext()) {

            Map.Entry e = (Map.Entry) i.next();

            String mapPolicyName = (String) e.getKey();

            // Built from the store key, so the override for StatementToBlameKeyMap uses that key
            // and not the name statementToBlameKey held in the policy.
            String prefix= "concurrentMapPolicy."+ mapPolicyName;

            int safeNewInitialSize = fProperties.getIntProperty(prefix+".initialSize", Integer.MIN_VALUE);
            
            if (safeNewInitialSize > 0) {

                ConcurrentMapPolicy policy = (ConcurrentMapPolicy) e.getValue();

                int previousValue = policy.fInitialSize;

                policy.fInitialSize = safeNewInitialSize;

                // feedback must be non-null whenever any override is positive, or this call
                // throws.
                feedback.info("Chaning value for map policy " + mapPolicyName + " initial size from default of "+previousValue+" to "+safeNewInitialSize);

            }

            int safeNewThreadLocalInitialSize = fProperties.getIntProperty(prefix+".initialThreadLocalSize", Integer.MIN_VALUE);

            if (safeNewThreadLocalInitialSize > 0) {

                ConcurrentMapPolicy policy = (ConcurrentMapPolicy) e.getValue();

                int previousValue = policy.fInitialThreadLocalSize;

                policy.fInitialThreadLocalSize = safeNewThreadLocalInitialSize;

                feedback.info("Chaning value for map policy " + mapPolicyName + " initial thread local size from default of "+previousValue+" to "+safeNewThreadLocalInitialSize);

            }

            int safeNewStaleCheckFrequency = fProperties.getIntProperty(prefix+".staleCheckFrequency", Integer.MIN_VALUE);

            if (safeNewStaleCheckFrequency > 0) {

                ConcurrentMapPolicy policy = (ConcurrentMapPolicy) e.getValue();

                int previousValue = policy.fStaleCheckFrequency;

                policy.fStaleCheckFrequency = safeNewStaleCheckFrequency;

                feedback.info("Chaning value for map policy " + mapPolicyName + " stale check frequency from default of "+previousValue+" to "+safeNewStaleCheckFrequency);

            }

            int safeNewTimeToLive = fProperties.getIntProperty(prefix+".timeToLive", Integer.MIN_VALUE);

            if (safeNewTimeToLive > 0) {

                ConcurrentMapPolicy policy = (ConcurrentMapPolicy) e.getValue();

                int previousValue = policy.fTimeToLive;

                policy.fTimeToLive = safeNewTimeToLive;

                feedback.info("Chaning value for map policy " + mapPolicyName + " time to live from default of "+previousValue+" to "+safeNewTimeToLive);

            }

        }
    }



    /**
     * Builds a fresh report on each call. Capped types report their initial size as maximum
     * capacity, others 0. Size uses deepSize() for any ConcurrentHighPerformanceLRUHashMap,
     * including the weak-identity LRU subclass, and size() otherwise. After the AddressMetricCache
     * row, one more row is added per host entry inside it.
     */
    public IConcurrentMapHealthStatus getConcurrentMapHealthStatus()
    {
        MyHealthStatus result;

        result = new MyHealthStatus();

        Iterator<Map.Entry<String,ConcurrentMapPolicy>> i = mapStore.entrySet().iterator();

        while(i.hasNext()) {

            Map.Entry<String,ConcurrentMapPolicy> e = i.next();

            // Non-singleton policies never get an fMap, so they are left out of the report.
            if (e.getValue().fMap != null) {

                MyHealthStatusItem item = new MyHealthStatusItem();

                item.fIsWeak =  e.getValue().fType == ConcurrentMapType.CappedWeakIdentity ||
                                e.getValue().fType == ConcurrentMapType.Weak ||
                                e.getValue().fType == ConcurrentMapType.WeakIdentity;

                item.fIsAging = e.getValue().fType == ConcurrentMapType.Aging;

                item.fIsCapped = e.getValue().fType == ConcurrentMapType.Capped ||
                                 e.getValue().fType == ConcurrentMapType.CappedWeakIdentity;

                // For AddressMetricCache with default properties this gives 50, from sAmcMaxHost.
                item.fMaxCapacity = item.fIsCapped ? e.getValue().fInitialSize : 0;
                item.fStartCapacity = e.getValue().fInitialSize;

                item.fSize = e.getValue().fMap instanceof ConcurrentHighPerformanceLRUHashMap ?
                              ((ConcurrentHighPerformanceLRUHashMap)e.getValue().fMap).deepSize() :
                              e.getValue().fMap.size();

                item.fName = e.getKey();

                result.healthStatusItems.add(item);

                // add one health entry per host of the address metric cache

                if (e.getKey().equals("AddressMetricCache")) {

                    // The cast holds because AddressMetricCache is a Capped policy, built as
                    // ConcurrentHighPerformanceLRUHashMap.
                    ConcurrentHighPerformanceLRUHashMap map1;

                    map1 = (ConcurrentHighPerformanceLRUHashMap) e.getValue().fMap;

                    map1.iterateThrougEntries(new MyOperateOnEntry(result));



                }

            }

        }

        return result;
    }


    /**
     * Visitor handed to the AddressMetricCache map; it appends one capped, non-weak, non-aging row
     * per host to the report being built.
     */
    private class MyOperateOnEntry implements ICappedMap.IOperateOnEntry
    {

        private MyHealthStatus result;


        public MyOperateOnEntry(MyHealthStatus r)
        {
            result = r;

        }

        /**
         * Each value must be a ConcurrentHighPerformanceLRUHashMap; any other value type throws
         * ClassCastException here and aborts the report.
         */
        public void doOnEntry(Map.Entry entry1)
        {
            // in AddressMetric cache, the value of the map is a map as well,
            // it's the cache of ports.
            ConcurrentHighPerformanceLRUHashMap map2 = (ConcurrentHighPerformanceLRUHashMap) entry1.getValue();

            MyHealthStatusItem item = new MyHealthStatusItem();

            item.fIsWeak = false;

            item.fIsAging = false;

            item.fIsCapped = true;

            // Per-host maps show sAmcMaxPort as both start and maximum capacity, 50 unless the
            // system property overrides it.
            item.fMaxCapacity = sAmcMaxPort;
            item.fStartCapacity = sAmcMaxPort;

            // Plain size(), not the deepSize() used for top-level LRU rows.
            item.fSize = map2.size();

            // For a host key alpha the row is named AddressMetricCache|Host_alpha.
            item.fName = "AddressMetricCache|Host_"+entry1.getKey();

            result.healthStatusItems.add(item);

        }




    }


}  // eo class
