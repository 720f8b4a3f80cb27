/*
 * Does the same request tracing as the plain managed servlet, but names per-servlet metrics
 * through the {packageandclassname} placeholder instead of {classname}. Each service call fetches
 * a parameterized tracer from the agent shim, gives it the request and response as parameters 0
 * and 1, starts the trace, runs the HttpServlet dispatch, and finishes the trace afterwards.
 */
package com.dorratra.introscope.agent.probe.servlet;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServlet;

public class ManagedHttpServletWithPackageName extends HttpServlet
{

	private static final long serialVersionUID = 3561096755021764219L;
	/**
	 * Probe hash code passed first to the tracer loader; it differs from the one used by the plain
	 * managed servlet.
	 */
	private static final int kProbeHashCode = -1312379154;
	/**
	 * Must match this class's fully qualified name, which the loader receives alongside the method
	 * name and descriptor.
	 */
	private static final String kServiceClassName = "com.dorratra.introscope.agent.probe.servlet.ManagedHttpServletWithPackageName";
	private static final String kServiceMethodName = "service";
	private static final String kServiceMethodDescriptor = "(Ljavax/servlet/ServletRequest;Ljavax/servlet/ServletResponse;)V";
	
	/**
	 * Lists the same ten tracer entries as the plain variant, in the same order, with
	 * {packageandclassname} in each per-servlet metric path.
	 */
	private static final String kServletTracerEncodingWithPackageName = ",com.dorratra.introscope.agent.trace.HttpServletTracer,name=Servlets,com.dorratra.introscope.agent.trace.MethodTimer,name=Servlets:Average Response Time (ms),com.dorratra.introscope.agent.trace.PerIntervalCounter,name=Servlets:Responses Per Interval,com.dorratra.introscope.agent.trace.MethodTimer,name=Servlets|{packageandclassname}:Average Response Time (ms)&useblame=true,com.dorratra.introscope.agent.trace.PerIntervalCounter,name=Servlets|{packageandclassname}:Responses Per Interval&useblame=true,com.dorratra.introscope.agent.trace.MethodRateTracer,name=Servlets:Responses Per Second,com.dorratra.introscope.agent.trace.MethodRateTracer,name=Servlets|{packageandclassname}:Responses Per Second&useblame=true,com.dorratra.introscope.agent.trace.StalledMethodTracer,name=Servlets|{packageandclassname}|{method}:Stalled Method Count&threshold=30000,com.dorratra.introscope.agent.trace.ConcurrentInvocationCounter,name=Servlets:Concurrent Invocations,com.dorratra.introscope.agent.trace.ConcurrentInvocationCounter,name=Servlets|{packageandclassname}:Concurrent Invocations";

	public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
	{
		// Called once per request, with the servlet instance as the traced object.
		IParameterizedMethodTracer tracer = AgentShim.ProbeBuilderEntryPoint_loadParameterizedTracer(
			kProbeHashCode,
			kServiceClassName,
			kServiceMethodName,
			kServiceMethodDescriptor,
			this,
			kServletTracerEncodingWithPackageName.intern());
		// Parameters must be attached before startTrace so that the trace begins with both
		// available.
		tracer.IParameterizedMethodTracer_setParameter(0, request);
		tracer.IParameterizedMethodTracer_setParameter(1, response);
		tracer.IMethodTracer_startTrace();
		try
		{
			super.service(request, response);
		}
		finally
		{
			// Runs whether super.service returns normally or throws, so each startTrace is paired
			// with a finishTrace.
			tracer.IMethodTracer_finishTrace();
		}
	}
}
