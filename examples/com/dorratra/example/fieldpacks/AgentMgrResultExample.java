/*
 * Builds two agent-manager results, serializes both into one in-memory byte stream, reads them
 * back in the same order and prints each one's error status and result type, then the properties
 * of the first.
 */
package com.dorratra.example.fieldpacks;

import com.ca.apm.agentmgr.core.result.AgentMgrResult;
import com.ca.apm.agentmgr.core.result.PropertyAgentMgrResult;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Example: writes two agent-manager results (a property change that succeeded, an agent that is not
 * connected) with Java serialization, reads them back and prints what they hold.
 */
public class AgentMgrResultExample {
	public static void main(String[] args) throws Exception {
		PropertyAgentMgrResult changed = new PropertyAgentMgrResult("docker-host01|Tomcat|Agent",
				AgentMgrResult.kPropertyChangeSuccess, PropertyAgentMgrResult.kPropertyChangeResultType);
		changed.addProperty("introscope.agent.metricAging.turnOn", "true");
		changed.addProperty("introscope.agent.transactiontracer.sampling.perinterval.count", "5");
		changed.setVerboseCause("2 properties changed");
		AgentMgrResult missing = new AgentMgrResult("docker-host02|Tomcat|Agent", AgentMgrResult.kAgentNotConnected, 0)
				.setVerboseCause("agent not connected");

		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(changed);
		out.writeObject(missing);
		// Closing flushes the object stream's buffered data into bytes, so the size printed next
		// counts everything written.
		out.close();
		System.out.println("written " + bytes.size() + " bytes");

		ObjectInputStream in = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray()));
		// Objects come back in the order they were written, so the first read is the property
		// result; swapping the two writes above would make this cast throw ClassCastException.
		PropertyAgentMgrResult readChanged = (PropertyAgentMgrResult) in.readObject();
		AgentMgrResult readMissing = (AgentMgrResult) in.readObject();
		in.close();
		for (AgentMgrResult result : new AgentMgrResult[] { readChanged, readMissing })
			System.out.println(result.getErrorStatus() + " (result type " + result.getResultType() + ")");
		// Only readChanged has the property-result type, so only it offers getProperties here.
		System.out.println("properties " + readChanged.getProperties());
	}
}
