/*
 * Chooses the agent's name in ordered steps and later keeps it in step with the application
 * server. nameAgentAsync registers a heartbeat behavior that first runs after 15 s and then every
 * 15 s. Its first run tries the default system properties and then a system property whose key
 * comes from the agent properties. If auto-naming is enabled, it then polls the
 * appserver-generated name until a configured delay runs out. After that come the
 * introscope.agent.agentName property and a fixed fallback. setAgentName stores the raw name,
 * removes the initial behavior on the first call, scrubs the name and hands it to the agent. Once
 * the appserver step succeeds or times out, a second behavior polls the appserver and renames on a
 * change.
 */
package com.dorratra.introscope.agent.enterprise;

import com.dorratra.introscope.agent.environment.CallbackFailedPermanentlyException;
import com.dorratra.introscope.agent.environment.CallbackFailedTemporarilyException;
import com.dorratra.util.StringUtils;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.heartbeat.IRegisteredBehavior;
import com.dorratra.util.heartbeat.ITimestampedRunnable;
import com.dorratra.util.properties.IndexedProperties;
import com.dorratra.util.text.IStringLocalizer;
import com.dorratra.util.text.SimpleLocalizableMessage;
import com.dorratra.wilyassert.Assertion;

final class EnterpriseAgentNamingPolicy {

  /**
   * Serves as the first delay, the retry period and the amount subtracted from the remaining
   * startup delay on each later run of the initial behavior.
   */
  private static final int kInitialAgentNamingSleepTimeInMillis = 15 * 1000;

  public static final String kDefaultAgentNameSystemPropertyKey = "com.dorratra.introscope.agent.agentName";
  /**
   * cleanupAgentName replaces each of these characters with '_'.
   */
  public static final char[] kIllegalAgentNameChars = new char[] {'%', '|', ':'};

  private final EnterpriseAgent fAgent;

  /**
   * Holds the handle that setAgentName uses to remove the initial behavior. The lock orders the
   * store in nameAgentAsync before any removal, so the removal sees the stored handle.
   */
  private IRegisteredBehavior fInitialAgentNamingBehavior = null;
  private Object fInitialAgentNamingBehaviorLock = new Object();

  /**
   * Holds the raw name before scrubbing and stays null until the first name is set. setAgentName
   * uses the null to detect the first naming, and renames compare against this raw value rather
   * than the scrubbed one.
   */
  private String fUnscrubbedConfiguredAgentName = null;
  private final Object fAgentNameLock = new Object();

  private IRegisteredBehavior fAgentRenamingBehavior = null;
  private Object fAgentRenamingBehaviorLock = new Object();

  public EnterpriseAgentNamingPolicy(EnterpriseAgent agent) {
    fAgent = agent;
  }

  private IndexedProperties getProperties() {
    return fAgent.IAgent_getIndexedProperties();
  }

  private IStringLocalizer getStringLocalizer() {
    return fAgent.IAgent_getStringLocalizer();
  }

  private IModuleFeedbackChannel getModuleFeedback() {
    return fAgent.IAgent_getModuleFeedback();
  }

  /**
   * Gives a quick answer to whether naming can come from configuration rather than the fallback.
   * It checks only the first default property key, then the custom key, then the auto-naming flag.
   * A SecurityException on a property read counts as the property being absent.
   */
  public boolean canAutoNameAgent() {
    try {
      String agentName = System.getProperty(kDefaultAgentNameSystemPropertyKey);
      if (!StringUtils.isEmpty(agentName))
        return true;
    } catch (SecurityException e) {}

    String agentNameSystemKey = getProperties().getTrimmedProperty("introscope.agent.agentNameSystemPropertyKey");
    if (!StringUtils.isEmpty(agentNameSystemKey)) {
      try {
        String agentName = System.getProperty(agentNameSystemKey);
        if (!StringUtils.isEmpty(agentName))
          return true;
      } catch (SecurityException e) {}
    }

    boolean step3Enabled = getProperties().getBooleanProperty("introscope.agent.agentAutoNamingEnabled", false);
    return step3Enabled;
  }

  /**
   * The behavior keeps running every 15 s until setAgentName removes it on the first naming. Its
   * first run comes after the initial sleep.
   */
  public void nameAgentAsync() {
    synchronized (fInitialAgentNamingBehaviorLock) {
      fInitialAgentNamingBehavior = //
      fAgent.IAgent_getCommonHeartbeat().addBehavior(//
          new InitialAgentNamingBehavior(), //
          "InitialAgentNamingBehavior", //
          true /* isPermanent */, //
          kInitialAgentNamingSleepTimeInMillis, //
          true /* fSleepFirst */);
    }
  }

  private void startAutoRenameAgentBehavior() {
    int sleepTimeInMinutes = //
    getProperties().safeGetNonNegativeIntProperty("introscope.agent.agentAutoRenamingIntervalInMinutes", 10, //
        getModuleFeedback(), getStringLocalizer());

    // Converts minutes to milliseconds: the default of 10 gives 600000 ms, and 0 disables
    // renaming.
    long autoRenamingSleepTimeInMillis = 60 * 1000 * sleepTimeInMinutes;
    if (autoRenamingSleepTimeInMillis == 0) {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Auto_Renaming_Disabled_Message"));
    } else {
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Auto_Renaming_Enabled_Message", Integer.toString(sleepTimeInMinutes)));

      // With no initial sleep, the first renaming poll runs at once.
      fAgentRenamingBehavior = //
      fAgent.IAgent_getCommonHeartbeat().addBehavior(//
          new AutoRenamingAgentBehavior(), //
          "AutoRenamingAgentBehavior", //
          true /* isPermanent */, //
          autoRenamingSleepTimeInMillis, //
          false /* fSleepFirst */);
    }
  }

  private boolean stopInitialAgentNamingBehavior() {
    synchronized (fInitialAgentNamingBehaviorLock) {
      return fAgent.IAgent_getCommonHeartbeat().removeBehavior(fInitialAgentNamingBehavior);
    }
  }

  private void setAgentName(String agentName) {
    Assertion.wilyAssert(agentName != null, "Should not attempt to set agent name to null in EnterpriseAgentNamingPolicy.setAgentName");

    // The first-name check and the store happen under the lock so that two concurrent first
    // namings cannot both see null.
    boolean firstAgentName = false;
    synchronized (fAgentNameLock) {
      if (fUnscrubbedConfiguredAgentName == null)
        firstAgentName = true;
      fUnscrubbedConfiguredAgentName = agentName;
    }

    // Removing the initial behavior stops its 15 s retries once any step has produced a name.
    if (firstAgentName) {
      stopInitialAgentNamingBehavior();
    }

    // Scrubbing comes after the store, so the raw value is what later renames compare against.
    agentName = cleanupAgentName(agentName);

    fAgent.setAgentName(agentName);
  }

  /**
   * Renames only after a first name exists and the raw name differs. For example, a stored
   * "Server1" and a fetched "Server1 " differ, so setAgentName runs, and the scrubbed result is
   * "Server1" again.
   */
  private void renameAgentIfNameChanged(String agentName) {
    synchronized (fAgentNameLock) {
      if (fUnscrubbedConfiguredAgentName != null && //
          fUnscrubbedConfiguredAgentName.compareTo(agentName) != 0) {
        setAgentName(agentName);
      }
    }
  }

  /**
   * Keeps state across runs: fFirstTry limits steps 1 and 2 and the auto-naming check to the first
   * run, and fStep3Enabled keeps that check's result. fStartupDelayInMillis counts down the time
   * allowed for the appserver to supply a name.
   */
  private final class InitialAgentNamingBehavior implements ITimestampedRunnable {
    private long fStartupDelayInMillis;
    private boolean fFirstTry = true;
    private boolean fStep3Enabled = false;

    public InitialAgentNamingBehavior() {
      // Converts seconds to milliseconds; the default of 120 gives 120000 ms.
      fStartupDelayInMillis = 1000 * EnterpriseAgentNamingPolicy.this.getProperties().safeGetNonNegativeIntProperty(
          "introscope.agent.agentAutoNamingMaximumConnectionDelayInSeconds", 120, //
          EnterpriseAgentNamingPolicy.this.getModuleFeedback(), EnterpriseAgentNamingPolicy.this.getStringLocalizer());
    }

    @Override
    public void ITimestampedRunnable_execute(long nowInMillis) {
      EnterpriseAgentNamingPolicy thisPolicy = EnterpriseAgentNamingPolicy.this;

      String agentName = null;

      if (fFirstTry) {
        fFirstTry = false;

        EnterpriseAgentNamingPolicy.this.getModuleFeedback().info(EnterpriseAgentNamingPolicy.this.getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Naming_Algorithm_Beginning_Message"));

        // Step 1
        agentName = thisPolicy.getAgentNameFromDefaultSystemProperty();
        if (agentName == null)
          // Step 2
          agentName = thisPolicy.getAgentNameFromCustomSystemProperty();
        // A name from step 1 or 2 ends the behavior, because setAgentName removes it, and
        // auto-renaming is never started.
        if (agentName != null) {
          thisPolicy.setAgentName(agentName);
          return;
        }

        fStep3Enabled = EnterpriseAgentNamingPolicy.this.getProperties().safeGetBooleanProperty("introscope.agent.agentAutoNamingEnabled", //
            false, EnterpriseAgentNamingPolicy.this.getModuleFeedback(), EnterpriseAgentNamingPolicy.this.getStringLocalizer());
        if (fStep3Enabled) {
          EnterpriseAgentNamingPolicy.this.getModuleFeedback().info(EnterpriseAgentNamingPolicy.this.getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Agent_Auto_Naming_Enabled_Message"));
          EnterpriseAgentNamingPolicy.this.getModuleFeedback().info(//
              EnterpriseAgentNamingPolicy.this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Agent_Auto_Naming_Delaying_Connection_Message", //
                  Long.toString(fStartupDelayInMillis / 1000)));
        } else {
          EnterpriseAgentNamingPolicy.this.getModuleFeedback().info(EnterpriseAgentNamingPolicy.this.getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Agent_Auto_Naming_Disabled_Message"));
        }
      } else {
        // With the default of 120000 ms, later runs leave 105000, 90000 and so on down to 0 on the
        // eighth one. That is about 135 s after registration, when the appserver attempt gives up.
        fStartupDelayInMillis -= kInitialAgentNamingSleepTimeInMillis;
      }

      // Step 3
      if (fStep3Enabled) {
        boolean step3FailedPermanently = false;
        try {
          // A null or empty appserver name arrives as a temporary failure, so agentName stays null
          // here and the run is retried.
          agentName = thisPolicy.getAgentNameFromAppserver();
        } catch (CallbackFailedTemporarilyException cfte) {
          EnterpriseAgentNamingPolicy.this.getModuleFeedback().info(cfte.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(EnterpriseAgentNamingPolicy.this.getStringLocalizer()));
          if (cfte.getCause() != null)
            EnterpriseAgentNamingPolicy.this.getModuleFeedback().verbose(cfte.getCause());
        } catch (CallbackFailedPermanentlyException cpfe) {
          EnterpriseAgentNamingPolicy.this.getModuleFeedback().info(EnterpriseAgentNamingPolicy.this.getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Appserver_Agent_Naming_Permanently_Failed_Message"));
          EnterpriseAgentNamingPolicy.this.getModuleFeedback().verbose(cpfe);
          step3FailedPermanently = true;
        }
        if (agentName != null) {
          EnterpriseAgentNamingPolicy.this.getModuleFeedback().info(EnterpriseAgentNamingPolicy.this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Got_Agent_Name_From_Appserver_Message", agentName));
          thisPolicy.setAgentName(agentName);
          // A successful appserver name starts the renaming poll so that later changes on the
          // appserver are followed.
          thisPolicy.startAutoRenameAgentBehavior();
          return;
        }
        // A temporary failure with time left ends this run without steps 4 and 5, so the agent
        // stays unnamed until the next try. A permanent failure skips renaming and falls through
        // to step 4 at once.
        if (!step3FailedPermanently) {
          if (fStartupDelayInMillis > 0)
            return;

          EnterpriseAgentNamingPolicy.this.getModuleFeedback().info(EnterpriseAgentNamingPolicy.this.getStringLocalizer().IStringLocalizer_getLocalizedString("Agent_Could_Not_Get_Agent_Name_From_Appserver_Before_Timeout_Message"));
          // On timeout, renaming starts and this run still names the agent through step 4 or 5.
          // The poll can then replace that name once the appserver supplies one.
          thisPolicy.startAutoRenameAgentBehavior();
        }
      }

      // Step 4
      agentName = thisPolicy.getAgentNameFromWilyProperty();
      if (agentName != null) {
        thisPolicy.setAgentName(agentName);
        return;
      }

      // Step 5
      if (fStep3Enabled)
        agentName = thisPolicy.getDefaultAgentName();
      else
        agentName = thisPolicy.getUnnamedAgentName();
      thisPolicy.setAgentName(agentName);
    }
  }

  /**
   * Each failed poll, temporary or permanent, is only logged, and polling goes on. The failure
   * count is reset by any successful fetch and is used only to stop logging after ten consecutive
   * failures.
   */
  private final class AutoRenamingAgentBehavior implements ITimestampedRunnable {
    private static final int kMaxLogAttemptCount = 10;
    private int fAttemptCount = 0;

    @Override
    public void ITimestampedRunnable_execute(long nowInMillis) {
      EnterpriseAgentNamingPolicy thisPolicy = EnterpriseAgentNamingPolicy.this;

      String agentName = null;

      try {
        agentName = thisPolicy.getAgentNameFromAppserver();
      } catch (CallbackFailedTemporarilyException cfte) {
        EnterpriseAgentNamingPolicy.this.getModuleFeedback().verbose(cfte.ILocalizableException_getLocalizableMessage().ILocalizableMessage_getLocalizedMessage(EnterpriseAgentNamingPolicy.this.getStringLocalizer()));
        if (cfte.getCause() != null)
          EnterpriseAgentNamingPolicy.this.getModuleFeedback().verbose(cfte.getCause());
      } catch (CallbackFailedPermanentlyException cfpe) {
        EnterpriseAgentNamingPolicy.this.getModuleFeedback().verbose(cfpe);
      }

      if (agentName != null) {
        fAttemptCount = 0;
        thisPolicy.renameAgentIfNameChanged(agentName);
      } else {
        ++fAttemptCount;

        if (fAttemptCount <= kMaxLogAttemptCount) {
          EnterpriseAgentNamingPolicy.this.getModuleFeedback().verbose(EnterpriseAgentNamingPolicy.this.getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Auto_Rename_Attempt_Failed_Message", //
              Integer.toString(fAttemptCount)));
        }
      }
    }
  }

  /**
   * Scrubs the name in a fixed order: trim, replace illegal characters, prefix 'A' when the first
   * character is not a letter, and use "UnnamedAgent" when the name is empty. For example, " 9a:b
   * " becomes "9a:b", then "9a_b", then "A9a_b". An all-blank name trims to empty and ends as
   * "UnnamedAgent". Each change is logged as a warning.
   */
  private String cleanupAgentName(String agentName) {
    if (agentName != null) {
      String cleaned = agentName.trim();
      if (cleaned.compareTo(agentName) != 0) {
        getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Trimming_Agent_Name_Message", agentName));
        agentName = cleaned;
      }
    }

    String cleaned = StringUtils.replaceIllegalChars(agentName, kIllegalAgentNameChars, '_');
    if (cleaned != null && cleaned.compareTo(agentName) != 0) {
      getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Illegal_Characters_In_Agent_Name_Message", agentName));
      agentName = cleaned;
    }

    if (!StringUtils.isEmpty(agentName)) {
      // Character.isLetter accepts any Unicode letter, not only ASCII.
      if (!Character.isLetter(agentName.charAt(0))) {
        // Prefix a letter so the agent name begins with one.
        final char leadingLetter = 'A';
        getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Agent_Name_Must_Begin_With_Letter_Message", agentName, Character.toString(leadingLetter)));
        agentName = new StringBuilder(Character.toString(leadingLetter)).append(agentName).toString();
      }
    }

    if (StringUtils.isEmpty(agentName)) {
      getModuleFeedback().warn(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Empty_Agent_Name_Message", "UnnamedAgent"));
      agentName = "UnnamedAgent";
    }

    return agentName;
  }

  /**
   * Package-private hooks like this one call the private lookup and scrubbing steps directly.
   */
  String debug_cleanupAgentName(String name) {
    return cleanupAgentName(name);
  }

  /** Returns null if the system property is not found or is the empty string.
   */
  private String getAgentNameFromDefaultSystemProperty() {
    String agentName = null;
    {
      // The two keys are tried in order and the first non-empty value wins. A key that is missing,
      // blank or blocked by a SecurityException is logged and the next key is tried.
      String[] defaultSystemProperty = new String[] {"com.dorratra.introscope.agent.agentName", "agentName"};
      for (int i = 0; i < defaultSystemProperty.length; ++i) {
        try {
          agentName = System.getProperty(defaultSystemProperty[i]);
        } catch (SecurityException e) {
          getModuleFeedback().info(//
              getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Security_Exception_Getting_Agent_Name_From_System_Property_Message", defaultSystemProperty[i]));
        }
        if (!StringUtils.isEmpty(agentName)) {
          getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Got_Agent_Name_From_Default_System_Property_Message", //
              agentName, defaultSystemProperty[i]));
          return agentName;
        }
        getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(//
            "Agent_Missing_Or_Blank_Default_Default_Agent_Name_System_Property_Message", defaultSystemProperty[i]));
      }
    }
    return null;
  }

  String debug_getAgentNameFromDefaultSystemProperty() {
    return getAgentNameFromDefaultSystemProperty();
  }

  /** Returns null if the property is not found or is the empty string. */
  private String getAgentNameFromCustomSystemProperty() {
    String agentName = null;
    {
      // The key is trimmed but the value read under it is not; cleanupAgentName trims the value
      // later.
      String agentNameSystemKey = //
      getProperties().getTrimmedProperty("introscope.agent.agentNameSystemPropertyKey");
      if (StringUtils.isEmpty(agentNameSystemKey)) {
        getModuleFeedback().info(//
            getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Missing_Or_Blank_Custom_Agent_Name_System_Property_Key_Message", //
                "introscope.agent.agentNameSystemPropertyKey"));
        return null;
      }
      try {
        agentName = System.getProperty(agentNameSystemKey);
      } catch (SecurityException e) {
        getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Security_Exception_Getting_Agent_Name_From_System_Property_Message", agentNameSystemKey));
        return null;
      }
      if (StringUtils.isEmpty(agentName)) {
        getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Missing_Or_Blank_Default_Custom_Agent_Name_System_Property_Message", agentNameSystemKey));
        return null;
      }
      getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Got_Agent_Name_From_Custom_System_Property_Message", agentName, agentNameSystemKey));
    }
    return agentName;
  }

  String debug_getAgentNameFromCustomSystemProperty() {
    return getAgentNameFromCustomSystemProperty();
  }

  private String getAgentNameFromAppserver() //
      throws CallbackFailedTemporarilyException, CallbackFailedPermanentlyException {
    String agentName = null;
    agentName = fAgent.IAgent_getEnvironmentAdministrator().getAppserverGeneratedAgentName();
    {/* Not being able to get the agent name from the app server is signalled
        by throwing a CallbackFailedTemporarilyException.  *Don't* return
        null here. */}
    // Turning a null or empty name into a temporary failure gives both behaviors a single signal
    // to retry on.
    if (StringUtils.isEmpty(agentName))
      throw new CallbackFailedTemporarilyException(new SimpleLocalizableMessage("Agent_Empty_Appserver_Generated_Agent_Name_Message"));
    return agentName;
  }

  private String getAgentNameFromWilyProperty() {
    // The value is read untrimmed, and leading or trailing spaces are removed by cleanupAgentName
    // with a warning.
    String agentName = //
    getProperties().getProperty("introscope.agent.agentName");
    if (StringUtils.isEmpty(agentName)) {
      getModuleFeedback().info(//
          getStringLocalizer().IStringLocalizer_getFormattedLocalizedString(//
              "Agent_Missing_Or_Blank_Agent_Name_Wily_Property_Message", //
              "introscope.agent.agentName"));
      return null;
    }
    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Got_Agent_Name_From_Wily_Property_Message", agentName, "introscope.agent.agentName"));
    return agentName;
  }

  String debug_getAgentNameFromWilyProperty() {
    return getAgentNameFromWilyProperty();
  }

  private String getDefaultAgentName() {
    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Using_Default_Agent_Name", "UnknownAgent"));
    return "UnknownAgent";
  }

  private String getUnnamedAgentName() {
    getModuleFeedback().info(getStringLocalizer().IStringLocalizer_getFormattedLocalizedString("Agent_Using_Unnamed_Agent_Name", "UnnamedAgent"));
    return "UnnamedAgent";
  }
}
