/*
 * Wraps the generic servlet service method so that each request is run between a start and a
 * finish call on a tracer. On every call it asks the agent shim for a parameterized tracer,
 * passing this probe's hash code, the traced class, method name, method descriptor, the servlet
 * instance and the tracer encoding string. It then hands the request and response to the tracer,
 * starts the trace and delegates to the HttpServlet dispatch.
 */
package com.dorratra.introscope.agent.probe.servlet;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class ManagedHttpServlet extends HttpServlet
{

	private static final long serialVersionUID = -6264676874090069408L;
	
	private static final int kProbeHashCode = -755650049;

	private static final String kServiceClassName = "com.dorratra.introscope.agent.probe.servlet.ManagedHttpServlet";
	private static final String kServiceMethodName = "service";
	/**
	 * JVM method descriptor of service(ServletRequest, ServletResponse) with a void return, so it
	 * must change if that signature does.
	 */
	private static final String kServiceMethodDescriptor = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
	
	/**
	 * Comma-separated list that alternates a tracer class name with its options: "name=" sets the
	 * metric path, "&" adds further options such as useblame or threshold, and {classname} and
	 * {method} appear as placeholders in the paths.
	 */
	private static final String kServletTracerEncoding = ",com.dorratra.introscope.agent.trace.HttpServletTracer,name=Servlets,com.dorratra.introscope.agent.trace.MethodTimer,name=Servlets:Average Response Time (ms),com.dorratra.introscope.agent.trace.PerIntervalCounter,name=Servlets:Responses Per Interval,com.dorratra.introscope.agent.trace.MethodTimer,name=Servlets|{classname}:Average Response Time (ms)&useblame=true,com.dorratra.introscope.agent.trace.PerIntervalCounter,name=Servlets|{classname}:Responses Per Interval&useblame=true,com.dorratra.introscope.agent.trace.MethodRateTracer,name=Servlets:Responses Per Second,com.dorratra.introscope.agent.trace.MethodRateTracer,name=Servlets|{classname}:Responses Per Second&useblame=true,com.dorratra.introscope.agent.trace.StalledMethodTracer,name=Servlets|{classname}|{method}:Stalled Method Count&threshold=30000,com.dorratra.introscope.agent.trace.ConcurrentInvocationCounter,name=Servlets:Concurrent Invocations,com.dorratra.introscope.agent.trace.ConcurrentInvocationCounter,name=Servlets|{classname}:Concurrent Invocations";

	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
	{
		// The tracer is loaded on every request rather than cached in a field, and intern() passes
		// the canonical String instance.
		IParameterizedMethodTracer tracer = AgentShim.ProbeBuilderEntryPoint_loadParameterizedTracer(
			kProbeHashCode,
			kServiceClassName,
			kServiceMethodName,
			kServiceMethodDescriptor,
			this,
			kServletTracerEncoding.intern());
		// Indexes 0 and 1 follow the argument order in the descriptor, and both are set before the
		// trace starts.
		tracer.IParameterizedMethodTracer_setParameter(0, request);
		tracer.IParameterizedMethodTracer_setParameter(1, response);
		tracer.IMethodTracer_startTrace();
		try
		{
			super.service(request, response);
		}
		finally
		{
			// In a finally block, so the trace is closed even when super.service throws
			// ServletException, IOException or a runtime exception.
			tracer.IMethodTracer_finishTrace();
		}
	}
}
