package com.dorratra.introscope.spec.metric;

import com.dorratra.isengard.data.IIsengardCachedData;
import com.dorratra.isengard.data.IIsengardReadResolve;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.CanonicalObjectPool;
import com.dorratra.util.adt.CanonicalObjectPoolWithKey;
import com.dorratra.util.adt.IObjectAction;
import com.dorratra.util.adt.IObjectFilter;
import com.dorratra.util.adt.KeyValueWrapper;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;
import com.dorratra.wilyassert.AssertionFailureException;

import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.Serializable;

/**
 * A flyweight pattern single metric location within the agent.
 * 
 */
public final class AgentMetric extends TrackedMetaData
        implements CharSequence,  Externalizable, IIsengardReadResolve, IIsengardCachedData
{
    private static final long serialVersionUID = 8167903946367818228L;

    /**
     * (2 << 15) is 65536, so the limit is 65536 / 3 = 21845 characters; at up to 3 UTF-8 bytes per
     * character that keeps an encoded name within 65535 bytes, the most a modified UTF-8 string
     * write can carry.
     */
    private static final int kMetricNameLengthLimit = (2 << 15) / 3;  // metric names may account for 1 byte for up to 3 bytes of UTF_8 encoding

    private AgentMetricPrefix fESEPath;
    private String fAttributeName;

    /**
     * The attribute type cookie from TypeInquisitor.
     */
    private int fAttributeType;

    private int fPathLen;

    public static final AgentMetric[] kZeroLengthAgentMetricArray = new AgentMetric[0];

    public static final AgentMetric kNullAgentMetric = new AgentMetric();

    /**
     * Pool key made of a metric name and a type. A type of 15 matches any type.
     */
    public static class AgentMetricKey implements Serializable
    {
        private static final long serialVersionUID = 4626794802331083302L;

        private final String fMetricName;
        private final int fMetricType;

        public AgentMetricKey(String metricName, int metricType)
        {
            fMetricName = metricName;
            // The type is normalized to its non-transient cookie, so keys differing only in the
            // transient part compare equal.
            fMetricType = TypeInquisitor.getNonTransientTypeCookie(metricType);
        }

        public boolean equals(Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            // The cast throws ClassCastException for a non-key argument, and a null argument fails
            // on the field read below; callers are expected to compare keys only with keys.
            AgentMetricKey compareTo = (AgentMetricKey) obj;
            // Type 15 is a wildcard on either side, so equality is not transitive: "a"(15) equals
            // both "a"(3) and "a"(5) while those two differ. Lookups rely on this to find a metric
            // whatever its stored type.
            if (((fMetricType == compareTo.fMetricType)
                 || (compareTo.fMetricType == 15)
                 || (fMetricType == 15))
                && fMetricName.equals(compareTo.fMetricName))
            {
                return true;
            }
            return false;
        }

        public int hashCode()
        {
            // only the name is hashed, so keys of any type land in the same bucket
            return fMetricName.hashCode();
        }

        /**
         * for debugging/testing
         */
        public String toString()
        {
            return (fMetricName + "(" + fMetricType + ")");
        }
        
        
        /**
         * returns only the first part of the key - the metricName really
         */
        public String getAttributeURL(){
        	return fMetricName;
        }
        
        /**
         * returns the second part of the key - the type
         */
        public int getAttributeType(){
        	return fMetricType; 
        }
        
    }

    
    /**
     * A pool of AgentMetrics
     */
    static class CanonicalAgentMetricPool implements IAgentMetricPool
    {
        private CanonicalAgentMetricPool()
        {
            // singleton
        }
        
        /**
         * Volatile so that a call to setNotUseThreadLocal from one thread stops every other
         * thread's next lookup from using its local pool.
         */
        private volatile boolean fShouldUseThreadLocal = true;

        private CanonicalObjectPoolWithKey sCache = new CanonicalObjectPoolWithKey();

        /**
         * Thread local pool to avoid threads locking each other on the master pool.
         */
        private ThreadLocal sPoolThreadLocal = new ThreadLocal()
        {
            protected Object initialValue()
            {
                CanonicalObjectPoolWithKey result = new CanonicalObjectPoolWithKey();
                return result; 
            }
        };
        
        
        /**
         * Returns the thread-local pool when canUseLocal is true and thread locals are enabled,
         * null when they are disabled, and the shared master pool when canUseLocal is false.
         * Callers must check for null before using the local pool.
         */
        private CanonicalObjectPoolWithKey getPool(boolean canUseLocal)
        {
            CanonicalObjectPoolWithKey result = null;
            if (canUseLocal)
            {
                if (fShouldUseThreadLocal)
                {
                    result = (CanonicalObjectPoolWithKey)sPoolThreadLocal.get();
                }
            }
            else
            {
                result = sCache;
            }
            return result;
        }
        
        /**
         * Finds or creates the canonical metric for a name. With doUntypedLookup the search
         * matches any stored type and the found type is then checked against metricType; otherwise
         * the search needs the exact type or a wildcard entry. Returns null only when
         * insertOnFailure is false and nothing is pooled.
         */
        public AgentMetric lookupMetricWithTypeCheck(String metricName, int metricType, boolean doUntypedLookup, boolean insertOnFailure) 
            throws BadlyFormedNameException, ConflictingTypesException
        {
            
            boolean doTypeCheck = doUntypedLookup; // an untyped lookup must check the type of what it finds
            
            // An untyped lookup searches with the wildcard 15, which matches a pooled entry of any
            // type.
            int type = doUntypedLookup ? 15 : metricType;
                        
            AgentMetricKey key = new AgentMetricKey(metricName, type);

            KeyValueWrapper resultKeyValueWrapper = null;

            CanonicalObjectPoolWithKey pool = getPool(true);
            if (pool != null)
            {
                // The thread-local pool is read without locking because only the owning thread
                // touches it.
                resultKeyValueWrapper = pool.getCanonicalObjectWrapper(key);
            }
            
            if (resultKeyValueWrapper == null)
            {
                // wasn't in the thread local pool....

                // get a reference to the master pool
                CanonicalObjectPoolWithKey masterPool = getPool(false);
                // lock on the master pool.
                synchronized (masterPool)
                {       
                    // try fetching it again, maybe we were not the first thread
                    // to run here
                    resultKeyValueWrapper = masterPool
                            .getCanonicalObjectWrapper(key);
                    // The return happens inside the synchronized block, so the lock is released on
                    // the way out.
                    if (resultKeyValueWrapper == null && insertOnFailure == false)
                        return null; 

                    // The stored key carries the caller's real type rather than the wildcard, so
                    // later typed lookups can tell entries apart by type.
                    AgentMetricKey newKey = new AgentMetricKey(metricName, metricType);
                    if (resultKeyValueWrapper == null)
                    {
                        // this line runs for the first thread that was able to acquire the lock
                        AgentMetric result = new AgentMetric(metricName, metricType);
                        // The two-argument form is expected to return the wrapper for the object
                        // it stores under newKey; the constructor above may throw
                        // BadlyFormedNameException, and in that case nothing is inserted.
                        resultKeyValueWrapper = masterPool
                                .getCanonicalObjectWrapper(newKey, result);
                        // newly created with the requested type, nothing to check
                        doTypeCheck = false;
                    }
                }
                
                // insert into the local pool
                if (pool != null)
                {
                    // The local pool is given the master's key and value, so later lookups on this
                    // thread find the same canonical instance.
                    pool.getCanonicalObjectWrapper(resultKeyValueWrapper
                        .getKey(), resultKeyValueWrapper.getValue());
                }
            }
            // The type may be narrowed in place below; this write is not synchronized, so other
            // threads holding the same instance may see the old wildcard type for a while.
            AgentMetric result = (AgentMetric) resultKeyValueWrapper.getValue();

            // the pooled metric has the "any" type but a concrete type was requested
            if (result.getAttributeType() == 15 &&
                metricType != 15)
            {
                // give it the precise type
                result.fAttributeType = metricType;
            }
            
            // For an untyped lookup, a metric that already existed with a type different from
            // metricType is reported as a conflict rather than returned.
            if (doTypeCheck)
            {                
                // check that both types are the same
                int existingType = result.getAttributeType();
                if (!TypeInquisitor.isSameType(existingType, metricType))
                {
                    ILocalizableMessage message = new FormattedLocalizableMessage(
                                                                "Metric_Type_Mismatch", metricName);
                    throw new ConflictingTypesException("Mismatched metric types for "
                                                   + metricName
                                                   + ": Existing="
                                                   + existingType
                                                   + " Requested="
                                                   + metricType, message);
                }
            }
            return (result);
        }

        /**
         * Searches by name with the wildcard type, so any stored type matches. When throwOnFail is
         * false the result can be null.
         */
        public AgentMetric lookupExistingMetric(String metricName, boolean throwOnFail) throws MetricNotFoundException, BadlyFormedNameException
        {
            AgentMetricKey key = new AgentMetricKey(metricName, 15);
            
            CanonicalObjectPoolWithKey pool = getPool(true);
            AgentMetric result = null;
            if (pool != null)
            {
                result = (AgentMetric)pool.getCanonicalObject(key);                
            }
            
            if (result == null)
            {
                // wasn't in the thread local pool....

                // get a reference to the master pool
                CanonicalObjectPoolWithKey masterPool = getPool(false);                                   

                // lock on the master pool.
                synchronized (masterPool)
                {
                    // try fetching it again, maybe we were not the first thread
                    // to run here
                    result = (AgentMetric)masterPool.getCanonicalObject(key);
                    
                    // The exception is thrown inside the synchronized block; leaving the block
                    // releases the lock.
                    if (result == null && throwOnFail)
                    {
                        throw new MetricNotFoundException("Failed to find metric: " + metricName);
                    }
                    
                    // insert into the local pool
                    if (pool != null)
                    {
                        // With throwOnFail false, result may be null at this point, and null is
                        // passed to the local pool as the value.
                        pool.getCanonicalObject(key, result);
                    }
                }
            }
            return (result);        
        }

        /**
         * Return all agent metric objects. Returns an array of zero length if
         * there are none.
         * 
         * @return The complete list.
         */
        public AgentMetric[] getAllAgentMetrics()
        {
            AgentMetric[] result = kZeroLengthAgentMetricArray;
            // The snapshot is taken under the master pool lock so it is never read while another
            // thread inserts into it.
            synchronized (sCache)
            {
                result = (AgentMetric[]) sCache
                        .toArray(kZeroLengthAgentMetricArray);
            }
            return (result);
        }

        /**
         * Return all agent metric objects that match the given filter. Returns an array
         * of zero length if the list is empty.
         * 
         * @return The list of match metric objects.
         */
        public AgentMetric[] getAgentMetrics(IObjectFilter filter)
        {
            AgentMetric[] result;
            synchronized (sCache)
            {
                result = (AgentMetric[]) sCache.toArray(filter, kZeroLengthAgentMetricArray);
            }
            return (result);
        }

        /**
         * Perform action on all agent metrics.
         * 
         * @param action the action to perform
         */
        public void executeOnAllAgentMetrics(IObjectAction action)
        {
        	AgentMetric[] poolMetrics = null;
            synchronized (sCache)
            {
                // The snapshot is taken under the lock, but the actions run on it after the lock
                // is released; metrics added after the snapshot are not visited.
                poolMetrics = (AgentMetric[]) sCache.toArray(kZeroLengthAgentMetricArray);
            }
            
            if (poolMetrics != null)
            {
                for (int j = 0; j < poolMetrics.length; j++)
                { 
                    // the action runs outside the lock so it is not held for too long
                    AgentMetric metric = poolMetrics[j];
                    action.execute(metric);
                }
            }
        }

        public int getNumberAgentMetrics()
        {
            int result = 0;
            synchronized (sCache)
            {
                result = sCache.size();
            }
            return (result);
        }

        public void setNotUseThreadLocal()
        {
            fShouldUseThreadLocal = false;
        }

        /**
         * In this pool nothing is removed; the method only looks up the existing metric and throws
         * if it is absent, and metricType is ignored.
         */
        public AgentMetric removeAgentMetric(String metricName, int metricType)
                throws BadlyFormedNameException, MetricNotFoundException
        {
            return (lookupExistingMetric(metricName, true));
        }

        public AgentMetric removeAgentMetric(AgentMetric metric)
        {
            // nothing to do in this pool
            return metric;
        }
    }

    /**
     * Interface to pool to which AgentMetrics canonicalize.
     *
     */
    public interface IAgentMetricPool
    {
        public AgentMetric lookupMetricWithTypeCheck(String metricName, int metricType, boolean doUntypedLookup, boolean insertOnFailure) 
            throws BadlyFormedNameException, ConflictingTypesException;
        
        public AgentMetric lookupExistingMetric(String metricName, boolean throwOnFail)  throws MetricNotFoundException, BadlyFormedNameException;
        
        
        /**
         * Return all agent metric objects. Returns an array of zero length if
         * there are none.
         * 
         * @return The complete list.
         */
        public AgentMetric[] getAllAgentMetrics();
        
        /**
         * Return all agent metric objects that match the given filter. Returns an array
         * of zero length if there are none.
         * 
         * @return The list of metric objects that match.
         */
        
        public AgentMetric[] getAgentMetrics(IObjectFilter filter);
        
        /**
         * Perform action on all agent metrics.
         * 
         * @param action the action to perform
         */
        public void executeOnAllAgentMetrics(IObjectAction action);
        
        // Number of AgentMetrics in pool
        public int getNumberAgentMetrics();
        
        public AgentMetric removeAgentMetric(String metricName, int metricType) throws MetricNotFoundException, BadlyFormedNameException;
        
        public AgentMetric removeAgentMetric(AgentMetric metric);
        public void setNotUseThreadLocal();
    }
    
    /**
     * The static pool reference is not volatile, so a pool set with setAgentMetricPool during
     * startup is only reliably seen by threads started after that call.
     */
    private static IAgentMetricPool sPool = new CanonicalAgentMetricPool();

    /**
     * For setting a replacement IAgentMetricPool (probably a pool that can persist AgentMetrics)
     * @param pool Pool to which AgentMetrics canonicalize
     */
    public static void setAgentMetricPool(IAgentMetricPool pool)
    {
        sPool = pool;
    }
    
    public static IAgentMetricPool getAgentMetricPool()
    {
        return sPool;
    }

    /**
     * Used for deserialization.
     */
    public AgentMetric()
    {
    }

    /**
     * Verifies illegal characters etc. Creates the metric.
     * 
     * @param fullPath
     *            The metric path as a String
     * @param typeCookie
     *            A TypeInquisitor cookie for the metric.
     * @throws BadlyFormedNameException
     *             If the metric name is not valid
     */
    public AgentMetric(String fullPath, int typeCookie)
            throws BadlyFormedNameException
    {
        // The last ':' separates the path from the attribute name, so the path part may itself
        // contain ':'. For example "A|B:C:Count" gives the path "A|B:C" and the name "Count".
        int attributeIndex = fullPath.lastIndexOf(':');
        String path;
        String metric;

        if (attributeIndex == -1)
        {
            path = "";
            metric = fullPath;
        } else
        {
            path = fullPath.substring(0, attributeIndex);
            metric = fullPath.substring(attributeIndex + 1, fullPath.length());
        }

        // Both the path and the name are canonicalized, so equal strings share one instance.
        fESEPath = AgentMetricPrefix.getAgentMetricPrefix(path);
        // The path length is cached here and in readExternal because charAt and length depend on
        // it.
        fPathLen = fESEPath.length();

        fAttributeName = CanonicalObjectPool.getCanonicalString(metric);

        // now verify it
        verifyValidName(fAttributeName);

        // The transient part of the type is removed, matching the way AgentMetricKey normalizes
        // types.
        fAttributeType = TypeInquisitor.getNonTransientTypeCookie(typeCookie);

    }

    /**
     * Build the URL for this metric.
     */
    private String buildAttributeURL()
    {
        if (fESEPath.isEmpty())
            return fAttributeName;
        String pathString = fESEPath.toString();
        // presize the buffer to the final length
        StringBuffer sb = new StringBuffer((pathString.length() + 1) + fAttributeName.length());
        sb.append(pathString).append(':').append(fAttributeName);
        return sb.toString();
    }

    /** The AgentMetricPrefix, or custom Resource, for this Attribute */
    public AgentMetricPrefix getAgentMetricPrefix()
    {
        return fESEPath;
    }

    /** The name of this Attribute local to the Resource */
    public String getAttributeName()
    {
        return fAttributeName;
    }

    /**
     * The attribute type cookie from TypeInquisitor.
     * 
     * @return The type cookie for this attribute.
     */
    public int getAttributeType()
    {
        return fAttributeType;
    }

    /** Uniquely identifies this Attribute */
    public String getAttributeURL()
    {
        return buildAttributeURL();
    }

    /**
     * Returns a form suitable for suffixing to end of a Resource URL
     * (leading char is ':' if this metric's path is empty, '|' otherwise) */
    public String getSuffixingAttributeURL()
    {
        if (fESEPath.isEmpty())
            return (':' + getAttributeURL());
        else
            return ('|' + getAttributeURL());
    }

    /**
     * A simple string representation of the metric.
     */
    public String toString()
    {
        if (this == kNullAgentMetric)
        {
            return "{NullMetric}";
        } else
        {
            return getAttributeURL();
        }

    }

    /**
     * A segment of the MetricPrefix or Resource
     */
    public String getSegment(int index)
    {
        return fESEPath.getSegment(index);
    }

    /**
     * Returns canonical instance of this AgentMetric
     */
    public Object readResolve() throws ObjectStreamException
    {
        // Deserialization is redirected to the pooled instance, so identity comparisons keep
        // working on metrics received from a stream.
        try
        {
            return getAgentMetric(fESEPath, fAttributeName, fAttributeType);
        }
        catch (BadlyFormedNameException e)
        {
            throw new InvalidObjectException("Bad AgentMetric metric name");
        }
    }

    /**
     * Convert this AgentMetric to an output stream, for persistence
     * or communication between systems.
     */
    public void writeExternal(ObjectOutput out) throws IOException
    {
        // The shared null metric must never be written to a stream.
        if (this == kNullAgentMetric)
            throw new AssertionFailureException();
        out.writeObject(fESEPath);
        out.writeObject(fAttributeName);
        out.writeInt(fAttributeType);
    }

    /**
     * Read an AgentMetric from an input stream, for persistence
     * or communication between systems.
     */
    public void readExternal(ObjectInput in) throws IOException,
            ClassNotFoundException
    {
        fESEPath = (AgentMetricPrefix) in.readObject();
        // The path length is recomputed after reading because it is not written to the stream.
        fPathLen = fESEPath.length();
        fAttributeName = (String) in.readObject();
        fAttributeType = in.readInt();
    }

    /**
     * Locate an AgentMetric in the pool for a given metric name and type
     * 
     * @param metricName
     * Name of metric 
     * @param metricType
     * Type of metric
     * @return
     * Matching AgentMetric or null if there was a type conflict
     * @throws BadlyFormedNameException
     * If there's something wrong with the name
     */
    private static AgentMetric lookupMetric(String metricName, int metricType)
            throws BadlyFormedNameException
    {
        // Typed lookup that creates the metric when it is missing; a type conflict is turned into
        // a null return value.
        try
        {
            // If there was type conflict: return null
            return(sPool.lookupMetricWithTypeCheck(metricName, metricType, false, true)); 
        }
        catch (ConflictingTypesException cte)
        {
            // Don't tell anyone, just return null
        }
        return null;
    }
        
    
    /**
     * Untyped lookup with creation: the stored type is accepted only if it matches, otherwise
     * ConflictingTypesException is thrown.
     */
    private static AgentMetric getUniqueNameAgentMetricFromCache(String metricName, int metricType)
            throws BadlyFormedNameException, ConflictingTypesException
    {
        AgentMetric existing = sPool.lookupMetricWithTypeCheck(metricName, metricType, true, true);
        return existing;
    }

    /**
     * Retrieve from cache
     */
    private static AgentMetric getAgentMetricFromCache(String attributeURL,
            int typeCookie) throws BadlyFormedNameException
    {
        return (lookupMetric(attributeURL, typeCookie));
    }

    /**
     * Checks the attribute name only, without the path. It rejects a null or empty name, any ':'
     * or '|', trailing spaces, and names of 21845 characters or more.
     */
    private static void verifyValidName(String name)
    throws BadlyFormedNameException
    {
        if (name == null || name.length() == 0)
        {
            final ILocalizableMessage message = new SimpleLocalizableMessage(
                    "Metric_Name_Must_Be_Non_Empty_Error");
            throw new BadlyFormedNameException(
                    "Null or empty metric name.", message);
        }
        // separators are not allowed in the attribute name
        if (name.indexOf( ':' ) != -1
            || name.indexOf( '|' ) != -1)
        {
            final ILocalizableMessage message = new FormattedLocalizableMessage(
                    "Metric_Name_Is_Badly_Formed", name, false);
            throw new BadlyFormedNameException(
                    "Invalid metric name: " + "\"" + name + "\"", message);
        }

        if (StringUtils.containsTrailingSpaces( name ))
        {
            final ILocalizableMessage message = new FormattedLocalizableMessage(
                    "Metric_Name_Has_Trailing_Spaces", name, false);
            throw new BadlyFormedNameException(
                    "Invalid metric name containing trailing spaces: " + "\"" + name + "\"", message);
        }
        
        if( name.length()>=kMetricNameLengthLimit)
        {
            // Names over the limit are always longer than 1000 characters, so this substring
            // cannot go out of range.
            String shortName = name.substring( 0, 1000 );
            final ILocalizableMessage message = new FormattedLocalizableMessage(
                    "Metric_Name_Is_Too_Long", shortName, name.length()+"", kMetricNameLengthLimit+"" );
            throw new BadlyFormedNameException("Metric name too long: " + "\"" + shortName + "...\"", message);
        }
    }

    /**
     * Get one attribute name using the string and type cookie.
     * @param metricName
     *            The metric name with no path.
     * @param metricType
     *            The metric type.
     * @return Suitable for use in an AttributeURL
     * @throws BadlyFormedNameException
     * If there's something wrong with the name 
     * @throws ConflictingTypesException
     * If there was a type mismatch
     */
    public static AgentMetric getUniqueNameAgentMetric(String metricName, int metricType) 
        throws BadlyFormedNameException, ConflictingTypesException
    {
        return (getUniqueNameAgentMetricFromCache(metricName, metricType));
    }

    public static AgentMetric lookupUniqueNameAgentMetric(String metricName)
        throws BadlyFormedNameException, MetricNotFoundException
    {
        return (sPool.lookupExistingMetric( metricName, true ));
    }
    
    /**
     * Retrieves an AgentMetric, using a fully qualified metric name, without looking at its type.
     * @param metricName
     *            Full path metric name
     * @return
     *         AgentMetric object corresponding to name
     * @throws BadlyFormedNameException
     *            If the metric name is malformed
     * @throws MetricNotFoundException
     *            If the metric name cannot be found
     */
    public static AgentMetric removeAgentMetric(String metricName) throws BadlyFormedNameException, MetricNotFoundException
    {   
        // The wildcard 15 means the metric is removed whatever its type.
        return sPool.removeAgentMetric( metricName, 15 );
    }
    
    public AgentMetric remove()
    {
        return sPool.removeAgentMetric( this );
    }
    
    /**
     * Compose a metric string from a path and a metric object.
     * @param path The path.
     * @param metric The metric object.
     * @return The metricString, or supplied metric string. 
     */
    public static String composeMetricString(AgentMetricPrefix path, AgentMetric metric) 
    {
        return composeMetricString(path.getPathURL(), metric.getAttributeName());
    }
    
    /**
     * Compose a metric string from a path and a metric string.
     * @param path The path.
     * @param metricName The metric name.
     * @return The metricString, or supplied metric string. 
     */
    public static String composeMetricString(AgentMetricPrefix path, String metricName) 
    {
        return composeMetricString(path.getPathURL(), metricName);
    }
    
    /**
     * Compose a metric string from a path and a metric string.
     * @param pathString The pathString.
     * @param metricName The metric name.
     * @return The metricString, or supplied metric string. 
     */
    public static String composeMetricString(String pathString, String metricName) 
    {
        String metricString;

        if (metricName == null)
        {
            metricName = "";
        }

        // An empty or null path yields the bare name with no ':'. A null name becomes "", so "P"
        // with a null name gives "P:".
        if (pathString == null || pathString.length() == 0)
        {
            metricString = metricName;
        } else
        {
            // presize the buffer to the final length
        	StringBuffer sb = new StringBuffer(pathString.length() + 1
                    + metricName.length());
            sb.append(pathString).append(':').append(metricName);
            metricString = sb.toString();          
        }

        return metricString;
    }
    
    /**
     * Verify that the string is a legal metric name. Includes path check.
     * @param metricName The metric name.
     * @throws BadlyFormedNameException If there's something wrong with the name 
     */
    public static void verifyValidMetricName(String metricName) throws BadlyFormedNameException {
        // A null name skips the path split and is then rejected by verifyValidName.
        int separatorIndex = metricName == null ? -1 : metricName.lastIndexOf(':');

        if (separatorIndex != -1) {
            String resourceName = metricName.substring(0, separatorIndex);
            metricName = metricName.substring(separatorIndex + 1);
            AgentMetricPrefix.verifyValidResource( resourceName );
        }
        verifyValidName(metricName);

    }
    
    /**
     * Gets an AgentMetric for the given path, name and type.
     * @param path
     *            An AgentMetricPrefix.
     * @param attributeName
     *            The name of this attribute
     * @param typeCookie
     *            A TypeInquisitor type cookie.
     * @return Suitable for use in an AttributeURL
     * @throws BadlyFormedNameException
     * If there's something wrong with the name
     */
    public static AgentMetric getAgentMetric(AgentMetricPrefix path, String attributeName, int typeCookie) 
        throws BadlyFormedNameException
    {
        return(getAgentMetric(path.getPathURL(), attributeName, typeCookie));        
    }

   
    /**
     * Gets an AgentMetric for the given path, name and type.
     * @param pathString
     *            The path string
     * @param attributeName
     *            The name of this attribute
     * @param typeCookie
     *            A TypeInquisitor type cookie.
     * @return Suitable for use in an AttributeURL
     * @throws BadlyFormedNameException
     * If there's something wrong with the name
     */
    public static AgentMetric getAgentMetric(String pathString, String attributeName, int typeCookie) 
        throws BadlyFormedNameException
     {
        String fullPath = composeMetricString(pathString, attributeName);
        return getAgentMetricFromCache(fullPath, typeCookie);        
     }   
    
    public static AgentMetric getAgentMetric(String fullPath, int typeCookie) 
        throws BadlyFormedNameException
    {
         return getAgentMetricFromCache(fullPath, typeCookie);        
    }  

    /** 
     * Get a globally unique name for a metric.
     * 
     * If a metric has the same global name, but the requested
     * type does not match that of the already created metric, an exception is thrown.
     *
     * @param resource
     * @param metricName
     * @param metricType
     * @throws BadlyFormedNameException
     * If there's something wrong with the name
     * @throws ConflictingTypesException
     * If there was a type mismatch
     */
    public static AgentMetric getUniqueNameAgentMetric(
        String resource, 
        String metricName, 
        int metricType)
        throws BadlyFormedNameException, ConflictingTypesException
    {   
        String fullMetric;
        if (metricName == null)
        {
            metricName = "";
        }

        if (resource == null || resource.length() == 0)
        {
            fullMetric = metricName;
        } else
        {
            // Plain string joining is used here, with the same result as composeMetricString.
            fullMetric = resource + ":" + metricName;
        }
        
        AgentMetric attribute = getUniqueNameAgentMetricFromCache(fullMetric, metricType);
        return attribute;
    }
   
    /**
     * Gets an AgentMetric of any type for the given path and name.
     * @throws IllegalArgumentException
     *             if the name is badly formed
     */
    public static AgentMetric getAgentMetric(AgentMetricPrefix path, String attributeName)  
    {
        try
        {
            return getAgentMetric(path, attributeName, 15); // no type
        }
        catch(BadlyFormedNameException bfne)
        {
            throw new IllegalArgumentException(path.getPathURL() + ":" + attributeName);
        }
        
    }

    /**
     * Gets an AgentMetric of any type for the given full path.
     * @throws IllegalArgumentException
     *             if the name is badly formed
     */
    public static AgentMetric getAgentMetric(String fullPath)
    {
    	try
    	{
    		return(getAgentMetric(fullPath, 15));
    	}
    	catch(BadlyFormedNameException bfne){
    			throw new IllegalArgumentException(fullPath);
    	}
    }

    /** 
     * Get a metric with the resource path added
     * @param prefixPath
     *            The Resource path to be added
     * @param attribute
     *            AgentMetric
     * @return A new AgentMetric combining the path and attribute
     */
    public static AgentMetric getAgentMetric(AgentMetricPrefix prefixPath,  AgentMetric attribute)
    {
        if (prefixPath.isEmpty())
        {
            return attribute;
        } else
        {
            try
            {
                // The suffixing URL starts with ':' when the attribute has no path and '|' when it
                // has one, so the prefix path is joined either as the resource or as a parent
                // segment.
                return ((AgentMetric) getAgentMetricFromCache(prefixPath
                        .getPathURL()
                        + attribute.getSuffixingAttributeURL(), attribute
                        .getAttributeType()));
            }
            catch (BadlyFormedNameException bfne)
            {
                throw new InternalException(bfne);
            }
        }
    }

    /**
     * NoOp. Just returns the attribute to clone.
     */

    public static AgentMetric getAgentMetric(AgentMetric attributeToClone)
    {
        return attributeToClone;
    }

    /**
     * Clone given AgentMetric but change it to 'type' specified.
     */
    public static AgentMetric getAgentMetric(AgentMetric attributeToClone,int typeCookie)
    {
        try
        {
            return (getAgentMetric(attributeToClone.getAttributeURL(), typeCookie));
        }
        catch (BadlyFormedNameException bfne)
        {
            throw new InternalException(bfne);
        }
    }

    public static AgentMetric[] getAllAgentMetrics() {
    	return sPool.getAllAgentMetrics();
    }
    public static AgentMetric[] getPersistentAgentMetrics() {
    	return sPool.getAgentMetrics(new IObjectFilter() {
			public boolean matches(Object o) {
				return ((AgentMetric)o).isPersistent();
			}});
    }
    public static AgentMetric[] getPersistentAgentMetricsInRange(final int startTimeSec, final int endTimeSec) {
    	return sPool.getAgentMetrics(new IObjectFilter() {
			public boolean matches(Object o) {
				AgentMetric agentMetric = (AgentMetric)o;
				if (agentMetric.isPersistent()) {
					// Standard interval overlap test: the metric is included if the span it was
					// last seen overlaps the range [startTimeSec, endTimeSec], including the end
					// points.
					if (agentMetric.getLastSeenEndTimeSec() >= startTimeSec && agentMetric.getLastSeenStartTimeSec() <= endTimeSec) {
						return true;
					}
				}
				return false;
			}});
    }
	
    /**
	 * Useful for testing with manually clearing out the DB.
	 */
	public static void DEBUG_clearAllCachedIDs() 
	{
    	IObjectAction action = new IObjectAction() {
			public void execute(Object o) {
				AgentMetric m = (AgentMetric)o;
				m.setPersistentID(-1);
			}};
	    sPool.executeOnAllAgentMetrics(action);
	}
    
    
    /**
     * the number of AgentMetrics in the global cache
     * @return AgentMetric count
     */
    public static int getNumberAgentMetrics()
    {
        return (sPool.getNumberAgentMetrics());
    }

    /** Returns this metric as a CharSequence */
    public CharSequence getCharSequence()
    {
        return this;
    }

    /**
     * get character at position, treating the metric as path + ':' + name.
     */
    private char getCharAt(int index)
    {
    	// check fPathLen == 0 before anything else.
    	if(fPathLen==0){
    		return(fAttributeName.charAt(index));
    	} else if (index < fPathLen)
    	{
    		return (fESEPath.charAt(index));
    	} else if (index == fPathLen)
    	{
    		return (':');
    	} else {
    		return (fAttributeName.charAt(index - fPathLen - 1));
    	}
    }
    
    /**
     * Length of path + ':' + name, or of the name alone if there is no path.
     */
    private int getLength()
    {
    	if(fPathLen==0){
    		return (fAttributeName.length());
    	}else {// include for the path separator
    		return (1 + fPathLen + fAttributeName.length());
    	}
    }

    /* (non-Javadoc)
     * @see java.lang.CharSequence#charAt(int)
     */
    public char charAt(int index)
    {
        char theChar = getCharAt( index );
        return theChar;
    }    
    
    /* (non-Javadoc)
     * @see java.lang.CharSequence#length()
     */
    public int length()
    {
        int len = getLength();
        return len;
    }

    /* (non-Javadoc)
     * @see java.lang.CharSequence#subSequence(int, int)
     */
    public CharSequence subSequence(int start, int end)
    {
        // This method is not implemented and returns null, so callers must not depend on
        // subSequence.
        Assertion.unimplemented("If this is really called then perhaps we should optimize");
        return null;
    }


    /**
     * Disables the thread local cache of the pool.
     */
    public static void setNotUseThreadLocal()
    {
        sPool.setNotUseThreadLocal();
    }

}
