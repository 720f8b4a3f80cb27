/*
 * Pairs one AgentMetric with a Frequency and a timesliced value. It answers name, type, prefix and
 * segment queries by delegating to that metric. The no-argument constructor leaves all three
 * fields null until readExternal fills them, so methods called before then throw
 * NullPointerException.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * Pair of AgentMetric and associated numerical value.
 */
public final class AgentMetricData implements Externalizable
{
    private static final long serialVersionUID = 875223861582088498L;

    private AgentMetric fAgentMetric;
    private Frequency fFrequency;
    
    private ATimeslicedValue fTimeslicedValue;

    public final static AgentMetricData[] kZeroLengthESETimeslicedBindingArray = new AgentMetricData[0];

    /** Used for deserialization. */
    public AgentMetricData()
    {
        
    }
    
    public AgentMetricData(final AgentMetric attribute, final Frequency frequency, final IMetricDataValue value)
    {
        fAgentMetric = attribute;
        fFrequency = frequency;
        // The interface value is cast at once, so an IMetricDataValue that is not an
        // ATimeslicedValue fails here with ClassCastException.
        fTimeslicedValue = (ATimeslicedValue)value;
    }    
    
    /** Clone constructor */
    public AgentMetricData(final AgentMetricData toClone)
    {
        // The copy shares the same metric, frequency and value objects by reference; none of them
        // is duplicated.
        this(toClone.fAgentMetric, toClone.fFrequency, toClone.fTimeslicedValue);
    }
    
    public AgentMetric getAgentMetric()
    {
        return fAgentMetric;
    }
    
    public AgentMetricPrefix getAgentMetricPrefix()
    {
        return getAgentMetric().getAgentMetricPrefix();
    }
    
    public Frequency getFrequency()
    {
        return fFrequency;
    }
    
    public IMetricDataValue getDataValue()
    {
        return fTimeslicedValue;
    }
    
    public ATimeslicedValue getTimeslicedValue()
    {
        return fTimeslicedValue;
    }    
    
    public String getBindingURL()
    {
        return fAgentMetric.getAttributeURL();
    }
    
    public String getAttributeName()
    {
        return fAgentMetric.getAttributeName();
    }
    
    public int getAttributeType()
    {
        return fAgentMetric.getAttributeType();
    }
        
    public String getSegment(int index)
    {
        return fAgentMetric.getSegment(index);
    }    
    
    /**
     * Frequency is left out of the hash though equals compares it, which still keeps the contract:
     * equal objects share metric and value, so they hash alike.
     */
    public int hashCode()
    {
        return fAgentMetric.hashCode() ^ fTimeslicedValue.hashCode();
    }
    
    public boolean equals(Object o)
    {
        if (!(o instanceof AgentMetricData))
        {
            return false;
        }
        
        AgentMetricData castTarget = (AgentMetricData)o;
        // All three fields must be equal; a null field on this side throws NullPointerException.
        if (fAgentMetric.equals(castTarget.fAgentMetric)
            && fFrequency.equals(castTarget.fFrequency)
            && fTimeslicedValue.equals(castTarget.fTimeslicedValue))
        {
            return true;
        }
        
        return false;
    }
    
    public String toString()
    {
        return getAgentMetric().toString() + "  " + getDataValue().toString();
    }
    
    public final void writeExternal( ObjectOutput out )
    throws IOException
    {
        out.writeObject( fAgentMetric );
        out.writeObject( fFrequency );
        out.writeObject( fTimeslicedValue );
    }

    /**
     * Fields are read in the order writeExternal writes them (metric, frequency, value), so a
     * change to one method needs the same change to the other.
     */
    public final void readExternal( ObjectInput in )
    throws IOException, ClassNotFoundException
    {
        fAgentMetric = (AgentMetric)in.readObject();
        fFrequency = (Frequency)in.readObject();
        fTimeslicedValue = (ATimeslicedValue) in.readObject();
    }    
}
