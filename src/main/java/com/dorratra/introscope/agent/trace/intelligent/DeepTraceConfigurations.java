/*
 * Registers the deep-trace and automatic-trace settings with the agent's ConfigurationManager, so
 * that they can be changed while the agent runs. Most properties override set to copy each new
 * value into a static field of this class, which other code reads. The visibility-gap properties
 * write package-private fields instead. init must run once with a live agent. Until then, every
 * field keeps the initializer shown here, which can differ from the property default (error
 * reporting starts false but defaults to TRUE). init also schedules the AutoTracingCounterResetter
 * on the agent's configuration heartbeat.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.agent.main.IIntelligentInstrumentationTracerHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.IntegerConfigurationProperty;
import com.dorratra.util.properties.hot.LongConfigurationProperty;

/**
 * Class to register and verify properties with the ConfigurationManager.
 */
public class DeepTraceConfigurations
{
	private static final Module kModule = Logger.getModule();
	
	/**
	 * Read without locking from other threads, so these fields are volatile and each set override
	 * replaces the whole value in one write.
	 */
	public static volatile boolean fErrorReportingEnabled = false;
	public static volatile boolean fDeepStallSnapshotEnabled = false;
	public static final boolean kDeepTracingEnabledDefaultValue = true;
	public static volatile boolean fDeepTracingEnabled = kDeepTracingEnabledDefaultValue;
	public static volatile int fMaxExceptionsCollected = 25;
	public static volatile long fComponentTimeThresholdForAutoTraceTrigger = 5;
	
	public static void init(final IAgent agent)
	{
		// All properties below go through this one manager; the properties only deliver values
		// through their set overrides.
		ConfigurationManager cm = agent.IAgent_getConfigurationManager();
		BooleanConfigurationProperty deepTracingEnabled =
			new BooleanConfigurationProperty(DeepTraceProperties.kDeepTracingEnabledProperty, kDeepTracingEnabledDefaultValue,
					agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer())
		{
			public void set(Object newValue)
			{
				// The field is updated before the tracer service is notified. If that call throws,
				// the new value still stands and the exception is only logged.
				DeepTraceConfigurations.fDeepTracingEnabled = (Boolean)newValue;
				IIntelligentInstrumentationTracerHelper helper = null;
				try
				{
					// The intelligent instrumentation service can be absent (null), in which case
					// only the static field changes.
					helper = agent.IAgent_getTracerAdministrator().getIntelligentInstrumentationService();
					if (helper != null)
						helper.setDeepTracingStatus(DeepTraceConfigurations.fDeepTracingEnabled);
				}
				catch (Exception e)
				{
					Logger.logException(e);
				}
			}
		};
		cm.add(deepTracingEnabled, true);
		
		BooleanConfigurationProperty bcp =
		new BooleanConfigurationProperty(DeepTraceProperties.kErrorReportingFeatureEnableProperty, Boolean.TRUE,
				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer())
		{
			public void set(Object newValue)
			{
				// The value is unboxed, so a non-Boolean value fails the cast inside set.
				DeepTraceConfigurations.fErrorReportingEnabled = ((Boolean)newValue).booleanValue();
			}
		};
		cm.add(bcp, true);
		
		// Default 25 equals the initializer of fMaxExceptionsCollected, so the field does not
		// change value when the default is applied.
		IntegerConfigurationProperty icp =
		new IntegerConfigurationProperty(DeepTraceProperties.kMaxExceptionsCollectedProperty, new Integer(25),
				agent.IAgent_getModuleFeedback(), kModule,agent.IAgent_getStringLocalizer())
		{
			public void set(Object newValue)
			{
				DeepTraceConfigurations.fMaxExceptionsCollected = ((Integer)newValue).intValue();
			}
		};
		cm.add(icp, true);
		
		BooleanConfigurationProperty deepStallSnapshotEnabled =
		new BooleanConfigurationProperty(DeepTraceProperties.kDeepStallSnapshotProperty, Boolean.TRUE,
				agent.IAgent_getModuleFeedback(), kModule,agent.IAgent_getStringLocalizer())
		{
			public void set(Object newValue)
			{
				DeepTraceConfigurations.fDeepStallSnapshotEnabled = ((Boolean)newValue).booleanValue();
			}
		};
		cm.add(deepStallSnapshotEnabled, true);
		
		//clamp for automatic traces
		AutoTracingClampProperty clampProperty = new AutoTracingClampProperty(DeepTraceProperties.kAutomaticTraceClampProperty, DeepTraceProperties.kAutomaticTraceClampDefaultValue,
				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		
		//add the autotrace enabled property.
		AutoTracingEnabledProperty autoTraceEnabledProperty =  new AutoTracingEnabledProperty(DeepTraceProperties.kAutomaticTraceEnabledProperty,DeepTraceProperties.kAutomaticTraceEnabledDefaultValue, 
				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		
		// Unlike the properties above, these are added with the one-argument add.
		cm.add(clampProperty);
		cm.add(autoTraceEnabledProperty);
		
		IntervalHeartbeat heartBeat = agent.IAgent_getConfigHeartbeat();
		ITimestampedRunnable target = new AutoTracingCounterResetter();
		// The resetter runs every AutoTracingCounterResetter.kDelayInMillis on the configuration
		// heartbeat, which is separate from the common heartbeat.
		heartBeat.addBehavior(target, "AutoTracing counter resetter", true, AutoTracingCounterResetter.kDelayInMillis, false);
		
		//Cross-process autotracing properties
		AutotraceCrossprocessWorkerFrequency workerFreq = new AutotraceCrossprocessWorkerFrequency(DeepTraceProperties.kAutotraceCrossprocessWorkerFrequency, DeepTraceProperties.kAutotraceCrossprocessWorkerFrequencyDefault,
				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		// The four cross-process properties receive their keys and defaults from
		// DeepTraceProperties. Their handling of new values is in their own classes.
		cm.add(workerFreq);
		
		AutotraceCrossprocessUpstreamTimeout upstreamTimeout = new AutotraceCrossprocessUpstreamTimeout(DeepTraceProperties.kAutotraceCrossprocessUpstreamTimeout, DeepTraceProperties.kAutotraceCrossprocessUpstreamTimeoutDefault,
				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		cm.add(upstreamTimeout);
		
		AutotraceCrossprocessDownstreamGuidClamp downGuidClamp = new AutotraceCrossprocessDownstreamGuidClamp(DeepTraceProperties.kAutotraceCrossprocessDownstreamGuidClamp, DeepTraceProperties.kAutotraceCrossprocessDownstreamGuidClampDefault,
				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		cm.add(downGuidClamp);
		
		AutotraceCrossprocessCacheElementsLimit cacheElementsLimit = new AutotraceCrossprocessCacheElementsLimit(DeepTraceProperties.kAutotraceCrossprocessCacheElementsLimit, DeepTraceProperties.kAutotraceCrossprocessCacheElementsLimitDefault,
				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer());
		cm.add(cacheElementsLimit);
		
		//Register Component threshold time as deep trace configuration
		LongConfigurationProperty lcp =
		new LongConfigurationProperty(DeepTraceProperties.kComponentThresholdForAutoTraceTriggerPropertyKey, (long)5, "Component time threshold for triggering automatic trace", "seconds", false, false,
				agent.IAgent_getModuleFeedback(), kModule, agent.IAgent_getStringLocalizer())
		{
			// Rejects only negative values: -1 fails, while 0 and 5 pass. Zero is therefore an
			// accepted threshold.
			public boolean validate(Object value)
			{
				if((Long)value < 0)
					return false;
				return true;
			}
			
			public void set(Object newValue)
			{
				// Stored in seconds, the unit given in the property description.
				DeepTraceConfigurations.fComponentTimeThresholdForAutoTraceTrigger = (Long)newValue;
			}
		};
		cm.add(lcp, true);
		
		
		VisibililityGapAbsoluteThresholdProperty vgtp = new VisibililityGapAbsoluteThresholdProperty(agent);
		cm.add(vgtp, true);
		VisibililityGapPercentThresholdProperty vgpp = new VisibililityGapPercentThresholdProperty(agent);
		cm.add(vgpp);
	}
	
	/**
	 * Keeps its last value in its own volatile field and also copies it into
	 * fVisibilityGapAbsoluteThreshold, which the rest of the package reads.
	 */
	private static final class VisibililityGapAbsoluteThresholdProperty extends IntegerConfigurationProperty 
	{
		volatile int value;
		VisibililityGapAbsoluteThresholdProperty(IAgent agent)
		{
			super(DeepTraceProperties.kVisibilityGapAbsoluteThresholdDefaultProperty,new Integer(DeepTraceProperties.kVisibilityGapAbsoluteThresholdDefault),agent.IAgent_getModuleFeedback(),kModule,agent.IAgent_getStringLocalizer());
		}
		public void set(Object newValue)
		{
			value = ((Integer)newValue).intValue();
			// The shared field is a plain int, so readers on other threads may see the change
			// late.
			DeepTraceConfigurations.fVisibilityGapAbsoluteThreshold = value;
		}
	}
	
	private static final class VisibililityGapPercentThresholdProperty extends IntegerConfigurationProperty 
	{
		volatile int value;
		VisibililityGapPercentThresholdProperty(IAgent agent)
		{
			super(DeepTraceProperties.kVisibilityGapPercentThresholdDefaultProperty,new Integer(DeepTraceProperties.kVisibilityGapPercentThresholdDefault),agent.IAgent_getModuleFeedback(),kModule,agent.IAgent_getStringLocalizer());
		}
		/**
		 * Same pattern as the absolute threshold, written into fVisibilityGapPercentThreshold.
		 */
		public void set(Object newValue)
		{
			value = ((Integer)newValue).intValue();
			DeepTraceConfigurations.fVisibilityGapPercentThreshold = value;
		}
	}

	//visibility gap values, set in the configuration properties' set methods
	static int fVisibilityGapAbsoluteThreshold = 100;
	/**
	 * Initial values equal the defaults in DeepTraceProperties (100 and 3), so they hold until the
	 * properties' set methods run.
	 */
	static int fVisibilityGapPercentThreshold = 3;
	/**
	 * No property registered in init updates this limit, so it keeps 50.
	 */
	static int fVisibilityGapMaxMethodsReported = 50;
}
