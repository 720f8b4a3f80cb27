/*
 * Round-trips arrays of AgentMetricData through Java serialization in a compressing set and a
 * fast-serialized set, and checks they read back equal. It also checks that names, prefixes and
 * frequencies come back as their canonical instances. The sample covers an integer value, an empty
 * one, a long value, and a string holding a non-ASCII character.
 */
package com.dorratra.introscope.spec.metric;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import com.dorratra.introscope.stat.timeslice.IntegerTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.LongTimeslicedValue;
import com.dorratra.introscope.stat.timeslice.StringTimeslicedValue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

public class MetricDataSetSerializationTest {

	private static final int kIntegerDuration = 0x401;
	private static final int kLongCounter = 0x102;
	private static final int kStringEvents = 0x1005;

	private static AgentMetricData[] sample() throws Exception {
		Frequency interval = Frequency.getFrequencyInMillis(7500);
		long start = 1700000000000L;
		long stop = start + 7500;
		// The long entry spans 15000 ms to match its frequency; its minimum below the int range
		// and its 1L << 40 maximum need all 64 bits.
		return new AgentMetricData[] {
			new AgentMetricData(AgentMetric.getAgentMetric("Frontends|Apps|Shop:Average Response Time (ms)", kIntegerDuration), interval,
					new IntegerTimeslicedValue(kIntegerDuration, start, stop, null, 12, false, 40, 3, 900)),
			new AgentMetricData(AgentMetric.getAgentMetric("Frontends|Apps|Shop:Errors Per Interval", kIntegerDuration), interval,
					new IntegerTimeslicedValue(kIntegerDuration, start, stop, null, true)),
			new AgentMetricData(AgentMetric.getAgentMetric("GC Heap:Bytes In Use", kLongCounter), Frequency.getFrequencyInMillis(15000),
					new LongTimeslicedValue(kLongCounter, start, stop + 7500, null, 1, false, -5000000000L, -5000000000L, 1L << 40)),
			new AgentMetricData(AgentMetric.getAgentMetric("Host:Name", kStringEvents), interval,
					new StringTimeslicedValue(kStringEvents, start, stop, null, "h\u00f6st-1")),
		};
	}

	private static Object roundTrip(Object o) throws Exception {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(o);
		out.close();
		// Reading back from the written bytes goes through the classes' own deserialization, which
		// the assertSame checks depend on.
		return new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
	}

	@Test
	public void compressedSetReadsBackTheSameValues() throws Exception {
		AgentMetricData[] data = sample();
		CompressingAgentMetricDataSet2 read = (CompressingAgentMetricDataSet2) roundTrip(new CompressingAgentMetricDataSet2(data));
		assertArrayEquals(data, read.toArray());
		// The first two entries share the path Frontends|Apps|Shop, so after reading, the second's
		// prefix is the same object as the first's original prefix.
		assertSame(data[0].getAgentMetric(), read.toArray()[0].getAgentMetric());
		assertSame(data[0].getAgentMetricPrefix(), read.toArray()[1].getAgentMetricPrefix());
	}

	@Test
	public void fastSerializedSetReadsBackTheSameValues() throws Exception {
		AgentMetricData[] data = sample();
		FastSerializedAgentMetricDataSet read = (FastSerializedAgentMetricDataSet) roundTrip(new FastSerializedAgentMetricDataSet(data));
		assertArrayEquals(data, read.toArray());
		// An empty set must also round-trip, to an empty array.
		assertArrayEquals(new AgentMetricData[0],
				((FastSerializedAgentMetricDataSet) roundTrip(new FastSerializedAgentMetricDataSet(new AgentMetricData[0]))).toArray());
	}

	@Test
	public void namesAndFrequenciesStayCanonicalAfterReading() throws Exception {
		AgentName name = AgentName.getAgentName("SuperDomain|host1|Java|Shop");
		assertSame(name, roundTrip(name));
		AgentMetricPrefix prefix = AgentMetricPrefix.getAgentMetricPrefix("Frontends|Apps");
		assertSame(prefix, roundTrip(prefix));
		// A 7500 ms frequency reads back as kDefaultAgentFrequency itself.
		assertSame(Frequency.kDefaultAgentFrequency, roundTrip(Frequency.getFrequencyInMillis(7500)));
	}
}
