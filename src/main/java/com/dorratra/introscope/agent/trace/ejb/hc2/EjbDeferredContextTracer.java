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

/**
 * Captures the EJB context from parameter 0 and caches it, marking the interface name as deferred
 * so it can be resolved later
 */
public final class EjbDeferredContextTracer extends ASingleInstanceTracerFactory
{
	/** String to use as default interface if one cannot be found */
	private static final String kLocalInterfaceName = "LocalInterface";
	/**
	 * Marker stored in place of a real interface name to mean "not yet resolved"; the matching
	 * context is cached on the invocation object so the name can be found later through
	 * findInterfaceName.
	 */
	private static final String kDeferrrelContextName = "com.dorratra.EjbDeferredContextTracer.DEFERRED";

	/**
	 * Constructor
	 * 
	 * @param agent Agent Interface
	 * @param parameters Parameters for the tracer
	 * @param probeIdentification Probe associated with this tracer factory
	 */
	public EjbDeferredContextTracer(final IAgent agent,
			final AttributeListing parameters,
			final ProbeIdentification probeIdentification,
			Object sampleTracedObject)
	{
		super(agent, parameters, probeIdentification, sampleTracedObject);
	}

	@Override
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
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

	public final void ITracer_startTrace(final int probeTypeId, final InvocationData invocationData)
	{
		Object ejbContext = null;

		ejbContext = invocationData.getInvocationParameterAsObject(0);

		if (ejbContext == null)
		{
			return;
		}

		String interfaceName = AEjbNameFormatter.getInterfaceFromCache(invocationData);
		
		if(interfaceName != null)
		{
			// Compared by identity: the same context instance means the deferred or resolved entry
			// already matches it, so nothing is rewritten.
			Object contextFromCache = AEjbNameFormatter.getContextFromCache(invocationData.getInvocationObject());
			
			if(contextFromCache == ejbContext)
			{
				return;
			}
			else
			{
				// The interface is set already but the context changed therefore we need to defer again
				AEjbNameFormatter.setInterfaceToCache(invocationData, kDeferrrelContextName);
			}
		}
		else
		{
			// At this point the interface is null so we defer
			AEjbNameFormatter.setInterfaceToCache(invocationData, kDeferrrelContextName);
		}
		
		// Reached on both defer paths, so the stored context always belongs to the latest deferred
		// marker.
		AEjbNameFormatter.setContextToCache(invocationData.getInvocationObject(), ejbContext);
	}

	/**
	 * Static so the deferred name can be resolved later from a cached context without this tracer;
	 * it follows the same resolution and fallback rules as EjbContextTracer.findInterfaceName.
	 */
	public static String findInterfaceName(Object ejbContext, IModuleFeedbackChannel fFeedback)
	{
		String interfaceName = kLocalInterfaceName;
		Object ejbHome = null;
		Object ejbMetaData = null;
		Class ejbInterfaceClass = null;

		try
		{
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
	}
}
