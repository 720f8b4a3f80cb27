/*
 * Connects an extension blame stack plugin to the agent. The constructor builds an
 * ExtensionsBlameStackAllocator with this controller as its listener.
 * registerBlameStackWithPluginType looks up the agent's plugins of a given type and takes the
 * first one named MapTracingStack, ignoring case, whose entry point loads as an IBlameStack at
 * version 1. It hands that class to the allocator and then adds the allocator to the agent's
 * component tracer. The stacks it allocates report transactions to this controller, which passes
 * each one to the trace collector given at construction.
 */
package com.dorratra.introscope.agent.transactiontrace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.recording.MetricRecordingAdministrator;
import com.dorratra.introscope.spec.server.transactiontrace.TransactionComponentData;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IntervalHeartbeat;
import com.dorratra.util.text.IStringLocalizer;

/**
 * Finds the extensions blame stack (if any) for reporting
 * information.
 */
public class ExtensionsTraceController implements ITransactionTraceListener {
	private final ITransactionTraceListener fListener;
	private final MetricRecordingAdministrator fAdministrator;
	private final IntervalHeartbeat fHeartbeat; 
	private final IModuleFeedbackChannel fFeedback; 
	private final IStringLocalizer fLocalizer;
	private final ITransactionEnvironment fTransactionEnv;
	private final IAgent fAgent;

	private final ExtensionsBlameStackAllocator fAllocator;

	private static final int kCurrentBlameStackPluginVersion = 1;
	private static final String kExpectedExtensionPluginName = "MapTracingStack";
	/**
	 * Becomes true only after a successful registration, so a failed lookup leaves it false and a
	 * later call can try again.
	 */
	private boolean fWasAllocatorRegistered = false;
	/**
	 * Control collection of bundle traces
	 */
	public ExtensionsTraceController(ITransactionTraceListener traceCollector, IAgent agent, MetricRecordingAdministrator admin, ComponentTracer componentTracer, IntervalHeartbeat hb, IModuleFeedbackChannel feedback, IStringLocalizer localizer) {
		fLocalizer = localizer;
		fAdministrator = admin;
		fHeartbeat = hb;
		fListener = traceCollector;
		fFeedback = feedback;
		fTransactionEnv = componentTracer;
		fAgent = agent;

  
		// Passing this makes the controller the listener of every stack the allocator creates.
		fAllocator = new ExtensionsBlameStackAllocator(feedback, localizer, this, agent);
	}

	public ExtensionsBlameStackAllocator getBlameStackAllocator() {
		return fAllocator;
	}
	
	public boolean isTraceExtensionEnabled() {
		// Returns the allocator's enabled flag, which stays false until a stack class has been
		// registered.
		if (fAllocator != null) {
			return fAllocator.isTraceExtensionEnabled();
		} else {
			return false;
		}
	}
	
	
    /**
     * Plugins with other names are skipped. A matching plugin whose entry class fails to load,
     * giving null, does not end the search, so a later match can still succeed. If no plugin
     * matches, or an exception is caught and logged, the method returns null.
     */
    private Class loadExtensionBlameStackWithPluginType(String pluginType) {
    	try {
    		ExtensionAdministrator extensionAdministrator = fAgent.IAgent_getExtensionAdministrator();        		

			IPlugin[] normalizerPlugins = extensionAdministrator.getAgentPluginsByType(pluginType);
    		for (int i=0; i<normalizerPlugins.length; i++) {
    			if (normalizerPlugins[i].IPlugin_getName().equalsIgnoreCase(kExpectedExtensionPluginName)) {
    				// Loads the plugin's entry class, requiring version 1 and the IBlameStack
    				// type.
    				Class loadedEntryClass = ExtensionUtilities.loadEntryPointClass(fAgent.IAgent_getModuleFeedback(), fAgent.IAgent_getStringLocalizer(), normalizerPlugins[i], kCurrentBlameStackPluginVersion, IBlameStack.class);
    				if (loadedEntryClass != null) {
    					return loadedEntryClass;
    				}
    			}
    		}
    	} catch (Exception e) {
			fAgent.IAgent_getModuleFeedback().error("ExtensionsTraceController: unable to instantiate normalizer plugin extension "+e.getMessage());
			fAgent.IAgent_getModuleFeedback().debug(e);
    	} 
    	return null;
    }

       
	
	public void registerBlameStackWithPluginType(String pluginType) {
		// only the first successful registration installs the allocator
		if (!fWasAllocatorRegistered) {
			Class normalizerClass = loadExtensionBlameStackWithPluginType(pluginType);
			if (normalizerClass != null) {
				// The class is registered and the configuration is read before the tracer receives
				// the allocator, so the tracer never holds an allocator that has no stack class.
				fAllocator.registerExtensionBlameStack(normalizerClass);
				fAgent.IAgent_getModuleFeedback().info("ExtensionsTraceController: call to register extension of plugintype " + pluginType+" succeeded ");
				fAgent.IAgent_getComponentTracer().addBlameStackAllocator(fAllocator);
				fWasAllocatorRegistered = true;
			} else {
				fAgent.IAgent_getModuleFeedback().error("ExtensionsTraceController: call to register extension of plugintype " + pluginType+" failed ");
			} 
		} else
			fAgent.IAgent_getModuleFeedback().debug("ExtensionsTraceController: registerBlameStack not registering since we already have a pre-registered allocator");
	}
	
	/**
	 * Passes every reported transaction unchanged to the collector that was given to the
	 * constructor.
	 */
	public void ITransactionTraceListener_reportTransaction(TransactionComponentData root) {
		fListener.ITransactionTraceListener_reportTransaction(root);
	}
}
