/*
 * Turns the error-snapshot settings into static state that the tracers read: an enable flag and a
 * compiled ignore list. doStartService records the agent and whether its component tracer is in
 * old mode, builds the ignore list, sets the enable state, marks the service started and only then
 * registers a listener. On each later configuration change the listener repeats those two steps.
 * In old mode the first status update also creates an ErrorSnapshotFeatureFactory and registers it
 * with the blame-stack feature administrator. shouldIgnore and flagErrorInManagedApplication are
 * static, so tracers call them without holding the service.
 */
package com.dorratra.introscope.agent.errors;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.Glob;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.ArrayList;
import java.util.Map;

public class ErrorReportingService extends ASimpleService
{
	// Properties used.

	public final static String EnabledKey = "introscope.agent.errorsnapshots.enable";
	public final static String ThrottleKey = "introscope.agent.errorsnapshots.throttle";
	public final static int DefaultThrottle = 10;
	public final static String IgnoreKeyPrefix = "introscope.agent.errorsnapshots.ignore";

	/**
	 * Static so that shouldIgnore needs no instance. configureIgnores replaces it as a whole
	 * array, and it starts empty, so shouldIgnore returns false until a list is configured.
	 */
	private static Glob[] IgnoreGlobs = new Glob[0];

	// Service fields.
	
	private IAgent fAgent;

	private ErrorSnapshotFeatureFactory fErrorSnapshotFeatureFactory;
	private boolean fHasServiceStarted = false;
	/**
	 * Captured once at start and never refreshed, so it decides whether the snapshot factory is
	 * created.
	 */
	private boolean fIsAgentInOldConfig = false;

	// Snapshot collection status.
	
	public static boolean fIsSnapshotEnabled = false;
	
	// Ignore list.

	private String[] fIgnoreGlobPatterns = new String[0];
	
	// Configuration listener.
	
	private IConfigurationListener fListener;
	
	// Constructors.
	
	public ErrorReportingService()
	{
		super("Error Reporting");
	}

	protected void doStartService(IAgent agent, Map parameters) throws Exception
	{
		fAgent = agent;
		ComponentTracer componentTracer = agent.IAgent_getComponentTracer();
		fIsAgentInOldConfig = componentTracer.isAgentOldMode();
		
		// configure the ignore list
		configureIgnores(agent.IAgent_getIndexedProperties());
        
		// set up the status of error reporting
		updateSnapshotCollectionStatus(agent.IAgent_getIndexedProperties());
		
		agent.IAgent_getModuleFeedback().info("Started Error Reporting service");
		// Set before the listener is registered; the listener ignores changes while this is false.
		this.fHasServiceStarted = true;
		
		// Add the properties callback
		this.fListener = new ErrorIgnoresConfigurationListener( this );
		// Registered last, so a change can't reapply settings before the initial configuration has
		// run.
		agent.addConfigurationListener( fListener );
	}
	
	private void updateSnapshotCollectionStatus(IndexedProperties props)
	{
		// true is passed as the default, so an absent key leaves collection enabled.
		boolean newState = props.safeGetBooleanProperty(EnabledKey, true, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());

		// This runs on every configuration change; the null check keeps the factory created and
		// registered at most once.
		if((fIsAgentInOldConfig) && (fErrorSnapshotFeatureFactory == null))
		{
			fErrorSnapshotFeatureFactory = new ErrorSnapshotFeatureFactory(fAgent);
			fAgent.getBlameStackFeatureAdministrator().addFeatureFactory(fErrorSnapshotFeatureFactory);
		}

		// Logs only on a real transition; a change that leaves the value the same stays silent.
		if(fIsSnapshotEnabled != newState)
		{
			fIsSnapshotEnabled = newState;
			if (!fIsSnapshotEnabled)
			{
				fAgent.IAgent_getModuleFeedback().info("Error snapshot collection has been disabled");
			}
			else
			{
				fAgent.IAgent_getModuleFeedback().info("Error snapshot collection has been enabled");
			}
		}

	}
	
	private void configureIgnores(IndexedProperties props)
	{
		String[] globPatterns = props.getAndCondenseAllTrimmedIndexedProperties(IgnoreKeyPrefix);
		// A null result is treated as an empty list, so clearing every ignore key disables
		// ignoring.
		if (globPatterns == null)
		{
			globPatterns = new String[0];
		}
		ArrayList globsList = new ArrayList();
		
		// test to see if they're the same (strategy: length or inspection)
		if (fIgnoreGlobPatterns.length != globPatterns.length)
		{
			// lengths differ
			fIgnoreGlobPatterns = globPatterns;
			// Lengths differ, so the whole list is rebuilt. For example, old ["*timeout*"] and new
			// [] skip this loop, log that nothing is ignored and leave IgnoreGlobs empty.
			for (int i = 0; i < globPatterns.length; i++)
			{
				globsList.add(new Glob(globPatterns[i]));
				fAgent.IAgent_getModuleFeedback().info("Configured error reporting to ignore errors matching " + globPatterns[i]);
			}
			if (globPatterns.length == 0)
			{
				fAgent.IAgent_getModuleFeedback().info("Configured error reporting to not ignore any errors. Ignore list was disabled");
			}
			IgnoreGlobs = (Glob[])globsList.toArray(new Glob[globsList.size()]);
		}
		else
		{
			// Same length: patterns are compared in order, so the same patterns in a new order
			// count as a change. The first mismatch rebuilds the whole list and breaks. When both
			// lists are empty nothing runs and the state is kept.
			for (int i = 0; i < fIgnoreGlobPatterns.length; i++)
			{
				if (!fIgnoreGlobPatterns[i].equals(globPatterns[i]))
				{
					fIgnoreGlobPatterns = globPatterns;
					for (int j = 0; j < globPatterns.length; j++)
					{
						globsList.add(new Glob(globPatterns[j]));
						fAgent.IAgent_getModuleFeedback().info("Configured error reporting to ignore errors matching " + globPatterns[j]);
					}
					IgnoreGlobs = (Glob[])globsList.toArray(new Glob[globsList.size()]);
					break;
				}
			}
		}
	}
	
	public static boolean shouldIgnore(String errorMessage)
	{
		// Linear scan that stops at the first matching glob.
		for (int i = 0; i < IgnoreGlobs.length; i++)
		{
			if (IgnoreGlobs[i].matches(errorMessage))
			{
				return true;
			}
		}
		return false;
	}
	
	public static boolean flagErrorInManagedApplication(String errorMessage)
	{
		// Routing to the old-mode feature or the "ErrorFeature" fallback happens in the factory.
		return ErrorSnapshotFeatureFactory.flagErrorInManagedApplication(errorMessage);
	}

	/*
	 * Reapplies the ignore list and snapshot status when the configuration
	 * changes, once the service has started.
	 */
	private static class ErrorIgnoresConfigurationListener
	  implements IConfigurationListener
	{
		ErrorReportingService parent;
		
		public ErrorIgnoresConfigurationListener( ErrorReportingService parent )
		{
			this.parent = parent;
		}
		
		public void onChange( IndexedProperties props )
		{
			// Changes that arrive before doStartService finishes are dropped; the start path reads
			// the properties itself.
			if  (parent.fHasServiceStarted)
			{
				// The ignore list is refreshed before the enable flag, matching the order used at
				// start.
				parent.configureIgnores(props);
				parent.updateSnapshotCollectionStatus(props);
			}
		}
	}
}
