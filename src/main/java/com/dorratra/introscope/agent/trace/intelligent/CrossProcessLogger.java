package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

/**
 * Logger class used for logging messages related to Cross Process AutoTracing.
 */

public class CrossProcessLogger 
{
	/**
	 * All messages from this class are filed under this one feedback module, so its level settings
	 * control every call below.
	 */
	private static final Module kModule = new Module("CrossProcessAutoPropagation");
	private static volatile IAgent fAgent = null;
	private static volatile LoggingHandler fDelegate;
	
	/**
	 * The delegate is built once, when the class loads. If no agent is available then, it stays
	 * null and every log call below silently does nothing.
	 */
	static
	{
		IAgent l_agent = getAgent();
		if(l_agent != null)
			fDelegate = new LoggingHandler(kModule, l_agent);
	}
	
	
	/**
	 * Like every logging method here, this one is a no-op until a delegate exists, so callers need
	 * no null check.
	 */
	public static void logException(Exception e)
	{
		if(fDelegate!=null)
			fDelegate.logException(e);
	}
	
	/**
	 * The exception is logged at ERROR level in the feedback service
	 * @param message leading message.
	 * @param e exception to be logged
	 */
	public static void logException(String message, Exception e)
	{
		if(fDelegate!=null)
			fDelegate.logException(message, e);
	}
	
	/**
	 * Log a message in the info level	
	 * @param message The message to be logged
	 */
	public static void logInfoMessage(String message)
	{
		if(fDelegate!=null)
			fDelegate.logInfoMessage(message);
	}
	
	public static void logWarnMessage(String message)
	{
		if(fDelegate!=null)
			fDelegate.logWarningMessage(message);
	}

	
	/**
	 * Log a message in the debug level
	 * @param message The message to be logged
	 */
	public static void logDebugMessage(String message)
	{
		if(fDelegate!=null)
			fDelegate.logDebugMessage(message);
	}

	public static void logDebugMessage(String message, Throwable t) {
		if (fDelegate != null)
			fDelegate.logDebugMessage(message, t);
	}

	public static void logTraceMessage(String message)
	{
		if (fDelegate!=null) 
			fDelegate.logTraceMessage(message);
	}
	
	public static void logMessage(String message, SeverityLevel level)
	{
		if (fDelegate!=null) 
			fDelegate.logMessage(message, level);
	}

	/**
	 * Query the logger if info messages will be logged
	 * @return true if logger does log info messages, otherwise false
	 */
	public static boolean isInfoEnabled()
	{
		// Returns false when there is no delegate, so guarded message building is skipped when
		// logging is unavailable.
		if(fDelegate!=null && fDelegate.isInfoEnabled())
			return true;
		return false;
	}

	/**
	 * Query the logger if debug messages will be logged
	 * @return true if logger does log debug messages, otherwise false
	 */
	public static boolean isDebugEnabled()
	{
		if(fDelegate!=null && fDelegate.isDebugEnabled())
			return true;
		return false;
	}
	
	public static boolean isTraceEnabled() {
		if (fDelegate!=null && fDelegate.isTraceEnabled()) 
			return true;
		return false;
	}
	/**
	 * Lazy initialization of agent instance, obtained by invoking AgentShim.getAgent().
	 * 
	 * @return agent instance.
	 */
	public static IAgent getAgent()
	{
		// Two threads may both see null and both call AgentShim.getAgent(). The volatile field
		// only makes the last stored value visible to other threads.
		if (fAgent == null)
		{
			try
			{
				fAgent = AgentShim.getAgent();
			}
			catch(AgentNotAvailableException e)
			{
				//handle case where no agent
				AgentShim.handleError("Error while getting Agent instance for Intelligent Instrumentation Logger",e);
			}
		}

		// Stays null after a failed lookup, and the lookup is tried again on the next call.
		return fAgent;
	}

	public static Module getModule()
	{
		return kModule;
	}

	public static class LoggingHandler
	{
		private Module fModule = null;
		private IAgent fAgent = null;
		
		/**
		 * With a null module name the module stays null and is passed as is to every feedback
		 * call.
		 */
		public LoggingHandler(String moduleName, IAgent loggingAgent)
		{
			if (moduleName != null)
				fModule = new Module(moduleName);
			fAgent = loggingAgent;
		}
		
		public LoggingHandler(Module agentModule, IAgent loggingAgent)
		{
			fModule = agentModule;
			fAgent = loggingAgent;
		}
		
		public void logException(Exception e)
		{
			// Only the exception message goes to ERROR. The stack trace is written separately, and
			// only when debug is enabled for the module.
			fAgent.IAgent_getModuleFeedback().error(fModule, e.getMessage());
			logExceptionDebugLevel(e);
		}

		public void logException(String message, Exception e)
		{
			// A null message or a null exception message appears as the text "null" in the logged
			// string.
			fAgent.IAgent_getModuleFeedback().error(fModule, message + " " + e.getMessage());
			logExceptionDebugLevel(e);
		}
		
		private void logExceptionDebugLevel(Exception e)
		{
			if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(fModule))
				fAgent.IAgent_getModuleFeedback().debug(fModule, e.toString(), e);
		}
		
		public void logWarningMessage(String message)
		{
			fAgent.IAgent_getModuleFeedback().warn(fModule, message);
		}
		
		public void logInfoMessage(String message)
		{
			fAgent.IAgent_getModuleFeedback().info(fModule, message);
		}

		public void logDebugMessage(String message)
		{
			fAgent.IAgent_getModuleFeedback().debug(fModule, message);
		}
		
		public void logDebugMessage(String message, Throwable t)
		{
			fAgent.IAgent_getModuleFeedback().debug(fModule, message);
			// Logs two debug entries, the message first and then the throwable with its stack
			// trace. A null throwable throws here.
			fAgent.IAgent_getModuleFeedback().debug(fModule, t.toString(), t);
		}
		public void logTraceMessage(String message) 
		{
			fAgent.IAgent_getModuleFeedback().trace(fModule, message);
		}
		
		public void logMessage(String message, SeverityLevel level)
		{
			// Levels are matched by equality, one at a time. Any level other than these six is
			// dropped without logging.
			if( level.compareTo(SeverityLevel.ERROR) == 0)
				fAgent.IAgent_getModuleFeedback().error(fModule, message);
			else if( level.compareTo(SeverityLevel.WARN) == 0)
				fAgent.IAgent_getModuleFeedback().warn(fModule, message);
			else if( level.compareTo(SeverityLevel.INFO) == 0)
				fAgent.IAgent_getModuleFeedback().info(fModule, message);
			else if( level.compareTo(SeverityLevel.VERBOSE) == 0)
				fAgent.IAgent_getModuleFeedback().verbose(fModule, message);
			else if( level.compareTo(SeverityLevel.DEBUG) == 0)
				fAgent.IAgent_getModuleFeedback().debug(fModule, message);
			else if( level.compareTo(SeverityLevel.TRACE) == 0)
				fAgent.IAgent_getModuleFeedback().trace(fModule, message);
		}
		public boolean isWarningEnabled()
		{
			return fAgent.IAgent_getModuleFeedback().isWarningEnabled(fModule);
		}
		
		public boolean isInfoEnabled()
		{
			return fAgent.IAgent_getModuleFeedback().isInfoEnabled(fModule);
		}
		
		public boolean isDebugEnabled()
		{
			return fAgent.IAgent_getModuleFeedback().isDebugEnabled(fModule);
		}

		public boolean isTraceEnabled() {
			return fAgent.IAgent_getModuleFeedback().isTraceEnabled(fModule);
		}
		
		public Module getModule()
		{
			return fModule;
		}
	}
}
