/*
 * Process-wide singleton that judges, from counts kept in an interval counter, whether a
 * transaction trace is taken, throttled or dropped, and that holds limits which can change while
 * the agent runs. initialize reads the trace clamp and registers four hot configuration properties
 * whose set callbacks write into this object's fields. It then creates the interval counter on the
 * agent's common heartbeat. updateTransactionCounter feeds that counter, and
 * getTransactionTraceThrottleState compares its current counts with a share of the total component
 * cap pro-rated by the clamp. Until initialize succeeds, updates are ignored and every trace is
 * taken.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.PositiveIntegerConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

public class HighPerformanceIntelligentTransactionTraceFilter
{
    /**
     * Read once in initialize to set the clamp; unlike the keys below, it is not registered as a
     * hot property.
     */
    public static String kTransactionTraceClampKey = "introscope.agent.ttClamp";

    /**
     * With Integer.MAX_VALUE as the default, the single and total component caps start at the
     * largest int until a property sets them.
     */
    public static int kIntelligentInstrumentationComponentSingleMax_default = Integer.MAX_VALUE;
    public static String kIntelligentInstrumentationComponentSingleMaxKey = "introscope.agent.deep.instrumentation.transaction.componentcount.single.max";
    public static String kIntelligentInstrumentationComponentSingleMaxDesp = "IntelligentInstrumentationComponentCountSingleMax";

    public static int kIntelligentInstrumentationComponentTotalMax_default = Integer.MAX_VALUE;
    public static String kIntelligentInstrumentationComponentTotalMaxKey = "introscope.agent.deep.instrumentation.transaction.componentcount.total.max";
    public static String kIntelligentInstrumentationComponentTotalMaxDesp = "IntelligentInstrumentationComponentCountTotalMax";

    /**
     * Registered as a hot property whose validator requires a value above zero.
     */
    public static int kIntelligentInstrumentationResposeThresholdFactor_default = 10;
    public static String kIntelligentInstrumentationResposeThresholdFactorKey = "introscope.agent.deep.instrumentation.transaction.response.threshold.factor";
    public static String kIntelligentInstrumentationResposeThresholdFactorDesp = "IntelligentInstrumentationTransactionResponseThresholdFactor";

    /**
     * Registered as a hot property whose validator requires a value above zero.
     */
    public static int kIntelligentInstrumentationMaxTransactionDepth_default = 800;
    public static String kIntelligentInstrumentationMaxTTDepthDesp = "IntelligentInstrumentationTransactionMaxTransactionDepth";
    public static String kIntelligentInstrumentationMaxTTDepthKey = "introscope.agent.deep.transaction.max.depth";
    
    /**
     * Built eagerly when the class loads, so getInstance never returns null; the private
     * constructor keeps it the only instance.
     */
    private static final HighPerformanceIntelligentTransactionTraceFilter fTTFilter = new HighPerformanceIntelligentTransactionTraceFilter();
    private boolean fInitialized = false;

    private int fComponentCountSingleMax = kIntelligentInstrumentationComponentSingleMax_default;
    private int fComponentCountTotalMax = kIntelligentInstrumentationComponentTotalMax_default;
    /**
     * Holds 200 only until initialize overwrites it from the agent's indexed properties.
     */
    private int fTransactionCountClamp = 200;
    private int fResponseThresholdFactor = kIntelligentInstrumentationResposeThresholdFactor_default;
    private int fMaxTransactionDepth = kIntelligentInstrumentationMaxTransactionDepth_default;
    
    /**
     * Stays null until initialize runs; both updateTransactionCounter and
     * getTransactionTraceThrottleState depend on it.
     */
    private HighPerformanceIntelligentIntervalCounter fIntervalCounter = null;
    
    private HighPerformanceIntelligentTransactionTraceFilter()
    {
        // disable instantiation
    }
    
    public static HighPerformanceIntelligentTransactionTraceFilter getInstance()
    {
        return fTTFilter;
    }
    
    public int getSingleTransactionTraceComponentsMax()
    {
        return fComponentCountSingleMax;
    }
    
    /**
     * Passes one transaction and its execution count to the interval counter; before initialize
     * creates the counter, the call does nothing.
     */
    public void updateTransactionCounter(final IAgent inAgent, TransactionComponentData root, final int inExecutionCount)
    {
        if (fIntervalCounter != null)
            fIntervalCounter.increaseCounter(1, inExecutionCount);
    }
    
    /**
     * Runs its body at most once. A null agent returns before anything is set, so a later call
     * with a real agent can still initialize.
     */
    public void initialize(final IAgent inAgent)
    {
        if (inAgent == null)
            return;
        if (fInitialized)
            return;

        // assign to fTransactionCountClamp
        fTransactionCountClamp = inAgent.IAgent_getIndexedProperties().getIntProperty(kTransactionTraceClampKey);
        
        // register the hot config properties for the component counts, response threshold factor and max depth
        createComponentCountConfigParameters(inAgent);
        
        fIntervalCounter = new HighPerformanceIntelligentIntervalCounter("Transaction Trace", inAgent.IAgent_getCommonHeartbeat());
        
        // The flag is set last, so any validate call made while the properties above were
        // registered still saw the filter as uninitialized and did not reject a null value.
        fInitialized = true;
    }
    
    // returns 0 to take the trace, 1 to throttle, 2 to drop
    public int getTransactionTraceThrottleState()
    {
        if (!this.isInitialized())
            return 0;

        // Returns before the clamp is used as a divisor, so the ratios below never divide by zero
        // or a negative number.
        if (fTransactionCountClamp <= 0)
            return 2;
        
        int throttleState = 0;
        
        // counts[0] is read as the transaction count and counts[1] as the component count of the
        // current interval.
        int[] counts = fIntervalCounter.getCurrentCounts();
        int transactionCount = counts[0];
        int componentCount = counts[1];

        // The cast makes the product a double, so a cap of Integer.MAX_VALUE cannot overflow int.
        // With clamp 200 and total cap 10000, at 40 transactions expected is 2000 and extra is
        // 40.5*10000/200 = 2025. A component count of 2000 gives 0, 2020 gives 1 and 2100 gives 2.
        double expectedComponents = (double) transactionCount *fComponentCountTotalMax/fTransactionCountClamp;
        double extraComponents = (transactionCount+0.5)*fComponentCountTotalMax/fTransactionCountClamp;
    
        if (componentCount <= expectedComponents)
            throttleState = 0;
        else if (componentCount <= extraComponents) // near at or near the cap. try to even it out
            throttleState = 1;
        else // WAY over the cap. skip until it rolls over.
            throttleState = 2;
        
        return throttleState;
    }
    
    public boolean isInitialized()
    {
        return fInitialized;
    }
    
    
    /**
     * Called from the hot property's set callback after validation; the setter itself checks
     * nothing.
     */
    public void setComponentCountSingleMax(int inValue)
    {
        fComponentCountSingleMax = inValue;
    }


    public void setComponentCountTotalMax(int inValue)
    {
        fComponentCountTotalMax = inValue;
    }
    
    public int getTransactionResponseThresholdFactor()
    {
        return fResponseThresholdFactor;
    }
    
    /**
     * Called from the depth property's set callback; no range check happens here.
     */
    public void setMaxTransactionDepth(int fMaxTransactionDepth)
    {
        this.fMaxTransactionDepth = fMaxTransactionDepth;
    }

    public int getMaxTransactionDepth()
    {
        return fMaxTransactionDepth;
    }

    public void setTransactionResponseThresholdFactor(int inValue)
    {
        fResponseThresholdFactor = inValue;
    }
     
    /**
     * Each of the four properties is an anonymous subclass. Its validate rejects a null value once
     * the filter is initialized, and its set unboxes the Integer into the matching field through a
     * setter. The two component counts accept zero, while the response factor and the depth must
     * be above zero.
     */
    private void createComponentCountConfigParameters(final IAgent inAgent)
    {
        final ConfigurationManager configurationManager = inAgent.IAgent_getConfigurationManager();
        final Module module = inAgent.IAgent_getModule();
        final IModuleFeedbackChannel feedback = inAgent.IAgent_getModuleFeedback();
        final IStringLocalizer localizer = inAgent.IAgent_getStringLocalizer();

        PositiveIntegerConfigurationProperty prop;

        prop = new PositiveIntegerConfigurationProperty(kIntelligentInstrumentationComponentSingleMaxKey, new Integer(kIntelligentInstrumentationComponentSingleMax_default), kIntelligentInstrumentationComponentSingleMaxDesp, null, true, false, feedback, module, localizer)
        {
            public boolean validate(Object inValue)
            {
                if (inValue == null && isInitialized())
                    throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Missing_II_ComponentCount_Single_Max", toString(inValue)));
                // The range check applies only when the property already holds a value, so a
                // negative value is rejected only once a current value exists.
                if (inValue != null && getValue() != null && ((Integer)inValue).intValue() < 0)
                    throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Invalid_II_ComponentCount_Single_Max", toString(inValue)));
                return true;
            }

            public void set(Object inValue)
            {
                // The cast assumes validate has passed a non-null Integer; a null here would throw
                // NullPointerException on unboxing.
                setComponentCountSingleMax(((Integer)inValue).intValue());
            }
        };
        configurationManager.add(prop, true);

        prop = new PositiveIntegerConfigurationProperty(kIntelligentInstrumentationComponentTotalMaxKey, new Integer(kIntelligentInstrumentationComponentTotalMax_default), kIntelligentInstrumentationComponentTotalMaxDesp, null, true, false, feedback, module, localizer)
        {
            public boolean validate(Object inValue)
            {
                if (inValue == null && isInitialized())
                    throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Missing_II_ComponentCount_Total_Max", toString(inValue)));
                if (inValue != null && getValue() != null && ((Integer)inValue).intValue() < 0)
                    throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Invalid_II_ComponentCount_Total_Max", toString(inValue)));
                return true;
            }

            public void set(Object inValue)
            {
                setComponentCountTotalMax(((Integer)inValue).intValue());
            }
        };
        configurationManager.add(prop, true);
        
        prop = new PositiveIntegerConfigurationProperty(kIntelligentInstrumentationResposeThresholdFactorKey, new Integer(kIntelligentInstrumentationResposeThresholdFactor_default), kIntelligentInstrumentationResposeThresholdFactorDesp, null, true, false, feedback, module, localizer)
        {
            public boolean validate(Object inValue)
            {
                if (inValue == null && isInitialized())
                    throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Missing_II_Transaction_Response_Threshold_Factor", toString(inValue)));
                // Uses <= rather than <, so zero is rejected for the factor even though zero is
                // allowed for the component counts.
                if (inValue != null && getValue() != null && ((Integer)inValue).intValue() <= 0)
                    throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Invalid_II_Transaction_Response_Threshold_Factor", toString(inValue)));
                return true;
            }

            public void set(Object inValue)
            {
                setTransactionResponseThresholdFactor(((Integer)inValue).intValue());
            }
        };
        configurationManager.add(prop, true);

        prop = new PositiveIntegerConfigurationProperty(kIntelligentInstrumentationMaxTTDepthKey, new Integer(kIntelligentInstrumentationMaxTransactionDepth_default), kIntelligentInstrumentationMaxTTDepthDesp, null, true, false, feedback, module, localizer)
        {
            public boolean validate(Object inValue)
            {
                if (inValue == null && isInitialized())
                    throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Missing_II_Transaction_Response_Threshold_Factor", toString(inValue)));
                // The depth, like the factor, must be above zero.
                if (inValue != null && getValue() != null && ((Integer)inValue).intValue() <= 0)
                    throw new IllegalArgumentException(getLocalizer().IStringLocalizer_getFormattedLocalizedString("Invalid_II_Transaction_Response_Threshold_Factor", toString(inValue)));
                return true;
            }

            public void set(Object inValue)
            {
                setMaxTransactionDepth(((Integer)inValue).intValue());
            }
        };
        configurationManager.add(prop, true);
    }
}
