package com.dorratra.introscope.agent.trace;

/**
 * This class contains throttle state constants used by Intelligent Instrumentation to control
 * its sampling of frames of interest.
 */
public class KIntelligentInstrumentationThrottleStates
{
    /**
     * Transaction trace throttle state: no reduction of II.
     */
    public static final int kTransactionTraceThrottleState_None = 0;
    /**
     * Transaction trace throttle state: II is reduced.
     */
    public static final int kTransactionTraceThrottleState_ReduceII = 1;
    /**
     * Transaction trace throttle state: II is disabled.
     */
    public static final int kTransactionTraceThrottleState_DisableII = 2;
    
    /**
     * Error snapshot throttle state: no reduction of II.
     */
    public static final int kErrorSnapshotThrottleState_None = 5;
    /**
     * Error snapshot throttle state: II is reduced.
     */
    public static final int kErrorSnapshotThrottleState_ReduceII = 6;
    /**
     * Error snapshot throttle state: II is disabled.
     */
    public static final int kErrorSnapshotThrottleState_DisableII = 7;
}
