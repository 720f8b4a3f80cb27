package com.dorratra.introscope.agent.trace.ejb.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.agent.trace.ejb.AEjbNameFormatter;
import com.dorratra.introscope.agent.trace.ejb.EjbHelperFactory;
import com.dorratra.introscope.agent.trace.ejb.IEjbHelper;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Captures the EJB interface from parameter 0 (the EJB context) and stores its name in the
 * name formatter cache of the invocation
 */
public final class EjbContextTracer extends ASingleInstanceTracerFactory
{
	/** String to use as default interface if one cannot be found */
	private static final String kLocalInterfaceName = "LocalInterface";
	/** Module feedback channel */
	private final IModuleFeedbackChannel fFeedback;
	/** Localizer to localize strings */
	private final IStringLocalizer fLocalizer;
	/**
	 * Constructor
	 * 
	 * @param agent Agent Interface
	 * @param parameters Parameters for the tracer
	 * @param probeIdentification Probe associated with this tracer factory
	 */
	public EjbContextTracer(final IAgent agent,
			final AttributeListing parameters,
			final ProbeIdentification probeIdentification,
			Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
		fFeedback = agent.IAgent_getModuleFeedback();
		fLocalizer = agent.IAgent_getStringLocalizer();
	}
	/**
	 * Factory will not become shutoff
	 * 
	 * @return Always false
	 */
	public final boolean ITracerFactory_isShutoff()
	{
		return false;
	}
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}
	
	public final void ITracer_startTrace(final int probeTypeId, final InvocationData invocationData)
	{
		Object ejbContext = null;
		String interfaceName = null;

		// Parameter 0 is taken to be the EJB context; with no context there is nothing to cache
		// and the invocation keeps whatever interface it already had.
		ejbContext = invocationData.getInvocationParameterAsObject(0);

		if (ejbContext == null)
		{
			return;
		}

		interfaceName = findInterfaceName(ejbContext);

		// findInterfaceName only returns null if parseSimpleClassName does, since it starts from
		// the local-interface default.
		if (interfaceName == null)
		{
			fFeedback.error("Could not find EJB interface from context.");
			return;
		}

		AEjbNameFormatter.setInterfaceToCache(invocationData, interfaceName);
	}

	/**
	 * Resolves the context's home, then its metadata, then the remote interface class, and returns
	 * that class's simple name. Any step that finds nothing leaves the default "LocalInterface",
	 * as for a bean reached only locally. Only SecurityException and IllegalArgumentException are
	 * caught; other runtime exceptions reach the caller.
	 */
	public String findInterfaceName(Object ejbContext)
	{
		String interfaceName = kLocalInterfaceName;
		Object ejbHome = null;
		Object ejbMetaData = null;
		Class ejbInterfaceClass = null;

		try
		{
			// The helper is looked up per class loader so that it matches the EJB API classes
			// visible to the bean's own loader.
			ClassLoader cl = ejbContext.getClass().getClassLoader();
			IEjbHelper ejbHelper = EjbHelperFactory.getEjbHelper(cl, fFeedback);

			if (ejbHelper.isEntityContext(ejbContext))
			{
				ejbHome = ejbHelper.getEJBHomeFromEntityContext(ejbContext);
			}
			else if (ejbHelper.isSessionContext(ejbContext))
			{
				ejbHome = ejbHelper.getEJBHomeFromSessionContext(ejbContext);
			}
			else if (ejbHelper.isMessageDrivenContext(ejbContext))
			{
				ejbHome = ejbHelper.getEJBHomeFromMessageDrivenContext(ejbContext);
			}

			if (ejbHome != null)
			{
				ejbMetaData = ejbHelper.getEJBMetaData(ejbHome);
				// The remote interface class is used as the interface name
				ejbInterfaceClass = ejbHelper.getRemoteInterfaceClass(ejbMetaData);

				if (ejbInterfaceClass != null)
				{
					String interfaceClassName = ejbInterfaceClass.getName();
					if (interfaceClassName != null)
					{
						interfaceName = NameUtilities.parseSimpleClassName(interfaceClassName);
					}
				}
			}
		}
		catch (SecurityException e)
		{
			fFeedback.error("An error occurred retrieving EJB interface.");
			fFeedback.verbose(e);
		}
		catch (IllegalArgumentException e)
		{
			fFeedback.error("An error occurred retrieving EJB interface.");
			fFeedback.verbose(e);
		}
		return interfaceName;
	}

	/**
	 * Not utilized
	 * 
	 * @param probeTypeId Tracer index
	 * @param invocationData Data which provides access to native signature
	 * arguments
	 */
	public final void ITracer_finishTrace(final int probeTypeId, final InvocationData invocationData)
	{
		return;
	}
}
