package com.dorratra.introscope.agent.trace.jdbc;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;

import org.junit.Test;

/** The driver name in the JDBC tracers' metric names (the instance part of AStatementMethodTimer). */
public class DriverNameFormatterTest {

	@Test
	public void placeholderBecomesTheDriverOfTheStatementsConnectionElseTheObjectsClass() throws Exception {
		final SimpleModuleFeedbackChannel feedback = new SimpleModuleFeedbackChannel("DriverNameFormatterTest");
		IAgent agent = (IAgent) Proxy.newProxyInstance(IAgent.class.getClassLoader(), new Class[] { IAgent.class }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				return method.getName().equals("IAgent_getModuleFeedback") ? feedback : null;
			}
		});
		DriverNameFormatter formatter = new DriverNameFormatter(agent);
		DriverNameFormatter.debug_clearDriverLookup();
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:drivers");
		try {
			assertEquals("Backends|db|H2 JDBC Driver", formatter.ICachedNameFormatter_format("Backends|db|{drivername}", null, connection.createStatement()));
			assertEquals("Backends|db", formatter.ICachedNameFormatter_format("Backends|db", null, connection.createStatement()));
			// not a statement: its class; nothing: unknown
			assertEquals("java.lang.String", formatter.ICachedNameFormatter_format("{drivername}", null, "SELECT 1"));
			assertEquals("Unknown Driver", formatter.ICachedNameFormatter_format("{drivername}", null, null));
		} finally {
			connection.close();
		}
	}
}
