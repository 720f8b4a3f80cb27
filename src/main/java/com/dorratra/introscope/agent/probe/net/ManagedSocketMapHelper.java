/*
 * Adds socket components to the application map of the current thread's blame stack, for each of
 * four edge kinds that agent properties switch on. initializeIfNeccessary must run first: it
 * probes for trace support, reads the properties and locates the appmap service by reflection, and
 * initializeStatus becomes true only when that lookup succeeds. addToAppMapIfEnabled and
 * markForAppMapIfEnabled do nothing until then. addToAppMapIfEnabled returns a bitmask of the
 * edges it added, and the caller passes that mask back to removeFromAppMapIfEnabled, which removes
 * exactly those edges. All configuration lives in static fields shared by every caller.
 */
package com.dorratra.introscope.agent.probe.net;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.blame.ComponentTracer;
import com.dorratra.introscope.agent.blame.IAppMapStack;
import com.dorratra.introscope.agent.blame.IBlameStack;
import com.dorratra.introscope.agent.blame.IStackType;
import com.dorratra.introscope.agent.trace.InvocationData;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.Module;

import java.util.HashMap;

public class ManagedSocketMapHelper {
  /**
   * Bit flags for the mask that addToAppMapIfEnabled returns; each added edge sets its own bit, so
   * adding the class application edge and the method BT edge gives 1 | 8 = 9, while 16 alone means
   * nothing was added because of the sampling skip flag.
   */
  private static final int kAddedClassApplicationEdge = 1;
  private static final int kAddedClassMethodApplicationEdge = 2;
  private static final int kAddedClassBTEdge = 4;
  private static final int kAddedClassMethodBTEdge = 8;
  private static final int kSkippedForFlag = 16;

  /**
   * Resolved once in the static initializer and null when the agent is unavailable.
   */
  final static IAgent sAgent;

  // configuration read from the agent properties
  private static boolean initializeStatus;
  /**
   * These flags, like initializeStatus, default to false and keep that value until
   * propertiesReader runs, so nothing is reported before initializeIfNeccessary has been called.
   */
  private static boolean reportToAppMap;
  private static boolean reportClassApplicationEdge;
  private static boolean reportMethodApplicationEdge;
  private static boolean reportClassBTEdge;
  private static boolean reportMethodBTEdge;
  /**
   * Cached so the trace checks before each message do not query the agent; reEvaluateLogLevel
   * refreshes it.
   */
  private static boolean kIsTraceEnabled;

  final static Module kManagedSocketModule = new Module("ManagedSocket");

  private final static String kSocketNodeType = "Socket";

  static {

    // sAgent must be assigned before the next line, because getAgent only returns this field; with
    // no agent, tracing stays off instead of throwing.
    sAgent = findAgent();
    kIsTraceEnabled = getAgent() != null && getAgent().IAgent_getModuleFeedback().isTraceEnabled();
  }

  /** Looks up the appmap service if the appmap support is available and reporting to the
   * appmap is enabled. */
  public static void initializeIfNeccessary() {
    // If the trace support cannot be loaded, properties are never read and no lookup happens, so
    // every report flag and initializeStatus stay false.
    boolean pingResult = pingAppMapHelperBean();
    if (pingResult) {
      propertiesReader();
      if (reportToAppMap) {
        lookupAppMapService();
      }
    }
  }

  /**
   * Returns true only when loading the named trace support and getting its instance throw nothing;
   * any Throwable, including one from a null agent, gives false plus a warning, and a failure
   * while warning is ignored.
   */
  private static boolean pingAppMapHelperBean() {

    boolean pingResult = false;

    try {
      getAgent()
          .IAgent_getTracerAdministrator()
          .loadTraceSupport(
              "com.dorratra.introscope.spec.server.appmap.impl.AppMapOracleFactory", "")
          .getTraceSupportInstance();
      pingResult = true;
    } catch (Throwable t) {
      try {

        getAgent()
            .IAgent_getModuleFeedback()
            .warn(kManagedSocketModule, "Appmap support for sockets disabled");
        getAgent()
            .IAgent_getModuleFeedback()
            .verbose(kManagedSocketModule, "Appmap support for sockets disabled", t);
      } catch (Throwable e) {
        //nop
      }
    }
    return pingResult;

  }

  /**
   * Returns null when the agent is unavailable after reporting that through AgentShim; ThreadDeath
   * is rethrown so a stopping thread is not swallowed, and any other error while reporting is
   * ignored.
   */
  private static final IAgent findAgent() {
    try {
      return AgentShim.getAgent();
    } catch (AgentNotAvailableException anae) {
      try {

        AgentShim.handleError("Unable to gather socket data because the Agent is not available",
            anae);
      } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable e) {
        //nop
      }
      return null;

    }
  }

  /**
   * Re-reads the trace level into kIsTraceEnabled, for use when the log level changes after class
   * load.
   */
  public static void reEvaluateLogLevel() {
    kIsTraceEnabled = getAgent() != null && getAgent().IAgent_getModuleFeedback().isTraceEnabled();
  }

  /**
   * Defaults are reporting on, class-level edges off and method-level edges on; when
   * reportToAppMap reads false the four edge flags are not touched and keep their earlier values.
   */
  private static void propertiesReader() {

    reportToAppMap = getAgent() == null ? false : getAgent().IAgent_getIndexedProperties()
        .getBooleanProperty("introscope.agent.sockets.managed.reportToAppmap", true);
    if (reportToAppMap) {
      reportClassApplicationEdge = getAgent() == null ? false : getAgent().IAgent_getIndexedProperties()
          .getBooleanProperty("introscope.agent.sockets.managed.reportClassAppEdge", false);
      reportMethodApplicationEdge = getAgent() == null ? false : getAgent().IAgent_getIndexedProperties()
          .getBooleanProperty("introscope.agent.sockets.managed.reportMethodAppEdge", true);
      reportClassBTEdge = getAgent() == null ? false : getAgent().IAgent_getIndexedProperties()
          .getBooleanProperty("introscope.agent.sockets.managed.reportClassBTEdge", false);
      reportMethodBTEdge = getAgent() == null ? false : getAgent().IAgent_getIndexedProperties()
          .getBooleanProperty("introscope.agent.sockets.managed.reportMethodBTEdge", true);
    }

  }

  /**
   * Acts only when the tracer is in old mode, reporting is on and the service lookup succeeded;
   * otherwise it returns 0. For example, with only the method application and method BT edges
   * enabled, and the method BT edge skipped because peekLastMapComponentWasMe returned true, the
   * result is 2.
   */
  public static int addToAppMapIfEnabled(String component) {

    int result = 0;
    // only needed when the agent is in old mode
    ComponentTracer componentTracer = getAgent() == null ? null : getAgent().IAgent_getComponentTracer();
    if (componentTracer != null && componentTracer.isAgentOldMode() && reportToAppMap && initializeStatus) {
      IBlameStack stack = componentTracer.getCurrentThreadStack(true);
      // A set sampling skip flag ends the call with just the skip bit, so
      // removeFromAppMapIfEnabled will later treat the mask as nothing to undo.
      if (componentTracer.getSamplingSkipFlag(stack)) {
        return (result | kSkippedForFlag);
      }
      // alter the stack directly
      HashMap params = null;
      IStackType stackType = null;

      if (reportClassApplicationEdge) {
        stackType = ReflectionHelper.getStackTypeClassApp();

        // When peekLastMapComponentWasMe returns true, the add is skipped and this bit stays
        // clear, so the matching remove will not take out a component this call did not add.
        if (!componentTracer.peekLastMapComponentWasMe(stack, stackType, component)) {
          if (params == null) {
            params = new HashMap();
            // only put it once
            params.put("nodeType", kSocketNodeType);
          }
          componentTracer.addMapComponent(stack, stackType, component, params);
          result = result | kAddedClassApplicationEdge;

          if (kIsTraceEnabled)
            getAgent().IAgent_getModuleFeedback().trace(kManagedSocketModule, "adding to appmap (class level application) " + component);
        } else {
          if (kIsTraceEnabled)
            getAgent().IAgent_getModuleFeedback().trace(kManagedSocketModule, "skipping add to appmap (class level application) " + component);
        }
      }

      if (reportMethodApplicationEdge) {
        stackType = ReflectionHelper.getStackTypeClassMethodApp();
        if (!componentTracer.peekLastMapComponentWasMe(stack, stackType, component)) {
          if (params == null) {
            params = new HashMap();
            // only put it once
            params.put("nodeType", kSocketNodeType);
          }
          componentTracer.addMapComponent(stack, stackType, component, params);
          result = result | kAddedClassMethodApplicationEdge;

          if (kIsTraceEnabled)
            getAgent()
                .IAgent_getModuleFeedback()
                .info(kManagedSocketModule, "adding to appmap (method level application)" + component);
        } else {
          if (kIsTraceEnabled)
            getAgent()
                .IAgent_getModuleFeedback()
                .info(kManagedSocketModule, "skipping add to appmap (method level application)" + component);
        }
      }

      if (reportClassBTEdge) {
        stackType = ReflectionHelper.getStackTypeClassBT();

        if (!componentTracer.peekLastMapComponentWasMe(stack, stackType, component)) {
          if (params == null) {
            params = new HashMap();
            // only put it once
            params.put("nodeType", kSocketNodeType);
          }
          componentTracer.addMapComponent(stack, stackType, component, params);
          result = result | kAddedClassBTEdge;
          if (kIsTraceEnabled)
            getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "adding to appmap (class level BT) " + component);
        } else {
          if (kIsTraceEnabled)
            getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "skipping add to appmap (class level BT) " + component);
        }
      }

      if (reportMethodBTEdge) {
        stackType = ReflectionHelper.getStackTypeClassMethodBT();
        if (!componentTracer.peekLastMapComponentWasMe(stack, stackType, component)) {
          if (params == null) {
            params = new HashMap();
            // only put it once
            params.put("nodeType", kSocketNodeType);
          }
          componentTracer.addMapComponent(stack, stackType, component, params);
          result = result | kAddedClassMethodBTEdge;
          if (kIsTraceEnabled)
            getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "adding to appmap (method level BT) " + component);
        } else {
          if (kIsTraceEnabled)
            getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "skipping add to appmap (method level BT) " + component);
        }
      }
    }

    return result;

  }

  /**
   * Undoes only the edges whose bits are set in the mask from addToAppMapIfEnabled; it does not
   * recheck the report flags. A mask of 0, a negative value or exactly the skip bit 16 changes
   * nothing.
   */
  public static void removeFromAppMapIfEnabled(int addedComponentInfo, String component) {
    ComponentTracer componentTracer = getAgent() == null ? null : getAgent().IAgent_getComponentTracer();
    if (componentTracer != null && componentTracer.isAgentOldMode() && addedComponentInfo > 0
        && addedComponentInfo != kSkippedForFlag) {
      // The stack is taken from whichever thread calls this method, so the removal acts on that
      // thread's stack.
      IBlameStack stack = componentTracer.getCurrentThreadStack(true);
      // alter the stack directly
      IStackType stackType = null;

      if ((addedComponentInfo & kAddedClassApplicationEdge) == kAddedClassApplicationEdge) {
        stackType = ReflectionHelper.getStackTypeClassApp();
        componentTracer.removeMapComponent(stack, stackType, component);
        if (kIsTraceEnabled)
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "removing from appmap (class level application) " + component);
      }

      if ((addedComponentInfo & kAddedClassMethodApplicationEdge) == kAddedClassMethodApplicationEdge) {
        stackType = ReflectionHelper.getStackTypeClassMethodApp();
        componentTracer.removeMapComponent(stack, stackType, component);
        if (kIsTraceEnabled)
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "removing from appmap (method level application)" + component);
      }

      if ((addedComponentInfo & kAddedClassBTEdge) == kAddedClassBTEdge) {
        stackType = ReflectionHelper.getStackTypeClassBT();
        componentTracer.removeMapComponent(stack, stackType, component);
        if (kIsTraceEnabled)
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "removing from appmap (class level BT) " + component);
      }

      if ((addedComponentInfo & kAddedClassMethodBTEdge) == kAddedClassMethodBTEdge) {
        stackType = ReflectionHelper.getStackTypeClassMethodBT();
        componentTracer.removeMapComponent(stack, stackType, component);
        if (kIsTraceEnabled)
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule, "removing from appmap (method level BT) " + component);
      }

    }

  }

  /**
   * For each enabled edge kind, passes ReflectionHelper.invokeReplay the stack kind and level
   * strings, the start invocation and cursor index, and a replayer that adds and then removes the
   * component on the stack it receives. Unlike addToAppMapIfEnabled, it does not check for old
   * mode or the sampling skip flag.
   */
  public static void markForAppMapIfEnabled(final String component,
      final InvocationData start, Integer callingCursorIndex) {
    if (reportToAppMap && initializeStatus) {
      // replay an add followed by a remove on each enabled stack type

      final HashMap params = new HashMap();
      // only put it once
      params.put("nodeType", kSocketNodeType);

      if (reportClassApplicationEdge) {
        ReflectionHelper.invokeReplay("Application", "Class", start, callingCursorIndex,
            new ManagedSocketHelperReplayer() {

              public void executeOnStack(IAppMapStack stack) {
                stack.directAddMapComponent(component, params);
                stack.directRemoveMapComponent(component, null);
              }

            });

        if (kIsTraceEnabled)
          getAgent().IAgent_getModuleFeedback().trace(kManagedSocketModule,
              "adding to appmap (class level application) " + component);
      }

      if (reportMethodApplicationEdge) {
        ReflectionHelper.invokeReplay("Application", "MethodClass", start, callingCursorIndex,
            new ManagedSocketHelperReplayer() {

              public void executeOnStack(IAppMapStack stack) {
                stack.directAddMapComponent(component, params);
                stack.directRemoveMapComponent(component, null);
              }

            });

        if (kIsTraceEnabled)
          getAgent()
              .IAgent_getModuleFeedback()
              .info(kManagedSocketModule, "adding to appmap (method level application)" + component);
      }

      if (reportClassBTEdge) {
        ReflectionHelper.invokeReplay("BusinessTransactionComponent", "Class", start, callingCursorIndex,
            new ManagedSocketHelperReplayer() {

              public void executeOnStack(IAppMapStack stack) {
                stack.directAddMapComponent(component, params);
                stack.directRemoveMapComponent(component, null);
              }

            });
        if (kIsTraceEnabled)
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,
              "adding to appmap (class level BT) " + component);
      }

      if (reportMethodBTEdge) {
        ReflectionHelper.invokeReplay("BusinessTransactionComponent", "MethodClass", start, callingCursorIndex,
            new ManagedSocketHelperReplayer() {

              public void executeOnStack(IAppMapStack stack) {
                stack.directAddMapComponent(component, params);
                stack.directRemoveMapComponent(component, null);
              }

            });
        if (kIsTraceEnabled)
          getAgent().IAgent_getModuleFeedback().info(kManagedSocketModule,
              "adding to appmap (method level BT) " + component);
      }
    }
  }

  /**
   * Scans the "service synch" plugins for the named entry point, loads the AppMapService class
   * through that plugin's extension class loader and resolves getStackType into the fields of
   * ReflectionHelper. initializeStatus is set on the first match. If no plugin matches, it stays
   * false without a message, and any Exception logs an error and leaves it false.
   */
  private static void lookupAppMapService() {
    try {
      IPlugin[] plugins = getAgent().IAgent_getExtensionAdministrator().getAgentPluginsByType(
          "service synch");
      for (int i = 0; i < plugins.length; i++) {
        if (plugins[i].IPlugin_getName().equalsIgnoreCase("App Map Tracing Service Plugin Entry Point")) {
          ClassLoader loader = plugins[i].IPlugin_getOwningExtension().IExtension_getClassLoader();
          ReflectionHelper.kAppMapClass = Class.forName("com.dorratra.introscope.appmap.agent.AppMapService", true,
              loader);
          ReflectionHelper.kGetStackTypeMethod = ReflectionHelper.kAppMapClass.getDeclaredMethod("getStackType",
              ReflectionHelper.kGetStackTypeSignature);
          if (ReflectionHelper.kAppMapClass != null && ReflectionHelper.kGetStackTypeMethod != null) {
            initializeStatus = true;
            return;
          }
        }
      }

    } catch (Exception e) {
      getAgent().IAgent_getModuleFeedback().error(kManagedSocketModule, "Failure while trying to locate appmap service ");
      if (getAgent().IAgent_getModuleFeedback().isDebugEnabled()) {
        getAgent().IAgent_getModuleFeedback().debug(e);
      }

    }

  }

  public static IAgent getAgent() {
    return sAgent;
  }

  /**
   * Callback that invokeReplay receives; the replayers above implement it to act on the
   * IAppMapStack that they are handed.
   */
  public interface ManagedSocketHelperReplayer {

    void executeOnStack(IAppMapStack stack);

  }
}
