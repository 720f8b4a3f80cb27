/*
 * Wraps a servlet request held as a plain Object and exposes the HttpServletRequest calls the
 * agent needs. Each call is made by method name through the ObjectWrapper invoke helpers, and the
 * result is cast to the expected type. Query-string parameters are parsed with TomcatUtil into
 * fParameterMap. The two post-parameter methods compare the container's full parameter map against
 * that query map to keep what came only from the body. getSession, getParameterMap and
 * getPostParameterMap keep their first usable result, so later calls return the same object. The
 * character encoding falls back from the request, to a value given to setCharacterEncoding, to
 * ISO-8859-1.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.urlgroup.TomcatUtil;
import com.dorratra.introscope.spec.server.MetricNameUtils;

import java.io.BufferedReader;
import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;

public class RequestWrapper extends ObjectWrapper {

	/**
	 * Last fallback in getSafeCharacterEncoding when neither the request nor setCharacterEncoding
	 * supplies an encoding.
	 */
	private static final String kDefaultCharacterEncoding = "ISO-8859-1";
	public static final String kHttpServletRequestInterfaceName = "javax.servlet.http.HttpServletRequest";
	/**
	 * Parameter types for the getSession lookup; Boolean.TYPE selects the getSession overload that
	 * takes a primitive boolean, not one taking a Boolean object.
	 */
	private static final Class[] kGetSessionParamClasses = { Boolean.TYPE };

	public static final String kGetParameterMethodName = "getParameter";
	public static final String kGetAttributeMethodName = "getAttribute";
	public static final String kGetRequestURI = "getRequestURI";
	public static final String kGetSession = "getSession";
	public static final String kGetRequestedSessionIDMethodName = "getRequestedSessionId";

	/**
	 * Query-string parameters parsed by getParameterMap. Null until the first call, then the
	 * parsed map, or the shared empty map if parsing threw; getParameter reads its values as
	 * String[].
	 */
	private Map fParameterMap = null;
	/**
	 * Built once by getPostParameterMap, and non-null after its first call even when the container
	 * returns no parameter map.
	 */
	private Map fPostParameterMap;
	/**
	 * Set only through setCharacterEncoding; used when the request itself reports no encoding.
	 */
	private String fCharacterEncoding;
	/**
	 * Cached by getSession once a session whose interface class resolves is found; while it is
	 * null, each getSession call asks the request again.
	 */
	private SessionWrapper fSessionWrapper;

	RequestWrapper(ServletObjectFactory interfaceCache, Object request) throws ClassNotFoundException {
		super(interfaceCache, request);
	}

	/**
	 * 
	 * @see com.dorratra.introscope.agent.trace.servlet.ObjectWrapper#getInterfaceClassName()
	 */
	public String getInterfaceClassName() {
		return kHttpServletRequestInterfaceName;
	}

	/**
	 * Returns the session ID the client sent, cast from the reflective result; null when the
	 * request carries none.
	 */
	public String getRequestedSessionId() throws SecurityException, IllegalArgumentException,
			ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object applicationNameObject = invokeEmptyArgumentMethodOnObject(kGetRequestedSessionIDMethodName);
		return (String) applicationNameObject;
	}

	public String getRequestURI() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object methodInvokeResult = invokeEmptyArgumentMethodOnObject(kGetRequestURI);
		return (String) methodInvokeResult;
	}

	public SessionWrapper getSession(boolean create) throws SecurityException, IllegalArgumentException,
			ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Only the first usable session is kept. With create false and no session, null is
		// returned and the next call asks again, possibly with create true.
		if (fSessionWrapper == null) {
			Object sessionObject = invokeMethodOnObject(kGetSession, kGetSessionParamClasses,
					new Object[] { (create) ? Boolean.TRUE : Boolean.FALSE });
			if (sessionObject != null) {
				SessionWrapper sessionWrapper = new SessionWrapper(getInterfaceCache(), sessionObject);
				// A wrapper whose interface class could not be resolved is dropped, so it is
				// neither cached nor returned.
				if (sessionWrapper.getInterfaceClass() != null) {
					fSessionWrapper = sessionWrapper;
				}
			}
		}
		return fSessionWrapper;
	}

	public String getQueryString() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object applicationNameObject = invokeEmptyArgumentMethodOnObject("getQueryString");
		return (String) applicationNameObject;
	}

	public String getAttribute(String attrName) throws SecurityException, IllegalArgumentException,
			ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object valueObject = invokeMethodOnObject(kGetAttributeMethodName, new Class[] { String.class },
				new Object[] { attrName });
		// Attributes may be any object; a non-null value is turned into text with toString, so
		// callers get a String or null.
		if (valueObject != null) {
			return valueObject.toString();
		} else {
			return null;
		}
	}

	public String getContextPath() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object applicationNameObject = invokeEmptyArgumentMethodOnObject("getContextPath");
		return (String) applicationNameObject;
	}

	/**
	 * Yields null when both the context name and the context path are null.
	 */
	public String getApplicationNameFromServlet(ServletWrapper servlet) throws SecurityException, IllegalArgumentException,
			ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		String applicationName = null;
		// The servlet context's name is preferred; any failure reading it is swallowed and treated
		// as having no name.
		try {
			applicationName = servlet.getServletContext().getServletContextName();
		} catch (Exception e) {
			// fail silently since we are reflecting into user code for this one
		}
		if (applicationName == null) {
			applicationName = getContextPath();
			if (applicationName != null) {
				// A context path such as "/shop" becomes "shop", while the root context path ""
				// stays empty.
				if (applicationName.startsWith("/")) {
					applicationName = applicationName.substring(1);
				}
			}
		}

		// Metric separator characters are substituted so the name can be used as one segment of a
		// metric name.
		if (MetricNameUtils.containsMetricSeparatorChars(applicationName)) {
			applicationName = MetricNameUtils.substituteMetricSeparatorChars(applicationName);
		}

		return applicationName;
	}

	public String getRemoteUser() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object remoteUserObject = invokeEmptyArgumentMethodOnObject("getRemoteUser");
		return (String) remoteUserObject;
	}

	public String getMethod() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object httpMethodObject = invokeEmptyArgumentMethodOnObject("getMethod");
		return (String) httpMethodObject;
	}

	public String getHeader(String headerName) throws SecurityException, IllegalArgumentException,
			ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeMethodOnObject("getHeader", getOneStringParameterClassArray(),
				new Object[] { headerName });
	}

	public Enumeration getHeaderNames() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (Enumeration) invokeMethodOnObject("getHeaderNames", null, null);
	}

	/**
	 * Returned as Object[] so the Cookie class is never referenced directly; the servlet API
	 * returns null when the request has no cookies.
	 */
	public Object[] getCookies() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Object cookieObject = invokeMethodOnObject("getCookies", null, null);
		return (Object[]) cookieObject;
	}

	public String getParameter(String parameterName) throws SecurityException, IllegalArgumentException,
			ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Map parameterMap = getParameterMap();
		// Reads only the parsed query-string map, so a parameter sent only in a POST body is not
		// found here; when a name repeats, the first value wins.
		String[] valueArray = (String[]) parameterMap.get(parameterName);
		return (valueArray != null && valueArray.length != 0) ? valueArray[0] : null;
	}

	public String getScheme() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getScheme");
	}

	public String getHttpMethod() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// Makes the same underlying call as getMethod.
		return (String) invokeEmptyArgumentMethodOnObject("getMethod");
	}

	public int getRemotePort() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Integer serverPort = (Integer) invokeEmptyArgumentMethodOnObject("getRemotePort");
		// A null result is reported as port 0.
		return (serverPort == null) ? 0 : serverPort.intValue();
	}

	public String getRemoteAddress() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getRemoteAddr");
	}

	public String getServletPath() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getServletPath");
	}

	public String getServerName() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getServerName");
	}

	public String getLocalAddr() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getLocalAddr");
	}

	public int getServerPort() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Integer serverPort = (Integer) invokeEmptyArgumentMethodOnObject("getServerPort");
		// A null result is reported as port 0, as in getRemotePort.
		return (serverPort == null) ? 0 : serverPort.intValue();
	}

	public String getProtocol() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getProtocol");
	}

	public BufferedReader getReader() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (BufferedReader) invokeEmptyArgumentMethodOnObject("getReader");
	}

	public Map getParameterMap() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		// The query string is fetched on every call, although it is used only when the map is
		// first built.
		String query = getQueryString();

		// Built only once, so later calls return the first parse even if the query string has
		// changed since.
		if (fParameterMap == null) {
			Map localMap = new HashMap();

			try {
				// getSafeCharacterEncoding never returns null, so the parser always gets a charset
				// name.
				String charEncoding = getSafeCharacterEncoding();
				TomcatUtil.parseParameters(localMap, query, charEncoding);
			} catch (Throwable e) {
				// Any Throwable from the parse, including one after a partial fill, is replaced by
				// the shared immutable empty map, so callers must not modify the result.
				localMap = Collections.EMPTY_MAP;
			}
			fParameterMap = localMap;
		}
		return fParameterMap;
	}
	
	/**
	 * Computes, without caching, the parameters in the container's full map that did not come from
	 * the query string. A name absent from the query is copied as it is. For a shared name, the
	 * query values are removed from the full values. Example: full a=[1,2] with query a=[1] gives
	 * a=[2]; full a=[1] with query a=[1] drops a.
	 */
	public Map getPostParameterMap2() throws SecurityException, IllegalArgumentException,
			ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		Map postParams = new HashMap();
		Map localMap = (Map) invokeEmptyArgumentMethodOnObject("getParameterMap");
		if (localMap != null) {
			Map queryMap = getParameterMap();
			Iterator itr = localMap.entrySet().iterator();
			while (itr.hasNext()) {
				Map.Entry localEntry = (Map.Entry) itr.next();
				String key = (String) localEntry.getKey();
				Object localVal = localEntry.getValue();
				Object queryVal = queryMap.get(key); 
				if(queryVal == null) {
					postParams.put(key, localVal);
				}
				else {
					// Wrapping each value in a one-element array lets deepEquals compare String[]
					// contents instead of array identity.
					if(!Arrays.deepEquals(new Object[] { localVal }, new Object[] { queryVal })) {
						//it is only in this cases that we have to do the array comparison
						HashSet postVals = new HashSet();
						
						// A value is either a single String or a String[]; any other type fails
						// this cast.
						if(!(localVal instanceof String)) {
							String[] localArray = (String[]) localVal;
							for (int i = localArray.length-1; i>=0 ; i--) {
								postVals.add(localArray[i]);
							}
						}
						else {
							postVals.add(localVal);
						}
						
						if(!(queryVal instanceof String)) {
							String[] queryArray = (String[]) queryVal;
							for (int i = queryArray.length-1; i>=0 ; i--) {
								postVals.remove(queryArray[i]);
							}
						}
						else {
							postVals.remove(queryVal);
						}
						// When the full values differ only in repeats, for example full [1,1] and
						// query [1], the name is still added, with an empty array.
						String[] postArray = new String[postVals.size()];
						postVals.toArray(postArray);
						postParams.put(key, postArray);
					}
					//if query val==localVal, it means there are no request parameter shared between request URI and body
				}
			}
			return postParams;
		}
		else {
			return postParams;
		}

	}
	
	/**
	 * Cached variant that compares only first values. A name is kept, mapped to its first full-map
	 * value as a String, when it is absent from the query map or its first query value differs.
	 * Example: full b=[x] with query b=[y] gives b="x"; with query b=[x], b is dropped.
	 */
	public Map getPostParameterMap() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		if (fPostParameterMap == null) {
			fPostParameterMap = new HashMap();
			Map localMap = new HashMap();
			String localKey;
			String localValue;
			// The container's own map replaces the empty one made above; a null result leaves the
			// cached post map empty.
			localMap = (Map) invokeEmptyArgumentMethodOnObject("getParameterMap");
			if (localMap != null) {
				if (fParameterMap == null) {
					// Forces the query map to be built so that fParameterMap is non-null in the
					// loop below.
					getParameterMap();
				}
				Iterator i = localMap.entrySet().iterator();
				while (i.hasNext()) {
					Map.Entry localEntry = (Map.Entry) i.next();
					localKey = (String) localEntry.getKey();
					localValue = null;
					Object localObjValue = localEntry.getValue();

					// Values of any other type leave localValue null.
					if (localObjValue instanceof String) {
						localValue = (String) localObjValue;
					} else if (localObjValue instanceof String[]) {
						localValue = ((String[]) localObjValue)[0];
					}
					// Names missing from the query map can only have come from the body, so they
					// are kept.
					if (fParameterMap.get(localKey) == null) {
						fPostParameterMap.put(localKey, localValue);
						continue;
					}
					if (fParameterMap.get(localKey) instanceof String) {
						if (!fParameterMap.get(localKey).equals(localValue)) {
							fPostParameterMap.put(localKey, localValue);
							continue;
						}
					}
					if (fParameterMap.get(localKey) instanceof String[]) {
						String queryValue = ((String[]) fParameterMap.get(localKey))[0];
						if (!localValue.equals(queryValue)) {
							fPostParameterMap.put(localKey, localValue);
						}
					}

				}
			}
		}
		return fPostParameterMap;
	}

	/**
	 * Never throws and never returns null: it returns the request's encoding, else the value given
	 * to setCharacterEncoding, else ISO-8859-1.
	 */
	public String getSafeCharacterEncoding() {
		String charEncoding = null;
		try {
			// Any failure of the reflective call is ignored and treated as having no encoding.
			charEncoding = getCharacterEncoding();
		} catch (Throwable e) {
		}
		charEncoding = (charEncoding == null) ? fCharacterEncoding : charEncoding;
		charEncoding = (charEncoding == null) ? kDefaultCharacterEncoding : charEncoding;
		return charEncoding;
	}

	public String getCharacterEncoding() throws SecurityException, IllegalArgumentException, ClassNotFoundException,
			NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		return (String) invokeEmptyArgumentMethodOnObject("getCharacterEncoding");
	}

	/**
	 * Stores a fallback only; the wrapped request is not changed, and an encoding the request
	 * reports still takes precedence.
	 */
	public void setCharacterEncoding(String charEncoding) throws SecurityException, IllegalArgumentException,
			ClassNotFoundException, NoSuchMethodException, IllegalAccessException, InvocationTargetException {
		fCharacterEncoding = charEncoding;
	}

}
