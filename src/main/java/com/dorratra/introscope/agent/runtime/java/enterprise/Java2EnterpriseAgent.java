/*
 * Specializes the enterprise agent for Java. Construction hands the superclass a policy that
 * builds shallow-jar extension locators, and post-construction setup wires in the CPU usage
 * reporter, dynamic instrumentation, loader context and initialization helpers before running the
 * superclass initialization, the servlet parameter loader and the environment statistics service,
 * then notifies listeners. Class transformation skips names ending in "package-info", and
 * timeslice reporting sends the agent's own metrics and then each extra harvester's data over the
 * same server connection.
 */
package com.dorratra.introscope.agent.runtime.java.enterprise;

import com.dorratra.introscope.agent.IHarvester;
import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.enterprise.IServerConnectionManager;
import com.dorratra.introscope.agent.extension.IExtensionLocatorPolicy;
import com.dorratra.introscope.agent.runtime.java.environment.EnvironmentStatisticsHandler;
import com.dorratra.introscope.agent.service.ASimpleService;
import com.dorratra.introscope.agent.trace.HttpServletTracer;
import com.dorratra.introscope.agent.trace.ICpuUsageReporter;
import com.dorratra.introscope.agent.trace.servlet.LoaderContext;
import com.dorratra.introscope.agent.transactiontrace.CrossProcessDataHelper;
import com.dorratra.introscope.agent.transactiontrace.IPlatformCrossProcessDataHelper;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.introscope.spec.metric.AgentMetricData;
import com.dorratra.introscope.spec.metric.BadlyFormedNameException;
import com.dorratra.util.extension.IExtensionLocator;
import com.dorratra.util.extension.ShallowJarExtensionLocator;
import com.dorratra.util.feedback.AApplicationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.io.ExtendedFile;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadMXBean;
import java.security.ProtectionDomain;
import java.util.Iterator;

/**
 * Only the validation flag, the server connection and kAdditionalHarvesters link the steps of this
 * class to one another; everything else is delegated to the superclass or to static helpers.
 */
public final class Java2EnterpriseAgent extends EnterpriseAgent
{
  private static final AgentMetric[] kEmptyInitialMetrics = new AgentMetric[0];	
	/**
	 * Suffixes matched with endsWith; for example "com/acme/package-info" ends with
	 * "package-info", so IAgent_transformClass returns null for it without calling the superclass.
	 */
	private static final String[] INVALID_CLASSNAMES_COMPILED_JAVA5 = {"package-info",};

  public Java2EnterpriseAgent(AApplicationFeedbackChannel feedback, String mainClassName) throws BadlyFormedNameException
  {
    // The ShallowJarPolicy given here decides how the superclass creates the extension locator for
    // the extension directory.
    super(feedback, mainClassName, new ShallowJarPolicy());
  }

  protected void doPostConstructionInitialize()
  {
  	// In validation mode none of the steps below run, including the superclass initialization and
  	// the completion notification to listeners.
  	if(AInstrumentationHelper.isValidate())
  	{
  		return ;
  	}
    // Receives null when the JVM cannot measure the current thread's CPU time.
    getServiceAdministrator().setCpuUsageReporter(createCpuUsageReporter());
    // The cast requires the dynamic instrumentation transformer to implement
    // IInstrumentationAcceptor; otherwise a ClassCastException ends initialization here.
    AInstrumentationHelper.applyInstrumentation((IInstrumentationAcceptor)getTransformerAdministrator().getDynamicInstrumentationTransformer());
    LoaderContext.initializeContext(this);
    Java2PostConstructionInitializationHelper.onPostConstructionInitialize(this);
    // the initialization callback is only invoked when the agent was not started from premain
    if (!AInstrumentationHelper.isAgentStartedFromPremain())
    {
	    // Only reached when the agent was not started from premain; the factory chooses the
	    // callback object.
	    Java2PostConstructionInitializationCallBack agentInitialiazationCallbackForStaticInstrumentation = Java15AgentInitializationCallBackFactory.createObject();
      agentInitialiazationCallbackForStaticInstrumentation.onPostConstructionInitialize(this); 
    }
   // Superclass initialization runs after the Java-specific setup above and before the servlet
   // parameter loader and the environment service are set up.
   super.doPostConstructionInitialize();
   HttpServletTracer.initializeParameterLoader(this);
   ASimpleService service = new EnvironmentStatisticsHandler();
   // Registers the environment statistics service with this agent's service administrator; its
   // doStartService later receives this agent.
   service.registerAsync(this, getServiceAdministrator());
    
    // notify listeners that post construction initialization is completed
    notifyOnPostConstructInitializationComplete();
  }
  
  /**
   * The current thread's CPU time in milliseconds, from the JDK; null where this JVM cannot
   * measure it, so that MethodCPUTimer reports that CPU time is not available.
   */
  private static ICpuUsageReporter createCpuUsageReporter()
  {
    final ThreadMXBean threads = ManagementFactory.getThreadMXBean();
    // Both conditions must hold; if either support or enablement is false, no reporter is created.
    if (!threads.isCurrentThreadCpuTimeSupported() || !threads.isThreadCpuTimeEnabled())
      return null;
    return new ICpuUsageReporter() {
      public long ICpuUsageReporter_getCpuUsage() {
        // Integer division turns nanoseconds into milliseconds and truncates: 2,999,999 ns gives 2
        // ms.
        return threads.getCurrentThreadCpuTime() / 1000000L;
      }
    };
  }

  public void addCrossProcessDataHelper(IPlatformCrossProcessDataHelper helper)
  {
    // Registers into a single shared instance, so the helper is visible to every user of
    // CrossProcessDataHelper in the process.
    CrossProcessDataHelper.getInstance().register(helper);
  }
  
  private static class ShallowJarPolicy implements IExtensionLocatorPolicy
  {

    private ShallowJarPolicy()
    {
      super();
    }

    public IExtensionLocator createExtensionLocator(
        IModuleFeedbackChannel feedback, IStringLocalizer localizer,
        ExtendedFile extensionDirectory)
    {
    	 ShallowJarExtensionLocator locator = null;
        
    	if(AInstrumentationHelper.isValidate())
    	{
    		// Validation mode adds the validation feedback channel as a fifth argument; both
    		// branches pass true as the fourth.
    		locator = new ShallowJarExtensionLocator(feedback, localizer, extensionDirectory, true, AInstrumentationHelper.getValidationFeedbackChannel());
        	
		} else {
			locator =  new ShallowJarExtensionLocator(feedback, localizer, extensionDirectory, true);
		}
    	return locator;
    }
  }
  public byte[] IAgent_transformClass(boolean classLoaderIsAvailable,
  		ClassLoader loader, String className, Class classBeingRedefined,
  		ProtectionDomain protectionDomain, byte[] classBytes)
  {
  	// Returning null here means the class bytes are left untransformed.
  	if(checkCompiledInvalidClassNames(className))
  	{
  		getApplicationFeedback().verbose(new StringBuilder("Skipping invalid class name:").append(className).toString());
  		return null;
  	}
  	return super.IAgent_transformClass(classLoaderIsAvailable, loader,className, classBeingRedefined, protectionDomain, classBytes);
  }
  
  private boolean checkCompiledInvalidClassNames(String className)
  {
	  for (int i = 0; i < INVALID_CLASSNAMES_COMPILED_JAVA5.length; i++)
	  {
		// A null className never matches, so it goes on to the superclass transform.
		if (className != null && className.endsWith(INVALID_CLASSNAMES_COMPILED_JAVA5[i]))
	    {
	        return true;
	    }
	  }
	return false;
  }
  
  protected void doReportTimeslice (AgentMetric[] newMetrics, 
          AgentMetricData[] timeslicedBindings, 
          AgentMetric[] deadMetrics,
          int timesliceType)
  {
  	// With no connection nothing is reported, harvested metrics included.
  	IServerConnectionManager connection = getServerConnection();

  	if (connection != null) {
  		// The agent's own metrics are sent first, then one extra reportTimeslice call per
  		// registered harvester.
  		connection.reportTimeslice(newMetrics, timeslicedBindings,deadMetrics, timesliceType);

  		/* go loop through the harvesters that we have registered.
  		 */
  		for (Iterator i = kAdditionalHarvesters.iterator(); i.hasNext(); )
  		{
  			IHarvester harvester = (IHarvester)i.next();
  			AgentMetricData[] harvested = harvester.harvest();
  			// For any timeslice type other than 1, harvested data goes out with the shared empty
  			// array as its new metrics.
  			AgentMetric[] newHarvestedMetrics = kEmptyInitialMetrics;
  			// timeslice type 1: report the harvested metrics as new metrics
  			if (timesliceType == 1)
  			{
  				// Parallel to harvested: entry j holds the metric of harvested[j], so 3 data
  				// points give 3 new metrics.
  				newHarvestedMetrics = new AgentMetric[harvested.length];
  				for (int j = 0 ; j < harvested.length ; j++) 
  				{
  					AgentMetric metric = harvested[j].getAgentMetric();
  					newHarvestedMetrics[j] = metric; 
  				}
  			}
  			// Harvesters never report dead metrics; a fresh empty array is passed each time.
  			connection.reportTimeslice(newHarvestedMetrics, harvested, new AgentMetric[0], timesliceType);
  		}
  	}
  }

}
