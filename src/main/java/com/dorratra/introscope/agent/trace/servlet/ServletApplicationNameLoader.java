/*
 * Resolves a servlet's application name and appends it to a caller-owned StringBuffer, under the
 * throttled error handling it inherits from ServletInvocationDataHelper. An empty name is reported
 * as "rootContext", and any failure in the lookup yields "UnknownApp".
 */
package com.dorratra.introscope.agent.trace.servlet;

import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;

public class ServletApplicationNameLoader extends ServletInvocationDataHelper.ServletParameterErrorCounterDelegate {
	IModuleFeedbackChannel fFeedback;
	Module fModule;
	/**
	 * Shared output; each successful run appends one name to it.
	 */
	StringBuffer fBuffer;
	public ServletApplicationNameLoader(IModuleFeedbackChannel feedback, Module module, StringBuffer buffer) {
		fFeedback = feedback;
		fModule = module;
		fBuffer = buffer;
	}

	
	protected boolean doWithWrappers(InvocationData data, RequestWrapper rw, ServletWrapper sw) throws Throwable {
		String appName = getAppNameFromServletContext(fFeedback, sw, rw);			
		fBuffer.append(appName);
		// A success clears the shared counter, so the shutoff limit counts only failures since the
		// last success.
		resetErrorCount();
		return true;
	}
	
	protected void onError(Throwable t) {
		// Called by executeSafe for each failure before the error is counted.
		fFeedback.debug(fModule, "An error occurred while formatting servlet metrics: " + t);
		fFeedback.verbose(t);		
	}

	/**
	 * Left empty; once shut off, executeSafe just returns false.
	 */
	protected void onMaxErrorLimitReached() {
	}
	
	public static String getAppNameFromServletContext(IModuleFeedbackChannel feedback, ServletWrapper servlet, RequestWrapper request) {
		try {
			String result = request.getApplicationNameFromServlet(servlet);
			if(result != null && result.equals("")) {
	             //changing metric to say rootContext instead of blank
	             result = "rootContext";		 
			 } 
			return result;
		}
		catch (ThreadDeath td) {
			// must always do this
			throw td;
		}
		catch(Throwable t) {
			try {
				feedback.verbose(t);	
				feedback.error("An error occurred getting the application name: " + t);
			} 
			catch (ThreadDeath td2) {
				// must always do this
				throw td2;
			}
			catch(Throwable t2) {
				// ignore...
			}
			return "UnknownApp";
		}
	}



	
}
