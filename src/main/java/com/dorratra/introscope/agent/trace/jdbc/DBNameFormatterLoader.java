/*
 * Finds the database name formatter plugins registered with the agent's extension administrator
 * under the plugin type below. It loads each plugin's entry-point class as an
 * IGenericDBNameFormatter at the version constant and creates it with its no-argument constructor.
 * A plugin whose class cannot be loaded or created is dropped after any error goes to module
 * feedback, so the returned list holds only created instances and may be empty. The validation
 * feedback channel is read once at construction and reused for every load.
 */
package com.dorratra.introscope.agent.trace.jdbc;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.extension.ExtensionAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.util.extension.ExtensionUtilities;
import com.dorratra.util.extension.IPlugin;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.wilyassert.Assertion;

import java.util.ArrayList;
import java.util.List;

final class DBNameFormatterLoader {
   
   private static final String kDBNameFormatterPluginType = "dbnameformatter";
   private static final int kCurrentDBNameFormatterPluginVersion = 1;
   
   private IAgent fAgent;
   /**
    * Stays null unless the instrumentation helper reports validation mode at construction, and it
    * is passed as is to each entry-point load.
    */
   private IValidationFeedbackChannel fValidationFeedbackChannel;
   
   public DBNameFormatterLoader(IAgent agent) {
      fAgent = agent;
      if (AInstrumentationHelper.isValidate()) {

         fValidationFeedbackChannel = AInstrumentationHelper.getValidationFeedbackChannel();
      }
   }
   
   public List<IGenericDBNameFormatter> getDatabaseNameFormatterPlugins() {
      
      ExtensionAdministrator extensionAdministrator = fAgent.IAgent_getExtensionAdministrator();

      // The agent must already have an extension administrator, because the plugin query below
      // dereferences it.
      Assertion.wilyAssert(extensionAdministrator != null);
      
      List<IGenericDBNameFormatter> dbNameFormatters = new ArrayList<IGenericDBNameFormatter>();
      IPlugin[] plugins = extensionAdministrator.getAgentPluginsByType(kDBNameFormatterPluginType);
            
      for (int i = 0; i < plugins.length; i++) {
         IGenericDBNameFormatter dbNameFormmaterInstance = getDatabaseNameFormatterInstance(plugins[i]);
         if (dbNameFormmaterInstance != null) {
            dbNameFormatters.add(dbNameFormmaterInstance);
         }
      }
      
      return dbNameFormatters;
   }
   
   private IGenericDBNameFormatter getDatabaseNameFormatterInstance(IPlugin plugin) {
      IModuleFeedbackChannel feedback = fAgent.IAgent_getModuleFeedback();
      IStringLocalizer strLocalizer = fAgent.IAgent_getStringLocalizer();
      IGenericDBNameFormatter instance = null;
      Class dbNameFormatterClass =
         ExtensionUtilities.loadEntryPointClass(feedback, strLocalizer, plugin, kCurrentDBNameFormatterPluginVersion, IGenericDBNameFormatter.class, fValidationFeedbackChannel);
      if (dbNameFormatterClass != null) {
         try {
            // Uses the class's no-argument constructor. An instantiation or access failure is
            // reported and leaves the result null, so the caller skips this plugin.
            instance = (IGenericDBNameFormatter) dbNameFormatterClass.newInstance();
         }
         catch (InstantiationException e) {
            feedback.error(e.getMessage());
         }
         catch (IllegalAccessException e) {
            feedback.error(e.getMessage());
         }
      }
      return instance;
   }
   
}
