/*
 * Limits how many transaction traces may be sampled in each time interval by keeping a countdown
 * that is registered as a behavior on the agent's config heartbeat. Each call to
 * samplingCountdownNotExpired uses up one sample, and each heartbeat tick refills the countdown.
 * initIfNeccessary must run first: it gets the agent's feedback channel and heartbeat, registers
 * hot configuration properties and replaces bad counts with defaults. Any change to the interval
 * or the count removes the registered behavior and registers a new one, and disabling sampling
 * removes it.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.properties.hot.BooleanConfigurationProperty;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.properties.hot.PositiveLongConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.concurrent.atomic.AtomicInteger;

public class SamplingHelper
{
	/**
	 * Starts at zero; initIfNeccessary replaces a non-positive value with 120 seconds.
	 */
	private static long fSamplingIntervalInSeconds;
	/**
	 * Starts at zero; initIfNeccessary replaces a non-positive value with 1.
	 */
	private static int fSamplesPerInterval;
	/**
	 * Volatile because sampling checks read it while updates replace it with a new countdown.
	 */
	private static volatile TimesliceCountdownBehavior fCountdownBehavior;
	private static IntervalHeartbeat fHeartbeat;
	private static IModuleFeedbackChannel fFeedback;
	/**
	 * Handle from the heartbeat, kept so the current behavior can be removed before a new one is
	 * registered.
	 */
	private static IRegisteredBehavior fSamplingBehaviorNode;
	private static volatile boolean fSamplingBehaviorSetInAgentProfileProperties = false;
	private static volatile boolean fInitialize = false;
	private static volatile boolean fSamplingPropertyEnabled = true;
	private static volatile IAgent fAgent;
	
	public static void initIfNeccessary()
	{
		// The flag is set before the work and cleared in the catch, so after a failed attempt the
		// next call tries again.
		if (fInitialize) return;
		
			fInitialize = true;
			try
			{
				if (fAgent == null)
				{
					fAgent = AgentShim.getAgent();
				}
				IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
				IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();
				IndexedProperties indexedProperties = fAgent.IAgent_getIndexedProperties();
				IntervalHeartbeat heartbeat = fAgent.IAgent_getConfigHeartbeat();
				
				fHeartbeat = heartbeat;
				fFeedback = feedback;
				ConfigurationManager configurationManager = fAgent.IAgent_getConfigurationManager();
				if (configurationManager != null)
				{
					defineConfigurationProperties(configurationManager, fAgent.IAgent_getModule(), feedback, localizer);
				} else
				{
					feedback.warn("Sampling properties could not be initialized because the configuration manager was not found");
				}
				

				// Sampling counts as explicitly configured if either key is present in the agent
				// properties; the messages report the current field values.
				if( (indexedProperties.getProperty("introscope.agent.transactiontracer.sampling.perinterval.count") != null) ||
						(indexedProperties.getProperty("introscope.agent.transactiontracer.sampling.interval.seconds") != null))
				{
					fSamplingBehaviorSetInAgentProfileProperties = true;
					fFeedback.info(localizer.IStringLocalizer_getFormattedLocalizedString("Agent_Transaction_Trace_Sampling_Interval_Set_Message", String.valueOf(fSamplingIntervalInSeconds)));
					fFeedback.info(localizer.IStringLocalizer_getFormattedLocalizedString("Agent_Transaction_Trace_Samples_Per_Interval_Set_Message", String.valueOf(fSamplesPerInterval)));
				} else
				{
					fSamplingBehaviorSetInAgentProfileProperties = false;
				}
				// For example, a count of 0 becomes 1 and an interval of -5 becomes 120 seconds.
				if (fSamplesPerInterval <= 0)
				{
					fFeedback.warn("Bad value for introscope.agent.transactiontracer.sampling.perinterval.count, reverting to default");
					fSamplesPerInterval = 1;
				}
				if (fSamplingIntervalInSeconds <= 0)
				{
					fFeedback.warn("Bad value for introscope.agent.transactiontracer.sampling.interval.seconds, reverting to default");
					fSamplingIntervalInSeconds = 120L;
				}
			}  catch (AgentNotAvailableException e)
			{
				fInitialize = false; // failed to initialize, try again later
			}
	}
	
	public static boolean isSamplingSetInAgentProperties()
	{
		return fSamplingBehaviorSetInAgentProfileProperties;
	}
	
	private static void defineConfigurationProperties(ConfigurationManager configManager, Module module,
			IModuleFeedbackChannel feedback, IStringLocalizer localizer)
	{
		// Hot property with default 1; the override applies only positive values, marks sampling
		// as explicitly set and rebuilds the countdown.
		configManager.add(new PositiveIntegerConfigurationProperty("introscope.agent.transactiontracer.sampling.perinterval.count", new Integer(
				1), "Hot_Property_Configuration_Property", feedback, module, localizer)
		{
			@Override
			public void set(Object value)
			{
				int val = ((Integer) value).intValue();
				if (val > 0)
				{
					fSamplingBehaviorSetInAgentProfileProperties = true;
					updateSamplesPerIntervalInternal(((Integer) value).intValue());
				}
			}
		});
		
		// Same pattern for the interval in seconds, with default 120.
		configManager.add(new PositiveLongConfigurationProperty("introscope.agent.transactiontracer.sampling.interval.seconds", new Long(
				120L), "Hot_Property_Configuration_Property", feedback, module, localizer)
		{
			@Override
			public void set(Object value)
			{
				long val = ((Long) value).longValue();
				if (val > 0)
				{
					fSamplingBehaviorSetInAgentProfileProperties = true;
					updateSamplingDurationInternal(((Long) value).longValue());
				}
			}
		});
		
		configManager.add(new BooleanConfigurationProperty("introscope.agent.transactiontracer.sampling.enabled", Boolean.TRUE, feedback, module, localizer)
		{

			@Override
			public void set(Object newValue)
			{
				fSamplingPropertyEnabled = ((Boolean) newValue).booleanValue();
				
				// Setting the property back to true only sets the flag; it does not register a new
				// countdown.
				if (!fSamplingPropertyEnabled)
				{
					stopSampling();
				}
			}
		});


	}
	
	/**
	 * Registers nothing while sampling is disabled. The heartbeat period is the interval in
	 * milliseconds, so 120 seconds gives 120000.
	 */
	private static void createSamplingBehaviorNode()
	{
		if (SamplingHelper.isSamplingEnabled())
		{
			fCountdownBehavior = new TimesliceCountdownBehavior(fSamplesPerInterval);
			fSamplingBehaviorNode = fHeartbeat.addBehavior(fCountdownBehavior, "TT Sampling Per Interval", true, fSamplingIntervalInSeconds * 1000, true);
		}
	}
	
	public static boolean isSamplingEnabled()
	{
		return fSamplingPropertyEnabled;
	}
	
	public static void updateSamplingDuration(long samplingInterval) 
	{
		initIfNeccessary();
		updateSamplingDurationInternal(samplingInterval);
	}
	
	private static void updateSamplingDurationInternal(long samplingInterval) 
	{
		// The assertion flags a bad value, and the if below still ignores non-positive input when
		// assertions do not stop execution.
		Assertion.wilyAssert(samplingInterval > 0);
		if (samplingInterval > 0)
		{
			// The old behavior is removed before a new one is registered, so only the newest
			// countdown is refilled by the heartbeat.
			if (fSamplingBehaviorNode != null)
			{
				fHeartbeat.removeBehavior(fSamplingBehaviorNode);
			}
			fSamplingIntervalInSeconds = samplingInterval;
			createSamplingBehaviorNode();
		}
	}
	
	public static void stopSampling()
	{
		fHeartbeat.removeBehavior(fSamplingBehaviorNode);
	}
	
	public static void updateSamplesPerInterval(int samplesPerInterval) 
	{
		initIfNeccessary();
		updateSamplesPerIntervalInternal(samplesPerInterval);
	}
	
	private static void updateSamplesPerIntervalInternal(int samplesPerInterval)
	{
		Assertion.wilyAssert(samplesPerInterval > 0);
		if (samplesPerInterval > 0)
		{
			if (fSamplingBehaviorNode != null)
			{
				fHeartbeat.removeBehavior(fSamplingBehaviorNode);
			}
			fSamplesPerInterval = samplesPerInterval;
			createSamplingBehaviorNode();
		}
	}
	
	/**
	 * Returns false while sampling is disabled or before any countdown exists; otherwise each call
	 * uses up one sample of the current interval.
	 */
	public static boolean samplingCountdownNotExpired()
	{
		if (isSamplingEnabled() && (fCountdownBehavior != null)) 
		{	
			boolean exp = fCountdownBehavior.hasNotExpired();
			return exp;
		} else
			return false;
	}

	/**
	 * Budget of samples for one interval, shared by the threads that call
	 * samplingCountdownNotExpired.
	 */
	private static final class TimesliceCountdownBehavior implements ITimestampedRunnable
	{
		private AtomicInteger fCountdown = new AtomicInteger();
		private final int fInitialCountdownValue;
		
		public TimesliceCountdownBehavior(int initialValue)
		{
			fInitialCountdownValue = initialValue;
			fCountdown.set(initialValue);
		}
		
		/**
		 * Consumes one sample from the current interval.
		 * @return true while samples remain in this interval
		 */
		public boolean hasNotExpired()
		{
			// The check uses the value before the decrement. With 2 samples, the first two calls
			// see 2 and 1 and return true, and the third sees 0 and returns false. Later calls
			// keep driving the counter below zero until the next reset.
			if (fCountdown.getAndDecrement() > 0)
			{
				return true;
			} else 
			{
				return false;
			}
		}
		
		/**
		 * The heartbeat calls this once per interval and restores the full budget.
		 */
		public void ITimestampedRunnable_execute(long nowInMillis)
		{
			fCountdown.set(fInitialCountdownValue);
		}
	}
	
}
