/*
 * For each traced request, doWithWrappers looks up the LoaderContext named by fContext. While
 * holding the context's lock it copies the parameter accessors, the user id accessor and the
 * encoding. It then calls each parameter accessor, and finally the user id accessor, against the
 * reflective request wrapper. Each non-null result goes into the map given to the constructor,
 * keyed by the accessor's reported name or by kUserIDParameterName. The nested accessors each
 * build their reported name from a fixed prefix plus the configured key, and decode re-reads
 * header text in the configured encoding.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Puts the request values configured in a LoaderContext (headers, request parameters and
 * attributes, session attributes, user id) into a parameter map, read through the reflective
 * request wrapper. Failures are counted and loading stops after too many.
 */
public class ServletParameterLoader extends ServletInvocationDataHelper.ServletParameterErrorCounterDelegate
{
	static final String kUserIDParameterName = "User ID";

	private final IModuleFeedbackChannel	fFeedback;
	private final String					fContext;
	/**
	 * Owned by the caller and filled in place, so a value already in the map stays when an
	 * accessor finds nothing.
	 */
	private final Map						fParameters;

	public ServletParameterLoader(IAgent agent, IModuleFeedbackChannel feedback, String context, Map parameters)
	{
		fFeedback = feedback;
		fContext = context;
		fParameters = parameters;
	}

	protected boolean doWithWrappers(InvocationData data, RequestWrapper request, ServletWrapper servlet) throws Throwable
	{
		LoaderContext context = LoaderContext.getContext(fContext);
		List accessors;
		LoaderContext.IUserIDAccessor userIdAccessor;
		String encoding;
		// The loop then works on this snapshot, so the lock is not held while calling into the
		// request.
		synchronized (context)
		{
			accessors = new ArrayList(context.fAccessors.values());
			userIdAccessor = context.fUserIdAccessor;
			encoding = context.getEncoding();
		}
		for (int i = 0; i < accessors.size(); i++)
		{
			Object accessor = accessors.get(i);
			// Entries that are not parameter accessors are skipped.
			if (accessor instanceof LoaderContext.IParameterAccessor)
			{
				LoaderContext.IParameterAccessor parameterAccessor = (LoaderContext.IParameterAccessor) accessor;
				put(parameterAccessor.IParameterAccessor_getParameterName(), parameterAccessor.IParameterAccessor_accessParameter(request, encoding));
			}
		}
		if (userIdAccessor != null)
			put(kUserIDParameterName, userIdAccessor.IUserIDAccessor_accessUserID(request));
		// Reached only when no accessor threw, so a complete load restarts the failure count from
		// zero.
		resetErrorCount();
		return true;
	}

	private void put(String name, String value)
	{
		// A null value means the request lacks it, and nothing is written.
		if (value != null)
			fParameters.put(name, value);
	}

	protected void onError(Throwable t)
	{
		// The short message goes to the error channel and the full throwable only to verbose.
		fFeedback.error("An error occurred loading the servlet parameters: " + t);
		fFeedback.verbose(t);
	}

	/**
	 * Already reported when loading was given up.
	 */
	protected void onMaxErrorLimitReached()
	{
	}

	/**
	 * A header as read (ISO-8859-1) decoded again with the configured encoding, if any.
	 */
	static String decode(String value, String encoding)
	{
		// With no configured encoding the header is returned exactly as read.
		if (value == null || encoding == null)
			return value;
		try
		{
			// For example, a header read as the two characters "Ã©" with encoding "UTF-8" yields
			// the bytes 0xC3 0xA9, which decode to "é".
			return new String(value.getBytes("ISO-8859-1"), encoding);
		}
		catch (UnsupportedEncodingException e)
		{
			// An encoding name the JVM does not know falls back to the undecoded value.
			return value;
		}
	}

	public static class GetHeaderAccessor extends LoaderContext.AParameterAccessor
	{
		private final String fHeaderName;

		public GetHeaderAccessor(String key)
		{
			// For example, key "X-User" is reported as "httprequest.header.X-User".
			super("httprequest.header." + key);
			fHeaderName = key;
		}

		public String IParameterAccessor_accessParameter(RequestWrapper request, String enc)
				throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException
		{
			return decode(request.getHeader(fHeaderName), enc);
		}
	}

	public static class GetHeaderUserIDAccessor extends GetHeaderAccessor implements LoaderContext.IUserIDAccessor
	{
		/**
		 * Used instead of the context's encoding when the header supplies the user id.
		 */
		private final String fEncoding;

		public GetHeaderUserIDAccessor(String key, String charEncoding)
		{
			super(key);
			fEncoding = charEncoding;
		}

		public String IUserIDAccessor_accessUserID(RequestWrapper request)
				throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException
		{
			// A null fEncoding leaves the header undecoded.
			return IParameterAccessor_accessParameter(request, fEncoding);
		}
	}

	public static class GetRemoteUserUserIDAccessor implements LoaderContext.IUserIDAccessor
	{
		public String IUserIDAccessor_accessUserID(RequestWrapper request)
				throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException
		{
			// Taken as the container gives it, with no decoding.
			return request.getRemoteUser();
		}
	}

	/**
	 * The first value of a query-string or form parameter.
	 */
	public static class RequestGetParameterAccessor extends LoaderContext.AParameterAccessor
	{
		private final String fName;

		public RequestGetParameterAccessor(String key)
		{
			super("httprequest.parameter." + key);
			fName = key;
		}

		public String IParameterAccessor_accessParameter(RequestWrapper request, String enc)
				throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException
		{
			// The configured encoding is applied to the request before the parameter is read; with
			// none, the request keeps its current encoding.
			if (enc != null)
				request.setCharacterEncoding(enc);
			return request.getParameter(fName);
		}
	}

	public static class RequestGetAttributeAccessor extends LoaderContext.AParameterAccessor
	{
		private final String fName;

		public RequestGetAttributeAccessor(String key)
		{
			super("httprequest.attribute." + key);
			fName = key;
		}

		public String IParameterAccessor_accessParameter(RequestWrapper request, String enc)
				throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException
		{
			return request.getAttribute(fName);
		}
	}

	/**
	 * Reads an attribute of the existing session; never creates a session.
	 */
	public static class SessionGetAttributeAccessor extends LoaderContext.AParameterAccessor
	{
		private final String fName;

		public SessionGetAttributeAccessor(String key)
		{
			super("httpsession.attribute." + key);
			fName = key;
		}

		public String IParameterAccessor_accessParameter(RequestWrapper request, String enc)
				throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException
		{
			// Passing false means no session is created for a request that has none.
			SessionWrapper session = request.getSession(false);
			Object value = (session == null) ? null : session.getAttribute(fName);
			// Any non-null attribute is reported through its toString.
			return (value == null) ? null : value.toString();
		}
	}

	public static class SessionGetAttributeUserIdAccessor extends SessionGetAttributeAccessor implements LoaderContext.IUserIDAccessor
	{
		public SessionGetAttributeUserIdAccessor(String key)
		{
			super(key);
		}

		public String IUserIDAccessor_accessUserID(RequestWrapper request)
				throws IllegalAccessException, InvocationTargetException, NoSuchMethodException, ClassNotFoundException
		{
			// Session attributes are not header text, so no encoding is applied.
			return IParameterAccessor_accessParameter(request, null);
		}
	}
}
