/*
 * Allocates blame stacks that record transaction traces, wrapping each new
 * TransactionRecordingBlameStack in a DuplicateHandlingBlameStack. Each stack gets the filters and
 * the two clamps held at allocation time, plus the shared feedback, localizer, listener and
 * environment. The component count and head filter clamps come from hot configuration properties.
 * Their setters, like setFilters, notify the single registered change listener so it can react to
 * the new settings.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.ACommonAgent;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.DuplicateHandlingBlameStack;
import com.dorratra.introscope.agent.blame.IAllocatorChangeListener;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IBlameStackAllocator;
import com.dorratra.introscope.spec.server.transactiontrace.ITransactionTraceFilter;
import com.dorratra.introscope.stat.blame.BlameStackSnapshotPolicy;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

public class TransactionRecordingBlameStackAllocator implements IBlameStackAllocator
{

	private final IModuleFeedbackChannel fFeedback;
	private final IStringLocalizer fLocalizer;
	private final ITransactionTraceListener fListener;
	private ITransactionTraceFilter[] fFilters;
	private IAllocatorChangeListener fChangeListener;
	/**
	 * Volatile so that a value written by a configuration callback is seen by later allocations
	 * without locking; it stays 0 unless the properties below are registered.
	 */
	private volatile int fComponentCountClamp;
	private volatile int fHeadFilterClamp;
	private final ITransactionEnvironment fTransactionEnv;
	private IAgent fAgent;

	  

	public TransactionRecordingBlameStackAllocator(final IAgent agent, ConfigurationManager configManager,
												   final Module module, final IModuleFeedbackChannel feedback,
												   final IStringLocalizer localizer,
												   final ITransactionTraceListener listener,
												   ITransactionTraceFilter[] filters, final ITransactionEnvironment transactionEnv)
	{
		fAgent = agent;
		fFeedback = feedback;
		fLocalizer = localizer;
		fListener = listener;
		fFilters = filters;
		fChangeListener = null;
		// Must follow the fAgent assignment, because the registration check reads fAgent's class.
		defineConfigurationProperties(configManager, module, feedback, localizer);
		fTransactionEnv = transactionEnv;

	}

	public void setFilters(ITransactionTraceFilter[] filters)
	{
		fFilters = filters;
		notifyListener();
	}

	private void defineConfigurationProperties(ConfigurationManager configManager, Module module,
									   IModuleFeedbackChannel feedback,
									   IStringLocalizer localizer)
	{
		// The clamps are registered only for an ACommonAgent whose old blame configuration
		// property is true; any other agent never registers them.
		if( ACommonAgent.class.isAssignableFrom(fAgent.getClass()) && ((Boolean)((ACommonAgent) fAgent).fAgentBlameConfigurationOldProperty.getValue()).booleanValue() ) {
			configManager.add(
				new PositiveIntegerConfigurationProperty(
					"introscope.agent.transactiontrace.componentCountClamp", new Integer(5000),
					"TT_Component_Count_Limit", feedback, module, localizer)
				{
					@Override
					public void set(Object value)
					{
						// The value arrives as an Integer (default 5000), and only stacks
						// allocated after this call receive the new clamp.
						fComponentCountClamp = ((Integer) value).intValue();
						notifyListener();
					}
				}
			);

			configManager.add(
				new PositiveIntegerConfigurationProperty(
					"introscope.agent.transactiontrace.headFilterClamp", new Integer(30),
					"TT_Head_Filter_Limit", feedback, module, localizer)
				{
					@Override
					public void set(Object value)
					{
						fHeadFilterClamp = ((Integer) value).intValue();
						notifyListener();
					}
				}
			);
		
		}
	}

	public IBlameStack allocateBlameStack(BlameStackSnapshotPolicy policy)
	{
		// Clamps are copied by value and the filter array by reference, so later setFilters or
		// property changes do not reach stacks already allocated.
		return new DuplicateHandlingBlameStack(new TransactionRecordingBlameStack(fFeedback, fLocalizer, fListener,
			fFilters, fComponentCountClamp, fHeadFilterClamp, fTransactionEnv));
	}

	/**
	* Gives access to the current filter list
	*/
	ITransactionTraceFilter[] debug_getFilters()
	{
		return fFilters;
	}

	/**
	 * Synchronized on the same monitor as addAllocatorChangeListener, so the listener read here
	 * matches the latest registration.
	 */
	private synchronized void notifyListener()
	{
		if (fChangeListener != null)
		{
			fChangeListener.allocatorChanged(this);
		}
	}

	public void addAllocatorChangeListener(IAllocatorChangeListener listener)
	{
		synchronized (this)
		{
			// A second registration is reported as an assertion failure.
			if (fChangeListener != null)
			{
				//only support changes to one listener
				Assertion.wilyFail("Error: only one listener currently supported");
			}
			fChangeListener = listener;
		}
	}
}
