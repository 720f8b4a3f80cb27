/*
 * Loads business definition support on the first construction and keeps it in a static volatile
 * field that every instance reads. At trace start it looks up the current transaction's servlet
 * support and, for POST requests only, passes the request URI to that support object. Finishing a
 * trace does nothing, and the tracer never reports itself shut off.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.VirtualStack;
import com.dorratra.introscope.agent.trace.ASingleInstanceTracerFactory;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.ProbeIdentification;
import com.dorratra.introscope.agent.trace.ReentrancyLevel;
import com.dorratra.introscope.spec.agent.beans.bizdef.IBizDefSupportBean;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.AttributeListing;

/*
 * When business definition support is available, adds the URI of a POST request to the list of URIs vetoed
 * for post parameter computation in biz org matching.
 */
public class DirectStreamAccessWatcherTracer extends ASingleInstanceTracerFactory
{
	private static final Object kLock = new Object ();
	private static volatile IBizDefSupportBean fBizDefSupport;
	private static final Module kModule = new Module ("DirectStreamAccessWatcherTracer");

	public DirectStreamAccessWatcherTracer (IAgent from, AttributeListing params, ProbeIdentification identification, Object sampleObject)
	{
		super (from, params, identification, sampleObject);
		
		// Double-checked under kLock so that concurrent constructors load the support only once;
		// the volatile field makes the loaded object visible to startTrace on other threads. If
		// loading yields null, the next construction tries again.
		if (fBizDefSupport == null)
		{
			synchronized (kLock)
			{
				if (fBizDefSupport == null)
				{
					fBizDefSupport = (IBizDefSupportBean) from.IAgent_getTracerAdministrator ().loadTraceSupport ("com.dorratra.introscope.agent.bizdef.BizDefAdministratorFactory", "").getTraceSupportInstance ();
				}
			}
		}
	}

	public void ITracer_finishTrace (int traceIndex, InvocationData data)
	{
		
	}

	public void ITracer_startTrace (int traceIndex, InvocationData data)
	{
		if (fBizDefSupport != null)
		{
			// Proceeds only when the transaction cache holds servlet support; otherwise the
			// invocation is ignored.
			InvocationData.ServletSupportClass servletSupport = VirtualStack.getTransactionCache ().getServletSupport ();
			if (servletSupport != null)
			{
				HttpServletLazyMap params = (HttpServletLazyMap) servletSupport.servletParametersMap;
				String method = (String) params.getMethod();
				// The method name is compared case-sensitively with POST.
				if (method != null && method.equals ("POST"))
				{
					Object  uri = (Object) params.getRequestURI();
					// A debug message is written only when the support reports the URI as added.
					if (fBizDefSupport.addVetoedPostURI (uri))
					{
						getAgent ().IAgent_getModuleFeedback ().debug (kModule, new StringBuilder ("Successfully added ").append (uri).append (" to vetoed URI for post parameter computation in biz org matching").toString ());
					}

				}	
			}
		}
	}	
		
	public boolean ITracerFactory_isShutoff ()
	{
		return false;
	}

	public ReentrancyLevel ITracerFactory_getReentrancyLevel ()
	{
		return ReentrancyLevel.kNone;
	}	
}
