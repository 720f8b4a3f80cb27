/*
 * String constants that name autotrace trigger criteria, and the "1"/"0" flag values carried in
 * the cross-process IsAutoTraced parameter.
 */
package com.dorratra.introscope.agent.trace.intelligent;

/**
 * Contains String constants used in AutoTracing
 * 
 * 
 */
public class AutoTracingConstants 
{
	public static final String				kErrorCriterionKey = "Error";
	static final String				kAutoTriggerCriterionKey = "Autotrace Trigger Criteria";
	public static final String				kCrossProcessCriterionKey = "Cross Process Trigger";
	
    public static final String 				kIsAutoTraced = "1";
    public static final String 				kIsNotAutoTraced = "0";
}
