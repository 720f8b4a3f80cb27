package com.dorratra.introscope.agent.trace.sap;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.INameFormatter;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.lang.reflect.Method;

/**
 * This class adds support for generating the application name part of the
 * metric name for Web Dynpro
 */
public class WebDynproApplicationNameFormatter implements INameFormatter {
	/**
	 * The three specific keywords all begin with this prefix text, so the early check in format
	 * passes for any of them.
	 */
	private static final String WD_NF_WILY = "{wd_nf_wily";
	private static final String WD_NF_WILY_SHORT = "{wd_nf_wily_short}";
	private static final String WD_NF_WILY_LONG = "{wd_nf_wily_long}";
	private static final String WD_NF_WILY_OBJNAME = "{wd_nf_wily_objname}";
	/**
	 * Reflective method names are kept as strings, so the target classes need not be on the
	 * agent's class path.
	 */
	private static final String M_getApplicationDeployableObjecPart = "getApplicationDeployableObjecPart";
	private static final String M_getShortName = "getShortName";
	private static final String M_getLongName = "getLongName";
	private static final String M_getDeployableObjectName = "getDeployableObjectName";
	
    private final IModuleFeedbackChannel fLogOutput;

    public WebDynproApplicationNameFormatter(IAgent agent) {
        this.fLogOutput = agent.IAgent_getModuleFeedback();
    }

	/* (non-Javadoc)
     * @see com.dorratra.introscope.agent.trace.INameFormatter#INameFormatter_format(java.lang.String, com.dorratra.introscope.agent.trace.InvocationData)
     */
	public String INameFormatter_format(String stOriginal, InvocationData invocationData) {
        if (this.fLogOutput.isDebugEnabled()) {
            this.fLogOutput.debug("[WebDynproNameFormatter] INameFormatter_format invoked with metric name: " + stOriginal);
        }
        
        // if there are no sap formatting keywords, do nothing
        if (stOriginal.indexOf(WD_NF_WILY) < 0) {
            // Names without the prefix skip all reflection and are returned unchanged.
            return stOriginal;
        }
        
        String stFormattedName = null;
        
        // Any failure below, such as a missing method, a null argument or a non-String result, is
        // caught and the original name returned.
        try {
            int paramCount = invocationData.getInvocationParameterCount();
            
            // there must be at least one parameter, the one we are looking for
            if (paramCount == 0) {
                if (this.fLogOutput.isDebugEnabled()) {
                    this.fLogOutput.debug("[WebDynproNameFormatter] InvocationData has no params");
                }
                
                // return the original tracer name.
                return stOriginal;
            }
            
            // get the first parameter, the application
            Object obj = invocationData.getInvocationParameterAsObject(0);
            // Argument 0 is assumed to offer getApplicationDeployableObjecPart; its result is the
            // object the name getters are called on.
            Method method = obj.getClass().getMethod(M_getApplicationDeployableObjecPart, null);
            obj = method.invoke(obj, null);
            
            // Only the first matching keyword in the order short, long, objname is replaced; any
            // other one stays in the name.
            if (stOriginal.indexOf(WD_NF_WILY_SHORT) > -1) {
                // format {wd_nf_wily_short} place holder
                method = obj.getClass().getMethod(M_getShortName, null);
                String shortName = (String) method.invoke(obj, null);
                stFormattedName = StringUtils.replace(stOriginal, WD_NF_WILY_SHORT, shortName);
            } else if (stOriginal.indexOf(WD_NF_WILY_LONG) > -1) {
                // format {wd_nf_wily_long} place holder
                method = obj.getClass().getMethod(M_getLongName, null);
                String longName = (String) method.invoke(obj, null);
                stFormattedName = StringUtils.replace(stOriginal, WD_NF_WILY_LONG, longName);
            } else if (stOriginal.indexOf(WD_NF_WILY_OBJNAME) > -1) {
                // format {wd_nf_wily_objname} place holder
                method = obj.getClass().getMethod(M_getDeployableObjectName, null);
                String objName = (String) method.invoke(obj, null);
                stFormattedName = StringUtils.replace(stOriginal, WD_NF_WILY_OBJNAME, objName);
            } else {
                // do nothing
                return stOriginal;
            }
        } catch (Throwable e) {
            // errors are only logged, the original name is kept
            this.fLogOutput.debug("[WebDynproNameFormatter] Error formatting Web Dynpro Application Name: " + e.toString());
            return stOriginal;
        }
        
        // at this point tracer name formatting was successful
        if (this.fLogOutput.isDebugEnabled()) {
            this.fLogOutput.debug("[WebDynproNameFormatter] Modified metric name: " + stOriginal + ", new metric name is: " + stFormattedName);  
        }
        // Reached only after one replacement succeeded, so the result is never null here.
        return stFormattedName;
    }
}
