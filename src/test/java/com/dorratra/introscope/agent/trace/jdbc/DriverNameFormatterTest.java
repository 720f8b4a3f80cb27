package com.dorratra.introscope.agent.trace.jdbc;

import static com.dorratra.introscope.agent.trace.servlet.ServletRequestHelperTest.answering;
import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.SimpleModuleFeedbackChannel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.junit.Test;

/** The driver name in the JDBC tracers' metric names (the instance part of AStatementMethodTimer). */
public class DriverNameFormatterTest {

	@Test
	public void placeholderBecomesTheDriverOfTheStatementsConnectionElseTheObjectsClass() throws Exception {
		// The agent answers only IAgent_getModuleFeedback, with a feedback channel.
		IAgent agent = (IAgent) answering(IAgent.class, "IAgent_getModuleFeedback", new SimpleModuleFeedbackChannel("DriverNameFormatterTest"));
		DriverNameFormatter formatter = new DriverNameFormatter(agent);
		DriverNameFormatter.debug_clearDriverLookup();
		Connection connection = DriverManager.getConnection("jdbc:h2:mem:drivers");
		try {
			assertEquals("Backends|db|H2 JDBC Driver", formatter.ICachedNameFormatter_format("Backends|db|{drivername}", null, connection.createStatement()));
			// A template without the placeholder comes back unchanged.
			assertEquals("Backends|db", formatter.ICachedNameFormatter_format("Backends|db", null, connection.createStatement()));
			// not a statement: its class; nothing: unknown
			assertEquals("java.lang.String", formatter.ICachedNameFormatter_format("{drivername}", null, "SELECT 1"));
			assertEquals("Unknown Driver", formatter.ICachedNameFormatter_format("{drivername}", null, null));
		} finally {
			connection.close();
		}
	}

	@Test
	public void namesFormattedWhileTheDriverIsLookedUpDoNotLookItUpAgain() throws Exception {
		IAgent agent = (IAgent) answering(IAgent.class, "IAgent_getModuleFeedback", new SimpleModuleFeedbackChannel("DriverNameFormatterTest"));
		final DriverNameFormatter formatter = new DriverNameFormatter(agent);
		DriverNameFormatter.debug_clearDriverLookup();
		final Connection connection = DriverManager.getConnection("jdbc:h2:mem:nested");
		// Counts calls into the statement proxy; an array so the handler can write to it.
		final int[] lookups = { 0 };
		try {
			// getting the connection runs traced statements, which format their names again
			Statement statement = (Statement) Proxy.newProxyInstance(Statement.class.getClassLoader(), new Class[] { Statement.class }, new InvocationHandler() {
				public Object invoke(Object proxy, Method method, Object[] args) {
					// Below five, each call formats two more names on the same proxy while the
					// lookup is still running; the limit keeps the recursion bounded if nested
					// formats did start lookups.
					if (++lookups[0] < 5) {
						formatter.ICachedNameFormatter_format("{drivername}", null, proxy);
						formatter.ICachedNameFormatter_format("{drivername}", null, proxy);
					}
					// Every method answers the real H2 connection, so the formatter's lookup
					// reaches its driver.
					return connection;
				}
			});
			assertEquals("H2 JDBC Driver", formatter.ICachedNameFormatter_format("{drivername}", null, statement));
			// A single call into the proxy shows the nested formats returned without calling it
			// again.
			assertEquals(1, lookups[0]);
		} finally {
			connection.close();
		}
	}
}
