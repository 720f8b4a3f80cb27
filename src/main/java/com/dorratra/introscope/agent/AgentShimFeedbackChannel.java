package com.dorratra.introscope.agent;

import com.dorratra.util.ConfigurationWatcher;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;
import com.dorratra.util.feedback.IAsynchFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.resource.IResource;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;
import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * The agent's root feedback channel (log4j, logger "IntroscopeAgent"). Until logging is configured
 * from the profile, every message is held back (up to a limit), and then written if the new
 * configuration enables its level; without any appender configured the messages go to the console.
 * Once attached to a heartbeat, messages are queued and written on the heartbeat, off the threads
 * of the monitored application.
 */
public class AgentShimFeedbackChannel extends AApplicationFeedbackChannel implements IAsynchFeedbackChannel {
	/**
	 * At most 10000 messages are held back; later ones are dropped uncounted, so the earliest
	 * survive.
	 */
	private static final int kMaxBufferedMessages = 10000;
	/**
	 * The queue is drained every 500 ms, so an asynchronous message can appear about half a second
	 * late.
	 */
	private static final long kAsyncWritePeriodInMillis = 500L;
	/**
	 * Used only by the console appender that ensureAppender adds when log4j has none.
	 */
	private static final String kConsolePattern = "%d{M/dd/yy hh:mm:ss a} [%p] [%c] %m%n";

	/**
	 * Starts true: everything is held back until a configuration arrives, setRootVerbose is called
	 * or buffering is switched off.
	 */
	private boolean fShouldBuffer = true;
	private final List fBuffered = new ArrayList();
	private final ConcurrentLinkedQueue fQueue = new ConcurrentLinkedQueue();
	/**
	 * volatile, since write reads it outside the lock.
	 */
	private volatile boolean fAsync;
	private IntervalHeartbeat fHeartbeat;
	private IRegisteredBehavior fAsyncBehavior;
	/**
	 * Last applied log4j.* subset; null until the first change, so the first change always
	 * applies.
	 */
	private Properties fLoggingConfiguration;

	private static final class Message {
		final SeverityLevel fLevel;
		final Module fModule;
		final String fText;
		final Throwable fThrowable;

		Message(SeverityLevel level, Module module, String text, Throwable throwable) {
			fLevel = level;
			fModule = module;
			fText = text;
			fThrowable = throwable;
		}
	}

	public AgentShimFeedbackChannel() {
		super();
	}

	/** While messages are held back, every level counts as enabled; the check is made when they are written. */
	public boolean isLogEnabled(SeverityLevel level, Module module) {
		synchronized (this) {
			if (fShouldBuffer) {
				return true;
			}
		}
		return super.isLogEnabled(level, module);
	}

	protected void write(SeverityLevel level, Module module, String message, Throwable throwable) {
		// Built outside the lock, so the lock covers only the buffering check.
		Message m = new Message(level, module, message, throwable);
		synchronized (this) {
			if (fShouldBuffer) {
				if (fBuffered.size() < kMaxBufferedMessages) {
					fBuffered.add(m);
				}
				return;
			}
		}
		// While asynchronous, the calling thread only enqueues and never writes.
		if (fAsync) {
			fQueue.add(m);
		} else {
			writeNow(m);
		}
	}

	private void writeNow(Message m) {
		// The level check happens at write time, since held-back messages were accepted at every
		// level.
		if (super.isLogEnabled(m.fLevel, m.fModule)) {
			super.write(m.fLevel, m.fModule, m.fText, m.fThrowable);
		}
	}

	private void flushQueue() {
		Message m;
		// Drains until empty, including messages added while draining.
		while ((m = (Message) fQueue.poll()) != null) {
			writeNow(m);
		}
	}

	/** With false, held-back messages are written now (to the console when log4j has no appender). */
	public void setShouldBuffer(boolean shouldBuffer) {
		// Turning buffering back on affects only new messages; nothing is replayed.
		if (shouldBuffer) {
			synchronized (this) {
				fShouldBuffer = true;
			}
		} else {
			stopBuffering();
		}
	}

	private void stopBuffering() {
		List pending;
		synchronized (this) {
			// Only the first call replays; later calls return at once.
			if (!fShouldBuffer) {
				return;
			}
			fShouldBuffer = false;
			// Copied and cleared under the lock, then written outside it, so no log4j call is made
			// while holding the lock.
			pending = new ArrayList(fBuffered);
			fBuffered.clear();
		}
		// The fallback appender is in place before the replay, so held-back messages have
		// somewhere to go.
		ensureAppender();
		for (int i = 0; i < pending.size(); i++) {
			writeNow((Message) pending.get(i));
		}
	}

	/** Without any appender on the root or agent logger, agent messages go to the console at INFO. */
	private static void ensureAppender() {
		Logger root = Logger.getRootLogger();
		Logger agent = Logger.getLogger(kRootLoggerName);
		if (!root.getAllAppenders().hasMoreElements() && !agent.getAllAppenders().hasMoreElements()) {
			agent.addAppender(new ConsoleAppender(new PatternLayout(kConsolePattern), ConsoleAppender.SYSTEM_OUT));
			// A level that is already set is kept.
			if (agent.getLevel() == null) {
				agent.setLevel(Level.INFO);
			}
		}
	}

	public void setConfiguration(IndexedProperties properties) {
		// The new configuration is applied before the replay, so held-back messages are filtered
		// by its levels.
		super.setConfiguration(properties);
		stopBuffering();
	}

	public void setRootVerbose() {
		super.setRootVerbose();
		stopBuffering();
	}

	/** Configures logging from the watched profile now, and again whenever its log4j keys change. */
	public void setConfiguration(ConfigurationWatcher watcher, IResource resource) {
		watcher.addConfigurationListener(new IConfigurationListener() {
			public void onChange(IndexedProperties properties) {
				applyIfChanged(properties);
			}
		});
	}

	private void applyIfChanged(IndexedProperties properties) {
		// Only log4j.* keys count, so changes to other profile keys do not reconfigure logging.
		Properties logging = new Properties();
		for (Enumeration keys = properties.propertyNames(); keys.hasMoreElements();) {
			String key = (String) keys.nextElement();
			if (key.startsWith("log4j.")) {
				logging.setProperty(key, properties.getProperty(key));
			}
		}
		synchronized (this) {
			// Properties equality compares every entry, so an unchanged subset is skipped; when
			// anything differs, the whole properties object is applied.
			if (logging.equals(fLoggingConfiguration)) {
				return;
			}
			fLoggingConfiguration = logging;
		}
		setConfiguration(properties);
	}

	/** From now on messages are written on the heartbeat (and when the JVM exits). */
	public void addAsyncLoggingToHeartbeat(IntervalHeartbeat heartbeat) {
		synchronized (this) {
			// A second call is ignored while attached, so only one behavior and one shutdown hook
			// are registered.
			if (fAsyncBehavior != null) {
				return;
			}
			fHeartbeat = heartbeat;
			fAsyncBehavior = heartbeat.addBehavior(new ITimestampedRunnable() {
				public void ITimestampedRunnable_execute(long nowInMillis) {
					flushQueue();
				}
			}, "Asynchronous Logging", true, kAsyncWritePeriodInMillis, false);
		}
		// Set only after the behavior is registered, so nothing is queued before something drains
		// the queue.
		fAsync = true;
		try {
			// Writes whatever is still queued when the JVM exits.
			Runtime.getRuntime().addShutdownHook(new Thread("Agent Log Flush") {
				public void run() {
					flushQueue();
				}
			});
		} catch (Exception e) {
			// the JVM is already shutting down
		}
	}

	/** Back to writing on the caller's thread; queued messages are written now. */
	public void removeAsyncLoggingFromHeartbeat() {
		IRegisteredBehavior behavior;
		IntervalHeartbeat heartbeat;
		synchronized (this) {
			// Taken and cleared under the lock, so concurrent calls unregister the behavior only
			// once.
			behavior = fAsyncBehavior;
			heartbeat = fHeartbeat;
			fAsyncBehavior = null;
			fHeartbeat = null;
		}
		// Cleared before the last flush, so new messages are written directly instead of being
		// queued.
		fAsync = false;
		if (behavior != null) {
			// heartbeat is non-null whenever behavior is, as both are set together under the lock.
			heartbeat.removeBehavior(behavior);
		}
		flushQueue();
	}
}
