package com.dorratra.introscope.agent.trace.io;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.KMetricNameConstants;
import com.dorratra.introscope.agent.dns.IDnsService;
import com.dorratra.util.StringUtils;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.TimeoutException;

public class AddressHostNameHelper 
{
	/**
     * Gets a host name, given an address that may or may not be resolvable.  If no name can be
     * determined, "Unknown Host" is returned.
     *
     * @param addr a socket address
     * @return a host name or some other string that describes the host name
     */
    public static final String getHostName(InetSocketAddress addr) {

        String host = null;
        try {
            if (addr == null) {

                return "Unknown Host";

            }
            IAgent agent = null;
            IDnsService dnsService = null;
            try
            {
            	agent = AgentShim.getAgent();
            	if(agent != null)
            	{
            		dnsService = agent.IAgent_getDnsService();
             		if(dnsService != null)
            		{
             			// A DNS service timeout yields "Unresolved DNS|" plus the IP, so a slow
             			// resolver does not block.
             			host = dnsService.getDnsHostNameByIPAddr(addr.getAddress());
            		}
            		else
            		{
            			host = addr.getHostName();
            		}
            	}
            	else
            	{
            		host = addr.getHostName();
            	}
            }
            catch(AgentNotAvailableException e)
            {
            	host = addr.getHostName();
            }
            catch(TimeoutException e)
            {
            	host = "Unresolved DNS|" + addr.getAddress().getHostAddress();
            }
            
            // A wildcard address is replaced by the name of the local host.
            if (host != null && host.length() > 0 && (host.equals("0.0.0.0") || host.equals("0.0.0.0.0.0"))) {

                InetAddress localhost = InetAddress.getLocalHost();
                if (localhost != null) {

                    if (dnsService != null) {

                        host = dnsService.getDnsHostNameByIPAddr(localhost);

                    } else {

                        host = localhost.getHostName();

                    }

                }

            }
            // Falls back to the literal IP when no name resolved.
            if (host == null || host.length() == 0) {

                String ipAddress = addr.getAddress().getHostAddress();
                if (ipAddress != null) {

                    host = ipAddress;

                }

            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                AgentShim.handleDebug("ManagedSocket com_dorratra_safeGetNameFromInetAddress", t);
            } catch (ThreadDeath td) {
                throw td;
            } catch (Throwable x) {
                // If we end up here something is terribly wrong. Just return something
                // to avoid killing the app.
            }
        }
        // Also covers the path where an exception left host unset.
        if (host == null || host.length() == 0) {
            host = "Unknown Host";
        }

        // replace characters that are not allowed in resource names
        host = StringUtils.replaceIllegalChars(host, KMetricNameConstants.kIllegalResourceChars, '_');

        return host;
    }

}
