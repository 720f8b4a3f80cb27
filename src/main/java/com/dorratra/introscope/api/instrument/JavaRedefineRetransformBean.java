/*
 * Works out which class-redefinition features the JVM offers and which ones were requested, then
 * reconciles the two into one set of flags. getJavaRedefineRetransformBeanInfo fills a fresh
 * instance from the Java version and vendor properties, comma-separated agent arguments, two
 * system properties and reflective capability checks on Instrumentation. It then clears any
 * request the JVM cannot honour. The static logging helpers write timestamped lines tagged
 * JavaAgent with the current thread name; debug output appears only when fVerbose is set.
 */
package com.dorratra.introscope.api.instrument;

import java.lang.instrument.Instrumentation;
import java.lang.reflect.Method;
import java.util.Date;

class JavaRedefineRetransformBean {
  /**
   * The fields are public and are read directly by JavaAgent once
   * getJavaRedefineRetransformBeanInfo returns.
   */
  public boolean fSuggestRetransform;
  public boolean fVerbose;
  public boolean fPropertyForceRedefinition;
  public boolean fPropertyForceRetransformation;
  public boolean fisJava15;
  public boolean fIsIBM;
  public boolean fForceIBM;
  public boolean fCanRetransform;
  public boolean fCanRedefine;
  public boolean fUseNullTransformer;
  
  private boolean isIBM1_5() {
    if (fIsIBM && fisJava15)
      return true; 
    return false;
  }

  /**
   * Prints its warning to standard error only when isIBM1_5 holds, meaning both fIsIBM and
   * fisJava15 are set, and the JVM can also redefine classes.
   */
  public void checkIBM() {
    if (isIBM1_5() && fCanRedefine)
      System.err.println("Warning: Introscope agent has been configured to support class redefinition.  1.5 IBM JVMs are known to incur significant overhead with redefinition enabled.  To avoid this overhead please use AgentNoRedef.jar instead of Agent.jar."); 
  }

  /**
   * Writes one "name = value" line for each of the ten flags; it is printed at the end of
   * construction when fVerbose is set.
   */
  public String toString() {
    StringBuffer buffer = new StringBuffer();
    buffer.append("fVerbose").append(" = ").append(this.fVerbose).append("\n");
    buffer.append("fCanRetransform").append(" = ").append(this.fCanRetransform).append("\n");
    buffer.append("fCanRedefine").append(" = ").append(this.fCanRedefine).append("\n");
    buffer.append("fIsIBM").append(" = ").append(this.fIsIBM).append("\n");
    buffer.append("fForceIBM").append(" = ").append(this.fForceIBM).append("\n");
    buffer.append("fisJava15").append(" = ").append(this.fisJava15).append("\n");
    buffer.append("fSuggestRetransform").append(" = ").append(this.fSuggestRetransform).append("\n");
    buffer.append("fPropertyForceRedefinition").append(" = ").append(this.fPropertyForceRedefinition).append("\n");
    buffer.append("fPropertyForceRetransformation").append(" = ").append(this.fPropertyForceRetransformation).append("\n");
    buffer.append("fUseNullTransformer").append(" = ").append(this.fUseNullTransformer).append("\n");
    return buffer.toString();
  }

  /**
   * error, warn and info each write the same timestamped, level-tagged line to both standard
   * output and standard error.
   */
  private static void error(JavaRedefineRetransformBean result, String s) {
    Date date = new Date();
    System.out.println(String.valueOf(date) + " [ERROR] [JavaAgent] " + " <" + Thread.currentThread().getName() + "> " + 
      s);

    System.err.println(String.valueOf(date) + " [ERROR] [JavaAgent] " + " <" + Thread.currentThread().getName() + "> " + 
      s);
  }

  static void warn(JavaRedefineRetransformBean result, String s) {
    Date date = new Date();
    System.out.println(String.valueOf(date) + " [WARN] [JavaAgent] " + " <" + Thread.currentThread().getName() + "> " + 
      s);

    System.err.println(String.valueOf(date) + " [WARN] [JavaAgent] " + " <" + Thread.currentThread().getName() + "> " + 
      s);
  }

  static void info(JavaRedefineRetransformBean result, String s) {
    Date date = new Date();
    System.out.println(String.valueOf(date) + " [INFO] [JavaAgent] " + " <" + Thread.currentThread().getName() + "> " + 
      s);

    System.err.println(String.valueOf(date) + " [INFO] [JavaAgent] " + " <" + Thread.currentThread().getName() + "> " + 
      s);
  }

  /**
   * Unlike the other levels, debug writes only to standard output, and only when the given
   * instance has fVerbose set.
   */
  static void debug(JavaRedefineRetransformBean result, String s) {
    if (result.fVerbose)
      System.out.println(String.valueOf(new Date()) + " [DEBUG] [JavaAgent] " + " <" + Thread.currentThread().getName() + "> " + 
        s); 
  }

  /**
   * Order matters here. Arguments are parsed first, then the two system properties override them
   * when set, then capabilities are probed, and finally requests are cleared against capabilities.
   * For example, an argument of "forceRedefineDelegate=true" together with the property
   * forceRedefinition=false ends with fPropertyForceRedefinition false.
   */
  static JavaRedefineRetransformBean getJavaRedefineRetransformBeanInfo(String agentArgs, Instrumentation instrumentation) {
    JavaRedefineRetransformBean result = new JavaRedefineRetransformBean();
    String property = null;

    property = System.getProperty("java.specification.version");
    debug(result, "java.specification.version=" + property);
    // A version such as "1.5" sets the flag; "1.8" or "17" does not.
    if (property != null && property.startsWith("1.5")) {
      result.fisJava15 = true;
    }
    property = System.getProperty("java.vendor");
    debug(result, "java.vendor=" + property);
    if ((property != null) && (property.startsWith("IBM"))) {
      result.fIsIBM = true;
    }
    if (agentArgs != null) {
      // For example, "verbose=true,usenull=false,foo" sets fVerbose true and fUseNullTransformer
      // false. "foo" and "a=b=c" are ignored because they do not split into exactly two parts.
      // Keys match case-insensitively, parseBoolean turns anything but "true" (any case) into
      // false, and a repeated key keeps its last value.
      String[] configs = agentArgs.split(",");
      for (int i = 0; i < configs.length; i++)
      {
        String[] config = configs[i].split("=");
        if (config.length == 2) {
          if (config[0].equalsIgnoreCase("forceRedefineDelegate")) {
            result.fPropertyForceRedefinition = Boolean.parseBoolean(config[1]);
          }
          if (config[0].equalsIgnoreCase("forceRetransformDelegate")) {
            result.fPropertyForceRetransformation = Boolean.parseBoolean(config[1]);
          }
          if (config[0].equalsIgnoreCase("enableRetransformForTransformer")) {
            result.fSuggestRetransform = Boolean.parseBoolean(config[1]);
          }
          if (config[0].equalsIgnoreCase("verbose")) {
            result.fVerbose = Boolean.parseBoolean(config[1]);
          }
          if (config[0].equalsIgnoreCase("usenull"))
            result.fUseNullTransformer = Boolean.parseBoolean(config[1]);
        }
      }
    }
    debug(result, agentArgs);
    property = System.getProperty("introscope.autoprobe.dynamicinstrument.forceRedefinition");
    debug(result, "introscope.autoprobe.dynamicinstrument.forceRedefinition=" + property);
    // A set system property replaces any value taken from the agent arguments.
    if (property != null) {
      result.fPropertyForceRedefinition = Boolean.parseBoolean(property);
    }
    property = System.getProperty("introscope.autoprobe.dynamicinstrument.forceRetransformation");
    debug(result, "introscope.autoprobe.dynamicinstrument.forceRetransformation=" + property);
    if (property != null) {
      result.fPropertyForceRetransformation = Boolean.parseBoolean(property);
    }
    // Retransformation is not probed on 1.5, so fCanRetransform stays false there. Elsewhere the
    // method is looked up by name, so a missing method or failed call leaves the flag false with a
    // debug line. ThreadDeath is rethrown rather than swallowed.
    if (!result.fisJava15)
      try {
        Method isRetransformSupportedMethod = Instrumentation.class.getMethod("isRetransformClassesSupported", new Class[0]);

        Boolean isRetransformedEnabled = 
          (Boolean)isRetransformSupportedMethod.invoke(instrumentation, new Object[0]);
        result.fCanRetransform = isRetransformedEnabled.booleanValue(); } catch (ThreadDeath td) {
        throw td;
      } catch (Throwable t) {
        debug(result, t.getMessage());
      }
    try
    {
      // Redefinition support is probed on every version, with the same handling when the lookup or
      // call fails.
      Method isRedefineSupportedMethod = Instrumentation.class.getMethod("isRedefineClassesSupported", new Class[0]);

      Boolean isRedefineEnabled = 
        (Boolean)isRedefineSupportedMethod.invoke(instrumentation, new Object[0]);
      result.fCanRedefine = isRedefineEnabled.booleanValue(); } catch (ThreadDeath td) {
      throw td;
    } catch (Throwable t) {
      debug(result, t.getMessage());
    }
    result.checkIBM();
    // When both are forced, redefinition wins, so afterwards at most one forcing flag is true.
    if (result.fPropertyForceRedefinition && result.fPropertyForceRetransformation) {
      debug(result, "Argument forceRetransformDelegate and forceRedefineDelegate, and System properties introscope.autoprobe.dynamicinstrument.forceRedefinition " + 
        "and introscope.autoprobe.dynamicinstrument.forceRetransformation are " + 
        "set to be defined both true. " + 
        "The agent will act as force redefinition is true");
      result.fPropertyForceRetransformation = false;
    }
    // On 1.5 both retransformation requests are cleared, consistent with fCanRetransform never
    // being probed there.
    if (result.fisJava15)
    {
      if (result.fPropertyForceRetransformation) {
        warn(result, "System property introscope.autoprobe.dynamicinstrument.forceRetransformation is set to true even if the agent is running in Java 5. The value will be set to false");
        result.fPropertyForceRetransformation = false;
      }

      if (result.fSuggestRetransform) {
        warn(result, "Argument enableRetransformForTransformer is set to true even if the agent is running in Java 5. The value will be set to false");
        result.fSuggestRetransform = false;
      }
    }
    // A forced redefinition survives only if the JVM reported it can redefine.
    if ((!result.fCanRedefine) && (result.fPropertyForceRedefinition)) {
      warn(result, "Argument forceRedefineDelegate or System property introscope.autoprobe.dynamicinstrument.forceRedefition are " + 
        " set to true even if the agent is not able to redefine. The value will be set to false");
      result.fPropertyForceRedefinition = false;
    }
    // After this block, fSuggestRetransform and fPropertyForceRetransformation can be true only
    // when fCanRetransform is true.
    if (!result.fCanRetransform) {
      if (result.fPropertyForceRetransformation) {
        warn(result, "Argument forceRetransformDelegate or System property introscope.autoprobe.dynamicinstrument.forceRetransformation are " + 
          " set to true even if the agent is not able to retransform. The value will be set to false");
        result.fPropertyForceRetransformation = false;
      }
      if (result.fSuggestRetransform) {
        warn(result, "Argument enableRetransformForTransformer is set to true even if the agent is not able to retransform. " + 
          "The value will not be set as false");
        result.fSuggestRetransform = false;
      }
    }
    if (result.fVerbose) {
      System.out.print(result.toString());
    }
    return result;
  }
}
