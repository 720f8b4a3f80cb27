/*
 * A LazyMap of servlet request attributes that reads each value through the request helper only
 * when asked and then caches it. The URI, method and server-name getters fetch once, keep the
 * value in a field, and also put it into the map under "URL", "HTTP Method" or "Server Name". The
 * port is cached only in its field, and the servlet context is read through the map's "Application
 * Name" key. getSyntheticTransactionName scans the tracer's configured synthetic header names and
 * builds a metric path from the first one present, otherwise falling back to the non-synthetic
 * node name. putAllParameters copies the String values of the provider and additional keys into
 * another map.
 */
package com.dorratra.introscope.agent.trace.hc2;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.MetricPathUtils;
import com.dorratra.introscope.agent.trace.servlet.IServletRequestHelper;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.LazyMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.StringTokenizer;

public class HttpServletLazyMap extends LazyMap {
    /**
     * The helper, request and servlet are fixed for the life of the map; the provider passed to
     * the superclass answers the remaining keys.
     */
    final IServletRequestHelper helper;
    final Object request;
    final Object servlet;
    final IAgent agent;
    /**
     * Cache fields where null means not fetched yet, so a helper that returns null is asked again
     * on every call.
     */
    Object requestURI;
    Object httpMethod;
    Object serverName;
    Object serverPortAsInteger;
    Object servletContext;

    public HttpServletLazyMap(IAgent agent, IServletRequestHelper helper, Object request, Object servlet, ILazyMapProvider provider, HashMap hashMap, Set accessoryKeys) {
        super(provider, hashMap, accessoryKeys, false);
        this.agent = agent;
        this.helper = helper;
        this.request = request;
        this.servlet = servlet;
    }

    /**
     * The first call fetches the URI and stores it in the map under "URL"; later calls return the
     * cached field.
     */
    Object getRequestURI() {
        if (requestURI == null) {
            requestURI = helper.getRequestURI(request);
            put("URL", requestURI);
        }
        return requestURI;
    }

    Object getMethod() {
        if (httpMethod == null) {
            httpMethod = helper.getMethod(request);
            put("HTTP Method", httpMethod);
        }
        return httpMethod;
    }

    Object getServerName() {
        if (serverName == null) {
            serverName = helper.getServerName(request);
            put("Server Name", serverName);
        }
        return serverName;
    }

    /**
     * Unlike the other cached values, the port is not written into the map.
     */
    Object getServerPortAsInteger() {
        if (serverPortAsInteger == null) {
            serverPortAsInteger = helper.getServerPortAsInteger(request);
        }
        return serverPortAsInteger;
    }

    Object getServletContext() {
        if (servletContext == null) {
            // Reads through this.get, so the value comes from the map or from the provider's
            // "Application Name" lookup.
            servletContext = this.get("Application Name");
        }
        return servletContext;
    }

    Object getSyntheticTransactionName() {
        // No synthetic header names configured means no synthetic name and no fallback either.
        if (HttpServletTracer.sSyntheticHeaderParameterNames == null)
            return null;

        StringBuffer sb = null;
        // The order of the configured names decides which header wins, because the loop stops at
        // the first non-empty value.
        for (Iterator i = HttpServletTracer.sSyntheticHeaderParameterNames.iterator(); i.hasNext();) {
            String syntheticParameterName = (String) i.next();
            if (syntheticParameterName == null)
                continue;
            String syntheticTransactionName = (String) this.get(syntheticParameterName);
            if (StringUtils.isEmpty(syntheticTransactionName))
                continue;

            // Header values are converted in one of three ways: the x-wtg-info header is parsed
            // into a four-part path, the lisaframeid header maps to a fixed name, and any other
            // header is made into a valid metric path.
            if ("httprequest.header.x-wtg-info".equals(syntheticParameterName))
            {
            	syntheticTransactionName = getSyntheticTransactionNameFromWTGInfo(syntheticTransactionName);
            }
            else if ("httprequest.header.lisaframeid".equals(syntheticParameterName))
            {
            	syntheticTransactionName = "CA LISA";
            }
            else	// all other parameters
            {
            	syntheticTransactionName = MetricPathUtils.convertToValidMetricPath(syntheticTransactionName);
            }

            // For example, node name "Synthetic Users", user "bob" and header value "Checkout"
            // give "Synthetic Users|bob|Checkout", or "Synthetic Users|Checkout" when no user is
            // given, assuming the path conversion leaves these values unchanged.
            sb = new StringBuffer();
            sb.append(HttpServletTracer.sSyntheticNodeName);
            String syntheticUserName = (String) this.get(HttpServletTracer.sSyntheticUserParameterName);
            if (!StringUtils.isEmpty(syntheticUserName)) {
                syntheticUserName = MetricPathUtils.convertToValidMetricPath(syntheticUserName);
                sb.append("|").append(syntheticUserName);
            }
            sb.append("|").append(syntheticTransactionName);
            break;
        }

        if (sb != null)
            return sb.toString();

        // When no synthetic header matched, an empty non-synthetic node name gives null and any
        // other value is returned as is.
        if (StringUtils.isEmpty(HttpServletTracer.sNonSyntheticNodeName))
            return null;

        return HttpServletTracer.sNonSyntheticNodeName;
    }

    /**
     * @param wtgInfo - Extract request_id, IPAddress, Script Name and ScriptGroup Name
     *                  and construct Transaction Name with Action as default request_id
     */
    private String getSyntheticTransactionNameFromWTGInfo(String wtgInfo) 
    {
        StringTokenizer st = new StringTokenizer(wtgInfo, "&");
        String requestId = "Action";
        String ipAddress = "0.0.0.0";
        String scriptName = "unknownScript";
        String scriptGroup = "unknownGroup";
        int tempint;
        
        while( st.hasMoreTokens())
        {
        String currentInfo = st.nextToken().trim();
        if( currentInfo.startsWith("request_id=") )
        {
        	// indexOf finds the "=" of the key prefix, so the value after it may itself contain
        	// "=".
        	tempint = currentInfo.indexOf("=");
        	requestId = MetricPathUtils.convertToValidMetricPath(currentInfo.substring(tempint + 1).trim());
        }
            
        if( currentInfo.startsWith("ipaddress="))
        {
        	tempint = currentInfo.indexOf("=");
        	ipAddress = MetricPathUtils.convertToValidMetricPath(currentInfo.substring(tempint + 1).trim());
        }
            
        if( currentInfo.startsWith("name=") )
        {
        	tempint = currentInfo.indexOf("=");
        	scriptName = MetricPathUtils.convertToValidMetricPath(currentInfo.substring(tempint + 1).trim());
        }
        
        if( currentInfo.startsWith("group=") )
        {
        	tempint = currentInfo.indexOf("=");
        	scriptGroup = MetricPathUtils.convertToValidMetricPath(currentInfo.substring(tempint + 1).trim());
        }
        }
        
        // The output order is ip, group, script, request id, whatever the order of the input
        // tokens.
        return ipAddress + "|" + scriptGroup + "|" + scriptName + "|" + requestId;
    }

    //put all non-null string values in the given map
    void putAllParameters(Map target) {

        // Each value is read through this.get rather than taken from a raw key set, so it comes
        // from the map or from its provider, and values that are not Strings are skipped.
        for (Iterator i = getProviderKeys().iterator(); i.hasNext();) {
            Object key = i.next();
            Object value = this.get(key);
            if (value != null && value instanceof String)
                target.put(key, value);
        }

        //also copy the values of the additional keys
        for (Iterator i2 = getAdditionalKeys().iterator(); i2.hasNext();) {
            Object key = i2.next();
            Object value = this.get(key);
            if (value != null && value instanceof String)
                target.put(key, value);
        }
    }
}
