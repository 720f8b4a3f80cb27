/*
 * Runs as a startup agent: premain builds a status bean from the option string and the
 * Instrumentation, then registers a class file transformer only when asked to. The static status
 * is shared with both transformers, which use it for logging. Registration first tries the
 * retransform-capable two-argument addTransformer through reflection. If that is not permitted or
 * fails, it falls back to the one-argument form. Either way, the transformer is the copying one or
 * the do-nothing one, chosen by a flag on the bean.
 */
package com.dorratra.introscope.api.instrument;

import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.lang.instrument.Instrumentation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.security.ProtectionDomain;

public class MiniJavaAgent
{
  /**
   * Assigned in premain and read by both transformers for logging; volatile so threads that load
   * classes see the assigned bean.
   */
  static volatile JavaRedefineRetransformBean status;

  public static void premain(String agentArgs, Instrumentation inst)
  {
    System.out.println("Just called the agent. Parameters = " + agentArgs);
    status = JavaRedefineRetransformBean.getJavaRedefineRetransformBeanInfo(agentArgs, inst);
    // Matches "addTransformer" anywhere in the option string, so "a=1,addTransformer" qualifies; a
    // null option string registers nothing.
    if (agentArgs != null && agentArgs.indexOf("addTransformer") >= 0)
    {
      addTransformer(inst, status);
    }
  }

  /**
   * Returns true only when the retransform-capable registration succeeded; returns false after the
   * fallback registration.
   */
  private static boolean addTransformer(final Instrumentation inst, JavaRedefineRetransformBean status)
  {
    try {
        if (status.fCanRetransform && status.fSuggestRetransform)
        {
            JavaRedefineRetransformBean.info(status, "Try and add transformer that can retransform classes");
            // Looking the method up by reflection turns a JVM without the two-argument overload
            // into NoSuchMethodException, which is logged instead of failing.
            Method instrumentationAddTransformer =
                    Instrumentation.class.getMethod("addTransformer", ClassFileTransformer.class, boolean.class);
            ClassFileTransformer t = status.fUseNullTransformer ? nullTransformer : sTransformer;
            // Boolean.TRUE is the canRetransform flag, so the transformer is also invoked when
            // classes are retransformed.
            instrumentationAddTransformer.invoke(inst, t, Boolean.TRUE);
            return true;
        }
    } catch (SecurityException e) {
        JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " + e.getMessage());
    } catch (NoSuchMethodException e) {
        JavaRedefineRetransformBean.debug(status, "Class retransformation not supported by JVM");
    } catch (IllegalArgumentException e) {
        JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " + e.getMessage());
    } catch (IllegalAccessException e) {
        JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " + e.getMessage());
    } catch (InvocationTargetException e) {
        JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " + e.getMessage());
    } catch (ClassCastException e) {
        JavaRedefineRetransformBean.debug(status, "Unable to add class retransformer: " + e.getMessage());
    }

    // Reached when the status flags do not allow retransformation, or when any of the caught
    // exceptions fell through from the reflective attempt.
    JavaRedefineRetransformBean.info(status, "Try and add transformer using java5 API");
    ClassFileTransformer t = status.fUseNullTransformer ? nullTransformer : sTransformer;
    inst.addTransformer(t);
    return false;
  }

  /**
   * Hands back a byte-for-byte copy of each class, so the JVM receives a non-null but unchanged
   * definition.
   */
  final static ClassFileTransformer sTransformer = 
				  new ClassFileTransformer() {
					public byte[] transform(
							ClassLoader loader,
							String className,
							Class<?> classBeingRedefined,
							ProtectionDomain protectionDomain,
							byte[] classfileBuffer)
							throws IllegalClassFormatException {
						try {
							if (classfileBuffer != null) 
							{
									
							  JavaRedefineRetransformBean.debug(status, "copying the bytes of class " + className);
								// Same length as the input, for example 1200 bytes in gives a new
								// 1200-byte array with identical contents.
								byte[] b = new byte[classfileBuffer.length];
								System.arraycopy(classfileBuffer, 0, b, 0, b.length);
								return b;
							} 
							else 
							{
							  JavaRedefineRetransformBean.debug(status, "Class "  + className + " is null");
							  return null;
							}
						} 
						catch (Exception e) 
						{
						  e.printStackTrace();
						  // Null tells the JVM no transformation was made, so a logging failure
						  // leaves the class as loaded.
						  return null;
						}
					}
				};

  /**
   * Only logs and always returns null, which leaves every class unchanged.
   */
  final static ClassFileTransformer nullTransformer = 
      new ClassFileTransformer() {
          public byte[] transform(
                  ClassLoader loader,
                  String className,
                  Class<?> classBeingRedefined,
                  ProtectionDomain protectionDomain,
                  byte[] classfileBuffer)
                  throws IllegalClassFormatException {
              try 
              {
                  JavaRedefineRetransformBean.debug(status, "Doing nothing with " + className);
              }
              catch(Exception e)
              {
                  // Do nothing with the exception.
              }
              return null;
              }
          };


}
