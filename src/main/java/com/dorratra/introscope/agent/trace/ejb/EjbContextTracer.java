/*
 * Runs when a traced call starts: it reads the call's first parameter as an EJB context object,
 * works out a name for the bean's interface, and stores that name for the invocation through
 * AEjbNameFormatter.setInterfaceToCache. findInterfaceName searches the context's runtime class
 * for javax.ejb.SessionContext, EntityContext or MessageDrivenContext, and it checks direct
 * interfaces, then their super-interfaces, then the superclass chain. When it finds one, it goes
 * through wrappers from EjbObjectFactory to reach the EJB home and its metadata, and takes the
 * simple name of the remote interface class. Finishing a trace does nothing, so all the work
 * happens at trace start.
 */
package com.dorratra.introscope.agent.trace.ejb;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.InvocationTargetException;

public final class EjbContextTracer extends ASingleInstanceTracerFactory
{
	/**
	 * Keeps the agent's feedback channel, which is where failed interface lookups are reported.
	 */
	public EjbContextTracer(IAgent agent, AttributeListing parameters, ProbeIdentification probeID, Object tracedObject)
	{
		super(agent, parameters, probeID, tracedObject);
		fFeedback = agent.IAgent_getModuleFeedback();
        fLocalizer = agent.IAgent_getStringLocalizer();

	}
	/**
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_getReentrancyLevel()
	 */
	public final ReentrancyLevel ITracerFactory_getReentrancyLevel()
	{
		return ReentrancyLevel.kNone;
	}
	/**
	 * @see com.dorratra.introscope.agent.trace.ITracerFactory#ITracerFactory_isShutoff()
	 */
	public final boolean ITracerFactory_isShutoff()
	{
		return false;
	}
	
	
	/**
	 * @see com.dorratra.introscope.agent.trace.InstrumentableTracer#ITracer_startTrace(int, InvocationData)
	 */
	public final void ITracer_startTrace(int tracerIndex, InvocationData data)
	{
		// first get the EJB Interface...
	    // and add this interface to the cache...
	    String interfaceName = null;
	    // Only the first invocation parameter is inspected. A null context leaves nothing to name,
	    // so no interface is cached for this call.
	    Object contextObj = data.getInvocationParameterAsObject(0);

	    if (contextObj == null) {
	        return;
	    }

 	    Class clazz = contextObj.getClass();

 	    // The search starts from the context's runtime class, and the same object is handed down
 	    // so the wrappers can be built from its class loader.
 	    interfaceName = findInterfaceName(clazz, contextObj);
 	   
 	    // A context with none of the three EJB context interfaces anywhere in its hierarchy ends
 	    // here, with an error and nothing cached.
 	    if (interfaceName == null) {
 	        fFeedback.error("Could not find EJB interface from context.");
 	        return;
 	    }

 	    AEjbNameFormatter.setInterfaceToCache(data, interfaceName);	    
	}
	
	/**
	 * Returns the first name found, or null. Null comes back when clazz is null, which is reached
	 * above the top of a superclass chain and at an interface's superclass. Example: Impl
	 * implements Foo and Foo extends javax.ejb.SessionContext. Impl's interfaces are [Foo], which
	 * matches no name, so the method recurses into Foo. Foo's interfaces are [SessionContext],
	 * which matches, and that name is returned up through both calls.
	 */
	private String findInterfaceName(Class clazz, Object contextObj) {
	    
	    if (clazz == null) {
	        return null;
	    }
	    
	    String interfaceName = null;
	    
	    try {
	        Class[] interfaces = clazz.getInterfaces();
	        
	        for (int i = 0; i < interfaces.length; i++) {
	            if (interfaces[i].getName().equals("javax.ejb.SessionContext")) {
	                // The wrapper is built for contextObj, not for the interface being examined.
	                // Its factory is chosen by the context object's class loader. A home with null
	                // metadata leaves the name null.
	                SessionContextWrapper sessionContext = EjbObjectFactory.getEjbObjectFactory(contextObj).getSessionContextWrapper(contextObj);
	                EJBHomeWrapper ejbHome = sessionContext.getEJBHome();
	                if (ejbHome != null) {
		                EJBMetaDataWrapper ejbMetaData = ejbHome.getEJBMetaData();
		                
		                if (ejbMetaData != null) {
		                    Class ejbInterface = ejbMetaData.getRemoteInterfaceClass();
						    interfaceName = NameUtilities.parseSimpleClassName(ejbInterface.getName());
		                }
	                } else {
	                    // No ejbHome, so this is a local call.  Add a generic name!
	                    interfaceName = kLocalInterfaceName;
	                }
	              	
	              	// The first matching context interface ends the scan, even when it gave no
	              	// name, so later interfaces of this class are not tried.
	              	break;
	            } else if (interfaces[i].getName().equals("javax.ejb.EntityContext")) {
	                EntityContextWrapper entityContext = EjbObjectFactory.getEjbObjectFactory(contextObj).getEntityContextWrapper(contextObj);
	                EJBHomeWrapper ejbHome = entityContext.getEJBHome();
	                if (ejbHome != null) {
		                EJBMetaDataWrapper ejbMetaData = ejbHome.getEJBMetaData();
		                
		                if (ejbMetaData != null) {		                    
		                    Class ejbInterface = ejbMetaData.getRemoteInterfaceClass();
						    interfaceName = NameUtilities.parseSimpleClassName(ejbInterface.getName());
		                }
		                
	                } else {
	                    // No ejbHome, so this is a local call.  Add a generic name!
	                    interfaceName = kLocalInterfaceName;
	                }
		           	
	              	break;
	            } else if (interfaces[i].getName().equals("javax.ejb.MessageDrivenContext")) {
	              	// Unlike the session and entity cases, a message-driven context without a home
	              	// gets no local name. The result stays null and the superclass step below
	              	// runs.
	              	MessageDrivenContextWrapper messageDrivenContext = EjbObjectFactory.getEjbObjectFactory(contextObj).getMessageDrivenContextWrapper(contextObj);
	              	EJBHomeWrapper ejbHome = messageDrivenContext.getEJBHome();
	                if (ejbHome != null) {
		                EJBMetaDataWrapper ejbMetaData = ejbHome.getEJBMetaData();
		                if (ejbMetaData != null) {
		                    Class ejbInterface = ejbMetaData.getRemoteInterfaceClass();
						    interfaceName = NameUtilities.parseSimpleClassName(ejbInterface.getName());
		                }
	                }

	              	break;	          	
	            }
	            
	            // Recursing into an interface finds context interfaces that are reached only
	            // through super-interfaces.
	            interfaceName = findInterfaceName(interfaces[i], contextObj);
	            
	            if (interfaceName != null) {
	                break;
	            }
	        }
	        
        } catch (ClassNotFoundException e)
        {
            // Every reflective failure raised by the wrappers is handled the same way. It is
            // logged, and interfaceName keeps whatever value it had before the throw, so the
            // superclass step can still run.
            fFeedback.error("An error occurred retrieving EJB interface.");
            fFeedback.verbose(e);
            
        } catch (SecurityException e)
        {
            fFeedback.error("An error occurred retrieving EJB interface.");
            fFeedback.verbose(e);
            
        } catch (IllegalArgumentException e)
        {
            fFeedback.error("An error occurred retrieving EJB interface.");
            fFeedback.verbose(e);
        }
	       catch (NoSuchMethodException e)
	       {
	           fFeedback.error("An error occurred retrieving EJB interface.");
	           fFeedback.verbose(e);
	       }
	       catch (IllegalAccessException e)
	       {
	           fFeedback.error("An error occurred retrieving EJB interface.");
	           fFeedback.verbose(e);
	       }
	       catch (InvocationTargetException e)
	       {
	           fFeedback.error("An error occurred retrieving EJB interface.");
	           fFeedback.verbose(e);
	       }
	       
	   
	        // The superclass is searched only when no interface gave a name. For an interface
	        // class getSuperclass returns null, so that recursion stops at the null check.
	        if (interfaceName == null) {
			    interfaceName  = findInterfaceName(clazz.getSuperclass(), contextObj);       
			}
	        
		return interfaceName;
	}
	/**
	 * @see com.dorratra.introscope.agent.trace.InstrumentableTracer#ITracer_finishTrace(int, InvocationData)
	 */
	public final void ITracer_finishTrace(int tracerIndex, InvocationData data)
	{
		// do nothing
	}

    private final IModuleFeedbackChannel fFeedback;
    private final IStringLocalizer fLocalizer;

    /**
     * Name cached when the context has no EJB home.
     */
    private static final String kLocalInterfaceName = "LocalInterface";
}
