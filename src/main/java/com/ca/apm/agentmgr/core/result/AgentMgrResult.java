/*
 * Carries the outcome of an agent command: agent name, integer status, result type and an optional
 * free-text cause. isError classifies the status: negative values and values from 100 up count as
 * errors, and 0 to 99 as normal. Serialization goes through Externalizable with a fixed field
 * order, and a subclass writes its own data ahead of these fields.
 */
package com.ca.apm.agentmgr.core.result;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class holds status and the agent name for command/response functions.
 */
public class AgentMgrResult implements Cloneable, Externalizable
{
	/**
	 * Changing this value stops streams written with the old value from being read.
	 */
	private static final long serialVersionUID = 9;
	
	/**
	 * Negative, so isError reports it as an error.
	 */
	public static final int kUndefinedStatus = -1;

	// /////////////////////////////////////
	// Normal Status codes range 0 to 99
	// /////////////////////////////////////
	public static final int kNormalStatus = 0;
	/**
	 * Below 100, so isError counts it as normal.
	 */
	public static final int kNullStatus = 1;

	// //////////////////////////////////////////
	// Error Status codes are 100 and above
	// //////////////////////////////////////////
	// generic error code
	public static final int kGenericErrorStatus = 100;
	public static final int kConnectionExceptionErrorStatus = 101;
	public static final int kPropertyChangeFailed = 102;
	public static final int kPropertyNotFound = 107;
	public static final int kInvalidPropertyName = 108;
	public static final int kAgentNotConnected = 109;
	public static final int kServiceAvailable = 111;
	public static final int kServiceDisabled = 112;
	public static final int kInvalidArgument = 114;
	public static final int kAgentBusy = 115;
	public static final int kNotAuthorized = 116;
	
	// ///////////////////////////////
	// Agent Mgr  additional codes
	// ////////////////////////////////
	public static final int kPropertyChangeSuccess = 90;
	
	// //////////////////////////////////////////////////////////
	// Private data members of class
	// //////////////////////////////////////////////////////////
	private int 		fStatus;
	/**
	 * Stays null unless setVerboseCause is called. The copy constructor skips it, but clone and
	 * serialization carry it.
	 */
	private String  	fCauseVerbose;
	private String		fAgentName;
	/**
	 * Tag telling what kind of result this is; PropertyAgentMgrResult defines 10 and 11.
	 */
	private int		fResultType;

	public AgentMgrResult(String agentName, int status, int resultType)
	{
		fAgentName = agentName;
		fStatus = status;
		fResultType = resultType;
	}


	/**
	 * Externalizable needs a public no-arg constructor to rebuild the object; all fields stay at
	 * their defaults until readExternal runs.
	 */
	public AgentMgrResult()
	{
	}

	/**
	 * Copy constructor; fCauseVerbose is not copied.
	 */
	public AgentMgrResult(AgentMgrResult agentMgrResult)
	{
		fAgentName = agentMgrResult.fAgentName;
		fStatus = agentMgrResult.fStatus;
		fResultType = agentMgrResult.fResultType;
	}

	public  String getAgentName()
	{
		return fAgentName;
	}

	public void setAgentName( String s )
	{
		fAgentName =s;
	}

	public int getStatus()
	{
		return fStatus;
	}

	/**
	 * Must read in exactly writeExternal's order (int, String, String, int); changing either
	 * method alone corrupts the fields read back.
	 */
	public void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
	{
		fStatus=in.readInt();
		fAgentName=(String)in.readObject();
		fCauseVerbose=(String)in.readObject();
		fResultType=in.readInt();
	}

	public void writeExternal(ObjectOutput out) throws IOException
	{
		out.writeInt(fStatus);
		out.writeObject(fAgentName);
		out.writeObject(fCauseVerbose);
		out.writeInt(fResultType);
	}

	/**
	 * Example: name "A", status 101, no cause gives "Agent Name: A; Status: 101, is Error true;
	 * null".
	 */
	public String getErrorStatus() {

		return new StringBuffer("Agent Name: ")
		.append(fAgentName).append("; ")
		.append("Status: ").append(fStatus)
		.append(", is Error ").append(isError())
		.append("; ")
		.append(fCauseVerbose)
		.toString();
	}

	public boolean isError()
	{
		// Examples: -1 gives true, 0 and 90 give false, 100 and 116 give true.
		if ((fStatus < 0) || (fStatus >= kGenericErrorStatus))
			return true;
		else
			return false;
	}


	/**
	 * Cloneable is implemented, so super.clone normally succeeds with a shallow copy of every
	 * field, the cause included. The fallback copy omits the cause.
	 */
	public Object clone()
	{
		try
		{
			return super.clone();
		}
		catch (CloneNotSupportedException e)
		{
			return new AgentMgrResult(this);
		}
	}

	/**
	 * Returns this so a cause can be set in the same expression that builds the result.
	 */
	public AgentMgrResult setVerboseCause( String s )
	{
		fCauseVerbose = s;
		return this;
	}

	public void setResultType( int type )
	{
		fResultType=type;
	}

	public int getResultType()
	{
		return fResultType;
	}
	
	public void setStatus(int status) {
		this.fStatus = status;
	}
	public String	getCauseVerbose() {
		return fCauseVerbose;
	}
}
