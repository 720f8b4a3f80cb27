/*
 * Creates an ErrorSnapshotFeature for each blame stack and remembers the latest one in a
 * ThreadLocal, so static callers on the same thread can reach it. It owns the Throttle handed to
 * new features and rebuilds it when the configured limit changes. The static agent and old-mode
 * flag, set by the constructor or setAgent, route the static flagErrorInManagedApplication. Before
 * any agent is set it returns false. In old mode it applies the ignore list and then uses the
 * current thread's feature. Otherwise it delegates to the feature registered as "ErrorFeature".
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.CommonFeatureHelper;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blamestackfeature.BlameStackFeatureBlameStack;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeature;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureFactory;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

public class ErrorSnapshotFeatureFactory implements IBlameStackFeatureFactory
{
	private Throttle throttle;
	private int fThrottleCount;
	private IAgent fAgent;
	/**
	 * Volatile because they are written by the constructor or setAgent and read by tracers on
	 * other threads.
	 */
	private static volatile IAgent sAgent = null;
	private static volatile boolean sIsAgentInOldConfig;
	private ComponentTracer componentTracer;
	
	private IConfigurationListener fListener;
	
	/**
	 * A map between threads and their error snapshot features.
	 */
	private static ThreadLocal thread2feature = new ThreadLocal();

	public ErrorSnapshotFeatureFactory(IAgent agent)
	{
		this.fAgent = agent;
		// fThrottleCount starts at 0, so with the default limit of 10 this first call builds the
		// throttle.
		this.updateThrottleCount( this.fAgent.IAgent_getIndexedProperties() );
		this.componentTracer = this.fAgent.IAgent_getComponentTracer();
		
		fListener = new IConfigurationListener()
		{
			public void onChange( IndexedProperties newProps )
			{
				updateThrottleCount( newProps );
			}
		};
		
		fAgent.IAgent_getModuleFeedback().trace("the property this.componentTracer.isAgentOldMode() will be set here: "+this.componentTracer.isAgentOldMode());
		sIsAgentInOldConfig = componentTracer.isAgentOldMode();
		sAgent = agent;
		agent.addConfigurationListener( this.fListener );
	}

	public void updateThrottleCount ( IndexedProperties indexedProps )
	{
		int throttleCount = indexedProps.safeGetPositiveIntProperty(ErrorReportingService.ThrottleKey, ErrorReportingService.DefaultThrottle, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
		// A Throttle is rebuilt only when the limit changes. Each new Throttle starts at count 0
		// and registers its own heartbeat behaviour. Features created earlier keep the instance
		// they were given; only newFeature uses the new one.
		if (throttleCount != this.fThrottleCount)
		{
			this.throttle = new Throttle(fAgent.IAgent_getCommonHeartbeat(), fAgent.IAgent_getModuleFeedback(), throttleCount);
			fAgent.IAgent_getModuleFeedback().info("Configured error reporting throttle at " + throttle);
			this.fThrottleCount = throttleCount;
		}
	}

	public IBlameStackFeature newFeature(BlameStackFeatureBlameStack stack)
	{
		ErrorSnapshotFeature errorSnapshotFeature = new ErrorSnapshotFeature(throttle, stack, componentTracer);
		// Overwrites any feature previously recorded for this thread, so the most recently created
		// stack's feature receives flags.
		thread2feature.set(errorSnapshotFeature);
		return errorSnapshotFeature;
	}

	public static boolean flagErrorInManagedApplication(String errorMessage)
	{
		// Before any agent is known, every error is declined.
		if(sAgent == null)
			return false;
		if(sIsAgentInOldConfig)
		{
			if (Log.out.isDebugEnabled())
			{
				Log.out.debug("flagErrorInManagedApplication: " + errorMessage);
			}
			
			// The ignore list is checked only on this old-mode path; the other branch passes every
			// message on.
			if(ErrorReportingService.shouldIgnore(errorMessage))
			{
				// weed out ignorable errors
				return false;
			}
			
			// Never null: without a recorded feature, the NullErrorSnapshotFeature instance is
			// used.
			IErrorSnapshotFeature errorSnapshotFeature = ErrorSnapshotFeatureFactory.getFeatureForCurrentThread();
			return errorSnapshotFeature.flagErrorInManagedApplication(errorMessage);
		} else {
			ILegacyErrorFeature feature = 
					(ILegacyErrorFeature)CommonFeatureHelper.getFeature("ErrorFeature");
			
			return feature.flagErrorInManagedApplication(errorMessage);
		}
	}
	
	public static IErrorSnapshotFeature getFeatureForCurrentThread()
	{
		IErrorSnapshotFeature errorSnapshotFeature =  (IErrorSnapshotFeature) thread2feature.get();
		if (errorSnapshotFeature == null)
		{
			errorSnapshotFeature = NullErrorSnapshotFeature.INSTANCE;
		}
		return errorSnapshotFeature;
	}

	public static void forgetFeatureForCurrentThread()
	{
		// After this call, flags on this thread go to NullErrorSnapshotFeature until newFeature
		// runs again.
		thread2feature.set(null);
	}
	
	public static void setAgent(final IAgent agent)
	{
		sAgent = agent;
		// The old-mode flag is recomputed from the given agent, so later flags follow its current
		// mode.
		sIsAgentInOldConfig = sAgent.IAgent_getComponentTracer().isAgentOldMode();
	}
}
