/*
 * Keeps, per servlet context name, which request headers, request parameters, request attributes,
 * session attributes and user-id source the agent should read, as a map of accessor objects keyed
 * by a prefix plus the configured name. initializeContext must run once to create the shared
 * static map; getContext then finds or creates the LoaderContext for a name, caching at most ten.
 * Each static setter fetches the context and compares a signature string of its arguments with the
 * one stored in fWatchedParamList. On a change it swaps out the accessors under its key prefix
 * while holding the context's monitor, which getAccessor and getAccessoryKeys also take. The plain
 * setters build ServletParameterLoader accessors that work on a RequestWrapper, while the Direct
 * setters build the nested accessors that call an IServletRequestHelper on a raw request object.
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.StringUtils;
import com.dorratra.util.adt.IConcurrentMapFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.wilyassert.Assertion;

import java.lang.reflect.InvocationTargetException;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * Holds the configured parameter and user id accessors for a given context.
 */
public final class LoaderContext
{
    //the indexes for all the different params we store
    private static final int kHeaderParamIdx = 0;
    private static final int kRequestParamIdx = 1;
    private static final int kRequestAttrIdx = 2;
    private static final int kSessionAttrIdx = 3;
    private static final int kUserMethodKeyIdx = 4;
    /**
     * Length of fWatchedParamList, one slot for each index above, from headers through the user-id
     * signature.
     */
    private static final int kWatchedParamListNum = 5;

    //the parameter keys we use
    private static final String kHttpServletRequestGetHeaderValue = "HttpServletRequest.getHeader";

    /**
     * Both user-id setters accept this the same as HttpSession.getAttribute; method names are
     * compared ignoring case.
     */
    private static final String kUserIDMethodGetValueValue = "HttpSession.getValue";

    //this is the server methods we can currently request
    private static final String kUserIDMethodGetRemoteUserValue = "HttpServletRequest.getRemoteUser";
    private static final String kHttpSessionGetAttributeValue = "HttpSession.getAttribute";

    /**
     * Maps a key made of a prefix such as "header.", "request.params." or "httprequest.header."
     * plus a configured name to its accessor; every read and write in this class happens under
     * this object's monitor.
     */
    final HashMap fAccessors = new HashMap();

    IUserIDAccessor fUserIdAccessor = null;
    IDirectUserIDAccessor fDirectUserIdAccessor = null;
    /**
     * Each slot holds the signature of the last accepted setter call for its index. Slots start as
     * the empty string in getContext, so the first call with any list, even an empty one giving
     * "[]", counts as a change.
     */
    final String[] fWatchedParamList = new String[kWatchedParamListNum]; //request header, request param, request attribute, session attribute, user id request
    /**
     * Both user-id setters read this when they build a header accessor, so an encoding only
     * reaches that accessor if it is set before them.
     */
    String fCharEncoding = null;

    //we only allow 1 LoaderContext per context
    static volatile Map sContextMap;
    
    private static final Module kModule = new Module("LoaderCOntext");

    /**
     * Returns what setDirectLoadUserId last stored, or null if no direct user-id setter has run
     * for this context.
     */
    public IDirectUserIDAccessor getUserIdAccessor()
    {
    	return fDirectUserIdAccessor;
    }
    
    public Object getAccessor(Object key)
    {
    	synchronized(this)
    	{
    		return fAccessors.get(key);
    	}
    }
    
    /**
     * Returns a copy of the key set of fAccessors, taken under the context lock that the setters
     * hold.
     */
    public Set getAccessoryKeys()
    {
    	synchronized(this)
    	{
    		return new HashSet(fAccessors.keySet());
    	}
    }
    
    public String getEncoding()
    {
        return fCharEncoding;
    }
    
    /**
     * Backs the cache with the agent's concurrent map when the factory is available, else with a
     * synchronized HashMap. Calling it again replaces the map and so drops every cached context.
     */
    public static void initializeContext(IAgent agent)
    {
        IConcurrentMapFactory factory = agent.IAgent_getConcurrentMapFactory();
        if (factory != null)
        {
            sContextMap = factory.getConcurrentMap("ServletContextMapCache");
        }
        else
        {
            sContextMap = Collections.synchronizedMap(new HashMap());
        }
    }
    
    /**
     * Returns the cached context for the name, or builds one with all signature slots empty. When
     * ten names are already cached, a new name trips the assertion. If that returns, the new
     * context is handed back without being stored, so a later lookup of the same name builds
     * another and does not see setters applied to this one.
     */
    public static LoaderContext getContext(String context)
    {
    	LoaderContext ctx = (LoaderContext)sContextMap.get(context);
    	
    	if (ctx == null)
    	{
    		//this is the first sighting of this context
    		ctx = new LoaderContext();
    		
    		//init our correlation keys
    		for (int i = 0; i < kWatchedParamListNum; i++)
    		{
    			// Empty strings rather than nulls let the setters call equals on a slot without a
    			// null check.
    			ctx.fWatchedParamList[i] = "";
    		}
    		
    		//only a limited number of contexts is cached
    		if(sContextMap.size() < 10)
    	        {
    	            // Two threads can both miss the get and both reach here. The check and put run
    	            // under the map's lock, so the later caller finds the earlier entry and shares
    	            // that context; its own copy is dropped.
    	            synchronized(sContextMap)
    	            {
    	                LoaderContext existingContext = (LoaderContext)sContextMap.get(context);
    	                if(existingContext != null)
    	                {
    	                    ctx = existingContext;
    	                }
    	                else
    	                {
    	                    sContextMap.put(context, ctx);
    	                }
    	            }
    	        }
    		else
    		{
    			Assertion.wilyAssert(false);
    		}
    	}
    	
    	return ctx;
    }
    
    /**
     * Builds a "method,key" signature, leaving a null part empty. For example,
     * ("HttpServletRequest.getHeader", "X-User") gives "HttpServletRequest.getHeader,X-User" and
     * (null, null) gives ",". An unchanged signature returns early; otherwise the matching
     * accessor goes into fUserIdAccessor.
     */
    public static void setLoadUserId(IModuleFeedbackChannel feedback, String context, String userIDMethod, String key)
    {
        LoaderContext ctx = getContext(context);
        
        boolean debugOut = feedback.isDebugEnabled();
        
        synchronized(ctx)
        {
	        IUserIDAccessor userIdAccessor = null;
	        StringBuffer sb = new StringBuffer();
	        if (userIDMethod != null)
	            sb.append(userIDMethod);
	        sb.append(",");
	        if (key != null)
	            sb.append(key);
	        String testStr = sb.toString();
	        
	        if (debugOut)
	            feedback.debug(kModule, context + ": Using user id: " + testStr);
	
	        //if no change
	        if (ctx.fWatchedParamList[LoaderContext.kUserMethodKeyIdx].equals(testStr))
	        {
	            return;
	        }
	
	        // This slot is shared with setDirectLoadUserId, so once either setter has stored a
	        // method and key, a call to the other with the same pair returns early without
	        // building its own accessor.
	        ctx.fWatchedParamList[LoaderContext.kUserMethodKeyIdx] = testStr;
	        // A null method falls back to NoUserIDAccessor with a warning; a header or session
	        // method without a key, or an unrecognised method, falls back the same way with an
	        // error.
	        if (userIDMethod == null)
	        {
	            userIdAccessor = new NoUserIDAccessor();
	            feedback.warn("Agent_Transaction_Trace_UserID_Not_Configured");
	        }
	        else if (userIDMethod.equalsIgnoreCase(LoaderContext.kUserIDMethodGetRemoteUserValue))
	        {
	            userIdAccessor = new ServletParameterLoader.GetRemoteUserUserIDAccessor();
	        }
	        else if (userIDMethod.equalsIgnoreCase(LoaderContext.kHttpServletRequestGetHeaderValue))
	        {
	            // The header and session lookups need a key naming what to read; the header
	            // accessor also receives the context's encoding as it is now.
	            if (key == null)
	            {
	                userIdAccessor = new NoUserIDAccessor();
	                feedback.error("Agent_Transaction_Trace_UserID_Missing_Key");
	            }
	            else
	                userIdAccessor = new ServletParameterLoader.GetHeaderUserIDAccessor(key, ctx.fCharEncoding);
	        }
	        else if (userIDMethod.equalsIgnoreCase(LoaderContext.kUserIDMethodGetValueValue) || userIDMethod.equalsIgnoreCase(LoaderContext.kHttpSessionGetAttributeValue))
	        {
	            if (key == null)
	            {
	                userIdAccessor = new NoUserIDAccessor();
	                feedback.error("Agent_Transaction_Trace_UserID_Missing_Key");
	            }
	            else
	                userIdAccessor = new ServletParameterLoader.SessionGetAttributeUserIdAccessor(key);
	        }
	        else
	        {
	            userIdAccessor = new NoUserIDAccessor();
	            feedback.error("Agent_Transaction_Trace_UserID_Unknown_Method");
	        }
	
	        ctx.fUserIdAccessor = userIdAccessor;
        }
    }

    /**
     * The signature is the list's string form, so {"a", "b"} gives "[a, b]" and the same names in
     * another order count as a change. On a change, every "session.attrs." accessor is removed and
     * one accessor per name is put under "session.attrs." plus the name; a repeated name just
     * overwrites its entry.
     */
    public static void setLoadSessionAttributes(IModuleFeedbackChannel feedback, String context, String [] attrs)
    {
        String testStr = Arrays.asList(attrs).toString();
        LoaderContext ctx = getContext(context);
        
        boolean debugOut = feedback.isDebugEnabled();
        
        synchronized(ctx)
        {
	        //if no change
	        if (ctx.fWatchedParamList[LoaderContext.kSessionAttrIdx].equals(testStr))
	        {
	            return;
	        }
	        ctx.fWatchedParamList[LoaderContext.kSessionAttrIdx] = testStr;
	        
	        if (debugOut)
	            feedback.debug(kModule, context + ": Using session attributes: " + testStr);
	
	        // Removing before adding ensures names dropped from the new list disappear, rather
	        // than only new names being added.
	        removeAccessors(ctx, "session.attrs.");
	
	        if (attrs != null && attrs.length > 0)
	        {
	            for (int i = 0; i < attrs.length; ++i)
	            {
	                ctx.fAccessors.put("session.attrs." + attrs[i], new ServletParameterLoader.SessionGetAttributeAccessor(attrs[i]));
	            }
	        }
        }
    }

    /**
     * Splits a comma-separated list with StringUtils.parseList; a null or empty string leaves the
     * context untouched rather than clearing it.
     */
    public static void setLoadSessionAttributes(IModuleFeedbackChannel feedback, String context, String attrList)
    {
        if (attrList != null && attrList.length() > 0)
            setLoadSessionAttributes(feedback, context, StringUtils.parseList(attrList, ","));
    }

    /**
     * Same flow as setLoadSessionAttributes under the "request.attrs." prefix; shares the
     * kRequestAttrIdx slot with setDirectLoadRequestAttributes.
     */
    public static void setLoadRequestAttributes(IModuleFeedbackChannel feedback, String context, String [] attrs)
    {
        String testStr = Arrays.asList(attrs).toString();
        LoaderContext ctx = getContext(context);
        
        boolean debugOut = feedback.isDebugEnabled();
        
        synchronized(ctx)
        {
	        //if no change
	        if (ctx.fWatchedParamList[LoaderContext.kRequestAttrIdx].equals(testStr))
	        {
	            return;
	        }
	        ctx.fWatchedParamList[LoaderContext.kRequestAttrIdx] = testStr;
	
	        if (debugOut)
	            feedback.debug(kModule, context + ": Using request attributes: " + testStr);
	
	        removeAccessors(ctx, "request.attrs.");
	
	        if (attrs != null && attrs.length > 0)
	        {
	            for (int i = 0; i < attrs.length; ++i)
	            {
	                ctx.fAccessors.put("request.attrs." + attrs[i], new ServletParameterLoader.RequestGetAttributeAccessor(attrs[i]));
	            }
	        }
        }
    }

    /**
     * As with the other list forms, a null or empty string changes nothing.
     */
    public static void setLoadRequestAttributes(IModuleFeedbackChannel feedback, String context, String attrList)
    {
        if (attrList != null && attrList.length() > 0)
            setLoadRequestAttributes(feedback, context, StringUtils.parseList(attrList, ","));
    }

    /**
     * Same flow as setLoadSessionAttributes under the "request.params." prefix; shares the
     * kRequestParamIdx slot with setDirectLoadRequestParams.
     */
    public static void setLoadRequestParams(IModuleFeedbackChannel feedback, String context, String [] params)
    {
        String testStr = Arrays.asList(params).toString();
        LoaderContext ctx = getContext(context);
        
        boolean debugOut = feedback.isDebugEnabled();
        
        synchronized(ctx)
        {
	        //if no change
	        if (ctx.fWatchedParamList[LoaderContext.kRequestParamIdx].equals(testStr))
	        {
	            return;
	        }
	        ctx.fWatchedParamList[LoaderContext.kRequestParamIdx] = testStr;
	
	        if (debugOut)
	            feedback.debug(kModule, context + ": Using request parameters: " + testStr);
	
	        removeAccessors(ctx, "request.params.");
	
	        if (params != null && params.length > 0)
	        {
	            for (int i = 0; i < params.length; ++i)
	            {
	                ctx.fAccessors.put("request.params." + params[i], new ServletParameterLoader.RequestGetParameterAccessor(params[i]));
	            }
	        }
        }
    }

    /**
     * A null or empty string changes nothing; otherwise the comma-separated names are split and
     * passed on.
     */
    public static void setLoadRequestParams(IModuleFeedbackChannel feedback, String context, String paramList)
    {
        if (paramList != null && paramList.length() > 0)
            setLoadRequestParams(feedback, context, StringUtils.parseList(paramList, ","));
    }

    /**
     * Same flow as setLoadSessionAttributes under the "header." prefix; shares the kHeaderParamIdx
     * slot with setDirectLoadHeaderParams.
     */
    public static void setLoadHeaderParams(IModuleFeedbackChannel feedback, String context, String [] params)
    {
        String testStr = Arrays.asList(params).toString();
        LoaderContext ctx = getContext(context);
        
        boolean debugOut = feedback.isDebugEnabled();
        
        synchronized(ctx)
        {	
	        //if no change
	        if (ctx.fWatchedParamList[LoaderContext.kHeaderParamIdx].equals(testStr))
	        {
	            return;
	        }
	        ctx.fWatchedParamList[LoaderContext.kHeaderParamIdx] = testStr;
	
	        if (debugOut)
	            feedback.debug(kModule, context + ": Using headers: " + testStr);
	        
	        removeAccessors(ctx, "header.");
	
	        if (params != null && params.length > 0)
	        {
	            for (int i = 0; i < params.length; ++i)
	            {
	                ctx.fAccessors.put("header." + params[i], new ServletParameterLoader.GetHeaderAccessor(params[i]));
	            }
	        }
        }
    }

    /**
     * A null or empty string changes nothing; otherwise the comma-separated header names are split
     * and passed on.
     */
    public static void setLoadHeaderParams(IModuleFeedbackChannel feedback, String context, String paramList)
    {
        if (paramList != null && paramList.length() > 0)
            setLoadHeaderParams(feedback, context, StringUtils.parseList(paramList, ","));
    }

    /**
     * Only stores the encoding, with no signature check; user-id header accessors built earlier
     * keep the value they were given.
     */
    public static void setCharEncoding(IModuleFeedbackChannel feedback, String context, String charencoding)
    {
        LoaderContext ctx = getContext(context);
        
        synchronized(ctx)
        {
	        ctx.fCharEncoding = charencoding;
        }
    }
    
	/**
	 * Mirrors setLoadUserId, including its signature and shared slot, but builds the nested
	 * IDirectUserIDAccessor classes and stores the result in fDirectUserIdAccessor, which
	 * getUserIdAccessor returns.
	 */
	public static void setDirectLoadUserId(IModuleFeedbackChannel feedback, String context, String userIDMethod, String key)
	{
	    LoaderContext ctx = getContext(context);
	    
	    boolean debugOut = feedback.isDebugEnabled();
	    
	    synchronized(ctx)
	    {
		    IDirectUserIDAccessor userIdAccessor = null;
		    StringBuffer sb = new StringBuffer();
		    if (userIDMethod != null)
		        sb.append(userIDMethod);
		    sb.append(",");
		    if (key != null)
		        sb.append(key);
		    String testStr = sb.toString();
		    
		    if (debugOut)
		        feedback.debug(kModule, context + ": Using user id: " + testStr);
		
		    //if no change
		    if (ctx.fWatchedParamList[LoaderContext.kUserMethodKeyIdx].equals(testStr))
		    {
		        return;
		    }
		
		    ctx.fWatchedParamList[LoaderContext.kUserMethodKeyIdx] = testStr;
		    if (userIDMethod == null)
		    {
		        userIdAccessor = new NoUserIDAccessor();
		        feedback.warn("Agent_Transaction_Trace_UserID_Not_Configured");
		    }
		    else if (userIDMethod.equalsIgnoreCase(LoaderContext.kUserIDMethodGetRemoteUserValue))
		    {
		        userIdAccessor = new GetDirectRemoteUserUserIDAccessor();
		    }
		    else if (userIDMethod.equalsIgnoreCase(LoaderContext.kHttpServletRequestGetHeaderValue))
		    {
		        if (key == null)
		        {
		            userIdAccessor = new NoUserIDAccessor();
		            feedback.error("Agent_Transaction_Trace_UserID_Missing_Key");
		        }
		        else
		            userIdAccessor = new GetDirectHeaderUserIDAccessor(key, ctx.fCharEncoding);
		    }
		    else if (userIDMethod.equalsIgnoreCase(LoaderContext.kUserIDMethodGetValueValue) || userIDMethod.equalsIgnoreCase(LoaderContext.kHttpSessionGetAttributeValue))
		    {
		        if (key == null)
		        {
		            userIdAccessor = new NoUserIDAccessor();
		            feedback.error("Agent_Transaction_Trace_UserID_Missing_Key");
		        }
		        else
		            userIdAccessor = new SessionDirectGetAttributeUserIdAccessor(key);
		    }
		    else
		    {
		        userIdAccessor = new NoUserIDAccessor();
		        feedback.error("Agent_Transaction_Trace_UserID_Unknown_Method");
		    }
		
		    ctx.fDirectUserIdAccessor = userIdAccessor;
	    }
	}

	/**
	 * Shares its slot with setLoadSessionAttributes and clears both the "session.attrs." and
	 * "httpsession.attribute." prefixes, so switching to direct loading drops the plain accessors.
	 * If the plain setter already stored the same list, this returns early and the plain accessors
	 * stay. New keys equal each accessor's own parameter name.
	 */
	public static void setDirectLoadSessionAttributes(IModuleFeedbackChannel feedback, String context, String [] attrs)
	{
	    String testStr = Arrays.asList(attrs).toString();
	    LoaderContext ctx = getContext(context);
	    
	    boolean debugOut = feedback.isDebugEnabled();
	    
	    synchronized(ctx)
	    {	
		    //if no change
		    if (ctx.fWatchedParamList[LoaderContext.kSessionAttrIdx].equals(testStr))
		    {
		        return;
		    }
		    ctx.fWatchedParamList[LoaderContext.kSessionAttrIdx] = testStr;
		
		    if (debugOut)
		        feedback.debug(kModule, context + ": Using session attributes: " + testStr);
		
		    removeAccessors(ctx, "session.attrs.");
		    removeAccessors(ctx, "httpsession.attribute.");
		
		    if (attrs != null && attrs.length > 0)
		    {
		        for (int i = 0; i < attrs.length; ++i)
		        {
		            ctx.fAccessors.put("httpsession.attribute." + attrs[i], new SessionDirectGetAttributeAccessor(attrs[i]));
		        }
		    }
	    }
	}

	/**
	 * Same flow as setDirectLoadSessionAttributes for request attributes: it clears
	 * "request.attrs." and "httprequest.attribute." and adds entries under the latter.
	 */
	public static void setDirectLoadRequestAttributes(IModuleFeedbackChannel feedback, String context, String [] attrs)
	{
	    String testStr = Arrays.asList(attrs).toString();
	    LoaderContext ctx = getContext(context);
	    
	    boolean debugOut = feedback.isDebugEnabled();
	    
	    synchronized(ctx)
	    {	
		    //if no change
		    if (ctx.fWatchedParamList[LoaderContext.kRequestAttrIdx].equals(testStr))
		    {
		        return;
		    }
		    ctx.fWatchedParamList[LoaderContext.kRequestAttrIdx] = testStr;
		
		    if (debugOut)
		        feedback.debug(kModule, context + ": Using request attributes: " + testStr);
		
		    removeAccessors(ctx, "request.attrs.");
		    removeAccessors(ctx, "httprequest.attribute.");
		
		    if (attrs != null && attrs.length > 0)
		    {
		        for (int i = 0; i < attrs.length; ++i)
		        {
		            ctx.fAccessors.put("httprequest.attribute." + attrs[i], new RequestDirectGetAttributeAccessor(attrs[i]));
		        }
		    }
	    }
	}

	/**
	 * Same flow for request parameters. The new accessors read from the parameter map handed to
	 * them at access time, not from the helper.
	 */
	public static void setDirectLoadRequestParams(IModuleFeedbackChannel feedback, String context, String [] params)
	{
	    String testStr = Arrays.asList(params).toString();
	    LoaderContext ctx = getContext(context);
	    
	    boolean debugOut = feedback.isDebugEnabled();
	    
	    synchronized (ctx)
	    {	
		    //if no change
		    if (ctx.fWatchedParamList[LoaderContext.kRequestParamIdx].equals(testStr))
		    {
		        return;
		    }
		    ctx.fWatchedParamList[LoaderContext.kRequestParamIdx] = testStr;
		
		    if (debugOut)
		        feedback.debug(kModule, context + ": Using request parameters: " + testStr);
		
		    removeAccessors(ctx, "request.params.");
		    removeAccessors(ctx, "httprequest.parameter.");
		
		    if (params != null && params.length > 0)
		    {
		        for (int i = 0; i < params.length; ++i)
		        {
		            ctx.fAccessors.put("httprequest.parameter." + params[i], new RequestDirectGetParameterAccessor(params[i]));
		        }
		    }
	    }
	}

	/**
	 * Same flow for headers: it clears "header." and "httprequest.header." and adds
	 * GetDirectHeaderAccessor entries under the latter.
	 */
	public static void setDirectLoadHeaderParams(IModuleFeedbackChannel feedback, String context, String [] params)
	{
	    String testStr = Arrays.asList(params).toString();
	    LoaderContext ctx = getContext(context);
	    
	    boolean debugOut = feedback.isDebugEnabled();
	    
	    synchronized(ctx)
	    {	
		    //if no change
		    if (ctx.fWatchedParamList[LoaderContext.kHeaderParamIdx].equals(testStr))
		    {
		        return;
		    }
		    ctx.fWatchedParamList[LoaderContext.kHeaderParamIdx] = testStr;
		
		    if (debugOut)
		        feedback.debug(kModule, context + ": Using headers: " + testStr);
		    
		    removeAccessors(ctx, "header.");
		    removeAccessors(ctx, "httprequest.header.");
		
		    if (params != null && params.length > 0)
		    {
		        for (int i = 0; i < params.length; ++i)
		        {
		            ctx.fAccessors.put("httprequest.header." + params[i], new GetDirectHeaderAccessor(params[i]));
		        }
		    }
	    }
	}
	
	/**
	 * Removes through the iterator, because removing from fAccessors while iterating its entry set
	 * any other way throws ConcurrentModificationException. Callers hold the context's monitor.
	 * The String cast relies on every key being a String, which every put in this class keeps.
	 */
	private static void removeAccessors(LoaderContext ctx, String prefix)
	{
        Iterator i = ctx.fAccessors.entrySet().iterator();
        
        while (i.hasNext())
        {
            Map.Entry e = (Map.Entry)i.next();
            String key = (String)e.getKey();
            
            if (key.startsWith(prefix))
            {
                i.remove();
            }
        }
	}
	
    /**
     * Plain user-id source read from a RequestWrapper; the reflective exceptions in the signature
     * pass up to the caller.
     */
    interface IUserIDAccessor
    {
        String IUserIDAccessor_accessUserID(RequestWrapper request)
        throws IllegalAccessException, InvocationTargetException,
            NoSuchMethodException, ClassNotFoundException;
    }
    
	/**
	 * Plain parameter source, giving the name it reports and the value it reads using the given
	 * character encoding.
	 */
	interface IParameterAccessor
	{
		String IParameterAccessor_getParameterName();
	
	    String IParameterAccessor_accessParameter(RequestWrapper request, String enc)
	        throws IllegalAccessException, InvocationTargetException,
	            NoSuchMethodException, ClassNotFoundException;
	}

	/**
	 * Used whenever the user-id method is missing, unknown or lacks a key. Implementing both
	 * interfaces lets either user-id setter store it, and both methods return null.
	 */
	static final class NoUserIDAccessor implements IUserIDAccessor, IDirectUserIDAccessor
	{
	
	    public NoUserIDAccessor()
	    {
	        super();
	    }
	
	    public String IUserIDAccessor_accessUserID(RequestWrapper request)
	    {
	        return null;
	    }
	
	    public String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request)
	    {
	        return null;
	    }
	
	}

	/**
	 * Keeps the name given at construction; the final getter keeps subclasses from changing what
	 * it reports.
	 */
	abstract static class AParameterAccessor implements IParameterAccessor
	{
		private final String fParameterName;
		
		public AParameterAccessor(String parameterName)
		{
			fParameterName = parameterName;
		}
		
		public final String IParameterAccessor_getParameterName()
		{
			return fParameterName;
		}
	}
	
	/**
	 * Counterpart of AParameterAccessor for the direct interface. Subclasses pass their key prefix
	 * plus the configured name, so the reported name matches the key they are stored under in
	 * fAccessors.
	 */
	private abstract static class ADirectParameterAccessor implements IDirectParameterAccessor
	{
		private final String fParameterName;
		
		public ADirectParameterAccessor(String parameterName)
		{
			fParameterName = parameterName;
		}
		
		public final String IParameterAccessor_getParameterName()
		{
			return fParameterName;
		}
	}
	
	private static final class GetDirectRemoteUserUserIDAccessor implements IDirectUserIDAccessor 
    {
        public GetDirectRemoteUserUserIDAccessor()
        {
            super();
        }

        public String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request)
        {
            return helper.getRemoteUser(request);
        }
        
    }

    private static final class GetDirectHeaderUserIDAccessor extends GetDirectHeaderAccessor implements IDirectUserIDAccessor
    {
        private String fEncoding;
        
        public GetDirectHeaderUserIDAccessor(String key, String charenc)
        {
            super(key);
            fEncoding = charenc;
        }
    
        /**
         * Reuses the header lookup, passing a null context and parameter map, which
         * GetDirectHeaderAccessor does not read.
         */
        public String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request)
        {
            return IParameterAccessor_accessParameter(helper, request, null, null);
        }
    }
    
    private static class GetDirectHeaderAccessor extends ADirectParameterAccessor
    {
        private final String fHeaderName;
        
        public GetDirectHeaderAccessor(String key)
        {
            super("httprequest.header." + key);
            fHeaderName = key;
        }

        public String IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request, LoaderContext context, Map parameterMap)
        {
            return helper.getHeader(request, fHeaderName); 
        }
    }
    
	private static final class SessionDirectGetAttributeUserIdAccessor extends SessionDirectGetAttributeAccessor implements IDirectUserIDAccessor
    {
	    public SessionDirectGetAttributeUserIdAccessor(String key)
        {
	        super(key);
        }
    
        /**
         * Reuses the session attribute lookup, passing a null context and parameter map, which
         * that lookup does not read.
         */
        public String IUserIDAccessor_accessUserID(IServletRequestHelper helper, Object request)
        {
            return IParameterAccessor_accessParameter(helper, request, null, null);
        }
    }
    
    private static class RequestDirectGetParameterAccessor extends ADirectParameterAccessor
	{
		/**
		 * Bare name used to index the map; the inherited name carries the "httprequest.parameter."
		 * prefix.
		 */
		private final String fParameterName;
		
		public RequestDirectGetParameterAccessor(String key)
		{
			super("httprequest.parameter." + key);
			
			fParameterName = key;
		}
	
		/**
		 * Needs a non-null parameterMap whose values are String arrays. It returns the first
		 * value, e.g. "q" mapped to {"a", "b"} gives "a", and null for an absent name or an empty
		 * array.
		 */
		public String IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request, LoaderContext context, Map parameterMap)
		{
			String[] p = (String[])parameterMap.get(fParameterName);
			
			if (p != null && p.length != 0)
			{
				return p[0];
			}
			
			return null;
		}
	}
    
    private static class RequestDirectGetAttributeAccessor extends ADirectParameterAccessor
    {
        private String fAttributeName;
        
        public RequestDirectGetAttributeAccessor(String key)
        {
            super("httprequest.attribute." + key);
            
            fAttributeName = key;
        }
        
        public String IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request, LoaderContext context, Map parameterMap)
        {
            return helper.getAttribute(request, fAttributeName);
        }
    }
    
    private static class SessionDirectGetAttributeAccessor extends ADirectParameterAccessor
    {
        private final String fName;

        public SessionDirectGetAttributeAccessor(String key)
        {
            super("httpsession.attribute." + key);
            fName = key;
        }
        
        public String IParameterAccessor_accessParameter(IServletRequestHelper helper, Object request, LoaderContext context, Map parameterMap)
        {
            String returnVal = null;

            // Without a session, null is returned and getSessionAttribute is never called.
            Object session = helper.getSession(false, request);

            if (session != null)
            {
                returnVal = helper.getSessionAttribute(session, fName);
            }

            return returnVal;    
        }
    }
    
}
