package com.dorratra.introscope.agent.connection;

import com.dorratra.util.HashCodeUtils;
import com.dorratra.wilyassert.Assertion;

/**
 * 
 *		Class to represent information about client (Agent).
 *
 */
final class ClientInfo {

	/** The name of the machine the agent is running on */
	private final String fHostName;

	/** The IP address of the machine the agent is running on */
	private final String fIPAddress;

	/** 
	 * The name of the process that the agent is running as
	 */
	private final String fProcessName;

	/**
	 * Flag indicating that this agent is cloned
	 */
	private final boolean fClonedAgent;

	/**
	 * Creates an instance with the given information
	 * 
	 * @param hostName hostname for the client, cannot be null
	 * @param ipAddress IP address for the client, cannot be null
	 * @param processName name for the process for the client, cannot be null
	 */
	public ClientInfo (String hostName, String ipAddress, String processName, boolean	clonedAgent) {

		// All three strings must be non-null, because equals and hashCode dereference them without
		// checking.
		Assertion.wilyAssert (hostName != null, "Host Name is null.");
		Assertion.wilyAssert (ipAddress != null, "IP Address is null."); 
		Assertion.wilyAssert (processName != null, "Process Name is null.");  

		fHostName = hostName;
		fIPAddress = ipAddress;
		fProcessName = processName;
		fClonedAgent	=	clonedAgent;
	}

	/**
	 * Indicates whether this agent is cloned.
	 */
	public boolean	isClonedAgent()	{

		return	fClonedAgent;
	}

	/*
	 *	(non-Javadoc)
	 * 
	 * @see java.lang.Object#equals(java.lang.Object)
	 */
	public boolean equals (Object obj) {

		if (obj == this)
			return true;
		else if (!(obj instanceof ClientInfo))
			return false;
		else {

			ClientInfo clientInfo = (ClientInfo)obj;
			
			// Two instances are equal only when host, IP, process and the cloned flag all match.
			if (	fHostName.equals(clientInfo.fHostName) && 
						fIPAddress.equals(clientInfo.fIPAddress) &&
						fProcessName.equals(clientInfo.fProcessName) &&	
						(fClonedAgent == clientInfo.fClonedAgent))
				return true;
			else
				return false;
		}
	}

	/**
	 * Method getHostName.
	 * @return String the host name
	 */
	public String getHostName () {

		return fHostName;
	}

	/**
	 * Method getIPAddress.
	 * @return String the IP address
	 */
	public String getIPAddress () {

		return fIPAddress;
	}

	/**
	 * Method getProcessName.
	 * @return String the process name
	 */
	public String getProcessName () {

		return fProcessName;
	}

	/**
	 * Hash code consistent with <code>equals</code>.
	 */
	public int	hashCode()	{

	    // Uses the same four fields as equals, so equal instances always have equal hash codes.
	    int hashSoFar = 17;
	    
	    hashSoFar = HashCodeUtils.accumulateHashCode( hashSoFar, fHostName );
	    hashSoFar = HashCodeUtils.accumulateHashCode( hashSoFar, fIPAddress );
	    hashSoFar = HashCodeUtils.accumulateHashCode( hashSoFar, fProcessName );
			hashSoFar = HashCodeUtils.accumulateHashCode( hashSoFar, fClonedAgent );

			return	hashSoFar;
	}
}
