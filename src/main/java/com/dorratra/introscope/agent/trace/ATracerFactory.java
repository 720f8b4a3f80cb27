/*
 * Turns a probe's name/value configuration into a tracer factory that subclasses build on. The
 * configured constructor reads the "name" parameter and takes the resource from the text before
 * its last colon. It loads an optional name formatter through the agent's tracer administrator,
 * formats the name and resource once against a sample traced object, and picks a result filter.
 * Per invocation, formatParameterizedName and formatParameterizedResource start from those stored
 * strings, run a non-cached custom formatter and then fill "{digit}" placeholders from the
 * InvocationData. The constructor's order matters, because each calculate step reads fields set by
 * the steps before it.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.properties.AttributeListing;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.List;

/**
 * The factory that knows how to create a tracer from the tracer's configuration.
 */
public abstract class ATracerFactory implements ITracerFactory {	
	
	/**
	 * Shared by every factory; initialFormat applies it last, after any cached custom formatter,
	 * so it runs even when no "nameformatter" parameter is set.
	 */
	protected static final ICachedNameFormatter kDefaultFormatter = new DefaultNameFormatter();

		/**
		 * The three result filters hold no state, so one instance of each is shared by all
		 * factories, and calculateResultFilter hands out one of them.
		 */
		private static final AllResultFilter kAllResultFilter = new AllResultFilter();
	private static final NormalCompletionResultFilter kNormalCompletionResultFilter = new NormalCompletionResultFilter ();
	private static final ThrownExceptionResultFilter kThrownExceptionResultFilter = new ThrownExceptionResultFilter ();

	/**
	 * Source of the feedback channel, string localizer, indexed properties and data accumulator
	 * factory, all looked up through it on each call.
	 */
	private final IAgent fAgent;

	/** Name -> Value */
    private final AttributeListing fTracerParameters;
	private final ProbeIdentification fProbeIdentification;
    
    /**
     * Null when there is no "nameformatter" parameter.
     */
    private final INameFormatter fCustomNameFormatter;	
    private final String fName;
    /**
     * Text of the name before its last colon, or null when there is none.
     */
    private final String fResource;
        
    // Pre-calculated values 
    private final boolean fHasParametersInName;
    /**
     * True only for a custom formatter that is not an ICachedNameFormatter; such a formatter runs
     * on each invocation, not once at construction.
     */
    private final boolean fUseFormatter;
    /**
     * True when no step of runtimeFormat applies, so the formatted name never changes between
     * invocations.
     */
    private final boolean fCanUseCaching;
    private final String fFormattedName;
    private final String fFormattedResource;
    
    private final ComponentTracer fComponentTracer;
    
    private final IResultFilter fResultFilter;
    /**
     * Not final because logUsageRequiresParameters sets it at run time, so its error appears at
     * most once per factory.
     */
    private boolean fLoggedUsageRequiresParameters;
    /**
     * 1 for an "SQL" prefix, 2 for a "Soc" prefix; with the configured constructor it stays at the
     * int default 0 otherwise, and the no-argument constructor sets -1.
     */
    private int fAgentComponent;
    /**
     * Created lazily on the first listener added, so null means no listeners.
     */
    private List fMetricNameFormatListeners;    
    
    /**
     * Leaves the factory without configuration: every reference field is null, every flag false
     * and fAgentComponent -1.
     */
    public ATracerFactory (){
    	
    	this.fAgent = null;
	    this.fTracerParameters = null;
		this.fProbeIdentification = null;
	    
	    this.fCustomNameFormatter = null;
	    this.fName = null;
	    this.fResource = null;
	        
	    // Pre-calculated values 
	    this.fHasParametersInName = false;
	    this.fUseFormatter = false;
	    this.fCanUseCaching = false;
	    this.fFormattedName = null;
	    this.fFormattedResource = null;
	    
	    this.fComponentTracer = null;
	    
	    this.fResultFilter = null;
	    this.fAgentComponent=-1;
	    
    	
    }
    
    /**
     * Constructs the factory based on the given parameters for configuration.
     * 
     * @param tracer The agent that should be used when doing tracing operations.
     * 
     * @param tracerParameters The name/value pairs configuring the tracer.
     * 
     * @param probeIdentification The identification of the traced method.
     * 
     * @param sampleTracedObject The sample object that will be used for calculating the "formatted" values in the factory.
     */
    public ATracerFactory(IAgent tracer, AttributeListing tracerParameters, ProbeIdentification probeIdentification, Object sampleTracedObject) {
    	// All three arguments must be non-null before any field is derived from them.
    	Assertion.wilyAssert (tracer != null);
    	Assertion.wilyAssert (tracerParameters != null);
    	Assertion.wilyAssert (probeIdentification != null);
    	this.fAgent = tracer;
        this.fTracerParameters = tracerParameters;
		this.fProbeIdentification = probeIdentification;
        
        // getParameter reads fTracerParameters, so that field must be assigned before this and
        // every later calculate call.
        this.fCustomNameFormatter = calculateNameFormatter (tracer);
        this.fName = getParameter ("name");
        // calculateResource reads fName through getNameParameter, so it must follow the line
        // above.
        this.fResource = calculateResource ();
        
        // Pre-calculated values 
        this.fUseFormatter = calculateUseFormatter ();
        this.fHasParametersInName = calculateHasParametersInName ();
        // Combines the two flags computed just above, so it cannot move ahead of them.
        this.fCanUseCaching = calculateCanUseCaching ();
        // initialFormat reads fCustomNameFormatter, which is set on the line after
        // fTracerParameters.
        this.fFormattedName = calculateFormattedName (sampleTracedObject);
        // Reads fResource, set earlier; a null resource stays null.
        this.fFormattedResource = calculateFormattedResource (sampleTracedObject);
        
        // Fetched once from the agent and cached for getComponentTracer.
        this.fComponentTracer = getAgent ().IAgent_getComponentTracer ();
        
        this.fResultFilter = calculateResultFilter ();
        this.fLoggedUsageRequiresParameters = false;
        
        setAgentComponent (); 
    }
    
    /**
     * Prefix test is case-sensitive: "SQLServer" gives 1, "Socket" gives 2, "sql" or a missing
     * parameter leaves the field unchanged.
     */
    private void setAgentComponent(){
    	
    	String application = getParameter("agentcomponent");
    	if(application != null){
	    	if (application.startsWith("SQL")){
	    		fAgentComponent = 1;
	    	} else if (application.startsWith("Soc")){
	    		fAgentComponent = 2;	
	    	}
    	}
    }  
    
    public final ProbeIdentification getProbeIdentification (){
    	return this.fProbeIdentification;
    }
    
	/**
	 * Returns null without a "nameformatter" parameter; otherwise returns whatever the tracer
	 * administrator loads for that name.
	 */
	private final INameFormatter calculateNameFormatter(IAgent tracer) {
        String formatterName = getParameter ("nameformatter");
        if (formatterName == null) {
            return null;
        }
        return tracer.IAgent_getTracerAdministrator ().loadNameFormatter (formatterName);
    }
    
    /**
     * Matching ignores case, so "NormalCompletion" selects the normal-completion filter; a missing
     * or unrecognised value falls through to the filter that reports everything.
     */
    private final IResultFilter calculateResultFilter() {
        String resultFilterName = getParameter ("resultfilter");
        if (resultFilterName != null) {
        if (resultFilterName.equalsIgnoreCase ("normalcompletion")) {
            return kNormalCompletionResultFilter;
        }
        if (resultFilterName.equalsIgnoreCase ("thrownexception")) {
            return kThrownExceptionResultFilter;
        }
        }
        return kAllResultFilter;
    }
    
    /**
     * Example: name "Backends|DB:Query" has its last colon at index 11, giving "Backends|DB"; a
     * name with no colon, or one whose only colon is at index 0, gives null.
     */
    private final String calculateResource() {
        String tracerName = getNameParameter ();
        if (tracerName == null) {
			return null;
       }
        
        int lastColon = tracerName.lastIndexOf (":");
        if (lastColon > 0) {
            return tracerName.substring (0, lastColon);
        }
        return null;
    }
    
    /**
     * A cached formatter is already applied once in initialFormat, so only a non-cached one needs
     * the per-invocation step.
     */
    private final boolean calculateUseFormatter() {
        INameFormatter formatter = getCustomNameFormatter ();
        if (formatter == null || formatter instanceof ICachedNameFormatter) {
            return false;
        }
        return true;
    }
    
    /**
     * Looks for a "{" directly followed by a digit: "Calls|{0}" gives true, while "{name}" or a
     * "{" as the last character gives false.
     */
    private final boolean calculateHasParametersInName() {
        String nameParameter = getNameParameter ();
        if (nameParameter != null) {
        int offset = nameParameter.indexOf ("{");
        while (offset != -1) {
            if (offset < nameParameter.length () - 1) {
				if (Character.isDigit (nameParameter.charAt (offset + 1))) {
				    return true;
				}
            }
            // Searching from offset + 1 moves past the current brace, so the loop ends once
            // indexOf returns -1.
            offset = nameParameter.indexOf ("{", offset + 1);
        }
        }
        return false;
    }
    
    private final boolean calculateCanUseCaching() {
        return hasParametersInName () == false 
            && shouldUseFormatter () == false;
    }
    
    private final String calculateFormattedName(Object sampleTracedObject) {
        String formattedName = initialFormat (getNameParameter (), sampleTracedObject);
		
        return formattedName;
    }
    
    /**
     * Formatting is skipped when no resource was derived, so the formatted resource is null too.
     */
    private final String calculateFormattedResource (Object sampleTracedObject){
        String formattedResource = null;
        String resourceParameter = getResource ();
        if (resourceParameter != null) {
        	formattedResource = initialFormat (resourceParameter, sampleTracedObject);
        }
        return formattedResource;
    }
    
    /**
     * This is the initial name that comes from this agent.
     * 
     * 1) From custom cached name formatter, if any.
     * 2) From default agent name formatter.
     */
	private final String initialFormat(String originalMetricName, Object sampleTracedObject) {
	        	        
	        // Keeps the latest successful result, so if the cached formatter succeeds but the
	        // default one throws, the cached output is returned.
	        String formattedName = originalMetricName;
	    
	    	try {	
	            INameFormatter formatter = getCustomNameFormatter ();
	            
	            if (formatter != null && formatter instanceof ICachedNameFormatter) {
	                ICachedNameFormatter cachedFormatter = (ICachedNameFormatter) formatter;
	                formattedName = cachedFormatter.ICachedNameFormatter_format (originalMetricName, this.getProbeIdentification(),sampleTracedObject);
	            }
	            formattedName = kDefaultFormatter.ICachedNameFormatter_format (formattedName, this.getProbeIdentification(), sampleTracedObject);
	        }
	        catch (ThreadDeath td) {
	            throw td; // must be re-thrown so the thread can die
	        }
	        catch (Throwable e) {
	        	this.getModuleFeedback().error (this.getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
	        			"Agent_Tracer_Factory_Formatting_Name_Error_Message", 
	                    formattedName, this.getProbeIdentification().getProbeClassName(), 
	                    this.getProbeIdentification().getProbeMethodName(), this.getProbeIdentification().getProbeMethodDescriptor()));
	            this.getModuleFeedback ().verbose (e);
	        }
        
	        return formattedName;
	}
	    
	/**
	 * Runs the custom formatter with per-invocation data; if it throws, the error is logged and
	 * the name passed in is returned unchanged.
	 */
	private final String customFormat(String originalMetricName, InvocationData data) {
        String formattedName = originalMetricName;
        try {
            INameFormatter formatter = getCustomNameFormatter ();
            if (formatter != null) {
            	formattedName = formatter.INameFormatter_format (formattedName, data);
            }
        }
        catch (ThreadDeath td) {
            throw td; // must be re-thrown so the thread can die
        }
        catch (Throwable e) {
            getModuleFeedback().error (getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
                    "Agent_Tracer_Factory_Formatting_Name_Error_Message", 
                    formattedName, getProbeIdentification().getProbeClassName(), 
                    getProbeIdentification().getProbeMethodName(), getProbeIdentification().getProbeMethodDescriptor()));
            getModuleFeedback ().verbose (e);
        }
        
        return formattedName;
    }
    
    /**
     * Matching is exact and case-sensitive: "instance" gives kInstance, "methodname" gives
     * kMethodName, and anything else keeps the default.
     */
    protected final ReentrancyLevel calculateReentrancyLevel(ReentrancyLevel defaultReentrancy) {
        ReentrancyLevel reentrancyLevel = defaultReentrancy;
        String reentrancyParameter = getParameter ("reentrancy");
        if (reentrancyParameter != null) {
        if (reentrancyParameter.equals ("instance")) {
            reentrancyLevel = ReentrancyLevel.kInstance;
        }
        if (reentrancyParameter.equals ("methodname")) {
            reentrancyLevel = ReentrancyLevel.kMethodName;
        }
        }
        return reentrancyLevel;
    }
    
    protected final boolean calculateUseBlame(boolean defaultUseBlame) {
        return calculateBooleanParameter ("useblame", defaultUseBlame);
    }
    
    /**
     * Boolean.valueOf is true only for "true" in any case, so a present value such as "yes" gives
     * false, not the default.
     */
    protected final boolean calculateBooleanParameter(String parameterName, boolean defaultValue) {
        boolean value = defaultValue;
        String parameterValue = getParameter (parameterName);
        if (parameterValue != null) {
            value = Boolean.valueOf (parameterValue).booleanValue ();
        }
        return value;
    }
    
    /**
     * Unlike getIntegerParameter, a non-numeric value here raises NumberFormatException to the
     * caller instead of falling back to the default.
     */
    protected final int calculateIntegerParameter(String parameterName, int defaultValue) {
        int value = defaultValue;
        String parameterValue = getParameter (parameterName);
        if (parameterValue != null) {
            value = Integer.parseInt (parameterValue);
        }
        return value;
    }
           
    protected final IAgent getAgent (){
    	return this.fAgent;
    }    
    
    
    /**
     * These accessors ask the agent on every call instead of caching, unlike the component tracer.
     */
    protected final IModuleFeedbackChannel getModuleFeedback (){
    	return getAgent ().IAgent_getModuleFeedback ();
    }
    
    protected final IStringLocalizer getStringLocalizer (){
    	return getAgent ().IAgent_getStringLocalizer ();
    }
    
    protected final IndexedProperties getIndexedProperties (){
    	return getAgent ().IAgent_getIndexedProperties();
    }
    
	protected final DataAccumulatorFactory getDataAccumulatorFactory(){
		return this.getAgent ().IAgent_getDataAccumulatorFactory ();
	}
    
	protected final ComponentTracer getComponentTracer (){
    	return this.fComponentTracer;
    }
    
	protected final INameFormatter getCustomNameFormatter() {
        return this.fCustomNameFormatter;
    }
    
	protected final String getResource (){
    	return this.fResource;
    }
    
	/**
	 * Callers throughout treat a null result as a parameter that was not configured.
	 */
	public final String getParameter (String key){    
		return this.fTracerParameters.get (key);
	}
    
	public final int getAgentComponent(){
		return this.fAgentComponent;
	}
    
	protected final String getNameParameter() {
        return this.fName;
    }
    
	private final boolean hasParametersInName() {
        return this.fHasParametersInName;
    }
    
    private final boolean shouldUseFormatter() {
        return this.fUseFormatter;
    }
    
	protected final boolean canUseCaching() {
        return this.fCanUseCaching;
    }
    
	public final String getFormattedName() {
        return this.fFormattedName;
    }
    
	public final String getFormattedResource (){
    	return this.fFormattedResource;
    }
	
    /**
     * Order is custom formatter first, then placeholder substitution; when neither flag is set the
     * input comes back unchanged.
     */
    private final String runtimeFormat(String nameParameter, InvocationData data) {
    	    	
	        String customizedName = nameParameter;
	        if (shouldUseFormatter ()) {
	            customizedName = customFormat (customizedName, data);
	        }
	        if (this.hasParametersInName()) {
	        	customizedName = data.formatWithParameters (customizedName);
	        }
	        return customizedName;
    }
    
    /**
     * Performs the runtime formatting of the pre-formatted name.
     *    
     * This value constructed in this order:
     * 1) The custom name formatter is applied, if it is not a cached one.
     * 2) All {#}'s are replaced with correct values.
     */
    protected final String formatParameterizedName(InvocationData data) {
        // Starts from the name already passed through any cached formatter and the default
        // formatter at construction.
        return runtimeFormat (getFormattedName (), data);
    }
    
    protected final String formatParameterizedResource(InvocationData data) {
        return runtimeFormat (getFormattedResource (), data);
    }
    
    
    /**
     * An empty or non-numeric value yields the default; for example "abc" logs a debug message
     * naming the parameter and probe, then returns defaultValue.
     */
    protected final int getIntegerParameter(String parameterName, int defaultValue) {
        int integerValue = defaultValue;
        String parameterValue = getParameter (parameterName);
        if (parameterValue != null && !parameterValue.equals ("")) {
            try {
                integerValue = Integer.parseInt (parameterValue);
            }
            catch (NumberFormatException e) {
                getModuleFeedback().debug (getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
                        "Agent_Tracer_Factory_Tracer_Expected_Integer_Parameter_Error_Message", 
                        new String[] { 
                                parameterName,
                                parameterValue,
                                getClass ().getName (), 
                                getProbeIdentification().getProbeClassName(), 
                                getProbeIdentification().getProbeMethodName(),
                                getProbeIdentification().getProbeMethodDescriptor()
                        }));
                integerValue = defaultValue;
            }
        }
        return integerValue;
    }
    
    /**
     * Passes this factory so a filter can call logUsageRequiresParameters when the invocation
     * lacks a method result.
     */
    protected final boolean invocationPassesResultFilter(InvocationData data) {
        return this.fResultFilter.IResultFilter_shouldReportResult (this, data);
    }
    
    private final void logUsageRequiresParameters() {
        if (!this.fLoggedUsageRequiresParameters) {
            this.fLoggedUsageRequiresParameters = true;
            getModuleFeedback().error (getStringLocalizer ().IStringLocalizer_getFormattedLocalizedString (
                    "Agent_Tracer_Factory_Tracer_Requires_Parameters_Error_Message", 
                    getClass ().getName (), getProbeIdentification().getProbeClassName(), 
                    getProbeIdentification().getProbeMethodName(), getProbeIdentification().getProbeMethodDescriptor()));
        }
    }    

    /**
     * Reports every invocation regardless of outcome.
     */
    private static final class AllResultFilter implements IResultFilter {
		public final boolean IResultFilter_shouldReportResult (ATracerFactory factory, InvocationData data) {
			return true;
		}
    }
   
    private interface IResultFilter {
		boolean IResultFilter_shouldReportResult (ATracerFactory factory, InvocationData data);
    }

    /**
     * Reports only invocations that have a method result and threw no exception; without a result
     * it logs once and suppresses reporting.
     */
    private static final class NormalCompletionResultFilter implements IResultFilter {
		public final boolean IResultFilter_shouldReportResult (ATracerFactory factory, InvocationData data) {
			if (data.hasMethodResultAvailable ()) {
				return !data.hasInvocationThrownException ();
			}
			factory.logUsageRequiresParameters ();
			return false;
		}
    }

    /**
     * Mirror of the normal-completion filter: reports only invocations that threw, and logs once
     * and suppresses when no result is available.
     */
    private static final class ThrownExceptionResultFilter implements IResultFilter {
		public final boolean IResultFilter_shouldReportResult (ATracerFactory factory, InvocationData data) {
			if (data.hasMethodResultAvailable ()) {
				return data.hasInvocationThrownException ();
			}
			factory.logUsageRequiresParameters ();
			return false;
		}
    }

    
    
    /***************************************
     * ITracerFactory interface methods 
     ***************************************/
    
	public void ITracerFactory_addMetricNameFormatListener (IMetricNameFormatListener metricNameFormatListener){
		// The list keeps insertion order and duplicates, and listeners are notified in that order.
		if (this.fMetricNameFormatListeners == null){
			this.fMetricNameFormatListeners = new ArrayList (1);
		}
		
		this.fMetricNameFormatListeners.add (metricNameFormatListener);
	}
	
    /**
     * Does nothing when no listener was ever added; otherwise passes the same name/result pair to
     * each listener in turn.
     */
    protected void notifyMetricListenerInitialFormat(String nameParameter, String nameFormatResult){
    	if (this.fMetricNameFormatListeners != null){
			for (int i = 0; i < this.fMetricNameFormatListeners.size (); i++) {
				IMetricNameFormatListener currentListener = (IMetricNameFormatListener) this.fMetricNameFormatListeners.get (i);
				currentListener.notifyFormatting (nameParameter, nameFormatResult);
			}			
		}
    }
    
    /**
     * Same walk as the initial-format notification: does nothing without listeners.
     */
    protected void notifyMetricListenerRuntimeFormat(String nameParameter, String nameFormatResult){
    	if (this.fMetricNameFormatListeners != null){
			for (int i = 0; i < this.fMetricNameFormatListeners.size (); i++) {
				IMetricNameFormatListener currentListener = (IMetricNameFormatListener) this.fMetricNameFormatListeners.get (i);
				currentListener.notifyFormatting (nameParameter, nameFormatResult);
			}			
		}
    }
    
	/**
	 * Pairs the unformatted name parameter with the component name stored at this index, which
	 * BackendTracer records when the trace starts.
	 */
	public void exportParameterNameAndRuntimeFormat (IMetricNameFormatListener metricNameFormatListener, int index, InvocationData data){
		metricNameFormatListener.notifyFormatting (getNameParameter (), data.getComponentNameAt (index));
	}
	
}
