/*
 * Registers message services, renaming agent-flagged ones so the service path starts with this
 * agent's identity; all other registrations go to the base registry unchanged. For a registration
 * whose prepend-agent-name flag is set, a renamed copy is registered with the base registry. The
 * caller gets a wrapper reference, and the wrapper is kept in a list. When the agent name changes,
 * each listed wrapper drops its inner registration and registers again under the newly built name,
 * so the wrapper held by callers stays valid. Connection up and down events are forwarded to the
 * base registry's connected and disconnected handling.
 */
package com.dorratra.introscope.agent.connection;

import com.dorratra.isengard.container.IMessageServiceReference;
import com.dorratra.isengard.container.MessageServiceRegistration;
import com.dorratra.isengard.container.MessageServiceRegistry;
import com.dorratra.isengard.messageprimitives.ConnectionException;
import com.dorratra.isengard.messageprimitives.InvalidIsengardInterface;
import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.isengard.util.tree.InvalidPathException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class AgentMessageServiceRegistry extends MessageServiceRegistry implements IServerConnectionNotification, INameChangeListener
{
  private final IsengardServerConnectionManager fConnectionManager;
  /**
   * Holds AgentMessageServiceReference wrappers; guarded by this registry's monitor, and entries
   * leave only through removeAgentServiceReference.
   */
  private final List fAgentRegistrations = new ArrayList();

  public AgentMessageServiceRegistry(IModuleFeedbackChannel feedback, IsengardServerConnectionManager manager)
  {
    super(feedback, null);
    fConnectionManager = manager;
  }

  public synchronized IMessageServiceReference addMessageServiceRegistration(MessageServiceRegistration registration)
    throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException
  {
    // An AgentMessageServiceRegistration whose prepend flag is false falls through to the plain
    // base path, just like any other registration type.
    if ((registration instanceof AgentMessageServiceRegistration)) {
      AgentMessageServiceRegistration reg = (AgentMessageServiceRegistration)registration;

      if (reg.isPrependAgentNameToRelativeServiceName()) {
        return addAgentMessageServiceRegistration(reg);
      }
    }

    return super.addMessageServiceRegistration(registration);
  }

  private synchronized IMessageServiceReference addAgentMessageServiceRegistration(AgentMessageServiceRegistration registration)
    throws EntryAlreadyExistsException, ConnectionException, InvalidIsengardInterface, InvalidPathException
  {
    // The base registry only ever sees the renamed copy; the original registration is kept in the
    // wrapper so the name can be rebuilt later.
    MessageServiceRegistration namedRegistration = getNamedMessageServiceRegistration(registration);
    IMessageServiceReference ref = super.addMessageServiceRegistration(namedRegistration);
    AgentMessageServiceReference agentServiceRef = new AgentMessageServiceReference(registration, ref);
    fAgentRegistrations.add(agentServiceRef);
    return agentServiceRef;
  }

  private MessageServiceRegistration getNamedMessageServiceRegistration(AgentMessageServiceRegistration registration)
  {
    // Example: host "h1", process "p1" and actual agent name "a1" give "h1|p1|a1"; a relative name
    // "svc" becomes "h1|p1|a1/svc", while a null or empty one becomes just "h1|p1|a1".
    String fullAgentName = getFullAgentName(fConnectionManager.getClientInfo());
    String relativeServiceName = registration.getRelativeServiceName();

    if ((relativeServiceName == null) || (relativeServiceName.length() == 0)) {
      relativeServiceName = fullAgentName;
    }
    else relativeServiceName = fullAgentName + '/' + relativeServiceName;

    MessageServiceRegistration namedRegistration = new MessageServiceRegistration(registration.getHandler(), registration.getInterfaceClass(), relativeServiceName, registration.getSecurityGroups(), registration.isGrouped());

    // The constructor does not take the prepend-hub flag, so it is copied across separately.
    namedRegistration.setPrependHubNameToRelativeServiceName(registration.isPrependHubNameToRelativeServiceName());
    return namedRegistration;
  }

  private String getFullAgentName(ClientInfo clientInfo) {
    // The host and process come from the client info, but the agent name is asked of the
    // connection manager on every call, so each rebuild picks up the current name.
    return MessageFormat.format("{0}|{1}|{2}", new Object[] { clientInfo.getHostName(), clientInfo.getProcessName(), fConnectionManager.getActualAgentName() });
  }

  public void connectionDown()
  {
    noticeDisconnected();
  }

  public void connectionUp()
  {
    // Requires the connection manager to already have a connected server; its post office is
    // handed to the base registry.
    noticeConnected(fConnectionManager.getConnectedServer().getPostOffice());
  }

  public synchronized void INameChangeListener_nameChanged(String newName)
  {
    Iterator iter = fAgentRegistrations.iterator();
    while (iter.hasNext()) {
      AgentMessageServiceReference ref = (AgentMessageServiceReference)iter.next();
      // The old registration is removed before the new one is added, so the old and new names are
      // never registered at the same time.
      ref.unregisterActualReference();
      MessageServiceRegistration namedServiceRegistration = getNamedMessageServiceRegistration(ref.fOriginalServiceRegistration);

      try
      {
        // If this fails, the inner reference stays null and the error only goes to debug feedback;
        // the wrapper stays listed, so the next name change tries again.
        ref.fActualServiceReference = super.addMessageServiceRegistration(namedServiceRegistration);
      } catch (Exception e) {
        getModuleFeedback().debug(e);
      }
    }
  }

  public synchronized boolean removeAgentServiceReference(AgentMessageServiceReference reference) {
    // Returns false if the wrapper was not listed, for example when it is unregistered a second
    // time.
    return fAgentRegistrations.remove(reference);
  }

  /**
   * The reference handed to callers; its inner reference is swapped on each rename.
   */
  private class AgentMessageServiceReference
    implements IMessageServiceReference
  {
    IMessageServiceReference fActualServiceReference;
    AgentMessageServiceRegistration fOriginalServiceRegistration;

    public AgentMessageServiceReference(AgentMessageServiceRegistration originalServiceRegistration, IMessageServiceReference actualServiceReference)
    {
      fOriginalServiceRegistration = originalServiceRegistration;
      fActualServiceReference = actualServiceReference;
    }

    public void unregister()
    {
      // Delisting comes first so a later name change no longer re-registers this wrapper once it
      // is being torn down.
      removeAgentServiceReference(this);
      unregisterActualReference();
    }

    void unregisterActualReference() {
      // The null check and reset make repeated calls harmless and stop the inner reference from
      // being unregistered twice.
      if (fActualServiceReference != null) {
        fActualServiceReference.unregister();
        fActualServiceReference = null;
      }
    }
  }
}
