/*
 * Binds a Metric to a Frequency and a data value as one unit that can be compared, hashed and
 * serialized. Serialization goes through IConstructorExternalizable: writeExternal writes the
 * metric, frequency and value in that order, and the ObjectInput constructor reads them back in
 * the same order.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.metricdata.IMetricDataValue;
import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;
import com.dorratra.util.io.IConstructorExternalizable;

import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

public final class MetricData implements IConstructorExternalizable {
    private static final long serialVersionUID = 8527879290877941492L;
    public static final MetricData[] kEmptyArray = new MetricData[0];

    private final Metric fMetric;
    private final IMetricDataValue fMetricData;
    /**
     * Not final, unlike the other two fields, so setFrequency can rebind it after construction.
     */
    private Frequency fFrequency;

    /**
     * Reads the fields in exactly the order writeExternal writes them; any other order would cast
     * the wrong object.
     */
    public MetricData(ObjectInput in) throws ClassNotFoundException, IOException {
        this.fMetric = (Metric) in.readObject();
        this.fFrequency = (Frequency) in.readObject();
        this.fMetricData = (IMetricDataValue) in.readObject();

    }

    public MetricData(Metric metric, Frequency frequency,
            IMetricDataValue valueToBind) {
        this.fMetric = metric;
        this.fFrequency = frequency;
        this.fMetricData = valueToBind;
    }



    public AgentName getAgentName() {
        return fMetric.getAgentName();
    }
    
    public AgentMetric getAgentMetric() {
        return fMetric.getAgentMetric();
    }

    public Frequency getFrequency() {
        return fFrequency;
    }

    public void setFrequency(Frequency freq) {
        fFrequency = freq;
    }

    public IMetricDataValue getDataValue() {
        return fMetricData;
    }
    
    /**
     * Casts the stored value, so it throws ClassCastException when the value is not an
     * ATimeslicedValue.
     */
    public ATimeslicedValue getTimeslicedValue() {
        return (ATimeslicedValue) fMetricData;
    }

    public Metric getMetric() {
        return fMetric;
    }

    public String getFullBindingURL() {
        return fMetric.getMetricUrl();
    }
    
    public String toString() {
        return getFullBindingURL();
    }

    /**
     * Leaves the frequency out, so changing it with setFrequency does not change the hash, even
     * though equals does compare it.
     */
    public int hashCode()  {
        return fMetric.hashCode() ^ fMetricData.hashCode();
    }

    public boolean equals(Object o) {
        if(o == this)  {
            return true;
        }
        if(!(o instanceof MetricData))  {
            return false;
        }

        MetricData castTarget = (MetricData)o;
        if(this.fMetric.equals(castTarget.fMetric) &&
           this.fMetricData.equals(castTarget.fMetricData) &&
           this.fFrequency.equals(castTarget.fFrequency))  {
            return true;
        }
        return false;
    }

    public final void writeExternal(ObjectOutput out) throws IOException {
        out.writeObject(this.fMetric);
        out.writeObject(this.fFrequency);
        out.writeObject(this.fMetricData);
    }
}
