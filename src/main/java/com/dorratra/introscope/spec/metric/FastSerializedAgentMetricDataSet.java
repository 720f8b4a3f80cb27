/*
 * Writes and reads one interval of metric data as a flat record of DataOutput fields inside a
 * length-prefixed byte block, instead of serializing each object. writeData and readData hold the
 * record layout and are also used by CompressingAgentMetricDataSet2, which deflates the same
 * bytes. Resources are numbered in order of first appearance so each path text is written once,
 * and readData rebuilds the same numbering by the same rule, so the two methods must keep their
 * field order in step.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.stat.timeslice.ATimeslicedValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InvalidObjectException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * One interval of metric data written as plain data rather than as serialized objects. Each
 * resource is written once; later metrics of the same resource refer to it by number.
 */
public class FastSerializedAgentMetricDataSet implements Externalizable
{
	private static final long serialVersionUID = 1L;

	private AgentMetricData[] fData;

	/**
	 * Used for deserialization.
	 */
	public FastSerializedAgentMetricDataSet()
	{
	}

	public FastSerializedAgentMetricDataSet(AgentMetricData[] data)
	{
		fData = data;
	}

	public AgentMetricData[] toArray()
	{
		return fData;
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		DataOutputStream data = new DataOutputStream(bytes);
		writeData(data, fData);
		data.flush();
		out.writeInt(bytes.size());
		out.write(bytes.toByteArray());
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int length = in.readInt();
		if (length < 0)
		{
			throw new StreamCorruptedException("invalid data length: " + length);
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		fData = readData(new DataInputStream(new ByteArrayInputStream(bytes)));
	}

	/**
	 * Layout: count, then per metric: resource number (a number not seen before is followed by
	 * the resource), attribute name, frequency in ms, value type and the value's own data.
	 */
	static void writeData(DataOutputStream out, AgentMetricData[] data) throws IOException
	{
		// Maps each resource already written to its number; numbers are handed out as 0, 1, 2 in
		// order of first appearance, so the reader can assign them by position. For resources A,
		// B, A the stream carries 0 "A", 1 "B", then 0 alone.
		Map resources = new HashMap();
		out.writeInt(data.length);
		for (int i = 0; i < data.length; i++)
		{
			AgentMetric metric = data[i].getAgentMetric();
			AgentMetricPrefix resource = metric.getAgentMetricPrefix();
			Integer number = (Integer) resources.get(resource);
			if (number == null)
			{
				number = new Integer(resources.size());
				resources.put(resource, number);
				out.writeInt(number.intValue());
				out.writeUTF(resource.getPathURL());
			}
			else
			{
				out.writeInt(number.intValue());
			}
			out.writeUTF(metric.getAttributeName());
			// The period goes out as its millisecond count; readData maps it back to the shared
			// Frequency instance for that count.
			out.writeInt(data[i].getFrequency().getFrequencyInMillis());
			ATimeslicedValue value = data[i].getTimeslicedValue();
			// The type code precedes the value so the reader can choose the value class before
			// reading the value's own bytes, and also uses it to rebuild the metric.
			out.writeInt(value.getType());
			value.write(out);
		}
	}

	static AgentMetricData[] readData(DataInputStream in) throws IOException
	{
		int count = in.readInt();
		if (count < 0)
		{
			throw new StreamCorruptedException("invalid metric count: " + count);
		}
		List resources = new ArrayList();
		List data = new ArrayList();
		for (int i = 0; i < count; i++)
		{
			int number = in.readInt();
			// A number equal to the count read so far marks a new resource whose path follows; a
			// smaller non-negative number refers back to one already read; anything else is a
			// damaged stream.
			if (number == resources.size())
			{
				resources.add(AgentMetricPrefix.getAgentMetricPrefix(in.readUTF()));
			}
			else if (number < 0 || number > resources.size())
			{
				throw new StreamCorruptedException("invalid resource number: " + number);
			}
			// For a new resource this is the entry just added, since its number equals its list
			// index.
			AgentMetricPrefix resource = (AgentMetricPrefix) resources.get(number);
			String attribute = in.readUTF();
			Frequency frequency = Frequency.getFrequencyInMillis(in.readInt());
			int type = in.readInt();
			ATimeslicedValue value = ATimeslicedValue.newFromStream(type, in);
			try
			{
				// A resource and attribute that fail name validation become an
				// InvalidObjectException, so callers see a stream error rather than a name error.
				data.add(new AgentMetricData(AgentMetric.getAgentMetric(resource, attribute, type), frequency, value));
			}
			catch (BadlyFormedNameException e)
			{
				throw new InvalidObjectException(e.getMessage());
			}
		}
		return (AgentMetricData[]) data.toArray(new AgentMetricData[data.size()]);
	}
}
