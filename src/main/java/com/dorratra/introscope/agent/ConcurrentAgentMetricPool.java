/*
 * Holds the agent's metrics in a concurrent map keyed by metric name and type, creates them on
 * demand and enforces an optional cap on how many may exist. A counter supplied by the agent
 * tracks created metrics: the clamp check advances it on each insert attempt, and removals or lost
 * insert races step it back. When the cap is reached, warnings are logged and a clamp event is
 * published. A later removal, or an insert below the cap, publishes a release event, tracked by a
 * static status shared by every pool. Lookups, filtered snapshots and per-metric actions all read
 * the same map.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.metric.ConflictingTypesException;
import com.dorratra.introscope.spec.metric.MetricNotFoundException;
import com.dorratra.introscope.spec.metric.TypeInquisitor;
import com.dorratra.util.adt.IConcurrentMap;
import com.dorratra.util.adt.IGuaranteedCounter;
import com.dorratra.util.adt.IObjectAction;
import com.dorratra.util.adt.IObjectFilter;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.FormattedLocalizableMessage;
import com.dorratra.util.text.ILocalizableMessage;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class ConcurrentAgentMetricPool implements AgentMetric.IAgentMetricPool
{
    private final IConcurrentMap fMetricMap;
    /**
     * Any value of 0 or below, including this initial -1, disables the clamp.
     */
    private int fMetricClamp = -1;
    private final IGuaranteedCounter fMetricCounter;
    private IModuleFeedbackChannel fFeedbackChannel;

    public static final AgentMetric[] kZeroLengthAgentMetricArray = new AgentMetric[0];

    /**
     * 0 before the clamp is reached, 1 after the reached event, 2 after the release event.
     */
    private static volatile byte fMetricClampStatus = 0;

    private volatile IAgent fAgent;

    public ConcurrentAgentMetricPool(IAgent agent)
    {
        fAgent = agent;
        fFeedbackChannel = agent.IAgent_getModuleFeedback();
        fMetricMap = (IConcurrentMap)agent.IAgent_getConcurrentMapFactory()
                .getConcurrentMap("AgentMetricPool");
        fMetricCounter = agent.IAgent_getGuaranteedCounter(); 
    } 

    public void setMetricClamp(int clampVal)
    {
        // The counter is resynced to the current map size so metrics created earlier count against
        // the new clamp.
        fMetricCounter.getAndSet(fMetricMap.size());
        fMetricClamp = clampVal;
    }

    public int getMetricClamp()
    {
        return fMetricClamp;
    }

    /* Counts the new metric against the clamp; returns false if it may not be created. */
    private boolean checkMetricClamp()
    {
        // With no positive clamp every insert is allowed and the counter is left untouched.
        if (fMetricClamp > 0)
        {
            int metricCount = fMetricCounter.next();
            // With clamp 100, a count of 100 logs the warnings, publishes the reached event and
            // still allows this metric; a count of 101 undoes its step with prev() and refuses.
            if (metricCount >= fMetricClamp)
            {
                if(metricCount == fMetricClamp)
                {
                    fFeedbackChannel.warn("Absolute metric clamp of "+ fMetricClamp
                        + " reached, no more metrics can be created."
                        + "  Instrumentation on this application should be reduced.");

                    fFeedbackChannel
                        .warn("Note: if no more metrics can be created when the agent starts up, there may be exceptions in the startup process. Increasing the clamp value may solve these exceptions.");

                    AgentEventPublisher.getInstance(fAgent).publishClampEvent(fMetricClamp, metricCount, true);
                    fMetricClampStatus = 1;
                    return true;
                }
                else
                {
                    fMetricCounter.prev();
                }
                return false;
            }
            
            //need to send this message after metricCount falls
            if (fMetricClampStatus == 1) {
                AgentEventPublisher.getInstance(fAgent).publishClampEvent(fMetricClamp, metricCount, false);                
                fMetricClampStatus = 2;
            }
        }
        return true;
    }

    public AgentMetric lookupMetricWithTypeCheck(String metricName, int metricType,
            boolean doUntypedLookup, boolean insertOnFailure) throws BadlyFormedNameException,
            ConflictingTypesException
    {
        // An untyped lookup searches with type 15 and then checks the found metric against
        // metricType; a typed lookup searches by metricType and skips that check.
        boolean doTypeCheck = doUntypedLookup;
        int type = doUntypedLookup ? 15 : metricType;
        AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(metricName, type);
        AgentMetric result = null;

        result = (AgentMetric)fMetricMap.get(key);

        // Without insertOnFailure a missing metric is returned as null.
        if (result == null && insertOnFailure)
        {
            // On refusal nothing is stored, and checkMetricClamp has already stepped the counter
            // back.
            if (!checkMetricClamp())
            {
                return AgentMetric.kNullAgentMetric; // always return a non-null metric
            }

            // The stored key carries metricType, even when the lookup searched with type 15.
            AgentMetric.AgentMetricKey newKey = new AgentMetric.AgentMetricKey(metricName,
                    metricType);

            AgentMetric value = new AgentMetric(metricName, metricType);

            // The type check is skipped on the insert path, including when putIfAbsent returns a
            // metric stored first by another thread.
            doTypeCheck = false;
            result = (AgentMetric)fMetricMap.putIfAbsent(newKey, value);
            // will be null if key and value were successfully put

            if (result != null)
            {
                // key already existed... decrement
                fMetricCounter.prev();
            }
            else
            {
                // This thread's metric was stored, so its step on the counter stands.
                result = value;
            }
        }

        // A mismatch throws ConflictingTypesException with a localizable message naming the
        // metric; the existing metric stays in the map.
        if (result != null && doTypeCheck)
        {
            int existingType = result.getAttributeType();
            if (!TypeInquisitor.isSameType(existingType, metricType))
            {
                ILocalizableMessage message =
                    new FormattedLocalizableMessage("Metric_Type_Mismatch", metricName);
                throw new ConflictingTypesException("Mismatched metric types for " + metricName
                        + ": Existing=" + existingType + " Requested=" + metricType, message);
            }
        }

        return result;
    }

    public AgentMetric lookupExistingMetric(String metricName, boolean throwOnFail)
            throws MetricNotFoundException, BadlyFormedNameException
    {
        // Always searches with type 15 and never creates, so neither the counter nor the clamp is
        // touched.
        AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(metricName,
                15);

        AgentMetric result = (AgentMetric)fMetricMap.get(key);

        if (result == null && throwOnFail)
        {
            throw new MetricNotFoundException("Failed to find metric: " + metricName);
        }

        return result;
    }

    public AgentMetric[] getAllAgentMetrics()
    {
        // The zero-length array only supplies the element type for toArray.
        AgentMetric[] result = (AgentMetric[])fMetricMap.values().toArray(
                kZeroLengthAgentMetricArray);
        return result;
    }

    public AgentMetric[] getAgentMetrics(IObjectFilter filter)
    {
        // Entries whose value is null are skipped before the filter is consulted.
        ArrayList results = new ArrayList(fMetricMap.size());
        for (Iterator i = fMetricMap.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry)i.next();
            AgentMetric value = (AgentMetric)entry.getValue();
            if (value != null)
            {
                if (filter.matches(value))
                {
                    results.add(value);
                }
            }
        }
        return (AgentMetric[])results.toArray(kZeroLengthAgentMetricArray);
    }

    public void executeOnAllAgentMetrics(IObjectAction action)
    {
        for (Iterator i = fMetricMap.entrySet().iterator(); i.hasNext();)
        {
            Map.Entry entry = (Map.Entry)i.next();
            AgentMetric value = (AgentMetric)entry.getValue();
            // Runs on every value in map iteration order, without the null check used by
            // getAgentMetrics.
            action.execute(value);
        }
    }

    public int getNumberAgentMetrics()
    {
        return fMetricMap.size();
    }

    private AgentMetric removeAgentMetric(AgentMetric.AgentMetricKey key)
    {
        AgentMetric metric = (AgentMetric)fMetricMap.remove(key);
        // The counter steps back only when a metric was actually removed, so removing an absent
        // key leaves the clamp count unchanged.
        if (metric != null)
        {
            fMetricCounter.prev();
            // The first removal after the cap was reached publishes the release event with the new
            // metric count.
            if (fMetricClampStatus == 1) 
            {
                AgentEventPublisher.getInstance(fAgent).publishClampEvent(fMetricClamp, getNumberAgentMetrics(), false);
                fMetricClampStatus = 2;
            }
        }
        return metric;
    }

    public AgentMetric removeAgentMetric(String metricName, int metricType)
    {
        // The key uses the given type directly, so removal must name the type the metric was
        // stored under.
        AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey(metricName, metricType);
       return removeAgentMetric(key);
    }
    
    public AgentMetric removeAgentMetric(AgentMetric metric) {
        // Rebuilds the storage key from the metric's own name and type.
        AgentMetric.AgentMetricKey key = new AgentMetric.AgentMetricKey( metric.getAttributeURL(), metric.getAttributeType() );
        return removeAgentMetric(key); 
    }

    /**
     * This map-based pool keeps no per-thread state, so the method has nothing to turn off.
     */
    public void setNotUseThreadLocal()
    {
        // nothing to do for this pool
    }

}
