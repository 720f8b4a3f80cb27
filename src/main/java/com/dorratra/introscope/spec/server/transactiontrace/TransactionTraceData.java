/*
 * Pairs the agent name a transaction was recorded at with the root TransactionComponentData of its
 * trace, and serves as both the event and its own header for the event interfaces. Most event
 * accessors, such as description, event ID, type, start time, time zone, duration and parameters,
 * delegate to the root component, so they need a non-null root. getRepresentedAgent turns a root
 * carrying an "IP Group" parameter into a browser agent name. Static helpers treat a last header
 * whose trace type is "CL" as a clamp entry that carries the total result count and is stripped
 * from results.
 */
package com.dorratra.introscope.spec.server.transactiontrace;

import com.dorratra.introscope.spec.metric.AgentName;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.introscope.spec.server.beans.event.IEventData;
import com.dorratra.introscope.spec.server.beans.event.IEventDataHeader;
import com.dorratra.introscope.spec.server.beans.event.IEventDataNode;
import com.dorratra.wilyassert.Assertion;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;

/**
 * Combines the agent that this transaction was recorded at with the transaction trace itself.
 */
public final class TransactionTraceData implements Externalizable, IEventData, IEventDataHeader {
    
    /** The serial version UID for the class. */
    private static final long serialVersionUID = -8804305358554459447L;

    /** The agent this transaction was recorded at. */
    private AgentName fAgent;

    /** The root component of this transaction. */
    private TransactionComponentData fRootComponent;

    /**
     * Default no-arg constructor.
     */
    public TransactionTraceData() {
        //nothing to construct!
    }
    
    /**
     * Only the agent is asserted non-null; a null root is accepted here but later fails hashCode's
     * assertion and every method that delegates to the root.
     */
    public TransactionTraceData(AgentName agent, TransactionComponentData rootComponent) {
        Assertion.wilyAssert(agent != null);
        fAgent = agent;
        fRootComponent = rootComponent;
    }

    /**
     * Accessor for fAgent.
     */
    public AgentName getAgent() {
        return fAgent;
    }

    public void setAgent(AgentName agent) {
        Assertion.wilyAssert(agent != null);
        fAgent = agent;
    }
    
    /**
     * Returns a browser agent name for browser response time transactions, otherwise the recorded agent.
     */
    public AgentName getRepresentedAgent() {
        //See if this is a browser response time transaction
        if(isBrowserResponseTime()) {
            String hostValue = fRootComponent.getParameterValue("IP");
            String processValue = fRootComponent.getParameterValue("IP Group");
            //Chop the IP group stuff
            int position = processValue.lastIndexOf('|');
            // Keeps the text after the last '|': "A|B|Host" yields "Host", and a value with no '|'
            // is kept whole because lastIndexOf returns -1.
            processValue = processValue.substring(position + 1);
            
            try {
                // Builds a name in the fixed "*Superdomain*" domain with agent "Web Browser"; if
                // AgentName rejects it, the catch falls through and the recorded agent is
                // returned.
                return AgentName.getAgentName("*Superdomain*", hostValue, processValue, "Web Browser");
            } catch (BadlyFormedNameException e) {
                //falls back to the recorded agent
            }
        }
        return fAgent;
    }
    
    public TransactionComponentData getRootComponent() {
        return fRootComponent;
    }

    /**
     * This method is part of the IEventData contract.
     */
    public IEventDataNode getRootDataNode() {
        return fRootComponent;
    }

    public String getDescription() {
        return getRootComponent().getDescription();
    }
    
    /**
     * This method is part of IEventData.
     */
    public Set getCorrelationKeys() {
        // Each call fills a fresh set from the root component and wraps it read-only, so callers
        // cannot change it.
        Set keys = new HashSet();
        getRootComponent().addCorrelationKeys(keys);
        return Collections.unmodifiableSet(keys);
    }

    /**
     * {@inheritDoc}
     */
    public IEventDataHeader getHeader() {
        return this;
    }

    public String getEventID() {
        return getRootComponent().getParameterValue("Trace ID");
    }

    public void writeExternal(ObjectOutput out) throws IOException {
        // readExternal must read in this same order: agent first, then root component.
        out.writeObject(fAgent);
        out.writeObject(fRootComponent);
    }

    public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException {
        fAgent = (AgentName)in.readObject();
        fRootComponent = (TransactionComponentData)in.readObject();
    }
    
    public boolean equals(Object o) {
        if (!(o instanceof TransactionTraceData)) {
            return false;
        }

        TransactionTraceData ttd = (TransactionTraceData) o;
        // Agents are compared first; the root components are compared only when the agents match.
        if (ttd.fAgent.equals(fAgent)) {
            return fRootComponent.equals(ttd.fRootComponent);
        } else {
            return false;
        }
    }
    
    public String toString() {
        // Date reads the root start time as milliseconds since the epoch.
        return new StringBuffer(String.valueOf(fRootComponent.getDescription())).append(" at ").append(new Date(fRootComponent.getStartTime())).toString();
    }
    
    public int hashCode() {
        Assertion.wilyAssert(fAgent != null);
        Assertion.wilyAssert(fRootComponent != null);
        // XOR of the two hashes agrees with equals, which compares exactly these two fields.
        int hashCode = fAgent.hashCode() ^ fRootComponent.hashCode();
        return hashCode; 
    }
    
    public boolean isBrowserResponseTime() {
        String browserFlag = getRootComponent().getParameterValue("IP Group");
        // Any non-null "IP Group" value, even an empty string, marks the transaction as browser
        // response time.
        if (browserFlag != null)
            return true;
        return false;
    }

    public String getEventType() {
        return getRootComponent().getParameterValue("Trace Type");
    }

    public long getStartTime() {
        return getRootComponent().getStartTime();
    }
    
    public String getTimeZone() {
        return getRootComponent().getTimeZone();
    }    
    
    public long getDuration() {
        return getRootComponent().getDuration();
    }
    
    /**
     * Returns the total result count from a trailing clamp entry, or the array length if there is none.
     */
    public static int getClampedTotalResults(IEventDataHeader[] data) {
        // Example: for three headers whose last is a TransactionTraceData with trace type "cl"
        // (matched case-insensitively) and "Total Results" of "250", the result is 250; otherwise
        // it is 3. A missing or non-numeric count makes Integer.parseInt throw
        // NumberFormatException.
        int totalResults = data.length;
        
        if (data.length > 0) {
            if (data[data.length - 1] instanceof TransactionTraceData) {
                TransactionComponentData clampData = null;
                TransactionTraceData ttd = (TransactionTraceData) data[data.length - 1];
                
                if ("CL".equalsIgnoreCase(((TransactionTraceData) data[data.length - 1]).getRootComponent().getParameterValue("Trace Type"))) {
                    clampData = ttd.getRootComponent();
                    String value = clampData.getParameterValue("Total Results");
                    
                    totalResults = Integer.parseInt(value);
                }
            }
        }
        
        return totalResults;
    }
    
    /**
     * Returns the headers without a trailing clamp entry.
     */
    public static IEventDataHeader[] getClampedHeaders(IEventDataHeader[] data) {
        int length = data.length;
        if (length > 0) {
            // Unlike getClampedTotalResults, this checks any header type through getEventType, not
            // only TransactionTraceData.
            String traceType = data[length - 1].getEventType();
            if ("CL".equalsIgnoreCase(traceType)) {
                // With a trailing clamp, four headers become a new array of three; otherwise the
                // same array instance is returned, not a copy.
                int count = length - 1;
                IEventDataHeader[] dataCopy = new IEventDataHeader[count];
                System.arraycopy(data, 0, dataCopy, 0, count);
                return dataCopy;
            }
        }
        
        return data;
    }

    public static TransactionTraceData[] castEventsToTransactions(IEventData[] data) throws ClassCastException {
        TransactionTraceData[] dataCopy = new TransactionTraceData[data.length];
        // System.arraycopy checks each element as it stores it into the TransactionTraceData
        // array, so an element of another type raises ArrayStoreException after the elements
        // before it are copied.
        System.arraycopy(data, 0, dataCopy, 0, data.length);
        return dataCopy;        
    }

    public static TransactionTraceData[] castEventHeadersToTransactions(IEventDataHeader[] data) throws ClassCastException {
        TransactionTraceData[] dataCopy = new TransactionTraceData[data.length];
        // Same element-by-element copy as castEventsToTransactions, applied to header arrays.
        System.arraycopy(data, 0, dataCopy, 0, data.length);
        return dataCopy;                
    }

    public Set getParameterNamesForRootNode() {
        return getRootComponent().getParameterNames();
    }

    public String getParameterValueFromRootNode(String parameter) {
        return getRootComponent().getParameterValue(parameter);
    }    
}
