/*
 * Re-registers a remote bean's message service for the listener's service class under a new
 * host|process|name key. It removes the old registration, replaces the bean's stored name, then
 * creates the new service. Concrete subclasses decide which name to pass to executeOnNameChanged.
 */
package com.dorratra.introscope.agent.beans;

import com.dorratra.isengard.util.tree.EntryAlreadyExistsException;
import com.dorratra.util.INameChangeListener;

public abstract class AAgentBeanNameListener implements INameChangeListener
{
    AAgentRemoteBean fBean;
    Class            fServiceClass;

    public AAgentBeanNameListener(AAgentRemoteBean bean, Class serviceClass)
    {
        fBean = bean;
        fServiceClass = serviceClass;
    }
    
    /**
     * Runs on every call, with no check for an unchanged name. The stored name is updated before
     * creation, so if creation fails the bean keeps the new name with no service behind it.
     */
    protected void executeOnNameChanged(String newName)
    {
        try
        {
            if (fBean.getQualifiedAgentName() != null)
            {
                fBean.destroyMessageServiceFromListener(fServiceClass);
            }

            fBean.setQualifiedAgentName(fBean.getAgentHost()+"|"+fBean.getAgentProcess()+"|"+newName);
            fBean.getAgent().IAgent_getModuleFeedback().verbose("Registering "+fBean.getClass()+" for new agent name : "+fBean.getQualifiedAgentName());
            fBean.createMessageServiceFromListener(fServiceClass, fBean.getQualifiedAgentName(), new String[] { "Workstation", "Server" });
        } 
        catch (EntryAlreadyExistsException e1)
        {
            // A name that is already registered is reported only at verbose level.
            fBean.getAgent().IAgent_getModuleFeedback().verbose("Failed to re-register "+fBean.getClass()+" on Agent name change event.");
        } 
        catch (Exception e)
        {
            // Other failures are reported as a warning, with the stack trace logged at debug
            // level.
            fBean.getAgent().IAgent_getModuleFeedback().warn("Failed to re-register "+fBean.getClass()+" on Agent name change event.");
            fBean.getAgent().IAgent_getModuleFeedback().debug("Failed to re-register "+fBean.getClass()+" on Agent name change event.",e);
        }
    }

}
