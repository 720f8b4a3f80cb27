/*
 * Supplies values to a LazyMap for one servlet request, answering a few keys itself and passing
 * the rest to the request helper. get computes "Normalized URL" through the servlet tracer, and
 * resolves "Application Name" with fallbacks. It hides "Session ID" unless the transaction trace
 * controller enables session id propagation, and delegates every other key. The per-request fields
 * are volatile and are swapped by reset so that one provider can be reused across requests. The
 * parameter cache map is cleared rather than replaced, and the trace controller is fixed at
 * construction.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.transactiontrace.TransactionTraceController;
import com.dorratra.util.adt.LazyMap;

import java.util.Map;
import java.util.Set;

public final class HttpServletLazyMapProvider implements LazyMap.ILazyMapProvider {
    // replaced on reset
    private volatile Object servlet;
    private volatile InvocationData data;
    private volatile IAgent agent;
    private volatile Map cacheParameterMap;
    private volatile IServletRequestHelper helper;
    private volatile String charEncoding;
    private volatile LoaderContext context;
    private volatile Object request;

    // set once in the constructor
    private TransactionTraceController ttc;

    /**
     * @param request -
     *            the servlet request, held as an Object.
     * @param helper -
     *            the helper instance for reading servlet values.
     * @param charEncoding -
     *            the character encoding to be used when extracting string values from the servlet api.
     */

    public HttpServletLazyMapProvider(Object servlet, InvocationData data, IAgent agent, Map cacheParameterMap, IServletRequestHelper helper, String charEncoding, LoaderContext context, Object request) {
        this.servlet = servlet;
        this.data = data;
        this.agent = agent;
        this.cacheParameterMap = cacheParameterMap;
        this.helper = helper;
        this.charEncoding = charEncoding;
        this.context = context;
        this.request = request;
        // Fetched once here; reset does not refresh it, even when it is given a different agent.
        this.ttc = agent.IAgent_getTransactionTraceController();
    }

    /**
     * @param string -
     *            the warning text to log.
     */
    public void warn(String string) {
        // Warnings are written at debug level, and only while the servlet tracer's debug flag is
        // set.
        if (HttpServletTracer.fIsDebugEnabled) {
            agent.IAgent_getModuleFeedback().debug(string);
        }
    }

    public Set getKeySet() {
        return helper.getKeySet();
    }

    public Object get(Object key) {
        // The key must be non-null, since equals is called on it.
        if (key.equals("Normalized URL")) {
            return HttpServletTracer.getNormalizedURL(agent, this.cacheParameterMap, helper, request, data,
                    charEncoding);
        } else if (key.equals("Application Name")) {
            return getServletContextName(agent, helper, request, servlet);
        } else if (key.equals("Session ID") && !ttc.isSessionIdPropagationEnabled()) {
            // Returning null instead of delegating keeps the session id out of the map while
            // propagation is disabled.
            return null;
        } else {
            // The shared cache map is handed to the helper, so the values it caches there last
            // until the next reset.
            return helper.get(request, servlet, cacheParameterMap, context, key);
        }
    }

    //this allows us to be recycled.
    void reset(Object servlet, InvocationData data, IAgent agent, IServletRequestHelper helper, String charEncoding, LoaderContext context, Object request) {
        this.servlet = servlet;
        this.data = data;
        this.agent = agent;
        this.helper = helper;
        this.charEncoding = charEncoding;
        this.context = context;
        this.request = request;
        // The cache map is cleared rather than replaced, so values cached for the previous request
        // are not returned for the new one.
        this.cacheParameterMap.clear();
    }

    /**
     * An empty application name becomes "rootContext" and a null one is returned as null. Any
     * other Throwable is logged both as a verbose trace and as an error line, and yields
     * "UnknownApp". ThreadDeath is rethrown at both levels so that a thread stop is not swallowed,
     * and failures while logging are ignored so the fallback is still returned.
     */
    private static String getServletContextName(IAgent agent, IServletRequestHelper helper, Object o, Object servlet) {
        String result;
        try {
            result = helper.getApplicationName(o, servlet);
            if (result != null && result.equals("")) {
                result = "rootContext";
            }
        } catch (ThreadDeath td) {
            throw td;
        } catch (Throwable t) {
            try {
                agent.IAgent_getModuleFeedback().verbose(t);
                agent.IAgent_getModuleFeedback().error("An error occurred getting the application name: " + t);
            } catch (ThreadDeath td2) {
                throw td2;
            } catch (Throwable t2) {
            }
            result = "UnknownApp";
        }
        return result;
    }
}
