/*
 * Sends intelligent-instrumentation log calls through static methods to one shared handler, which
 * writes to the agent's module feedback under a fixed module. The static block looks up the agent
 * once. It builds the handler only if an agent is returned. With no agent, every static log call
 * does nothing and each is*Enabled check returns false. LoggingHandler can also be built directly
 * from a name or module plus an agent.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.feedback.SeverityLevel;

public class Logger
{

    /**
     * Declared before the static block so it is already set when the block builds the handler;
     * static initializers run in textual order.
     */
    private final static Module kModule = new Module("IntelligentInstrumentation");
    
    /**
     * Volatile so an agent cached by one thread's getAgent is seen by others.
     */
    volatile private static  IAgent fAgent = null;
    /**
     * Stays null when no agent was found at class load.
     */
    volatile private static  LoggingHandler fDelegate;
    static
    {
        // Runs once at class load; if the lookup fails, the delegate stays unset even if a later
        // getAgent call succeeds.
        IAgent agent = getAgent();
        if (agent != null)
        {
            fDelegate = new LoggingHandler(kModule, agent);
        }
    }

    public static void logException(Exception exception)
    {
        if (fDelegate != null)
        {
            fDelegate.logException(exception);
        }
    }

    public static void logInfoMessage(String message)
    {
        if (fDelegate != null)
        {
            fDelegate.logInfoMessage(message);
        }
    }
     
    public static void logDebugMessage(String message)
    {
        if (fDelegate != null)
        {
            fDelegate.logDebugMessage(message);
        }
    }
    
    public static void logDebugMessage(String message, Throwable t)
    {
        if (fDelegate != null)
        {
            fDelegate.logDebugMessage(message, t);
        }
    } 
    
    public static void logTraceMessage(String message)
    {
        if (fDelegate != null)
        {
            fDelegate.logTraceMessage(message);
        }
    }
    
    public static void logMessage(String message, SeverityLevel severity)
    {
        if (fDelegate != null)
        {
            fDelegate.logMessage(message, severity);
        }    
    }
    
    public static boolean isInfoEnabled()
    {
        if (fDelegate != null)
        {
            if (fDelegate.isInfoEnabled())
            {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isDebugEnabled() {
        if (fDelegate != null)
        {
            if (fDelegate.isDebugEnabled())
            {
                return true;
            }
        }
        return false;
    }
    
    public static boolean isTraceEnabled() {
        if (fDelegate != null)
        {
            if (fDelegate.isTraceEnabled())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Get the agent instance.
     */
    public static IAgent getAgent()
    {
        // While no agent is cached, each call retries the lookup; once one is found, it is
        // returned from then on.
        if (fAgent == null)
        {
            try
            {
                fAgent = AgentShim.getAgent();
            }
            catch (AgentNotAvailableException e)
            {
                // The error is reported and the method falls through to return null.
                AgentShim.handleError("Error while getting Agent instance for Intelligent Instrumentation Logger", e);
            }
        }
        return fAgent;
    }
    
    public static Module getModule()
    {
        return kModule;
    }
    
    /**
     * Forwards each call to the agent's module feedback under one module; it has no null checks,
     * so the agent must be non-null before any method runs.
     */
    public static class LoggingHandler
    {
        private Module fModule = null;
        private IAgent fAgent = null;
        
        public LoggingHandler(String name, IAgent agent)
        {
            // A null name leaves fModule null, and that null is passed to every feedback call.
            if (name != null)
                this.fModule = new Module(name);

            this.fAgent = agent;
        }
        
        public LoggingHandler(Module module, IAgent agent)
        {
            this.fModule = module;
            this.fAgent = agent;
        }
    
        public void logException(Exception exception)
        {
            fAgent.IAgent_getModuleFeedback().error(fModule, exception.getMessage());
            logExceptionDebugLevel(exception);
        }

        public void logException(String label, Exception exception)
        {
            // Label and message are joined by one space: label "Init" and message "bad" give "Init
            // bad", and a null message gives "Init null".
            fAgent.IAgent_getModuleFeedback().error(fModule, label +" "+ exception.getMessage());
            logExceptionDebugLevel(exception);
        }

        private void logExceptionDebugLevel(Exception exception)
        {
            // Checked first so toString and the stack-bearing debug call are skipped when debug
            // output is off for the module.
            if (fAgent.IAgent_getModuleFeedback().isDebugEnabled(fModule))
            {
                fAgent.IAgent_getModuleFeedback().debug(fModule, exception.toString(), exception);                 
            }
        }

        public void logWarningMessage(String msg)
        {
            fAgent.IAgent_getModuleFeedback().warn(fModule, msg);
        }
    
        public void logInfoMessage(String msg)
        {
            fAgent.IAgent_getModuleFeedback().info(fModule, msg);
        }

        public void logDebugMessage(String msg)
        {
            fAgent.IAgent_getModuleFeedback().debug(fModule, msg);
        }
        
        public void logDebugMessage(String msg, Throwable t)
        {
            // Logs the message and the throwable as two debug entries, the second carrying the
            // stack; a null t throws NullPointerException at t.toString().
            fAgent.IAgent_getModuleFeedback().debug(fModule, msg);
            fAgent.IAgent_getModuleFeedback().debug(fModule, t.toString(), t);
        }  
        
        public void logTraceMessage(String msg)
        {
            fAgent.IAgent_getModuleFeedback().trace(fModule, msg);
        }   
    
        public void logMessage(String message, SeverityLevel severity)
        {
            // Compares the severity with six levels in turn and uses the first that compares equal
            // to zero; a level matching none is dropped without logging, and a null severity
            // throws NullPointerException.
            if (severity.compareTo(SeverityLevel.ERROR) == 0)
                fAgent.IAgent_getModuleFeedback().error(fModule, message);
            else if (severity.compareTo(SeverityLevel.WARN) == 0)
                fAgent.IAgent_getModuleFeedback().warn(fModule, message);
            else if (severity.compareTo(SeverityLevel.INFO) == 0)
                fAgent.IAgent_getModuleFeedback().info(fModule, message);
            else if (severity.compareTo(SeverityLevel.VERBOSE) == 0)
                fAgent.IAgent_getModuleFeedback().verbose(fModule, message);
            else if (severity.compareTo(SeverityLevel.DEBUG) == 0)
                fAgent.IAgent_getModuleFeedback().debug(fModule, message);
            else if (severity.compareTo(SeverityLevel.TRACE) == 0)
                fAgent.IAgent_getModuleFeedback().trace(fModule, message);
        }   
        
        public boolean isWarningEnabled() {
            return fAgent.IAgent_getModuleFeedback().isWarningEnabled(fModule);
        }   

        public boolean isInfoEnabled() {
            return fAgent.IAgent_getModuleFeedback().isInfoEnabled(fModule);
        }   
                
        public boolean isDebugEnabled() {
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
