package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.connection.AbstractTimestampedCommand;
import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.util.feedback.Module;

/**
 * Reports the dynamic-instrumentation status code to the agent bridge service. fCode holds the
 * last code stored for sending, and Integer.MAX_VALUE means none. checkExecuteCondition decides
 * whether a run is warranted, and executeOnAgent stores the code only if it changed or a broadcast
 * is forced. brodcastToAgentBridgeService sends the stored fCode. Registering and unregistering
 * reset fCode so the next comparison starts fresh.
 */
public class UpdateDIStatusBehavior extends AbstractTimestampedCommand {

	private IDynamicInstrumentationTransformer fTransformer;
	/**
	 * Being MAX_VALUE, the first real status after a reset almost always differs and is stored.
	 */
	private int fCode = Integer.MAX_VALUE;
	private static final String kDIStatusCheckedBehaviorName = "DIStatusCheckBehavior";
	private static final Module kModule = new Module(kDIStatusCheckedBehaviorName);
	public UpdateDIStatusBehavior(
			IAgent agent,
			IDynamicInstrumentationTransformer transformer) {
		super(agent);
		
		fTransformer = transformer;
	}

	protected void brodcastToAgentBridgeService(IAgentBridgeService bridge) throws ConnectionException{
		bridge.handleClientDynamicStatusChanged(fCode);
		if(getFeedback().isDebugEnabled(kModule))
			getFeedback().debug(kModule, "Success in broadcasting DI status: " + fCode);
	}

	protected boolean checkExecuteCondition() {
		try {
			boolean forcedBroadcast = fTransformer.getDynamicInstrumentationService().isForcedBroadcast();
			int newCode = fTransformer.getDynamicInstrumentationStatusCode(false);
			// For example, newCode -1 with no force gives true, while newCode 3 with no force
			// gives false.
			boolean diStatus = ((newCode < 0) || forcedBroadcast);
			
			if(getFeedback().isTraceEnabled(kModule))
				getFeedback().trace(kModule, "check if checking status: " + diStatus +"; new status = " + newCode + "; forceBroadcast = " + forcedBroadcast);
			
			if(forcedBroadcast) {
				// The returned decision keeps the flag value read before this call.
				fTransformer.getDynamicInstrumentationService().forceBroadcast();
			}
				
			return diStatus;
		} catch (Exception e) {			
			if(getFeedback().isTraceEnabled(kModule))
				getFeedback().trace(kModule, "Exception when checking the DI status", e);
			// Any exception skips this run instead of propagating.
			return false;
		}
	}


	protected boolean executeOnAgent(IAgent agent) {
		// Example: fCode 2, newCode 2 and no force gives false; newCode 5 stores 5 and gives true.
		int newCode = fTransformer.getDynamicInstrumentationStatusCode(true);
		boolean forceBroadcast = fTransformer.getDynamicInstrumentationService().isForcedBroadcast();
		if(getFeedback().isTraceEnabled(kModule))
			getFeedback().trace(kModule, "new status: " + newCode + "; old status: " + fCode + "; Force broadcasting: " + forceBroadcast);
		if((newCode!=fCode)||(forceBroadcast)) {
			fCode = newCode;
			return true;
		} else {
			return false;
		}
	}

	protected boolean executeOnAgentWhenRegistered(IAgent agent) {
		int newCode = fTransformer.getDynamicInstrumentationStatusCode(true);
		// A negative code is not stored and fCode stays unchanged, so nothing new is reported at
		// registration.
		if (newCode>=0) {
			fCode  = newCode;
			return true;
		} else {
			return false;
		}
	}

	protected void onBroadcastSuccess() {
		if(getFeedback().isDebugEnabled(kModule))
			getFeedback().debug(kModule, "Success in broadcasting DI status");
	}

	protected void onRegister() {
		fCode = Integer.MAX_VALUE;
		if(getFeedback().isDebugEnabled(kModule))
			getFeedback().debug(kModule, "Registered DI status update behavior");
	}

	protected void onUnregister() {
		fCode = Integer.MAX_VALUE;
		if(getFeedback().isDebugEnabled(kModule))
			getFeedback().debug(kModule, "Uunregistered DI status update behavior");
	}

	protected String getName() {
		return kDIStatusCheckedBehaviorName;
	}
	
	protected void onBroadcastFailure() {
		if(getFeedback().isDebugEnabled(kModule))
			getFeedback().debug(kModule, "Unsuccess in broadcasting DI status");
	}
	
	protected boolean forceRetry() {
		// Always asks for a retry, whatever the outcome.
		return true;
	}
}
