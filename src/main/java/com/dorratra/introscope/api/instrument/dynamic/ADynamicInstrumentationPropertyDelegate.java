package com.dorratra.introscope.api.instrument.dynamic;

import com.dorratra.introscope.agent.AgentShim;
import com.dorratra.util.properties.IndexedProperties;

/** Profile settings of dynamic instrumentation, read when asked. */
public class ADynamicInstrumentationPropertyDelegate {
	public static final String kClassFileSizeLimitKey = "introscope.autoprobe.dynamicinstrument.classFileSizeLimitInMegs";
	public static final int kDefaultClassFileSizeLimitInMegs = 1;
	/** The class file reader counts 2 KB reads, 512 per megabyte. */
	private static final int kReadsPerMeg = 512;

	/** Largest class file read for redefinition, in 2 KB reads (see ByteClassUtil). */
	public int getClassFileSizeLimit() {
		int megs = kDefaultClassFileSizeLimitInMegs;
		try {
			IndexedProperties props = AgentShim.getAgent().IAgent_getIndexedProperties();
			String value = props == null ? null : props.getProperty(kClassFileSizeLimitKey);
			// A missing, unparsable or non-positive value, or any lookup failure, leaves the 1 MB
			// default.
			if (value != null && Integer.parseInt(value.trim()) > 0) {
				megs = Integer.parseInt(value.trim());
			}
		} catch (Exception e) {
			// keep the default
		}
		// Example: a setting of 4 gives 4 * 512 = 2048 reads of 2 KB.
		return megs * kReadsPerMeg;
	}
}
