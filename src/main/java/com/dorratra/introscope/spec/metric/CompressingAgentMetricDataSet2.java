/*
 * Serializes one interval of metric data by running the plain-data layout of
 * FastSerializedAgentMetricDataSet through a deflater and writing the result as a length-prefixed
 * byte block. Reading inflates that block and parses it with the same layout. The static writeData
 * and readData of that class are the only format code used here, so a layout change there changes
 * this class's stream too.
 */
package com.dorratra.introscope.spec.metric;

import com.dorratra.introscope.spec.server.beans.agent.ICompressedTimesliceData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.StreamCorruptedException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.InflaterInputStream;

/**
 * One interval of metric data in the layout of FastSerializedAgentMetricDataSet, deflated. Metric
 * names repeat most of their text, so they shrink well.
 */
public class CompressingAgentMetricDataSet2 implements Externalizable, ICompressedTimesliceData
{
	private static final long serialVersionUID = 1L;

	private AgentMetricData[] fData;

	/**
	 * Used for deserialization.
	 */
	public CompressingAgentMetricDataSet2()
	{
	}

	public CompressingAgentMetricDataSet2(AgentMetricData[] data)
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
		DataOutputStream data = new DataOutputStream(new DeflaterOutputStream(bytes));
		FastSerializedAgentMetricDataSet.writeData(data, fData);
		// Closing finishes the deflater so its last compressed bytes reach the buffer; a size
		// taken before this would be short and the block would not inflate fully.
		data.close();
		// The length prefix lets readExternal take exactly this block with readFully before
		// inflating it.
		out.writeInt(bytes.size());
		out.write(bytes.toByteArray());
	}

	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		int length = in.readInt();
		// A negative length can only come from a damaged stream; it is reported as a stream error
		// rather than left to fail at the array allocation.
		if (length < 0)
		{
			throw new StreamCorruptedException("invalid data length: " + length);
		}
		byte[] bytes = new byte[length];
		in.readFully(bytes);
		// The try/finally closes the inflater stream whether or not parsing succeeds.
		DataInputStream data = new DataInputStream(new InflaterInputStream(new ByteArrayInputStream(bytes)));
		try
		{
			fData = FastSerializedAgentMetricDataSet.readData(data);
		}
		finally
		{
			data.close();
		}
	}
}
