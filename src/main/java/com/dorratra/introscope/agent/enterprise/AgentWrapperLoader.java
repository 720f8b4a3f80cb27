/*
 * Wraps a given agent in an instance built from the first plugin the extension administrator
 * reports for the "agentwrapper" type. The plugin's entry class is loaded as an IAgent at plugin
 * version 1 and must have a public constructor taking one IAgent, which receives the delegate. If
 * there is no plugin, no loadable class, a bad constructor or a throw during construction, the
 * delegate itself is returned, with an error logged in the last two cases.
 */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

final class AgentWrapperLoader {
  private static final String kAgentWrapperPluginType = "agentwrapper";
  private static final int kCurrentAgentWrapperPluginVersion = 1;
  /**
   * getConstructor finds only public constructors whose parameter list is exactly this single
   * IAgent.
   */
  private static final Class[] kAgentWrapperConstructorParameterTypes = new Class[] {IAgent.class};
  private final IModuleFeedbackChannel fFeedback;
  private final IStringLocalizer fLocalizer;
  private final ExtensionAdministrator fExtensionAdministrator;

  public AgentWrapperLoader(IModuleFeedbackChannel feedback, IStringLocalizer localizer, ExtensionAdministrator extensionAdministrator) {
    fFeedback = feedback;
    fLocalizer = localizer;
    fExtensionAdministrator = extensionAdministrator;
  }

  private IModuleFeedbackChannel getModuleFeedback() {
    return fFeedback;
  }

  private IStringLocalizer getStringLocalizer() {
    return fLocalizer;
  }

  public IAgent createAgentWrapper(IAgent delegate) {
    IPlugin[] plugins = fExtensionAdministrator.getAgentPluginsByType(kAgentWrapperPluginType);
    if ((plugins != null) && (plugins.length != 0)) {
      // Only the first plugin is used; any further agentwrapper plugins are ignored.
      IPlugin plugin = plugins[0];
      Class wrapperClass = ExtensionUtilities.loadEntryPointClass(getModuleFeedback(), getStringLocalizer(), plugin, kCurrentAgentWrapperPluginVersion, IAgent.class);
      if (wrapperClass != null) {
        try {
          Constructor constructor = wrapperClass.getConstructor(kAgentWrapperConstructorParameterTypes);
          return (IAgent) constructor.newInstance(new Object[] {delegate});
        } catch (InvocationTargetException ite) {
          Throwable target = ite.getTargetException();
          getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", wrapperClass.getName()));
          getModuleFeedback().verbose(target);
          return delegate;
        } catch (NoSuchMethodException | SecurityException e) {
          getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Invalid_Constructor_Error", wrapperClass.getName()));
          return delegate;
        } catch (Throwable t) {
          getModuleFeedback().error(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Extension_Dynamic_Class_Instance_Creation_Error", wrapperClass.getName()));
          getModuleFeedback().verbose(t);
          return delegate;
        }
      }
      return delegate;
    }
    return delegate;
  }
}
