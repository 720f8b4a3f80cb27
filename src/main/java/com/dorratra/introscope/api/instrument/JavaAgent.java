/*
 * Starts the instrumentation agent from either JVM entry point and connects its class-file
 * transformer to the Instrumentation instance. premain and validate share initializeAgent. It
 * reads capability flags from JavaRedefineRetransformBean and registers a callback; once a dynamic
 * acceptor arrives, the callback picks a redefinition or retransformation delegate by reflection,
 * adds the shared transformer and runs the bootstrap transform. agentmain instead loads
 * properties, registers the transformer directly and starts asynchronous redefinition. validate
 * also merges configuration, records manifest details and writes validation feedback to a status
 * file. The static sTransformer and sTransformerAdded flag are guarded by a lock on the AgentShim
 * class, so agentmain skips registration when an earlier path already did it.
 */
package com.dorratra.introscope.api.instrument;

import com.dorratra.introscope.agent.AgentNotAvailableException;
import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.internal.Java15AgentInitializationCallBack;
import com.dorratra.introscope.agent.runtime.java.enterprise.Java2PostConstructionInitializationHelper;
import com.dorratra.introscope.agent.transformer.IInstrumentationAcceptor;
import com.dorratra.introscope.agent.transformer.OnInstrumentationAcceptedCallback;
import com.dorratra.introscope.agent.transformer.TransformerAdministrator;
import com.dorratra.introscope.agent.transformer.dynamic.AInstrumentationHelper;
import com.dorratra.introscope.agent.transformer.dynamic.IDynamicInstrumentationTransformer;
import com.dorratra.introscope.agent.upgrade.merge.MergeAdministrator;
import com.dorratra.introscope.agent.upgrade.merge.MergeException;
import com.dorratra.introscope.agent.upgrade.merge.StatusErrorLogger;
import com.dorratra.introscope.properties.IntroscopePropertyUtilities;
import com.dorratra.util.feedback.DefaultValidationFeedbackChannel;
import com.dorratra.util.feedback.IModuleFeedbackChannel;
import com.dorratra.util.feedback.IValidationFeedbackChannel;

import java.io.IOException;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.util.jar.Attributes;
import java.util.jar.Manifest;

public class JavaAgent {

  /**
   * One transformer instance is shared by every registration path, so each path adds the same
   * object.
   */
  static final ClassFileTransformer sTransformer = new ClassFileTransformerImpl();
  /**
   * Set to true under the AgentShim class lock once the transformer is registered; agentmain reads
   * it under that same lock before deciding whether to register.
   */
  static boolean sTransformerAdded = false;
  
	/**
	 * Performs a checking initialization. It returns false if the status file cannot be opened or
	 * the merge throws; otherwise it returns initializeAgent's result in validate mode. Once the
	 * logger exists, save() is called before every return, so the status file holds everything
	 * recorded.
	 */
	public static boolean validate(String agentArgs, Instrumentation instrumentation, String updateDir, String configDir, String mergeDir, String statusFile) {
		StatusErrorLogger logger = null;
		try {
		  logger = new StatusErrorLogger(statusFile);
		} catch(IOException e) {
		     return false;
		}
		
		// Version details are logged before the merge, so they reach the status file even when the
		// merge fails.
		retrieveInfoFromManifest(logger);

		try {
	    // Initialization runs only after a successful merge; a MergeException's message is logged
	    // and saved, and false is returned without initializing.
	    MergeAdministrator.doMerge(updateDir, configDir, mergeDir, false);
		} catch(MergeException e) {
		  logger.error(e.getMessage());
		  logger.save();
		  return false;
		}
    // Passing true makes initializeAgent install a DefaultValidationFeedbackChannel and copy its
    // infos and errors into this logger.
    boolean success = initializeAgent(agentArgs, instrumentation, true, logger);
    logger.save();
    return success;
	}
	

  /**
   * Logs the main manifest attributes of the jar this class came from. When no jar manifest URL
   * can be derived, it logs one failure line instead. Any exception while reading the manifest is
   * swallowed, so a version lookup never stops validation.
   */
  private static void retrieveInfoFromManifest(StatusErrorLogger logger) {
	  String manifestUrl = getManifestUrl();
	  if(manifestUrl == null) {
		  logger.info("Failed to retrieve Agent version information");
	    return;
	  }
	  try {
		  //Format for Manifest url from the JAR file
		  //jar:file:/C:/PROGRA~1/WebSphere/AppServer/java/jre/lib/ext/IntroscopeAgent.jar!/META-INF/MANIFEST.MF"
		  Manifest manifest = new Manifest(new URL(manifestUrl).openStream());
		  Attributes attribs = manifest.getMainAttributes();
		  String jar = attribs.getValue("Boot-Class-Path");
		  String name = attribs.getValue("com-wily-Name");
		  String release = attribs.getValue("com-wily-Release");
		  String build = attribs.getValue("com-wily-Build");
		  logger.info("Artifact: " + jar + " name: " + name + " release: " + release + " build: " + build);
	    }catch(Exception e) {
	    }
  }
  
  /**
   * Derives the manifest URL from where this class was loaded. For example,
   * "jar:file:/x/a.jar!/com/.../JavaAgent.class" keeps everything through "!" and appends
   * "/META-INF/MANIFEST.MF", giving "jar:file:/x/a.jar!/META-INF/MANIFEST.MF". A non-jar URL, or
   * one without "!", yields null.
   */
  private static String getManifestUrl() {
	    String manifestUrlString = null;
	    Class<? extends JavaAgent> clazz = JavaAgent.class;
	    // The leading slash makes getResource resolve from the classpath root instead of relative
	    // to this class's package.
	    String classFileName = 	"/" + clazz.getName().replace('.', '/') + ".class";
	    URL url = clazz.getResource(classFileName); //jar:file:...jar!/xxx.class
	    String urlString = url.toString();
	    if(urlString.startsWith("jar:")){
	    	int marker = urlString.indexOf("!");
	    	if(marker != -1){
	    		manifestUrlString = urlString.substring(0, marker + 1) + "/META-INF/MANIFEST.MF";

	    	}
	    }
	    return manifestUrlString;
   }
  
  /**
   * Entry point when the agent is loaded at JVM startup. It initializes without validation, then
   * publishes the agent into agent.main.AgentShim.kAgent; if no agent is available, the exception
   * goes to AgentShim.handleError.
   */
  public static void premain(final String agentArgs, final Instrumentation instrumentation) {
    initializeAgent(agentArgs, instrumentation, false, null);
    try {
      agent.main.AgentShim.kAgent = com.dorratra.introscope.agent.AgentShim.getAgent();
    } catch (AgentNotAvailableException e) {
      com.dorratra.introscope.agent.AgentShim.handleError("Agent Unavailable", e);
    }
  }

  /**
   * success starts true and turns false if post-construction initialization throws. In validate
   * mode it is then set solely from whether the validation channel reports an error.
   */
  private static boolean initializeAgent(final String agentArgs, final Instrumentation instrumentation, boolean validate, StatusErrorLogger logger) {
    boolean success = true;
    // Capability flags are computed once here and captured by the callback, which may run later.
    final JavaRedefineRetransformBean statusOfTransformation = JavaRedefineRetransformBean.getJavaRedefineRetransformBeanInfo(agentArgs, instrumentation);
    
    AInstrumentationHelper.setValidate(validate);
    // The channel installed here is read back at the end of this method to collect infos and
    // errors and decide success.
    if(validate) {
    	AInstrumentationHelper.setValidationFeedbackChannel(new DefaultValidationFeedbackChannel());
    }
    // Only acceptors that implement IDynamicInstrumentationTransformer are handled. For them the
    // delegate is set first, then the transformer is registered, then the bootstrap transform
    // runs, so the transformer is in place before bootstrap transformation starts.
    AInstrumentationHelper.initialize(instrumentation, new OnInstrumentationAcceptedCallback() {
      public void onInstrumentationAccepted(IInstrumentationAcceptor accepter) {
        if (accepter instanceof IDynamicInstrumentationTransformer) {
        	IAgent agent = accepter.getAgent();
        	IDynamicInstrumentationTransformer iService = (IDynamicInstrumentationTransformer) accepter;
            if (iService != null) {
              AClassRedefinitionDelegate classRedefinitionDelegate = getDelegate(instrumentation, statusOfTransformation, agent);
              if(classRedefinitionDelegate != null) {
                iService.setClassRedefinitionDelegate(classRedefinitionDelegate);
              } else {
                agent.IAgent_getModuleFeedback().warn("The redefinition delegate is not set");
              }
          } else {
            agent.IAgent_getModuleFeedback().warn("The default Dynamic InstrumentationTransformer has not been found");
          }
          agent.IAgent_getModuleFeedback().trace("Adding java level transformer");
          // Uses the same lock as agentmain, so the flag and the registration change together.
          synchronized(com.dorratra.introscope.agent.AgentShim.class) {
            addTransformer(instrumentation, statusOfTransformation, agent.IAgent_getModuleFeedback());
            sTransformerAdded = true;
          }
          if(iService != null) {
        	  agent.IAgent_getModuleFeedback().trace("Executing Premain transformation");
              iService.executeBootstrapTransform();
          } else {
          agent.IAgent_getModuleFeedback().trace("The default Dynamic InstrumentationTransformer has not been found");
          }
          agent.IAgent_getModuleFeedback().trace("Done with premain.");
        }
      }
    });

    try {
      Java2PostConstructionInitializationHelper.initialize(new Java15AgentInitializationCallBack(true));
    } catch (Exception e) {
      success = false;
    }

    // Everything after the first colon becomes the remote arguments; for example, "collector:abc"
    // stores "abc".
    if (agentArgs != null && agentArgs.startsWith("collector:")) {
      int beginIndex = agentArgs.indexOf(':') + 1;
      com.dorratra.introscope.agent.AgentShim.sRemoteAgentArgs = agentArgs.substring(beginIndex);
    }

    com.dorratra.introscope.agent.AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
    // Infos are logged before errors, and success becomes true only when the channel reports no
    // error.
    if(validate) {
    	IValidationFeedbackChannel channel = AInstrumentationHelper.getValidationFeedbackChannel();
    	for(String info : channel.getInfos()) {
    		logger.info(info);
    	}
    	success = !channel.hasError();
    	for(String error : channel.getErrors()) {
    		logger.error(error);
    	}
    }
    return success;
  }
	
  
  
  /**
   * Agent main method.
   */
  public static void agentmain(final String agentArgs, Instrumentation instrumentation) {
    
    // Late-attach entry point. System properties are loaded from the arguments first, then the
    // shim is initialized, and the transformer is registered only if no earlier path did so.
    IntroscopePropertyUtilities.loadSystemProperties(agentArgs);
    com.dorratra.introscope.agent.AgentShim.ProbeBuilderEntryPoint_initializeAgentShim(null);
    synchronized(com.dorratra.introscope.agent.AgentShim.class) {
      if (! sTransformerAdded) {
        System.out.println("Entered JavaAgent: adding sTransformer");
        instrumentation.addTransformer(sTransformer);
        sTransformerAdded = true;
      }
    }
    try {
      agent.main.AgentShim.kAgent = com.dorratra.introscope.agent.AgentShim.getAgent();
      TransformerAdministrator transformerAdministrator = com.dorratra.introscope.agent.AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getTransformerAdministrator();
      // Unlike premain's callback, the one passed here does nothing. The delegate is always a
      // plain AClassRedefinitionDelegate, set directly on the administrator's dynamic transformer.
      transformerAdministrator.setInstrumentation(instrumentation, new OnInstrumentationAcceptedCallback() {
          public void onInstrumentationAccepted(IInstrumentationAcceptor accepter) {
              return;
          }
        });
      AClassRedefinitionDelegate classRedefinitionDelegate = new AClassRedefinitionDelegate(instrumentation, com.dorratra.introscope.agent.AgentShim.getAgent());
      IDynamicInstrumentationTransformer iService = transformerAdministrator.getDynamicInstrumentationTransformer();
      if (iService != null) {
        iService.setClassRedefinitionDelegate(classRedefinitionDelegate);
        // Asynchronous redefinition is skipped only when the property is exactly "false"; when
        // unset or any other value, it starts and the returned status is logged.
        if(!"false".equals(System.getProperty("com.dorratra.introscope.agentRedefineClasses"))){
        boolean status = iService.IClassRedefinitionDelegate_redefineAsynchronously(0, 0);
        com.dorratra.introscope.agent.AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getModuleFeedback().info("Agent Shim: redefining classes = " + status);
      }
      } else {
        com.dorratra.introscope.agent.AgentShim.getAgentShim().IAgentShim_getAgent().IAgent_getModuleFeedback().info("The default Dynamic InstrumentationTransformer has not been found");
      }
      
    } catch (AgentNotAvailableException e) {}
  }

  /**
   * Returns true only when the two-argument addTransformer was invoked, which requires both
   * fCanRetransform and fSuggestRetransform. Otherwise, or after any of the caught reflective
   * failures, it registers with the one-argument call and returns false. Because the overload is
   * looked up by name, a JVM without it ends in NoSuchMethodException and takes the fallback.
   */
  private static boolean addTransformer(Instrumentation instrumentation, JavaRedefineRetransformBean statusOfTransformation, IModuleFeedbackChannel feedback) {
    // Register a retransform-capable transformer through reflection when the JVM
    // supports it and it was requested; otherwise fall back to the java5 API.

    Method instrumentationAddTransformer;
    try {
      if(statusOfTransformation.fCanRetransform && statusOfTransformation.fSuggestRetransform) {
        feedback.info("Try and add transformer that can retransform classes");
        instrumentationAddTransformer = Instrumentation.class.getMethod("addTransformer", new Class[] {ClassFileTransformer.class, boolean.class});
        // Boolean.TRUE registers the transformer as able to retransform classes.
        instrumentationAddTransformer.invoke(instrumentation, new Object[] {sTransformer, Boolean.TRUE});
        return true;
      }
    } catch (SecurityException e) {
      feedback.debug("Unable to add class retransformer: " + e.getMessage());
    } catch (NoSuchMethodException e) {
      feedback.debug("Class retransformation not supported by JVM");
    } catch (IllegalArgumentException e) {
      feedback.debug("Unable to add class retransformer: " + e.getMessage());
    } catch (IllegalAccessException e) {
      feedback.debug("Unable to add class retransformer: " + e.getMessage());
    } catch (InvocationTargetException e) {
      feedback.debug("Unable to add class retransformer: " + e.getMessage());
    } catch (ClassCastException e) {
      feedback.debug("Unable to add class retransformer: " + e.getMessage());
    }
    
    feedback.info("Try and add transformer using java5 API");
    instrumentation.addTransformer(sTransformer);
    return false;
  }
  
  /**
   * Builds the chosen delegate through its public (Instrumentation, IAgent) constructor. Any
   * failure to find, access or construct the class is logged as an error and yields null, which
   * the callback reports as a warning. With no forcing flags, fCanRetransform true and
   * fSuggestRetransform false, the redefinition delegate is used. The bean never leaves both
   * forcing flags true.
   */
  private static AClassRedefinitionDelegate getDelegate(Instrumentation instrumentation, JavaRedefineRetransformBean statusOfTransformation, IAgent agent) {
      
      // A forced retransformation takes precedence over a forced redefinition.
  	  String delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
      if(statusOfTransformation.fPropertyForceRetransformation) {
        delegateClassName = "com.dorratra.introscope.api.instrument.AClassRetransformationDelegate";
      }else if(statusOfTransformation.fPropertyForceRedefinition) {
        delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
      } else {
        // If retransformation is supported and requested, use the retransformation delegate.
        if(statusOfTransformation.fCanRetransform && statusOfTransformation.fSuggestRetransform) {
          delegateClassName = "com.dorratra.introscope.api.instrument.AClassRetransformationDelegate";
        } else {
          delegateClassName = "com.dorratra.introscope.api.instrument.AClassRedefinitionDelegate";
        }
      }
      agent.IAgent_getModuleFeedback().info("Using delegate class =" + delegateClassName);
      try {
        Class delegateClass = Class.forName(delegateClassName);
        try {
          Constructor constructor = delegateClass.getConstructor(new Class[] { Instrumentation.class, IAgent.class });
          try {
            Object result = constructor.newInstance(new Object[] { instrumentation, agent });
            // The cast requires the loaded class to be an AClassRedefinitionDelegate.
            return (AClassRedefinitionDelegate)result;
          } catch (IllegalArgumentException e) {
            agent.IAgent_getModuleFeedback().error("Unexpected argument exception when instatiating delegate class " + delegateClassName);
          } catch (InstantiationException e) {
            agent.IAgent_getModuleFeedback().error("Unable to instatiate delegate class " + delegateClassName);
          } catch (IllegalAccessException e) {
            agent.IAgent_getModuleFeedback().error("Unable to access instatiation for delegate class " + delegateClassName);
          } catch (InvocationTargetException e) {
            agent.IAgent_getModuleFeedback().error("Exception when instatiating delegate class " + delegateClassName);
          }
        } catch (SecurityException e) {
          agent.IAgent_getModuleFeedback().error("Unable to access delegate class "  + delegateClassName);
        } catch (NoSuchMethodException e) {
          agent.IAgent_getModuleFeedback().error("Unable to find constructor for delegate class " + delegateClassName);
        }
      } catch (ClassNotFoundException e) {
        agent.IAgent_getModuleFeedback().error("Unable to find delegate class " + delegateClassName);
      }
      return null;
    }
    
}
