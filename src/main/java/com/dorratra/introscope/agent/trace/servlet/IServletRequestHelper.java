package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Enumeration;
import java.util.Map;
import java.util.Set;

/** The Interface IServletRequestHelper provides access to
 * the servlet API in a "symbolic" fashion. Servlet API
 * classes are not used directly.
 */
public interface IServletRequestHelper {

	/** Returns the requested session.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the requested session id as a String
	 */
	public String getRequestedSessionId(Object servletRequest);

	/** Returns the request URI.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the request uri as a String
	 */
	public String getRequestURI(Object servletRequest);

	/** Returns the query string for the HTTP request
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the query string for the HTTP request
	 */
	public String getQueryString(Object servletRequest);

	/** Returns the value of the requested attribute.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @param str			the name of the attribute as a String
	 * @return		the value of the requested attribute as a String
	 */
	public String getAttribute(Object servletRequest, String str);

	/** Returns the context path, or null if no path.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the context path as a String
	 */
	public String getContextPath(Object servletRequest);

	/** Returns the remote user name. or null if no remote user.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the remote user name as a String
	 */
	public String getRemoteUser(Object servletRequest);

	/** Returns the method used in the request.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the method used in the request as a String
	 */
	public String getMethod(Object servletRequest);

	/** Returns the header of the HTTP request with the given name, case insensitive.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @param str			the name of the header to be returned.
	 * @return		the value of the requested header as a String
	 */
	public String getHeader(Object servletRequest,String str);

	/** Returns an enumeration of the header names of an HTTP request.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the header names as an Enumeration
	 */
	public Enumeration getHeaderNames(Object servletRequest);

	/** Returns all cookies sent with the request.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		an array of javax.servlet.http.Cookie objects
	 */
	public Object[] getCookies(Object servletRequest);

	/** Returns the scheme used in the request.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the scheme used in the request as a String
	 */
	public String getScheme(Object servletRequest);

	/** Returns the remote port used in the request.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the remote port used in the request as an int
	 */
	public int getRemotePort(Object servletRequest);

	/** Returns the IP address of the client that sent the request.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the remote address used in the request as a String
	 */
	public String getRemoteAddr(Object servletRequest);

	/** Returns the name of the servlet being invoked in this request.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the servlet path used in the request as a String
	 */
	public String getServletPath(Object servletRequest);

	/** Returns the host name of the server to which the request was sent.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the host name to which the request was sent as a String
	 */
	public String getServerName(Object servletRequest);

	/** Returns the output of {@link ServletRequest#getLocalAddr}.
	 * Will return null if the method does not exist.
	 * @param servletRequest	the servletRequest object passed to the service method
	 */
	public String getLocalAddr(Object servletRequest);
	
	
	/** Returns the server port used in the request.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the server port used in the request as an int
	 */
	public int getServerPort(Object servletRequest);

	/** Returns the protocol used in the request.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the protocol used in the request as a String
	 */
	public String getProtocol(Object servletRequest);

	/** Returns a java.io.BufferedReader object as a body of the request.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the java.io.BufferedReader object representing the body
	 */
	public BufferedReader getReader(Object servletRequest);

	/** Returns a map of the HTTP parameters found in the query string or post body.
	 * This version is used for simple text parameters.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @param str			general value of the httpMethod for the request
	 * @return		a Map of HTTP parameters containing String keys
	 */
	public Map getParameterMap(Object servletRequest,String str);

	/** Returns a map of the HTTP parameters found in the query string or post body.
	 * This version is used for binary file parameters.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		a Map of binary HTTP parameters containing byte[] keys
	 */
	public Map getParameterMap(Object servletRequest);

	/** Returns the "character encoding" used in the body of the request.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		the "character encoding" used in the body as a String
	 */
	public String getCharacterEncoding(Object servletRequest);

	/** Returns the servlet's configuration, given the servletRequest
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		this servlet's configuration, as a javax.servlet.ServletConfig object
	 */
	public Object getServletConfig(Object servletRequest);

	/** Returns the servlet's ServletContext, given the servletRequest.
	 * @param servletRequest	the servletRequest object passed to the service method
	 * @return		this servlet's servlet context, as a javax.servlet.Servletcontext object
	 */
	public Object getServletContext(Object servletRequest);

	/** Returns the name of this servlet.
	 * @param servletConfig	the servletConfig object for the current servlet context
	 * @return		the servlet name, as a String
	 */
	public String getServletName(Object servletConfig);

	/** Returns the name of this servlet's servlet context if it exists.  If the servlet attribute "com.dorratra.capture.ApplicationName" is defined (or the 
     * system property com.dorratra.capture.ApplicationName is set) it takes highest precedence and will override all method calls to getServletContextName.
     * Note: The System property value will be used before any servlet context attributes
	 * @param servletContext			the current servlet context, if it exists
	 * @return		the name of the servlet's servlet context as a String
	 */
	public String getServletContextName(Object servletContext);

	/**  Calls a servlet method, returns the name of the servlet's servlet context 
	 * @param servletContext			the current servlet context, if it exists
	 * @return		the name of the servlet's servlet context as a String, or null if it can't be determined.
	 */
	public String safeGetServletContextName(Object servletContext);	

	/**  Calls a servlet method, returns a string for identifying a servlet context instance; may not be unique (e.g., toString).  
	* If the servlet attribute "com.dorratra.capture.ApplicationName" is defined (or the 
 * system property com.dorratra.capture.ApplicationName is set) it takes highest precedence and will override all method calls to getServletContextName.
 * Note: The System property value will be used before any servlet context attributes
	 * @param servletContext			the current servlet context, if it exists.
	 * @param request 				the current request (optional)
	 * @return		the string for identifying a servlet context
	 */
	public String safeGetServletContextStringIdentifier(Object servletContext, Object request);	
	
	/** Gets the resource as stream.
	 * @param servletContext			the current servlet context, if it exists
	 * @param aUri		URI of the resource to be loaded
	 * @return		an InputStream object
	 */
	public InputStream getResourceAsStream(Object servletContext,String aUri);

	/**
	 * Resolves a resource path against the given servlet context; the checked
	 * MalformedURLException is passed on to the caller.
	 */
	public URL getResource(Object servletContext, String aUri) throws MalformedURLException;

	/**
	 * Maps a path within the given servlet context to a file system path.
	 */
	public String getRealPath(Object servletContext, String aUri);

	/**
	 * Same value as getServerPort, returned as an Object so callers can store it where an object
	 * is needed.
	 */
	public Object getServerPortAsInteger(Object servletRequest);

	/**
	 * Gets the session for the request; the create flag says whether a new session may be started
	 * when none exists.
	 */
	public Object getSession(boolean create, Object servletRequest);

	/**
	 * Takes the session object returned by getSession, not the request.
	 */
	public String getId(Object session);

	/**
	 * Reads a named attribute from the session and returns it as a String.
	 */
	public String getSessionAttribute(Object session, String name);

	/**
	 * Reads a named value from the session and returns it as a String.
	 */
	public String getSessionValue(Object session, String name);

	/**
	 * Application name for the given context and request; both arguments are passed as plain
	 * Objects, so servlet API types never appear in this interface.
	 */
	public String getApplicationName(Object servletContext, Object servletRequest);

	/** <p>
	 * Returns the key values available for request attributes.
	 * 
	 * @return a <code>Set</code> that provides access to the key objects.
	 */
	public Set getKeySet();
	
	/**
	 * <p>
	 * Returns the key values available for post method request requets.
	 * 
	 * @return a <code>Set</code> that provides access to the key objects.
	 */
	public Set getPostKeySet();
	
	/**
	 * <p>
	 * Returns the key values available for extra attribute accessors available.
	 * 
	 * @return a <code>Set</code> that provides access to the key objects.
	 */
	public Set getExtraKeySet();

	/**
	 * Get a particular property from the input parameters if it's not null via a getter lookup
	 * 
	 * @param anInputParameters -
	 *                the map of objects to use as arguments for the call
	 * @param aKey -
	 *                the key in which to look up via the attribute name
	 * @return the results of the call if the input is not null
	 */
	public Object get(Object servletRequest, Object servletInterface, Map anInputParameters, LoaderContext context, Object aKey);

	/**
	 * For access to get the stored servlet request input stream
	 * @param request the incoming request
	 * @return the servlet stream related to the request
	 */
	public Object getServletInputStream(Object request,  byte[] bytes) throws IOException ;

	/**
	 * Returns the stored input stream for the request, as an Object so no servlet API type is
	 * named here.
	 */
	public Object getStoredRequestStream(Object request);

	/**
	 * Feedback channel where the helper reports problems; it should be set before other calls that
	 * may report through it.
	 */
	public void setFeedback(IModuleFeedbackChannel feedback); 
	
}
