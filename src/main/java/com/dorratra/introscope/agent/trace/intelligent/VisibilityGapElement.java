/*
 * Mutable holder that pairs a method's tracer code, its probe information and whether it was
 * instrumented intelligently, with reset returning all three fields to defaults so an element can
 * be reused.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.trace.ProbeInformation;

/**
 * Helper class for VisibilityGap method applications.
 * 
 *
 */
public class VisibilityGapElement {
	
  private boolean instrumentedByIntelligent;
  private int tracerCode;
  private ProbeInformation probeInfo;

  public boolean isInstrumentedByIntelligent() {
    return this.instrumentedByIntelligent;
  }

  public void setIsInstrumentedByIntelligent(boolean instrumentedByIntelligent) {
    this.instrumentedByIntelligent = instrumentedByIntelligent;
  }

  public int getTracerCode() {
    return this.tracerCode;
  }

  public void setTracerCode(int hashcode) {
    this.tracerCode = hashcode;
  }

  public ProbeInformation getProbeInfo() {
    return this.probeInfo;
  }

  public void setProbeInfo(ProbeInformation probeInfo) {
    this.probeInfo = probeInfo;
  }
	
  /**
   * Resets the element to its default state.
   * 
   */
  public void reset()
  {
    this.instrumentedByIntelligent = false;
    // Reset stores -1, while a newly constructed element holds 0, so callers cannot treat a reset
    // element and a fresh one as the same state.
    this.tracerCode = -1;
    this.probeInfo = null;
  }

}
