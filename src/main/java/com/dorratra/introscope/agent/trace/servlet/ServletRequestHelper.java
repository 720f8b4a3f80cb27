package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.server.MetricNameUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

/**
 * The servlet API calls of the hc2 servlet tracer, linked against the application's own
 * javax.servlet: ServletHelperFactory defines this class anew over each request's class loader.
 * It ships in the helper extension jar, not in Agent.jar: a class the boot class path holds is
 * found there first and could not see the application's servlet API. The members no tracer calls
 * hand on to the servlet API; those it has no call for are unsupported.
 */
public class ServletRequestHelper implements IServletRequestHelper {

	/** The values read on demand besides the configured accessors (see get). */
	private static final Set kKeys = Collections.unmodifiableSet(new HashSet(Arrays.asList(new String[] { "User ID", "Session ID" })));

	/**
	 * Set through setFeedback; it must be set before getParameterMap(Object, String) meets an
	 * unsupported encoding.
	 */
	private IModuleFeedbackChannel fFeedback;

	/**
	 * Every request argument must be an HttpServletRequest of this loader's servlet API; anything
	 * else throws ClassCastException.
	 */
	private static HttpServletRequest request(Object servletRequest) {
		return (HttpServletRequest) servletRequest;
	}

	public String getRequestedSessionId(Object servletRequest) {
		return request(servletRequest).getRequestedSessionId();
	}

	public String getRequestURI(Object servletRequest) {
		return request(servletRequest).getRequestURI();
	}

	public String getQueryString(Object servletRequest) {
		return request(servletRequest).getQueryString();
	}

	public String getAttribute(Object servletRequest, String str) {
		Object value = request(servletRequest).getAttribute(str);
		return value == null ? null : value.toString();
	}

	public String getContextPath(Object servletRequest) {
		return request(servletRequest).getContextPath();
	}

	public String getRemoteUser(Object servletRequest) {
		return request(servletRequest).getRemoteUser();
	}

	public String getMethod(Object servletRequest) {
		return request(servletRequest).getMethod();
	}

	public String getHeader(Object servletRequest, String str) {
		return request(servletRequest).getHeader(str);
	}

	public Enumeration getHeaderNames(Object servletRequest) {
		return request(servletRequest).getHeaderNames();
	}

	public Object[] getCookies(Object servletRequest) {
		return request(servletRequest).getCookies();
	}

	public String getScheme(Object servletRequest) {
		return request(servletRequest).getScheme();
	}

	public int getRemotePort(Object servletRequest) {
		return request(servletRequest).getRemotePort();
	}

	public String getRemoteAddr(Object servletRequest) {
		return request(servletRequest).getRemoteAddr();
	}

	public String getServletPath(Object servletRequest) {
		return request(servletRequest).getServletPath();
	}

	public String getServerName(Object servletRequest) {
		return request(servletRequest).getServerName();
	}

	public String getLocalAddr(Object servletRequest) {
		return request(servletRequest).getLocalAddr();
	}

	public int getServerPort(Object servletRequest) {
		return request(servletRequest).getServerPort();
	}

	public String getProtocol(Object servletRequest) {
		return request(servletRequest).getProtocol();
	}

	public BufferedReader getReader(Object servletRequest) {
		throw new UnsupportedOperationException("getReader");
	}

	/** The query string's parameters only (name to String[]), so a posted body is left to the application. */
	public Map getParameterMap(Object servletRequest, String str) {
		Map result = new HashMap();
		try {
			// str is the encoding used to decode the query; an unsupported one is logged verbosely
			// and the map is returned as it stands.
			TomcatUtil.parseParameters(result, getQueryString(servletRequest), str);
		} catch (UnsupportedEncodingException e) {
			fFeedback.verbose(e);
		}
		return result;
	}

	public Map getParameterMap(Object servletRequest) {
		throw new UnsupportedOperationException("getParameterMap");
	}

	public String getCharacterEncoding(Object servletRequest) {
		return request(servletRequest).getCharacterEncoding();
	}

	public Object getServletConfig(Object servletRequest) {
		throw new UnsupportedOperationException("getServletConfig");
	}

	public Object getServletContext(Object servletRequest) {
		// ServletRequest.getServletContext needs a Servlet 3.0 API or later; an older one throws
		// NoSuchMethodError.
		return request(servletRequest).getServletContext();
	}

	public String getServletName(Object servletConfig) {
		return ((ServletConfig) servletConfig).getServletName();
	}

	public String getServletContextName(Object servletContext) {
		return ((ServletContext) servletContext).getServletContextName();
	}

	public String safeGetServletContextName(Object servletContext) {
		throw new UnsupportedOperationException("safeGetServletContextName");
	}

	public String safeGetServletContextStringIdentifier(Object servletContext, Object request) {
		throw new UnsupportedOperationException("safeGetServletContextStringIdentifier");
	}

	public InputStream getResourceAsStream(Object servletContext, String aUri) {
		return ((ServletContext) servletContext).getResourceAsStream(aUri);
	}

	public URL getResource(Object servletContext, String aUri) throws MalformedURLException {
		return ((ServletContext) servletContext).getResource(aUri);
	}

	public String getRealPath(Object servletContext, String aUri) {
		return ((ServletContext) servletContext).getRealPath(aUri);
	}

	public Object getServerPortAsInteger(Object servletRequest) {
		// Boxed for callers that need the port as an Object.
		return Integer.valueOf(getServerPort(servletRequest));
	}

	public Object getSession(boolean create, Object servletRequest) {
		// With create true the container starts a session when none exists.
		return request(servletRequest).getSession(create);
	}

	public String getId(Object session) {
		return ((HttpSession) session).getId();
	}

	public String getSessionAttribute(Object session, String name) {
		Object value = ((HttpSession) session).getAttribute(name);
		return value == null ? null : value.toString();
	}

	public String getSessionValue(Object session, String name) {
		// Reads through getAttribute, so the deprecated getValue is never called.
		return getSessionAttribute(session, name);
	}

	/**
	 * Called with the request and the servlet (HttpServletLazyMapProvider): the servlet context's
	 * name, else the context path without its leading '/' ("" for the root context), as the
	 * reflective RequestWrapper.getApplicationNameFromServlet gives it.
	 */
	public String getApplicationName(Object servletRequest, Object servlet) {
		String name = null;
		// A servlet of another servlet API, or null, skips the config and falls back to the
		// context path.
		ServletConfig config = servlet instanceof Servlet ? ((Servlet) servlet).getServletConfig() : null;
		if (config != null && config.getServletContext() != null) {
			name = config.getServletContext().getServletContextName();
		}
		if (name == null) {
			name = getContextPath(servletRequest);
			// "/shop" becomes "shop"; the root context path "" stays "".
			if (name != null && name.startsWith("/")) {
				name = name.substring(1);
			}
		}
		// Separator characters in an application name would split the metric path, so they are
		// substituted.
		if (MetricNameUtils.containsMetricSeparatorChars(name)) {
			name = MetricNameUtils.substituteMetricSeparatorChars(name);
		}
		return name;
	}

	public Set getKeySet() {
		return kKeys;
	}

	public Set getPostKeySet() {
		throw new UnsupportedOperationException("getPostKeySet");
	}

	public Set getExtraKeySet() {
		throw new UnsupportedOperationException("getExtraKeySet");
	}

	/**
	 * A configured parameter accessor of the context ("httprequest.header.X", ...), the user id by
	 * the context's user id accessor, or the requested session id; null for other keys.
	 */
	public Object get(Object servletRequest, Object servletInterface, Map anInputParameters, LoaderContext context, Object aKey) {
		Object accessor;
		IDirectUserIDAccessor userIdAccessor;
		// Read under the context's lock, as ServletParameterLoader does, so both accessors come
		// from one state.
		synchronized (context) {
			accessor = context.getAccessor(aKey);
			userIdAccessor = context.getUserIdAccessor();
		}
		if (accessor instanceof IDirectParameterAccessor) {
			// the request parameter accessors read the query's parameters from the shared cache
			if (anInputParameters.isEmpty()) {
				anInputParameters.putAll(getParameterMap(servletRequest, context.getEncoding()));
			}
			return ((IDirectParameterAccessor) accessor).IParameterAccessor_accessParameter(this, servletRequest, context, anInputParameters);
		}
		// Checked after the configured accessors, so an accessor registered under one of these
		// keys takes precedence.
		if ("User ID".equals(aKey)) {
			// No user id accessor configured gives null.
			return userIdAccessor == null ? null : userIdAccessor.IUserIDAccessor_accessUserID(this, servletRequest);
		}
		if ("Session ID".equals(aKey)) {
			return getRequestedSessionId(servletRequest);
		}
		return null;
	}

	public Object getServletInputStream(Object request, byte[] bytes) throws IOException {
		throw new UnsupportedOperationException("getServletInputStream");
	}

	public Object getStoredRequestStream(Object request) {
		throw new UnsupportedOperationException("getStoredRequestStream");
	}

	public void setFeedback(IModuleFeedbackChannel feedback) {
		fFeedback = feedback;
	}
}
