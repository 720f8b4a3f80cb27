/*
 * A class loader that asks the application loader, its parent, first and, when that fails, defines
 * the class itself from bytes read through the agent extension loader. Helper code thus comes from
 * the agent side but resolves its own references against application classes.
 */
package com.dorratra.introscope.agent.util;

import com.dorratra.util.feedback.IModuleFeedbackChannel;

import java.io.IOException;

public class HelperClassLoader extends ClassLoader
{
  private final ClassLoader fAgentExtensionClassLoader;
  private final IModuleFeedbackChannel fFeedback;

  public HelperClassLoader(ClassLoader parent, ClassLoader agentExtensionClassLoader, IModuleFeedbackChannel feedback) {
    super(parent);

    this.fAgentExtensionClassLoader = agentExtensionClassLoader;
    this.fFeedback = feedback;
  }

  @Override
  protected Class findClass(String name)
    throws ClassNotFoundException
  {
    Class clazz;
    try
    {
      // The base ClassLoader.findClass always throws ClassNotFoundException, so this falls through
      // to the agent extension.
      clazz = super.findClass(name);
    } catch (ClassNotFoundException e) {
      clazz = findClassFromAgentExtension(name);
    }
    return clazz;
  }

  private Class findClassFromAgentExtension(String name)
    throws ClassNotFoundException
  {
    try
    {
      // Integer.MAX_VALUE as the read limit leaves the size cap effectively off.
      byte[] classBytes = ByteClassUtil.getBytesForClass(this.fAgentExtensionClassLoader, name, 2147483647, this.fFeedback);

      return defineClass(name, classBytes, 0, classBytes.length);
    }
    catch (IOException e) {
      throw new ClassNotFoundException(new StringBuilder().append("Failed to find agent extension class '").append(name).append("'").toString());
    }
  }
}
