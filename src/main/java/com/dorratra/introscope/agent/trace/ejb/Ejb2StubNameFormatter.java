/*
 * Resolves the interface name for EJB 2 invocations from EJB home metadata, reached through the
 * wrapper types that EjbObjectFactory supplies for the object. findInterfaceName first treats the
 * object as an EJB object and follows it to its home. Failing that, it treats the object as the
 * home itself, and in both cases it reports the simple name of the metadata's remote interface
 * class.
 */
package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.classfile.NameUtilities;

import java.lang.reflect.InvocationTargetException;

/**
 * A formatter for EJB 2 beans. The interface name is taken from the remote
 * interface class of the EJB home metadata.
 */
public class Ejb2StubNameFormatter extends AEjbNameFormatter
{
	public Ejb2StubNameFormatter (IAgent pContext)
	{
		super(pContext);
	}
	
	protected String findInterfaceName (Object pObject, Class pClass, ClassLoader pClassLoader)
	{
		String interfaceName = null;

		try
		{
			// A complete chain through object, home and metadata returns at once; a null at any
			// step falls through to the home path below.
			EJBObjectWrapper obj = EjbObjectFactory.getEjbObjectFactory(pObject).getEJBObjectWrapper(pObject);
			if(obj != null)
			{   
				EJBHomeWrapper home = obj.getEJBHome();
				if(home != null)
				{
					EJBMetaDataWrapper metaData = home.getEJBMetaData();
					if(metaData != null)
					{
						Class ejbInterface = metaData.getRemoteInterfaceClass();
						interfaceName = NameUtilities.parseSimpleClassName (ejbInterface.getName());
						return interfaceName;
					}
				}
			}

			// fall back to treating the object as an EJB home
			EJBHomeWrapper home = EjbObjectFactory.getEjbObjectFactory(pObject).getEJBHomeWrapper(pObject);
			if(home != null)
			{
				EJBMetaDataWrapper metaData = home.getEJBMetaData();
				if(metaData != null)
				{
					Class ejbInterface = metaData.getRemoteInterfaceClass();
					interfaceName = NameUtilities.parseSimpleClassName (ejbInterface.getName());
				}
			}
		} catch (ClassNotFoundException e)
		{
			// Each of these checked failures is reported through the feedback channel and the
			// method returns whatever interfaceName holds. Other Throwables propagate to format,
			// which logs them and returns the pattern unchanged.
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
		} catch (SecurityException e)
		{
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
		} catch (IllegalArgumentException e)
		{
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
		} catch (NoSuchMethodException e)
		{
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
		} catch (IllegalAccessException e)
		{
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
		} catch (InvocationTargetException e)
		{
			fFeedback.error("An error occurred formatting EJB name.");
			fFeedback.verbose(e);
		}

		return interfaceName;
	}
}
