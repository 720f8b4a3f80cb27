/*
 * Works out the agent's network identity once, at construction. Host name, fully qualified host
 * name and IP address come from a local-host lookup, shaped by hot configuration properties that
 * the constructor registers with the ConfigurationManager. The same constructor loads sub-network
 * definitions into a NetworkInterfaceDescriptorFactory. calculateNetInterfaceProperties later
 * queries that factory to pick a primary interface and reports its address, MAC, host and domain
 * as a map. Changes to the primary-interface property are stored and pushed to registered change
 * listeners, and an app-server callback that can be set only once supplies a generated agent name.
 */
package com.dorratra.introscope.agent.environment;

import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.ConfigurationProperty;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.resource.IResource;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Administration of the environment of the Agent. This includes resolution of host names, IP addresses and network interface names.
 */
public final class EnvironmentAdministrator {
	
	/**
	 * Callback for code that must react when the primary network interface setting changes;
	 * notifyEnvironmentChangeListeners invokes it while the listener list is locked.
	 */
	public static interface IEnvironmentChangeListener {
		
		public void environmentChanged();
		
	}
	
    /**
     * Returned by the host name and FQDN lookups when the local host cannot be resolved, instead
     * of an exception.
     */
    private static final String UNKNOWN_HOST = "Unknown Host";
    private static final String UNKNOWN_IP_ADDRESS = "Unknown IP Address";
    
    private final Module module;
    private final IModuleFeedbackChannel feedback;
    
    private final String fHostname;
    private final String fFullyQualifiedHostName;
    private final String fIPAddress;
    /**
     * Written once by setAppserverEnvironmentInfoCallback and read by
     * getAppserverGeneratedAgentName, both under fAppserverEnvironmentInfoLock.
     */
    private IAppserverEnvironmentInfoCallback fAppserverEnvironmentInfo = null;
    private final Object fAppserverEnvironmentInfoLock = new Object();
    
    private final boolean lookupCanonicalHostname;
    
    /**
     * Stays null until the primary interface property supplies a value, and is guarded by this
     * object's monitor through its synchronized accessors. While it is null,
     * calculateNetInterfaceProperties takes the first interface the factory lists.
     */
    private NetworkInterfaceSpecifier networkInterfaceSpecifier = null;
    
    private final NetworkInterfaceDescriptorFactory nidFactory;
    
    /**
     * Raw list of IEnvironmentChangeListener; the list itself is the lock for add, remove and
     * notify.
     */
    private final List fEnvironmentChangeListeners = new ArrayList();

    /**
     * Read once from introscope.agent.ip.family.order (default 1) and passed unchanged to the
     * factory when all interfaces are listed.
     */
    private final int ipFamilyOrder;
    
    private final String subNetworksPath;

    /**
     * Appended to a dotless FQDN in the constructor, and used as DomainName when the chosen
     * interface has none; may be null.
     */
    private final String fallbackDomainName;
    
    public EnvironmentAdministrator(IResource profileResource, ConfigurationManager configManager, 
    		Module module, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
    	
    	this.module = module;
    	this.feedback = feedback;
    	
    	// Values read here are copied into final fields, so later changes to these properties do
    	// not affect this object; only the interface-name property below reacts to updates.
    	BooleanConfigurationProperty lookupCanonicalHostnameParam = createLookupCanonicalHostname(module, feedback, localizer);
    	configManager.add(lookupCanonicalHostnameParam);
    	lookupCanonicalHostname = ((Boolean) lookupCanonicalHostnameParam.getValue()).booleanValue();

    	ConfigurationProperty fallbackDomainNameParam = createFallbackDomainNameConfigProperty(module, feedback, localizer);
    	configManager.add(fallbackDomainNameParam);
    	fallbackDomainName = (String)fallbackDomainNameParam.getValue();

    	String fqdn = calculateFullyQualifiedDomainName();
    	// A resolved name without any dot gets the fallback domain, e.g. canonical name "db7" with
    	// fallback "corp.local" gives "db7.corp.local". The failure text UNKNOWN_HOST has no dot
    	// either, so it is suffixed the same way.
    	if(fqdn.indexOf('.') < 0 && !StringUtils.isEmpty(fallbackDomainName)) {
    		fqdn += "." + fallbackDomainName ;
    	}
    	
    	fFullyQualifiedHostName = fqdn;
    	
        ConfigurationProperty hostNameProperty = 
            new ConfigurationProperty("introscope.agent.hostName", null, null, null, false, true, 
            		feedback, module, localizer);
        configManager.add(hostNameProperty);
        
        String overridenHostName = (String) hostNameProperty.getValue();
        
        // An explicit introscope.agent.hostName wins. Otherwise the FQDN is used when
        // display-as-FQDN is on, else the short name from calculateHostname.
        if (overridenHostName != null)
        {
            fHostname = overridenHostName;
        }
        else
        {
            fHostname = lookupCanonicalHostname ? fFullyQualifiedHostName : calculateHostname();
        }
        
        fIPAddress = calculateIPAddress();
        
        // Unlike the properties above, this one is not copied into a field. convert wraps the raw
        // text in a NetworkInterfaceSpecifier, and set stores it and notifies every change
        // listener, so each update of the setting reaches listeners.
        ConfigurationProperty netInterfaceNameProperty = new ConfigurationProperty(
                "introscope.agent.primary.net.interface.name", null,
                null, null, true, true, feedback, module, localizer) {
            public Object convert(String s) {
                return new NetworkInterfaceSpecifier(s);
            }
            public void set(Object v) {
                EnvironmentAdministrator.this.setNetworkInterfaceSpecifier((NetworkInterfaceSpecifier) v);
                EnvironmentAdministrator.this.notifyEnvironmentChangeListeners();
            }
        };
        configManager.add(netInterfaceNameProperty);
        
        IntegerConfigurationProperty ipFamilyOrderParam = createIPFamilyOrderConfigProperty(module, feedback, localizer);
        configManager.add(ipFamilyOrderParam);
        ipFamilyOrder = ((Integer) ipFamilyOrderParam.getValue()).intValue();
        
        ConfigurationProperty subNetworksPathParam = createSubNetworksPathConfigProperty(module, feedback, localizer);
        configManager.add(subNetworksPathParam);
        subNetworksPath = (String)subNetworksPathParam.getValue();
        
        
        InputStream subNetworksStream = null;
        // Without a configured path, the SubNetworks.txt resource beside the SubNetworks class is
        // used. A relative path is resolved against the profile's directory, e.g. "sn.txt" with
        // profile "/opt/agent/config/profile.props" becomes "/opt/agent/config/sn.txt".
        if(this.subNetworksPath == null) {
        	subNetworksStream = SubNetworks.class.getResourceAsStream("SubNetworks.txt");
        } else {
        	File snFile = new File(this.subNetworksPath);
        	if(!snFile.isAbsolute()) {
        		snFile = new File(new File(profileResource.IResource_getLocation()).getParent() + File.separator + this.subNetworksPath);
        	}
        	// The file is opened only when the profile is itself a file resource. Otherwise, or if
        	// the file is missing, the factory receives a null stream.
        	if(profileResource.IResource_isFileResource()) {
				try {
					subNetworksStream = new FileInputStream(snFile);
				} catch (FileNotFoundException e) {
					if(feedback.isDebugEnabled(module)) {
						feedback.debug(module, localizer.IStringLocalizer_getFormattedLocalizedString("Agent_SubNetworks_File_Not_Found", snFile.getName()));				
					}
				}
        	}
        }
        
        if(subNetworksStream == null && feedback.isDebugEnabled(module)) {
        	feedback.debug(module, "Sub networks definitions not found");
        }
               
        nidFactory = new NetworkInterfaceDescriptorFactory(module, feedback, localizer, subNetworksStream);
        
        // Closed right after the factory is built, so the stream is not kept open beyond
        // construction; a close failure is ignored.
        if(subNetworksStream != null) {
        	try {
				subNetworksStream.close();
			} catch (IOException e) {
				// nothing
			}
        }
    }

    /**
     * Returns the local host's canonical name, which may carry a domain, or UNKNOWN_HOST when the
     * lookup fails.
     */
    private String calculateFullyQualifiedDomainName() {
        try
        {
            InetAddress local = InetAddress.getLocalHost();
            
            return local.getCanonicalHostName();
        }
        catch(UnknownHostException e)
        {
            return UNKNOWN_HOST;
        }
    }


    /**
     * Same lookup, but keeps only the part before the first dot.
     */
    private String calculateHostname()
    {
        try
        {
            InetAddress local = InetAddress.getLocalHost();
            
            return trimDomain(local.getHostName());
        }
        catch(UnknownHostException e)
        {
            return UNKNOWN_HOST;
        }
    }

    private String calculateIPAddress()
    {
        try
        {
            InetAddress local = InetAddress.getLocalHost();
            
            return local.getHostAddress();
        }
        catch(UnknownHostException e)
        {
            return UNKNOWN_IP_ADDRESS;
        }
    }
    
    // sometimes we truely want the fully qualified domain name for a
    // hosts name.
    private BooleanConfigurationProperty createLookupCanonicalHostname(Module module, IModuleFeedbackChannel feedback,
    		IStringLocalizer localizer) {
    	
        return new BooleanConfigurationProperty("introscope.agent.display.hostName.as.fqdn",
            Boolean.FALSE, "Agent_HostName_As_FQDN", false, false,
            feedback, module, localizer)
        {
        };
    }
    
    private IntegerConfigurationProperty createIPFamilyOrderConfigProperty(Module module,
    		IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
    	
        return new IntegerConfigurationProperty("introscope.agent.ip.family.order", new Integer(1), 
        		null, null, false, false,
        		feedback, module, localizer)
        {
        };
    }
    
    private ConfigurationProperty createSubNetworksPathConfigProperty(Module module, IModuleFeedbackChannel feedback,
    		IStringLocalizer localizer) {
    	
        return new ConfigurationProperty("introscope.agent.subnetworks.path", null, null, null, false, true, feedback, module, localizer)
        {
        };
    }
    
    private ConfigurationProperty createFallbackDomainNameConfigProperty(Module module, IModuleFeedbackChannel feedback,
    		IStringLocalizer localizer) {
    	
        return new ConfigurationProperty("introscope.agent.fallback.domain.name", null, null, null, false, true, feedback, module, localizer) {
        };
    }
    
    
    /**
     * Cuts at the first dot only when it is past position 0. For example, "db7.corp.local" gives
     * "db7", while a name with no dot, or one starting with a dot, is returned whole.
     */
    private String trimDomain(String hostname)
    {
        int dotIndex = hostname.indexOf('.');
        if (dotIndex > 0)
        {
            return hostname.substring(0, dotIndex);
        } 
        return hostname;
    }
    
    
    public String getHostname()
    {
        return fHostname;
    }
    
    public String getFullyQualifiedHostname()
    {
        return fFullyQualifiedHostName;
    }
    
    public String getIPAddress()
    {
        return fIPAddress;
    }
    
    /**
     * One-shot setter: once a callback is stored, any further call throws
     * CallbackAlreadySetException, even with the same instance.
     */
    public void setAppserverEnvironmentInfoCallback(IAppserverEnvironmentInfoCallback appInfo) 
        throws CallbackAlreadySetException {

        synchronized (fAppserverEnvironmentInfoLock) {
            if (fAppserverEnvironmentInfo != null) {
                throw new CallbackAlreadySetException();
            }
            
            fAppserverEnvironmentInfo = appInfo;
        }
    }
    
    /**
     * Calls the callback while holding the setter's lock, so a concurrent set waits for the call
     * to finish. An unset callback is reported as a temporary failure, and both failure types from
     * the callback are passed on unchanged.
     */
    public String getAppserverGeneratedAgentName() 
    	throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException {

        synchronized (fAppserverEnvironmentInfoLock) {
        
            if (fAppserverEnvironmentInfo == null) {
                throw new CallbackFailedTemporarilyException(
                		new SimpleLocalizableMessage("Agent_Appserver_Agent_Naming_Callback_Not_Set_Message"));
            }
            
            try {
                return fAppserverEnvironmentInfo.IAppserverEnvironmentInfoCallback_getAgentName();
                
            } catch (CallbackFailedTemporarilyException cfte) {
                throw cfte;
            } catch (CallbackFailedPermanentlyException cfpe) {
                throw cfpe;
            }
        }
    }

    /**
     * Builds a new map on each call. The address family ("IPv4" or "IPv6") maps to the address
     * text, with MacAddress, HostName and DomainName added when present.
     */
    public Map calculateNetInterfaceProperties() {
    	
        NetworkInterfaceSpecifier requiredInterface = getNetworkInterfaceSpecifier();

        NetworkInterfaceDescriptor netInterface = null;
    	
    	// With no specifier, the first descriptor the factory lists for the configured family
    	// order is taken; otherwise the one matching the specifier is taken, which may be null.
    	if(requiredInterface == null) {
    		NetworkInterfaceDescriptor[] nids = nidFactory.getAllNetworkInterfaces(ipFamilyOrder);
        	if(nids != null) {
        		netInterface = nids[0];
        	}
    	} else {
    		netInterface = nidFactory.findNetworkInterface(requiredInterface);
    	}

        Map result = new HashMap();

    	if(netInterface != null) {
	    	
	    	if(netInterface.getIpAddressFamily() != null && netInterface.getIpAddressAsString() != null) {
	    		result.put(netInterface.getIpAddressFamily(), netInterface.getIpAddressAsString());
	    	}
	    	
	    	if(netInterface.getMacAddress() != null) {
	    		result.put("MacAddress", netInterface.getMacAddress());
	    	}

	    	if(netInterface.getHostName() != null) {
	    		result.put("HostName", netInterface.getHostName());
	    	}
	    	
	    	String domainName = netInterface.getDomainName();
	    	if(StringUtils.isEmpty(domainName)) {
	    		domainName = fallbackDomainName;
	    	}
	    	if(domainName != null) {
	    		result.put("DomainName", domainName);
	    	}
    	} else {
    		feedback.warn(module, "No network interfaces found, no primary network interface will be configured");
    	}
        if (feedback.isDebugEnabled()) {
        	if(result.size() != 0) {
		        Set keys = result.keySet();
		        Iterator i = keys.iterator();
		        while(i.hasNext()) {
		        	String key = (String) i.next();
		        	String value = (String) result.get(key);
		            feedback.debug(module, "Environment: '" + key + "'='" + value + "'");
		        }
        	} else {
	            feedback.debug(module, "Environment empty");
        	}
        }
        
        return result;
    }
    
    /**
     * Paired with the synchronized getter, so a value set through the property from another thread
     * is seen by calculateNetInterfaceProperties.
     */
    public synchronized void setNetworkInterfaceSpecifier(NetworkInterfaceSpecifier netInterfaceName) {
        this.networkInterfaceSpecifier = netInterfaceName;
    }

    public synchronized NetworkInterfaceSpecifier getNetworkInterfaceSpecifier() {
        return networkInterfaceSpecifier;
    }
    
    
    public void addEnvironmentChangeListener(IEnvironmentChangeListener listener)
    {
        synchronized (fEnvironmentChangeListeners)
        {
            fEnvironmentChangeListeners.add(listener);
        }
    }
    
    /**
     * Calls listeners in registration order while holding the list lock. A listener must not add
     * or remove listeners from inside environmentChanged, because the list is being iterated.
     */
    public void notifyEnvironmentChangeListeners() {
	    synchronized (fEnvironmentChangeListeners)
	    {
	        Iterator it = fEnvironmentChangeListeners.iterator();
	        while (it.hasNext())
	        {
	            IEnvironmentChangeListener listener = (IEnvironmentChangeListener)it.next();
	            listener.environmentChanged();
	        }
	    }
    }
    
    public void removeEnvironmentChangeListener(IEnvironmentChangeListener listener)
    {
        synchronized (fEnvironmentChangeListeners)
        {
            fEnvironmentChangeListeners.remove(listener);
        }
    }
}
