/*
 * Tests that AgentShimFeedbackChannel holds its messages until it is given a log4j configuration,
 * then writes them through log4j, filtered by the configured logger level. CapturingAppender is
 * named by class in the properties, so log4j builds it itself, and it collects each event as level
 * and message in one static list that both tests read. resetLogging clears the log4j configuration
 * and that list after each test, so nothing from one test shows up in the next.
 */
package com.dorratra.introscope.agent;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.AppenderSkeleton;
import org.apache.log4j.LogManager;
import org.apache.log4j.spi.LoggingEvent;
import org.junit.After;
import org.junit.Test;

public class AgentShimFeedbackChannelTest {

	/** Appender the test configures by class name, as a profile would. */
	public static class CapturingAppender extends AppenderSkeleton {
		/**
		 * Static, because the instance log4j creates is never handed to the test; appends lock the
		 * list.
		 */
		static final List sMessages = new ArrayList();

		protected void append(LoggingEvent event) {
			synchronized (sMessages) {
				sMessages.add(event.getLevel() + " " + event.getRenderedMessage());
			}
		}

		public void close() {
		}

		public boolean requiresLayout() {
			return false;
		}
	}

	@After
	public void resetLogging() {
		LogManager.resetConfiguration();
		CapturingAppender.sMessages.clear();
	}

	@Test
	public void holdsMessagesUntilConfiguredThenWritesEnabledOnes() {
		AgentShimFeedbackChannel channel = new AgentShimFeedbackChannel();
		channel.info("banner");
		channel.debug("detail");
		// Before configuration nothing reaches log4j, not even the INFO message.
		assertTrue(CapturingAppender.sMessages.isEmpty());

		IndexedProperties props = new IndexedProperties();
		props.setProperty("log4j.logger.IntroscopeAgent", "INFO, cap");
		props.setProperty("log4j.appender.cap", CapturingAppender.class.getName());
		channel.setConfiguration(props);
		// The held INFO message is written at configuration, and the held DEBUG is dropped because
		// the IntroscopeAgent logger is set to INFO.
		assertEquals("[INFO banner]", CapturingAppender.sMessages.toString());

		channel.warn("now");
		// DEBUG is still below INFO, so the list only gains the WARN.
		channel.debug("still off");
		assertEquals("[INFO banner, WARN now]", CapturingAppender.sMessages.toString());
	}

	@Test
	public void bufferingAgainHoldsMessagesUntilReleased() {
		AgentShimFeedbackChannel channel = new AgentShimFeedbackChannel();
		IndexedProperties props = new IndexedProperties();
		props.setProperty("log4j.logger.IntroscopeAgent", "INFO, cap");
		props.setProperty("log4j.appender.cap", CapturingAppender.class.getName());
		channel.setConfiguration(props);
		channel.setShouldBuffer(true);
		channel.error("held");
		channel.setShouldBuffer(false);
		// Turning buffering off releases the held ERROR through the appender that was already
		// configured.
		assertEquals("[ERROR held]", CapturingAppender.sMessages.toString());
	}
}
