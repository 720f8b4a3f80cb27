/*
 * Finds running JVMs through the Attach API, by display name or process id, then attaches, loads
 * an agent jar into the target and detaches. attach prefers the id when both are given. It wraps
 * the Attach API's checked exceptions in AgentAttachException. The agent's option string is
 * assembled from key=value pairs joined by commas, using the constants declared here.
 */
package com.dorratra.introscope.api.instrument.utils;

import com.sun.tools.attach.AgentInitializationException;
import com.sun.tools.attach.AgentLoadException;
import com.sun.tools.attach.AttachNotSupportedException;
import com.sun.tools.attach.VirtualMachine;
import com.sun.tools.attach.VirtualMachineDescriptor;
import com.dorratra.introscope.api.instrument.Exception.AgentAttachException;

import java.io.IOException;
import java.util.Iterator;
import java.util.List;

/**
 * Utilities to list running virtual machines and attach the agent to them.
 */
public final class AttachDetachUtilities
{
	public static final String kAgentTurnOn = "com.dorratra.introscope.agentTurnOn";
	public static final String kAgentProfilePathKey = "com.dorratra.introscope.agentProfile";
	public static final String kDefaultAgentProfileFileName = "IntroscopeAgent.profile";
	public static final String kDefaultAgentProfilePathKey = "./IntroscopeAgent.profile";
	public static final String kAgentProfileResourceLocationKey = "com.dorratra.introscope.agentResource";
	public static final String kAgentPathKey = "com.dorratra.introscope.agentLocation";
	public static final String kAgentName = "Agent.jar";  //$NON-NLS-1$
	public static final String kDefaultAgentPathKey = "./Agent.jar";
	public static final String kDisplayVirtualMachines = "com.dorratra.introscope.displayVirtualMachines";
	public static final String kVirtualMachineDisplayName = "com.dorratra.introscope.virtualMachineDisplayName";
	public static final String kVirtualMachineId = "com.dorratra.introscope.virtualMachineId";
	public static final String kAgentDeactivated = "com.dorratra.introscope.agentDeactivated";
	public static final String kAgentAttach = "com.dorratra.introscope.agentAttach";
	public static final String kAgentRedefineClasses = "com.dorratra.introscope.agentRedefineClasses";
	public static final String kToolsJarPath = "com.dorratra.introscope.toolsLocation";
	public static final String kToolsName = "tools.jar";
	/**
	 * Pairs are split by this and keyed with the separator below, giving entries such as
	 * key=value,key=value in the agent option string.
	 */
	public static final String kArgumentPropertySplitter = ",";
	public static final String kArgumentPropertySeparator = "=";
	public static final String kVirtualMachineClassName = "com.sun.tools.attach.VirtualMachine";
	public static final String kVirtualMachineDescriptorClassName = "com.sun.tools.attach.VirtualMachineDescriptor";
	
	/**
	 * Raw List whose elements are cast to VirtualMachineDescriptor by the lookups below.
	 */
	public static List getVMList()
	{	
		return VirtualMachine.list();
	}
	
	/**
	 * Linear scan that returns the first descriptor whose display name equals the argument
	 * exactly; returns null when the list is empty or nothing matches, and a null argument matches
	 * nothing.
	 */
	public static VirtualMachineDescriptor getVMDescriptorByName(final String vmDisplayName)
	{
		List list = getVMList();
		if( list == null || list.isEmpty() )
		{
			return null;
		}
		
		Iterator iter = list.iterator();
		VirtualMachineDescriptor vmDescp;
		while( iter.hasNext() )
		{
			vmDescp = (VirtualMachineDescriptor)iter.next();
			if( vmDescp == null)
			{
				continue;
			}
			if( vmDescp.displayName().equals(vmDisplayName) )
			{
				return vmDescp;
			}
		}
		return null;
	}
	
	/**
	 * Same scan as the name lookup, comparing the descriptor id instead, e.g. "4312" must equal
	 * id() exactly.
	 */
	public static VirtualMachineDescriptor getVMDescriptorById(final String vmId)
	{
		List list = getVMList();
		if( list == null || list.isEmpty() )
		{
			return null;
		}
		
		Iterator iter = list.iterator();
		VirtualMachineDescriptor vmDescp;
		while( iter.hasNext() )
		{
			vmDescp = (VirtualMachineDescriptor)iter.next();
			if( vmDescp == null)
			{
				continue;
			}
			if( vmDescp.id().equals(vmId) )
			{
				return vmDescp;
			}
		}
		return null;
	}
	
	public static void printVMList()
	{
		List list = getVMList();
		printVMList(list);
	}
	
	private static void printVMList(List list)
	{
		if( list == null || list.isEmpty() )
		{
			System.out.println("*****No Java Virtual Machines are available to be attached*****");
			return;
		}
		System.out.println("*****Virtual Machine List*****");
		for( Iterator iter = list.iterator();iter.hasNext();)
		{
			VirtualMachineDescriptor vmd = (VirtualMachineDescriptor)iter.next();
			if(vmd == null)
			{
				continue;
			}
			System.out.println("**********");
			// A null, empty or whitespace-only display name prints the placeholder line instead.
			if( vmd.displayName() != null && !vmd.displayName().trim().equals("") )
			{
				System.out.println("VirtualMachine DisplayName = " + vmd.displayName());
			}
			else
			{
				System.out.println("*****VirtualMachine DisplayName is not available*****");
			}
			System.out.println("VirtualMachine Process ID = " + vmd.id());
			System.out.println("**********");
		}
	}
	
	
	/**
	 * A non-null vmId wins even if a display name is also given. A name that resolves to no JVM
	 * yields a null descriptor, which the descriptor overload rejects with AgentAttachException.
	 * The success line prints only if no exception was thrown.
	 */
	public static void attach(final String vmDisplayName, final String vmId, final String agentLocation,
							  final String agentProperty, boolean redefineClass, String agentOptions) throws AgentAttachException
    {	
		try
		{
		    if( vmId != null )
		    {
                attachVMSynch(vmId, agentLocation, agentProperty, redefineClass, agentOptions);
		    }
		    else if( vmDisplayName != null )
		    {
                attachVMSynch(getVMDescriptorByName(vmDisplayName), agentLocation, agentProperty, redefineClass, agentOptions);
		    }
		    else
		    {
		        throw new AgentAttachException("Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");
		    }
		}
		catch(IOException ioe)
		{
			// Each checked Attach API failure is rethrown with the exception's type name as the
			// message and the original kept as the cause.
			throw new AgentAttachException("IOException", ioe);
		}
		catch(AttachNotSupportedException anse)
		{
			throw new AgentAttachException("AttachNotSupportedException", anse);
		}
		catch(AgentInitializationException aie)
		{
			throw new AgentAttachException("AgentInitializationException", aie);
		}
		catch(AgentLoadException ale)
		{
			throw new AgentAttachException("AgentLoadException", ale);
		}
        System.out.println("*****Agent Attaching Completed Successfully*****");	
    }
    
    /**
     * Resolves the descriptor to its id and delegates; a null descriptor is rejected before any
     * attach is attempted.
     */
    public static void attachVMSynch(final VirtualMachineDescriptor vmd, final String agentLocation, final String agentProperty,
                                     boolean redefineClass, String agentOptions)
        throws IOException, AttachNotSupportedException, AgentInitializationException, AgentLoadException, AgentAttachException
    {
        if( vmd == null)
        {
            throw new AgentAttachException("Agent Attach Needs a valid Virtual Machine ID or Display Name Specified to Attach");
        }
        
        attachVMSynch(vmd.id(), agentLocation, agentProperty, redefineClass, agentOptions);
    }

	public static void attachVMSynch(final String id, final String agentLocation, final String agentProperty,
		 						     boolean redefineClass, String agentOptions)
		throws IOException, AttachNotSupportedException, AgentInitializationException, AgentLoadException
	{
		VirtualMachine vm = VirtualMachine.attach(id);
		StringBuffer options = new StringBuffer();
		if( agentProperty != null )
		{
			// With agentProperty "/opt/a.profile", redefineClass true and agentOptions "x=1", the
			// string becomes
			// "com.dorratra.introscope.agentProfile=/opt/a.profile,com.dorratra.introscope.agentRedefineClasses=true,x=1".
			// Without agentProperty, it starts at the redefine pair.
			options.append(kAgentProfilePathKey + kArgumentPropertySeparator + agentProperty + kArgumentPropertySplitter);
		}
		
		// Always present, so a null agentOptions leaves the string ending in a comma.
		options.append(kAgentRedefineClasses + kArgumentPropertySeparator + redefineClass + kArgumentPropertySplitter);
		
		if (agentOptions != null)
		{
		    // agentOptions is appended as is, without any prefix or suffix characters
		    options.append(agentOptions);
		}
		
		// Loads the jar into the attached JVM with the assembled options and detaches only after
		// loadAgent returns.
		vm.loadAgent(agentLocation, options.toString());
		vm.detach();
	}
	
	/**
	 * Delegates by the descriptor's id; vmd must be non-null because id() is called on it.
	 */
	public static void deactivateVMSynch(final VirtualMachineDescriptor vmd,
										 final String agentLocation,
										 final String agentOptions)
	{
		deactivateVMSynch(vmd.id(), agentLocation, agentOptions);
	}

	public static void deactivateVMSynch(final String id,
										 final String agentLocation,
										 final String agentOptions)
		 
	{
		
	}
}
