/*
 * Decides, tracer by tracer, whether to skip reporting by running a shared counter through a ramp:
 * full reporting first, then a rising skip rate, then a fixed one-in-max-rate. The settings and
 * the counter are static, so every helper instance shares them. The constructor registers hot
 * configuration properties whose setters overwrite the settings and zero the counter. It also
 * reads and writes a skip flag on stacks that implement ISamplingStack.
 */
package com.dorratra.introscope.agent.blame;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public final class TracerSamplingHelper
{
	private IAgent	fAgent;
	
	//////////////////////////////////////////////////////////////////
	//  Tracer block sampling
	//////////////////////////////////////////////////////////////////
	private static final String kSamplingMaxRateProperty = "introscope.agent.tracer.sampling.maxrate";
	private static final String kSamplingInitialPeriodProperty = "introscope.agent.tracer.sampling.initial.period";
	private static final String kSamplingResetPeriodProperty = "introscope.agent.tracer.sampling.reset.period";
	// if rate is 10, then only 1 in 10 tracers will report data
	private static final int kSamplingMaxRateDefault = 10;
	// the first InitialPeriod tracers of a block will always report 
	private static final int kSamplingInitialPeriodDefault = 100;
	// to avoid overflow, reset the counter every resetPeriod tracers
	private static final int kSamplingResetPeriodDefault = 10000;

	/**
	 * Written by the property setters registered in the constructor and read on every counter
	 * check.
	 */
	private static volatile int sSamplingMaxRate = kSamplingMaxRateDefault;
	private static volatile int sSamplingInitialPeriod = kSamplingInitialPeriodDefault;
	private static volatile int sSamplingResetPeriod = kSamplingResetPeriodDefault;

	private static volatile int sSamplingCounter = 0;
	
	private Module fModule;
	private IModuleFeedbackChannel fFeedback;
	
	public TracerSamplingHelper( final IAgent agent)
	{
		fAgent		= agent;
		
		ConfigurationManager cm = fAgent.IAgent_getConfigurationManager();
		fFeedback = fAgent.IAgent_getModuleFeedback();
		fModule = fAgent.IAgent_getModule();
		IStringLocalizer localizer = fAgent.IAgent_getStringLocalizer();

		// Each setter zeroes the counter, so a changed setting restarts the ramp from full
		// reporting.
		cm.add( new PositiveIntegerConfigurationProperty( kSamplingMaxRateProperty, new Integer(kSamplingMaxRateDefault), fFeedback, fModule, localizer )
		{
			public void set( final Object value )
			{
				sSamplingMaxRate = ((Integer) value).intValue();
				sSamplingCounter = 0;
			}
		}); 
		cm.add( new PositiveIntegerConfigurationProperty( kSamplingInitialPeriodProperty, 
															new Integer(kSamplingInitialPeriodDefault), fFeedback, fModule, localizer )
		{
			public void set( final Object value )
			{
				sSamplingInitialPeriod = ((Integer) value).intValue();
				sSamplingCounter = 0;
			}
		}); 
		cm.add( new PositiveIntegerConfigurationProperty( kSamplingResetPeriodProperty, new Integer(kSamplingResetPeriodDefault), fFeedback, fModule, localizer  )
		{
			public void set( final Object value )
			{
				sSamplingResetPeriod = ((Integer) value).intValue();
				sSamplingCounter = 0;
			}
		}); 
	}

	/**
	 * Stacks without sampling support are never marked as skipped.
	 */
	public boolean getSamplingSkipFlag( final IBlameStack stack)	
	{		 
		if (stack instanceof ISamplingStack )
		{
			ISamplingStack ss = (ISamplingStack)stack;
			return ss.getSetSamplingSkipFlag();
		}
		else
		{
		    return false;
		}
	}
	
	/**
	 * Ignored for stacks that do not implement ISamplingStack.
	 */
	public void setSamplingSkipFlag( final IBlameStack stack, boolean flag)
	{
		if (stack instanceof ISamplingStack )
		{
			ISamplingStack ss = (ISamplingStack)stack;
			ss.setSetSamplingSkipFlag(flag);
		}
	}

	/**
	 * Returns true when this tracer should be skipped. With the defaults (initial 100, max 10),
	 * counts 1 to 100 all report. At 150 the rate is 10*50/100 = 5 and 150 is a multiple, so it
	 * reports, while 151 at rate 5 is skipped. Past 200 only multiples of 10 report.
	 */
	public boolean checkSamplingCounter()
	{
		if (sSamplingMaxRate == 0)
		    return false; // used for disabling tracer sampling
		// check to determine if we should sample this tracer
		int samplingRate = 1;
		// The check runs before the increment, so the counter reaches resetPeriod + 1 and the call
		// after that restarts at 1, reopening the full-reporting phase.
		if (sSamplingCounter > sSamplingResetPeriod)
		{
			// reset the counter to avoid integer overflow
			sSamplingCounter = 0;
		}
		sSamplingCounter++;
		if (sSamplingCounter <= sSamplingInitialPeriod)
		{
			samplingRate = 1;
		}
		else if (sSamplingCounter <= (2 * sSamplingInitialPeriod))
		{
			// we're somewhere in between...
			// use our rate based on where we are between sSamplingInitialPeriod*2 and sSamplingInitialPeriod
			// linear rate = maxrate * (counter - initial period) / initial period
			samplingRate = (sSamplingMaxRate * (sSamplingCounter - sSamplingInitialPeriod)) / sSamplingInitialPeriod;
			// Early in the ramp the integer division yields 0, e.g. 10*5/100 at count 105;
			// clamping to 1 keeps the modulo below defined and reports every tracer.
			if (samplingRate < 1)
			{
				samplingRate = 1;
			}
		}
		else
		{
			// Because of the early return, the max rate here is nonzero, so the modulo never
			// divides by zero; an initial period of 0 also lands here and bypasses the ramp
			// division.
			samplingRate = sSamplingMaxRate;
		}

		if ((sSamplingCounter % samplingRate) != 0)
		{
		    // if it doesn't divide evenly, we aren't sampling this tracer
		    return true;
		}
		
		// Logged only for tracers that will report.
		if (fFeedback.isDebugEnabled(fModule))
		{
			fFeedback.debug(fModule, "Tracer Sampling Counter is " + sSamplingCounter + ", current rate is " + samplingRate);
		}
		
		return false;
	}

	public void resetSamplingCounter()
	{
		sSamplingCounter = 0;
	}
	
	/////////////////////////////////////////////////////////////////////////////////////
	//  InvocationData wrapper  //
	/////////////////////////////////////////////////////////////////////////////////////
	public boolean setSamplingTracer(final InvocationData data, int tracerIndex)
	{
		return data.setSamplingTracer(tracerIndex);
	}

}
