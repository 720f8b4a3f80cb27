/*
 * Counts method invocations at three levels each time a traced method starts: the parameterized
 * category as a whole, the probe class within it, and the probe method within that class. Nothing
 * happens on finish. Counters are reached through an InvocationMetricHolder, which builds the
 * three metric names and fetches their accumulators. When caching is allowed, one holder is kept
 * per factory; otherwise a new holder is built for every invocation. The factory reports
 * method-name reentrancy and never reports itself shut off.
 */
package com.dorratra.introscope.agent.trace;

import com.dorratra.introscope.agent.IAgent;
import com.dorratra.introscope.agent.stat.IIntegerFluctuatingCounterDataAccumulator;
import com.dorratra.introscope.stat.blame.BlameStackSnapshot;
import com.dorratra.util.properties.AttributeListing;

/**
 * Counts method invocations per category, per class and per method.
 */
public class MethodInvocationCounter extends ASingleInstanceTracerFactory {
  /**
   * Lazily created on the first start and reused only while canUseCaching() is true.
   */
  private InvocationMetricHolder fHolder;
  
  public MethodInvocationCounter(IAgent agent, AttributeListing parameters, ProbeIdentification probe, Object sampleTracedObject) {
    super(agent, parameters, probe, sampleTracedObject);
  }
  
  public final ReentrancyLevel ITracerFactory_getReentrancyLevel(){
    return ReentrancyLevel.kMethodName;
  }
  
  /**
   * Invocation counters are never shut off.
   */
  public boolean ITracerFactory_isShutoff() {
    return false;
  }

  public void ITracer_startTrace(int tracerIndex, InvocationData data) {
    InvocationMetricHolder holder = getInvocationMetricHolder(data);
    // The snapshot is obtained before the increments so that all three counters are attributed to
    // the same blame context.
    BlameStackSnapshot blameSnapshot = getBlameStackSnapshot(data, holder);
    holder.getCategoryCount().IIntegerFluctuatingCounterDataAccumulator_increment(blameSnapshot);
    holder.getInstanceCount().IIntegerFluctuatingCounterDataAccumulator_increment(blameSnapshot);
    holder.getMethodCount().IIntegerFluctuatingCounterDataAccumulator_increment(blameSnapshot);
  }

  /**
   * Subclasses can override this to attach blame; the default empty snapshot adds no blame data to
   * the counts.
   */
  protected BlameStackSnapshot getBlameStackSnapshot(InvocationData data, InvocationMetricHolder holder) {
    return BlameStackSnapshot.kEmptyBlameStackSnapshot;
  }

  public void ITracer_finishTrace(int tracerIndex, InvocationData data) {
    // nothing to do
  }
  
  protected final InvocationMetricHolder getInvocationMetricHolder(InvocationData data) {
    if (canUseCaching()) {
      if (fHolder == null) {
        fHolder = new InvocationMetricHolder(data);
      }
      return fHolder;
    } else {
      // Without caching, the metric names and accumulators are rebuilt on each call, because the
      // formatted category can depend on the invocation data.
      return new InvocationMetricHolder(data);
    }
  }

  protected final class InvocationMetricHolder {
    private final String fComponent;
    private final IIntegerFluctuatingCounterDataAccumulator fCategoryCount;
    private final IIntegerFluctuatingCounterDataAccumulator fInstanceCount;
    private final IIntegerFluctuatingCounterDataAccumulator fMethodCount;
    
    public InvocationMetricHolder(InvocationData data) {
      // With a category "Cat", probe class "C" and method "m", the three metrics are "Cat:Total
      // Method Invocations", "Cat|C:Total Method Invocations" and "Cat|C|m:Total Method
      // Invocations".
      String parameterizedCategory = formatParameterizedName(data);
      String categoryMetric = parameterizedCategory + ":" + "Total Method Invocations";
      fCategoryCount = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(categoryMetric);

      final String instanceClass = parameterizedCategory + "|" + getProbeIdentification().getProbeClassName();
      final String instanceMetric = instanceClass + ":" + "Total Method Invocations";
      fInstanceCount = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(instanceMetric);
      
      // Holds the class-and-method path without the metric suffix, e.g. "Cat|C|m".
      fComponent = instanceClass + "|" + getProbeIdentification().getProbeMethodName();
      final String methodMetric = fComponent + ":" + "Total Method Invocations";
      fMethodCount = getDataAccumulatorFactory().safeGetIntegerFluctuatingCounterDataAccumulator(methodMetric);
    }
    
    public final String getComponent() {
      return fComponent;
    }
    
    public final IIntegerFluctuatingCounterDataAccumulator getCategoryCount() {
      return fCategoryCount;
    }
    
    public final IIntegerFluctuatingCounterDataAccumulator getInstanceCount() {
      return fInstanceCount;
    }
    
    public final IIntegerFluctuatingCounterDataAccumulator getMethodCount() {
      return fMethodCount;
    }
    
  }
}
