/*
 * Holds process-wide static agent settings: initialize stores an instrumentation object and an
 * accepted-callback, and applyInstrumentation hands that pair to a given acceptor. The remaining
 * accessors keep a validation flag, a feedback channel and whether the agent started from premain,
 * for other code to read.
 */
package com.dorratra.introscope.agent.transformer.dynamic;

import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.util.feedback.IValidationFeedbackChannel;

public class AInstrumentationHelper {
	private static volatile Object kInstrumentation;
	private static volatile OnInstrumentationAcceptedCallback kOnInstrumentationAccepted;
	private static boolean kValidate = false;
	private static IValidationFeedbackChannel fFeedbackChannel;
	private static volatile boolean kDidStartFromPreMain = false;
	
	public static void initialize(Object instrumentation, OnInstrumentationAcceptedCallback onAcquired){
	  kInstrumentation = instrumentation;
	  kOnInstrumentationAccepted = onAcquired;
	 }

	public static void applyInstrumentation(IInstrumentationAcceptor bridge){
		if(bridge!=null){
			// Passes whatever the last initialize stored, so it is null if initialize has not run
			// yet; a null bridge is ignored.
			bridge.setInstrumentation(kInstrumentation, kOnInstrumentationAccepted);			
		}
	}
	
	public static void setValidate(boolean validate){
		kValidate = validate;
	}
	
	public static boolean isValidate(){
		return kValidate;
	}
	
	public static void setValidationFeedbackChannel(IValidationFeedbackChannel feedbackchannel) {
		fFeedbackChannel=feedbackchannel;
		
	}
	
	public static IValidationFeedbackChannel getValidationFeedbackChannel() {
		return fFeedbackChannel;
	}
	
	public static void setAgentStartedFromPremain(boolean value) {
		kDidStartFromPreMain = value;
	}
	
	public static boolean isAgentStartedFromPremain() {
		return kDidStartFromPreMain;
	}
}
