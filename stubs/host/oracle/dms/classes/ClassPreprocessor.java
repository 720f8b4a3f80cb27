package oracle.dms.classes;

/**
 * Stand-in for the application server's class preprocessor interface (oracle.dms.classes), for
 * compiling and trying the agent's hook here: the server hands a class's bytes (a slice of a
 * buffer) to processClass before it defines the class, and calls destroy when it stops.
 */
public interface ClassPreprocessor {

	public byte[] processClass(String className, byte[] classBuffer, int start, int length);

	public void destroy();
}
