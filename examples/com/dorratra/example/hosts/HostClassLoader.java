package com.dorratra.example.hosts;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

/**
 * The part of a host that every hook example shares: a class loader that reads the class files of
 * the example application (package com.dorratra.example), hands each one to the host's hook, defines
 * what comes back and prints whether the hook rewrote it; then it runs the example application.
 */
public class HostClassLoader extends ClassLoader {

	/** The host's call into its hook: the bytes to define, or null for "define the original". */
	public interface Hook {
		byte[] process(ClassLoader loader, String className, byte[] classBytes);
	}

	private static final String kExamplePackage = "com.dorratra.example.";
	private static final String kMainClass = kExamplePackage + "ExampleApplication";

	private final String fHost;
	private final Hook fHook;

	public HostClassLoader(String host, Hook hook) {
		// The parent is the loader that holds the example's class files, and readClassFile reads
		// them through it.
		super(HostClassLoader.class.getClassLoader());
		fHost = host;
		fHook = hook;
	}

	/** Loads the example application through the hook and runs it for the given seconds. */
	public static void run(String host, Hook hook, String[] args) throws Exception {
		String seconds = args.length > 0 ? args[0] : "20";
		Class main = new HostClassLoader(host, hook).loadClass(kMainClass);
		main.getMethod("main", String[].class).invoke(null, new Object[] { new String[] { seconds } });
	}

	protected synchronized Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
		// Classes outside the example package, and the host classes themselves, go to the parent.
		// Hook and the host examples then stay the parent's classes.
		if (!name.startsWith(kExamplePackage) || name.startsWith(kExamplePackage + "hosts."))
			return super.loadClass(name, resolve);
		// A class that is already defined is returned, because a second define of the same name in
		// this loader would fail.
		Class c = findLoadedClass(name);
		if (c == null) {
			byte[] original = readClassFile(name);
			byte[] bytes = fHook.process(this, name, original);
			if (bytes == null)
				bytes = original;
			// A hook that hands back an equal array is reported as unchanged.
			System.out.println(fHost + ": " + name + (Arrays.equals(bytes, original) ? " unchanged" : " rewritten (" + original.length + " -> " + bytes.length + " bytes)"));
			c = defineClass(name, bytes, 0, bytes.length);
		}
		if (resolve)
			resolveClass(c);
		return c;
	}

	private byte[] readClassFile(String name) throws ClassNotFoundException {
		// Read from the parent as resources, so the parent never defines these classes itself.
		InputStream in = getParent().getResourceAsStream(name.replace('.', '/') + ".class");
		if (in == null)
			throw new ClassNotFoundException(name);
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[4096];
			// Reads to end of stream. With a 4096-byte buffer, read returns 0 only at that end.
			for (int n; (n = in.read(buffer)) > 0;)
				out.write(buffer, 0, n);
			in.close();
			return out.toByteArray();
		} catch (IOException e) {
			throw new ClassNotFoundException(name, e);
		}
	}
}
