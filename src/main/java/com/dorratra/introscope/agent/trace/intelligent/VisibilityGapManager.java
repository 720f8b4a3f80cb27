/*
 * Records distinct methods reported as having a visibility gap in two static concurrent maps, one
 * keyed by tracer code and one by probe information, with every stored value set to 0. Each map
 * has its own counter of distinct keys added, and adding stops once that counter reaches
 * DeepTraceConfigurations.fVisibilityGapMaxMethodsReported. clear empties both maps and resets
 * both counters.
 */
package com.dorratra.introscope.agent.trace.intelligent;

import com.dorratra.introscope.agent.trace.ProbeInformation;

import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Manager for VisibilityGap application.
 * 
 */
public class VisibilityGapManager {

	public static ConcurrentHashMap<Integer, Integer> methodByTracerCode = new ConcurrentHashMap<Integer, Integer>();
	public static ConcurrentHashMap<ProbeInformation, Integer> methodByProbeInfo = new ConcurrentHashMap<ProbeInformation, Integer>();
	
	// number of methods added to each map, capped by DeepTraceConfigurations.fVisibilityGapMaxMethodsReported
	private static AtomicInteger methodByTracerCodeMax = new AtomicInteger(0);
	private static AtomicInteger methodByProbeInfoMax  = new AtomicInteger(0);

	/**
	 * Add method with visibility gap.
	 * 
	 */
	public static void addMethodWithVisibilityGap(int tracerCode) 
	{
  	  if (methodByTracerCodeMax.get() < DeepTraceConfigurations.fVisibilityGapMaxMethodsReported)
  	  {
	    // putIfAbsent returns null only for a new key, so repeated reports of the same method
	    // neither overwrite the entry nor raise the count.
	    if (methodByTracerCode.putIfAbsent(tracerCode, 0) == null)
	      methodByTracerCodeMax.incrementAndGet();
  	  }
	}
	
	/**
	 * Add method with visibility gap.
	 * 
	 */
	public static void addMethodWithVisibilityGap(ProbeInformation probeInfo) 
	{
  	  if (methodByProbeInfoMax.get() < DeepTraceConfigurations.fVisibilityGapMaxMethodsReported)
  	  {
	    if (methodByProbeInfo.putIfAbsent(probeInfo, 0) == null)
	      methodByProbeInfoMax.incrementAndGet();
  	  }
	}

	/**
	 * Clear VisibilityGapManager.
	 * 
	 */
	public static void clear() 
	{
		// The counters are reset along with the maps so that the cap applies from zero again after
		// clearing.
		methodByProbeInfo.clear();
		methodByTracerCode.clear();
		methodByTracerCodeMax.set(0);
    methodByProbeInfoMax.set(0);
	}


}
