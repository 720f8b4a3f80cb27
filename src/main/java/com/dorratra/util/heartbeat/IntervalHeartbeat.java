/*
 * Runs scheduled behaviors on one thread. addBehavior, removeBehavior and setPeriod change the
 * shared list under its lock and notify it; runLoop then collects the due behaviors, reschedules
 * permanent ones from the current time, drops the others, and runs them after releasing the lock.
 * When nothing is due it waits until the earliest planned run, or until notified when none is
 * planned.
 */
package com.dorratra.util.heartbeat;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.thread.IThreadFactory;

/**
 * Runs registered behaviors on its own daemon thread, each at the period it asks for; the
 * heartbeat's minimum period is only reported, to callers that take it as their period. A
 * permanent behavior repeats until removed, any other runs once. Behaviors may be added before
 * {@link #start()}; they run once it is called.
 */
public class IntervalHeartbeat {

	private final String fName;
	private final IThreadFactory fThreadFactory;
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final long fMinimumPeriodInMillis;

	/** guarded by itself */
	private final List fBehaviors = new ArrayList();
	/**
	 * Set once by start under the fBehaviors lock; once set, start returns at once.
	 */
	private Thread fThread;

	public IntervalHeartbeat(String name, IThreadFactory threadFactory, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		this(name, threadFactory, feedback, localizer, 0);
	}

	public IntervalHeartbeat(String name, IThreadFactory threadFactory, IModuleFeedbackChannel feedback, IStringLocalizer localizer,
			long minimumPeriodInMillis) {
		this.fName = name;
		this.fThreadFactory = threadFactory;
		this.fFeedback = feedback;
		this.fLocalizer = localizer;
		this.fMinimumPeriodInMillis = minimumPeriodInMillis;
	}

	/**
	 * @param sleepFirst true: the first run is one period from now; false: as soon as possible
	 */
	public IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String name, boolean isPermanent, long periodInMillis,
			boolean sleepFirst) {
		// With sleepFirst, a period of 5000 at now 1000 gives a first run at 6000; a period of
		// zero or less counts as 1 ms.
		long now = System.currentTimeMillis();
		return addBehavior(runnable, name, isPermanent, periodInMillis, sleepFirst ? now + effectivePeriod(periodInMillis) : now);
	}

	/** @param firstExecutionTimeInMillis when the behavior first runs */
	public IRegisteredBehavior addBehavior(ITimestampedRunnable runnable, String name, boolean isPermanent, long periodInMillis,
			long firstExecutionTimeInMillis) {
		RegisteredBehavior behavior = new RegisteredBehavior(runnable, name, isPermanent, periodInMillis, firstExecutionTimeInMillis);
		synchronized (fBehaviors) {
			fBehaviors.add(behavior);
			// Wakes the loop so that a behavior due before the end of its current wait is not
			// delayed.
			fBehaviors.notifyAll();
		}
		return behavior;
	}

	public boolean removeBehavior(IRegisteredBehavior behavior) {
		synchronized (fBehaviors) {
			boolean removed = fBehaviors.remove(behavior);
			// Notifies even when nothing was removed; the loop only recomputes its wait.
			fBehaviors.notifyAll();
			return removed;
		}
	}

	public int getBehaviorCount() {
		synchronized (fBehaviors) {
			return fBehaviors.size();
		}
	}

	public int getMinimumPeriodInMillis() {
		return (int) fMinimumPeriodInMillis;
	}

	IModuleFeedbackChannel getFeedback() {
		return fFeedback;
	}

	/** Starts the heartbeat thread; later calls do nothing. */
	public void start() {
		synchronized (fBehaviors) {
			if (fThread != null) {
				return;
			}
			Runnable loop = new Runnable() {
				public void run() {
					runLoop();
				}
			};
			// Without a factory a plain Thread named after the heartbeat is used; either way it is
			// a daemon, so it does not keep the JVM running.
			fThread = fThreadFactory != null ? fThreadFactory.IThreadFactory_createNewThread(fName, loop) : new Thread(loop, fName);
			fThread.setDaemon(true);
			fThread.start();
		}
	}

	private long effectivePeriod(long periodInMillis) {
		// At least 1 ms, so now plus the period always lies ahead and a permanent behavior with
		// period 0 is not due again in the same round.
		return Math.max(1, periodInMillis);
	}

	private void runLoop() {
		while (true) {
			List due = new ArrayList();
			long now;
			synchronized (fBehaviors) {
				// Read under the lock; every behavior due in this round receives this same time.
				now = System.currentTimeMillis();
				long next = Long.MAX_VALUE;
				for (Iterator i = fBehaviors.iterator(); i.hasNext();) {
					RegisteredBehavior behavior = (RegisteredBehavior) i.next();
					if (behavior.fNextExecution <= now) {
						due.add(behavior);
						if (behavior.fPermanent) {
							// The next run counts from this round's time, not the planned one, so
							// missed runs are not caught up: planned at 1000, seen at 1300 with
							// period 500, next run at 1800.
							behavior.fNextExecution = now + effectivePeriod(behavior.fPeriod);
						} else {
							i.remove();
						}
					} else {
						next = Math.min(next, behavior.fNextExecution);
					}
				}
				if (due.isEmpty()) {
					try {
						// wait(0) waits until notified; otherwise next minus now is positive,
						// because only behaviors planned after now set next.
						fBehaviors.wait(next == Long.MAX_VALUE ? 0 : next - now);
					} catch (InterruptedException e) {
						// An interrupt ends the loop and its thread; fThread stays set, so start
						// does not create another.
						return;
					}
					continue;
				}
			}
			// Behaviors run outside the lock in list order, so they can add or remove behaviors
			// from inside their run; one removed meanwhile may still run this round.
			for (Iterator i = due.iterator(); i.hasNext();) {
				((RegisteredBehavior) i.next()).execute(now);
			}
		}
	}

	private final class RegisteredBehavior implements IRegisteredBehavior {
		private final ITimestampedRunnable fRunnable;
		private final String fBehaviorName;
		private final boolean fPermanent;
		private long fPeriod;
		private long fNextExecution;

		RegisteredBehavior(ITimestampedRunnable runnable, String name, boolean isPermanent, long period, long firstExecution) {
			this.fRunnable = runnable;
			this.fBehaviorName = name;
			this.fPermanent = isPermanent;
			this.fPeriod = period;
			this.fNextExecution = firstExecution;
		}

		/** Failures are logged; the behavior stays registered. */
		void execute(long now) {
			try {
				fRunnable.ITimestampedRunnable_execute(now);
			} catch (Throwable t) {
				// With a null feedback, failures are not reported.
				if (fFeedback != null) {
					fFeedback.error("Heartbeat " + fName + ": behavior " + fBehaviorName + " failed: " + t);
					if (fFeedback.isDebugEnabled()) {
						// The stack trace is sent as a separate DEBUG message and is built only
						// when debug is enabled.
						fFeedback.debug(stackTrace(t));
					}
				}
			}
		}

		public void IRegisteredBehavior_setPeriod(long periodInMillis) {
			synchronized (fBehaviors) {
				fPeriod = periodInMillis;
				// A shorter period can bring the next run forward, while a longer one never delays
				// a run already planned: next at 9000, now 1000, new period 2000 gives 3000.
				fNextExecution = Math.min(fNextExecution, System.currentTimeMillis() + effectivePeriod(periodInMillis));
				fBehaviors.notifyAll();
			}
		}

		public void close() {
			removeBehavior(this);
		}
	}

	private static String stackTrace(Throwable t) {
		java.io.StringWriter out = new java.io.StringWriter();
		t.printStackTrace(new java.io.PrintWriter(out));
		return out.toString();
	}
}
