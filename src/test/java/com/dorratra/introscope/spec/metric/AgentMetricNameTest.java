/*
 * Checks how metric names are parsed and made canonical. AgentMetric splits a full name at its
 * last colon into an AgentMetricPrefix path and an attribute. Paths are refused for empty or badly
 * spaced segments. AgentName wants exactly four pipe-separated segments. MetricPrefix joins an
 * AgentName with a path. The assertSame checks show that the factory methods hand out one shared
 * instance for equal content.
 */
package com.dorratra.introscope.spec.metric;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.fail;

import org.junit.Test;

public class AgentMetricNameTest {

	private static final int kIntegerDuration = 0x401;

	@Test
	public void metricNameIsSplitIntoResourceAndAttributeAtTheLastColon() throws Exception {
		AgentMetric metric = new AgentMetric("Frontends|Apps|Shop:Average Response Time (ms)", kIntegerDuration);
		AgentMetricPrefix resource = metric.getAgentMetricPrefix();
		assertEquals("Frontends|Apps|Shop", resource.getPathURL());
		assertEquals(3, resource.getSegmentCount());
		assertEquals("Shop", resource.getSegment(2));
		assertEquals("Average Response Time (ms)", metric.getAttributeName());
		assertEquals("Frontends|Apps|Shop:Average Response Time (ms)", metric.getAttributeURL());
		// The metric reads as characters of its full name: "Frontends" has 9 characters, so index
		// 9 is the first '|', and index 19 (the prefix length) is the colon.
		assertEquals('|', metric.charAt(9));
		assertEquals(':', metric.charAt(resource.length()));

		// Only the last colon splits, so the earlier one stays inside the path.
		AgentMetric colonInPath = new AgentMetric("A|B:C:Count", kIntegerDuration);
		assertEquals("A|B:C", colonInPath.getAgentMetricPrefix().getPathURL());
		assertEquals("Count", colonInPath.getAttributeName());

		// With no colon the whole name is the attribute and the prefix is empty.
		AgentMetric noPath = new AgentMetric("Count", kIntegerDuration);
		assertEquals(true, noPath.getAgentMetricPrefix().isEmpty());
		assertEquals(0, noPath.getAgentMetricPrefix().getSegmentCount());

		// The array form takes 3 segments starting at index 1, skipping "x", and yields the very
		// prefix built from the string.
		assertSame(resource, AgentMetricPrefix.getAgentMetricPrefix(new String[] { "x", "Frontends", "Apps", "Shop" }, 1, 3));
	}

	@Test
	public void badResourcesAreRefused() throws Exception {
		AgentMetricPrefix.verifyValidResource("Frontends|Apps");
		// The refused forms are an empty name, an empty segment, a leading or trailing separator,
		// and a segment ending in a space.
		String[] bad = { "", "A||B", "|A", "A|", "A |B" };
		for (int i = 0; i < bad.length; i++) {
			try {
				AgentMetricPrefix.verifyValidResource(bad[i]);
				fail("accepted \"" + bad[i] + "\"");
			} catch (BadlyFormedNameException expected) {
			}
		}
	}

	@Test
	public void agentNameHasFourSegmentsBeforeThePivot() throws Exception {
		String full = "SuperDomain|host1|Java|Shop|Frontends|Apps:Count";
		// With six segments before the colon, the pivot is the '|' after the fourth segment. With
		// only four there is none (-1) unless ':' is the separator, in which case the colon itself
		// is found.
		int pivot = AgentName.findIndexOfPivotSeparatorInFullPath(full, "|");
		assertEquals("SuperDomain|host1|Java|Shop", full.substring(0, pivot));
		assertEquals(-1, AgentName.findIndexOfPivotSeparatorInFullPath("SuperDomain|host1|Java|Shop:Count", "|"));
		assertEquals("SuperDomain|host1|Java|Shop:Count".indexOf(':'), AgentName.findIndexOfPivotSeparatorInFullPath("SuperDomain|host1|Java|Shop:Count", ":"));

		AgentName name = AgentName.getAgentName(full.substring(0, pivot));
		assertEquals("SuperDomain", name.getDomain());
		assertEquals("Shop", name.getAgentName());
		assertEquals("host1|Java|Shop", name.getProcessURLWithoutDomain());
		assertEquals("SuperDomain|host1|Java|Shop".hashCode(), name.getProcessURLHashCode());
		assertSame(name, AgentName.getAgentName("SuperDomain", "host1", "Java", "Shop"));

		// The refused names have three segments, an empty segment, and five segments.
		String[] bad = { "host|Java|Shop", "D|host||Shop", "D|h|p|a|b" };
		for (int i = 0; i < bad.length; i++) {
			try {
				AgentName.getAgentName(bad[i]);
				fail("accepted \"" + bad[i] + "\"");
			} catch (BadlyFormedNameException expected) {
			}
		}
		try {
			// A null part is refused with the same exception as a malformed string.
			AgentName.getAgentName("D", null, "p", "a");
			fail("accepted a null host");
		} catch (BadlyFormedNameException expected) {
		}
	}

	@Test
	public void prefixesWhoseFullPathsShareAHashCodeStayApart() throws Exception {
		// "Aa" and "BB" have the same String hash code, and so do the full paths that end in them
		AgentName aa = AgentName.getAgentName("SuperDomain|host1|Java|Aa");
		AgentName bb = AgentName.getAgentName("SuperDomain|host1|Java|BB");
		AgentMetricPrefix path = AgentMetricPrefix.getAgentMetricPrefix("Frontends|Apps");
		// Lookups by agent and path are interleaved with lookups by full path, so a shared hash
		// code must never return the other agent's prefix.
		MetricPrefix first = MetricPrefix.getMetricPrefix(aa, path);
		assertEquals(bb, MetricPrefix.getMetricPrefix(bb, path).getAgentName());
		MetricPrefix firstByName = MetricPrefix.getMetricPrefix("SuperDomain|host1|Java|Aa|Servlets");
		assertEquals("SuperDomain|host1|Java|BB|Servlets", MetricPrefix.getMetricPrefix("SuperDomain|host1|Java|BB|Servlets").getFullPathURL());
		assertEquals(aa, first.getAgentName());
		assertEquals(aa, firstByName.getAgentName());
	}

	@Test
	public void suffixIsAppendedToAPrefixWithoutPath() throws Exception {
		AgentName name = AgentName.getAgentName("SuperDomain|host1|Java|Shop");
		// An empty path gives a prefix of the agent alone; appending "Frontends" adds exactly one
		// separator.
		MetricPrefix agentOnly = MetricPrefix.getMetricPrefix(name, AgentMetricPrefix.getAgentMetricPrefix(""));
		assertEquals("SuperDomain|host1|Java|Shop|Frontends", MetricPrefix.getMetricPrefix(agentOnly, "Frontends").getFullPathURL());
	}
}
