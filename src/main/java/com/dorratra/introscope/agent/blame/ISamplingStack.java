/*
 * Stacks carrying a sampling skip flag, which ComponentTracer.getSamplingSkipFlag reads.
 */
package com.dorratra.introscope.agent.blame;

public interface ISamplingStack {
	boolean getSetSamplingSkipFlag();
	void setSetSamplingSkipFlag(boolean flag);
}
