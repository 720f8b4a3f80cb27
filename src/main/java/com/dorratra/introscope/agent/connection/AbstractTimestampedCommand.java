package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.ITimestampedRunnable;

/**
 * A periodic check whose result is sent to the server's agent bridge. On each tick while the
 * agent is connected: after (re)connecting, onRegister and executeOnAgentWhenRegistered decide
 * whether to send; otherwise checkExecuteCondition and executeOnAgent do. Sending happens on the
 * connection's command queue; a failed send is retried on the next tick when forceRetry says so.
 */
public abstract class AbstractTimestampedCommand implements ITimestampedRunnable, IAgentBridgeCommand {
	private final IAgent fAgent;
	private boolean fRegistered;
	private boolean fRetry;

	public AbstractTimestampedCommand(IAgent agent) {
		fAgent = agent;
	}

	public IModuleFeedbackChannel getFeedback() {
		return fAgent.IAgent_getModuleFeedback();
	}

	/** Runs this command on the agent's common heartbeat every periodInMillis. */
	public void register(long periodInMillis) {
		fAgent.IAgent_getCommonHeartbeat().addBehavior(this, getName(), true, periodInMillis, true);
	}

	public void ITimestampedRunnable_execute(long nowInMillis) {
		IsengardServerConnectionManager connection = fAgent.IAgent_getIsengardServerConnection();
		// A missing connection manager counts as disconnected.
		boolean connected = connection != null && connection.isConnected();
		synchronized (this) {
			if (!connected) {
				// Unregisters only once per connection loss; a pending retry is dropped so it is
				// not sent on the next connection.
				if (fRegistered) {
					fRegistered = false;
					fRetry = false;
					onUnregister();
				}
				return;
			}
			boolean send;
			// This is the first connected tick since (re)connecting, so the register path decides
			// alone and ignores checkExecuteCondition and any retry.
			if (!fRegistered) {
				fRegistered = true;
				onRegister();
				send = executeOnAgentWhenRegistered(fAgent);
			} else {
				// A pending retry sends without asking checkExecuteCondition or executeOnAgent
				// again.
				send = fRetry || (checkExecuteCondition() && executeOnAgent(fAgent));
			}
			if (!send) {
				return;
			}
			// Cleared before queueing; onAgentCommandCompletion sets it again when the send fails.
			fRetry = false;
		}
		// Queued outside the lock, so queueing never holds this command's monitor.
		connection.addToCommandQueue(this);
	}

	public void handleAgentCommand(IAgentBridgeService service) throws ConnectionException {
		brodcastToAgentBridgeService(service);
	}

	/** 0 = succeeded, 1 = aborted, 2 = failed. */
	public void onAgentCommandCompletion(int status) {
		// Any non-zero status, aborted included, counts as a failure.
		if (status == 0) {
			onBroadcastSuccess();
		} else {
			onBroadcastFailure();
			synchronized (this) {
				fRetry = forceRetry();
			}
		}
	}

	protected abstract String getName();

	protected abstract boolean checkExecuteCondition();

	protected abstract boolean executeOnAgent(IAgent agent);

	protected abstract boolean executeOnAgentWhenRegistered(IAgent agent);

	protected abstract void brodcastToAgentBridgeService(IAgentBridgeService bridge) throws ConnectionException;

	protected abstract void onBroadcastSuccess();

	protected abstract void onBroadcastFailure();

	protected abstract void onRegister();

	protected abstract void onUnregister();

	protected abstract boolean forceRetry();
}
