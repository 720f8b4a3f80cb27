package com.dorratra.introscope.agent.trace;

/**
 * Names one probe site (class, method and descriptor the probe was placed in) together with the
 * runtime class of the traced object; equal when all four names are equal.
 */
public class ProbeIdentification {

	private final String fProbeClassName;
	private final String fProbeMethodName;
	private final String fProbeMethodDescriptor;
	private final String fRuntimeFullClassName;
	/**
	 * Computed once, since all four names are final.
	 */
	private final int fHashCode;

	public ProbeIdentification(String probeClassName, String probeMethodName, String probeMethodDescriptor, String runtimeFullClassName) {
		fProbeClassName = probeClassName;
		fProbeMethodName = probeMethodName;
		fProbeMethodDescriptor = probeMethodDescriptor;
		fRuntimeFullClassName = runtimeFullClassName;
		// Any name may be null and then hashes as 0. The names are combined in order, so swapping
		// two of them generally changes the hash.
		fHashCode = ((hash(probeClassName) * 31 + hash(probeMethodName)) * 31 + hash(probeMethodDescriptor)) * 31 + hash(runtimeFullClassName);
	}

	public String getProbeClassName() {
		return fProbeClassName;
	}

	public String getProbeMethodName() {
		return fProbeMethodName;
	}

	public String getProbeMethodDescriptor() {
		return fProbeMethodDescriptor;
	}

	public String getRuntimeFullClassName() {
		return fRuntimeFullClassName;
	}

	/**
	 * Java class names carry no container part, so this is the runtime class name with its package.
	 */
	public String getRuntimePackageAndClassName() {
		return fRuntimeFullClassName;
	}

	public int hashCode() {
		return fHashCode;
	}

	public boolean equals(Object other) {
		if (other == this) {
			return true;
		}
		if (!(other instanceof ProbeIdentification)) {
			return false;
		}
		ProbeIdentification that = (ProbeIdentification) other;
		// The cached hashes are compared first to reject most unequal ids cheaply. After that all
		// four names must be equal, and null matches only null.
		return fHashCode == that.fHashCode && same(fProbeClassName, that.fProbeClassName) && same(fProbeMethodName, that.fProbeMethodName)
				&& same(fProbeMethodDescriptor, that.fProbeMethodDescriptor) && same(fRuntimeFullClassName, that.fRuntimeFullClassName);
	}

	public String toString() {
		// A null name prints as "null".
		return fRuntimeFullClassName + " (" + fProbeClassName + "." + fProbeMethodName + fProbeMethodDescriptor + ")";
	}

	private static int hash(String s) {
		return s == null ? 0 : s.hashCode();
	}

	private static boolean same(String a, String b) {
		return a == null ? b == null : a.equals(b);
	}
}
