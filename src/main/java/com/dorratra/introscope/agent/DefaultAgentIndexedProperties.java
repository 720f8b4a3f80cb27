package com.dorratra.introscope.agent;

import com.dorratra.util.properties.IndexedProperties;

import java.util.Properties;

/**
 * Starts with one default Enterprise Manager connection; the constructor that takes defaults does
 * not add these entries.
 */
public class DefaultAgentIndexedProperties extends IndexedProperties
{
    private static final long serialVersionUID = 6022506282128762854L;

    public DefaultAgentIndexedProperties()
    {
        super();
        initialize();
    }

    public DefaultAgentIndexedProperties(Properties defaults)
    {
      super(defaults);
    }

    /**
     * set up the defaults ...
     */
    private void initialize()
    {
        // connection order holds only the "DEFAULT" entry
        put("introscope.agent.enterprisemanager.connectionorder", "DEFAULT");
        // default isengard host is localhost
        put("introscope.agent.enterprisemanager.transport.tcp.host.DEFAULT", "localhost");
        // default isengard port is 5001
        put("introscope.agent.enterprisemanager.transport.tcp.port.DEFAULT", Integer.toString(5001));
    }
}
