/*
 * Returns the text of a file on the agent's file system, as a remote bean published under
 * IAgentResourceService. activate stores the agent before delegating to super.activate(). Name
 * changes go to executeOnNameChanged through the listener that createChangeListener builds.
 */
package com.dorratra.introscope.agent.beans.resource;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.beans.AAgentBeanNameListener;
import com.dorratra.introscope.agent.beans.AAgentRemoteBean;
import com.dorratra.introscope.spec.agent.beans.resource.IAgentResourceService;
import com.dorratra.isengard.IsengardException;
import com.dorratra.util.INameChangeListener;
import com.dorratra.util.io.StreamCopier;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

/**
 * 
 * The <code>AgentResourceBean</code> is a service that returns the contents
 * of a local file on the agent.
 */
public class AgentResourceBean extends AAgentRemoteBean implements IAgentResourceService {

    private IAgent fAgent;
    
    @Override
    public void activate() throws IsengardException {
        // The agent is stored first, so it is already set when the base class activation runs.
        fAgent = (IAgent)getBeanDescriptor().getInstanceData();
        super.activate();
    }

    protected Class getServiceClass() {
        return IAgentResourceService.class;
    }

    protected INameChangeListener createChangeListener() {
        return new AAgentBeanNameListener(this, IAgentResourceService.class) {
            public void INameChangeListener_nameChanged(String agentName) {
                executeOnNameChanged(agentName);
            }
        };
    }
    
    /*
     * (non-Javadoc)
     * 
     * @see com.dorratra.introscope.spec.agent.beans.resource.IAgentResourceService#getResource(java.lang.String)
     */
    public String getResource(String path) throws IOException {
        // The path is used as given, and a relative path resolves against the process working
        // directory. A missing file fails with FileNotFoundException before any stream is opened.
        File file = new File(path);
        if (file.exists() == false) {
            throw new FileNotFoundException("Unable to find file "+path);
        }
        ByteArrayOutputStream outStream = new ByteArrayOutputStream();
        InputStream iStream = new FileInputStream(file);
        StreamCopier.copy(iStream, outStream);
        iStream.close();
        outStream.close();
        // The whole file is buffered in memory, and toString() decodes it with the platform
        // default charset.
        return outStream.toString();
    }
     
}
