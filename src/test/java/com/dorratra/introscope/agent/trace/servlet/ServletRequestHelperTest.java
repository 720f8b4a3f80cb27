/*
 * Tests how ServletRequestHelper names an application, taking the servlet context's name and
 * otherwise the context path without its leading slash, and how it reads configured request
 * parameters from the query string and the session id from the request. The public answering()
 * builds the proxies used here and by the EJB and JDBC tests.
 */
package com.dorratra.introscope.agent.trace.servlet;

import static org.junit.Assert.assertEquals;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletRequest;

import org.junit.Test;

public class ServletRequestHelperTest {

	/** An object of the type answering each named method with the value given after its name (others: null or false). */
	public static Object answering(Class type, final Object... answers) {
		// Answers are scanned in pairs on every call, each method name followed by its value, and
		// the first matching name wins.
		return Proxy.newProxyInstance(type.getClassLoader(), new Class[] { type }, new InvocationHandler() {
			public Object invoke(Object proxy, Method method, Object[] args) {
				for (int i = 0; i < answers.length; i += 2)
					if (answers[i].equals(method.getName()))
						return answers[i + 1];
				// False for boolean methods, since a null answer for a primitive return type makes
				// the proxy throw.
				return method.getReturnType() == boolean.class ? Boolean.FALSE : null;
			}
		});
	}

	static Servlet servletOfContextNamed(String name) {
		ServletContext context = (ServletContext) answering(ServletContext.class, "getServletContextName", name);
		// The servlet reaches its context through its config, the route the helper takes to the
		// context name.
		return (Servlet) answering(Servlet.class, "getServletConfig", answering(ServletConfig.class, "getServletContext", context));
	}

	@Test
	public void theApplicationIsTheServletContextsNameElseItsPathWithoutTheSlash() {
		ServletRequestHelper helper = new ServletRequestHelper();
		Object request = answering(HttpServletRequest.class, "getContextPath", "/shop");
		assertEquals("Shop Front", helper.getApplicationName(request, servletOfContextNamed("Shop Front")));
		assertEquals("shop", helper.getApplicationName(request, servletOfContextNamed(null)));
		assertEquals("", helper.getApplicationName(answering(HttpServletRequest.class, "getContextPath", ""), servletOfContextNamed(null)));
		// "/shop|eu" gives "shop%eu": the leading slash is dropped and the bar turned into a
		// percent sign.
		assertEquals("shop%eu", helper.getApplicationName(answering(HttpServletRequest.class, "getContextPath", "/shop|eu"), servletOfContextNamed(null)));
	}

	@Test
	public void configuredRequestParametersComeFromTheQueryStringAndTheSessionIdAsRequested() {
		IAgent agent = (IAgent) answering(IAgent.class);
		LoaderContext.initializeContext(agent);
		// Configures the loader context named test to read the request parameter item.
		LoaderContext.setDirectLoadRequestParams((IModuleFeedbackChannel) answering(IModuleFeedbackChannel.class), "test", new String[] { "item" });
		LoaderContext context = LoaderContext.getContext("test");
		Object request = answering(HttpServletRequest.class, "getQueryString", "item=a%20b&item=c&n=1", "getRequestedSessionId", "S1");
		Map cache = new HashMap();
		ServletRequestHelper helper = new ServletRequestHelper();
		// item appears twice in "item=a%20b&item=c", and the answer is the first value,
		// URL-decoded to "a b".
		assertEquals("a b", helper.get(request, null, cache, context, "httprequest.parameter.item"));
		// The cache receives every query parameter as a string array, including n, which was not
		// asked for.
		assertEquals("1", ((String[]) cache.get("n"))[0]);
		// "Session ID" is answered from getRequestedSessionId.
		assertEquals("S1", helper.get(request, null, cache, context, "Session ID"));
	}
}
