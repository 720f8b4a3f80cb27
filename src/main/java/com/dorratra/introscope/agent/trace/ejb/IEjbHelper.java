package com.dorratra.introscope.agent.trace.ejb;

/**
 * EJB API calls made on behalf of the agent by a helper loaded next to the application's EJB
 * classes (see EjbHelperFactory).
 */
public interface IEjbHelper
{
	/**
	 * Arguments and results are typed Object so this interface compiles without javax.ejb;
	 * implementations cast to the EJB types.
	 */
	public boolean isEntityContext(Object context);
	public boolean isSessionContext(Object context);
	public boolean isMessageDrivenContext(Object context);
	public Object getEJBHomeFromEntityContext(Object context);
	public Object getEJBHomeFromSessionContext(Object context);
	public Object getEJBHomeFromMessageDrivenContext(Object context);
	public Object getEJBMetaData(Object home);
	public Class getRemoteInterfaceClass(Object metaData);
}
