/*
 * Expands placeholders in a metric name from the probe's identity. The per-invocation variant only
 * takes the probe and traced object from the call's data, so it gives the same result as the
 * cached one.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.util.classfile.NameUtilities;

/**
 * Fills {classname} (runtime class without package), {packageandclassname} (runtime class with
 * package) and {method} (probed method); other text is left as it is.
 */
public class DefaultNameFormatter implements ICachedNameFormatter {

	private static final String kClassName = "{classname}";
	private static final String kPackageAndClassName = "{packageandclassname}";
	private static final String kMethod = "{method}";

	public DefaultNameFormatter() {
	}

	public String ICachedNameFormatter_format(String name, ProbeIdentification probe, Object sampleTracedObject) {
		// A name without a brace, or a null name, comes back as the same object with no further
		// work.
		if (name == null || name.indexOf('{') < 0) {
			return name;
		}
		String className = probe.getRuntimeFullClassName();
		// When the runtime class is unknown, both class placeholders fall back to the probe's
		// class name.
		if (className == null) {
			className = probe.getProbeClassName();
		}
		String result = replace(name, kPackageAndClassName, className);
		result = replace(result, kClassName, NameUtilities.parseSimpleClassName(className));
		return replace(result, kMethod, probe.getProbeMethodName());
	}

	public String INameFormatter_format(String name, InvocationData data) {
		return ICachedNameFormatter_format(name, data.getProbeInformation().getProbeIdentification(), data.getInvocationObject());
	}

	private static String replace(String text, String placeholder, String value) {
		// A null value keeps the placeholder, so an unknown method name leaves "{method}" in the
		// result.
		if (value == null || text.indexOf(placeholder) < 0) {
			return text;
		}
		StringBuffer result = new StringBuffer(text.length() + value.length());
		int from = 0;
		int at;
		// replace("a{m}b{m}", "{m}", "X"): at=1 appends "a" then "X" and sets from=4; at=5 appends
		// "b" then "X" and sets from=8; the empty tail gives "aXbX".
		while ((at = text.indexOf(placeholder, from)) >= 0) {
			result.append(text, from, at).append(value);
			from = at + placeholder.length();
		}
		return result.append(text, from, text.length()).toString();
	}
}
