/*
 * Writes a PropertyAgentMgrResult through Java object streams and reads it back, checking that its
 * property, result type and status text survive; then checks which status constants count as
 * errors.
 */
package com.ca.apm.agentmgr.core.result;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

/**
 * A property result written and read back keeps its properties and base fields; statuses 0..99 are
 * not errors, below 0 and 100 up are.
 */
public class AgentMgrResultTest {
	@Test
	public void propertyResultRoundTripsAndStatusRangesDecideError() throws Exception {
		// The expected status text below shows this status as 90, inside the non-error range.
		PropertyAgentMgrResult result = new PropertyAgentMgrResult("h|p|Agent", AgentMgrResult.kPropertyChangeSuccess,
				PropertyAgentMgrResult.kPropertyValueRequest);
		result.addProperty("a.b", "1");
		result.setVerboseCause("done");
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		ObjectOutputStream out = new ObjectOutputStream(bytes);
		out.writeObject(result);
		out.close();
		// The read-back succeeds only if every field of the result, the added property included,
		// is serializable.
		PropertyAgentMgrResult back = (PropertyAgentMgrResult) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
		assertEquals("1", back.getPropertyValue("a.b"));
		assertEquals(PropertyAgentMgrResult.kPropertyValueRequest, back.getResultType());
		assertEquals("Agent Name: h|p|Agent; Status: 90, is Error false; done", back.getErrorStatus());

		// Each of these constants lies below 0 or at 100 and above, so each must report an error.
		int[] errors = { AgentMgrResult.kUndefinedStatus, AgentMgrResult.kGenericErrorStatus, AgentMgrResult.kNotAuthorized };
		for (int status : errors)
			assertTrue(String.valueOf(status), new AgentMgrResult("a", status, 0).isError());
		// 99 is the top of the non-error range and must still not count as an error.
		for (int status : new int[] { AgentMgrResult.kNormalStatus, 99 })
			assertFalse(String.valueOf(status), new AgentMgrResult("a", status, 0).isError());
	}
}
