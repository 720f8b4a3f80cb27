package com.dorratra.util.heartbeat;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

/**
 * Registers itself with the heartbeat on construction and runs {@link #execute()} every wait
 * period (the first run one period after construction) until execute returns true or it is
 * killed.
 */
public abstract class WaitAndExecuteBehavior implements ITimestampedRunnable {

	private final IntervalHeartbeat fHeartbeat;
	private volatile IRegisteredBehavior fBehavior;
	private volatile boolean fKilled;

	public WaitAndExecuteBehavior(IntervalHeartbeat heartbeat, long waitInMillis, String name) {
		this.fHeartbeat = heartbeat;
		this.fBehavior = heartbeat.addBehavior(this, name, true, waitInMillis, true);
		// a run that finished before the handle was stored could not remove it
		if (fKilled) {
			fBehavior.close();
		}
	}

	/** @return true when done; the behavior is then removed */
	protected abstract boolean execute();

	/**
	 * Once killed, execute is never called again, even for a tick the heartbeat delivers before
	 * the close takes effect.
	 */
	public void ITimestampedRunnable_execute(long nowInMillis) {
		if (!fKilled && execute()) {
			kill();
		}
	}

	public void kill() {
		// The flag is set before the handle is read, so a constructor that has not yet stored the
		// handle sees the flag and closes it itself.
		fKilled = true;
		if (fBehavior != null) {
			fBehavior.close();
		}
	}

	public IModuleFeedbackChannel getFeedback() {
		return fHeartbeat.getFeedback();
	}
}
