/*
 * Keeps one shared instance that decides how hard to throttle error snapshots. Each snapshot is
 * counted in an interval counter driven by the agent's common heartbeat, together with its
 * component total, and the throttle state compares the component count with a budget scaled by
 * snapshot count. initialize must run before counting or throttling do anything; until then the
 * state is 5 and counting is skipped. The per-snapshot and total component limits are registered
 * as hot configuration properties whose set callbacks update this instance.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Clamping on Intelligent Instrumentation error snapshot submission.
 * To control how often and verbose error snapshots are submitted to the
 * Enterprise Manager.
 *
 * <p>To examine relationship between Intelligent Instrumentation error snapshot submission
 * and the number of transactions submitted, we gather and maintain counters for number of
 * transactions and error snapshots sent in each free running fixed interval.
 *
 * <p>This class works in combination with HighPerformanceIntelligentFilter that is an IAgent plug-in, and gets hooked to the
 * HighPerformanceIntelligentFilter. It provides feedback to the agent with regard to transaction trace and error snapshot
 * submission recommendations.
 *
 */
public class HighPerformanceIntelligentErrorSnapshotFilter
{
    // Max number of error snapshots we want to see in every (common) interval
    public static String kErrorSnapshotClampKey = "introscope.agent.errorsnapshots.throttle";	
    /**
     * Defaults used until the configuration properties push values through their set callbacks.
     */
    public static int kIntelligentInstrumentationErrorComponentSingleMax_default = 500;
    public static String kIntelligentInstrumentationErrorComponentSingleMaxKey = "introscope.agent.deep.instrumentation.error.componentcount.single.max";
    public static String kIntelligentInstrumentationErrorComponentSingleMaxDesp = "IntelligentInstrumentationErrorComponentCountSingleMax";
    
	public static int kIntelligentInstrumentationErrorComponentTotalMax_default = 5000;
	public static String kIntelligentInstrumentationErrorComponentTotalMaxKey = "introscope.agent.deep.instrumentation.error.componentcount.total.max";
    public static String kIntelligentInstrumentationErrorComponentTotalMaxDesp = "IntelligentInstrumentationErrorComponentCountTotalMax";
    
    /**
     * Eagerly created singleton; the private constructor means getInstance is the only way to
     * reach it.
     */
    private static final HighPerformanceIntelligentErrorSnapshotFilter fErrorFilter = new HighPerformanceIntelligentErrorSnapshotFilter();
    private boolean fInitialized = false;
    private int fErrorComponentCountSingleMax = HighPerformanceIntelligentErrorSnapshotFilter.kIntelligentInstrumentationErrorComponentSingleMax_default;
	private int fErrorComponentCountTotalMax = HighPerformanceIntelligentErrorSnapshotFilter.kIntelligentInstrumentationErrorComponentTotalMax_default;
	/**
	 * Snapshots allowed per interval. It is read from the agent's indexed properties at
	 * initialization, and a value of zero or less forces state 7.
	 */
	private int fErrorCountClamp = 10;
	private HighPerformanceIntelligentIntervalCounter fIntervalCounter = null;

    private HighPerformanceIntelligentErrorSnapshotFilter() {    	
    }
    
    public static HighPerformanceIntelligentErrorSnapshotFilter getInstance() {
        return fErrorFilter;
    }

    /**
     * A null agent is ignored, and a second call after success does nothing, so properties and the
     * counter are created once.
     */
    public void initialize(IAgent agent) {    	
        if (agent == null) {
            return;
        }
        if (fInitialized) {
            return;
        }
        
        fErrorCountClamp = agent.IAgent_getIndexedProperties().getIntProperty(kErrorSnapshotClampKey);
               
        createComponentCountConfigParameters(agent);
        // The counter is tied to the agent's common heartbeat, which drives the free-running
        // intervals the counts refer to.
        fIntervalCounter = new HighPerformanceIntelligentIntervalCounter("Error Snapshot", agent.IAgent_getCommonHeartbeat());
        fInitialized = true;
    }
    
	/**
	 * Adds one snapshot and its component total to the current interval. The agent and root
	 * arguments are not used, and before initialization nothing is counted.
	 */
	public void updateErrorCounter(IAgent agent, TransactionComponentData root, int totalComponents) {
		if (fIntervalCounter != null) {
			fIntervalCounter.increaseCounter(1, totalComponents);
		}
    }
	
	// throttle states: 5 = no throttling, 6 = reduce II, 7 = disable II
	public int getErrorSnapshotThrottleState() {
		// fIntervalCounter is null until initialize runs, so this guard keeps the throttle at 5.
		if (!isInitialized()) {
			return 5;
		}
		// Checked before the division below, so a clamp of 0 or less returns 7 and never divides
		// by it.
		if (fErrorCountClamp <= 0) {
			return 7;
		}

		int throttleState = 5;
		int[] counts = fIntervalCounter.getCurrentCounts();
		int transactionCount = counts[0];
		int componentCount = counts[1];

		// when ((transactionCount / fErrorCountClamp) * fErrorComponentCountTotalMax) >= componentCount: throttle state == none;
		// when (componentCount <= ((transactionCount + 0.5) / fErrorCountClamp) * fErrorComponentCountTotalMax): throttle state == reduceII;
		// otherwise: throttle state == disableII;
		double expectedComponents = (1.0 * transactionCount * fErrorComponentCountTotalMax) / fErrorCountClamp;
		double extraComponents = (((double) transactionCount) + 0.5) * fErrorComponentCountTotalMax / fErrorCountClamp;

		String stateMessage = " ";

		// The budget scales the total max by snapshots per clamp. With clamp 10, total max 5000
		// and 4 snapshots, expected is 2000 and extra (4.5 snapshots) is 2250. Then 2000
		// components gives 5, 2200 gives 6 and 3000 gives 7.
		if (componentCount <= expectedComponents) {
			throttleState = 5;
			stateMessage = "ErrorSnapshotThrottleState_None"; 
		} else if (componentCount <= extraComponents) {
			throttleState = 6; 
			stateMessage = "ErrorSnapshotThrottleState_ReduceII"; 
		} else {
			throttleState = 7; 
			stateMessage = "ErrorSnapshotThrottleState_DisableII";
		}

		// The agent comes from HighPerformanceIntelligentFilter, and logging happens only when it
		// exists and debug output is on.
		IAgent agent = HighPerformanceIntelligentFilter.getAgent();
		if ( agent != null && agent.IAgent_getModuleFeedback().isDebugEnabled()) {

			agent.IAgent_getModuleFeedback().debug("Intelligent Error Snapshot Throttle state: "
							+ stateMessage + " snapshots: " + transactionCount + " components: " + componentCount);
		}
		return throttleState;
	}
    
	public int getSingleErrorSnapshotComponentsMax() {
        return fErrorComponentCountSingleMax;
    }

    public boolean isInitialized() {
        return fInitialized;
    }    

	public void setComponentCountSingleMax(int inValue) {
        this.fErrorComponentCountSingleMax = inValue;
    }
    
    
    public void setComponentCountTotalMax(int inValue) {
        this.fErrorComponentCountTotalMax = inValue;
    }      
    
    /**
     * Registers both component limits with the agent's configuration manager. Each property
     * validates a new value and writes it into this instance through the matching setter.
     */
    private void createComponentCountConfigParameters(final IAgent agent) {
		final ConfigurationManager configurationManager = agent.IAgent_getConfigurationManager();
		Module module = agent.IAgent_getModule();
		IModuleFeedbackChannel feedback = agent.IAgent_getModuleFeedback();
		final IStringLocalizer localizer = agent.IAgent_getStringLocalizer();
		
		PositiveIntegerConfigurationProperty componentsSingleMaxProperty = new PositiveIntegerConfigurationProperty(
				kIntelligentInstrumentationErrorComponentSingleMaxKey,
				new Integer(kIntelligentInstrumentationErrorComponentSingleMax_default),
				kIntelligentInstrumentationErrorComponentSingleMaxDesp, null, true, false,
				feedback, module, localizer) {
			// Null is rejected only once the filter is initialized. A negative value is rejected
			// only when the property already holds a value, and both cases throw with a localized
			// message.
			public boolean validate(Object value) {
				if (value == null && isInitialized()) {
					throw new IllegalArgumentException(this.getLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Missing_II_ComponentCount_Single_Max", toString(value)));
				}
				if (value!=null && getValue() != null && ((Integer)value).intValue() < 0) {
					throw new IllegalArgumentException(this.getLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Invalid_II_ComponentCount_Single_Max", toString(value)));
				}				
				return true;
			}
			
			// Pushes the accepted value into the per-snapshot limit returned by
			// getSingleErrorSnapshotComponentsMax.
			public void set(Object value) {
				HighPerformanceIntelligentErrorSnapshotFilter.this.setComponentCountSingleMax(((Integer)value).intValue());				
			}
		};
		configurationManager.add(componentsSingleMaxProperty, true);
		
		PositiveIntegerConfigurationProperty componentsTotalMaxProperty = new PositiveIntegerConfigurationProperty(
				kIntelligentInstrumentationErrorComponentTotalMaxKey,
				new Integer(kIntelligentInstrumentationErrorComponentTotalMax_default),
				kIntelligentInstrumentationErrorComponentTotalMaxDesp, null, true, false,
				feedback, module, localizer) {
			// Same rules as the per-snapshot property, using the total-limit message keys.
			public boolean validate(Object value) {
				if (value == null && isInitialized()) {
					throw new IllegalArgumentException(this.getLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Missing_II_ComponentCount_Total_Max", toString(value)));
				}
				if (value!=null && getValue() != null &&  ((Integer)value).intValue() < 0) {
					throw new IllegalArgumentException(this.getLocalizer().IStringLocalizer_getFormattedLocalizedString(
							"Invalid_II_ComponentCount_Total_Max", toString(value)));
				}				
				return true;
			}
			
			public void set(Object value) {
				HighPerformanceIntelligentErrorSnapshotFilter.this.setComponentCountTotalMax(((Integer)value).intValue());				
			}
		};
		configurationManager.add(componentsTotalMaxProperty, true);
	}
}
