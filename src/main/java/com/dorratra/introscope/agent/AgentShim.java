package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.enterprise.EnterpriseAgent;
import com.dorratra.introscope.agent.exception.ExceptionProcessor;
import com.dorratra.introscope.agent.remote.RemoteAgentShim;
import com.dorratra.introscope.agent.runtime.NativeConcreteAgentFactory;
import com.dorratra.introscope.agent.trace.EmptyMethodTracer;
import com.dorratra.introscope.agent.trace.IMethodTracer;
import com.dorratra.introscope.agent.trace.IParameterizedMethodTracer;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.spec.metric.AgentMetric;
import com.dorratra.util.classfile.IModeledClass;
import com.dorratra.util.classfile.IModeledMethod;
import com.dorratra.util.classfile.NameUtilities;
import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.security.ProtectionDomain;
import java.text.DateFormat;
import java.util.Date;

import sun.misc.Unsafe;

/**
 * This class is the shim that lives on the side of the Introscope Delegate.  Other modules will
 * retrieve references to it via AgentShim.getAgentShim(), then ask it for a reference
 * to the Introscope Delegate.
 */
public class AgentShim implements IAgentShim
{
    // The SINGLETON AgentShim.  There is only one.
    private static AgentShim sSingletonAgentShim;

    /**
     * Thread-local data we need inside the Threads.
     */
    private static class AgentShimThreadLocalData
    {
        // True if we're inside the Agent creating its Delegate
        public boolean fDelegateCreationInProgress;
        
        // Greater than zero while we're in the middle of executing Agent code
        public int fExecutionInsideAgentCode;
    }

    /**
     * Thread-specific data.  This holds a flag used to tell if we're in the middle
     * of creating the delegate Agent on this thread, indicating that a recursive
     * call happened, and a counter of how deep we are inside Agent code.
     */
    private static ThreadLocal fThreadLocalData = new ThreadLocal()
    {
        // Each thread gets its own record on first access, starting with no creation in progress
        // and a depth of zero.
        protected Object initialValue()
        {
            // The fields are set explicitly even though they match the Java defaults, so the
            // starting state is plain to see.
            AgentShimThreadLocalData tl = new AgentShimThreadLocalData();
            tl.fDelegateCreationInProgress = false;
            tl.fExecutionInsideAgentCode = 0;
            return tl;
        }
    };
        
    // ------------------------------
    // Class exception-holding stuff.
    // ------------------------------
    
    // A NULL-Operation tracer, that's used when all hell breaks loose
    private static IParameterizedMethodTracer sDesperationTracer;
    
    // Holds any Exception caught by our static initialization
    private static Throwable sExceptionCapturedDuringDesparationTracerCreation;
    
    // Arguments for a remote agent; when set, a RemoteAgentShim is created instead
    public static String sRemoteAgentArgs;
    
    /**
     * Creating the fallback tracer must never stop this class from loading. Any failure is held in
     * a field and reported later, once a feedback channel exists.
     */
    static
    {
        try
        {
            // If this fails, sDesperationTracer stays null, and the entry points below hand that
            // null back as their fallback tracer.
            sDesperationTracer = new EmptyMethodTracer();
        }
        catch (Throwable t)
        {
            try
            {
                // This is only kept here. The AgentShim constructor reports it through its local
                // feedback channel.
                sExceptionCapturedDuringDesparationTracerCreation = t;
            }
            catch (Throwable e)
            {
            }
        }
        // A launcher that wants a RemoteAgentShim must set sRemoteAgentArgs after this class is
        // initialised and before the first getAgentShim call.
        sRemoteAgentArgs = null;
    }
    
    // METHOD: reportStaticInitializationExceptions
    // Report any exceptions caught while creating the desperation tracer.
    private static void reportStaticInitializationExceptions(IModuleFeedbackChannel feedback)
    {
        // The value is read once into a local, so the null check and the report see the same
        // Throwable.
        Throwable t = sExceptionCapturedDuringDesparationTracerCreation;
        if (t != null)
            feedback.error(t);
    }
    
    // SAFE safeGetTimestamp
    private static String safeGetTimestamp()
    {
        // Log prefixes are built from this, so it returns an empty string rather than throwing on
        // any failure.
        try
        {
            // SHORT date with LONG time, so the time part carries seconds and a zone.
            DateFormat format = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.LONG);
            if (format == null)
                return "";
            else
                return format.format(new Date());
        }
        catch (Throwable e)
        {
            return "";
        }
    }

    /**
     * This method retrieves the Agent Shim, which can be unique to the damned universe of class loaders.
     */
    public static IAgentShim getAgentShim()
    {
        // A null main class name is passed on to the shim and from there to the delegate factory.
        return getAgentShim(null);
    }
    
    public static IAgentShim getAgentShim(String mainClassName)
    {
        // Only the first caller's mainClassName counts. Later calls get the existing singleton
        // whatever name they pass.
        return internalGetAgentShim(mainClassName);
    }
    
    /**
     * This method retrieves the delegate Agent from the shim.
     */
    public static IAgent getAgent() throws AgentNotAvailableException
    {
        // This can create the delegate Agent on first use. It throws AgentNotAvailableException if
        // creation failed, and returns null if this same thread is already creating it.
        return getAgentShim().IAgentShim_getAgent();
    }
    
    public static IAgent getAgent(String mainClassName) throws AgentNotAvailableException
    {
        return getAgentShim(mainClassName).IAgentShim_getAgent();
    }
    
    // METHOD: internalGetAgentShim
    // This governs access to the Agent Shim.  It is not safe for outsiders to call this; use
    // the getAgentShim() method.
    private static AgentShim internalGetAgentShim(String mainClassName)
    {
        // If the AgentShim hasn't been constructed, construct it.
        if (null == sSingletonAgentShim)
            createAgentShim(mainClassName);
            
        // This can still be null if createAgentShim caught a failure. Callers such as
        // ProbeBuilderEntryPoint_initializeAgentShim check for that.
        return sSingletonAgentShim;
    }
    
    // METHOD: createAgentShim
    private static synchronized void createAgentShim(String mainClassName)
    {
        try
        {
            // Checked again under the class lock, so two threads that both saw null build only one
            // shim.
            if (null == sSingletonAgentShim)
            {
                sSingletonAgentShim = doCreateAgentShim(mainClassName);
            }
        }
        catch (ThreadDeath td)
        {
            // ThreadDeath is rethrown so that stopping a thread still works. Every other Throwable
            // is reported and swallowed.
            throw td;
        }
        catch (Throwable t)
        {
            // This is very very bad.  We can't afford to do a getModuleFeedback because none
            // may be available, so report straight to System.err.
            try
            {
                // Under validation the failure also goes to the validation channel, in addition to
                // System.err.
                if (AInstrumentationHelper.isValidate())
                {
                    AInstrumentationHelper.getValidationFeedbackChannel().error(
                        safeGetTimestamp() + " [ERROR] [IntroscopeAgent] " +
                        "Unable to create AgentShim",
                        t);
                }
                
                // No feedback channel can be assumed here, so the message goes straight to
                // System.err.
                System.err.println(
                    safeGetTimestamp() + " [ERROR] [IntroscopeAgent] " +
                    "Unable to create AgentShim");
                t.printStackTrace(System.err);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable resurrection)
            {                                                    
            }
        }
    }
    
    // METHOD: doCreateAgentShim
    private static AgentShim doCreateAgentShim(String mainClassName) throws AgentNotAvailableException
    {
        // One interrupt during construction is tolerated and the constructor is retried. A second
        // one gives up with AgentNotAvailableException.
        boolean caughtInterrupted = false;
        AgentShim agentShim = null;
        while(agentShim == null)
        {
            try
            {
                if(sRemoteAgentArgs == null)
                {
                    // Only the constructor's declared InterruptedException is retried. Any other
                    // Throwable goes to createAgentShim.
                    agentShim = new AgentShim(mainClassName);
                }
                else
                {
                    agentShim = new RemoteAgentShim(mainClassName, sRemoteAgentArgs);
                }
            }
            catch(InterruptedException e)
            {
                if(caughtInterrupted)
                    throw new AgentNotAvailableException("The thread was interrupted multiple times while creating the AgentShim.  The Agent will not run.");
                else
                    caughtInterrupted = true;
            }
        }
        
        // Catching InterruptedException cleared the thread's interrupt status, so it is set again
        // before returning. The caller still sees the interrupt, just after the shim exists.
        if(caughtInterrupted)
            Thread.currentThread().interrupt();
        return agentShim;
    }
    
    // METHODS: handleError
    // Wrapper for reporting an error, which swallows anything that goes wrong while reporting.
    public static void handleError(String message, Throwable t)
    {
        try
        {
            // getAgentShim can itself trigger shim or delegate creation. If no delegate exists,
            // the error goes to the shim's local channel.
            AgentErrorReporter.safeReportError(getAgentShim().IAgentShim_getModuleFeedback(), message, t);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable e)
        {
            // Nothing
        }
    }

    /**
     * This is the debug-level counterpart of handleError and follows the same rule: reporting
     * never throws, except for ThreadDeath.
     */
    public static void handleDebug(String message, Throwable t)
    {
        try
        {
            AgentErrorReporter.safeReportDebug(getAgentShim().IAgentShim_getModuleFeedback(), message, t);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable e)
        {
            // Nothing
        }
    }
    
    // -------------------------------
    // IMPLEMENTATION of IAgentShim
    // -------------------------------

    private AgentShimFeedbackChannel fFeedbackChannel;
    private String fMainClassName;
    
    // A reference to the delegate
    protected IAgent fDelegate;
    
    // True if we tried to create the delegate and failed
    private boolean fDelegateCreationHasFailed;
    
    // True once the delegate has been created and fully initialised
    private volatile boolean fDelegateInitialized;
    
    // Debugging setting; used to pretend the AgentShim isn't available
    private static boolean fDebug_ForceAgentNotAvailable = false;

    /**
     * Protected constructor; use getAgentShim() to obtain the AgentShim.
     */
    protected AgentShim(String mainClassName) throws InterruptedException
    {
        // The flag is static, so building a shim clears any earlier forced-unavailable setting for
        // every shim.
        fDebug_ForceAgentNotAvailable = false;
        
        try
        {
            // The constructor stores no delegate. The delegate is created lazily on the first
            // getDelegateAgent call.
            fMainClassName = mainClassName;
            fDelegate = null;
            fDelegateCreationHasFailed = false;
            
            // Instantiate the Channel.
            fFeedbackChannel = new AgentShimFeedbackChannel();
    
            // Report any static initalization problems
            reportStaticInitializationExceptions(fFeedbackChannel);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                // An initialisation failure is only printed, so the shim is still returned,
                // possibly without a feedback channel.
                System.err.println(safeGetTimestamp() + " [ERROR] [IntroscopeAgent] " + "A problem occurred while attempting to initialize");
                t.printStackTrace(System.err);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable resurrection)
            {
            }
        }
    }

    // METHOD: getDelegateAgent
    // Retrieves the delegate Agent, a la IAgentShim.
    private final IAgent getDelegateAgent()
    {
        // If we're simulating a situation where we can't get Agent communication, return a null Agent
        if (fDebug_ForceAgentNotAvailable)
            return null;
        
        // If we've already created our delegate, then return it
        if (fDelegateInitialized)
            return fDelegate;
        
        // This method is capable of returning a null Agent, to cope with errors.
        // In this case, we need to distinguish between when the null is returned because the Agent
        // is creating itself versus when it's null because it's never going to be created.  When
        // the agent is in the middle of creating itself, we use the thread local data to indicate that
        // fact, and in the case of the creating thread, we return what it has set so far (null until the wrapper exists).  This prevents
        // infinite recursion on this thread, and other threads will wait the short amount of time
        // until this blocks on the create synchronized call.
        if (isDelegateCreationInProgress())
            return fDelegate;
        
        // If delegate creation has compromised us on this layer, then don't even try.
        if (fDelegateCreationHasFailed)
            return fDelegate;
        
        // Otherwise, gotta create it.
        return createDelegate(fMainClassName);
    }
    
    // METHOD: createDelegate
    private final synchronized IAgent createDelegate(String mainClassName)
    {
        // Check again; we might have been created while blocked.
        if (null != fDelegate)
            return fDelegate;
        
        // If this is TRUE (seen by a blocked thread), then we failed.
        if (fDelegateCreationHasFailed)
            return fDelegate;
        
        // We're in the middle of agent creation.
        setDelegateCreationInProgress();
        // The in-progress flag was set just before this try, and the finally block always clears
        // it. Without that, this thread would be cut off from the Agent for good after one
        // failure.
        try
        {
            doCreateDelegate(mainClassName);
            fDelegateInitialized = (null != fDelegate);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            fDelegate = null;
            // Skip reporting when running inside the ProbeBuilder wizard.
            if (System.getProperty("com.dorratra.probebuilder.wizard") == null)
            {
                // Validation reporting still happens when the wizard property is set, but only
                // inside the non-wizard branch.
                if (AInstrumentationHelper.isValidate())
                {
                    AInstrumentationHelper.getValidationFeedbackChannel().error(
                        "A problem occurred while attempting to create the delegate agent",
                        t);
                }
                
                try
                {
                    // We won't be asynch logging with the Agent if the Agent is hosed.
                    fFeedbackChannel.removeAsyncLoggingFromHeartbeat();
                    
                    // Stop buffering feedback on the local channel.
                    fFeedbackChannel.setShouldBuffer(false);
    
                    // And report the error
                    handleError("A problem occurred while attempting to create the delegate agent", t);
                }
                catch (ThreadDeath td2)
                {
                    throw td2;
                }
                catch (Throwable resurrection)
                {                                                    
                }
            }
            
            // Agent creation failed.  Don't bother trying to create it again ever.
            fDelegateCreationHasFailed = true;
        }
        finally
        {
            // Clearing happens even when ThreadDeath is propagating, so the thread-local flag
            // never outlives the creation attempt.
            clearDelegateCreationInProgress();
        }
        
        // The result is null after any failure. fDelegateCreationHasFailed then makes later calls
        // return null without trying again.
        return fDelegate;
    }
    
    // METHOD: doCreateDelegate
    protected void doCreateDelegate(String mainClassName) throws Throwable
    {
        // One interrupt budget is shared by both phases below. For example, one interrupt during
        // construction followed by one during postConstructionInitialize counts as two, and
        // creation fails.
        boolean caughtInterrupted = false;
        EnterpriseAgent delegateAgent = null;
        boolean completed = false;
        while(!completed)
        {
            try
            {
                delegateAgent = NativeConcreteAgentFactory.newConcreteAgent(fFeedbackChannel, mainClassName); 
                // fDelegate is assigned before postConstructionInitialize runs, so recursive
                // lookups on this thread during initialisation already see the wrapper.
                fDelegate = delegateAgent.createAgentWrapper(delegateAgent);
                completed = true;
            }
            catch(InterruptedException ie)
            {
                if(caughtInterrupted)
                {
                    fFeedbackChannel.error("The thread was interrupted multiple times while creating the Agent.  The Agent will not run.");
                    fFeedbackChannel.debug(ie);
                    throw new AgentNotAvailableException();
                }
                else
                {
                    fFeedbackChannel.info("The thread was interrupted while creating the Agent.  Agent creation will be retried.");
                    caughtInterrupted = true;
                }
            }
        }
    
        // postConstructionInitialize is retried on its own, so an interrupt here does not
        // construct a second Agent.
        completed = false;
        while(!completed)
        {
            try
            {
                delegateAgent.postConstructionInitialize();
                completed = true;
            }
            catch(InterruptedException ie)
            {
                if(caughtInterrupted)
                {
                    // The wrapper is dropped so that an Agent whose initialisation never finished
                    // is not returned later.
                    fDelegate = null;
                    fFeedbackChannel.error("The thread was interrupted multiple times while initializing the Agent.  The Agent will not run.");
                    fFeedbackChannel.debug(ie);
                    throw new AgentNotAvailableException();
                }
                else
                {
                    fFeedbackChannel.info("The thread was interrupted while initializing the Agent.  Agent initialization will be retried.");
                    caughtInterrupted = true;
                }
            }
        }
        
        // The cleared interrupt status is set again once both phases have succeeded.
        if(caughtInterrupted)
            Thread.currentThread().interrupt();
    }
    
    // METHOD: IAgentShim_getModuleFeedback
    public final IModuleFeedbackChannel IAgentShim_getModuleFeedback()
    {
        // Try to delegate
        IAgent delegateAgent = getDelegateAgent();
        // When the delegate cannot be had (failed, forced unavailable, or being created on this
        // thread), the local channel is used instead.
        if (null != delegateAgent)
            return delegateAgent.IAgent_getModuleFeedback();
        
        // Agent broken, use our local channel.
        return fFeedbackChannel;
    }
    
    // METHOD: IAgentShim_getAgent
    public final IAgent IAgentShim_getAgent() throws AgentNotAvailableException
    {
        // Try to delegate
        IAgent delegateAgent = getDelegateAgent();
        // A null here has two meanings, and the thread-local flag tells them apart. It is either a
        // recursive call during creation, which returns null, or a permanent failure, which
        // throws.
        if (null == delegateAgent)
        {
           // If we failed to get a delegate because this is a recursive call, then return a null Agent
            if (isDelegateCreationInProgress())
                return null;
            
            // Otherwise, we really blew it.
            throw new AgentNotAvailableException();
        }
        return delegateAgent;
    }
    
    // METHOD: IAgentShim_isMetricShutOff
    public boolean IAgentShim_isMetricShutOff(AgentMetric metric)
    {
        // This may trigger delegate creation.
        IAgent delegateAgent = getDelegateAgent();
        if (null != delegateAgent)
            return delegateAgent.IAgent_isMetricShutOff(metric);
        
        // Without an Agent, every metric is treated as shut off.
        return true;
    }
    
    // METHOD: debug_forceAgentNotAvailable
    public final void debug_forceAgentNotAvailable(boolean forceAgentNotAvailable)
    {
        // The field is static, so this affects every shim in this class loader, not just this
        // instance.
        fDebug_ForceAgentNotAvailable = forceAgentNotAvailable;
    }
    
    // ------------------------------------------
    // Static methods for thread-specific ClassLoader data
    // ------------------------------------------
    
    public static final Object getAgentShimThreadLocal()
    {
        // The record is returned as Object so callers can fetch it once and pass it to the
        // overloads below, saving repeated ThreadLocal lookups.
        return fThreadLocalData.get();
    }
    
    public static final Object getUnsafe()
    {
        // Returns null if Unsafe cannot be obtained.
        try {
            // Unsafe.getUnsafe throws SecurityException unless the caller was loaded by the
            // bootstrap loader. In that case this returns null.
            return sun.misc.Unsafe.getUnsafe();
        } catch (Throwable e) {
            return null;
        }
    }
    
    /**
     * This throws t, including checked exceptions, without declaring it. If Unsafe is unavailable,
     * it returns normally and nothing is thrown.
     */
    public static final void throwApplicationException(Throwable t)
    {
        final Unsafe unsafe = (Unsafe) getUnsafe();
        if (null != unsafe)
            unsafe.throwException(t);
    }
    
    // METHOD: isDelegateCreationInProgress
    public static final boolean isDelegateCreationInProgress()
    {
        return isDelegateCreationInProgress(getAgentShimThreadLocal());
    }
    
    // METHOD: isDelegateCreationInProgress
    public static final boolean isDelegateCreationInProgress(Object uncastThreadLocalData)
    {
        // The argument must be the value from getAgentShimThreadLocal. Any other object causes a
        // ClassCastException.
        AgentShimThreadLocalData tl = (AgentShimThreadLocalData) uncastThreadLocalData;
        return tl.fDelegateCreationInProgress;
    }
    
    // METHOD: setDelegateCreationInProgress
    public static final void setDelegateCreationInProgress()
    {
        setDelegateCreationInProgress(getAgentShimThreadLocal());
    }
    
    // METHOD: setDelegateCreationInProgress
    public static final void setDelegateCreationInProgress(Object uncastThreadLocalData)
    {
        AgentShimThreadLocalData tl = (AgentShimThreadLocalData) uncastThreadLocalData;
        // Only createDelegate sets this, and its finally block always clears it.
        tl.fDelegateCreationInProgress = true;
    }

    // METHOD: clearDelegateCreationInProgress
    public static final void clearDelegateCreationInProgress()
    {
        clearDelegateCreationInProgress(getAgentShimThreadLocal());
    }

    // METHOD: clearDelegateCreationInProgress
    public static final void clearDelegateCreationInProgress(Object uncastThreadLocalData)
    {
        AgentShimThreadLocalData tl = (AgentShimThreadLocalData) uncastThreadLocalData;
        tl.fDelegateCreationInProgress = false;
    }
    
    // METHOD: isThreadInAgentCode
    public static final boolean isThreadInAgentCode()
    {
        return isThreadInAgentCode(getAgentShimThreadLocal());        
    }
    
    // METHOD: isThreadInAgentCode
    public static final boolean isThreadInAgentCode(Object uncastThreadLocalData)
    {
        AgentShimThreadLocalData tl = (AgentShimThreadLocalData) uncastThreadLocalData;
        
        // Any positive depth counts as inside Agent code.
        if (0 < tl.fExecutionInsideAgentCode)
            return true;
        
        return false;
    }

    // METHOD: setThreadInAgentCode
    public static final void setThreadInAgentCode()
    {
        setThreadInAgentCode(getAgentShimThreadLocal());        
    }
    
    // METHOD: setThreadInAgentCode
    public static final void setThreadInAgentCode(Object uncastThreadLocalData)
    {
        AgentShimThreadLocalData tl = (AgentShimThreadLocalData) uncastThreadLocalData;
        // This raises the nesting depth by one. It pairs with exitThreadInAgentCode, not with
        // clearThreadInAgentCode.
        tl.fExecutionInsideAgentCode++;
    }
    
    // METHOD: clearThreadInAgentCode
    public static final void clearThreadInAgentCode()
    {
        clearThreadInAgentCode(getAgentShimThreadLocal());        
    }
    
    // METHOD: clearThreadInAgentCode
    public static final void clearThreadInAgentCode(Object uncastThreadLocalData)
    {
        AgentShimThreadLocalData tl = (AgentShimThreadLocalData) uncastThreadLocalData;
        // This resets to zero whatever the depth was, so it also cancels any enclosing levels on
        // this thread.
        tl.fExecutionInsideAgentCode = 0;
    }
    
    // METHOD: exitThreadInAgentCode
    public static final void exitThreadInAgentCode()
    {
        exitThreadInAgentCode(getAgentShimThreadLocal());        
    }
    
    // METHOD: exitThreadInAgentCode
    public static final void exitThreadInAgentCode(Object uncastThreadLocalData)
    {
        AgentShimThreadLocalData tl = (AgentShimThreadLocalData) uncastThreadLocalData;
        // This lowers the depth by one, so nested entries unwind one level at a time.
        tl.fExecutionInsideAgentCode--;
    }
    
    // ----------------------
    // PROBEBUILDER ENTRY POINTS
    // ----------------------
    
    // ProbeBuilder calls this to make sure the AgentShim and its delegate Agent are created.
    public static final void ProbeBuilderEntryPoint_initializeAgentShim(String mainClassName)
    {
        // When the thread is already creating the delegate, this returns at once instead of
        // recursing into creation.
        if (!isDelegateCreationInProgress())
        {
            try
            {
                // The singleton is null if shim creation failed, which is why it is checked before
                // use.
                AgentShim singleton = internalGetAgentShim(mainClassName);
                if (null != singleton)
                {
                    // We call getDelegateAgent to ensure the Agent is created, but we ignore the return value.
                    singleton.getDelegateAgent();
                }
            }
            catch (ThreadDeath td)
            {
                throw td;
            }
            catch (Throwable t)
            {
                try
                {
                    handleError("A problem occurred while initializing the Agent shim", t);
                }
                catch (ThreadDeath td2)
                {
                    throw td2;
                }
                catch (Throwable resurrection)
                {
                }
            }
        }
    }
    
    // ProbeBuilder calls this whenever it sees an exception being thrown.  The remaining
    // arguments are the class name and method name.
    public static final void ProbeBuilderEntryPoint_traceThrownException(Throwable exception,
            String className, String methodName)
    {
        // The record is fetched once and reused for every check and update below.
        Object tl = getAgentShimThreadLocal();
        
        // If we're in the process of creating our Delegate (ie, loading our configuration), then don't
        // do a thing.
        if (isDelegateCreationInProgress(tl))
            return;
        
        // If we're in the middle of executing Agent code, then don't do a thing.
        if (isThreadInAgentCode(tl))
            return;
            
        // Marking the thread as inside Agent code stops exceptions that the processor itself
        // throws or catches from being traced again.
        try
        {
            // We're going into the agent.
            setThreadInAgentCode(tl);
            ExceptionProcessor.traceThrownException(exception, className, methodName);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                handleError("A problem occurred while tracing a thrown exception", t);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable resurrection)
            {
            }
        }
        finally
        {
            // Clearing resets the depth to zero. That is correct here because entry was refused
            // unless the depth was already zero.
            clearThreadInAgentCode(tl);
        }
    }

    // ProbeBuilder calls this whenever it sees an exception being caught.  The remaining
    // arguments are the class name and method name.
    public static final void ProbeBuilderEntryPoint_traceCaughtException(Throwable exception,
        String className, String methodName)
    {
        Object tl = getAgentShimThreadLocal();
        
        // If we're in the process of creating our Delegate (ie, loading our configuration), then don't
        // do a thing.
        if (isDelegateCreationInProgress(tl))
            return;
        
        // If we're in the middle of executing Agent code, then don't do a thing.
        if (isThreadInAgentCode(tl))
            return;
        
        try
        {
            // We're going into the agent.
            setThreadInAgentCode(tl);
            ExceptionProcessor.traceCaughtException(exception, className, methodName);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                handleError("A problem occurred while tracing a caught exception", t);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable resurrection)
            {
            }
        }
        finally
        {
            clearThreadInAgentCode(tl);
        }
    }
    
    // Called to load a MethodTracer
    public static final IMethodTracer ProbeBuilderEntryPoint_loadTracer(int probeHashCode,
            String probeClassName, String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding)
    {
        // Tracer loading must never fail the instrumented method, so every refusal or error path
        // ends in the fallback tracer.
        Object tl = getAgentShimThreadLocal();
        
        // If we're in the process of loading our configuration, then return a dummy tracer
        if (isDelegateCreationInProgress(tl))
            return sDesperationTracer;
        
        // If we're in the process of executing Agent code, then return a dummy tracer
        if (isThreadInAgentCode(tl))
            return sDesperationTracer;
        
        try
        {
            // We're going into the Agent
            setThreadInAgentCode(tl);
            // If there is no Agent, this throws AgentNotAvailableException. That is handled below,
            // and the fallback tracer is returned.
            return getAgentShim().IAgentShim_getAgent().
                IAgent_loadTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                handleError(
                    "A problem occurred while loading the tracers for " +
                    NameUtilities.generateFullMethodName(probeClassName, probeMethodName, probeMethodDescriptor) + ".",
                    t);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable resurrection)
            {
            }
        }
        finally
        {
            clearThreadInAgentCode(tl);
        }
        
        // This is reached only after an error was handled.
        return sDesperationTracer;
    }
    
    // Called to load a ParameterizedMethodTracer
    public static final IParameterizedMethodTracer ProbeBuilderEntryPoint_loadParameterizedTracer(int probeHashCode,
            String probeClassName, String probeMethodName, String probeMethodDescriptor, Object tracedObject, String tracerEncoding)
    {
        Object tl = getAgentShimThreadLocal();
        
        // If we're in the process of loading our configuration, then return a dummy tracer
        if (isDelegateCreationInProgress(tl))
            return sDesperationTracer;
        
        // If we're in the process of executing Agent code, then return a dummy tracer.
        if (isThreadInAgentCode(tl))
            return sDesperationTracer;
        
        try
        {
            // We're going into the Agent
            setThreadInAgentCode(tl);
            return getAgentShim().IAgentShim_getAgent().
                IAgent_loadParameterizedTracer(probeHashCode, probeClassName, probeMethodName, probeMethodDescriptor, tracedObject, tracerEncoding);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                handleError(
                     "A problem occurred while loading the tracers for " +
                     NameUtilities.generateFullMethodName(probeClassName, probeMethodName, probeMethodDescriptor) + ".",
                     t);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable resurrection)
            {
            }
        }
        finally
        {
            clearThreadInAgentCode(tl);
        }

        // This is reached only after an error was handled, and the fallback tracer is returned.
        return sDesperationTracer;
    }
    
    // Called to notice events
    public static final void ProbeBuilderEntryPoint_noticeEvent(Object eventSpecificReference,
        String probeClassName, String probeMethodName, String probeMethodDescriptor,
        String eventNoticingClass, String eventType, String eventSpecificData, String eventSpecificData2)
    {
        Object tl = getAgentShimThreadLocal();
        
        // If we're in the process of loading our configuration, then ignore the event
        if (isDelegateCreationInProgress(tl))
            return;
        
        // If we're in the process of executing Agent code, then ignore the event.
        if (isThreadInAgentCode(tl))
            return;
        
        // Events raised from within Agent code were already dropped by the checks above, so this
        // call cannot loop back into itself.
        try
        {
            // We're going into the Agent
            setThreadInAgentCode(tl);
            
            // Forward the event, including both event-specific strings.
            getAgentShim().IAgentShim_getAgent().
                IAgent_noticeEvent(probeClassName, probeMethodName, probeMethodDescriptor,
                    eventNoticingClass, eventType, eventSpecificReference, eventSpecificData, eventSpecificData2);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                handleError(
                    "A problem occurred while noticing an " + eventType +
                    " event in " + NameUtilities.generateFullMethodName(probeClassName, probeMethodName, probeMethodDescriptor) + ".",
                    t);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable resurrection)
            {
            }
        }
        finally
        {
            clearThreadInAgentCode(tl);
        }
    }
    
    // Called to let the Agent substitute a result.
    public static final Object ProbeBuilderEntryPoint_substituteResult(Object origResult,
        Object tracedObject, String substituterName)
    {
        // The application's own value is the default on every path where the Agent does not supply
        // a replacement.
        Object result = origResult;
        
        Object tl = getAgentShimThreadLocal();
        
        // If we're in the process of loading our configuration, then return the original result
        if (isDelegateCreationInProgress(tl))
            return result;
        
        // If we're in the process of executing Agent code, then return the original result.
        if (isThreadInAgentCode(tl))
            return result;
        
        try
        {
            // We're going into the Agent
            setThreadInAgentCode(tl);
            
            // The argument order differs from this method's own: tracedObject comes first, then
            // origResult.
            return getAgentShim().IAgentShim_getAgent().
                    substituteResult(tracedObject, origResult, substituterName);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                handleError("A problem occurred while doing result substitution",
                    t);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable resurrection)
            {
            }
        }
        finally
        {
            clearThreadInAgentCode(tl);
        }

        // This is reached only after an error was handled, so the unchanged result is returned.
        return result;
    }
    
    // Called to let the Delegate perform assembly-wide transformations (ie probe-cloning)
    public static final void ProbeBuilderEntryPoint_transformAssembly(int assemblyID, String assemblyPath)
    {
        // Unlike the trace entry points, this does not skip threads already inside Agent code, so
        // calls can nest.
        Object tl = getAgentShimThreadLocal();
        
        // If we're in the process of loading our configuration, then don't transform
        if (isDelegateCreationInProgress(tl))
            return;

        try
        {
            // We're going into the Agent
            setThreadInAgentCode(tl);
            getAgentShim().IAgentShim_getAgent().IAgent_transformAssembly(assemblyID, assemblyPath);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                handleError(
                    "A problem occurred while transforming " + assemblyPath,
                    t);
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable resurrection)
            {
            }
        }
        finally
        {
            // This decrements rather than resets, which matches the nested entry allowed above.
            exitThreadInAgentCode(tl);
        }
    }
    
    // Called to let the Delegate transform a class
    public static final byte[] ProbeBuilderEntryPoint_transformClass(boolean classLoaderIsAvailable,
        ClassLoader loader, String className, Class classBeingRedefined, ProtectionDomain protectionDomain, byte[] classBytes)
    {
        Object tl = getAgentShimThreadLocal();
        
        // If we're in the process of loading our configuration, then don't transform newly loaded classes
        if (isDelegateCreationInProgress(tl))
        {
            // During delegate creation, only redefinitions of existing classes continue. A newly
            // loaded class gets null, meaning its bytes stay unchanged.
            if (null == classBeingRedefined)
                return null;
        }

        try
        {
            // We're going into the Agent
            setThreadInAgentCode(tl);
            // There is no in-Agent-code check here, so class loads triggered by Agent code are
            // transformed as well. The depth counter tracks the nesting.
            return getAgentShim().IAgentShim_getAgent().IAgent_transformClass(
                classLoaderIsAvailable, loader, className, classBeingRedefined, protectionDomain, classBytes);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                handleError(
                    "A problem occurred while transforming " + className,
                    t);
                    
                // On error, null is returned so the class loads with its bytes unchanged.
                return null;
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable resurrection)
            {
            }
        }
        finally
        {
            exitThreadInAgentCode(tl);
        }

        // This is reached only if reporting the error itself failed. It also returns null, meaning
        // no change.
        return null;
    }

    // Called to let the Delegate perform methodwide transformations (ie probe-cloning/stripping)
    public static final byte[] ProbeBuilderEntryPoint_transformMethod(IModeledClass modeledClass,
        IModeledMethod modeledMethod, byte[] methodBytes, Object contextCallback)
    {
        Object tl = getAgentShimThreadLocal();
        
        // If we're in the process of loading our configuration, then don't transform
        if (isDelegateCreationInProgress(tl))
            return null;

        try
        {
            // We're going into the Agent
            setThreadInAgentCode(tl);
            // During delegate creation, the method was already left untransformed by returning
            // null above.
            return getAgentShim().IAgentShim_getAgent().IAgent_transformMethod(
                modeledClass, modeledMethod, methodBytes, contextCallback);
        }
        catch (ThreadDeath td)
        {
            throw td;
        }
        catch (Throwable t)
        {
            try
            {
                handleError(
                    "A problem occurred while transforming method " + modeledClass.getClassName() + "." + modeledMethod.getMethodName(),
                    t);
                    
                return null;
            }
            catch (ThreadDeath td2)
            {
                throw td2;
            }
            catch (Throwable resurrection)
            {
            }
        }
        finally
        {
            // This decrements rather than resets, like the other transform entry points, so nested
            // transforms unwind one level at a time.
            exitThreadInAgentCode(tl);
        }

        return null;
    }
}
