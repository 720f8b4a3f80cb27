/*
 * Tests populateMetricData on a HostInfo read from raw JSON, covering the split of SystemStatus
 * rows into info entries and per-node metrics, and the fallback to DriverStatus rows.
 */
package com.ca.apm.fieldpacks.docker.json.host;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.Arrays;
import java.util.List;

import org.junit.Test;

/**
 * populateMetricData: status rows join the info map, rows after "Nodes" become nodes (indented rows
 * their metrics) up to "Cluster Managers"; an absent or null SystemStatus falls back to DriverStatus.
 */
public class HostInfoTest {
	/**
	 * Swaps single quotes for double so the samples read easily inside Java strings.
	 */
	private static String json(String singleQuoted) {
		return singleQuoted.replace('\'', '"');
	}

	/**
	 * The JSON is both bound by Jackson and handed again, as raw text, to populateMetricData on
	 * the same object, which fills the info map and node list.
	 */
	private static HostInfo populate(String raw) throws Exception {
		HostInfo info = new ObjectMapper().readValue(raw, HostInfo.class);
		info.populateMetricData(raw, info);
		return info;
	}

	@Test
	public void systemStatusRowsAfterNodesBecomeNodesUpToClusterManagers() throws Exception {
		// Rows starting with one space are node names; rows starting with two spaces and a corner
		// character are metrics of the node above.
		HostInfo info = populate(json("{'Name':'swarm','Containers':5,'SystemStatus':[['Role','primary'],['Nodes','2'],"
				+ "[' host01','10.0.0.11:2375'],['  \u2514 Status','Healthy'],['  \u2514 Containers','3'],"
				+ "[' host02','10.0.0.12:2375'],['  \u2514 Status','Unhealthy'],"
				+ "['Cluster Managers','1'],[' manager01','Healthy'],['  \u2514 Status','Healthy']]}"));
		assertEquals("primary", info.getDockerInfo().get("Role"));
		assertEquals("2", info.getDockerInfo().get("Nodes"));
		// Top-level scalars keep their JSON type, so Containers is the Integer 5, while status-row
		// values stay strings.
		assertEquals(5, info.getDockerInfo().get("Containers"));
		// Node rows go only into the node list, not into the info map.
		assertFalse(info.getDockerInfo().containsKey(" host01"));
		List<NodeInfo> nodes = info.getNodeList();
		assertEquals(2, nodes.size());
		// Node names are stored without their leading space.
		assertEquals(Arrays.asList("host01", "host02"), Arrays.asList(nodes.get(0).getAdditionalPath(), nodes.get(1).getAdditionalPath()));
		assertEquals("Healthy", nodes.get(0).getMetrics().get("Status"));
		assertEquals("3", nodes.get(0).getMetrics().get("Containers"));
		assertEquals("Unhealthy", nodes.get(1).getMetrics().get("Status"));
		// host02 holds only Status, proving that the Cluster Managers row and the manager rows
		// after it were not attached to it.
		assertEquals(1, nodes.get(1).getMetrics().size());
	}

	@Test
	public void nullSystemStatusCopiesDriverStatusRows() throws Exception {
		HostInfo info = populate(json("{'Driver':'overlay2','SystemStatus':null,'DriverStatus':[['Backing Filesystem','extfs'],['Nodes','1']]}"));
		assertEquals("extfs", info.getDockerInfo().get("Backing Filesystem"));
		assertEquals("overlay2", info.getDockerInfo().get("Driver"));
		// A Nodes row in DriverStatus yields no nodes.
		assertEquals(0, info.getNodeList().size());
	}

	@Test
	public void absentSystemStatusCopiesDriverStatusRows() throws Exception {
		HostInfo info = populate(json("{'Driver':'overlay2','DriverStatus':[['Backing Filesystem','extfs'],['Supports d_type','true']]}"));
		assertEquals("extfs", info.getDockerInfo().get("Backing Filesystem"));
		assertEquals("true", info.getDockerInfo().get("Supports d_type"));
	}
}
