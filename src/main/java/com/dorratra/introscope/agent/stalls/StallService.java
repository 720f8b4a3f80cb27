/*
 * Starts stall detection as an agent service and keeps it in step with configuration changes.
 * doStartService always registers a configuration listener. The rest of the startup runs only when
 * the enable property (default true) is on and the component tracer reports old mode: it then
 * reads the threshold and resolution, starts the sweeper and adds a stall feature factory to the
 * blame stack administrator. The listener does nothing until that startup has run; after it, a
 * changed threshold swaps in a new factory and a changed resolution reinitializes the sweeper. The
 * agent and factory are kept in static fields that the static nested listener reads.
 */
package com.dorratra.introscope.agent.stalls;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blamestackfeature.IBlameStackFeatureAdministrator;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.util.IConfigurationListener;
import com.dorratra.util.properties.IndexedProperties;

import java.util.Map;

public class StallService extends ASimpleService {
    public static final String StallThresholdKey = "introscope.agent.stalls.thresholdseconds";
    /**
     * The default passed to safeGetPositiveIntProperty for the threshold, in seconds.
     */
    public static final int DefaultStallThresholdInSeconds = 30;

    public static final String StallResolutionKey = "introscope.agent.stalls.resolutionseconds";
    /**
     * The default for the resolution, in seconds; the resolution is converted to milliseconds
     * before it reaches StallSweeper.
     */
    public static final int DefaultStallResolutionInSeconds = 10;

    public static final String StallEnableKey = "introscope.agent.stalls.enable";
    
    /**
     * Static so the static listener class can reach the agent; it is set on each start.
     */
    static private IAgent fAgent;

    private int fStallThreshold;
    private int fStallResolution;

    /**
     * The factory currently added to the administrator; it is replaced whenever the threshold
     * changes.
     */
    static private StallFeatureFactory fStallFeatureFactory;

    /**
     * Gates the listener; it stays false when the feature is disabled or the tracer is not in old
     * mode.
     */
    private boolean fHasServiceStarted = false;
	private IConfigurationListener fListener;

    public StallService() {
        super("Stall Service");
    }

    protected void doStartService(final IAgent agent, Map parameters) throws Exception {
        fAgent = agent;

    	// The listener is added before the enable check, so it exists even when the service does
    	// not start.
    	fListener = new StallConfigurationListener(this);
    	agent.addConfigurationListener(fListener);		
    	
    	boolean enableFeature = agent.IAgent_getIndexedProperties().safeGetBooleanProperty(StallEnableKey, true, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
        if (enableFeature && agent.IAgent_getComponentTracer().isAgentOldMode()) {
	        fStallThreshold = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(StallThresholdKey, DefaultStallThresholdInSeconds, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());
	        fStallResolution = agent.IAgent_getIndexedProperties().safeGetPositiveIntProperty(StallResolutionKey, DefaultStallResolutionInSeconds, agent.IAgent_getModuleFeedback(), agent.IAgent_getStringLocalizer());

	        // Example: the default resolution of 10 seconds starts the sweeper with 10000.
	        StallSweeper.initializeInstance(agent, fStallResolution * 1000);
	
	        agent.IAgent_getModuleFeedback().info("Stall event service: stall threshold of " + fStallThreshold + " seconds");
	        agent.IAgent_getModuleFeedback().info("Stall event service: resolution of " + fStallResolution + " seconds");
	
	        IBlameStackFeatureAdministrator admin = agent.getBlameStackFeatureAdministrator();
	        // The threshold is handed to the factory in seconds, as read.
	        fStallFeatureFactory = new StallFeatureFactory(fStallThreshold);
	        admin.addFeatureFactory(fStallFeatureFactory);

            agent.IAgent_getModuleFeedback().info("Started Stall Service");
            fHasServiceStarted = true;
        }
    }
    
    private static class StallConfigurationListener implements IConfigurationListener {
    	
    	StallService parent;
    	
		public StallConfigurationListener(StallService parent) {
			this.parent = parent;
		}
    	
		public void onChange(IndexedProperties props) {
            // Changes that arrive before a successful start are ignored; this listener never
            // starts the service itself.
            if (parent.fHasServiceStarted)
            {
    	        int stallThreshold = props.safeGetPositiveIntProperty(StallThresholdKey, DefaultStallThresholdInSeconds, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
    	        if(stallThreshold!=parent.fStallThreshold)
    	        {
    		        IBlameStackFeatureAdministrator admin = fAgent.getBlameStackFeatureAdministrator();
    		        // The old factory is removed before the new one is added, so the administrator
    		        // does not keep the factory with the outdated threshold.
    		        admin.removeFeatureFactory(fStallFeatureFactory);
    		        fStallFeatureFactory = new StallFeatureFactory(stallThreshold);
    		        admin.addFeatureFactory(fStallFeatureFactory);
    		        fAgent.IAgent_getModuleFeedback().info("Stall event service has updated stall threshold to " + stallThreshold + " seconds");
            		// Stored after the swap so the next change is compared with the value now in
            		// use.
            		parent.fStallThreshold=stallThreshold;
    	        }
    	        
    	        int stallResolution = props.safeGetPositiveIntProperty(StallResolutionKey, DefaultStallResolutionInSeconds, fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer());
    	        if(stallResolution!=parent.fStallResolution)
    	        {
    	        	// Example: a new resolution of 5 seconds reinitializes the sweeper with 5000.
    	        	StallSweeper.reInitializeInstance(fAgent, stallResolution * 1000);
    		        fAgent.IAgent_getModuleFeedback().info("Stall event service has updated resolution to " + stallResolution + " seconds");
            		parent.fStallResolution = stallResolution;
    	        }
            }
		}
    }
}
