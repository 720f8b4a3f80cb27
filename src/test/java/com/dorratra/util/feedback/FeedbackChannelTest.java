/*
 * Checks that feedback channels route messages to log4j by attaching an in-memory appender to the
 * agent's root logger at INFO. SimpleModuleFeedbackChannel must log to a child logger named after
 * each message's module and filter by that logger's level. CachingDelegatingFeedbackChannel must
 * use its default module and apply log4j settings from properties. SystemOutFeedbackChannel must
 * print INFO and above, tagged with its module name.
 */
package com.dorratra.util.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.properties.IndexedProperties;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.util.ArrayList;
import java.util.List;

public class FeedbackChannelTest {

	/**
	 * Keeps each logging event in a list so the test can check logger name, level, message and
	 * throwable; it formats nothing and so needs no layout.
	 */
	private static final class Capture extends AppenderSkeleton {
		final List<LoggingEvent> fEvents = new ArrayList<LoggingEvent>();

		protected void append(LoggingEvent event) {
			fEvents.add(event);
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	}

	private final Capture fCapture = new Capture();

	private final Logger fAgentLogger = Logger.getLogger("IntroscopeAgent");

	@Before
	public void setUp() {
		// Module loggers with no level of their own inherit INFO from this logger and send their
		// events to this appender.
		fAgentLogger.addAppender(fCapture);
		fAgentLogger.setLevel(Level.INFO);
	}

	@After
	public void tearDown() {
		// log4j loggers are shared by the whole process, so the appender and the Test logger's
		// level are reset to keep other tests unaffected.
		fAgentLogger.removeAppender(fCapture);
		Logger.getLogger("IntroscopeAgent.Test").setLevel(null);
	}

	@Test
	public void messagesReachModuleLoggerAtOrAboveItsLevel() {
		final SimpleModuleFeedbackChannel channel = new SimpleModuleFeedbackChannel("Test");
		final Module other = new Module("Other");
		final Exception failure = new IllegalStateException("boom");

		// Debug and verbose are below INFO and are dropped, so only three events are expected.
		channel.debug("hidden");
		channel.verbose("hidden too");
		channel.info("shown");
		// An explicit module sends the message to that module's logger instead of the channel's
		// own.
		channel.warn(other, "from other");
		channel.error("with cause", failure);
		assertFalse(channel.isDebugEnabled());
		assertTrue(channel.isInfoEnabled(other));

		assertEquals(3, fCapture.fEvents.size());
		assertEquals("IntroscopeAgent.Test", fCapture.fEvents.get(0).getLoggerName());
		assertEquals("shown", fCapture.fEvents.get(0).getMessage());
		assertEquals("IntroscopeAgent.Other", fCapture.fEvents.get(1).getLoggerName());
		assertEquals(Level.WARN, fCapture.fEvents.get(1).getLevel());
		assertEquals("with cause", fCapture.fEvents.get(2).getMessage());
		assertSame(failure, fCapture.fEvents.get(2).getThrowableInformation().getThrowable());

		// A module's own level overrides the agent logger's level.
		Logger.getLogger("IntroscopeAgent.Test").setLevel(Level.DEBUG);
		channel.verbose("now shown");
		channel.trace("still hidden");
		assertEquals(4, fCapture.fEvents.size());
		assertTrue(channel.isVerboseEnabled());
		assertFalse(channel.isTraceEnabled());
	}

	@Test
	public void delegatingChannelGivesItsModuleAndForwardsConfiguration() {
		final ApplicationFeedback root = new ApplicationFeedback();
		final CachingDelegatingFeedbackChannel channel = new CachingDelegatingFeedbackChannel(root, new Module("Test"));

		channel.info("no module");
		// An explicit module overrides the channel's default module for this message.
		channel.log(SeverityLevel.WARN, new Module("Explicit"), "explicit");
		assertEquals("IntroscopeAgent.Test", fCapture.fEvents.get(0).getLoggerName());
		assertEquals("IntroscopeAgent.Explicit", fCapture.fEvents.get(1).getLoggerName());

		final IndexedProperties properties = new IndexedProperties();
		// This property sets the Test module's logger to ERROR; after setConfiguration the warn
		// below is dropped and the count stays at 2.
		properties.setProperty("log4j.logger.IntroscopeAgent.Test", "ERROR");
		assertTrue(channel.containsLoggingConfiguration(properties));
		channel.setConfiguration(properties);
		channel.warn("filtered by the new configuration");
		assertEquals(2, fCapture.fEvents.size());
		assertFalse(channel.containsLoggingConfiguration(new IndexedProperties()));
	}

	@Test
	public void systemOutChannelPrintsInfoAndAbove() {
		final PrintStream saved = System.out;
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		// Redirects System.out to capture the channel's text and restores it in finally, even if
		// the channel throws.
		System.setOut(new PrintStream(out, true));
		try {
			final SystemOutFeedbackChannel channel = new SystemOutFeedbackChannel("Printer");
			// The renamed module, not the constructor's name, must appear in the printed tag.
			channel.setModuleName("Renamed");
			channel.debug("not printed");
			channel.info("printed");
		} finally {
			System.setOut(saved);
		}
		final String text = out.toString();
		assertTrue(text, text.contains("[INFO] [Renamed] printed"));
		assertFalse(text, text.contains("not printed"));
	}
}
