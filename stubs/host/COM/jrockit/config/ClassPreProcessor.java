package COM.jrockit.config;

import java.util.Hashtable;

/**
 * Stand-in for the JVM's class preprocessor interface (COM.jrockit.config), for compiling and
 * trying the agent's hook here: the JVM hands each class's bytes to preProcess before it defines
 * the class.
 */
public interface ClassPreProcessor {

	public void initialize(Hashtable parameters);

	public byte[] preProcess(String className, byte[] classBytes);
}
