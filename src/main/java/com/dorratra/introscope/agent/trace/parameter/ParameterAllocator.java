package com.dorratra.introscope.agent.trace.parameter;

/**
 * Makes the parameter slot for a JVM field descriptor: "B","S","I","J","F","D","Z","C" get their
 * typed slot, references and arrays an object slot, and "V" (or anything unknown) a slot that
 * keeps nothing.
 */
public class ParameterAllocator {

	private ParameterAllocator() {
	}

	public static Parameter allocateParameter(String fieldDescriptor) {
		// A null or empty descriptor gets the slot that keeps nothing, as "V" does.
		if (fieldDescriptor == null || fieldDescriptor.length() == 0) {
			return new Parameter();
		}
		// Only the first character decides, so "Ljava/lang/String;" and "[I" both get an object
		// slot.
		switch (fieldDescriptor.charAt(0)) {
		case 'B':
			return new CoreParameters.SInt8Parameter();
		case 'S':
			return new CoreParameters.SInt16Parameter();
		case 'I':
			return new CoreParameters.SInt32Parameter();
		case 'J':
			return new CoreParameters.SInt64Parameter();
		case 'F':
			return new CoreParameters.FloatParameter();
		case 'D':
			return new CoreParameters.DoubleParameter();
		case 'Z':
			return new CoreParameters.BooleanParameter();
		case 'C':
			return new CoreParameters.CharParameter();
		case 'L':
		case '[':
			return new CoreParameters.ObjectParameter();
		default:
			return new Parameter();
		}
	}
}
