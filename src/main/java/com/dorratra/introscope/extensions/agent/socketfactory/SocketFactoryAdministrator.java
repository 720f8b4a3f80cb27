package com.dorratra.introscope.extensions.agent.socketfactory;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.isengard.postofficehub.link.net.ISocketFactory;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Holds the agent and the list of ISocketFactory plugin classes, built once in the constructor and
 * never changed afterwards.
 */
public final class SocketFactoryAdministrator  {
    //local copy of parameters:
    private final        IAgent  fAgent;

    //collection of ISocketFactory
    private final        List    fClasses;

    /**
     * The Agent part of the socket factory 
     * plugin type.
     */
    private static final String  kSocketFactoryPluginType = "socketfactory";

    /**
     * Contract version is currently 1, indicating
     * the current (methods, version) rev of
     * SocketFactory.
     */
    private static final int     kExpectedVersion =  1;
    
	/** 
	 * Return the list of ISocketFactory classes
	 * that can be used to construct sockets for
	 * communication with this Introscope installation.
	 * 
	 * @return List   List of socket factory classes.
	 * @see java.net.Socket
	 * @see java.net.ServerSocket 
	 */
    public List getSocketFactoryClasses() {
        // The list is unmodifiable, so callers that try to add or remove entries get an
        // UnsupportedOperationException.
        return this.fClasses;
    }

    public SocketFactoryAdministrator( IAgent agent ) {
        super();
        
        //init:
        fAgent   = agent;
        // Plugins are loaded once, here, and the result is wrapped read-only; when no plugin is
        // registered or loading fails, the list is empty, never null.
        fClasses = Collections.unmodifiableList( 
            loadSocketFactoryPlugins() 
        );
        
    }

    private final IAgent getAgent() {
        return fAgent;
    }

    private final IModuleFeedbackChannel getModuleFeedback() {
        return getAgent().IAgent_getModuleFeedback();
    }

    private final IStringLocalizer getStringLocalizer() {
        return getAgent().IAgent_getStringLocalizer();
    }

    private final ExtensionAdministrator getExtensionAdministrator() {
        return getAgent().IAgent_getExtensionAdministrator();
    }

    /**
     * Load any registered ISocketFactory implementation
     * classes.  Only the first plugin registered for the
     * socket factory type is used.
     */
    private List loadSocketFactoryPlugins() {
        //init:
        ExtensionAdministrator  adm = getExtensionAdministrator();
        
        Assertion.wilyAssert( adm != null );
        
        List                    list = new ArrayList();
        IPlugin[]               plugins = adm.getAgentPluginsByType( 
            kSocketFactoryPluginType 
        );
        Class                  factoryClass;
        
        //failsafe:
        if ( plugins != null && plugins.length > 0 ) {
            // Any failure while loading the entry point, including Errors, is reported to module
            // feedback and leaves the list empty instead of failing agent construction.
            try {
                //load the class:
                factoryClass = ExtensionUtilities.loadEntryPointClass(
                    getModuleFeedback(),    //for reporting errors 
                    getStringLocalizer(),   //for reporting localized errors
                    plugins[ 0 ],           //get the plugin descriptor; guaranteed not null, len>0
                    kExpectedVersion,       //EXPECTED interface version.
                    ISocketFactory.class    //the interface class
                );
                
                //post, load:
                if ( factoryClass != null ) {
                    // The list holds Class objects, not factory instances; callers must
                    // instantiate them.
                    list.add( factoryClass );
                    
                    getModuleFeedback().verbose(
                        getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(
                            "Agent_SocketFactory_Class_Loaded_Message", 
                            factoryClass.getName() 
                        )
                    );
                }
                
            } catch( Throwable th ) {
                getModuleFeedback().error( th );
            }//end try:catch
            
        }//end if
            
        // Contains at most one class, because only plugins[0] is ever considered.
        return list;
    }
}
