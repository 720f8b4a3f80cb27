/*
 * Ties a poller to the shut-off state of its own metrics: the constructor registers this handler
 * on the heartbeat, and each beat either polls or resets the poller.
 */
package com.dorratra.introscope.agent.recording;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.poll.IMetricRecordingAwareDataPoller;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * Runs a poller on the agent's common heartbeat once per harvest period, as long as any of its
 * metrics records.
 */
public class MetricRecordingPollerHandler implements ITimestampedRunnable {
	/**
	 * Heartbeat period between runs, 7.5 seconds.
	 */
	private static final long kPollPeriodInMillis = 7500L;

	private final IMetricRecordingAwareDataPoller fPoller;
	private final MetricSetShutoffHandler fShutoffHandler;

	public MetricRecordingPollerHandler(IAgent agent, IMetricRecordingAwareDataPoller poller) {
		fPoller = poller;
		fShutoffHandler = new MetricSetShutoffHandler(agent, poller.IMetricRecordingAwareDataPoller_getMetrics());
		// Registers this handler rather than the poller, so every run passes the shut-off check
		// first.
		agent.IAgent_getCommonHeartbeat().addBehavior(this, "Poller " + poller.getClass().getName(), true, kPollPeriodInMillis, false);
	}

	public void ITimestampedRunnable_execute(long nowInMillis) {
		if (fShutoffHandler.isShutoff()) {
			fPoller.IMetricRecordingAwareDataPoller_resetPoller();
		} else {
			fPoller.ITimestampedRunnable_execute(nowInMillis);
		}
	}
}
