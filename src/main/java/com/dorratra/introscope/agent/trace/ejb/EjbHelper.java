package com.dorratra.introscope.agent.trace.ejb;

import java.rmi.RemoteException;

import javax.ejb.EJBContext;
import javax.ejb.EJBHome;
import javax.ejb.EJBMetaData;
import javax.ejb.EntityContext;
import javax.ejb.MessageDrivenContext;
import javax.ejb.SessionContext;

/**
 * The EJB API calls of the hc2 EJB context tracers, linked against the application's own javax.ejb:
 * EjbHelperFactory defines this class anew over each bean context's class loader. It ships in the
 * helper extension jar, not in Agent.jar, whose classes the boot loader would find first, without
 * the application's EJB API.
 */
public class EjbHelper implements IEjbHelper
{
	public boolean isEntityContext(Object context)
	{
		return context instanceof EntityContext;
	}

	public boolean isSessionContext(Object context)
	{
		return context instanceof SessionContext;
	}

	public boolean isMessageDrivenContext(Object context)
	{
		return context instanceof MessageDrivenContext;
	}

	public Object getEJBHomeFromEntityContext(Object context)
	{
		// Every EJB context type is an EJBContext, so the three home getters share one path; an
		// argument of another type throws ClassCastException.
		return getEJBHome((EJBContext) context);
	}

	public Object getEJBHomeFromSessionContext(Object context)
	{
		return getEJBHome((EJBContext) context);
	}

	public Object getEJBHomeFromMessageDrivenContext(Object context)
	{
		return getEJBHome((EJBContext) context);
	}

	/**
	 * Null for a bean without a home (only local or no-interface views), whose context throws
	 * IllegalStateException.
	 */
	private static Object getEJBHome(EJBContext context)
	{
		try
		{
			return context.getEJBHome();
		}
		catch (IllegalStateException e)
		{
			return null;
		}
	}

	/** Null when the home cannot give it. */
	public Object getEJBMetaData(Object home)
	{
		try
		{
			// A RemoteException becomes null so the caller can fall back; other exceptions,
			// including ClassCastException for a non-home argument, propagate.
			return ((EJBHome) home).getEJBMetaData();
		}
		catch (RemoteException e)
		{
			return null;
		}
	}

	public Class getRemoteInterfaceClass(Object metaData)
	{
		// Null metadata, as getEJBMetaData returns on failure, gives null without a call, so these
		// two calls can be chained.
		return metaData == null ? null : ((EJBMetaData) metaData).getRemoteInterfaceClass();
	}
}
