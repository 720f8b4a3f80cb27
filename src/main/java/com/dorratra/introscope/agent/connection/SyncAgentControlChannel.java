package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.messageprimitives.service.MessageServiceInfo;
import com.dorratra.isengard.messageprimitives.service.ServiceException;
import com.dorratra.isengard.postoffice.Mailbox;
import com.dorratra.isengard.postoffice.PostOffice;

/**
 * The synchronous control channel of one server connection: a mailbox on the connection's post
 * office serving ISyncAgentControlChannel. Its service info is handed to the server when the agent
 * bridge is created.
 */
public class SyncAgentControlChannel implements ISyncAgentControlChannel {
	private final IsengardServerConnectionManager fConnectionManager;
	private final PostOffice fPostOffice;
	private final Mailbox fMailbox;

	public SyncAgentControlChannel(IsengardServerConnectionManager connectionManager, PostOffice postOffice) {
		fConnectionManager = connectionManager;
		fPostOffice = postOffice;
		// The mailbox stays open from construction until close.
		fMailbox = new Mailbox(postOffice, this, ISyncAgentControlChannel.class);
	}

	public PostOffice getPostOffice() throws ServiceException {
		// Throws after close, so a closed channel hands out neither its post office nor its
		// address.
		checkOpen();
		return fPostOffice;
	}

	public MessageServiceInfo getServiceInfo() throws ServiceException {
		checkOpen();
		return new MessageServiceInfo(fMailbox.getAddress(), ISyncAgentControlChannel.class.getName());
	}

	private void checkOpen() throws ServiceException {
		if (fMailbox.isClosed()) {
			throw new ServiceException("The synchronous agent control channel is closed");
		}
	}

	public String getAgentName() {
		ClientInfo info = fConnectionManager.getClientInfo();
		// Read on every call, so an agent rename shows up; e.g. "host|proc|Agent".
		return info.getHostName() + "|" + info.getProcessName() + "|" + fConnectionManager.getActualAgentName();
	}

	public void close() {
		// After this, getPostOffice and getServiceInfo throw ServiceException.
		fMailbox.close();
	}
}
