/*
 * getMetricName defaults to null, so implementers may leave it out.
 */
package com.dorratra.introscope.agent;

import com.dorratra.introscope.agent.trace.IStackElement;

public interface LazyMetricNameProvider {
	default String getMetricName(IStackElement inParamData) {
		return null;
	}
}
