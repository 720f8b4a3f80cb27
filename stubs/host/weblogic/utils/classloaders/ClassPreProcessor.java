package weblogic.utils.classloaders;

import java.util.Hashtable;

/**
 * Stand-in for the application server's class preprocessor interface (weblogic.utils.classloaders),
 * for compiling and trying the agent's hook here: the server hands each class's bytes to
 * preProcess before it defines the class.
 */
public interface ClassPreProcessor {

	public void initialize(Hashtable parameters);

	public byte[] preProcess(String className, byte[] classBytes);
}
