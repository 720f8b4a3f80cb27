/*
 * Per-blame-stack feature that holds at most one pending error and sends an error snapshot when a
 * frame pops. flagErrorInManagedApplication accepts a message only when the stack is non-empty,
 * nothing is pending and the text hasn't been seen since the last reset. It then raises the
 * trace-filter error flag and attaches the message to the frame being built. onAfterPop sends the
 * snapshot, subject to the global enable flag and the throttle, and clears the pending error
 * either way. The constructor subscribes to configuration changes so the throttle's limit follows
 * the property.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureStackEntry;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.spec.server.transactiontrace.AgentSideErrorTransactionTraceFilter;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

public class ErrorSnapshotFeature implements IBlameStackFeature, IErrorSnapshotFeature
{
	private BlameStackFeatureBlameStack stack;
	private Throttle throttle;
	private String errorString;
	public final static String NoErrorString = "NoError";
	
	private final ComponentTracer fComponentTracer;
	private IAgent fAgent;
	
	public IConfigurationListener fListener;
	/**
	 * Every message accepted since the last reset, used to reject repeats.
	 */
	private Set /* <String> */ errorStrings;

	public ErrorSnapshotFeature(final Throttle throttle, final BlameStackFeatureBlameStack stack, final ComponentTracer componentTracer)
	{
		this.throttle = throttle;
		this.stack = stack;
		this.fComponentTracer = componentTracer;
		this.errorStrings = new HashSet /* <String> */();
		this.errorString = NoErrorString;
		try
		{
			// If the agent is unavailable, fAgent stays null and no listener is registered.
			fAgent = AgentShim.getAgent();
			fListener = new IConfigurationListener()
			{
				public void onChange( IndexedProperties props )
				{
					updateThrottleCount( props );
				}
			};
			fAgent.addConfigurationListener(fListener);
		}
		catch (AgentNotAvailableException anae)
		{
			AgentShim.handleError("ErrorSnapshotFeature cannot access agent through AgentShim", anae);
		}
	}

	public void onBeforePush(BlameStackFeatureStackEntry entry)
	{
		// nothing to do
	}

	public void onAfterPop(BlameStackFeatureStackEntry poppedEntry, BlameStackFeatureStackEntry newTopEntry)
	{
		// Compared by reference, so only the sentinel object itself means nothing is pending.
		if(errorString != NoErrorString)
		{
			if(ErrorReportingService.fIsSnapshotEnabled)
			{
				sendErrorSnapshot(poppedEntry);
			}
			// Cleared even when collection is disabled or the snapshot is throttled, so the next
			// frame can flag a new error.
			errorString = NoErrorString;
		}
	}

	public boolean flagErrorInManagedApplication(String errorMessage)
	{
		boolean result = false;
		if (!stack.IBlameStack_isEmpty())
		{
			if(errorString == NoErrorString)
			{
				// add returns false for a repeat. For example, "A" is flagged and popped, then "A"
				// is flagged again: it is rejected and false is returned until reset clears the
				// set.
				if(errorStrings.add(errorMessage))
				{
					// keep the first error flagged until the frame is popped
					errorString = errorMessage;
					// Raises the error flag read by the agent-side error transaction trace filter.
					AgentSideErrorTransactionTraceFilter.AnyErrorFlag.set(Boolean.TRUE);
					annotateFrameWithError(errorMessage);
					result = true;
				}
			}
		}
		return result;
	}
	
	private void sendErrorSnapshot(BlameStackFeatureStackEntry poppedEntry)
	{
		// A denied request drops this snapshot; the pending error is still cleared by the caller.
		if(! throttle.request())
		{
			Log.out.debug("Throttling an error snapshot");
			return;
		}

		Log.out.debug("Sending an error snapshot");

		HashMap rootParams = new HashMap();
		// Marks the root of the sent trace as an error snapshot.
		rootParams.put("Trace Type", "ErrorSnapshot");
		
		stack.makeAndSendSnapshot(poppedEntry, rootParams);
	}
	
	public void tearDown()
	{
		// nothing to do
	}

	public void setFrontBoundary(String component)
	{
		// do nothing
	}

	public void setEndBoundary(String component)
	{
		// do nothing
	}
	
	/**
	 * Augment the attributes of the frame being constructed for the next trace.
	 */
	public void annotateFrameWithError(String string)
	{
		// The message is size-limited before it is attached as the "Error Message" parameter.
		String limitedString = InvocationData.limitSize(string);
		fComponentTracer.addExtraParameter("Error Message", limitedString);
	}

	public void reset()
	{
		// Clear the error string hash set.
		errorStrings.clear();
	}

	public void setThrottle(Throttle throttle)
	{
		this.throttle = throttle;
	}

	public void updateThrottleCount ( IndexedProperties indexedProps )
	{
		int throttleCount = indexedProps.safeGetPositiveIntProperty(ErrorReportingService.ThrottleKey, ErrorReportingService.DefaultThrottle, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
		// Changes the limit in place on the Throttle this feature holds, keeping its current
		// count.
		throttle.setThrottle(throttleCount);
	}
}
