package hp.javatools.bytecode;

/**
 * Stand-in for the JVM's bytecode preprocessor interface (hp.javatools.bytecode), for compiling
 * and trying the agent's hook here: the JVM hands each class's bytes to instrument before it
 * defines the class; null means "unchanged".
 */
public interface Preprocessor {

	public byte[] instrument(String className, byte[] classBytes);
}
