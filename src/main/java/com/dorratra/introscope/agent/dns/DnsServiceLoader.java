/*
 * Holds one shared loader that, on the first setAgent call with a non-null agent, copies the
 * agent's configuration manager, feedback channel and localizer. It then registers an enum
 * property naming the lookup type and builds the matching IDnsService by reflection. Type names
 * and class names sit in parallel arrays indexed 0, 1 and 2 for direct, separateThread and
 * disabled. If the separateThread service cannot be built, the direct one is built instead and the
 * fallback flag is set. Later calls return the service already created, which may be null.
 */
package com.dorratra.introscope.agent.dns;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.Module;
import com.dorratra.util.properties.hot.ConfigurationManager;
import com.dorratra.util.properties.hot.EnumConfigurationProperty;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

/**
 * DnsServiceLoader is the singleton class that creates a DNS service 
 * 
 * It has __some__ agent integration, in that it makes calls to 
 * IAgent functions, read configuration values, and then attempts to use
 * Class.forName and instantiate a service that implements the IDnsService interface
 */
public class DnsServiceLoader {




  /**
   * Passed to the executor-based service's constructor as its fixed thread pool size.
   */
  public final static int kDnsServiceExecutor_threadPoolSize_Default = 3;

  /**
   * Property key whose value selects the lookup type; its accepted values are the three name
   * constants below, stored in fValidDnsServiceTypes in index order.
   */
  public final static String kDnsServiceConfigName = "introscope.agent.dns.lookup.type";
  public final static String kDnsServiceConfigName_direct = "direct";
  public final static String kDnsServiceConfigName_separateThread = "separateThread";
  public final static String kDnsServiceConfigName_disabled = "disabled";
  /**
   * Each index is derived from the previous one, so the three stay consecutive (0, 1, 2) and match
   * positions in both arrays below.
   */
  public final static int kDnsServiceIndex_direct = 0;
  public final static int kDnsServiceIndex_separateThread = kDnsServiceIndex_direct + 1;
  public final static int kDnsServiceIndex_disabled = kDnsServiceIndex_separateThread + 1;

  /**
   * The configuration name for the maximum wait time in milliseconds for DNS query
   */
  public final static String kDnsServiceWaitInMillisecondsConfigName = "introscope.agent.dns.lookup.max.wait.in.milliseconds";


  private final static Module kModule = 
    new Module("DnsServiceLoader");
  /**
   * Loaded with Class.forName; if a name does not resolve, creation logs an error and yields null.
   */
  private final static String kDnsServiceClassName_direct = "com.dorratra.introscope.agent.dns.DnsServiceDirect";
  private final static String kDnsServiceClassName_separateThread =
    "com.dorratra.introscope.agent.dns.DnsServiceExecutor";
  /**
   * Never read, because createDnsService returns null for the disabled index before any class name
   * is looked up.
   */
  private final static String kDnsServiceClassName_disabled = ""; 

  private final static String kDnsServiceLoader_ErrorMsgPrefix = "Error while loading ";
  private final static String kDnsServiceLoader_DebugMsgPrefix = "createDnsService ";
  /**
   * These static arrays must be the same length and correspond to the services supported by the loader
   */
  private final static String[] fValidDnsServiceTypes =
  {
    kDnsServiceConfigName_direct, 
    kDnsServiceConfigName_separateThread,
    kDnsServiceConfigName_disabled
  };

  /**
   * Indexed by the same kDnsServiceIndex constants as fValidDnsServiceTypes; reordering one array
   * without the other would pair a type name with the wrong class.
   */
  private final static String[] fDnsServiceClassNames =
  {
    kDnsServiceClassName_direct,
    kDnsServiceClassName_separateThread,
    kDnsServiceClassName_disabled
  };










  //////////////////////////////////////////////////////////////////////////
  //                        static fields                                //
  //////////////////////////////////////////////////////////////////////////
  private final static DnsServiceLoader kInstance = new DnsServiceLoader();


  //////////////////////////////////////////////////////////////////////////
  //                        instance fields                               //
  //////////////////////////////////////////////////////////////////////////
  private IAgent fAgent = null;

  /**
   * Copied from the first agent given to setAgent and null until then; createDnsService and
   * createDnsServiceGeneral use them, so they must be set before a service is built.
   */
  private ConfigurationManager fConfigurationManager = null;

  private IModuleFeedbackChannel fFeedback = null;

  private IStringLocalizer fLocalizer = null;

  private IDnsService fDnsService = null;

  /**
   * Set only when the separateThread service failed to construct and the direct service was tried
   * in its place; nothing resets it.
   */
  private boolean fFallback = false;



  //////////////////////////////////////////////////////////////////////////
  //                           constructors                               //
  //////////////////////////////////////////////////////////////////////////
  private DnsServiceLoader() {

  }
  
  /**
   * Indicates if a fallback to the default, less capable service has happened
   * @return True if DnsServiceLoader has fallen back to the default Dns Service because the configured choice failed to initialize, or false if the configured choice is active.
   */
  public boolean isFallback() {
    return fFallback; 
  }
  

  //////////////////////////////////////////////////////////////////////////
  //                            public methods                            //
  //////////////////////////////////////////////////////////////////////////

  public static DnsServiceLoader getInstance() {
    // Created in the static initializer, so every caller shares this one instance.
    return kInstance;
  }


  /**
   * 
   * @return service, possibly null
   */
  public IDnsService getDnsService() {
    // Returns null until setAgent has run, and stays null when the type is disabled or creation
    // failed.
    return kInstance.fDnsService;
  }

  /**
   * 
   * @param agent The agent
   * @return service, possibly null
   */
  public IDnsService setAgent(IAgent agent) {
    // Locking the shared instance makes the first-agent check and service creation run once even
    // when several threads call setAgent together; any later agent is ignored and the existing
    // service is returned.
    synchronized (kInstance) {
      if (fAgent == null && agent != null) {
        fAgent = agent;
        fConfigurationManager = fAgent.IAgent_getConfigurationManager();
        fFeedback = fAgent.IAgent_getModuleFeedback();
        fLocalizer = fAgent.IAgent_getStringLocalizer();
        if (fDnsService == null) {
          fDnsService = createDnsService();
        }
        return fDnsService;
      } else {
        return fDnsService;
      }
    }
  }




  /**
   * Create a DNS service based on user configuration
   */
  private IDnsService createDnsService() {

    // Defaults to the separateThread index, so when nothing else is configured the executor-based
    // service is chosen; the anonymous subclass adds no behavior.
    EnumConfigurationProperty dnsServiceType =
      new EnumConfigurationProperty(kDnsServiceConfigName, new Integer(kDnsServiceIndex_separateThread),
          getValidDnsServiceTypes(), null, null, false, false, fFeedback, kModule, fLocalizer) {

    };
    fConfigurationManager.add(dnsServiceType, true);
    // The value is used as an index matching the kDnsServiceIndex constants; the default gives 1.
    int serviceIndex = ((Integer) dnsServiceType.getValue()).intValue();
    return createDnsService(serviceIndex, fFeedback, fAgent);
  }

  private static String[] getValidDnsServiceTypes() {
    // Returns the shared array itself, not a copy.
    return fValidDnsServiceTypes;
  }




  /**
   * Maps the index to a service: 0 builds the direct service, 1 tries the executor service and
   * falls back to direct, 2 and any other value yield null.
   */
  private IDnsService createDnsService(int serviceIndex, IModuleFeedbackChannel feedback, IAgent agent) {
    IDnsService dnsService = null;
    if (serviceIndex == kDnsServiceIndex_direct) {
      return createDnsServiceDirect(feedback, kDnsServiceLoader_ErrorMsgPrefix, kDnsServiceLoader_DebugMsgPrefix);
    } else if (serviceIndex == kDnsServiceIndex_separateThread) {
      dnsService = createDnsServiceSeperateThread(agent, feedback, kDnsServiceLoader_ErrorMsgPrefix,
          kDnsServiceLoader_DebugMsgPrefix);
      // fall back to the direct service if the separate thread service cannot be created
      if (dnsService == null) {
        dnsService = createDnsServiceDirect(feedback, kDnsServiceLoader_ErrorMsgPrefix,
            kDnsServiceLoader_DebugMsgPrefix);
        // No message is logged for the fallback itself; if the direct service also fails, the
        // result is null while fFallback is still true.
        fFallback = true;
      }
      return dnsService;
    } else if (serviceIndex == kDnsServiceIndex_disabled) {
      return null;
    }
    return null;
  }


  final IDnsService createDnsServiceDirect(IModuleFeedbackChannel feedback, String errorString, String debugString) {
    String className = fDnsServiceClassNames[kDnsServiceIndex_direct];
    // The direct service's constructor takes only the feedback channel, so both arrays hold that
    // single type and value.
    return createDnsServiceGeneral(className, new Class[] { IModuleFeedbackChannel.class },
                                new Object[] { feedback },
                                feedback,
                                errorString + kDnsServiceConfigName_direct + " ",
                                debugString + kDnsServiceConfigName_direct + " ");
  }

  final IDnsService createDnsServiceSeperateThread(IAgent agent, IModuleFeedbackChannel feedback, String errorString,
                                                  String debugString) {
    String className = fDnsServiceClassNames[kDnsServiceIndex_separateThread];
    // getConstructor matches parameter types exactly, so the pool size is boxed to agree with the
    // executor constructor's (IAgent, Integer) signature.
    return createDnsServiceGeneral(className, new Class[] { IAgent.class, Integer.class },
                                new Object[] { agent, new Integer(kDnsServiceExecutor_threadPoolSize_Default) }, feedback, errorString
                                    + "seperateThread ", debugString + "seperateThread ");
  }

  /**
   * Loads the class, finds the public constructor with exactly the given parameter types and
   * invokes it. Every failure logs a localized error and a debug entry carrying the exception,
   * then returns null, so callers see null for any failure in the reflection steps handled below.
   */
  private final IDnsService createDnsServiceGeneral(String className, Class[] constructorClassInputs,
                                                                 Object[] constructorObjInputs,
                                                                 IModuleFeedbackChannel feedback,
                                                                 String errorString, String debugString) {
    Class clazz;
    Constructor ctor;

    try {
      clazz = Class.forName(className);
      ctor = null;
    } catch (ClassNotFoundException e) {
      feedback.error(kModule, fLocalizer
          .IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
      feedback.debug(kModule, debugString, e);
      return null;
    }

    try {
      ctor = clazz.getConstructor(constructorClassInputs);
    } catch (SecurityException e) {
      feedback.error(kModule, fLocalizer
          .IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
      feedback.debug(kModule, debugString, e);
      return null;
    } catch (NoSuchMethodException e) {
      feedback.error(kModule, fLocalizer
          .IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
      feedback.debug(kModule, debugString, e);
      return null;
    }

    if (ctor == null)
      return null;
    else {
      try {
        Object iDnsService = null;
        iDnsService = ctor.newInstance(constructorObjInputs);

        return (IDnsService) iDnsService; 

      } catch (IllegalArgumentException e) {
        feedback.error(kModule, fLocalizer
            .IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
        feedback.debug(kModule, debugString, e);
      } catch (InstantiationException e) {
        feedback.error(kModule, fLocalizer
            .IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
        feedback.debug(kModule, debugString, e);
      } catch (IllegalAccessException e) {
        feedback.error(kModule, fLocalizer
            .IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
        feedback.debug(kModule, debugString, e);
      } catch (InvocationTargetException e) {
        feedback.error(kModule, fLocalizer
            .IStringLocalizer_getLocalizedString(errorString + e.getMessage()));
        feedback.debug(kModule, debugString, e);
      }
      // Reached only after one of the construction failures above has been logged.
      return null;
    } 
  }







}
