package com.dorratra.example.hosts;

import java.util.Arrays;

import oracle.dms.classes.ClassPreprocessor;

/**
 * Does the application server's part for the hook api.oracle.OracleAutoProbe, through the stand-in
 * of its interface oracle.dms.classes.ClassPreprocessor: creates the class its configuration names
 * with the no-argument constructor, hands it each class as a slice of a larger buffer (the original
 * buffer back means "define the slice as it was"), and calls destroy when it stops. Switched off by
 * -Dcom.dorratra.introscope.probebuilder.oracle.enable=false.
 * Arguments: [seconds the example application runs, default 20]
 */
public class OracleAutoProbeExample {

	/**
	 * Padding on both sides of the class bytes, so the hook gets a slice that neither starts at 0
	 * nor ends at the buffer's end.
	 */
	private static final int kOffset = 16;

	public static void main(String[] args) throws Exception {
		final ClassPreprocessor hook = (ClassPreprocessor) Class.forName("com.dorratra.introscope.api.oracle.OracleAutoProbe").newInstance();
		try {
			HostClassLoader.run("OracleAutoProbe", new HostClassLoader.Hook() {
				public byte[] process(ClassLoader loader, String className, byte[] classBytes) {
					// A 100-byte class gives a 132-byte buffer holding the class at offsets 16 to
					// 115.
					byte[] buffer = new byte[kOffset + classBytes.length + kOffset];
					System.arraycopy(classBytes, 0, buffer, kOffset, classBytes.length);
					byte[] result = hook.processClass(className, buffer, kOffset, classBytes.length);
					// The buffer itself coming back means the class is unchanged; only the slice
					// is then defined, never the padding.
					return result == buffer ? Arrays.copyOfRange(buffer, kOffset, kOffset + classBytes.length) : result;
				}
			}, args);
		} finally {
			// destroy runs even when the run throws.
			hook.destroy();
		}
	}
}
