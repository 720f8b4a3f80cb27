package com.dorratra.introscope.agent.service;

import com.dorratra.introscope.agent.IAgent;

import java.util.Map;

/**
 * Convenience implementation of an agent service that delegates to a service
 * that can only be loaded via reflection.
 * 
 * Subclasses decide whether the environment allows the delegate to be loaded
 * before the delegated service is registered.
 */
public abstract class AReflectionDelegatingService extends ASimpleService {

    private final String fDelegateServiceName;
    private final String fDelegateClassName;
    private final ClassLoader fDelegateClassLoader;

    protected AReflectionDelegatingService(final String delegateName, final String delegateClassName, final ClassLoader delegateClassLoader) {
        // The delegator registers under a distinct name so it does not clash with the delegate
        // service it starts.
        super(delegateName + " Delegator"); //$NON-NLS-1$
        
        fDelegateServiceName = delegateName;
        fDelegateClassName = delegateClassName;
        fDelegateClassLoader = delegateClassLoader;
    }

    private final String getDelegateServiceName() {
        return fDelegateServiceName;
    }
    
    private final String getDelegateServiceClassName() {
        return fDelegateClassName;
    }
    
    private final ClassLoader getDelegateServiceClassLoader() {
        return fDelegateClassLoader;
    }

    /** {@inheritDoc} */
    @Override
    protected final void doStartService(final IAgent agent, final Map parameters) {
        // The delegate is loaded and started in the calling thread, and only when the subclass
        // allows it; otherwise nothing is registered.
        if(environmentProbeAllowsDelegateLoad(agent))
        {
            try {
                agent.IAgent_getServiceAdministrator().registerServiceSync(agent, 
                                                                           getDelegateServiceName(), 
                                                                           getDelegateServiceClassName(), 
                                                                           getDelegateServiceClassLoader(), 
                                                                           parameters);
            }
            catch(final Throwable t) {
                // Any failure, including class loading errors, goes to the subclass handler
                // instead of failing the delegator's own start.
                handleInvocationException(agent, t);
            }
        }
    }
    
    private final boolean environmentProbeAllowsDelegateLoad(final IAgent agent) {
        return doShouldAttemptDelegateLoad(agent);
    }
    
    private final void handleInvocationException(final IAgent agent, final Throwable t) {
        doHandleDelegateLoadException(agent, t);
    }

    /**
     * Make a decision whether or not to attempt to load the delegate service.
     * 
     * @param agent the current agent instance.
     * @return true if the delegate load should be attempted, false otherwise.
     */
    protected abstract boolean doShouldAttemptDelegateLoad(final IAgent agent);

    /**
     * Handle an exception thrown while loading or starting the delegate
     * service.
     * 
     * @param agent the current agent instance.
     * @param exception the exception to handle.
     */
    protected abstract void doHandleDelegateLoadException(final IAgent agent, final Throwable exception);

}
