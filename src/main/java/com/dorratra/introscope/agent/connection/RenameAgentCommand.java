package com.dorratra.introscope.agent.connection;

import com.dorratra.introscope.spec.server.beans.agent.IAgentBridgeService;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Tells the server the agent was renamed. The server answers with the name it assigns; it also
 * sends that name back on the asynchronous control channel.
 */
public class RenameAgentCommand implements IAgentCommand {
	private final IAgentBridgeService fBridge;
	private final String fNewName;
	private final String fOldName;
	private final ClientInfo fClientInfo;
	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;

	public RenameAgentCommand(IAgentBridgeService bridge, String newName, String oldName, ClientInfo clientInfo, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		fBridge = bridge;
		fNewName = newName;
		fOldName = oldName;
		fClientInfo = clientInfo;
		fFeedback = feedback;
		fLocalizer = localizer;
	}

	public void handleAgentCommand() throws Exception {
		// Without a bridge there is no server to tell, and the rename is not sent.
		if (fBridge == null) {
			return;
		}
		// Returns the name the server assigns, or null.
		String assigned = fBridge.handleClientNameChanged(fOldName, fNewName, fClientInfo.getHostName(), false);
		// Null, or the requested name, means no reassignment; only a different name is logged.
		if (assigned != null && !assigned.equals(fNewName)) {
			fFeedback.info(fLocalizer.IStringLocalizer_getFormattedLocalizedString("Agent_JIP_Protocol_Reassigned_Agent_Name_Message", fNewName, assigned));
		}
	}
}
