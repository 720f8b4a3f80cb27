/*
 * Publishes host and JVM environment information as agent metrics. A static initializer reads OS
 * name, JVM vendor, version and bit mode from system properties once per class load, and static
 * getters expose these shared values. When the service starts it reads the java-metrics flag,
 * records constant string metrics (OS and IP always, vendor and version only when the flag is on),
 * and creates poller handlers for heap usage (flag on only), time and process data. On IBM JVMs
 * whose version starts with "1.5" it also records and logs whether agent class redefinition is
 * enabled.
 */
package com.dorratra.introscope.agent.runtime.java.environment;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.recording.MetricRecordingPollerHandler;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.stat.DataAccumulatorFactory;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.IClassRedefinitionDelegate;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

import java.util.Map;

/**
 * Registered under the service name "Environment", which is passed to the superclass.
 */
public final class EnvironmentStatisticsHandler extends ASimpleService
{
	/**
	 * Name of the Environment service.
	 */
	private static final String kEnvironmentStatisticsServiceName = "Environment";
	
	/**GC heap poller*/
	private MetricRecordingPollerHandler fGCHandler;
	/**
	 * fGCHandler stays null when Java metrics are disabled, while fTimeHandler is always set on
	 * start.
	 */
	private MetricRecordingPollerHandler fTimeHandler;
	
	/**
	 * Must be set before initBuiltInConstantCollectors runs, since that method reads it to decide
	 * whether to record the VM metrics.
	 */
	private boolean fShowJavaMetrics;
	
	/**
	 * The "Unknown" defaults stay only when reading a property throws.
	 */
	private static String osName = "Unknown";
	private static String vmVendor = "Unknown";
	private static String vmVersion = "Unknown";
	private static String ipAddress = "Unknown";
	/**
	 * Stays empty when neither bit-mode property is set, so getJvmArch returns "".
	 */
	private static String jvmArch = "";
	
	static
	{
		// Runs once when the class loads, so the static getters return the read values even if no
		// instance has been created.
		loadJvmInfo();
	}
	
	public EnvironmentStatisticsHandler()
	{
		super(kEnvironmentStatisticsServiceName);
		
	}

	/**
	 * Starts the EnvironmentStatistics service.
	 * 
	 * @see com.dorratra.introscope.agent.service.ASimpleService#doStartService(com.dorratra.introscope.agent.IAgent,
	 *      java.util.Map)
	 */
	protected void doStartService(IAgent agent, Map parameters)
	{
		
	
		DataAccumulatorFactory factory = agent.IAgent_getDataAccumulatorFactory();
		// Defaults to true when the property is not set.
		fShowJavaMetrics = agent.IAgent_getIndexedProperties().getBooleanProperty(
				"introscope.agent.environment.java.metrics.enabled", true
				);
		initBuiltInConstantCollectors(agent,factory);
		if (fShowJavaMetrics)
		{
			fGCHandler = new MetricRecordingPollerHandler(agent,	new GCHeapUsagePoller(factory));
		}
		
		// The time and process pollers are created regardless of the java-metrics flag.
		fTimeHandler = new MetricRecordingPollerHandler(agent,	new TimePoller(factory));
		new MetricRecordingPollerHandler(agent, new ProcessPoller(agent.IAgent_getIndexedProperties(), factory));
	}


	/**
	 * Reads the operating system and JVM information from the system properties.
	 */
	private static void loadJvmInfo()
	{
		try {
			osName = System.getProperty("os.name");
		}catch(Throwable t){}
		
		try {
			vmVendor = System.getProperty("java.vendor");
		}catch(Throwable t){}
		
		
		try {
		
			//in open source jvm, the bitmode is defined by sun.arch.data.model, while in IBM jvm, 
			//it is defined by com.ibm.vm.bitmode, if none of them is defined, then nothing is set
			jvmArch = System.getProperty("sun.arch.data.model");
			// Falls back from the first property to the second, then to the empty string.
			if (jvmArch == null) {
				jvmArch = System.getProperty("com.ibm.vm.bitmode");
				if (jvmArch == null) {
					jvmArch = "";
				}
			}
			
			vmVersion = System.getProperty("java.version");
			// Appends the bit mode to the version; for example version "1.8.0" with mode "64"
			// becomes "1.8.0 ( 64 bit )".
			if (jvmArch != null && jvmArch.length() > 0) {
				vmVersion += " " + "( " + jvmArch + " bit )";
			}
		
		}catch(Throwable t){}
		
	
	}
	
	public static String getOsName()
	{
		return osName;
	}
	
	public static String getVmVendor()
	{
		return vmVendor;
	}
	
	public static String getVmVersion()
	{
		return vmVersion;
	}
	
	public static String getJvmArch()
	{
		return jvmArch;
	}
	
	private void initBuiltInConstantCollectors
	  (IAgent agent, DataAccumulatorFactory factory)
	  {
	    try
	    {
	      // If the lookup fails, the previous value stays, which is "Unknown" on the first start.
	      ipAddress = agent.IAgent_getEnvironmentAdministrator().getIPAddress();
	    } catch (Throwable t)
	    { /* discard */
	    }
	    // Receives the static values, so the version may already carry the bit suffix;
	    // startsWith("1.5") still matches because the suffix is added at the end.
	    doIBM15JVMCheck(agent, factory, vmVendor, vmVersion);
	    factory.safeGetStringConstantDataAccumulator(
	        "Host:Operating System", osName);
	    factory.safeGetStringConstantDataAccumulator(
	        "Host:IP Address", ipAddress);
	    if (fShowJavaMetrics)
	    {
	      factory.safeGetStringConstantDataAccumulator(
	          "Virtual Machine", vmVendor);
	      factory.safeGetStringConstantDataAccumulator(
	          "Java Version", vmVersion);
	    }
	  }
	  private void doIBM15JVMCheck(IAgent agent, DataAccumulatorFactory factory,
	  		String vmVendor, String vmVersion)
	  {
	  	// Both the vendor and the version prefix must match; each null check below ends the check
	  	// silently.
	  	if (vmVendor.startsWith("IBM") && vmVersion.startsWith("1.5")) {
	  		final TransformerAdministrator transformerAdmin = agent
	  				.IAgent_getTransformerAdministrator();
	  		if (transformerAdmin != null) {
	  			final IDynamicInstrumentationTransformer iService = transformerAdmin
	  					.getDynamicInstrumentationTransformer();
	  			if (iService != null) {
	  				final IClassRedefinitionDelegate classRedefinitionDelegate = iService
	  						.getClassRedefinitionDelegate();
	  				if (classRedefinitionDelegate != null) {
	  					final boolean agentClassRedefinition = classRedefinitionDelegate
	  							.isClassRedefinitionEnabled();
	  					final String agentClassRedefinitionStr = Boolean
	  							.toString(agentClassRedefinition);
	  					factory.safeGetStringConstantDataAccumulator(
	  							"Agent Class Redefinition Enabled",
	  							agentClassRedefinitionStr);
	  					// notify the customer
	  					final IModuleFeedbackChannel feedback = agent
	  							.IAgent_getModuleFeedback();
	  					final Module module = agent.IAgent_getModule();
	  					// WARN when redefinition is enabled, INFO when not; the message key
	  					// follows the same flag.
	  					final SeverityLevel level = agentClassRedefinition ? SeverityLevel.WARN
	  							: SeverityLevel.INFO;
	  					// The localized string is looked up only when logging at the chosen level
	  					// is enabled for the module.
	  					if (feedback.isLogEnabled(level, module)) {
	  						feedback.log(level, module, 
	  								agent.IAgent_getStringLocalizer().IStringLocalizer_getLocalizedString(
	  										agentClassRedefinition ? "Agent_Class_Redefinition_Enabled_Message"
	  												: "Agent_Class_Redefinition_Disabled_Message"));
	  					}
	  				}
	  			}
	  		}

	  	}
        
	  }
}
